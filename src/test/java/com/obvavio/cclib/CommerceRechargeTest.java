package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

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
        String account = "3" + CommerceTestSupport.newNumber();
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
        android.view.View row = list.getAdapter().getView(0, null, list);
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
