/*
 * Runs a DTH recharge screen: it collects an operator, account number, amount and payment option,
 * shows the fee for that option, and hands a booking and payment request to the payment engine on
 * a background thread. onCreate builds the views through onLoad, then loads operators on a worker
 * thread that posts the operator spinner setup back to the UI thread. Listeners keep opCode,
 * rechargeNumber, rechargeAmount and paymentMode in fields that rechargeSubmit later reads.
 * isUnderProcess blocks a second submit until TransactionCompleted runs or a failed UPI result
 * arrives in onActivityResult.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both event interfaces so the shared handler singletons can call back into this screen
 * for progress, toasts and transaction completion.
 */
public class RechargeDTH extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {

	/**
	 * Both keys serve twice: as intent extra names and as preference keys for the last used
	 * operator and account number.
	 */
	public static final String DTH_OP_KEY = "dthop";
	public static final String ACC_NO_KEY = "dthacno";

	/**
	 * dthOpID is the operator to preselect and the one saved after submit, while opCode is what
	 * goes into the booking. The operator listener sets both to the same code.
	 */
	private String dthOpID = null;
	private String rechargeNumber = null;
	/**
	 * Holds the amount text as last accepted by the amount watcher. A null or empty value blocks
	 * both submit and the fee tooltip.
	 */
	private String rechargeAmount = null;
	/**
	 * Stores a PaymentOption id, not a spinner position. It stays -1 until onLoad reads the saved
	 * default.
	 */
	private int paymentMode = -1;
	/**
	 * fees is written by setFeesDisplay and sent in PaymentInfo. utilisedCredit receives the
	 * payment engine's return value.
	 */
	private Double fees = 0.0, utilisedCredit = 0.0;

