package com.obvavio.cclib;

import static com.obvavio.cclib.OnboardingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** J2 (existing user) and J3: the account moves to a new device after the phone number is verified again. */
@RunWith(RobolectricTestRunner.class)
public class ReactivationTest {

    /** An account made on another device (the server's create call the registration makes). */
    static MyProfile accountOnOtherDevice(String phone) {
        String oldDevice = UUID.randomUUID().toString().replace("-", "");
        MyProfile p = new MyProfile();
        p.userName = phone.substring(0, 5) + oldDevice.substring(oldDevice.length() - 5);
        p.memberName = "Meera " + phone;
        p.phoneNumber = "91-" + phone;
        p.password = oldDevice;
        p.deviceID = oldDevice;
        assertTrue(Utils.UpdateUserProfile(p, true, true));
        return p;
    }

    @Test
    public void existingUserIsFoundByPhoneAndReactivatedOnThisDevice() throws Exception {
        Application app = startApp();
        String phone = randomPhone();
        MyProfile old = accountOnOtherDevice(phone);

        RegScreenViewPager reg = openRegistrationAndGetOtp(phone);
        typeOtp(reg, Utils.confidentialPinFromServer);
        activate(reg);
        waitFor("registration part 2", () -> onPartTwo(reg));

        assertEquals(old.memberName, ((EditText) reg.findViewById(R.id.displayName)).getText().toString());
        MyProfile mine = DbHelper.getDbHelperInstance().getMyProfileData();
        assertEquals(old.userName, mine.userName);
        assertEquals(Utils.deviceID, mine.password);
        assertTrue(XMPPConnHelper.getXmppConnInstance().getConnection().getUser().startsWith(old.userName + "@"));
        assertEquals(1, Utils.checkUserDeviceStatus(old.userName));
    }

    @Test
    public void launcherSendsAnotherDeviceToVerifyPhoneNumWhichReauthorisesIt() throws Exception {
        Application app = startApp();
        String phone = randomPhone();
        MyProfile old = accountOnOtherDevice(phone);
        DbHelper.getDbHelperInstance().insertDataInMyProfile(old.userName, old.memberName,
                old.userName + "@of.vendor.example/Spark 2.6.3", null, 0, null, old.phoneNumber, old.password, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastactivity", LauncherIcons.class.getName()).commit();
        Utils.getDeviceIMEI();
        assertEquals(2, Utils.checkUserDeviceStatus(old.userName));

        org.robolectric.Robolectric.buildActivity(LauncherIcons.class).setup();
        Intent verify = shadowOf(app).getNextStartedActivity();
        while (verify != null && !VerifyPhoneNum.class.getName().equals(verify.getComponent().getClassName()))
            verify = shadowOf(app).getNextStartedActivity();
        assertTrue("VerifyPhoneNum opened", verify != null);

        VerifyPhoneNum screen = org.robolectric.Robolectric.buildActivity(VerifyPhoneNum.class, verify).setup().get();
        android.widget.Spinner countries = screen.findViewById(R.id.spCountries);
        waitFor("countries list", () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1);
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (String.valueOf(countries.getAdapter().getItem(i)).startsWith("91 - "))
                countries.setSelection(i);
        // no PIN comes for a missing number, so none that is typed verifies the device
        Utils.confidentialPinFromServer = 0;
        screen.findViewById(R.id.btnGetOtp).performClick();
        Utils.setOtp(screen.findViewById(R.id.lytOtp), 1234);
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please get a OTP (One Time PIN)", latestToast());
        ((EditText) screen.findViewById(R.id.mobileNumber)).setText(phone);
        screen.findViewById(R.id.btnGetOtp).performClick();
        Utils.setOtp(screen.findViewById(R.id.lytOtp), Utils.confidentialPinFromServer);
        screen.findViewById(R.id.btnSubmit).performClick();
        // the toast is posted before the worker finishes the screen
        waitFor("verified", () -> "You are verified on this device, thank you".equals(latestToast()) && screen.isFinishing());
        assertEquals(1, Utils.checkUserDeviceStatus(old.userName));
        assertEquals(Utils.deviceID, DbHelper.getDbHelperInstance().getMyProfileData().password);
    }
}
