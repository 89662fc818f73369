/*
 * Keeps a local SQLite copy of payment options, their fee slabs and a bank list, in three tables
 * with no keys or constraints between them. The writers replace whole table sets:
 * insertPaymentOptions clears the option and slab tables and then inserts each option with its
 * slabs, and insertUpiBanksList does the same for banks. The readers rebuild model objects from
 * rows, and getPaymentOptions calls getPaymentFeeSlabs for each option to attach its slabs.
 * Callers reach a shared instance through getDbHelperInstance, which needs Utils.appContext to be
 * set first.
 */
package com.obvavio.paymentlib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvavio.paymentlib.model.PaymentFeeSlab;
import com.obvavio.paymentlib.model.PaymentOption;
import com.obvavio.paymentlib.model.UpiBank;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    public static final int ISNOTACTIVE = 0;
    public static final int ISACTIVE = 1;
    // Database
    private static final String DATABASE_NAME = "Payments.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Lazily created shared instance, handed out by getDbHelperInstance.
     */
    private static DbHelper DbHelperInstance = null;
    //table pymt_options_master
    public static final String PYMT_OPTIONS_TABLE_NAME = "pymt_options_master";
    /**
     * No primary key or unique constraint, so duplicate ids are stored as given;
     * insertPaymentOptions avoids stacking copies by clearing the table first.
     */
    private static final String PYMT_OPTIONS_TABLE_CREATE =
            "CREATE TABLE " + PYMT_OPTIONS_TABLE_NAME + "("
                    + "id INTEGER NOT NULL, "
                    + "desc TEXT NOT NULL, "
                    + "feetype INTEGER NOT NULL, "
                    + "fees REAL NOT NULL);";

    //table pymt_fee_slabs
    public static final String PYMT_FEE_SLABS_TABLE_NAME = "pymt_fee_slabs";
    /**
     * Holds several rows per option, linked to pymt_options_master only by equal id values;
     * nothing enforces that the option exists.
     */
    private static final String PYMT_FEE_SLABS_TABLE_CREATE =
            "CREATE TABLE " + PYMT_FEE_SLABS_TABLE_NAME + "("
                    + "id INTEGER NOT NULL, "
                    + "slabstart INTEGER NOT NULL, "
                    + "slabend INTEGER NOT NULL, "
                    + "minfee REAL NOT NULL, "
                    + "maxfee REAL NOT NULL);";

    //table upi_banks
    public static final String UPI_BANKS_LIST_TABLE_NAME = "upi_banks";
    private static final String UPI_BANKS_LIST_TABLE_CREATE =
            "CREATE TABLE " + UPI_BANKS_LIST_TABLE_NAME + "("
                    + "id INTEGER NOT NULL, "
                    + "bank_name TEXT NOT NULL);";

    /**
     * Synchronized so that two threads calling at once still build only one instance. The instance
     * captures Utils.appContext as it is on that first call.
     */
    public static synchronized DbHelper getDbHelperInstance() {
        if (DbHelperInstance == null) {
            DbHelperInstance = new DbHelper(Utils.appContext);
        }
        return DbHelperInstance;
    }

    /**
     * Public, so code can also build separate helpers alongside the shared one.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so table definitions changed here do
        // not reach existing installs.
        db.execSQL(PYMT_OPTIONS_TABLE_CREATE);
        db.execSQL(PYMT_FEE_SLABS_TABLE_CREATE);
        db.execSQL(UPI_BANKS_LIST_TABLE_CREATE);
    }

    /**
     * Empty, so raising DATABASE_VERSION would open existing databases with their old tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces all options and slabs with the given list. Returns true only when the list is
     * non-empty, every option row got a positive row ID, and every slab insert succeeded. For 3
     * options where one insert returns -1, the count ends at 2 and the result is false. The
     * deletes and inserts are not in a transaction, so a false result can leave the tables partly
     * filled. An empty list returns false with both tables already cleared.
     */
    public boolean insertPaymentOptions(List<PaymentOption> paymentOptions) {
        ContentValues initialValues;
        boolean insertSuccess = true;
        int tblInsertedCount = 0;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(PYMT_OPTIONS_TABLE_NAME, null, null);
            db.delete(PYMT_FEE_SLABS_TABLE_NAME, null, null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        for (PaymentOption po : paymentOptions) {
            try {
                initialValues = new ContentValues();
                initialValues.put("id", po.id);
                initialValues.put("desc", po.desc);
                initialValues.put("feetype", po.feeType);
                initialValues.put("fees", po.fees);
                if (db.insert(PYMT_OPTIONS_TABLE_NAME, null, initialValues) > 0) {
                    tblInsertedCount++;
                }
                // The slab call comes before "&& insertSuccess" so slabs are still written after
                // an earlier failure. A null slab list throws inside insertPaymentFeeSlab and is
                // caught below, which leaves insertSuccess unchanged while the option row already
                // counts as inserted.
                insertSuccess = insertPaymentFeeSlab(db, po.paymentFeeSlabs) && insertSuccess;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (!paymentOptions.isEmpty() && tblInsertedCount == paymentOptions.size() && insertSuccess);
    }

    /**
     * Writes each slab under its own paymentID, not the parent option's id. Returns true for an
     * empty list, and false once any insert gives a row ID that is not above zero.
     */
    private boolean insertPaymentFeeSlab(SQLiteDatabase db, List<PaymentFeeSlab> paymentFeeSlabs) {
        ContentValues values;
        boolean allInserted = true;
        for (PaymentFeeSlab pfs : paymentFeeSlabs) {
            values = new ContentValues();
            values.put("id", pfs.paymentID);
            values.put("slabstart", pfs.slabStart);
            values.put("slabend", pfs.slabEnd);
            values.put("minfee", pfs.minFee);
            values.put("maxfee", pfs.maxFee);
            // every slab is inserted, even after an earlier failure
            long rowID = db.insert(PYMT_FEE_SLABS_TABLE_NAME, null, values);
            // Once false, allInserted stays false, because the condition fails whenever it is
            // already false.
            if (!(allInserted && rowID > 0))
                allInserted = false;
        }
        return allInserted;
    }

    /**
     * Uses the same clear-then-insert replacement for the bank list, also outside a transaction.
     * Unlike insertPaymentOptions, an empty list returns true, so the caller records the new
     * version over an empty table. A null list throws out of this method after the delete.
     */
    public boolean insertUpiBanksList(List<UpiBank> upiBanks) {
        ContentValues initialValues;
        boolean allInserted = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(UPI_BANKS_LIST_TABLE_NAME, null, null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        for (UpiBank bank : upiBanks) {
            initialValues = new ContentValues();
            initialValues.put("id", bank.id);
            initialValues.put("bank_name", bank.name);
            long rowID = db.insert(UPI_BANKS_LIST_TABLE_NAME, null, initialValues);
            if (!(allInserted && rowID > 0))
                allInserted = false;
        }
        return allInserted;
    }

    /**
     * Builds each option and fills its slabs with a separate getPaymentFeeSlabs query per row. Any
     * exception is printed and the options read so far are returned, so a failure mid-read gives a
     * shorter list, not an error.
     */
    public List<PaymentOption> getPaymentOptions() {
        Cursor c = null;
        List<PaymentOption> paymentOptions = new ArrayList<>();
        String selectOptions = "SELECT id, desc, feetype, fees FROM "
                + PYMT_OPTIONS_TABLE_NAME + ";";
        SQLiteDatabase db = getReadableDatabase();
        try {
            c = db.rawQuery(selectOptions, null);
            while (c.moveToNext()) {
                PaymentOption po = new PaymentOption();
                po.id = c.getInt(0);
                po.desc = c.getString(1);
                po.feeType = c.getInt(2);
                // The REAL column is read through getFloat, so stored values are narrowed to float
                // precision.
                po.fees = c.getFloat(3);
                po.paymentFeeSlabs = getPaymentFeeSlabs(po.id);
                paymentOptions.add(po);
            }
            try {
                if (!c.isClosed())
                    c.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paymentOptions;
    }

    /**
     * Returns desc from the first row with that id, or null when no row matches or the query
     * fails. The int is concatenated straight into the SQL, so no quoting is involved.
     */
    public String getPaymentOptionName(int paymentOptionID) {
        String selectPayOptionName = "SELECT desc FROM "
                + PYMT_OPTIONS_TABLE_NAME + " WHERE id = " + paymentOptionID + ";";
        String payOption = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(selectPayOptionName, null);
            if (c.moveToNext()) {
                payOption = c.getString(0);
            }
            try {
                if (!c.isClosed())
                    c.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return payOption;
    }

    /**
     * Returns the option's slabs in ascending slabstart order; paymentID is not filled in on the
     * returned objects. rawQuery sits outside the try, so a query failure reaches the caller, and
     * getPaymentOptions catches it.
     */
    public List<PaymentFeeSlab> getPaymentFeeSlabs(int paymentID) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        List<PaymentFeeSlab> pfsList = new ArrayList<>();
        c = db.rawQuery("SELECT slabstart, slabend, minfee, maxfee "
                        + " FROM " + DbHelper.PYMT_FEE_SLABS_TABLE_NAME
                        + " WHERE id = " + paymentID + " ORDER BY slabstart" + ";",
                null);
        try {
            while (c.moveToNext()) {
                PaymentFeeSlab pfs = new PaymentFeeSlab();
                pfs.slabStart = c.getInt(0);
                pfs.slabEnd = c.getInt(1);
                pfs.minFee = c.getFloat(2);
                pfs.maxFee = c.getFloat(3);
                pfsList.add(pfs);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        try {
            if (!c.isClosed())
                c.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return pfsList;
    }

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns them. A query failure
     * propagates because rawQuery sits outside the try.
     */
    public List<UpiBank> getUpiBanksList() {
        Cursor c = null;
        List<UpiBank> upiBanks = new ArrayList<>();
        String selectBanks = "SELECT id, bank_name FROM "
                + UPI_BANKS_LIST_TABLE_NAME + ";";
        SQLiteDatabase db = getReadableDatabase();
        c = db.rawQuery(selectBanks, null);
        try {
            while (c.moveToNext()) {
                UpiBank bank = new UpiBank();
                bank.id = c.getInt(0);
                bank.name = c.getString(1);
                upiBanks.add(bank);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!c.isClosed())
                c.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return upiBanks;
    }
}
