/*
 * A Firebase JobDispatcher job that checks the recharge master-info version in the background
 * while holding a partial wake lock. onStartJob stores the job parameters and starts a DoItTask.
 * Its doInBackground fills in the shared app context if it is missing, takes the wake lock and
 * calls VerifyMasterInfoVersion, and onPostExecute then reports completion.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class RechargeVerInfoChkJobService extends JobService
{
	private PowerManager.WakeLock wl = null;
	
	public RechargeVerInfoChkJobService() {
	}

	private DoItTask doIt;
	private JobParameters params;

	@Override
	public boolean onStartJob(JobParameters params)
	{
		try
		{
			this.params = params;

			// We need background thread for execution
			doIt = new DoItTask();
			doIt.execute();
		}
		catch (Exception ee) {			}
        // Returning true tells the dispatcher the work continues on the task until jobFinished is
        // called.
        return true;
    }

	@Override
	public boolean onStopJob(JobParameters params)
	{
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }

	private class DoItTask extends AsyncTask<Void, Void, Void> {
		private boolean needsReschedule = false;

		@Override
		protected void onPostExecute(Void result) {
			// Reports the job done once the background work returns, asking for a reschedule if it failed.
			jobFinished(params, needsReschedule);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
					XMPPConnHelper.getXmppConnInstance().appContext =
							RechargeVerInfoChkJobService.this.getApplicationContext();
				}
				PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:RechInfo");
				wl.acquire();
				com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false);
			}
			catch (Exception ee)
			{
				// Any failure, including one while taking the wake lock, marks the job for
				// rescheduling.
				needsReschedule = true;
			}
			finally
			{
				try
				{
					wl.release();
				}
				catch(Exception ee)
				{
				}
			}
			return null;
		}
	}
}
