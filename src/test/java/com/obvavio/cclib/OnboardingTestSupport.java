package com.obvavio.cclib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.Callable;

/** Shared steps of the onboarding tests: the app's context, waiting, and the registration screen as a user fills it. */
final class OnboardingTestSupport {
    private OnboardingTestSupport() {
    }

    /** The app context as the launcher sets it, the permissions the registration asks for granted, the servers up. */
    static Application startApp() {
        LocalServers.start();
        Application app = RuntimeEnvironment.getApplication();
        XMPPConnHelper.getXmppConnInstance().appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what + " (last toast: " + latestToast() + ")");
    }

    static String randomPhone() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder("9");
        for (int i = 0; i < 9; i++)
            sb.append(r.nextInt(10));
        return sb.toString();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Play-services broadcast that hands the verification SMS to the app. */
    static Intent smsRetrieved(String smsText) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, smsText);
        intent.putExtras(extras);
        return intent;
    }

    /** Registration part 1 up to "Get OTP": the country (India, 91) and the phone number. */
    static RegScreenViewPager openRegistrationAndGetOtp(String phone) throws Exception {
        final RegScreenViewPager reg = Robolectric.buildActivity(RegScreenViewPager.class).setup().get();
        final Spinner countries = reg.findViewById(R.id.spCountries);
        waitFor("countries list and device id", () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1
                && Utils.deviceID != null);
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (String.valueOf(countries.getAdapter().getItem(i)).startsWith("91 - "))
                countries.setSelection(i);
        ((EditText) reg.findViewById(R.id.mobileNumber)).setText(phone);
        reg.findViewById(R.id.btnGetOtp).performClick();
        assertTrue("the server made an OTP", Utils.confidentialPinFromServer > 0);
        return reg;
    }

    static void typeOtp(RegScreenViewPager reg, int otp) {
        Utils.setOtp(reg.findViewById(R.id.lytOtp), otp);
    }

    static boolean onPartTwo(RegScreenViewPager reg) {
        return ((ViewFlipper) reg.findViewById(R.id.vfShowRegnScreens)).getDisplayedChild() == 1;
    }

    /** Ticks the activation menu item, as the user does after entering the OTP. */
    static void activate(RegScreenViewPager reg) {
        shadowOf(reg).clickMenuItem(R.id.regnActivate);
    }
}
