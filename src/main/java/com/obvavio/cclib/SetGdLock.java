/*
 * Runs a dialog-styled screen that sets, changes or resets a numeric PIN stored together with up
 * to two chosen contacts, with the mode taken from the INVOKE_MODE extra. onCreate loads the
 * stored comma-separated record and adjusts which sections show. A worker thread then fills the
 * contact pickers through setDropdowns and afterwards posts attachEvents to the main thread, so
 * handlers are wired only once the lists exist. In set or change mode the user picks contacts from
 * spinners and, if a PIN exists, must type it. In reset mode the user taps a stored contact,
 * requests an OTP to that contact's number and must enter the matching code, which a broadcast
 * receiver active between onResume and onPause can fill in.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Set/Reset passcode
 */

public class SetGdLock extends AppCompatActivity implements IEventsProgressInd {
    /**
     * Replaced with a new receiver in each onResume and unregistered in onPause, so registration
     * follows the resumed state.
     */
    private BroadcastReceiver mIntentOtpReceiver = null;

    /**
     * Extra key read in onCreate; the lblResetPin handler also uses it to relaunch this screen
     * with INVOKE_MODE_RESET.
     */
    public static final String INVOKE_MODE = "inmod";
    public static final int INVOKE_MODE_SET = 1;
    public static final int INVOKE_MODE_CHANGE = 2;
    public static final int INVOKE_MODE_RESET = 3;

    /**
     * Default kept when the extras bundle exists but lacks INVOKE_MODE, so such launches open in
     * reset mode.
     */
    private int invokeMode = INVOKE_MODE_RESET;
    /**
     * Stays null until Get OTP is tapped and then holds the selected contact's phone with
     * non-digits removed; in reset mode the submit handler refuses to save while it is null.
     */
    private String mobileNumber = null;
    /**
     * User names of the contacts shown in the pickers, in the same order; spinner position p maps
     * to index p - 1 because position 0 holds the placeholder.
     */
    private List<String> aContacts = null;
    /**
     * PIN from the stored record; 0 means no PIN is stored, which hides the previous-PIN inputs
     * and skips their check on submit.
     */
    private int currPin = 0;
    /**
     * Loaded from the record, "" when absent; in set or change mode submit overwrites them from
     * the spinners (secondary may become null), while in reset mode they are saved back unchanged.
     */
    private String primaryContactUserName = null;
    private String secondaryContactUserName = null;
    /**
     * Contacts whose user name matches the stored one, found in setDropdowns; null when the stored
     * contact is not in the current list.
     */
    private MyContact primaryContact = null;
    private MyContact secondaryContact = null;

    /**
     * Hold the user name of the contact tapped for OTP; the two card handlers keep at most one of
     * these non-null.
     */
    private String primaryContactSelectedForOtp = null;
    private String secondaryContactSelectedForOtp = null;

    /**
     * OTP typed by the user in reset mode, compared against Utils.confidentialPinFromServer.
     */
    private int confidentialPinbyClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            Utils.setThemeMm(this, "smokywhite", "Dialog");
            setContentView(R.layout.activity_gdlock_pin);

            // Subscribes this activity under the same names as its ShowToast, ProgressBarShow and
            // ProgressBarHide methods; onBackPressed and onDestroy remove the subscriptions.
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

            // The mobile number on this screen comes only from a stored contact, so country and
            // dial-code inputs are hidden.
            findViewById(R.id.lytCountry).setVisibility(View.GONE);
            findViewById(R.id.lblMobileNum).setVisibility(View.GONE);
            findViewById(R.id.txtDialCode).setVisibility(View.GONE);

            Intent i = getIntent();
            Bundle extras = i.getExtras();
            // With extras present, a missing INVOKE_MODE keeps the reset default.
            if (extras != null) {
                invokeMode = extras.getInt(INVOKE_MODE, invokeMode);
            } else {
                // The stored record is read further down, so currPin is still its initial 0 here
                // and this branch picks INVOKE_MODE_SET.
                if (currPin < 1) {
                    invokeMode = INVOKE_MODE_SET;
                } else {
                    invokeMode = INVOKE_MODE_CHANGE;
                }
            }


