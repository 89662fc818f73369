package com.obvavio.cclib.ops;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Watches contacts. When a contact appears with a higher _ID than the last one handled, its first
 * phone number and display name go to Utils.checkNewContact.
 */
public class NuWayContentObserver extends ContentObserver {

    public NuWayContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;

        // Seeds the shared helper's context only if no other component has set it.
        if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
            XMPPConnHelper.getXmppConnInstance().appContext = context;
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    private  Context context;
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // Changes raised by this observer are ignored, even though deliverSelfNotifications asks
        // for them.
        if (!selfChange) {
            try {
                Long contactID = null;

                // Without READ_CONTACTS the change is ignored and nothing is reported.
                if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {

                    ContentResolver cr = this.context.getContentResolver();

                    String columns[] = {ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER};
                    Cursor cursor_contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            columns, null, null,
                            ContactsContract.Contacts._ID + " ASC");

                    if (cursor_contacts == null || cursor_contacts.getCount() <= 0)
                        return;

                    // Because rows are sorted by _ID ascending, the last row has the highest ID
                    // and is taken as the newest contact.
                    cursor_contacts.moveToLast();
                    contactID = cursor_contacts.getLong(cursor_contacts.getColumnIndex(ContactsContract.Contacts._ID));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    // "ltcntid" holds the highest contact ID already handled. It reads 0 on first
                    // run, so the current newest contact counts as new.
                    long lastcntid  = prefs.getLong("ltcntid", 0);

                    // Edits and deletions never raise the highest ID, so only additions pass. For
                    // example, stored 41 and newest 42 is handled, while stored 42 and newest 42
                    // is skipped.
                    if (lastcntid < contactID) {

                        String pnumbers = cursor_contacts.getString(
                                cursor_contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // Contacts without a number are skipped and their ID is not stored, so
                        // they are looked at again on a later change.
                        if (Integer.parseInt(pnumbers) > 0) {
                            columns = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                            String[] whereParameters = new String[]{String.valueOf(contactID)};
                            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    columns, where, whereParameters, null);

                            if (phones != null) {
                                while (phones.moveToNext()) {
                                    final String pno = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    final String pname = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    // The ID is saved only once a phone row exists, and the loop
                                    // stops after the first number.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("ltcntid", contactID);
                                    editor.apply();

                                    // The check runs on its own thread so onChange returns without
                                    // waiting for it.
                                    Thread th_contactcheck = new Thread() {
                                        public void run() {
                                            try {
                                                Utils.checkNewContact(pname, pno);
                                            } catch (Exception ex)  {

                                            }
                                        }

                                    };
                                    th_contactcheck.start();
                                    break;
                                }

                                phones.close();
                            }
                        }

                        cursor_contacts.close();
                    }
                }
            } catch (Exception ex)  {
            }
        }
    }
}
