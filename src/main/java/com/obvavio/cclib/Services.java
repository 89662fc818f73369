/*
 * Runs the Services screen: collapsible service sections whose entries open other screens, plus a
 * drop-down for the default payment option. onCreate sets the theme and toolbar, starts a MyThread
 * worker that fetches payment options, and wires every tappable view to onClick. The worker fills
 * the spinner through runOnUiThread and keeps the chosen option's id in the default
 * SharedPreferences, keyed by DEFAULT_PAYMENT_OPTION_KEY. In onClick, section headers toggle a
 * fade animation and action entries start an activity and then finish this one. The repair entries
 * open a chat with a support contact, searching the global directory on a background thread when
 * the contact is not stored locally.
 */
package com.obvavio.cclib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.PaymentOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that is also its own click listener, so onClick receives every view registered in
 * attachEvents and tells them apart by view id.
 */
@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class Services extends AppCompatActivity implements View.OnClickListener {

    // Static, so one value is shared by every instance of this screen within the process; it
    // starts as false.
    public static boolean createVpa = false;
    public static final String LAST_RATING_CHK = "lastrchk";
    // Null until the LOADDATA worker assigns it. After that, the UI-thread runnable and the
    // spinner listener index into it by spinner position.
    private List<PaymentOption> paymentOptions = null;
    // Assigned only inside the UI runnable posted by the LOADDATA worker, so it stays null until
    // payment options have loaded.
    private Spinner spPaymentOptions = null;
    public static final int PAYMENT_UPI = 1;
    public static final String SHOW_PAYMENT_OPTIONS_PREF_KEY = "showpymtoptions";
    // The preference under this key holds a PaymentOption id, not a spinner position; positions
    // are mapped back to ids when the list is rebuilt.
    public static final String DEFAULT_PAYMENT_OPTION_KEY = "defpymtoption";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setup step shares one try with an empty catch, so an exception part-way through
        // silently skips all the steps after it.
        try
        {
            // The theme is applied before setContentView so that the inflated layout picks up its
            // styles.
            Utils.setThemeMm(this, "smokywhite", "NoActionBar");
            setContentView(R.layout.activity_services);
            CustomToolbar tb = findViewById(R.id.toolbar);
            // The custom toolbar becomes the support action bar before its title, subtitle, icon
            // and back handler are set.
            setSupportActionBar(tb);
            tb.setTitle("Services");
            tb.setSubTitle("Available only for India");
            tb.setIcon(R.drawable.ic_svcs, ImageView.ScaleType.CENTER_CROP);
            tb.setOnBackPressed(this);
            // Starts the payment-option load on its own thread, so it may finish before or after
            // the click listeners below are attached. The spinner is filled on the UI thread
            // whenever the load completes.
            loadData();
            attachEvents();
            Utils.attachToolbarEvents(this);
            // Asks the shared MessagesHelper to refresh service provider ratings each time this
            // screen is created.
            MessagesHelper.getMessageInstance().updateRatingsOfServiceProviders();
        }
        catch (Exception ee)
        {
        }
    }

    @Override
    public void onBackPressed() {
        try
        {
            // Back navigation starts ChatMainScreen explicitly, then calls super.onBackPressed to
            // close this activity. The intent is built from the application context held by the
            // XMPP connection helper.
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
            startActivity(intent);
            super.onBackPressed();
        }
        catch (Exception ee)
        {
        }
    }

    private void loadData() {
        // runCategory must be set before start(), because run() reads it once to choose the work
        // to do.
        MyThread t = new MyThread();
        t.runCategory = MyThread.LOADDATA;
        t.start();
    }

    private void attachEvents() {
        try
        {
            // Each section has a header view and an expand icon, and both are registered so that
            // tapping either one toggles the same section.
            findViewById(R.id.imgExpandHomeDigitalServicesSection).setOnClickListener(this);
            findViewById(R.id.hdHomeDigitalServices).setOnClickListener(this);
            findViewById(R.id.imgExpandPhoneSection).setOnClickListener(this);
            findViewById(R.id.hd_mobileprepaid).setOnClickListener(this);
            findViewById(R.id.imgExpandSectionDTH).setOnClickListener(this);
            findViewById(R.id.hd_dth).setOnClickListener(this);
            findViewById(R.id.imgExpandSectionUtilPymt).setOnClickListener(this);
            findViewById(R.id.hd_util_pymt).setOnClickListener(this);
            findViewById(R.id.action_HDS_MobileRepairs).setOnClickListener(this);
            findViewById(R.id.action_HDS_LaptopRepairs).setOnClickListener(this);
            findViewById(R.id.action_MobilePrepaid_dorecharge).setOnClickListener(this);
            findViewById(R.id.action_MobilePostpaid_paybill).setOnClickListener(this);
            findViewById(R.id.action_landline_paybill).setOnClickListener(this);
            findViewById(R.id.action_Mobile_transHist).setOnClickListener(this);
            findViewById(R.id.action_DTH_dorecharge).setOnClickListener(this);
            findViewById(R.id.action_DTH_rechargeHist).setOnClickListener(this);
            findViewById(R.id.action_elecbill_pymt).setOnClickListener(this);
            findViewById(R.id.action_elecBillPymtHist).setOnClickListener(this);
            findViewById(R.id.hd_upi_pymt).setOnClickListener(this);
            findViewById(R.id.action_flight_search).setOnClickListener(this);
            findViewById(R.id.imgSettingsDesc).setOnClickListener(this);
            // The payment engine is initialised after all listeners are attached. An exception in
            // any registration above skips this call as well.
            Utils.initialisePaymentEngine(this);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onClick(View v) {
        try
        {
            // Dispatch by view id: header/icon pairs toggle sections, and action ids open screens.
            switch (v.getId()) {

                case R.id.hdHomeDigitalServices:
                case R.id.imgExpandHomeDigitalServicesSection:
                    animateHomeDigitalServices();
                    break;
                case R.id.hd_dth:
                case R.id.imgExpandSectionDTH:
                    animateDthRecharge();
                    break;
                case R.id.hd_mobileprepaid:
                case R.id.imgExpandPhoneSection:
                    animateMobileRecharge();
                    break;
                case R.id.hd_util_pymt:
                case R.id.imgExpandSectionUtilPymt:
                    animateUtilPayments();
                    break;
                case R.id.action_HDS_MobileRepairs:
                case R.id.action_HDS_LaptopRepairs: {
                    // Looks up the support contact by this fixed username among local contacts. If
                    // it is found, the conversation opens at once with no network lookup.
                    MyContact cx = MessagesHelper.getMessageInstance().getContact("9990000001");
                    if (cx != null) {
                        launchConvScreen(cx);
                    } else {
                        // Support contact is not stored locally, look it up in the global directory
                        Thread t = new Thread() {
                            public void run() {
                                ArrayList<MyContact> mcl = Utils.searchGlobalContacts("Username", "9990000001", "", false);
                                if (mcl != null && mcl.size() > 0) {
                                    MyContact cx = mcl.get(0);
                                    // A found contact keeps contactType 2. Any other value becomes
                                    // 1 before it is saved, so type 0 or 3 is stored as 1.
                                    if (cx.contactType != 2) {
                                        cx.contactType = 1;
                                    }
                                    // Saving the contact locally means the next tap finds it
                                    // through getContact and skips the directory search.
                                    MessagesHelper.getMessageInstance().addContact(cx);
                                    launchConvScreen(cx);
                                } else {
                                    // A null or empty search result shows this toast, and no
                                    // screen is opened.
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Unable to fetch Support info, please check your net connection");
                                }
                            }
                        };
                        t.start();
                    }
                }
                break;
                case R.id.action_MobilePrepaid_dorecharge:
                    // Prepaid recharge receives the user's own phone number, the mobile operator
                    // type and the name "Me", so it opens for the user's own number.
                    Intent prepaidIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
                    prepaidIntent.putExtra("phonenumber", MessagesHelper.getMessageInstance().getMyProfile().phoneNumber);
                    prepaidIntent.putExtra("type", com.obvavio.cclib.aggservices.Constants.OPERATOR_TYPE_MOBILE);
                    // The opcode extra is added only when the profile has an operator code object
                    // whose operator_code is non-null. Otherwise RechargeDetails receives no
                    // opcode extra.
                    if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode != null && MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code != null) {
                        prepaidIntent.putExtra("opcode", MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);

                    }
                    prepaidIntent.putExtra("name", "Me");
                    startActivity(prepaidIntent);
                    // Finishing after startActivity removes this screen from the back stack, so
                    // backing out of the opened screen does not return here.
                    finish();
                    break;
                case R.id.action_MobilePostpaid_paybill:
                    // Identical to the prepaid case except for the postpaid operator type passed
                    // in "type".
                    Intent postpaidIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
                    postpaidIntent.putExtra("phonenumber", MessagesHelper.getMessageInstance().getMyProfile().phoneNumber);
                    postpaidIntent.putExtra("type", com.obvavio.cclib.aggservices.Constants.OPERATOR_TYPE_MOBILE_POSTPAID);
                    if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode != null && MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code != null) {
                        postpaidIntent.putExtra("opcode", MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);

                    }
                    postpaidIntent.putExtra("name", "Me");
                    startActivity(postpaidIntent);
                    finish();
                    break;
                case R.id.action_landline_paybill:
                    // Landline, DTH recharge, electricity, UPI and flight screens are started with
                    // no extras.
                    Intent landlineIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayLandline.class);
                    startActivity(landlineIntent);
                    finish();
                    break;
                case R.id.action_Mobile_transHist:
                    // RechargeHistory serves three histories (mobile here, DTH and electricity
                    // below), chosen by the "optype" extra.
                    Intent mobileHistIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                    mobileHistIntent.putExtra("optype", com.obvavio.cclib.aggservices.Constants.OPERATOR_TYPE_MOBILE);
                    startActivity(mobileHistIntent);
                    finish();
                    break;
                case R.id.action_DTH_dorecharge:
                    Intent dthIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDTH.class);
                    startActivity(dthIntent);
                    finish();
                    break;
                case R.id.action_elecbill_pymt:
                    Intent elecBillIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayElectricityBill.class);
                    startActivity(elecBillIntent);
                    finish();
                    break;
                case R.id.action_elecBillPymtHist:
                    Intent elecHistIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                    elecHistIntent.putExtra("optype", com.obvavio.cclib.aggservices.Constants.OPERATOR_TYPE_ELEC);
                    startActivity(elecHistIntent);
                    finish();
                    break;
                case R.id.action_DTH_rechargeHist:
                    Intent dthHistIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                    dthHistIntent.putExtra("optype", com.obvavio.cclib.aggservices.Constants.OPERATOR_TYPE_DTH);
                    startActivity(dthHistIntent);
                    finish();
                    break;
                case R.id.hd_upi_pymt: {
                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayUsingUpi.class);
                    startActivity(intent);
                    finish();
                } break;
                case R.id.action_flight_search: {
                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FlightSearch.class);
                    startActivity(intent);
                    finish();
                } break;
                case R.id.imgSettingsDesc: {
                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                    // Passes the string resource id, an int, rather than the text itself, under
                    // "TOOL_TIP".
                    intent.putExtra("TOOL_TIP", R.string.txt_def_payment_settings);
                    startActivity(intent);
                    finish();
                } break;
            }
        }
        catch (Exception ee)
        {
        }
    }

    // A GONE section is expanded: the icon switches to the up arrow and the section fades to full
    // opacity over 500 ms, becoming VISIBLE when the fade starts so the fade-in can be seen. Any
    // other visibility collapses it: down arrow, fade to transparent, then GONE only at the end so
    // the fade-out plays before the layout closes the gap.
    private void animateHomeDigitalServices() {
        final ImageView imgExpand = findViewById(R.id.imgExpandHomeDigitalServicesSection);
        final LinearLayout lytHomeDigitalServices = findViewById(R.id.lytHomeDigitalServices);
        if (lytHomeDigitalServices.getVisibility() == View.GONE) {
            imgExpand.setImageResource(R.drawable.ic_up_counter);
            lytHomeDigitalServices.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    lytHomeDigitalServices.setVisibility(View.VISIBLE);
                }
            });
        } else {
            imgExpand.setImageResource(R.drawable.ic_down_counter);
            lytHomeDigitalServices.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lytHomeDigitalServices.setVisibility(View.GONE);
                }
            });
        }

    }

    // Same expand/collapse toggle as animateHomeDigitalServices, applied to the mobile prepaid
    // section and its expand icon.
    private void animateMobileRecharge() {
        final ImageView imgExpand = findViewById(R.id.imgExpandPhoneSection);
        final LinearLayout lytMobilePrepaid = findViewById(R.id.lytMobilePrepaid);
        if (lytMobilePrepaid.getVisibility() == View.GONE) {
            imgExpand.setImageResource(R.drawable.ic_up_counter);
            lytMobilePrepaid.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    lytMobilePrepaid.setVisibility(View.VISIBLE);
                }
            });
        } else {
            imgExpand.setImageResource(R.drawable.ic_down_counter);
            lytMobilePrepaid.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lytMobilePrepaid.setVisibility(View.GONE);
                }
            });
        }
    }

    // Same expand/collapse toggle, applied to the DTH section; the direction is chosen by whether
    // lytDTH is GONE.
    private void animateDthRecharge() {
        final ImageView imgExpand = findViewById(R.id.imgExpandSectionDTH);
        final LinearLayout lytDTH = findViewById(R.id.lytDTH);
        if (lytDTH.getVisibility() == View.GONE) {
            imgExpand.setImageResource(R.drawable.ic_up_counter);
            lytDTH.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    lytDTH.setVisibility(View.VISIBLE);
                }
            });
        } else {
            imgExpand.setImageResource(R.drawable.ic_down_counter);
            lytDTH.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lytDTH.setVisibility(View.GONE);
                }
            });
        }
    }

    // Same expand/collapse toggle, applied to the utility payments section.
    private void animateUtilPayments() {
        final ImageView imgExpand = findViewById(R.id.imgExpandSectionUtilPymt);
        final LinearLayout lytUtilPymt = findViewById(R.id.lytUtilPymt);
        if (lytUtilPymt.getVisibility() == View.GONE) {
            imgExpand.setImageResource(R.drawable.ic_up_counter);
            lytUtilPymt.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    lytUtilPymt.setVisibility(View.VISIBLE);
                }
            });
        } else {
            imgExpand.setImageResource(R.drawable.ic_down_counter);
            lytUtilPymt.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lytUtilPymt.setVisibility(View.GONE);
                }
            });
        }
    }

    // Prepares shared conversation state before opening the chat screen. It sets the current
    // contact, loads the conversation by username and builds the image cache. A failure in the
    // image cache is only printed, so the chat screen still opens.
    private void launchConvScreen(MyContact cx) {
        MessagesHelper.getMessageInstance().setCurrentContactProfile(cx);
        MessagesHelper.getMessageInstance().getCurrentConversation(cx.userName);
        try {
            MessagesHelper.getMessageInstance().setCurrConvImageCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records SecondScreen as the last screen shown before navigating to it.
        Utils.storeLastScreenName(SecondScreen.class.getName());
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SecondScreen.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so SecondScreen becomes its
        // root and back from it does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Worker thread that runs one job chosen by runCategory: LOADDATA (1) or ADDSPREQ (3).
    // loadData starts it with LOADDATA.
    private class MyThread extends Thread {
        protected static final int LOADDATA = 1;
        protected static final int ADDSPREQ = 3;
        public int runCategory;

        @Override
        public void run() {
            try
            {
                switch (this.runCategory)
                {
                    case LOADDATA:
                        try
                        {
                            // Fetched on this worker thread. A null result throws inside the
                            // surrounding try, and the exception is caught, leaving the spinner
                            // unfilled.
                            paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
                            // An empty list leaves the spinner unset. This check also guarantees
                            // that get(0), used for the default in the runnable, has an element.
                            if (paymentOptions.size() > 0) {
                                // Descriptions are added in list order, so spinner position i
                                // always matches paymentOptions index i; both id lookups below
                                // rely on this.
                                List<String> strList = new ArrayList<>();
                                for (int i = 0; i < paymentOptions.size(); i++) {
                                    strList.add(paymentOptions.get(i).desc);
                                }
                                // The adapter is built on the worker thread, but attaching it to
                                // the spinner is posted to the UI thread because views may only be
                                // touched there.
                                final ArrayAdapter pymtOptionsDropdownAdapter = new ArrayAdapter(Services.this, R.layout.spinner_layout_smaller_font_lalign, strList);
                                pymtOptionsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            spPaymentOptions = findViewById(R.id.spPaymentOptions);
                                            spPaymentOptions.setAdapter(pymtOptionsDropdownAdapter);
                                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                                            // If no id is stored, the first option's id is the
                                            // default. With ids [5,7,9], a stored 7 gives index 1,
                                            // while a stored 4 matches nothing and leaves index 0.
                                            int defPymtOptVal = preferences.getInt(DEFAULT_PAYMENT_OPTION_KEY, Services.this.paymentOptions.get(0).id);
                                            int defPymtOptindex = 0;
                                            for (int i = 0; i < paymentOptions.size(); i++) {
                                                if (paymentOptions.get(i).id == defPymtOptVal) {
                                                    defPymtOptindex = i;
                                                    break;
                                                }
                                            }
                                            // The stored preference is applied as the initial
                                            // selection before the listener that writes the
                                            // preference is attached.
                                            spPaymentOptions.setSelection(defPymtOptindex);
                                            spPaymentOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                                                    // The spinner's current position is mapped to an
                                                    // option id through paymentOptions, so the saved id
                                                    // still points to the same option if the list order
                                                    // changes later.
                                                    int selectedPostion = spPaymentOptions.getSelectedItemPosition();
                                                    int defPymtOptVal = paymentOptions.get(selectedPostion).id;
                                                    SharedPreferences.Editor preferenceEditor = preferences.edit();
                                                    preferenceEditor.putInt(DEFAULT_PAYMENT_OPTION_KEY, defPymtOptVal);
                                                    // apply() writes asynchronously, so the new default
                                                    // is visible to readers at once but reaches disk
                                                    // later.
                                                    preferenceEditor.apply();
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                        }
                                        catch (Exception ee)
                                        {
                                            ee.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    case ADDSPREQ: {
                        // Places a request with these fixed arguments and reports the boolean
                        // result to the user through a toast.
                        boolean flg = Utils.addSPSetupReq(null, 1, null, -1, null, null);
                        if (flg == true) {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Request is placed, thank you");
                        } else {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while placing request, please try again");
                        }
                    }
                    break;
                }

           }
            catch (IllegalArgumentException ee){
            ee.printStackTrace();
            }catch (SecurityException ee){
            ee.printStackTrace();
            }catch (Exception ee)
            {
            ee.printStackTrace();
               }
        }
    }
}
