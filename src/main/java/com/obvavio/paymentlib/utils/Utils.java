/*
 * Holds the app-wide Context and the helpers that depend on it: theme selection, a TLS context
 * that trusts a bundled keystore, contact listing, and syncing of cached reference data.
 * VerifyMasterInfoVersion compares the server's version numbers with those kept in default
 * SharedPreferences. It downloads newer payment options or bank lists through WebCalls, writes
 * them with DbHelper, and only then records the new version. appContext must be set before the
 * theme, TLS and sync helpers run; the contact listing just returns an empty list while it is
 * null.
 */
package com.obvavio.paymentlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.obvavio.paymentlib.R;
import com.obvavio.paymentlib.model.PaymentOption;
import com.obvavio.paymentlib.model.PhoneContact;
import com.obvavio.paymentlib.model.UpiBank;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Utils {
    /**
     * DbHelper's singleton, the preference lookups, resource loading and the theme and SSL helpers
     * all read this field.
     */
    public static Context appContext;

    /**
     * Looks up a style named "AppThemeMm.<screenType>.Wallpaper.Default", for example
     * "AppThemeMm.Dialog.Wallpaper.Default" for SCR_TYPE_DIALOG. getIdentifier returns 0 when no
     * such style exists, which leaves the activity's theme as it was. A theme set this way applies
     * only to views inflated afterwards, so call this before setContentView.
     */
    public static void setThemeMm(Activity activity, String wallpaper, String screenType) {
        String themePrefix = "AppThemeMm";
        int resourceID = appContext.getResources().getIdentifier(themePrefix + "." + screenType + ".Wallpaper.Default", "style", appContext.getPackageName());
        if (resourceID > 0) {
            activity.setTheme(resourceID);
        }
    }

    /**
     * Builds a TLS 1.2 context whose trust managers come only from the bundled BKS store, so
     * server certificates that do not chain to it are rejected. No key managers are given, so no
     * client certificate is sent. Any listed failure is printed and null is returned, so callers
     * must check for null.
     */
    public static SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream in;
            // API level 16 loads a separate raw keystore resource; every other level uses the
            // common one.
            if (Build.VERSION.SDK_INT == 16)
                in = appContext.getResources().openRawResource(R.raw.centosserverkey_api16);
            else
                in = appContext.getResources().openRawResource(R.raw.centosserverkey);
            try {
                trustStore.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closes the resource stream whether or not load succeeds.
                in.close();
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            sslContext = SSLContext.getInstance("TLSv1.2", "AndroidOpenSSL");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch (KeyManagementException | KeyStoreException | Resources.NotFoundException | NoSuchAlgorithmException | CertificateException | IOException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Syncs the cached bank list and payment options when the server reports newer versions, or
     * whenever verifyRechargeInfo forces it. Index 3 of the server array is the payment options
     * version and index 4 the bank list version; a non-numeric or missing entry throws out of this
     * method. Stored versions default to -1, so a fresh install with server versions of 0 still
     * downloads both. The last-check time is written whenever the server answered, even if the
     * downloads failed, but not when it returned null.
     */
    public static boolean VerifyMasterInfoVersion(boolean verifyRechargeInfo) {
        boolean isUpdated = false;
        String[] appVersionInfoFromServer = WebCalls.getRechargeInfoVersion();
        if (appVersionInfoFromServer != null) {
            System.out.println("Info Ver from Server :" + appVersionInfoFromServer.length);
            int currentPaymentOptionsVer = -1, currentBanksListVersion = -1, serverPayOptionsVer = 0, serverBanksListVer = 0;
            SharedPreferences prefsFile = PreferenceManager.getDefaultSharedPreferences(Utils.appContext);
            currentPaymentOptionsVer = prefsFile.getInt(Constants.PAYMENT_OPTIONS_VERSION_KEY, currentPaymentOptionsVer);
            currentBanksListVersion = prefsFile.getInt(Constants.UPI_BANKS_LIST_VERSION_KEY, currentBanksListVersion);
            serverPayOptionsVer = Integer.valueOf(appVersionInfoFromServer[3]);
            serverBanksListVer = Integer.valueOf(appVersionInfoFromServer[4]);
            if (verifyRechargeInfo || serverBanksListVer > currentBanksListVersion) {    //server has newer Banks List than client, so download it
                List<UpiBank> upiBanks = WebCalls.GetUpiBanksList();
                if (DbHelper.getDbHelperInstance().insertUpiBanksList(upiBanks)) {
                    isUpdated = true;
                    SharedPreferences.Editor editor = prefsFile.edit();
                    // Stored only after a successful insert, so a failed download keeps the old
                    // version and is retried on the next check.
                    editor.putInt(Constants.UPI_BANKS_LIST_VERSION_KEY, serverBanksListVer);
                    editor.apply();
                }
            }
            if (verifyRechargeInfo || serverPayOptionsVer > currentPaymentOptionsVer) {    //server has newer Payment Options than client, so download it
                // Overwrites isUpdated, so when this step runs the result reflects only the
                // payment options update, even if the bank list update succeeded.
                isUpdated = updatePaymentOptionsFromServer(serverPayOptionsVer);
            }
            // update last verification check
            SharedPreferences.Editor editor = prefsFile.edit();
            editor.putLong(Constants.VERINFO_LAST_CHK_TAG, System.currentTimeMillis());
            editor.apply();
        }
        return isUpdated;
    }

    /**
     * Stores version only when insertPaymentOptions reports full success. Any exception from the
     * download or the database is printed and gives false.
     */
    private static boolean updatePaymentOptionsFromServer(int version) {
        boolean updateSuccess = false;
        try {
            List<PaymentOption> paymentOptions = WebCalls.GetPaymentOptions();
            if (DbHelper.getDbHelperInstance().insertPaymentOptions(paymentOptions)) {
                updateSuccess = true;
                SharedPreferences prefsFile = PreferenceManager.getDefaultSharedPreferences(Utils.appContext);
                SharedPreferences.Editor editor = prefsFile.edit();
                editor.putInt(Constants.PAYMENT_OPTIONS_VERSION_KEY, version);
                editor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return updateSuccess;
    }

    /**
     * Behaves the same as DataUtils.getMobileNumberUnformatted: "98765-43210" contains the
     * separator, so only "43210" is kept, while "09876543210" loses its leading zero and gives
     * "9876543210".
     */
    public static String getMobileNumberUnformatted(String mobileNumber) {
        String phoneNumber;
        if (mobileNumber.contains(Constants.DIALCODE_SEP)) {
            phoneNumber = mobileNumber.split(Constants.DIALCODE_SEP)[1]
                    .replaceAll("[^\\d]", "")
                    .replaceAll("^[0]+", "");
            return phoneNumber;
        } else {
            phoneNumber = mobileNumber.replaceAll("[^\\d]", "").replaceAll("^[0]+", "");
            if (phoneNumber.length() > 10) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
            }
            return phoneNumber;
        }
    }

    /**
     * Lists one PhoneContact per phone-number row, sorted by display name, so a contact with two
     * numbers appears twice. If the query is refused for lack of contacts permission, or the
     * cursor is null, the exception is caught and an empty or partial list is returned.
     */
    public static List<PhoneContact> getPhoneContactsWithoutEmailIDs() {
        List<PhoneContact> phoneContacts = new ArrayList<>();
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        final String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursorPhones = null;
        if (appContext == null)
            return phoneContacts;
        try {
            cursorPhones = appContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, sortOrder);
            if (cursorPhones.getCount() > 0) {
                while (cursorPhones.moveToNext()) {
                    String name = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactID = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String phoneNumber = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    PhoneContact phn = new PhoneContact();
                    phn.phoneNumber = phoneNumber;
                    phn.displayName = name;
                    phoneContacts.add(phn);
                }
                cursorPhones.close();
            }
        } catch (NumberFormatException numFormatEx) {
            numFormatEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the cursor on the error paths and when it had no rows, where the close above
            // is skipped.
            if (cursorPhones != null && !cursorPhones.isClosed())
                cursorPhones.close();
        }
        return phoneContacts;
    }
}
