package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.model.FlightSearchRowItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Peer-to-peer UPI payment through the user's UPI app, its local history, and the flight search. */
@RunWith(RobolectricTestRunner.class)
public class CommerceUpiFlightsTest {

    @Before
    public void setUp() throws Exception {
        CommerceTestSupport.setUpMe();
        assertTrue(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false));
    }

    @Test
    public void upiPaymentTheUpiAppDeclinesIsKeptInTheUpiHistory() throws Exception {
        final PayUsingUpi screen = Robolectric.buildActivity(PayUsingUpi.class).setup().get();
        String payee = "p" + AppTestState.newUserName() + "@okbank";
        ((EditText) screen.findViewById(R.id.txtUpiId)).setText(payee);
        ((EditText) screen.findViewById(R.id.txtPymtAmt)).setText("150");
        ((EditText) screen.findViewById(R.id.txtRemarks)).setText("lunch");
        screen.findViewById(R.id.btnProceed).performClick();
        final ShadowActivity shadow = Shadows.shadowOf(screen);
        final ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        CommerceTestSupport.await("the UPI app chooser", () -> (chooser[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(304, chooser[0].requestCode);
        Uri upi = ((Intent) chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals(payee, upi.getQueryParameter("pa"));
        assertEquals(150.0, Double.parseDouble(upi.getQueryParameter("am")), 0.001);

        shadow.receiveResult(chooser[0].intent, Activity.RESULT_OK, new Intent().putExtra("Status", "FAILURE"));
        Intent tip = CommerceTestSupport.nextStarted(ShowToolTip.class);
        assertEquals("Payment Failed", tip.getStringExtra("hdr"));
        // a second payment, which the UPI app answers without a status
        screen.findViewById(R.id.btnProceed).performClick();
        CommerceTestSupport.await("the second UPI app chooser", () -> (chooser[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(chooser[0].intent, Activity.RESULT_OK, new Intent());

        CommerceTestSupport.nextStarted(Void.class);
        screen.findViewById(R.id.lblPaymentHistory).performClick();
        Intent historyIntent = CommerceTestSupport.nextStarted(UpiPaymentsHistory.class);
        assertNotNull(historyIntent);
        UpiPaymentsHistory history = Robolectric.buildActivity(UpiPaymentsHistory.class, historyIntent).setup().get();
        final RecyclerView list = history.findViewById(R.id.lstViewUpiPymtsHistory);
        CommerceTestSupport.await("the UPI history", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, i);
            assertEquals(payee, ((TextView) row.itemView.findViewById(R.id.upiId)).getText().toString());
            row.itemView.findViewById(R.id.lytUpiTrans).performClick();
            assertEquals("Payment Failed", CommerceTestSupport.nextStarted(ShowToolTip.class).getStringExtra("hdr"));
        }
    }

    private FlightSearch search(String from, String to) throws Exception {
        FlightSearch screen = Robolectric.buildActivity(FlightSearch.class).setup().get();
        for (int[] ids : new int[][]{{R.id.origin, R.id.lstOriginSearchList}, {R.id.dest, R.id.lstDestSearchList}}) {
            final EditText field = screen.findViewById(ids[0]);
            final ListView matches = screen.findViewById(ids[1]);
            final String code = ids[0] == R.id.origin ? from : to;
            CommerceTestSupport.await("airports matching " + code, () -> {
                field.setText("");
                field.setText(code);
                return matches.getAdapter() != null && matches.getAdapter().getCount() > 0;
            });
            matches.performItemClick(null, 0, 0);
        }
        return screen;
    }

    @Test
    public void aPriceAlertIsAddedListedRepricedAndCancelled() throws Exception {
        String onward = Utils.DateTimeToString(Utils.AddToDate(Utils.getCurrentDateTime(), Calendar.DATE, 10), "yyyyMMdd");
        AddPriceAlert add = Robolectric.buildActivity(AddPriceAlert.class, new Intent(RuntimeEnvironment.getApplication(), AddPriceAlert.class)
                .putExtra(AddPriceAlert.SEARCH_PARAM_ORIGIN, "BOM").putExtra(AddPriceAlert.SEARCH_PARAM_DEST, "DEL")
                .putExtra(AddPriceAlert.SEARCH_PARAM_ONWARD_DATE, onward).putExtra(AddPriceAlert.PRICE, 4500)).setup().get();
        android.preference.PreferenceManager.getDefaultSharedPreferences(add).edit().putInt("defpymtoption", 1).commit();
        com.obvavio.cclib.aggservices.BookingModule.bookingInput = null;
        add.findViewById(R.id.btnAddAlert).performClick();
        CommerceTestSupport.await("the alert on the server", () -> Utils.GetPriceAlerts().size() == 1);
        // SMS alerts for the server's fee (Rs 10) are paid at that fee
        CommerceTestSupport.await("the SMS offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CommerceTestSupport.await("the unpaid SMS payment", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("unpaid"));
        assertEquals("10.0", com.obvavio.cclib.aggservices.BookingModule.bookingInput.paymentAmount);
        // the booking that follows the payment turns on SMS for this alert
        assertEquals(Utils.GetPriceAlerts().get(0).alertReqId, com.obvavio.cclib.aggservices.BookingModule.bookingInput.number);

        FlightAlerts alerts = Robolectric.buildActivity(FlightAlerts.class).setup().get();
        final ListView list = alerts.findViewById(R.id.lstViewMyFlightAlerts);
        CommerceTestSupport.await("the alert listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("BOM-DEL", ((FlightSearchRowItem) list.getAdapter().getItem(0)).getCarrierName());
        ((EditText) row.findViewById(R.id.flight_tkt_price)).setText("4000");
        row.findViewById(R.id.btnModifyAlert).performClick();
        CommerceTestSupport.await("the new price", () -> Utils.GetPriceAlerts().get(0).getPrice() == 4000);
        row.findViewById(R.id.btnCancelAlert).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CommerceTestSupport.await("the alert cancelled", () -> Utils.GetPriceAlerts().isEmpty());
    }

    @Test
    public void flightsComeFromTheServerForTheRouteAndNoneForAPastDate() throws Exception {
        FlightSearch screen = search("BOM", "DEL");
        assertTrue(((EditText) screen.findViewById(R.id.origin)).getText().toString().startsWith("BOM"));
        final ListView results = screen.findViewById(R.id.lstFlightSearch);
        screen.findViewById(R.id.imgAdultCntrUp).performClick();
        screen.findViewById(R.id.flightsearch).performClick();
        CommerceTestSupport.await("the flights", () -> results.getAdapter().getCount() > 1);
        // a header row, then the onward flights cheapest first
        String header = ((FlightSearchRowItem) results.getAdapter().getItem(0)).getCarrierName();
        assertTrue(header, header.contains("BOM - DEL"));
        View headerRow = results.getAdapter().getView(0, null, results);
        assertEquals("Add Price alert", ((TextView) headerRow.findViewById(R.id.flight_add_price_alert)).getText().toString());
        double last = 0;
        for (int i = 1; i < results.getAdapter().getCount(); i++) {
            double price = ((FlightSearchRowItem) results.getAdapter().getItem(i)).getPrice();
            assertTrue(price >= last);
            last = price;
        }

        // the screen was left open since yesterday
        FlightSearch.startDate.add(Calendar.DATE, -1);
        final TextView noRecords = screen.findViewById(R.id.lblFlightSearchNoRec);
        screen.findViewById(R.id.flightsearch).performClick();
        CommerceTestSupport.await("no flights", () -> noRecords.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
    }
}
