/* Stand-in for the PayU checkout SDK (PayU's hosted payment screens), which is not served by any registry. It takes
 * no payment: it shows the amount it was given, says that nothing was paid, and always returns the gateway result
 * as UNPAID (RESULT_CANCELED, with a PayU-style "payu_response" JSON whose status is "failure" and unmappedstatus
 * "userCancelled"), whether the user presses Close or Back. */
package com.payu.payuui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUGatewayStandIn extends Activity {

    /** Extras the caller passes in (names as in PayU's payment parameters). */
    public static final String EXTRA_TXNID = "txnid";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_PRODUCTINFO = "productinfo";
    public static final String EXTRA_FIRSTNAME = "firstname";

    /** Result extra: the gateway response as JSON, as PayU returns it. */
    public static final String RESULT_PAYU_RESPONSE = "payu_response";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();
        String txnid = in.getStringExtra(EXTRA_TXNID);
        String amount = in.getStringExtra(EXTRA_AMOUNT);
        String productinfo = in.getStringExtra(EXTRA_PRODUCTINFO);
        String firstname = in.getStringExtra(EXTRA_FIRSTNAME);

        JSONObject response = new JSONObject();
        try {
            response.put("txnid", txnid);
            response.put("amount", amount);
            response.put("productinfo", productinfo);
            response.put("firstname", firstname);
            response.put("status", "failure");
            response.put("unmappedstatus", "userCancelled");
            response.put("Error_Message", "Not paid: no payment gateway in this build");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent result = new Intent();
        result.putExtra(RESULT_PAYU_RESPONSE, response.toString());
        // Set now, so Back returns the same UNPAID result as Close.
        setResult(RESULT_CANCELED, result);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(Color.WHITE);

        TextView tvAmount = new TextView(this);
        tvAmount.setText("Amount: Rs. " + amount);
        tvAmount.setTextColor(Color.BLACK);
        tvAmount.setTextSize(22);
        tvAmount.setGravity(Gravity.CENTER);
        layout.addView(tvAmount);

        TextView tvStatus = new TextView(this);
        tvStatus.setText("UNPAID\nThe payment gateway is not available in this build. Nothing was charged.");
        tvStatus.setTextColor(Color.rgb(0xB0, 0x00, 0x20));
        tvStatus.setTextSize(16);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, 32, 0, 32);
        layout.addView(tvStatus);

        Button btnClose = new Button(this);
        btnClose.setText("Close");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(btnClose);

        setContentView(layout);
    }
}
