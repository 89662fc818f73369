/*
 * Keeps the app's messaging connection going, entered either with a mode bundle or on a network
 * change. runConnection holds a partial wake lock while it runs boot-up, a connection check, a
 * registration toast, or a fallback that reschedules checks, and releases the lock in each
 * branch's finally. runNetworkChange handles connectivity changes: going offline runs the
 * disconnection path, coming online reschedules checks and notifies of unread messages, or
 * re-verifies the device after a SIM change. Both store appContext on the XMPPConnHelper singleton
 * when it is still null and share static Utils flags.
 */
package com.obvavio.cclib.ops;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.obvavio.cclib.ConnChkRun;
import com.obvavio.cclib.Constants;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.NetworkUtil;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.VerifyPhoneNum;
import com.obvavio.cclib.XMPPConnHelper;

public class Connection {
	/**
	 * Bundle key for the mode; a null bundle or missing key means INVOKE_MODE_CONNCHK.
	 */
	public static final String INVOKE_MODE = "mode"; 
	public static final int INVOKE_MODE_REGN = 0; 
	public static final int INVOKE_MODE_BOOTUP = 1; 
	public static final int INVOKE_MODE_CONNCHK = 2; 
	
	public static final String USER_STATUS_TAG = "userstatus";
	public static final String NWLASTVALIDATEDTIME = "nwvalid";
	public static final String NWLASTCONNECTEDTIME = "nwconn";
	public static final String NWPREVSTATUS = "nwsts";
	public static final String NW_ON_SINCE = "nwon";
	
