package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvavio.cclib.aggservices.OperatorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Recharge jobs past the unpaid mobile recharge: DTH paid from credit, its history and repeat. */
@RunWith(RobolectricTestRunner.class)
public class CommerceRechargeTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        me = CommerceTestSupport.setUpMe();
        assertTrue(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false));
    }

    @Test
    public void servicesHubExpandsSectionsAndItsDefaultPaymentOptionIsTheRechargeDefault() throws Exception {
        Services hub = Robolectric.buildActivity(Services.class).setup().get();
        final Spinner options = hub.findViewById(R.id.spPaymentOptions);
        CommerceTestSupport.await("payment options", () -> options.getAdapter() != null && options.getAdapter().getCount() == 2);
        View section = hub.findViewById(R.id.lytMobilePrepaid);
        int before = section.getVisibility();
        hub.findViewById(R.id.hd_mobileprepaid).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, section.getVisibility());

        options.setSelection(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int chosen = com.obvavio.cclib.aggservices.Utils.getPaymentOptions().get(1).id;
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt(Services.DEFAULT_PAYMENT_OPTION_KEY, -1));

        CommerceTestSupport.nextStarted(Void.class);
        hub.findViewById(R.id.action_MobilePrepaid_dorecharge).performClick();
        Intent recharge = CommerceTestSupport.nextStarted(RechargeDetails.class);
        assertEquals(1, recharge.getIntExtra("type", 0));
        assertEquals("91-" + me, recharge.getStringExtra("phonenumber"));
        RechargeDetails screen = Robolectric.buildActivity(RechargeDetails.class, recharge).setup().get();
        final Spinner screenOptions = screen.findViewById(R.id.spPaymentOptions);
        CommerceTestSupport.await("the recharge screen's options", () -> screenOptions.getAdapter() != null
                && screenOptions.getAdapter().getCount() == 2);
        assertEquals(1, screenOptions.getSelectedItemPosition());
    }

    @Test
    public void operatorPlansComeFromTheServerAndAChosenPlanIsPaidFor() throws Exception {
        String number = "98" + AppTestState.newUserName().substring(2);
        final RechargeDetails screen = Robolectric.buildActivity(RechargeDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), RechargeDetails.class).putExtra(RechargeDetails.NUMTYPE, 1)
                        .putExtra("phonenumber", number).putExtra("name", "Friend")).setup().get();
        final Intent[] plansIntent = new Intent[1];
        CommerceTestSupport.await("the plans link", () -> {
            screen.findViewById(R.id.lblOperatorPlans).performClick();
            return (plansIntent[0] = CommerceTestSupport.nextStarted(MobileRechargePlans.class)) != null;
        });
        assertEquals("AT", plansIntent[0].getStringExtra("opcode"));
        assertEquals(number, plansIntent[0].getStringExtra("phonenumber"));

        MobileRechargePlans plans = Robolectric.buildActivity(MobileRechargePlans.class, plansIntent[0]).setup().get();
        final ListView list = plans.findViewById(R.id.lvPlans);
        CommerceTestSupport.await("the plans", () -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("100", ((TextView) first.findViewById(R.id.planAmount)).getText().toString().replaceAll("[^\\d.]", "")
                .replaceAll("\\.0+$", ""));
        ShadowToast.reset();
        first.findViewById(R.id.cvPlanAmount).performClick();
        CommerceTestSupport.await("the unpaid plan recharge", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("unpaid"));
    }

    @Test
    public void dthRechargeCoveredByCreditIsAttemptedListedAndRepeated() throws Exception {
        CommerceTestSupport.giveCredit(me, 5000);
        final RechargeDTH dth = Robolectric.buildActivity(RechargeDTH.class,
                new Intent(RuntimeEnvironment.getApplication(), RechargeDTH.class)).setup().get();
        final Spinner operators = dth.findViewById(R.id.spOperators);
        final Spinner options = dth.findViewById(R.id.spPaymentOptions);
        CommerceTestSupport.await("DTH operators and payment options", () -> operators.getAdapter() != null
                && operators.getAdapter().getCount() > 1 && options.getAdapter() != null);
        operators.setSelection(1);
        OperatorCode op = DbHelper.getDbHelperInstance().getOperators(2).get(1);
        String account = "3" + AppTestState.newUserName();
        ((EditText) dth.findViewById(R.id.txtRechargeNumber)).setText(account);
        ((EditText) dth.findViewById(R.id.txtRechargeAmt)).setText("250");
        ShadowToast.reset();
        dth.findViewById(R.id.btnRecharge).performClick();
        // credit covers it, so the recharge server is asked; its aggregator stand-in fails and refunds
        CommerceTestSupport.await("the recharge result", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("refunded"));

        RechargeHistory history = Robolectric.buildActivity(RechargeHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), RechargeHistory.class).putExtra("optype", 2)).setup().get();
        final ListView list = history.findViewById(R.id.lstViewRechargeHistory);
        CommerceTestSupport.await("the history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(account, ((TextView) row.findViewById(R.id.rechargeNumber)).getText().toString());
        assertEquals("FAILURE", ((TextView) row.findViewById(R.id.transStatus)).getText().toString());
        assertEquals(op.operator_name, ((TextView) row.findViewById(R.id.rechargeName)).getText().toString());

        CommerceTestSupport.nextStarted(Void.class);
        row.findViewById(R.id.repeatRecharge).performClick();
        Intent repeat = CommerceTestSupport.nextStarted(RechargeDTH.class);
        assertNotNull(repeat);
        assertEquals(op.operator_code, repeat.getStringExtra(RechargeDTH.DTH_OP_KEY));
        assertEquals(account, repeat.getStringExtra(RechargeDTH.ACC_NO_KEY));
    }
}
