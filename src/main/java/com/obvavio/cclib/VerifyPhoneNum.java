/*
 * Verifies the user's phone number with a one-time PIN and then re-authorises the device. The user
 * picks a country from a spinner filled on a background thread, enters a number, and asks
 * Utils.pinRequested for a PIN; success stores the number in mobileNumber, which the submit button
 * requires. The PIN digits, typed or filled in by the broadcast receiver registered in onResume,
 * are checked against Utils.confidentialPinFromServer. On a match, a worker thread checks the
 * device ID, reloads groups and privacy, schedules connection checks and closes the activity,
 * while progress and toasts are posted to the UI thread.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class VerifyPhoneNum extends AppCompatActivity implements IEventsProgressInd {

    /**
     * Created in onResume and unregistered in onPause, so a receiver exists only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mIntentOtpReceiver = null;
    private int confidentialPinbyClient;
    /**
     * Filled by setCountries on a background thread, with a placeholder at index 0. It stays null
     * until loading finishes, which the Get OTP handler checks.
     */
    private List<Country> countriesList = null;
    /**
     * Holds the dial code and number joined by a hyphen, so dial code D and number N become "D-N".
     * It stays null until a PIN has been requested, which gates the submit button.
     */
    private String mobileNumber = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The background image name falls back to "none", and the theme is applied before
            // setContentView so the layout inflates with it.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            String backgroundImageName = prefs.getString("changephonenumscreenbgimagepref", "none");
            Utils.setThemeMm(this, backgroundImageName, "Dialog");
            setContentView(R.layout.activity_verify_phone_num);
            // Subscribes to events named after the three IEventsProgressInd methods below;
            // onBackPressed and onDestroy remove these registrations.
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

            // Countries load off the UI thread, and setCountries posts the adapter back to it.
            new Thread() {
                @Override
                public void run() {
                    try {
                        setCountries();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }.start();
            // Runs while country loading may still be in progress; the Get OTP handler rejects
            // clicks while countriesList is null.
            attachEvents();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);

        IntentFilter mIntentFilter = new IntentFilter("Otpmessage.intent.MAIN");
        // Set up the OTP message listener
        mIntentOtpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("get_msg");
                try {
                    // A null or non-numeric message throws here and is swallowed below, so it is
                    // ignored.
                    int confidentialPin = Integer.valueOf(message);
                    // Nothing is filled in until a server PIN is known (greater than zero), and a
                    // PIN that differs from it is dropped rather than shown.
                    if (Utils.confidentialPinFromServer > 0) {
                        if (confidentialPin != Utils.confidentialPinFromServer) {
                            return;
                        }
                        Utils.setOtp(findViewById(R.id.lytOtp), confidentialPin);
                    }
                } catch (Exception exception) {
                }
            }
        };
        // Register the listener using the intent filter defined above
        registerReceiver(mIntentOtpReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        // Paired with the registerReceiver call in onResume; the next resume builds a fresh
        // receiver.
        unregisterReceiver(mIntentOtpReceiver);
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);

        // Records when the activity left the foreground as a timestamp string with milliseconds
        // and zone offset.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Drops the three event registrations made in onCreate before the default back handling
        // runs.
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    /**
     * Builds the spinner entries from Country.getCountries with a "Choose your country"
     * placeholder inserted at index 0, so list positions match spinner positions one to one.
     * Entries after the placeholder read as dial code, " - ", then name. Any exception leaves the
     * spinner unfilled.
     */
    private void setCountries() {
        try {
            countriesList = Country.getCountries();
            Country countyForComparison = new Country("XX", "00", "Choose your country");
            countriesList.add(0, countyForComparison);
            List<String> countriesSpinnerList = new ArrayList<>();
            countriesSpinnerList.add(countriesList.get(0).name);
            for (int countryIndex = 1; countryIndex < countriesList.size(); countryIndex++) {
                countriesSpinnerList.add(countriesList.get(countryIndex).dialCode + " - " + countriesList.get(countryIndex).name);
            }
            final ArrayAdapter<String> CountriesDropdownAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countriesSpinnerList);
            CountriesDropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spCountries = (Spinner) findViewById(R.id.spCountries);
            // The adapter must be set on the UI thread, because this method runs on the worker
            // started in onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        spCountries.setAdapter(CountriesDropdownAdapter);
                        spCountries.setSelection(0);
                    } catch (Exception exception) {
                    }
                }
            });

            spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Copies the selected country's dial code into the dial code field with a leading
                // "+", so the placeholder at position 0 shows "+00".
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        EditText dialCode = (EditText) findViewById(R.id.txtDialCode);
                        dialCode.setText("+" + countriesList.get(position).dialCode);
                    } catch (Exception ex) {
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });
        } catch (Exception e) {
        }
    }

    private void attachEvents() {

        // The SMS Retriever is started once per creation, before the buttons are wired.
        startSmsListener();

        View btnGetOtp = findViewById(R.id.btnGetOtp);
        btnGetOtp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Spinner spCountries = (Spinner) findViewById(R.id.spCountries);
                int selectedIndex = spCountries.getSelectedItemPosition();
                // Position 0 is the placeholder, so only a real country at index 1 or above
                // passes.
                if (countriesList == null || selectedIndex <= 0) {
                    ShowToast("Please choose your Country");
                    return;
                }
                EditText mobileNumber = (EditText) findViewById(R.id.mobileNumber);
                String dialCode = countriesList.get(selectedIndex).dialCode;
                String number = mobileNumber.getText().toString();
                // The number is stored only when Utils.pinRequested reports success, so a failed
                // request leaves submit blocked.
                if (Utils.pinRequested(number, dialCode)) {
                    // Qualified with VerifyPhoneNum.this because the local EditText above shadows
                    // the field.
                    VerifyPhoneNum.this.mobileNumber = dialCode + "-" + number;
                    // Moves focus to the first OTP digit and asks the input method to show the
                    // keyboard; failures here are ignored and don't block verification.
                    EditText focusView = (EditText) findViewById(R.id.otpDigit1);
                    if (focusView != null) {
                        try {
                            focusView.requestFocus();
                            InputMethodManager imm = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        View btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mobileNumber == null) {
                    ShowToast("Please get a OTP (One Time PIN)");
                    return;
                }
                String pin = Utils.getEnteredOtp(findViewById(R.id.lytOtp));
                // The empty check is needed because TextUtils.isDigitsOnly returns true for an
                // empty string.
                if (pin.trim().isEmpty() || !TextUtils.isDigitsOnly(pin)) {
                    ShowToast("Please enter PIN");
                } else {
                    confidentialPinbyClient = Integer.valueOf(pin);
                    // A zero or negative server PIN means none was issued, so any entry is
                    // rejected. For example, server PIN 4821 with 4812 entered fails here.
                    if (Utils.confidentialPinFromServer <= 0
                            || confidentialPinbyClient != Utils.confidentialPinFromServer) {
                        ShowToast("Incorrect PIN, please check");
                        return;
                    }
                    ProgressBarShow();
                    // Device checks run on a worker thread, and the finally block hides the
                    // progress indicator on every outcome, including exceptions.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                MyProfile myprofile = MessagesHelper.getMessageInstance().getMyProfile();
                                if (XMPPConnHelper.getXmppConnInstance().checkDeviceID(myprofile)) {
                                    // Falls back to this activity's application context when the
                                    // shared helper has none, before groups are loaded.
                                    if( XMPPConnHelper.getXmppConnInstance().appContext == null) {
                                        XMPPConnHelper.getXmppConnInstance().appContext = VerifyPhoneNum.this.getApplicationContext();
                                    }
                                    XMPPConnHelper.getXmppConnInstance().loadAllMyGroups();
                                    XMPPConnHelper.getXmppConnInstance().restoreUserPrivacy(myprofile);
                                    ShowToast("You are verified on this device, thank you");
                                    // Connection checks are scheduled and run with a one-second
                                    // delay before the activity closes.
                                    int delay1SecForConn = 1;
                                    Utils.scheduleConnectionChecks("VerifyPhoneNum", delay1SecForConn);
                                    Utils.RunConnChkDelayed(delay1SecForConn);
                                    VerifyPhoneNum.this.finish();
                                } else {
                                    ShowToast("Could not authorise NuWay on this device, please contact Customer Support");
                                }
                            } catch (Exception ex) {
                                ShowToast("Could not complete verification, please try again");
                            } finally {
                                ProgressBarHide();
                            }
                        }
                    }.start();
                }
            }
        });

    }

    /**
     * Starts Play services' SMS Retriever; both task callbacks do nothing, so setup continues
     * whether or not it starts.
     */
    private void startSmsListener() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Callable from worker threads because the change is posted with runOnUiThread; a missing
     * progress view is skipped.
     */
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View progresscircle = findViewById(R.id.progresscircle);
                    if (progresscircle != null) {
                        progresscircle.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Mirrors ProgressBarShow but sets the indicator to GONE, so it also frees its layout space.
     */
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View progresscircle = findViewById(R.id.progresscircle);
                    if (progresscircle != null) {
                        progresscircle.setVisibility(View.GONE);
                    }
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Posts to the UI thread so the worker in the submit handler can report results, using the
     * short toast length.
     */
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

}
