/*
 * Runs the electricity bill payment screen: the user picks a provider and a payment option, gets
 * or enters the due amount, sees the fees, and submits a booking to the payment engine. onCreate
 * registers for events and calls onLoad, which wires the listeners and starts a worker thread for
 * loadProviders. That thread fills the spinners through runOnUiThread and, once a consumer number
 * and provider are known, fetches the due amount through setBillDueAmount on another thread. Text
 * watchers, spinner listeners and worker threads all read and write the same fields (billAmount,
 * consumerNumber, providerID, billUnit, processingCycle). isUnderProcess blocks a second submit
 * until TransactionCompleted or a failed activity result clears it.
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.ElecBillDueAmtResponse;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PayElectricityBill extends AppCompatActivity implements IEventsProgressInd, 
										IEventsTrans, 
										View.OnClickListener{
	
	/**
	 * Default flat fee. It applies when no FLATFEES extra is passed and when a due-amount fetch
	 * returns no amount; setFeesDisplay adds it to the fee computed for the chosen payment option.
	 */
	private static final int FEES_ELEC_BILL = 5;
	
	private final String ONLOADKEY = "rechdtlonloadkey";
	
	private String consumerNumber = null;
	private String providerID = null;
	private String billUnit = null;
	private String processingCycle = null;
	private String billAmount = null;
	/**
	 * Replaced by the FLATFEES extra or by the fees of a due-amount response, so the displayed
	 * fees follow whichever source set it last.
	 */
	private int flatFee = FEES_ELEC_BILL;
	/**
	 * Stays -1 until loadProviders reads the saved default option. After that it follows the
	 * payment spinner and is passed to the payment engine as PaymentInfo.paymentMode.
	 */
	private int paymentMode = -1;
	/**
	 * Last total computed by setFeesDisplay. pymtSubmit sends this value as PaymentInfo.fees, so
	 * it is only current if the amount or option changed after the last recompute.
	 */
	private Double fees = 0.0;
	/**
	 * Receives the return value of Utils.pymtEngine.initiatePayment.
	 */
	private Double utilisedCredit = 0.0;
	private EditText txtBillAmt = null;
	private Spinner spPaymentOptions = null;
	private TextView txtPaymentFees = null;
	
	private List<OperatorCode> providerList = null;
	private List<PaymentOption> paymentOptions = null;
	
	/**
	 * PROVIDER_KEY, CONSUMER_NO_KEY, BILLUNIT and PROCCYLE are preference keys written by
	 * pymtSubmit and read on the next visit when no intent extras arrive. PROV_ID, CONS_NUM,
	 * DUEAMT and FLATFEES are intent extra keys.
	 */
	public static final String PROVIDER_KEY = "prov";
	public static final String CONSUMER_NO_KEY = "cno";
	public static final String BILLUNIT = "bu";
	public static final String CONS_NUM = "consnum";
	public static final String DUEAMT = "dueamt";
	public static final String PROV_ID = "provid";
	public static final String FLATFEES = "fees";
	public static final String PROCCYLE = "pc";
	/**
	 * Written by pymtSubmit together with DUEAMT_FETCHEDON when a payment is submitted.
	 */
	public static final String NEXT_REMINDER_DATE = "nextreminder";
	public static final String DUEAMT_FETCHEDON = "duefchon";
	/**
	 * Added in days to the submit time to get the next reminder date; for example, submitting on
	 * the 1st of a 31-day month stores the 26th.
	 */
	public static final int REMINDER_NEXT_AFTER_DAYS = 25;
	public static final int REMINDER_SNOOZE_DAYS_DURATION = 1;
	public static final String REMINDER_TIME_OF_DAY = "17-00-00";
	public static final String NUMTYPE = "type";
	
	/**
	 * Set by pymtSubmit before the payment thread starts. It is cleared only by
	 * TransactionCompleted or by an error path in onActivityResult.
	 */
	private boolean isUnderProcess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated layout picks it up.
		Utils.setThemeMm(this, "smokywhite", "Dialog");
		setContentView(R.layout.activity_pay_electricity_bill);
		
		// These two stay registered while the screen is paused, for example while another activity
		// is in front, so completion and hide events still arrive. They are removed in
		// onBackPressed and onDestroy.
		IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(PayElectricityBill.this, "transcompleted");
		IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayElectricityBill.this, "ProgressBarHide");

		// Must run before any submit, because pymtSubmit calls Utils.pymtEngine.initiatePayment.
		Utils.initialisePaymentEngine(this);
		
		// If onLoad fails, the stack trace is printed and the screen stays up without populated
		// spinners.
		try{
			onLoad();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // ProgressBarShow and ShowToast events are received only while the screen is in front;
        // onPause removes them again.
        registerForEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterForEvents();
    }

    @Override
    protected void onDestroy() {
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "ProgressBarHide");
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed(){

    	IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "transcompleted");
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "ProgressBarHide");
    	// Going back opens the chat main screen before this activity finishes; onDestroy will
    	// unregister the same two events a second time.
    	Intent mainPage = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
    	startActivity(mainPage);   		
    	super.onBackPressed();
    }
    
    private void registerForEvents(){
    	
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayElectricityBill.this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayElectricityBill.this, "ShowToast");
    }

    private void unregisterForEvents(){
    	
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "ShowToast");
    	IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayElectricityBill.this, "ProgressBarShow");    	
    }

    private void onLoad(){
    	
    	attachEvents();
    	
    	// loadProviders reads the database and may refresh master data, so it runs off the UI
    	// thread. An exception there is swallowed and leaves the spinners empty.
    	new Thread(){
    		@Override
    		public void run(){
    			
    	    	try{
    		    	loadProviders();
    	    	}
    	    	catch(Exception ex){ }    				
    		}
    	}.start();
    }
    
    private void attachEvents(){
    	
		txtPaymentFees = (TextView) findViewById(R.id.txtPaymentFees);
		txtBillAmt = (EditText) findViewById(R.id.txtElecBillAmt); 
    	
    	// billAmount holds the last accepted amount. For example, with "12.5" accepted, typing
    	// "12.5a" fails the pattern and the field reverts to "12.5" with the cursor at the end.
    	txtBillAmt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try{
					// Plus signs are stripped only for the validity test; the stored value is the
					// raw text.
					String txt = s.toString().replaceAll("\\+", "");
					// Digits, an optional dot, then optional digits: "12." and "12.50" pass, ".5"
					// and "1.2.3" fail.
					boolean isDecimalNumber = txt.matches("\\d+\\.?\\d*");
					if(!txt.isEmpty() && !isDecimalNumber){
						// Reject non-numeric input by restoring the last valid amount
						txtBillAmt.setText(billAmount);
						txtBillAmt.setSelection(txtBillAmt.getText().length());
						return;
					}
					// Reverting with setText re-enters this watcher with the old value. This
					// equality check ends that second pass, and also ignores displayBillAmount
					// rewriting the same amount.
					if(billAmount != null && billAmount.equalsIgnoreCase(s.toString()))
						return;
					
					billAmount = null;
					billAmount = s.toString();
					
					// Any new amount, including an empty string, triggers a fee recompute.
					setFeesDisplay();

				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	
    	findViewById(R.id.imgFeesDesc).setOnClickListener(this);
    	findViewById(R.id.btnPayElecBill).setOnClickListener(this);
    }
    
    /**
     * Runs on the worker thread started by onLoad. If either the providers or the payment options
     * are empty, it asks for a master-data refresh and re-reads the providers when the refresh
     * reports success. It then re-reads the options, and builds the spinners only if both lists
     * are non-empty.
     */
    private void loadProviders(){
    	
    	paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
    	providerList = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_ELEC);
    	boolean readDataRecvd = true;
    	if(providerList.size() <= 0 || paymentOptions.size() <= 0){
			
			providerList = null;
			readDataRecvd = com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true);
    		if(readDataRecvd)
    			providerList = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_ELEC);
		}
    	paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
    	if(providerList.size() > 0 && paymentOptions.size() > 0)
    		readDataRecvd = true;
    	
    	if(!readDataRecvd)
    		return;

    	// Adapters are built here on the worker thread, but they are attached only inside
    	// runOnUiThread, because views must be touched on the UI thread.
    	List<String> lst = new ArrayList<String>();
		for(int index = 0; index < paymentOptions.size(); ++index)
			lst.add(paymentOptions.get(index).desc);
		
		final ArrayAdapter<String> pymtOptionsDropdownAdapter = 
    			new ArrayAdapter<String>(this, R.layout.spinner_layout_smaller_font_lalign, lst);                
		pymtOptionsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try{					
					spPaymentOptions = (Spinner) findViewById(R.id.spPaymentOptions);
   					spPaymentOptions.setAdapter(pymtOptionsDropdownAdapter);
   					
   					// The saved "defpymtoption" id is used, falling back to the first option's id.
   					// The loop maps that id to a spinner position, so a stored id 3 held by the
   					// option at position 2 selects position 2; an unknown id selects position 0.
   					paymentMode = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getInt(
   								"defpymtoption", 
   								paymentOptions.get(0).id);
   					int spIndex =0;
   					for(int index = 0; index < paymentOptions.size(); ++index){
   						if(paymentOptions.get(index).id == paymentMode){
   							spIndex = index;
   							break;
   						}
   					}
	    			spPaymentOptions.setSelection(spIndex);
	    			spPaymentOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							try{
								// The spinner position indexes paymentOptions directly, which
								// holds because the adapter list was built from that list in the
								// same order.
								paymentMode = paymentOptions.get(position).id;
								setFeesDisplay();
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});
   					
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
    	
    	// Provider names longer than 40 characters are cut to their first 40 characters plus
    	// "...". Positions still match providerList one to one, which the selection lookups rely
    	// on.
    	List<String> list = new ArrayList<String>();
		for(int index = 0; index < providerList.size(); ++index){
			String operatorName = providerList.get(index).operator_name;
			if(operatorName.length() > 40)
				list.add(operatorName.substring(0, 40) + "...");
			else
				list.add(operatorName);
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_smaller_font_lalign, list);                
		dataAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

		final ArrayAdapter<String> dropdownAdapter = dataAdapter;
		final Spinner spElecProviders = (Spinner) findViewById(R.id.spElecProviders);
		
		// Intent extras win over saved preferences. Only extras can supply a due amount and a flat
		// fee; the preference path restores provider, consumer number, bill unit and cycle.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			providerID = bundle.getString(PayElectricityBill.PROV_ID, null);
			consumerNumber = bundle.getString(CONS_NUM, null);
			billAmount = bundle.getString(DUEAMT, null);
			flatFee = bundle.getInt(FLATFEES, FEES_ELEC_BILL);
			billUnit = bundle.getString(BILLUNIT, null);
			processingCycle = bundle.getString(PROCCYLE, null);
		}
		else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
			providerID = prefs.getString(PayElectricityBill.PROVIDER_KEY, null);
			consumerNumber = prefs.getString(PayElectricityBill.CONSUMER_NO_KEY, null);
			billUnit = prefs.getString(PayElectricityBill.BILLUNIT, null);
			processingCycle = prefs.getString(PayElectricityBill.PROCCYLE, null);
		}
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					
					final EditText txtConsumerNumber = (EditText) findViewById(R.id.txtConsumerNumber);
					final View inLnBillUnit = findViewById(R.id.inLBillUnit);
					final EditText txtBillUnit = (EditText) findViewById(R.id.txtBillUnit);
					final View inLnProcessCycle = findViewById(R.id.inLProcessCycle);
					final EditText txtProcessCycle = (EditText) findViewById(R.id.txtProcessCycle);
					
					// Changing the consumer number clears billAmount and swaps the amount field
					// for the get-due-amount button, so an amount fetched for another consumer
					// cannot be paid.
					txtConsumerNumber.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
							try{

								// The watcher is attached before setText below restores the saved
								// number. This check keeps that restore from clearing billAmount
								// or hiding the amount field.
								if(consumerNumber != null && consumerNumber.equalsIgnoreCase(s.toString()))
									return;
								
								consumerNumber = null;
								consumerNumber = s.toString();
								billAmount = null;
								
								// A new consumer number needs the due amount to be fetched again
								try{
									findViewById(R.id.txtElecBillAmt).setVisibility(View.GONE);
	   								findViewById(R.id.btnGetDueAmt).setVisibility(View.VISIBLE);
	   							}
	   							catch(Exception ex){ }
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					});

					spElecProviders.setAdapter(dropdownAdapter);
					int spIndex = 0;
					// Selects the saved provider by code; position 0 is used when the code is not
					// found or none is saved.
					if(providerID != null){
						for(int index = 0, indexCnt = providerList.size(); index < indexCnt; ++index){
							if(providerID.equals(providerList.get(index).operator_code)){
								spIndex = index;
								break;
							}
						}
						spElecProviders.setSelection(spIndex);
					}
					else
						spElecProviders.setSelection(0);
					
					txtConsumerNumber.setText(consumerNumber);
					
					// Provider "98" needs bill unit and processing cycle
					if(providerID != null && providerID.equals("98")){
						txtBillUnit.setText(billUnit);
						txtProcessCycle.setText(processingCycle);
					}
					else{
						inLnBillUnit.setVisibility(View.INVISIBLE);
						inLnProcessCycle.setVisibility(View.INVISIBLE);
					}					
					
					// Bill unit and processing cycle inputs are shown only for provider "98".
					// INVISIBLE keeps their layout space, so the form does not shift when
					// switching providers.
					spElecProviders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							providerID = providerList.get(position).operator_code;
							if("98".equals(providerID)){
								inLnBillUnit.setVisibility(View.VISIBLE);
								inLnProcessCycle.setVisibility(View.VISIBLE);
							}
							else{
								inLnBillUnit.setVisibility(View.INVISIBLE);
								inLnProcessCycle.setVisibility(View.INVISIBLE);
							}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});
					
					// Same revert-on-invalid scheme as the amount field, but only digits are
					// allowed; the empty string is accepted and stored.
					txtBillUnit.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							try{

								boolean isDigitsOnly = s.toString().matches("\\d*");
								if(!s.toString().isEmpty() && !isDigitsOnly){
									txtBillUnit.setText(billUnit);
									txtBillUnit.setSelection(txtBillUnit.getText().length());
									return;
								}
								if(billUnit != null && billUnit.equalsIgnoreCase(s.toString()))
									return;
								
								billUnit = null;
								billUnit = s.toString();

							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					txtProcessCycle.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							try{

								boolean isDigitsOnly = s.toString().matches("\\d*");
								if(!s.toString().isEmpty() && !isDigitsOnly){
									txtProcessCycle.setText(processingCycle);
									txtProcessCycle.setSelection(txtProcessCycle.getText().length());
									return;
								}
								if(processingCycle != null && processingCycle.equalsIgnoreCase(s.toString()))
									return;
								
								processingCycle = null;
								processingCycle = s.toString();

							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
				}
				catch(Exception ex){ }
			}
		});
    	
    	// The UI runnables posted above may not have run yet. The values read here come from the
    	// extras or preferences loaded on this thread.
    	final View btnGetDueAmt = findViewById(R.id.btnGetDueAmt);
    	 
    	if(consumerNumber != null && providerID != null){
    		
    		// A due amount passed in by intent is shown locked. Otherwise, with both consumer and
    		// provider known, a fetch starts on another thread and a waiting toast is raised.
    		if(billAmount != null)
    			displayBillAmount(billAmount);
    		else{
    			
    			new Thread() {
	   				@Override
	   				public void run() {
	   					try { setBillDueAmount(consumerNumber, providerID, billUnit, processingCycle); } 
	   					catch (Exception ex) { }
	   				}
	   			}.start(); 
	   			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((TextView)findViewById(R.id.lblDueAmtMsg)).setVisibility(View.GONE);	
					}
				});
	   			// The toast goes through the progress event handler and reaches ShowToast only
	   			// while the screen is resumed and registered.
	   			IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Fetching Due amount, please wait..");
    		}
    	}
    	else{
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						((EditText) findViewById(R.id.txtElecBillAmt)).setVisibility(View.GONE);
						btnGetDueAmt.setVisibility(View.VISIBLE);
					}
					catch(Exception ex){ }
				}
			});
		}
    	btnGetDueAmt.setOnClickListener(this);
    }

    /**
     * Runs on a worker thread and blocks on Utils.getElecBillDueAmount; the parameters shadow the
     * fields of the same names. The amount field replaces the button in either outcome. With no
     * response or no amount, flatFee falls back to the default and manual entry is enabled with a
     * message. Otherwise the response fees become flatFee and the amount is shown locked, along
     * with any message the response carries.
     */
    private void setBillDueAmount(final String consumerNumber, String providerID, String billUnit, String processingCycle){
   		
   		try{
   			ProgressBarShow();
   			ElecBillDueAmtResponse rsp = Utils.getElecBillDueAmount(consumerNumber, providerID, billUnit, processingCycle);
   			final EditText txtElecBillAmt = (EditText) findViewById(R.id.txtElecBillAmt);
   			final View btnGetDueAmt = findViewById(R.id.btnGetDueAmt);
   			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					txtElecBillAmt.setVisibility(View.VISIBLE);
					btnGetDueAmt.setVisibility(View.GONE);
				}
			});
   			
   			if(rsp == null || rsp.amount == null){
   				flatFee = FEES_ELEC_BILL;
   				runOnUiThread(new Runnable() {
   					
   					@Override
   					public void run() {
   						try{
							txtElecBillAmt.setText("");
							txtElecBillAmt.setEnabled(true);
							txtElecBillAmt.requestFocus();
							final TextView lblDueAmtMsg = (TextView) findViewById(R.id.lblDueAmtMsg);
	   						lblDueAmtMsg.setText("Could not fetch Due Amount, please enter manually");
	   						lblDueAmtMsg.setVisibility(View.VISIBLE);
   						}
   						catch(Exception ex){
   						}
   					}
   				});
   			}
   			else{
   				flatFee = rsp.fees;
   				// billAmount itself is not set here. The setText inside displayBillAmount runs the
   				// amount watcher, which stores the value and recomputes fees with the flatFee set
   				// just above.
   				displayBillAmount(rsp.amount);
   				if(rsp.message != null){
   					final String msg = rsp.message;
   					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							try{
								TextView txt = (TextView) findViewById(R.id.lblDueAmtMsg);
								txt.setText(msg);
								txt.setVisibility(View.VISIBLE);
							}
							catch(Exception ex){ }
						}
					});
   				}
   			}
   			ProgressBarHide();
   		}
   		catch(Exception ex){
   		}
   	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 304 is handled as a UPI result. A failed callback, a non-OK result or
		// missing data shows an error toast and releases the submit guard; every other code goes
		// to the PayU callback.
		if(requestCode == 304){
			if (resultCode == Activity.RESULT_OK && data != null) {
				
				if(!Utils.UpiPaymentCallback(data)){
					IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
					isUnderProcess = false;
					ProgressBarHide();
				}
	      	}
			else{
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
				isUnderProcess = false;
				ProgressBarHide();
			}
		}
		else{
			Utils.PayUTransCallback(requestCode, resultCode, data);
		}

        super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Shows the amount styled as disabled and makes the field non-editable, so a fetched amount
     * cannot be altered. The parameter shadows the field, which the amount watcher then updates
     * from the new text.
     */
    private void displayBillAmount(final String billAmount){

   		final EditText txtElecBillAmt = (EditText) findViewById(R.id.txtElecBillAmt);
   		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					TextAppearanceSpan textAppearanceSpanBold = new TextAppearanceSpan(PayElectricityBill.this, R.style.disabledEditTextFont);
		   			
		   			SpannableStringBuilder spannableBoldText = new SpannableStringBuilder(billAmount);
		   			spannableBoldText.setSpan(textAppearanceSpanBold, 0, billAmount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		   			txtElecBillAmt.setText(spannableBoldText);
		   			txtElecBillAmt.setEnabled(false);				
				}
				catch(Exception ex){
				}
			}
		});	
    }
    
    private void setFeesDisplay(){
		
		// Returns early until attachEvents and the loadProviders UI runnable have set both views.
		// An amount change made before that is not reflected in the fees.
		if(txtPaymentFees == null || spPaymentOptions == null)
			return;
		
		if(billAmount == null || billAmount.length() <= 0){
			
			txtPaymentFees.setText("0.00 Rs");
			return;
		}
		
		try{
			
			// Fees are flatFee plus calcFees for the selected option's fee type, rate and slabs.
			// For example, flatFee 5 with a calcFees result of 2.5 gives 7.5, formatted by
			// Utils.DoubleFormatted and suffixed " Rs". Any exception, such as an invalid
			// position, leaves the previous text in place.
			int selectedItem = spPaymentOptions.getSelectedItemPosition();
			int fType = paymentOptions.get(selectedItem).feeType;
			float rate = paymentOptions.get(selectedItem).fees;
			fees = (double) flatFee + com.obvavio.cclib.aggservices.Utils.calcFees(billAmount,
					fType,
					rate,
					paymentOptions.get(selectedItem).paymentFeeSlabs);
			String feesDisplay = Utils.DoubleFormatted(fees);
			txtPaymentFees.setText(feesDisplay + " Rs");
		}
		catch(Exception ex){
		}
    }

    /**
     * Reads the consumer number from the field, then checks the in-progress guard. It takes the
     * provider from the spinner and requires bill unit and cycle for provider "98". With an amount
     * present it sets the guard and starts the payment thread, and on this thread saves the
     * entered details and the next reminder date.
     */
    private void pymtSubmit(final boolean createVPA){
    	
    	try{
    		
    		EditText txtConsumerNumber = (EditText) findViewById(R.id.txtConsumerNumber);
    		consumerNumber = txtConsumerNumber.getText().toString();
    		
    		if(isUnderProcess){
    			IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recharge under process, please wait");
    			return;
    		}
    		
    		int operatorSpIndex = ((Spinner) findViewById(R.id.spElecProviders)).getSelectedItemPosition();
			providerID = providerList.get(operatorSpIndex).operator_code;
			if(providerID.equals("98") && (billUnit == null || billUnit.isEmpty() || processingCycle == null || processingCycle.isEmpty())){
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Bill Unit and Processing cycle are required for MSEDC.");
				return;
			}
    		
    		if(billAmount != null && billAmount.length() > 0){
    			isUnderProcess = true;
    			try{
    				
    				new Thread(){
    					@Override
    					public void run(){
    						// BookingModule.bookingType and bookingInput are static and rebuilt on
    						// each submit. The isUnderProcess guard keeps a second submit from
    						// overwriting them mid-payment.
    						ProgressBarShow();
							String paymentType = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
							BookingModule.bookingType = Constants.BOOKING_UTILITIES;
						
							BookingModule.bookingInput = null;
					    	BookingModule.bookingInput = new BookingInput();
					    	BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
					    	BookingModule.bookingInput.number = consumerNumber;
					    	BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
					    	BookingModule.bookingInput.paymentAmount = billAmount;
					    	BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_ELEC;
					    	BookingModule.bookingInput.billUnit = billUnit;
					    	BookingModule.bookingInput.procCycle = processingCycle;
					    	BookingModule.bookingInput.opCode = providerID;
					    	BookingModule.bookingInput.isLive = true;
					    	
					    	Services.createVpa = createVPA;
					    	
					    	PaymentInfo paymentInfo = new PaymentInfo();
					    	paymentInfo.caller = PayElectricityBill.this;
					    	paymentInfo.billAmount = billAmount;
					    	paymentInfo.fees = fees;
					    	paymentInfo.remarks = "Consumer No. " + consumerNumber;
					    	paymentInfo.paymentType = paymentType;
							paymentInfo.paymentMode = paymentMode;
					    	paymentInfo.isLive = BookingModule.bookingInput.isLive;
					    	paymentInfo.opType = Constants.OPERATOR_TYPE_ELEC;
					    	
					    	utilisedCredit = Utils.pymtEngine.initiatePayment(paymentInfo);
						}     				        			
					}.start();
					
					// Preferences are saved as soon as the payment thread starts, not after it
					// completes. They prefill the form the next time the screen opens without
					// extras.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
	    			SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString(PROVIDER_KEY, providerID);
	    			editor.putString(CONSUMER_NO_KEY, consumerNumber);
	    			editor.putString(BILLUNIT, billUnit);
	    			editor.putString(PROCCYLE, processingCycle);
	    			editor.putString(DUEAMT_FETCHEDON, Utils.DateTimeToString(Utils.getCurrentDateTime(), "dd-MM-yyyy HH-mm-ss"));
	    			// Next reminder is due REMINDER_NEXT_AFTER_DAYS from now, at REMINDER_TIME_OF_DAY
	    			editor.putString(NEXT_REMINDER_DATE, Utils.DateTimeToString(
	    					Utils.AddToDate(
	    							Utils.StringToDateTime(Utils.DateTimeToString(Utils.getCurrentDateTime(), "dd-MM-yyyy HH-mm-ss"), "dd-MM-yyyy HH-mm-ss"),
	    							Calendar.DATE,
	    							REMINDER_NEXT_AFTER_DAYS),
	    					"dd-MMM-yy 17-00-00"));
	    			editor.apply();
	    			
	    			// The reminder is scheduled after apply has put the new NEXT_REMINDER_DATE
	    			// into the preferences.
	    			Utils.scheduleElecBillPaymentReminder();
    			}
    			catch(NumberFormatException ex){
    				ProgressBarHide();
    				ShowToast("Invalid Amount");
    			}
    		}  
    		else{
    			ShowToast("Enter Bill amount");
    		}
    	}
    	catch(Exception ex){
    	}
   	}
       
    @Override
	public void ProgressBarShow(){
		
		// Posts to the UI thread so worker threads and the event handler can call it directly;
		// ProgressBarHide does the same.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle); 
					progressBar.setVisibility(View.VISIBLE);
				}
				catch(Exception ex){
				}
			}
		});
	}

    @Override
	public void ProgressBarHide(){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle); 
					progressBar.setVisibility(View.GONE);				
				}
				catch(Exception ex){
				}
					
			}
		});
	}

    @Override
	public void ShowToast(final String toastMsg){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
				}
				catch(Exception ex){
				}
			}
		});
	}

	@Override
	public void TransactionCompleted(String transactionId, int status) {

		// Releases the guard and hides progress for any status; transactionId and status are not
		// inspected here.
		isUnderProcess = false;
		ProgressBarHide();
	}
	
    @Override
	public void onClick(View view) {
		try{
			int id = view.getId();
			// Fetches using the current field values, which the consumer-number watcher and
			// provider spinner keep up to date. Both must be non-null.
			if(id == R.id.btnGetDueAmt){
				if(consumerNumber == null || providerID == null)
					IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please enter Service Provider and Consumer number");
				else{
					((TextView)findViewById(R.id.lblDueAmtMsg)).setVisibility(View.GONE);
					new Thread() {
		   				@Override
		   				public void run() {
		   					try { setBillDueAmount(consumerNumber, providerID, billUnit, processingCycle); } catch (Exception ex) { }
		   				}
		   			}.start();
				}
			}
			else if(id == R.id.btnPayElecBill){
				// Submits with createVPA false, so Services.createVpa is reset to false for every
				// payment started from this screen.
				pymtSubmit(false);
			}
			else if(id == R.id.imgFeesDesc){
				
				// The fee description covers all payment options for the current amount; with no
				// amount, tapping does nothing.
				if(billAmount != null && billAmount.length() > 0){
					String feesDesc = com.obvavio.cclib.aggservices.Utils.getFeesDesc(billAmount, paymentOptions);
					Intent tooltipIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
					tooltipIntent.putExtra("hdr", "Fees for Rs " + billAmount);
					tooltipIntent.putExtra("freetext", feesDesc);
					startActivity(tooltipIntent);
				}
			}
		}
		catch(Exception ex){
		}
	}
}
