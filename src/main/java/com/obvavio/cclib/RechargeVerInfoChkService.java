/*
 * An IntentService that fills in the shared app context if needed, takes a partial wake lock and
 * runs the master-info version check on its own thread. That thread releases the lock when done,
 * so onHandleIntent returns as soon as the thread starts.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class RechargeVerInfoChkService extends IntentService
{
	private PowerManager.WakeLock wl = null;
	
	public RechargeVerInfoChkService() {
		super("RechargeVerInfoChkService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
				XMPPConnHelper.getXmppConnInstance().appContext = this.getApplicationContext();
			}
			PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NU:VERINFO");
			wl.acquire();
			// The thread releases this captured lock, so a later intent that reassigns wl cannot
			// make it release a different lock.
			final PowerManager.WakeLock heldWl = wl;
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false);
					}
					catch (Exception ee)
					{
					}
					finally
					{
						try
						{
							heldWl.release();
						}
						catch(Exception ee)
						{
						}
					}
				}
			}.start();
		}
		catch (Exception ee)
		{
		}
	}
}