            // Record format is "pin,primaryUser,secondaryUser"; for example "1234,userA" gives
            // currPin 1234, primary "userA" and secondary "". A null record leaves currPin at 0.
            String szGdLockInfo = DbHelper.getDbHelperInstance().getGdLockInfo();
            if (szGdLockInfo != null) {
                String szGdLockInfoTokens[] = szGdLockInfo.split(",");
                currPin = Integer.valueOf(szGdLockInfoTokens[0]);
                // Empty strings rather than null let setDropdowns call equalsIgnoreCase on these
                // names without a null check.
                primaryContactUserName = (szGdLockInfoTokens.length > 1 ? szGdLockInfoTokens[1] : "");
                secondaryContactUserName = (szGdLockInfoTokens.length > 2 ? szGdLockInfoTokens[2] : "");
            } else {
                primaryContactUserName = "";
                secondaryContactUserName = "";
            }

            if (invokeMode == INVOKE_MODE_CHANGE || invokeMode == INVOKE_MODE_SET) {
                // With no stored PIN there is nothing to confirm or reset, so the reset link and
                // previous-PIN inputs are hidden.
                if (currPin == 0) {
                    findViewById(R.id.lblResetPin).setVisibility(View.GONE);
                    findViewById(R.id.tigdlockprevpin).setVisibility(View.GONE);
                    findViewById(R.id.txtgdlockprevpin).setVisibility(View.GONE);
                }
                // Set and change modes pick contacts via spinners and use no phone number section.
                findViewById(R.id.lytmobilenumbersection).setVisibility(View.GONE);
            } else {
                if (invokeMode == INVOKE_MODE_RESET) {
                    setUiForResetMode();
                }
            }

