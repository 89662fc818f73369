/*
 * Keeps one sync-adapter-owned raw contact per phone number in the Android contacts provider,
 * carrying a custom-MIME data row with profile text, and can check for that row or remove it. Both
 * insert methods build the same three-operation batch: a raw contact, then a name row and a
 * profile row that back-reference the raw contact created at index 0, applied together in one
 * applyBatch call. They record the insert time and the new raw contact ID in shared static fields.
 * IsExistingNuWayContact and deleteContact first resolve the number through PhoneLookup, then
 * filter Data rows by ACCOUNT_TYPE and CONTACTS_MIME_TYPE. Every public method gets its
 * ContentResolver from XMPPConnHelper's shared application context.
 */
package com.obvavio.cclib;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class SyncContacts {
    public static final String ACCOUNT_NAME = "NuWay";
    public static final String ACCOUNT_NAME_CALL_LOG = "nuwayx63";
    public static final String ACCOUNT_TYPE_PHONE = "vnd.sec.contact.phone";
    /**
     * Account type stamped on every inserted raw contact and used as a filter by the check and
     * delete queries, so only this account's rows are matched or removed.
     */
    public static final String ACCOUNT_TYPE = "com.mbs.cc.contacts";
    /**
     * MIME type of the custom profile data row; the existence check and the delete guard both
     * match on it.
     */
    public static final String CONTACTS_MIME_TYPE = "vnd.android.cursor.item/com.mbs.cc.profile";
    /**
     * Written into both the TYPE and LABEL columns of the profile row.
     */
    public static final String CC_PRESENCE_TAG = "NuWay";

    public static final int CONTACT_EXISTING = 0;
    public static final int CONTACT_NEW = 1;
    public static final int CONTACT_NOT_FOUND = 2;

    /**
     * Set to the wall-clock time just before each insert batch is applied, and to -1 when the
     * batch returns no results; both insert methods write it.
     */
    public static Long lastRecInsertedTime = 0L;
    /**
     * ID of the raw contact created by the most recent successful insert, read from the first
     * batch result.
     */
    public static Long lastRawContactID = 0L;

    //Insert a Record into Contacts DB
    //--------------------------------------------------------------------------------------------------------
    public static boolean updatePhoneContactsProfileExisting(String phoneNumber, String profileInfo, String name) {
        // Stays false on an empty result or on any exception, including a null shared context,
        // which the catch below absorbs.
        boolean retVal = false;

        try {
            ContentProviderResult[] res;
            ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
            ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
            // This raw-contact insert must stay at index 0, because the two data-row inserts take
            // their RAW_CONTACT_ID from result 0 through withValueBackReference. The
            // caller_is_syncadapter flag makes the provider treat the writes as coming from the
            // account's own sync adapter.
            op_list.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());
            //------------------------------------------------------------------------------------
            op_list.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
            //------------------------------------------------------------------------------------
            op_list.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,0)
                .withValue(ContactsContract.Data.MIMETYPE,CONTACTS_MIME_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CC_PRESENCE_TAG)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, CC_PRESENCE_TAG)
                .withValue(ContactsContract.Data.DATA4, profileInfo)
                .build());

            lastRecInsertedTime = System.currentTimeMillis();
            // The provider applies the operations in list order and returns one result per
            // operation in the same order.
            res = cr.applyBatch(ContactsContract.AUTHORITY, op_list);
            // Result 0 belongs to the raw-contact insert, so its URI identifies the new row.
            if(res.length > 0) {
                String path = res[0].uri.getPath();
                path = path.substring(14);
                // parseId reads the trailing numeric path segment, so a URI ending in
                // /raw_contacts/42 yields 42.
                lastRawContactID = ContentUris.parseId(res[0].uri);
                retVal = true;
            }
            else
                lastRecInsertedTime = -1L;
        } catch (Exception e) {
            // The error is only printed, and the method returns false.
            e.printStackTrace();
        }

        return retVal;
    }
    //--------------------------------------------------------------------------------------------------------

    public static boolean updatePhoneContactsProfile(String phoneNumber, String profileInfo, String name) {
        // Builds and applies the same three-operation batch, with the same updates to
        // lastRecInsertedTime and lastRawContactID, as updatePhoneContactsProfileExisting; any
        // failure yields false.
        boolean retVal = false;

        try {
            ContentProviderResult[] res;
            ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
            ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
            op_list.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());
            //------------------------------------------------------------------------------------
            op_list.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
            //------------------------------------------------------------------------------------
            op_list.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,0)
                .withValue(ContactsContract.Data.MIMETYPE,CONTACTS_MIME_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CC_PRESENCE_TAG)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, CC_PRESENCE_TAG)
                .withValue(ContactsContract.Data.DATA4, profileInfo)
                .build());

            lastRecInsertedTime = System.currentTimeMillis();
            res = cr.applyBatch(ContactsContract.AUTHORITY, op_list);
            if(res.length > 0) {
                String path = res[0].uri.getPath();
                path = path.substring(14);
                lastRawContactID = ContentUris.parseId(res[0].uri);
                retVal = true;
            }
            else
                lastRecInsertedTime = -1L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }
    //--------------------------------------------------------------------------------------------------------

    //Check for a NuWay profile entry in contacts DB
    //--------------------------------------------------------------------------------------------------------
    public static boolean IsExistingNuWayContact(String phoneNumber) {
        // This projection is used only for the second query; the lookup query passes null so that
        // it gets every PhoneLookup column, including NUMBER.
        String[] projection = {ContactsContract.PhoneLookup.SORT_KEY_PRIMARY, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts.Data.DATA1};

        Cursor cursor;
        boolean matchingEntryExists = false;
        ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
        // PhoneLookup matches by the provider's phone-number comparison rather than exact text;
        // Uri.encode keeps the number a single path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String number = null;
        cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Only the first match is used; its NUMBER is the form stored in the provider,
                // which the exact-equality Data query below needs.
                number = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        // No contact matches the number, so the second query is skipped.
        if(number == null)
            return false;

        // Rows from Data.CONTENT_URI carry their raw contact's ACCOUNT_TYPE, so one query can
        // filter by number, account and MIME type together.
        String whereClause = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Data.MIMETYPE +" = ?";
        String[] selectionArgs = {number, ACCOUNT_TYPE, CONTACTS_MIME_TYPE};
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, whereClause, selectionArgs, null);
        if(cursor != null) {
            // Any matching row counts as an existing profile entry.
            matchingEntryExists = cursor.moveToNext();
            if(!cursor.isClosed())
                cursor.close();
        }

        return matchingEntryExists;
    }
    //--------------------------------------------------------------------------------------------------------

    //Delete the NuWay entry from contacts DB
    //--------------------------------------------------------------------------------------------------------
    public static void deleteContact(String phoneNumber) {
        // Without the shared context there is no resolver, so the method does nothing.
        if(XMPPConnHelper.getXmppConnInstance().appContext == null)
            return;

        ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<> ();
        try {
            // PhoneLookup returns the aggregated contact's _ID, which the delete below matches
            // against RawContacts.CONTACT_ID.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor getId_Cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver()
                .query(uri, projection, null, null, null);

            String contactID = null;
            String displayName = null;
            if (getId_Cursor != null) {
                if (getId_Cursor.moveToNext()) {
                    // Only the first lookup match is considered.
                    contactID = getId_Cursor.getString(getId_Cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    displayName = getId_Cursor.getString(getId_Cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                if (!getId_Cursor.isClosed())
                    getId_Cursor.close();
            }

            //Skip the deletion when a profile entry with the same display name exists under another contact
            String whereClause = ContactsContract.PhoneLookup.DISPLAY_NAME+ " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Data.MIMETYPE +" = ? AND " + ContactsContract.Data.CONTACT_ID + " != ?";
            String[] selectionArgs = {displayName, ACCOUNT_TYPE, CONTACTS_MIME_TYPE, contactID};
            Cursor cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, null, whereClause, selectionArgs, null);
            boolean matchingEntryExists = false;
            if(cursor != null) {
                matchingEntryExists = cursor.moveToNext();
                if(!cursor.isClosed())
                    cursor.close();
            }
            // Another contact already holds a profile row with the same display name, so nothing
            // is deleted.
            if(matchingEntryExists)
                return;
            //-----------------------------------------------------------------------------------------

            String[] args = {contactID, ACCOUNT_TYPE};
            // A null ID means the number matched no contact, and no delete is issued.
            if (contactID != null) {
                ContentProviderOperation.Builder builder = null;
                builder = ContentProviderOperation
                    .newDelete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true));
                // The selection removes only this account's raw contacts under the matched
                // aggregate, leaving raw contacts from other accounts in place. With the
                // sync-adapter flag the provider deletes the rows outright instead of marking them
                // deleted for a later sync.
                builder.withSelection(ContactsContract.RawContacts.CONTACT_ID+ " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", args);
                ops.add(builder.build());
                try {
                    // Batch errors are printed; failures earlier in the method are absorbed
                    // silently by the outer catch.
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends caller_is_syncadapter=true when isSyncOperation is set; every call in this class
     * passes true.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER,
                            "true").build();
        }
        return uri;
    }
    //--------------------------------------------------------------------------------------------------------
}
