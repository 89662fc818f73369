package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the verification SMS the SMS retriever (started by the registration and verification
 * screens) hands over, and passes its code on to the open screen as the broadcast
 * RegScreenViewPager.OTP_INTENT with the code in the extra "get_msg".
 */
public class OtpSmsReceiver extends BroadcastReceiver {

    private static final Pattern OTP = Pattern.compile("\\d{4,}");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null)
            return;
        Matcher m = OTP.matcher(message);
        if (!m.find())
            return;
        Intent otp = new Intent(RegScreenViewPager.OTP_INTENT);
        otp.setPackage(context.getPackageName());
        otp.putExtra("get_msg", m.group());
        context.sendBroadcast(otp);
    }
}
