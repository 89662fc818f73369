package com.obvavio.cclib;

import static com.obvavio.cclib.OnboardingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J4 and J5: from Settings, change my phone number; delete my account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

    /** A user registered on this device and logged in (what the registration leaves behind). */
    private static MyProfile registeredHere(String phone) {
        Utils.getDeviceIMEI();
        MyProfile p = new MyProfile();
        p.userName = phone.substring(0, 5) + Utils.deviceID.substring(Utils.deviceID.length() - 5);
        p.memberName = "Kiran " + phone;
        p.phoneNumber = "91-" + phone;
        p.password = Utils.deviceID;
        p.deviceID = Utils.deviceID;
        assertTrue(Utils.UpdateUserProfile(p, true, true));
        DbHelper.getDbHelperInstance().insertDataInMyProfile(p.userName, p.memberName, p.userName + "@of.vendor.example/Spark 2.6.3",
                null, 0, null, p.phoneNumber, p.password, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        assertTrue(XMPPConnHelper.getXmppConnInstance().LoginToChatServer(p.userName));
        return p;
    }

    private static Settings openSettings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    @Test
    public void changePhoneNumberAfterOtp() throws Exception {
        Application app = startApp();
        MyProfile me = registeredHere(randomPhone());
        String newPhone = randomPhone();

        openSettings().findViewById(R.id.changephonenumber).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePhoneNum.class.getName(), next.getComponent().getClassName());
        ChangePhoneNum screen = Robolectric.buildActivity(ChangePhoneNum.class, next).setup().get();
        Spinner countries = screen.findViewById(R.id.spCountries);
        waitFor("countries and device status", () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1
                && Utils.deviceStatus == 1);
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (String.valueOf(countries.getAdapter().getItem(i)).startsWith("91 - "))
                countries.setSelection(i);
        ((EditText) screen.findViewById(R.id.mobileNumber)).setText(newPhone);
        screen.findViewById(R.id.btnGetOtp).performClick();
        Utils.setOtp(screen.findViewById(R.id.lytOtp), Utils.confidentialPinFromServer);
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor("number changed", () -> "Your phone number is changed".equals(latestToast()));

        assertEquals("91-" + newPhone, DbHelper.getDbHelperInstance().getMyProfileData().phoneNumber);
        List<MyContact> found = Utils.searchGlobalContacts("Phone", newPhone, "91-" + newPhone, false);
        assertEquals(1, found.size());
        assertEquals(me.userName, found.get(0).userName);
    }

    @Test
    public void deleteAccountAfterConfirming() throws Exception {
        startApp();
        MyProfile me = registeredHere(randomPhone());

        openSettings().findViewById(R.id.deletemyaccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.actionRight).performClick();
        waitFor("account deleted", () -> "Your account has been deleted, hope to see you back on NuWay soon".equals(latestToast()));

        assertFalse(XMPPConnHelper.getXmppConnInstance().getConnection().isConnected());
        // a relaunch's connection check logs in again: the chat account and the server row stay gone
        assertFalse(XMPPConnHelper.getXmppConnInstance().LoginToChatServer(me.userName));
        assertEquals("no registered device any more", 2, Utils.checkUserDeviceStatus(me.userName));
    }
}