            // Contact loading runs off the main thread. setDropdowns queues its UI work with
            // runOnUiThread, and the Handler post here lands behind it on the same main looper, so
            // attachEvents runs after the adapters and reset cards are in place.
            new Thread() {
                public void run() {
                    try {
                        setDropdowns();
                        final Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                attachEvents();
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
        // The receiver expects the OTP as a numeric string in the "get_msg" extra of this action.
        IntentFilter filter = new IntentFilter("Otpmessage.intent.MAIN");
        mIntentOtpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message;
                message = intent.getStringExtra("get_msg");
                try {
                    // Null or non-numeric text throws and is ignored; the code fills the OTP boxes
                    // only when it equals the server-issued OTP, which must be positive.
                    int otpfromintent = Integer.valueOf(message);
                    if (Utils.confidentialPinFromServer > 0 && otpfromintent == Utils.confidentialPinFromServer) {
                        View view = findViewById(R.id.lytOtp);
                        Utils.setOtp(view, otpfromintent);
                    }
                } catch (Exception ex) {
                }
            }
        };
        registerReceiver(mIntentOtpReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(mIntentOtpReceiver);
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        // Records when the app left the foreground as a timestamp string with milliseconds and
        // zone offset.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Drops the three event subscriptions before leaving; onDestroy repeats this so exits
        // through finish() also unsubscribe.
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
     * Builds the contact list and then either the reset-mode cards or the two spinners. Only
     * contacts with contactType 1 and a phone are kept; each appears in both spinners after a
     * placeholder, and its user name goes into aContacts. It runs on the worker thread, so view
     * changes are posted with runOnUiThread.
     */
    private void setDropdowns() {
        try {
            aContacts = new ArrayList<>();

            // Indices into aContacts of the stored primary and secondary contacts; they stay 0
            // when nothing matches, which is why a null primaryContact, not the index, decides the
            // spinner default.
            int iContactsSpinnerPrimDefault = 0;
            int iContactsSpinnerSecDefault = 0;
            int iContactsSpinnerRunning = 0;

            final List<String> ContactsPriDropdownItems = new ArrayList<String>();
            final List<String> ContactsSecDropdownItems = new ArrayList<String>();

            ContactsPriDropdownItems.add("<Select primary contact>");
            ContactsSecDropdownItems.add("<Select second contact>");

            List<MyContact> aMyContactsforMainScreen = MessagesHelper.getMessageInstance().getContactsInfoMainScreen();

            for (MyContact objMyContact : aMyContactsforMainScreen) {

                // only individual contacts
                if (objMyContact.contactType != 1) {
                    continue;
                }

                if (objMyContact.phone == null) {
                    continue;
                }

                // Keeps aContacts aligned with the dropdown items: item i + 1 is the contact at
                // aContacts index i.
                aContacts.add(objMyContact.userName);

                ContactsPriDropdownItems.add(objMyContact.displayName);
                ContactsSecDropdownItems.add(objMyContact.displayName);

                // Matching ignores case, and if several contacts match the last one wins. Example:
                // accepted contacts userA and userB with stored primary "userb" give
                // primaryContact userB and index 1.
                if (primaryContactUserName.equalsIgnoreCase(objMyContact.userName)) {
                    primaryContact = objMyContact;
                    iContactsSpinnerPrimDefault = iContactsSpinnerRunning;
                }

                if (secondaryContactUserName.equalsIgnoreCase(objMyContact.userName)) {
                    secondaryContact = objMyContact;
                    iContactsSpinnerSecDefault = iContactsSpinnerRunning;
                }

                // Counts only accepted contacts, so skipped group or phoneless entries do not
                // shift the indices.
                ++iContactsSpinnerRunning;
            }

            // Reset mode shows the stored contacts as tappable cards instead of spinners.
            if (invokeMode == INVOKE_MODE_RESET) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                final CardView cvPrimary = findViewById(R.id.cvContactPrimary);
                final TextView txtViewPrimary = (TextView) findViewById(R.id.lblContactPrimary);
                final TextView txtViewSecondary = (TextView) findViewById(R.id.lblContactSecondary);

                // A trusted contact no longer among my contacts is not offered.
                if (primaryContact != null) {
                txtViewPrimary.setVisibility(View.VISIBLE);
                txtViewPrimary.setText(primaryContact.displayName);

                // Tapping toggles this contact as the OTP target: selecting fills the disabled
                // mobile number field with its phone, highlights it blue and deselects the
                // secondary card; tapping again clears the field and the selection.
                cvPrimary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText txtMobileNumber = (EditText) findViewById(R.id.mobileNumber);

                        // Null means not selected; the stored value is the user name, while the
                        // phone used by Get OTP comes from primaryContact.
                        if (primaryContactSelectedForOtp == null) {
                            primaryContactSelectedForOtp = primaryContactUserName;
                            txtViewPrimary.setBackgroundColor(androidx.core.content.ContextCompat.getColor(SetGdLock.this, R.color.blue));
                            txtMobileNumber.setText(primaryContact.phone);

                            secondaryContactSelectedForOtp = null;
                            txtViewSecondary.setBackgroundColor(ContextCompat.getColor(SetGdLock.this, R.color.colorWhite));

                        } else {
                            txtMobileNumber.setText("");
                            primaryContactSelectedForOtp = null;
                            txtViewPrimary.setBackgroundColor(androidx.core.content.ContextCompat.getColor(SetGdLock.this, R.color.colorWhite));

                        }
                    }
                });
                }
                if (secondaryContact != null) {
                txtViewSecondary.setVisibility(View.VISIBLE);
                txtViewSecondary.setText(secondaryContact.displayName);

                final CardView cvSecondary = findViewById(R.id.cvContactSecondary);
                // Mirrors the primary card handler with roles swapped, so at most one card is
                // selected at a time.
                cvSecondary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView txtMobileNumber = (TextView) findViewById(R.id.mobileNumber);

                        if (secondaryContactSelectedForOtp == null) {
                            secondaryContactSelectedForOtp = secondaryContactUserName;
                            txtViewSecondary.setBackgroundColor(androidx.core.content.ContextCompat.getColor(SetGdLock.this, R.color.blue));
                            txtMobileNumber.setText(secondaryContact.phone);

                            primaryContactSelectedForOtp = null;
                            txtViewPrimary.setBackgroundColor(ContextCompat.getColor(SetGdLock.this, R.color.colorWhite));
                        } else {
                            txtMobileNumber.setText("");
                            secondaryContactSelectedForOtp = null;
                            txtViewSecondary.setBackgroundColor(ContextCompat.getColor(SetGdLock.this, R.color.colorWhite));
                        }
                    }
                });
                }

                        } catch (Exception ex) {
                        }
                    }
                });
            } else {
                final Spinner spContactPrimary = (Spinner) findViewById(R.id.spContactPrimary);
                final Spinner spContactSecondary = (Spinner) findViewById(R.id.spContactSecondary);

                // Adds 1 for the placeholder row; a stored secondary at aContacts index 1 selects
                // position 2, and no match selects the placeholder at 0.
                final int primaryContactDefault = (primaryContact != null) ? (1 + iContactsSpinnerPrimDefault) : 0;
                final int secondaryContactDefault = (secondaryContact != null) ? (1 + iContactsSpinnerSecDefault) : 0;

                final ArrayAdapter ContactsPriDropdownAdapter = new ArrayAdapter(SetGdLock.this, R.layout.spinner_layout_smaller_font_lalign, ContactsPriDropdownItems);
                ContactsPriDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

                final ArrayAdapter ContactsSecDropdownAdapter = new ArrayAdapter(SetGdLock.this, R.layout.spinner_layout_smaller_font_lalign, ContactsSecDropdownItems);
                ContactsSecDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

                // Adapters are built on the worker, but attaching them and setting the selection
                // happens on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            spContactPrimary.setAdapter(ContactsPriDropdownAdapter);
                            spContactPrimary.setSelection(primaryContactDefault);

                            spContactSecondary.setAdapter(ContactsSecDropdownAdapter);
                            spContactSecondary.setSelection(secondaryContactDefault);

                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Wires every click handler and the confirm-PIN watcher. It runs on the main thread after the
     * work posted by setDropdowns, and the submit handler relies on the aContacts list, spinners
     * or OTP selection that setDropdowns prepared.
     */
    private void attachEvents() {
        findViewById(R.id.imgResetPinDesc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the reset explanation text in a separate ShowToolTip activity through the
                // "freetext" extra.
                String tooltip = getResources().getString(R.string.lblResetGdLockPinNote);
                Intent tooltipIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, com.obvavio.cclib.ShowToolTip.class);
                tooltipIntent.putExtra("freetext", tooltip);
                startActivity(tooltipIntent);
            }
        });

        final View btnGetOtp = findViewById(R.id.btnGetOtp);
        btnGetOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One contact card must be selected before an OTP can be requested.
                if (primaryContactSelectedForOtp == null && secondaryContactSelectedForOtp == null) {
                    ShowToast(getResources().getString(R.string.lblSelectContactsToGetOtp));
                    return;
                }

                String destinationMobileNo;
                if (primaryContactSelectedForOtp != null) {
                    // Keeps digits only, so "+12 345-678" becomes "12345678".
                    destinationMobileNo = primaryContact.phone.replaceAll("[^\\d]", "");
                } else {
                    destinationMobileNo = secondaryContact.phone.replaceAll("[^\\d]", "");
                }

                // Set regardless of what pinRequested returns; the submit handler only checks that
                // it is non-null.
                mobileNumber = destinationMobileNo;

                EditText mobileNwidget = (EditText) findViewById(R.id.mobileNumber);

                // When pinRequested reports true, focus moves to the first OTP box and the soft
                // keyboard is asked to show.
                if (Utils.pinRequested(destinationMobileNo, null)) {
                    final EditText otpDigit1 = (EditText) findViewById(R.id.otpDigit1);
                    if (otpDigit1 != null) {
                        try {
                            otpDigit1.requestFocus();
                            InputMethodManager imm = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otpDigit1, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        View lblResetPinObj = findViewById(R.id.lblResetPin);
        // In reset mode the link is hidden; otherwise it relaunches this activity in reset mode
        // and finishes the current one so only the reset screen remains.
        if (invokeMode == INVOKE_MODE_RESET) {
            lblResetPinObj.setVisibility(View.GONE);
        } else {
            lblResetPinObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, com.obvavio.cclib.SetGdLock.class);
                    intent.putExtra(INVOKE_MODE, INVOKE_MODE_RESET);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // Colours the confirmation while it is typed; see getTextWatcherConfirmPIN.
        EditText txtgdlockpinconfirm = (EditText) findViewById(R.id.txtgdlockpinconfirm);
        txtgdlockpinconfirm.addTextChangedListener(getTextWatcherConfirmPIN());


        View closeView = findViewById(R.id.imgCloseView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final View setButton = findViewById(R.id.btnSubmit);

        // Submit checks in order: mode-specific checks, then the new PIN and its confirmation,
        // then saves; each failed check shows a toast and returns without saving.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (invokeMode == INVOKE_MODE_CHANGE || invokeMode == INVOKE_MODE_SET) {
                    // The existing PIN is asked for only when one is stored; the comparison is
                    // numeric, so "01234" matches a stored 1234.
                    if (currPin > 0) {
                        EditText txtgdlockprevpin = (EditText) findViewById(R.id.txtgdlockprevpin);
                        String szPrevPin = txtgdlockprevpin.getText().toString();

                        if (szPrevPin.trim().length() < 1 || !TextUtils.isDigitsOnly(szPrevPin)) {
                            ShowToast("Please enter existing PIN");
                            return;
                        }

                        int previousPin = Integer.valueOf(szPrevPin);

                        if (previousPin != currPin) {
                            ShowToast("Existing PIN entered is incorrect");
                            return;
                        }
                    }

                    Spinner spContactPrimary = (Spinner) findViewById(R.id.spContactPrimary);
                    int iContactPrim = spContactPrimary.getSelectedItemPosition();

                    // Position 0 is the placeholder, so a primary contact is required while the
                    // secondary is optional.
                    if (iContactPrim == 0) {
                        ShowToast("Select the primary contact who will receive OTP if you forget your PIN");
                        return;
                    }

                    Spinner spContactSecondary = (Spinner) findViewById(R.id.spContactSecondary);
                    int iContactSec = spContactSecondary.getSelectedItemPosition();

                    // Translates spinner positions to user names through aContacts; a secondary
                    // left at position 0 saves null.
                    primaryContactUserName = aContacts.get(iContactPrim - 1);
                    secondaryContactUserName = (iContactSec > 0 ? aContacts.get(iContactSec - 1) : null);
                } else {
                    // Reset mode keeps the loaded contact names and instead requires an OTP: Get
                    // OTP must have been tapped and the typed code must equal the positive
                    // server-issued value.
                    if (invokeMode == INVOKE_MODE_RESET) {
                        if (mobileNumber == null) {
                            ShowToast("Please get a OTP (One Time PIN)");
                            return;
                        }


                        View lytOtp = findViewById(R.id.lytOtp);
                        String enteredOtp = Utils.getEnteredOtp(lytOtp);

                        if (enteredOtp.trim().isEmpty() || !TextUtils.isDigitsOnly(enteredOtp)) {
                            ShowToast("Please enter OTP");
                            return;
                        }

                        confidentialPinbyClient = Integer.valueOf(enteredOtp);
                        if (Utils.confidentialPinFromServer <= 0 || (confidentialPinbyClient != Utils.confidentialPinFromServer)) {
                            ShowToast("Incorrect OTP, please check");
                            return;
                        }
                    }
                }

                EditText txtgdlockpin = (EditText) findViewById(R.id.txtgdlockpin);
                final String gdlock = txtgdlockpin.getText().toString();

                if (gdlock.trim().isEmpty() || !TextUtils.isDigitsOnly(gdlock)) {
                    ShowToast("Please enter PIN");
                    return;
                }

                EditText txtgdlockpinconfirm = (EditText) findViewById(R.id.txtgdlockpinconfirm);
                String gdlockconfirm = txtgdlockpinconfirm.getText().toString();

                if (gdlockconfirm.trim().isEmpty() || !TextUtils.isDigitsOnly(gdlockconfirm)) {
                    ShowToast("Please confirm PIN");
                    return;
                }

                // Both strings are digits only, so this case-insensitive compare acts as an exact
                // match.
                if (!gdlock.equalsIgnoreCase(gdlockconfirm)) {
                    ShowToast("PIN entered does not match. Please check.");
                    return;
                }

                // Rejects all-zero PINs such as "0000", since 0 is the value that means no PIN is
                // stored.
                if (Integer.valueOf(gdlock) < 1) {
                    ShowToast("Enter a PIN that is greater than Zero");
                    return;
                }

                // ProgressBarHide in the finally block hides this again after success, failure or
                // an exception.
                ProgressBarShow();

                new Thread() {
                    public void run() {
                        try {
                            // On success the new PIN is also stored in MessagesHelper gdLock and
                            // the screen closes; ShowToast called from this worker is posted to
                            // the UI thread.
                            if (DbHelper.getDbHelperInstance().updateGdLockInfo(primaryContactUserName, secondaryContactUserName, Integer.valueOf(gdlock))) {
                                ShowToast("Your PIN is set. You can lock your conversations now.");
                                MessagesHelper.getMessageInstance().gdLock = Integer.valueOf(gdlock);
                                finish();
                            } else {
                                ShowToast("Could not set up your PIN, please try again");
                            }
                        } catch (Exception ex) {
                        } finally {
                            ProgressBarHide();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Called from onCreate in reset mode before contacts load. Replaces the note with the OTP
     * instruction, hides the spinners and previous-PIN inputs, sets the mobile section's top
     * margin to 5 pixels, and disables the number field so it changes only through card taps.
     */
    private void setUiForResetMode() {
        ((TextView) findViewById(R.id.lblSetGdLockNote)).setText(getResources().getString(R.string.lblSelectContactsToGetOtp));

        findViewById(R.id.spContactPrimary).setVisibility(View.GONE);
        findViewById(R.id.spContactSecondary).setVisibility(View.GONE);

        View lytmobilenumbersection = findViewById(R.id.lytmobilenumbersection);
        if (lytmobilenumbersection != null) {
            ViewGroup.MarginLayoutParams mobileNsectionLayout = (ViewGroup.MarginLayoutParams) lytmobilenumbersection.getLayoutParams();
            mobileNsectionLayout.topMargin = 5;
            lytmobilenumbersection.setLayoutParams(mobileNsectionLayout);
        }

        View mobileNumberView = findViewById(R.id.mobileNumber);
        mobileNumberView.setEnabled(false);

        View gdlockprevpinlbl = findViewById(R.id.tigdlockprevpin);
        if (gdlockprevpinlbl != null) {
            gdlockprevpinlbl.setVisibility(View.GONE);
        }

        View gdlockprevpin = findViewById(R.id.txtgdlockprevpin);
        if (gdlockprevpin != null) {
            gdlockprevpin.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the confirmation typed so far with the same-length prefix of the new PIN: white
     * when they match, red otherwise. With PIN "1234", "12" is white and "13" is red; "12345" is
     * compared to "1234" and turns red. An empty confirmation keeps its current colour.
     */
    private TextWatcher getTextWatcherConfirmPIN() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                try {
                    final EditText txtgdlockpin = (EditText) findViewById(R.id.txtgdlockpin);
                    final EditText txtgdlockpinconfirm = (EditText) findViewById(R.id.txtgdlockpinconfirm);
                    int lenC = cs.toString().length();

                    if (lenC > 0) {
                        String szPin = txtgdlockpin.getText().toString();
                        szPin = szPin.substring(0, Math.min(lenC, szPin.length()));

                        if (cs.toString().equalsIgnoreCase(szPin)) {
                            txtgdlockpinconfirm.setTextColor(ContextCompat.getColor(SetGdLock.this, R.color.white));
                        } else {
                            txtgdlockpinconfirm.setTextColor(ContextCompat.getColor(SetGdLock.this, R.color.red));
                        }
                    }
                } catch (Exception ex) {
                }
            }


            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        };
    }

    /**
     * These three callbacks post to the UI thread, so callers on any thread, such as the save
     * worker, can use them; the toast uses Utils.ShowToast with the short duration.
     */
    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    findViewById(R.id.progresscircle).setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    findViewById(R.id.progresscircle).setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
