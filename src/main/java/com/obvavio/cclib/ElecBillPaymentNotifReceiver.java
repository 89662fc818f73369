/*
 * Broadcast receiver that forwards each received intent's action, unchanged, to
 * ElecBillPaymentNotifService by starting the service with a new intent. The constants give shared
 * action names and request codes for the notification, snooze and dismiss broadcasts.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ElecBillPaymentNotifReceiver extends BroadcastReceiver
{
    public static final String SHOW_NOTIFICATION = "BILL_PAY_NOTIF";
    public static final int BILLPAY_NOTIF_REQ_ID = 86644;

    public static final String SNOOZE = "BILL_PAY_SNOOZE";
    public static final int BILLPAY_SNOOZE_REQCODE = 8587;

    public static final String DISMISS = "BILL_PAY_DISMISS";
    public static final int BILLPAY_DISMISS_REQCODE = 8588;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        Intent elecNotifServiceIntent = new Intent(context, ElecBillPaymentNotifService.class);
        elecNotifServiceIntent.setAction(action);
        // Only the action is copied; extras on the incoming intent are not passed to the service.
        context.startService(elecNotifServiceIntent);
    }
}
