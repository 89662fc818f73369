/*
 * A screen for changing the account phone number with a one-time PIN. onCreate starts two worker
 * threads: one fills the country spinner and one stores the device status in Utils.deviceStatus.
 * Get OTP requests a PIN for the chosen dial code and number and, on success, records that number.
 * While the activity is resumed, a broadcast receiver fills the PIN boxes when an incoming code
 * equals the server PIN. Submit checks the device status and the entered PIN, then an AsyncTask
 * updates the profile on the server and in the database and returns to Settings.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChangePhoneNum extends AppCompatActivity implements IEventsProgressInd {

    private BroadcastReceiver mIntentOtpReceiver = null;
    private CustomToolbar toolBar = null;
    /**
     * Index 0 holds the "Choose your country" placeholder, so spinner positions index straight
     * into this list.
     */
    private List<Country> countriesList = null;
    /**
     * Stays null until a PIN request succeeds; Submit refuses to go on while it is null.
     */
    private String mobileNumber = null;
    /**
     * The PIN the user typed, parsed to an int at Submit and compared with
     * Utils.confidentialPinFromServer.
     */
    private int confidentialPinbyClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

            // The background preference becomes the theme name, with "none" when it is unset.
            String backgroundImage = sharedPreferences.getString("changephonenumscreenbgimagepref", "none");

            Utils.setThemeMm(this, backgroundImage, "NoActionBar");

            setContentView(R.layout.activity_change_phone_num);

            toolBar = (CustomToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);

            toolBar.setOnBackPressed(this);

            toolBar.setTitle(R.string.title_activity_change_num);

            Thread setCountriesThrd = new Thread() {
                public void run() {

                    try {
                        setCountries();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            setCountriesThrd.start();

            Thread checkDeviceThrd = new Thread() {
                public void run() {

                    try {
                        // The status is stored in a shared field that the Submit handler reads
                        // later; until it is set, Submit acts on whatever value the field already
                        // holds.
                        Utils.deviceStatus = Utils.checkUserDeviceStatus(MessagesHelper.getMessageInstance().getMyUserName());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            checkDeviceThrd.start();

            attachEvents();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Sets the foreground flag on resume; onPause sets it back to false.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);

        IntentFilter intentFilterNotInForeground = new IntentFilter("Otpmessage.intent.MAIN");

        // A new receiver is built and registered on each resume, and onPause unregisters it, so
        // exactly one is registered while the screen is active.
        mIntentOtpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String otp = intent.getStringExtra("get_msg");

                try {
                    // A missing or non-numeric extra throws here and the broadcast is ignored.
                    int i_otp = Integer.valueOf(otp);

                    // The PIN boxes are filled only when the server has issued a positive PIN and
                    // the incoming code equals it.
                    if (Utils.confidentialPinFromServer > 0 &&
                            i_otp == Utils.confidentialPinFromServer)
                        Utils.setOtp(findViewById(R.id.lytOtp), i_otp);
                } catch (Exception ex) {
                }
            }
        };

        this.registerReceiver(mIntentOtpReceiver, intentFilterNotInForeground);
    }

    @Override
    protected void onPause() {

        this.unregisterReceiver(mIntentOtpReceiver);

        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);

        // Records when the user left the screen, as a string with milliseconds and time zone
        // offset.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");

        Utils.storeLastScreenName(this.getClass().getName());

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back always opens Settings first, and then super closes this screen.
        Intent myIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class);
        startActivity(myIntent);

        super.onBackPressed();
    }

    /**
     * Runs on a worker thread. It puts the placeholder at index 0, labels every other entry as
     * dial code, " - ", name, and sets the adapter through runOnUiThread. For example, an entry
     * with dialCode "44" is labelled "44 - " plus its name, and choosing it puts "+44" in the dial
     * code field.
     */
    private void setCountries() {

        try {

            countriesList = Country.getCountries();

            Country chooseCountry = new Country("XX", "00", "Choose your country");
            // Putting the placeholder first shifts every country up by one, which keeps labels,
            // spinner positions and list indices aligned.
            countriesList.add(0, chooseCountry);

            List<String> labels = new ArrayList<String>();

            labels.add(countriesList.get(0).name);

            for (int i = 1; i < countriesList.size(); i++) {
                labels.add(countriesList.get(i).dialCode + " - " + countriesList.get(i).name);
            }

            ArrayAdapter<String> CountriesDropdownAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels);

            CountriesDropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spCountries = (Spinner) findViewById(R.id.spCountries);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        spCountries.setAdapter(CountriesDropdownAdapter);
                        // Selecting index 0 starts the form on the placeholder, which the Get OTP
                        // handler rejects.
                        spCountries.setSelection(0);
                    } catch (Exception ex1) {
                    }
                }
            });

            spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    try {

                        EditText dialCode = (EditText) findViewById(R.id.txtDialCode);

                        // Selecting the placeholder writes "+00" into the dial code field.
                        dialCode.setText("+" + countriesList.get(position).dialCode);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (Exception ex) {
        }
    }

    private void attachEvents() {

        findViewById(R.id.btnGetOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Spinner spCountries = (Spinner) findViewById(R.id.spCountries);

                int selPos = spCountries.getSelectedItemPosition();

                // Position 0 is the placeholder, so no country has been chosen yet.
                if (selPos == 0) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please choose your Country");
                    return;
                }

                EditText txtMobileNo = (EditText) findViewById(R.id.mobileNumber);

                String dialCode = countriesList.get(selPos).dialCode;
                String mobileNo = txtMobileNo.getText().toString();

                // Utils.pinRequested requests the PIN; only when it returns true is the number
                // stored, as dial code, "-", number. For example, "44" and "12345" give
                // "44-12345".
                if (Utils.pinRequested(mobileNo, dialCode)) {
                    mobileNumber = dialCode + "-" + mobileNo;

                    EditText txtOtpDigit1 = (EditText) findViewById(R.id.otpDigit1);

                    if (txtOtpDigit1 != null) {

                        try {
                            // Moves focus to the first PIN box so the code can be typed at once.
                            txtOtpDigit1.requestFocus();

                            InputMethodManager imm = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.showSoftInput(txtMobileNo, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // -1: unknown, 2: inactive, 1: active
                switch (Utils.deviceStatus) {

                    // Any status other than -1, 2 or 1 matches no case, so the tap does nothing.
                    case -1:
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Unable to determine if this is the registered Device for your ID. Please try in a while");
                        break;

                    case 2:
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("You have registered NuWay on another device. This device is not active anymore.");
                        break;

                    case 1:

                        // A PIN is useless without a requested number, so Submit first requires a
                        // successful Get OTP.
                        if (mobileNumber == null) {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please get a OTP (One Time PIN)");
                            return;
                        }

                        String strPin = Utils.getEnteredOtp(findViewById(R.id.lytOtp));

                        // Rejects an empty or non-digit entry before the integer parse.
                        if (strPin.trim().isEmpty() || (!TextUtils.isDigitsOnly(strPin))) {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please enter PIN");
                            return;
                        }

                        confidentialPinbyClient = Integer.valueOf(strPin);

                        // The entered PIN must equal the server PIN, and a server PIN of zero or
                        // less is always refused.
                        if (Utils.confidentialPinFromServer <= 0 ||
                                confidentialPinbyClient != Utils.confidentialPinFromServer) {

                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Incorrect PIN, please check");
                            return;
                        }

                        ProgressBarShow();

                        // The number sent on is the one stored at Get OTP time, not whatever is in
                        // the field now.
                        ChangePhoneNumber updateNewPhoneNoverifyPin = new ChangePhoneNumber(mobileNumber);
                        updateNewPhoneNoverifyPin.execute();

                        break;
                }
            }
        });
    }

    /**
     * Marshals to the UI thread so the background task and other callers can use it.
     */
    @Override
    public void ProgressBarShow() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    toolBar.showProgressBar();
                } catch (Exception ex) {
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
                    toolBar.hideProgressBar();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Posts the toast on the UI thread with the short duration.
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

    /**
     * Carries the new number into the background step. The profile is updated on the server first
     * and written to the local database only if that returns true, and the result decides the
     * toast.
     */
    private class ChangePhoneNumber extends AsyncTask<Void, Void, Boolean> {

        String newPhoneNumber = null;

        public ChangePhoneNumber(String phNumber) {

            newPhoneNumber = phNumber;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The number is set on a new MyProfile that copy fills from the current profile, not
            // on the object returned by getMyProfile.
            MyProfile myProfile = new MyProfile();

            myProfile.copy(MessagesHelper.getMessageInstance().getMyProfile());
            myProfile.phoneNumber = newPhoneNumber;

            // The flags and ACTION_PRIVACY_CHANGED are passed as they are to the profile update
            // call.
            boolean isUpdated = XMPPConnHelper.getXmppConnInstance().updateUserProfile(myProfile, false, true, MyProfile.ACTION_PRIVACY_CHANGED);

            if (isUpdated)
                DbHelper.getDbHelperInstance().changePhoneNumber(myProfile);

            return isUpdated;
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {

            super.onPostExecute(isUpdated);

            ProgressBarHide();

            if (isUpdated) {

                ShowToast("Your phone number is changed");
            } else {

                ShowToast("Encountered an issue while changing number, please try again");
            }

            // Returns to Settings through onBackPressed, whether the change worked or not.
            onBackPressed();
        }
    }
}
