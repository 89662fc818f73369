package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Paid jobs end in the payment stand-in, which leaves every order unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CommercePaymentTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        me = CommerceTestSupport.setUpMe();
    }

    @Test
    public void mobileRechargeForAContactBooksTheLookedUpOperatorAndEndsUnpaid() throws Exception {
        CommerceTestSupport.giveCredit(me, 40);   // covers only part of the order
        // master lists as the background check after registration leaves them (RechargeVerInfoChk*)
        assertTrue(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false));
        // a friend's Jio number: the looked-up operator is the one booked, whether the operator list or the lookup comes first
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeDetails.class)
                .putExtra(RechargeDetails.NUMTYPE, 1).putExtra("phonenumber", "91-70" + me.substring(2)).putExtra("name", "Friend");
        final RechargeDetails screen = Robolectric.buildActivity(RechargeDetails.class, intent).setup().get();
        final Spinner operators = screen.findViewById(R.id.spOperators);
        final Spinner options = screen.findViewById(R.id.spPaymentOptions);
        CommerceTestSupport.await("operator and payment lists", () -> operators.getAdapter() != null
                && operators.getAdapter().getCount() > 1 && options.getAdapter() != null && options.getAdapter().getCount() > 0);
        ((EditText) screen.findViewById(R.id.txtRechargeAmt)).setText("100+50");
        CommerceTestSupport.await("operator lookup", () -> {
            ShadowToast.reset();
            screen.findViewById(R.id.btnRecharge).performClick();
            return !"Please wait till Mobile operator is fetched".equals(ShadowToast.getTextOfLatestToast());
        });

        // the toast comes before the completed transaction hides the progress
        CommerceTestSupport.await("the failed payment", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("unpaid")
                && screen.findViewById(R.id.progresscircle).getVisibility() == View.GONE);
        assertEquals("JO", com.obvavio.cclib.aggservices.BookingModule.bookingInput.opCode);
        assertEquals("Jio", ((TextView) screen.findViewById(R.id.lblOperatorName)).getText().toString());
        assertTrue("nothing recharged", Utils.GetRechargeHistory(1).isEmpty());
        assertEquals("the credit is kept", "40.00", Utils.getRechargeCredit());
    }
}
