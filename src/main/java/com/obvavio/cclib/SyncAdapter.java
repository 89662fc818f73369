/*
 * Sync adapter whose sync pass starts a contact sync through Utils.StartSyncContacts(false) unless
 * the request extras set "upload" to true. It also fills the shared connection helper's
 * application context from the local content provider when none is set yet. Exceptions in the pass
 * are caught, and nothing is recorded in syncResult.
 */
package com.obvavio.cclib;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private ContentResolver mContentResolver;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {

            boolean sendContacts = false;

            if(extras != null)
            {
                // getBoolean returns false for a missing key, so a request without "upload" still
                // starts the contact sync.
                sendContacts = extras.getBoolean("upload");
            }

            try
            {
                // The inner try keeps a failure while getting the context from skipping the
                // contact sync below.
                if (XMPPConnHelper.getXmppConnInstance().appContext == null && provider.getLocalContentProvider() != null)
                    XMPPConnHelper.getXmppConnInstance().appContext = provider.getLocalContentProvider().getContext();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(!sendContacts) {
                Utils.StartSyncContacts(false);
            }
        }
        catch (Exception e)
        {; }
    }

    @Override
    public void onSyncCanceled(Thread thread) {
    }
}
