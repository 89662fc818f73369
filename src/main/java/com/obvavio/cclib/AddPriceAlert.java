/*
 * Shows the details of a flight search passed in through intent extras and registers a price-drop
 * alert for it, in add or modify mode. onCreate copies the extras into a FlightSearchParams, fills
 * the labels through loadData, and wires the button. The button runs addAlert on a worker thread,
 * which sends the search to Utils.addPriceAlert. If the reply carries an SMS cost, a dialog offers
 * paid SMS alerts, which go through addSMSAlert and payForSMS to the payment engine. Payment
 * results come back in onActivityResult. Progress and toast requests from any thread are posted to
 * the UI thread.
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.FlightSearchParams;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

public class AddPriceAlert extends AppCompatActivity implements IEventsProgressInd {

    /**
     * Built in onCreate only when the intent has extras; the other methods dereference it and
     * assume it is set.
     */
    private FlightSearchParams flightSearchParams;
    /**
     * Alert price read from the PRICE extra; it is sent unchanged by addAlert and shown with an
     * "Rs " prefix.
     */
    private Integer price;
    /**
     * SMS alert cost taken from the second comma-separated field of the addPriceAlert reply; it is
     * the amount charged by addSMSAlert.
     */
    private Double smsAlertCost;
    /**
     * Dialog text built on the worker thread and read later inside the runOnUiThread block.
     */
    private String alertMsg;
    /**
     * Receives the return value of pymtEngine.initiatePayment on the payment worker thread.
     */
    private Double utilisedCredit;
    /**
     * Result of addPriceAlert split on commas: element 0 is the request id shown or passed on,
     * element 1 (when present) is the SMS cost.
     */
    private String[] alertReqID;
    /**
     * Either CALLER_MODE_ADD or CALLER_MODE_MODIFY; it picks the button label and whether the
     * price field can be edited.
     */
    private int callerMode;

    /**
     * Intent extra keys that the launching screen must use; onCreate reads each of them into
     * flightSearchParams.
     */
    public static final String SEARCH_PARAM_CARRIER_ID = "crid";
    public static final String SEARCH_PARAM_CARRIER_NAME = "crname";
    public static final String SEARCH_PARAM_FLIGHT_CODE = "fltcode";
    public static final String SEARCH_PARAM_ORIGIN = "orig";
    public static final String SEARCH_PARAM_DEST = "dest";
    public static final String SEARCH_PARAM_FLIGHT_TYPE = "type";
    public static final String SEARCH_PARAM_ROUND_TRIP_FLAG = "rndtrip";
    public static final String SEARCH_PARAM_CLASS = "class";
    public static final String SEARCH_PARAM_COUNT_ADULTS = "acount";
    public static final String SEARCH_PARAM_COUNT_KIDS = "kcount";
    public static final String SEARCH_PARAM_COUNT_INFANTS = "icount";
    public static final String SEARCH_PARAM_ONWARD_DATE = "onward";
    public static final String SEARCH_PARAM_RETURN_DATE = "return";
    public static final String PRICE = "price";
    public static final String CALLER_MODE = "mode";
    /**
     * Add mode keeps the price field disabled and labels the button "Add Alert"; modify mode
     * enables the field and labels it "Modify Price".
     */
    public static final int CALLER_MODE_ADD = 0;
    public static final int CALLER_MODE_MODIFY = 1;
    public static final String PRICE_ALERT_HD_SEP = "#";
    public static final String PRICE_ALERT_PREFIX = "Price drop alert.";

    /**
     * Defaults stay in effect when the intent has no extras: price 0, add mode, no search
     * parameters.
     */
    public AddPriceAlert() {
        flightSearchParams = null;
        price = 0;
        smsAlertCost = 0.0;
        alertMsg = null;
        utilisedCredit = smsAlertCost;
        alertReqID = null;
        callerMode = CALLER_MODE_ADD;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before loadData and the button lookup, because both use
        // findViewById.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_price_alert);
        try {
            // Sets up the payment engine now so that payForSMS can later call Utils.pymtEngine.
            Utils.initialisePaymentEngine(this);
            Bundle extras = getIntent().getExtras();
            // Without extras nothing is registered and the button gets no listener, so the screen
            // stays inert.
            if (extras != null) {
                flightSearchParams = new FlightSearchParams();
                flightSearchParams.carrierId = extras.getString(SEARCH_PARAM_CARRIER_ID, null);
                flightSearchParams.carrierName = extras.getString(SEARCH_PARAM_CARRIER_NAME, null);
                flightSearchParams.flightCode = extras.getString(SEARCH_PARAM_FLIGHT_CODE, null);
                flightSearchParams.origin = extras.getString(SEARCH_PARAM_ORIGIN);
                flightSearchParams.dest = extras.getString(SEARCH_PARAM_DEST);
                flightSearchParams.onwardDate = extras.getString(SEARCH_PARAM_ONWARD_DATE);
                flightSearchParams.returnDate = extras.getString(SEARCH_PARAM_RETURN_DATE);
                flightSearchParams.flightType = extras.getString(SEARCH_PARAM_FLIGHT_TYPE);
                flightSearchParams.isReturnTrip = extras.getBoolean(SEARCH_PARAM_ROUND_TRIP_FLAG, false);
                // String.valueOf turns a missing class into the text "null" rather than null, so
                // loadData's equalsIgnoreCase call cannot fail; any value other than "B" then
                // shows as Economy.
                flightSearchParams.flightClass = String.valueOf(extras.get(SEARCH_PARAM_CLASS));
                // A missing adult count defaults to 1, while missing kid and infant counts default
                // to 0.
                flightSearchParams.adultsCount = extras.getInt(SEARCH_PARAM_COUNT_ADULTS, 1);
                flightSearchParams.kidsCount = extras.getInt(SEARCH_PARAM_COUNT_KIDS, 0);
                flightSearchParams.infantsCount = extras.getInt(SEARCH_PARAM_COUNT_INFANTS, 0);
                price = extras.getInt(PRICE);
                callerMode = extras.getInt(CALLER_MODE, CALLER_MODE_ADD);
                // These three names must match the ones removed in onDestroy, or the handler keeps
                // a reference to a destroyed activity.
                IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
                IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
                IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

                // onCreate already runs on the UI thread, so runOnUiThread runs loadData at once,
                // before the button is wired.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button btnAdd = (Button) findViewById(R.id.btnAddAlert);
                if (callerMode == CALLER_MODE_MODIFY) {
                    btnAdd.setText("Modify Price");
                }
                else {
                    btnAdd.setText("Add Alert");
                }
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The spinner is shown before the thread starts; addAlert hides it on
                            // both the success and the failure path.
                            ProgressBarShow();
                            new Thread() {
                                public void run() {
                                    // addAlert blocks on Utils.addPriceAlert, so it runs on its
                                    // own thread and posts any UI work back through runOnUiThread.
                                    try {
                                        addAlert();
                                    } catch (Exception ex) {}
                                }
                            }.start();
                        } catch (Exception ex) {}
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the same three event names registered in onCreate.
        super.onDestroy();
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
    }

    /**
     * Fills every label from flightSearchParams; any exception is only printed, so the labels
     * filled before it keep their text.
     */
    private void loadData() {
        try {
            TextView lbl = (TextView) findViewById(R.id.lblFlightCarrierInfo);
            // Carrier and flight are shown only when both are known; otherwise the label is
            // removed from the layout.
            if (flightSearchParams.carrierName != null && flightSearchParams.flightCode != null) {
                lbl.setText(
                        flightSearchParams.carrierName + "\n" +
                        "(Flight " + flightSearchParams.flightCode + ")"
                );
            }
            else {
                lbl.setVisibility(View.GONE);
            }
            lbl = (TextView) findViewById(R.id.origin);
            lbl.setText(flightSearchParams.origin);

            lbl = (TextView) findViewById(R.id.dest);
            lbl.setText(flightSearchParams.dest);

            // Dates arrive as yyyyMMdd and are shown as dd-MMM-yy; the same parse is repeated in
            // addAlert.
            String dt = Utils.DateTimeToString(
                    Utils.StringToDateTime(flightSearchParams.onwardDate, "yyyyMMdd"),
                    "dd-MMM-yy"
            );
            lbl = (TextView) findViewById(R.id.startdate);
            lbl.setText(dt);

            dt = "N/A";
            // The return date is shown only for a round trip that has one; a one-way search keeps
            // "N/A".
            if (flightSearchParams.isReturnTrip && flightSearchParams.returnDate != null) {
                        dt = Utils.DateTimeToString(
                        Utils.StringToDateTime(flightSearchParams.returnDate, "yyyyMMdd"),
                        "dd-MMM-yy"
                );
            }
            lbl = (TextView) findViewById(R.id.returndate);
            lbl.setText(dt);

            lbl = (TextView) findViewById(R.id.lblClass);
            lbl.setText(
                    (flightSearchParams.flightClass.equalsIgnoreCase("B")) ?
                            "Business" :
                            "Economy"
            );

            lbl = (TextView) findViewById(R.id.lblIsRoundTrip);
            lbl.setText((flightSearchParams.isReturnTrip) ? "Round trip" : "One way");

            // The singular form is used for counts below 2, so 0 and 1 give "0 Adult" and "1
            // Adult", while 2 gives "2 Adults".
            dt = flightSearchParams.adultsCount +
                    ((flightSearchParams.adultsCount < 2) ? " Adult" : " Adults");
            lbl = (TextView) findViewById(R.id.adultcount);
            lbl.setText(dt);

            dt = flightSearchParams.kidsCount +
                    ((flightSearchParams.kidsCount < 2) ? " Kid" : " Kids");
            lbl = (TextView) findViewById(R.id.kidcount);
            lbl.setText(dt);

            dt = flightSearchParams.infantsCount +
                    ((flightSearchParams.infantsCount < 2) ? " Infant" : " Infants");
            lbl = (TextView) findViewById(R.id.infantcount);
            lbl.setText(dt);

            EditText txtViewPrice = (EditText) findViewById(R.id.priceForAlert);
            txtViewPrice.setText("Rs " + String.valueOf(price));
            txtViewPrice.setVisibility(View.VISIBLE);
            // Only modify mode lets the user edit the price box, which shows the price with an "Rs
            // " prefix.
            if (callerMode == CALLER_MODE_MODIFY) {
                txtViewPrice.setEnabled(true);
            }
            else {
                txtViewPrice.setEnabled(false);
            }
            CheckBox chkViewAllFlights = (CheckBox) findViewById(R.id.chkCheckAllFlights);
            // With no flight code the alert cannot target one flight, so "all flights" is forced
            // on and locked.
            if (flightSearchParams.flightCode == null) {
                chkViewAllFlights.setChecked(true);
                chkViewAllFlights.setEnabled(false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread started by the button; it blocks on Utils.addPriceAlert and then
     * branches on how many comma-separated fields the reply has.
     */
    private void addAlert() {
        try {
            String searchCriteria = getSearchCriteria();

            CheckBox chkViewAllFlights = (CheckBox) findViewById(R.id.chkCheckAllFlights);
            // When "all flights" is checked, carrier id and flight code are sent as null; the
            // onward date is sent as yyyy-MM-dd HH:mm:ss.
            alertReqID = Utils.addPriceAlert(
                    searchCriteria,
                    "F",
                    ((chkViewAllFlights.isChecked()) ? null : flightSearchParams.carrierId),
                    ((chkViewAllFlights.isChecked()) ? null : flightSearchParams.flightCode),
                    Utils.DateTimeToString(
                            Utils.StringToDateTime(flightSearchParams.onwardDate, "yyyyMMdd"),
                            "yyyy-MM-dd HH:mm:ss"
                    ),
                    flightSearchParams.flightType,
                    price
            ).split(",");
            ProgressBarHide();
            // A reply such as "R1,25" has two fields: smsAlertCost becomes 25.0 and the dialog
            // offers SMS alerts for Rs 25. A single-field reply only shows a toast with the id.
            if (alertReqID.length > 1) {
                smsAlertCost = Double.valueOf(alertReqID[1]);
                alertMsg =
                        "Alert has been added.\n\n" +
                                "For Rs " + alertReqID[1] + ", you can get SMS alerts. Add it now ?"
                ;

                // The dialog must be built on the UI thread because this method runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                                    AddPriceAlert.this, R.style.AppThemeMm_AlertDialog);
                            myAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            myAlertDialog.setTitle("Alert confirmation");
                            myAlertDialog.setMessage(alertMsg);
                            myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ProgressBarShow();
                                    // Passes the request id from the first field of the reply,
                                    // which becomes the booking number in payForSMS.
                                    addSMSAlert(alertReqID[0]);
                                }
                            });
                            myAlertDialog.setNegativeButton("No", null);
                            myAlertDialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                ShowToast("Alert has been added:" + alertReqID[0]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ProgressBarHide();
            ShowToast("Error while adding alert, please try again");
        }
    }

    /**
     * Builds the query string for addPriceAlert. Origin and destination are cut to their first
     * three characters, so "XYZ-City" sends "XYZ"; a shorter value throws, and addAlert's catch
     * handles it. A null return date is appended as the text "null".
     */
    private String getSearchCriteria() {
        return    "source=" + flightSearchParams.origin.substring(0, 3) +
                "&destination=" + flightSearchParams.dest.substring(0, 3) +
                "&dateofdeparture=" + flightSearchParams.onwardDate +
                "&dateofarrival=" + flightSearchParams.returnDate +
                "&seatingclass=" + flightSearchParams.flightClass +
                "&adults=" + flightSearchParams.adultsCount +
                "&children=" + flightSearchParams.kidsCount +
                "&infants=" + flightSearchParams.infantsCount +
                "&counter=" + flightSearchParams.flightType;
    }

    /**
     * Charges the SMS cost only when a default payment option is saved in the default shared
     * preferences; -1 means none is saved.
     */
    private void addSMSAlert(final String alertReqId) {

        int defPymtOption = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext)
                .getInt("defpymtoption", -1);
        if (defPymtOption < 0) {
            ShowToast("A default payment option is not found");
        }
        else {
            // The operator name is null, the alert request id goes in as the customer number, the
            // fee is 0 and the live flag is on.
            payForSMS(null, alertReqId, String.valueOf(smsAlertCost), Double.valueOf(0), defPymtOption,
                    11, true);
        }
    }

    /**
     * Fills the static BookingModule.bookingInput and a PaymentInfo on a worker thread, then hands
     * the payment to Utils.pymtEngine. Because BookingModule fields are static, each call replaces
     * the input of any earlier booking.
     */
    private void payForSMS(
            String refillOpName,
            String refillCst,
            String rechargeAmount,
            Double fees,
            int paymentMode,
            int refillOpType,
            boolean isLive
    ) {
        ProgressBarShow();
        new Thread() {
            public void run() {
                // Looks up the payment option name from the database by its mode number, which is
                // why this runs off the UI thread.
                String paymentOption =
                        DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);

                BookingModule.bookingType = 1;
                BookingModule.bookingInput = null;
                BookingModule.bookingInput = new BookingInput();
                BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
                BookingModule.bookingInput.number = refillCst;
                BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
                BookingModule.bookingInput.paymentAmount =rechargeAmount;
                BookingModule.bookingInput.opType = refillOpType;
                BookingModule.bookingInput.opCode = refillOpName;
                BookingModule.bookingInput.isLive = isLive;
                PaymentInfo paymentInfo = new PaymentInfo();
                // Sets the caller on PaymentInfo to this activity.
                paymentInfo.caller = AddPriceAlert.this;
                paymentInfo.billAmount = rechargeAmount;
                paymentInfo.fees = fees;
                paymentInfo.paymentType = paymentOption;
                paymentInfo.paymentMode = paymentMode;
                paymentInfo.isLive = BookingModule.bookingInput.isLive;
                paymentInfo.opType = refillOpType;
                utilisedCredit = Utils.pymtEngine.initiatePayment(paymentInfo);
            }
        }.start();
    }

    /**
     * Request code 304 is passed to Utils.UpiPaymentCallback, and every other code to
     * Utils.PayUTransCallback. super is called afterwards in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 304) {
            // A failed callback, a cancelled result or missing data all show the same error and
            // hide the spinner.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (!Utils.UpiPaymentCallback(data)) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                    ProgressBarHide();
                }
            }
            else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                ProgressBarHide();
            }
        }
        else {
            Utils.PayUTransCallback(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts to the UI thread, so worker threads and the registered event handler can call it. A
     * missing view is ignored.
     */
    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Same posting and error handling as ProgressBarShow, but removes the spinner from the layout.
     */
    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.GONE);
                }
                catch (Exception ex) {}
            }
        });
    }

    /**
     * Posted to the UI thread because addAlert and addSMSAlert call it from worker threads.
     */
    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
