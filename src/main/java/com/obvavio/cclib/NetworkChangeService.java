/*
 * On each intent, starts a background thread that records the application context in
 * XMPPConnHelper, runs Connection's network-change routine, then clears and recreates the call
 * engine through MessagesHelper. onHandleIntent returns as soon as the thread starts, so the work
 * goes on after the intent is handled.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Intent;

import com.obvavio.cclib.ops.Connection;

public class NetworkChangeService extends IntentService
{
    public NetworkChangeService()
    {
        super("NetworkChangeService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    String oldThreadName = Thread.currentThread().getName();
                    Thread.currentThread().setName("NWChange");

                    try
                    {
                        // Set first so that any code reading XMPPConnHelper's context during the
                        // steps below finds one.
                        XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();

                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        Connection.runNetworkChange(getApplicationContext());

                        MessagesHelper.getMessageInstance().clearIpCallEngine();
                        MessagesHelper.getMessageInstance().instantiateSIP();
                    }
                    catch (Exception ex)
                    {
                        // The busy flag is cleared here only when a step throws; on success this
                        // thread does not touch it.
                        XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
                    }

                    Thread.currentThread().setName(oldThreadName);
                }
            }.start();
        }
        catch(Exception ex)
        {
            XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        }
    }
}
