/*
 * Receives push messages and routes their data payload either straight to the app's event handler
 * or, when no app context is stored yet, boots the app and queues the payload for background
 * processing. The queued path sends the map serialised to JSON with Gson; the direct path passes
 * the raw map.
 */
package com.obvavio.cclib.ops;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvavio.cclib.EventsHandler;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Map;

public class FirebaseMsgSvc extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		try {
	        super.onMessageReceived(remoteMessage);
	    	Map<String, String> data = remoteMessage.getData();
			String json = new Gson().toJson(data);
			
			String frm = data.get("frm");
			String mtp = data.get("MTP");
			int messageType = -1;
			if (mtp != null) {
				// A non-numeric MTP value throws here and the catch ends handling of the message.
				messageType = Integer.valueOf(mtp);
			}
			
			// With no stored context, boot-up runs before the message is handed on.
			if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
				XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
				Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();
				Utils.runMessageService(-1, -1, 10);
				
				// From API 26 the platform limits starting services from the background, so the
				// JSON goes through JobScheduler instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ProcessIncomingMsgService.class);
					intent.putExtra("msg", json);
					XMPPConnHelper.getXmppConnInstance().appContext.startService(intent);
				} else {
					PersistableBundle bundle = new PersistableBundle();
					bundle.putString("msg", json);
					
					JobScheduler jobScheduler = (JobScheduler) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
					ComponentName componentName = new ComponentName(XMPPConnHelper.getXmppConnInstance().appContext, ProcessIncomingMsgJobService.class);
					// The fixed job id 1 makes a new schedule replace any pending job with that
					// id; the 1 ms latency and deadline ask for near-immediate execution.
					JobInfo info = new JobInfo.Builder(1, componentName).setExtras(bundle).setMinimumLatency(1).setOverrideDeadline(1).setPersisted(true).build();
				
					jobScheduler.schedule(info);
				}
			} else {
				EventsHandler.getEventHandlerInstance().receivedIncomingMessage(null, data);
			}
		} catch (Exception e) {}
    }

    @Override
    public void onNewToken(String token) {
    }
}