	/**
	 * Every exception is swallowed by the nested catches, so callers get no failure signal; the
	 * lock taken here has no timeout and is released only in the mode branches' finally blocks.
	 */
	public static void runConnection(Context appContext, Bundle extras) {
		try {
			Context context = XMPPConnHelper.getXmppConnInstance().appContext;
			boolean IsAppContextNull = false;
			if (context == null) {
				XMPPConnHelper.getXmppConnInstance().appContext = appContext;
				// Records that this call supplied the context, which later forces a boot-up in
				// connection-check mode.
				IsAppContextNull = true;
			}
			PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NuWay:Conn");
			if (!wl.isHeld()) {
				wl.acquire();
			}
			
			try {
				// Example: extras holding mode 1 take the boot-up branch; null extras or no mode
				// key give 2, the connection check.
				int mode = (extras != null) ? extras.getInt(INVOKE_MODE, INVOKE_MODE_CONNCHK) : INVOKE_MODE_CONNCHK;
				if (mode == INVOKE_MODE_BOOTUP) {
					XMPPConnHelper.getXmppConnInstance().appContext = appContext;
					try {
						String strAppStatus = Utils.checkAppValidity();
						if (strAppStatus != null) {
							// A non-numeric status string throws here and the catch skips the rest
							// of boot-up.
							Utils.appStatus = Integer.valueOf(strAppStatus);
							// status 1 means this app version is no longer valid
							if (Utils.appStatus == 1) {
								Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("hdr", "Update NuWay");
								intent.putExtra("TOOL_TIP", R.string.app_ver_invalid_msg);
								XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
							}
						}
						// Boot-up and the first scheduled checks run only when the status is not
						// 1; a null status string leaves appStatus at its earlier value.
						if (Utils.appStatus != 1) {
							XMPPConnHelper.getXmppConnInstance().isPrivacyListLoaded(false);
							Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();
							Utils.scheduleConnectionChecks("BOOTUP", 1);
							Utils.RunConnChkDelayed(1);
						}
					} catch (Exception e) {
					} finally {
						try {
							wl.release();
						} catch (Exception e) {}
					}
				} else if (mode == INVOKE_MODE_CONNCHK) {
					boolean needToDoBootUp = true;
					// Example: a running app with its context already set and a successful earlier
					// boot-up skips ProcessAppBootUp; a freshly set context or a failed earlier
					// boot-up redoes it.
					if (!IsAppContextNull && Utils.IsAppBootUpSuccess) {//App Context is already set when application is running
						needToDoBootUp = false;//already bootup is done
					}
					try {	
						if (needToDoBootUp) {
							Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();
						}
						if (NetworkUtil.TYPE_NOT_CONNECTED != NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
							ConnChkRun.runConnectionCheck();
						}
					} catch (Exception e) {
					} finally {
						// Clears the in-progress flag on every exit from this branch, including
						// exceptions.
						XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(false);
						try {
							wl.release();
						} catch (Exception e) {}
					}
				} else if (mode == INVOKE_MODE_REGN) {
					try {	
						// new Handler() binds to the calling thread's Looper; on a thread without
						// one it throws and the catch drops the toast.
						Handler mHandler = new Handler();
						String user_status_value = "-1";
						if (extras != null && extras.getString(USER_STATUS_TAG) != null) {
							user_status_value = extras.getString(USER_STATUS_TAG);
						}
						// The default "-1" matches neither status below, so a missing tag shows no
						// toast; a non-numeric tag throws and is swallowed.
						int user_status = Integer.valueOf(user_status_value);
						if (user_status == 1) {//1=Login Success
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Welcome back to NuWay!\nPlease wait while the App is updated");
								}
							});
						} else if (user_status == 2) {//2=Signup Success
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Thank you for trying out NuWay, Your profile is successfully created");
								}
							});
						}
					} catch (Exception e) {
					} finally {
						try {
							wl.release();
						} catch (Exception e) {}
					}
				} else {
					// Any mode value other than 0, 1 or 2 lands here and only reschedules
					// connection checks.
					try {	
						Utils.scheduleConnectionChecks("ELSEPART", 1);
						Utils.RunConnChkDelayed(1);
					} catch (Exception e ) {
						e.printStackTrace();
					} finally {
						try {
							wl.release();
						} catch (Exception e) {}
					}
				} 
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}
	
    /**
     * The wake lock is taken only on the connected path and with a timeout; the outer finally
     * releases it and clears isNetworkChangeUnderProcess on every exit, including the early
     * return.
     */
    public static void runNetworkChange(Context appContext) {//NETWORK CHANGE
    	PowerManager.WakeLock wl = null;
        try {
        	if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
        		XMPPConnHelper.getXmppConnInstance().appContext = appContext;
        	}
        	if (NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
        		// Resetting this lets the next connected event get past the early return below.
        		Utils.AppOnlinePrevStatus = false;
        		XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        		ConnChkRun.runNetworkDisconnection();
        	} else {
        		try {
        			PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
        			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NuWay:NW");
     				if(!wl.isHeld()) {
     					wl.acquire(Constants.POWERLOCK_TIMEOUT);
     				}
     				
        			// When AppOnlinePrevStatus is already true the method stops here; the outer
        			// finally still releases the lock.
        			if (Utils.AppOnlinePrevStatus) {
        				XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        				return;
        			}
        			try {
        				XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = true;
        				// The SIM-change path needs both a profile and the SIM flag; without a
        				// profile the general path below runs.
        				if (MessagesHelper.getMessageInstance().getMyProfile() != null && Utils.isSimStateChanged) {
        					try {
        						verifyDeviceStatus();
            					// Only below API 26 does this path reschedule connection checks.
            					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	        						Utils.scheduleConnectionChecks("RUNNwChng", 1);
	        						Utils.RunConnChkDelayed(1);
            					}
        					} catch (Exception e ) {
        					} finally {
        						// The SIM flag is cleared even when verification throws, so this
        						// path runs once per time the flag is set.
        						Utils.isSimStateChanged = false;
        						XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        					}
        				} else {
    						Utils.scheduleConnectionChecks("RUNNwChng_Part2", 1);
    						Utils.RunConnChkDelayed(1);
        					// Unread messages come back as a JSON string; null or empty means no
        					// notification.
        					String newMsgJson = DbHelper.getDbHelperInstance().getUnreadMsgsForNotification();
        					if (newMsgJson != null && newMsgJson.length() > 0) {
        						Utils.notifyOfNewMessage(null, null, false, XMPPConnHelper.getXmppConnInstance().appContext.getResources().getString(R.string.app_name), false, newMsgJson, false);
        					}
     						
        					XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        				}
        			} catch (Exception e ) {
        			} finally {
        				XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
        			}
        		} catch (Exception e ) {
        		}
        	}
		} catch (Exception e) {
			XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
    	} finally {
    		XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
    		if (wl != null)
    			try { wl.release(); } catch (Exception e) {}
    	}
    }
    
    /**
     * Does nothing without a user name; otherwise stores checkUserDeviceStatus's result in
     * Utils.deviceStatus and acts only on status 2.
     */
    private static void verifyDeviceStatus() {
		try {
			if (MessagesHelper.getMessageInstance().getMyUserName() == null)
				return;
			
			Utils.deviceStatus = Utils.checkUserDeviceStatus(MessagesHelper.getMessageInstance().getMyUserName());
			// status 2 means the phone number has to be verified again
			if (Utils.deviceStatus == 2) {
				// Posts to the main looper because the caller may be on a background thread
				// without a Looper, where a plain new Handler() would fail.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override 
					public void run() { 
						try {  
							Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, VerifyPhoneNum.class);
	     					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 	     			XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
						} catch (Exception e) {}
					} 
				});	
			}
     	} catch (Exception e1) {
     	}	
    }
}