    private EditText txtRechargeAmt = null;
	private Spinner spPaymentOptions = null;
	private TextView txtPaymentFees = null;
	private String opCode = null;
    private List<PaymentOption> paymentOptions = null;
	private List<OperatorCode> operators = null;
	/**
	 * Set before the payment thread starts and cleared by TransactionCompleted or by a failed UPI
	 * result.
	 */
	private boolean isUnderProcess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws when the feature is
		// requested.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		Utils.setThemeMm(this, "smokywhite", "Dialog");
		setContentView(R.layout.activity_recharge_dth);
		// Registered once per creation and removed in onBackPressed or onDestroy.
		IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this, "transcompleted");
		IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");
		Utils.initialisePaymentEngine(this);
		((Spinner)findViewById(R.id.spOperators)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// operators is filled before the worker posts the adapter, so this callback only
				// fires once the list exists.
				opCode = operators.get(i).operator_code;
				dthOpID = opCode;
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// onLoad runs first so every view and listener is in place before the worker posts its
		// operator setup.
		try {
            onLoad();
            // Loading operators can query the database and trigger a master data check, so it runs
            // off the main thread.
            Thread td = new Thread() {
                @Override
                public void run() {
                    loadOperators();
                }
            };
            td.start();

		}
		catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume. These are removed in onBackPressed or onDestroy.
		registerForEvents();
	}

	@Override
	protected void onPause()  {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes both the per-resume and the once-per-creation registrations, so the handlers
		// keep no reference to a destroyed screen.
		unregisterForEvents();
		IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        unregisterForEvents();
		IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        // Back opens ChatMainScreen explicitly before the default back handling finishes this
        // screen.
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity(intent);
        super.onBackPressed();
    }

	/**
	 * These two events are tied to resume, while "transcompleted" and "ProgressBarHide" are
	 * registered once in onCreate.
	 */
	private void registerForEvents() {
		IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
		IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
	}

	private void unregisterForEvents() {
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
	}

	private void loadOperators() {
		operators = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_DTH);
		boolean success = true;
		// When the local table has no DTH operators, the master info check runs with true and the
		// query is retried only if the check succeeds. If the check fails, operators stays null
		// and the spinner is never filled.
		if (operators.size() <= 0) {
			operators = null;
			success = com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true);
			if (success)
				operators = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_DTH);
		}
		if (success) {
			List<String> operatorNames = new ArrayList<String>();
			for (int i = 0; i < operators.size(); i++)
				operatorNames.add(operators.get(i).operator_name);
			ArrayAdapter<String> OperatorsDropdownAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_layout_smaller_font_lalign, operatorNames);
			OperatorsDropdownAdapter
					.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
			final Spinner spOperators = findViewById(R.id.spOperators);
			// Intent extras are read first, and the preference fallback only fills whichever of
			// the two values is still null.
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					dthOpID = bundle.getString(RechargeDTH.DTH_OP_KEY, null);
					rechargeNumber = bundle.getString(RechargeDTH.ACC_NO_KEY, null);
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Fall back to the last used operator and account number
						if (dthOpID == null || rechargeNumber == null) {
							SharedPreferences prefManager = PreferenceManager
									.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
							if (dthOpID == null)
								dthOpID = prefManager.getString(RechargeDTH.DTH_OP_KEY,
										null);
							if (rechargeNumber == null)
								rechargeNumber = prefManager.getString(RechargeDTH.ACC_NO_KEY,
										null);
						}
						spOperators.setAdapter(OperatorsDropdownAdapter);
						if (dthOpID != null) {
							// Linear search by operator code. For example, a saved code that is no
							// longer offered leaves i equal to size, so the first operator is
							// chosen.
							int i = 0, size = operators.size();
							for (; i < size; i++)
								if (dthOpID.equals(operators.get(i).operator_code))
									break;

							// setSelection fires the operator listener, which overwrites opCode
							// and dthOpID with the chosen entry's code. A stale saved code is
							// therefore replaced by the first operator's code.
							spOperators.setSelection(i == size ? 0 : i);
						}
						else
							spOperators.setSelection(0);

						((EditText) findViewById(R.id.txtRechargeNumber)).setText(rechargeNumber);
					}
					catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Wires all static views: the history link, both text watchers, the fee tooltip, the payment
	 * option spinner and the recharge button. Any exception stops the remaining wiring silently.
	 */
	private void onLoad() {
		try {
            TextView lblRechargeHistory = findViewById(R.id.lblRechargeHistory);
            String tempStr = lblRechargeHistory.getText().toString();
            SpannableString spanString = new SpannableString(tempStr);
            UnderlineSpan span = new UnderlineSpan();
            // Underlines the whole label text so it reads as a link.
            spanString.setSpan(span, 0, tempStr.length(), 0);
            lblRechargeHistory.setText(spanString);
            lblRechargeHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    	Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                        intent.putExtra("optype", Constants.OPERATOR_TYPE_DTH);
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            });
			final EditText txtRechargeNumber = findViewById(R.id.txtRechargeNumber);
			// On first creation this is still null, because the extras and saved values are only
			// applied later by loadOperators.
			if (rechargeNumber != null)
				txtRechargeNumber.setText(rechargeNumber);
			txtRechargeNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					rechargeNumber = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			txtPaymentFees = findViewById(R.id.txtPaymentFees);
            txtRechargeAmt = findViewById(R.id.txtRechargeAmt);
			txtRechargeAmt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					// Plus signs are stripped before the digit check. For example, "150" is
					// accepted and the fees are recomputed, while "15a" makes the field revert to
					// the previous amount.
					String str = s.toString().replaceAll("\\+", "");
					boolean isMatch = str.matches("\\d*");

					// Reject non-numeric input by restoring the previous amount
					if (!str.isEmpty() && !isMatch) {
						// Restoring the text re-enters this watcher with the old value. That value
						// matches rechargeAmount, so the fees are not recomputed again.
						txtRechargeAmt.setText(rechargeAmount);
						txtRechargeAmt.setSelection(txtRechargeAmt.getText().length());
					}
					else {
						// Skips work when the text equals the stored amount, which keeps the
						// revert path from looping.
						if (rechargeAmount == null
								|| !rechargeAmount.equalsIgnoreCase(s.toString())) {
							rechargeAmount = null;
							rechargeAmount = s.toString();
							setFeesDisplay();
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});


			ImageView imgFeesDesc = findViewById(R.id.imgFeesDesc);
			imgFeesDesc.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tooltip only opens once an amount exists, since the fee description is
					// built from it.
					if (rechargeAmount != null && rechargeAmount.length() > 0) {
						String feesDesc = com.obvavio.cclib.aggservices.Utils.getFeesDesc(rechargeAmount, paymentOptions);
						Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
						intent.putExtra("hdr", "Fees for Rs "+rechargeAmount);
						intent.putExtra("freetext", feesDesc);
						startActivity(intent);
					}
				}
			});

			paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
			List<String> options = new ArrayList<String>();
			for (int i = 0; i < paymentOptions.size(); i++) {
				options.add(paymentOptions.get(i).desc);
			}

			ArrayAdapter<String> paymentOptionsAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_layout_smaller_font_lalign, options);
			paymentOptionsAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
			spPaymentOptions = findViewById(R.id.spPaymentOptions);
			spPaymentOptions.setAdapter(paymentOptionsAdapter);
			// The saved default payment option id falls back to the first option's id. An empty
			// option list makes get(0) throw, the outer catch absorbs it, and the recharge button
			// is left without a listener.
			paymentMode = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getInt("defpymtoption", paymentOptions.get(0).id);
			int i = 0, size = paymentOptions.size();
			for (; i < size; i++)
				if (paymentOptions.get(i).id == paymentMode)
					break;

			// Same search pattern as for operators: an unknown saved id selects the first option.
			spPaymentOptions.setSelection(i == size ? 0 : i);
			spPaymentOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Spinner positions map directly to paymentOptions because the adapter was
					// built from that list in the same order.
					paymentMode = paymentOptions.get(i).id;
					setFeesDisplay();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			findViewById(R.id.btnRecharge).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rechargeSubmit(false);
				}
			});
		}
		catch (Exception e) {

		}
	}

	/**
	 * Computes the fee from the amount text, the selected option's fee type, its flat fee and its
	 * slabs, then stores the result for PaymentInfo. Both guards skip the work until onLoad has
	 * assigned the views.
	 */
	private void setFeesDisplay() {
		if (txtPaymentFees != null && spPaymentOptions != null) {
			if (rechargeAmount != null && rechargeAmount.length() > 0) {
				int pos = spPaymentOptions.getSelectedItemPosition();
				int calcType = paymentOptions.get(pos).feeType;
				float fees = paymentOptions.get(pos).fees;
				// The local float fees shadows the field, which is why the result is assigned
				// through this.fees.
				this.fees = com.obvavio.cclib.aggservices.Utils.calcFees(rechargeAmount, calcType, fees, paymentOptions.get(pos).paymentFeeSlabs);
				String feesFormat = Utils.DoubleFormatted(this.fees);
				txtPaymentFees.setText(feesFormat+" Rs");
			}
			else
				txtPaymentFees.setText("0.00 Rs");
		}
	}

	/**
	 * The button always passes false, and the value is copied into Services.createVpa on the
	 * worker thread.
	 */
	private void rechargeSubmit(boolean createVPA) {
		try {
			if (isUnderProcess) {
				IEventsHandlerProgressInd.getEventHandlerInstance()
						.showToast("Recharge under process, please wait");
				return;
			}

			// Reads the field directly rather than relying on the watcher, so the value submitted
			// is exactly what is shown.
			rechargeNumber  =((EditText)findViewById(R.id.txtRechargeNumber)).getText().toString();
			if (rechargeAmount == null || rechargeAmount.length() <= 0) {
				ShowToast("Enter Recharge amount");
				return;
			}
			if (rechargeNumber.length() <= 0) {
				ShowToast("Enter account number");
				return;
			}
			try {

				// The flag is set before the thread starts, so a quick second tap already sees it.
				isUnderProcess = true;
				Thread td = new Thread() {
					@Override
					public void run() {
						ProgressBarShow();
						String paymentOption = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
						// BookingModule holds static booking state shared with the payment flow,
						// and it is rebuilt on every submit.
						BookingModule.bookingType = Constants.BOOKING_UTILITIES;

						BookingModule.bookingInput = null;
						BookingModule.bookingInput = new BookingInput();
						BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
						BookingModule.bookingInput.number = rechargeNumber;
						BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
						BookingModule.bookingInput.paymentAmount = rechargeAmount;
						BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_DTH;
						BookingModule.bookingInput.opCode = opCode;
						BookingModule.bookingInput.isLive = true;
						Services.createVpa = createVPA;
						PaymentInfo paymentInfo = new PaymentInfo();
						paymentInfo.caller = RechargeDTH.this;
						paymentInfo.billAmount = rechargeAmount;
						paymentInfo.fees =  fees;
						paymentInfo.remarks = "DTH ID. "+rechargeNumber;
						paymentInfo.paymentType = paymentOption;
						paymentInfo.paymentMode = paymentMode;
						paymentInfo.isLive = BookingModule.bookingInput.isLive;
						paymentInfo.opType = Constants.OPERATOR_TYPE_DTH;

						// initiatePayment runs on this worker thread, and its result lands in
						// utilisedCredit.
						utilisedCredit = Utils.pymtEngine.initiatePayment(paymentInfo);
					}
				};
				td.start();

				// The operator and account are saved as soon as the thread starts, whatever the
				// payment outcome. loadOperators uses them as the fallback next time.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(DTH_OP_KEY, dthOpID);
				edit.putString(ACC_NO_KEY, rechargeNumber);
				edit.apply();
			}
			catch (NumberFormatException e) {
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Invalid Amount");
			}
		}
		catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 304 is the UPI payment request
		if (requestCode == 304) {
			// Only a failed UPI result clears the flag here. A successful one waits for
			// TransactionCompleted. Any other request code is passed to the PayU callback.
			if ((RESULT_OK == resultCode) && data != null) {
				boolean success = Utils.UpiPaymentCallback(data);
				if (!success) {
					IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
					isUnderProcess = false;
					ProgressBarHide();
				}
			}
			else {
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
				isUnderProcess = false;
				ProgressBarHide();
			}
		}
		else
			Utils.PayUTransCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void ProgressBarShow() {
        // Posted to the UI thread so the event handlers and the payment worker can call it from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progresscircle = findViewById(R.id.progresscircle);
                    progresscircle.setVisibility(View.VISIBLE);
                }
                catch (Exception e) {

                }
            }
        });
	}

	@Override
	public void ProgressBarHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ProgressBar progresscircle = (ProgressBar) findViewById(R.id.progresscircle);
					progresscircle.setVisibility(View.GONE);
				}
				catch (Exception e) {

				}
			}
		});
	}

	@Override
	public void ShowToast(final String toastMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
				}
				catch (Exception e) {

				}
			}
		});
	}

	@Override
	public void TransactionCompleted(String message, int code) {
		isUnderProcess = false;
		ProgressBarHide();
	}

}
