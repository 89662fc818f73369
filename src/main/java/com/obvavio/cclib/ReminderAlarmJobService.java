/*
 * A platform JobService that shows a scheduled reminder. A DoItTask runs runTheProcess in the
 * background, which holds a partial wake lock while it reads the reminder text and request code
 * from the job extras and starts ShowReminder with them. onPostExecute then reports the job
 * finished without asking for a reschedule.
 */
package com.obvavio.cclib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.os.PowerManager;

public class ReminderAlarmJobService extends JobService
{

	private PowerManager.WakeLock wl = null;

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
			// Returning true keeps the job active until jobFinished is called; if starting the
			// task throws, false ends the job at once.
			return true;
		}
		catch (Exception ee) {			}
        return false;
    }

	@Override
	public boolean onStopJob(JobParameters params)
	{
        // A stopped job is not retried.
        return false;
    }

	private class DoItTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			jobFinished(params, false);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			runTheProcess();
			return null;
		}
	}

	private void runTheProcess()
	{
		try
		{
			if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
				XMPPConnHelper.getXmppConnInstance().appContext =
						ReminderAlarmJobService.this.getApplicationContext();
			}
			PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NU:Alarm");
			wl.acquire();
			// Missing extras leave the text null and the request code 0.
			PersistableBundle _extras = params.getExtras();
			String pRemText = null;
			int reqCode = 0;
			if (_extras != null)
				pRemText = _extras.getString("TEXT");
			if (_extras != null)
				reqCode = _extras.getInt("REQCODE");

			Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowReminder.class);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("REQCODE", reqCode);
			intent.putExtra("TEXT", pRemText);
			intent.putExtra("PLAY",ReminderAlarmReceiver.REMINDER_PLAY_ALARM_NOW);
			XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		finally
		{
			try
			{
				// Released in finally so the lock is dropped whether or not the activity started.
				wl.release();
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
}
