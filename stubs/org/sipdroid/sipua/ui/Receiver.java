/* Stand-in for the SIP phone library (not served by any registry): holds the phone's call state that the app
 * reads and the login it is given, and hands out the one engine. */
package org.sipdroid.sipua.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.phone.Call;

public class Receiver extends BroadcastReceiver {

    public static SipdroidEngine mSipdroidEngine;
    public static Context mContext;
    public static Call ccCall;

    /** 0 idle, 1 incoming, 2 outgoing, 3 in call, 4 on hold. */
    public static int call_state;

    /** 7 while a second call comes in during a call, else 0. */
    public static int state_incoming_while_on_call;
    public static String caller_incoming_while_on_call;
    public static String msg_incoming_while_on_call;
    public static String currCallerName;
    public static boolean recordCurrCall;
    public static boolean inDebugMode;

    private static String loginUser;
    private static String loginPassword;
    private static String loginHost;
    private static String loginCallAction;
    private static String loginPrefix;

    public static synchronized SipdroidEngine engine(Context context) {
        if (mContext == null && context != null) {
            mContext = context;
        }
        if (ccCall == null) {
            ccCall = new Call();
        }
        if (mSipdroidEngine == null) {
            mSipdroidEngine = new SipdroidEngine();
            mSipdroidEngine.setLogin(loginUser, loginPassword, loginHost, loginCallAction, loginPrefix);
        }
        return mSipdroidEngine;
    }

    public static synchronized void setLoginParams(String user, String password, String host, String callAction,
                                                   String prefix) {
        loginUser = user;
        loginPassword = password;
        loginHost = host;
        loginCallAction = callAction;
        loginPrefix = prefix;
        if (mSipdroidEngine != null) {
            mSipdroidEngine.setLogin(user, password, host, callAction, prefix);
        }
    }

    /** This stand-in never plays a ringtone, so there is none to stop. */
    public static void stopRingtone() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
