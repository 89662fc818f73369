package com.obvavio.cclib;

import static com.obvavio.cclib.OnboardingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2: a new user registers: country, phone, Get OTP, the code from the SMS, name and e-mail, Sign in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void newUserRegistersWithTheCodeFromTheSms() throws Exception {
        Application app = startApp();
        String phone = randomPhone();
        RegScreenViewPager reg = openRegistrationAndGetOtp(phone);
        int otp = Utils.confidentialPinFromServer;

        // a wrong code is refused
        typeOtp(reg, otp == 9999 ? 1111 : otp + 1);
        activate(reg);
        waitFor("wrong OTP refused", () -> "Incorrect OTP, please check".equals(latestToast()));
        assertFalse(onPartTwo(reg));

        // the verification SMS arrives: its code fills the boxes and moves on
        typeOtp(reg, 0);
        app.sendBroadcast(smsRetrieved("<#> " + otp + " is your NuWay verification code.\nFA+9qCX9VSu"));
        waitFor("registration part 2", () -> onPartTwo(reg));
        assertEquals(String.valueOf(otp), Utils.getEnteredOtp(reg.findViewById(R.id.lytOtp)));

        // an empty name is refused
        reg.findViewById(R.id.btnSignIn).performClick();
        waitFor("empty name refused", () -> "Please enter Name".equals(latestToast()));
        assertNull("no profile made", DbHelper.getDbHelperInstance().getMyProfileData());

        ((EditText) reg.findViewById(R.id.displayName)).setText("Asha " + phone);
        ((EditText) reg.findViewById(R.id.email)).setText("asha@mail.example");
        reg.findViewById(R.id.btnSignIn).performClick();
        waitFor("sync-contacts question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.actionLeft) != null);

        MyProfile profile = DbHelper.getDbHelperInstance().getMyProfileData();
        assertNotNull("profile row", profile);
        assertEquals("91-" + phone, profile.phoneNumber);
        assertEquals(phone.substring(0, 5) + Utils.deviceID.substring(Utils.deviceID.length() - 5), profile.userName);
        assertTrue("logged in to the chat server", XMPPConnHelper.getXmppConnInstance().getConnection().isAuthenticated());
        assertTrue(XMPPConnHelper.getXmppConnInstance().getConnection().getUser().startsWith(profile.userName + "@"));

        // the Android account is made by CreateAccountService
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CreateAccountService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CreateAccountService.class, service).create().startCommand(0, 1);
        waitFor("Android account", () -> AccountManager.get(app).getAccountsByType(SyncContacts.ACCOUNT_TYPE).length == 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.actionLeft).performClick();
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(LauncherIcons.class.getName(), next.getComponent().getClassName());
    }
}
