/*
 * Runs phone-number registration as an activity with two pages in a ViewFlipper: the first
 * verifies a one-time PIN, the second collects a name, an email and an optional profile picture.
 * Startup loads the country list on a worker thread, then restores any saved PIN state from the
 * default SharedPreferences into static fields on Utils. onNext checks the entered PIN against
 * that stored value, and activateUser looks the number up to decide between an existing and a new
 * account. createUser then saves the profile, logs in, starts services and opens the launcher.
 * Most network and database work runs on plain threads, and results return to views through
 * runOnUiThread.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RegScreenViewPager extends AppCompatActivity implements IEventsProgressInd, InstallReferrerStateListener{

    /**
     * Child index in the ViewFlipper of the second page, which holds the name, email and picture
     * fields; index 0 is the OTP page added first in onCreate.
     */
    private static int REGNSCR_PART_TWO = 0X00000001;
    private ViewFlipper vf;
    private MenuItem mnuActivation = null;
    private BroadcastReceiver mIntentOtpReceiver = null;
    private String mobileNumber;
    private CustomToolbar toolbar;
    /**
     * isUnderProcessing blocks a second onNext or createUser run while one is in flight, and every
     * early exit must reset it. isNewUser is set by activateUser and decides whether
     * setUserProfile rebuilds the user name.
     */
    private boolean isUnderProcessing = false, isNewUser = false, profilePicDeleteInitiated = false, profilePicChanged = false;
    /**
     * userCreationStatus is written by the createUser worker thread and read on the UI thread: -1
     * means the profile update failed, 0 success, -2 the local insert failed.
     * confidentialPinbyClient holds the PIN typed by the user.
     */
    private int userCreationStatus = 0, confidentialPinbyClient;
    /**
     * USER_STATUS_UNKNOWN is what activateUser returns when the contact search yields null. The
     * request codes tie startActivityForResult and permission requests to their result callbacks.
     */
    private static final int USER_STATUS_UNKNOWN = 400, CAMERA_REQUEST=1439, PROFILE_PIC_REQUEST=1051, CAMERA_PERMISSION_CODE=5948;
    /**
     * Returned by activateUser and compared in onNext; any other value, such as the default 0,
     * leads to no page change.
     */
    public static final int USER_EXISTING=1, USER_NEW=2;
    /**
     * Action of the broadcast that onResume listens for to fill the PIN automatically.
     */
    public static final String OTP_INTENT="Otpmessage.intent.MAIN";
    private MyProfile myProfile = null;
    private MyContact myContact = null;
    /**
     * Picture chosen from the gallery, taken with the camera or restored from the server. It is
     * written on worker threads and read on the UI thread and by setUserProfile and
     * saveProfilePic.
     */
    private Drawable profilePicDrawable= null;
    /**
     * Index 0 always holds the "Choose your country" placeholder, so a spinner position maps
     * directly to a list index and position 0 means no choice.
     */
    private List<Country> countriesList = null;
    /**
     * Set by startCamera and read back in onActivityResult, so both must survive until the camera
     * returns.
     */
    private Uri uriProfilePic;
    private File profilePicFile;
    private InstallReferrerClient mReferrerClient;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The shared connection helper keeps its own context; later calls use it for preferences,
        // system services and permission checks, so it is filled before anything else.
        if(XMPPConnHelper.getXmppConnInstance().appContext == null){
            XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
        }
        boolean allPermissionsOK = false;
        // Before API 21 vector drawables cannot be loaded from resources without this compat
        // switch, and it has to be set before super.onCreate inflates anything.
        if(Build.VERSION.SDK_INT < 21)
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        try
        {
            // The theme is applied before setContentView so the inflated layout picks it up.
            Utils.setThemeMm(this, "smokywhite", "NoActionBar");
            setContentView(R.layout.registrationscreen_viewpager);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitle("Registration");
            vf = findViewById(R.id.vfShowRegnScreens);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both pages are inflated up front and added in order, which fixes the OTP page at
            // index 0 and the profile page at index 1.
            final View regnScreenFirst = inflater.inflate(R.layout.regnscreen_partone_fragment_layout, null);
            final View regnScreenSecond = inflater.inflate(R.layout.regnscreen_parttwo_fragment_layout, null);
            vf.addView(regnScreenFirst);
            vf.addView(regnScreenSecond);
            myProfile = new MyProfile();
            // Countries are fetched off the main thread; setCurrentInfo and setEvents run only
            // after that, because setCurrentInfo searches countriesList for the saved dial code.
            Thread splashScreenWork = new Thread(){
                public void run()
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    try {
                        setCountries();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    setCurrentInfo();
                                    setEvents();
                                }catch (Exception ignore){

                                }
                            }
                        });
                    }catch (Exception ignore){

                    }
                }
            };
            splashScreenWork.start();
            // On API 23 and later the runtime permissions are checked first; a missing one
            // triggers a request with code 1232, whose result handler starts the same background
            // connect.
            if(Build.VERSION.SDK_INT >= 23)
            {
                String[] requiredPermissions = new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE};
                allPermissionsOK = Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, requiredPermissions);
                if(!allPermissionsOK){
                    Utils.askForPermissions(this, requiredPermissions, 1232, getResources().getString(R.string.lbl_app_permissions));
                }

            }
            else {
                allPermissionsOK = true;
            }
            if(allPermissionsOK) {
                // With permissions already granted, the device ID is read and the chat server
                // connection opened in the background, so onNext later finds Utils.deviceID set.
                Thread processInBackground = new Thread() {
                    public void run()
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        try {
                            Utils.getDeviceIMEI();
                            XMPPConnHelper.getXmppConnInstance().connectToChatServer();
                        }catch (Exception ignore){}
                    }
                };
                processInBackground.start();
            }
            // Posted to the second page so it runs after that view is attached. Below API 21 a
            // raster icon needs explicit 40 by 40 bounds, because setCompoundDrawables draws
            // nothing without bounds; later versions use vector icons sized by their intrinsic
            // bounds.
            regnScreenSecond.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        Resources resources = getResources();
                        EditText et = regnScreenSecond.findViewById(R.id.displayName);
                        if(Build.VERSION.SDK_INT < 21)
                        {
                            Drawable drDisplayName = resources.getDrawable(R.drawable.profile_pic_new_pre_lp);
                            drDisplayName.setBounds(0, 0, 40, 40);
                            et.setCompoundDrawables(drDisplayName, null, null, null);
                        }
                        else
                        {
                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                        }
                        EditText emailID = regnScreenSecond.findViewById(R.id.email);
                        if(Build.VERSION.SDK_INT < 21)
                        {
                            Drawable drEmail = resources.getDrawable(R.drawable.ic_email_dark);
                            drEmail.setBounds(0, 0, 40, 40);
                            emailID.setCompoundDrawables(drEmail, null, null, null);
                        }
                        else
                        {
                            emailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white_24dp, 0, 0, 0);
                        }
                    }catch (Exception ignore){}
                }

            });
        }
        catch (Exception ignore)
        {
            // Any failure while building the screen ends the whole process instead of leaving a
            // half-built registration page.
            System.exit(-1);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering for the "ShowToast" event here and removing it in onPause limits toasts from
        // the event handler to while the screen is visible.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IntentFilter ittF = new IntentFilter(OTP_INTENT);
        // A new receiver is created on each resume and unregistered in onPause, so exactly one is
        // registered at a time.
        mIntentOtpReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String OTP = intent.getStringExtra("get_msg");
                int gotPin = 0;
                try
                {
                    // Integer.valueOf throws on a missing or non-numeric extra, and the empty
                    // catch drops such a message. The PIN is filled in and submitted only when a
                    // server PIN exists (greater than 0) and the two match; for example, "4821"
                    // against a stored 4821 advances, while 4820 is ignored silently.
                    gotPin = Integer.valueOf(OTP);
                    if(Utils.confidentialPinFromServer > 0)
                    {
                        if(gotPin == Utils.confidentialPinFromServer)
                        {
                            Utils.setOtp(findViewById(R.id.lytOtp), gotPin);
                            triggerOnNext();
                        }
                    }
                }
                catch (Exception ignore)
                {
                }
            }
        };
        registerReceiver(mIntentOtpReceiver, ittF);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with registerReceiver in onResume; the receiver field always holds the one
        // registered there.
        unregisterReceiver(mIntentOtpReceiver);
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        // Records this class as the last shown screen on every pause.
        Utils.storeLastScreenName(this.getClass().getName());
    }

    @Override
    protected void onDestroy()
    {
        // The install referrer connection opened in setCountries is closed here; a failure while
        // closing is ignored so super.onDestroy still runs.
        if(mReferrerClient != null){
            try{
                mReferrerClient.endConnection();
            }catch (Exception ignore){}
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.regn_scr_one_action_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu mnu)
    {
        // The activation item is cached here because onNext hides and disables it once the PIN is
        // accepted.
        mnuActivation = mnu.findItem(R.id.regnActivate);
        return super.onPrepareOptionsMenu(mnu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, so the activity consumes all menu selections.
        if(item.getItemId() == R.id.regnActivate)
            return triggerOnNext();
        return true;
    }

    private void setCountries()
    {
        try
        {
            // An empty list still gets the placeholder, so the spinner always has at least one
            // entry and a warning toast is shown.
            countriesList = Country.getCountries();
            if(countriesList.size() == 0)
                ShowToast("Please check if you have net connection, unable to fetch Countries list");
            Country country = new Country("XX", "00","Choose your country");
            countriesList.add(0, country);
            List<String> countryNames = new ArrayList<>();
            countryNames.add(countriesList.get(0).name);
            // Entries after the placeholder read "dial code - name"; for dial code 44 the label
            // starts with "44 - ". The placeholder shows its name only.
            for(int i = 1, l = countriesList.size(); i < l; i++)
                countryNames.add(countriesList.get(i).dialCode + " - " + countriesList.get(i).name);
            final ArrayAdapter<String> CountriesDropdownAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_font_futura, countryNames);
            CountriesDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_font_futura);
            final Spinner spCountries = findViewById(R.id.spCountries);
            // The adapter is built on the worker thread but handed to the spinner on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        spCountries.setAdapter(CountriesDropdownAdapter);
                        spCountries.setSelection(0);
                    }catch (Exception ignore){}
                }
            });
            spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try
                    {
                        EditText txtDialcode = findViewById(R.id.txtDialCode);
                        // Fills the dial-code box with a plus sign, for example "+44"; for the
                        // placeholder at position 0 it shows "+00".
                        txtDialcode.setText("+" + countriesList.get(position).dialCode);
                    }
                    catch (Exception ignore){
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The referrer client is built and connected on the main looper; its result arrives in
            // onInstallReferrerSetupFinished.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        mReferrerClient = InstallReferrerClient.newBuilder(RegScreenViewPager.this).build();
                        mReferrerClient.startConnection(RegScreenViewPager.this);
                    }catch (Exception ignore){}
                }
            });
        }
        catch (Exception ignore){}
    }

    private void setCurrentInfo()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        // Restores OTP state from an earlier run: the server PIN, the stored number, how often a
        // PIN was requested and when last. A missing PIN reads as 0, which onNext treats as no
        // PIN.
        Utils.confidentialPinFromServer = pref.getInt("otp", 0);
        String receivedMobileNumber = pref.getString("mobilenum", null);
        Utils.otpReqCount = pref.getInt("otpreqcount", 0);
        // After at least one request the Get OTP card is greyed out, matching the click handler
        // that only acts when the count is 0.
        if(Utils.otpReqCount > 0){
            CardView btnGetOtp = this.findViewById(R.id.btnGetOtp);
            btnGetOtp.setCardBackgroundColor(ContextCompat.getColor(this, R.color.grey_medium));
        }
        String lastOtpReqTime = pref.getString("optlastreqtime", null);
        if(lastOtpReqTime != null){
            // The stored time uses the pattern ddMMyyHHmmss, as parsed here.
            Utils.otpLastReqTime = Utils.StringToDateTime(lastOtpReqTime, "ddMMyyHHmmss");
        }
        else{
            Utils.otpLastReqTime = null;
        }
        Utils.setFetchOTPFlag();
        if(receivedMobileNumber != null)
        {
            // A stored number of the form "dialcode-number" is split. Leading zeros are stripped
            // from the number part, so "44-0123" restores the field as "123", and the spinner is
            // moved to the first country with the same dial code. Without a dash the whole value
            // is used unchanged.
            if(receivedMobileNumber.contains("-")){
                String[] split = receivedMobileNumber.split("-");
                String countryCode = split[0];
                mobileNumber = split[1].replaceAll("^[0]+", "");
                for(int i = 0, l = countriesList.size(); i < l; i++)
                {
                    if(countryCode.equals(countriesList.get(i).dialCode))
                    {
                        Spinner spCountries = findViewById(R.id.spCountries);
                        spCountries.setSelection(i);
                        break;
                    }
                }
            }
            else{
                mobileNumber = receivedMobileNumber;
            }
            EditText etMobileNumber = findViewById(R.id.mobileNumber);
            etMobileNumber.setText(mobileNumber);
        }
    }

    private void setEvents()
    {
        EditText etMobileNumber = findViewById(R.id.mobileNumber);
        // Sets the number field again from mobileNumber, so a null mobileNumber leaves it empty.
        etMobileNumber.setText(mobileNumber);
        startSmsListener();
        findViewById(R.id.btnGetOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first request goes through the Get OTP button and any later one through the
                // Resend label; each handler ignores clicks in the other state.
                if(Utils.otpReqCount == 0){
                    getOtp();
                }
            }
        });
        findViewById(R.id.lblResendOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.otpReqCount > 0)
                    getOtp();
            }
        });
        ((ImageView)findViewById(R.id.launch_camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean allOK = false;
                // Storage and camera permissions are both needed; when missing, the camera starts
                // later from onRequestPermissionsResult with CAMERA_PERMISSION_CODE.
                if(Build.VERSION.SDK_INT >= 23) {
                    String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    allOK = Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, requiredPermissions);
                    if (!allOK) {
                        Utils.askForPermissions(RegScreenViewPager.this, requiredPermissions, CAMERA_PERMISSION_CODE, "Need your permission to access camera");
                    }
                }
                else{
                    allOK = true;
                }
                if(allOK) {
                    startCamera();
                }
            }
        });
        final ImageView imgRemoveProfilePic = (ImageView)findViewById(R.id.remove_profilepic);
        final ImageView profilepic = (ImageView) findViewById(R.id.profile_pic);
        profilepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap normally opens an image chooser. When a long press has armed deletion, the
                // tap cancels it instead and hides the remove icon.
                if(profilePicDeleteInitiated == false){
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PROFILE_PIC_REQUEST);
                }
                else{
                    profilePicDeleteInitiated = false;
                    imgRemoveProfilePic.setVisibility(View.GONE);
                }
            }
        });
        profilepic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                profilePicDeleteInitiated = true;
                imgRemoveProfilePic.setVisibility(View.VISIBLE);
                return true;
            }
        });
        imgRemoveProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView)findViewById(R.id.profile_pic)).setImageResource(R.drawable.profile_picture_new);
                ((ImageView)findViewById(R.id.launch_camera)).setVisibility(View.VISIBLE);
                imgRemoveProfilePic.setVisibility(View.INVISIBLE);
                profilePicDrawable = null;
                profilePicChanged = false;
                profilePicDeleteInitiated = false;
            }
        });
        final View lytOTP = findViewById(R.id.lytOtp);
        Utils.attachOtpBoxEvents(lytOTP);
        View myBtn = findViewById(R.id.btnSignIn);
        myBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The sign-in button acts only on the second page and requires a non-blank
                    // display name, showing the keyboard on that field otherwise.
                    // isUnderProcessing is set before createUser so a second tap is refused.
                    View nxtView = vf.getChildAt(REGNSCR_PART_TWO);
                    if(nxtView != null)
                    {
                        EditText etDisplayName = nxtView.findViewById(R.id.displayName);
                        if(etDisplayName.getText() == null || etDisplayName.getText().toString().trim().isEmpty()) {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please enter Name");
                            etDisplayName.requestFocus();
                            InputMethodManager imgr = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(etDisplayName, InputMethodManager.SHOW_IMPLICIT);
                            return;
                        }
                        if(isUnderProcessing)
                        {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Registration going on, please wait");
                            return;
                        }
                        isUnderProcessing = true;
                        createUser();
                    }
                }
                catch (Exception ignore){}
            }
        });
    }

    private void getOtp(){
        Spinner spCountries = findViewById(R.id.spCountries);
        int position = spCountries.getSelectedItemPosition();
        // Position 0 is the placeholder, so no PIN is requested until a real country is chosen.
        if(position == 0) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please choose your Country");
            return;
        }
        EditText etMobileNumber = findViewById(R.id.mobileNumber);
        String dialCode = countriesList.get(position).dialCode;
        String phone = etMobileNumber.getText().toString();
        // Only when Utils.pinRequested reports success is mobileNumber set, as "dialcode-number",
        // for example "44-7123". onNext requires it, and getUserName splits it at the dash.
        boolean statusPinRequested = Utils.pinRequested(phone, dialCode);
        if(statusPinRequested){
            mobileNumber = dialCode + "-" + phone;
            CardView btnGetOtp = this.findViewById(R.id.btnGetOtp);
            btnGetOtp.setCardBackgroundColor(ContextCompat.getColor(this, R.color.grey_medium));
            // Focus moves to the first PIN digit so the user can type the code at once.
            EditText etFocus = findViewById(R.id.otpDigit1);
            if(etFocus != null){
                try{
                    etFocus.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(etFocus, InputMethodManager.SHOW_IMPLICIT);
                }catch (Exception ignore){}
            }
        }
    }

    private void startCamera(){

        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File rootDirectory = Utils.GetRootDirectory();
        // Pictures go into a fixed subfolder under the app root directory, created on first use;
        // the file name is the current time in milliseconds plus ".jpg".
        File destDir = new File(rootDirectory.getAbsolutePath(), "NuWay/ProfilePics");
        if(!destDir.exists())
            destDir.mkdirs();
        profilePicFile = new File(destDir.getAbsolutePath(), System.currentTimeMillis()+".jpg");
        // The camera app gets a FileProvider content URI for the target file through EXTRA_OUTPUT;
        // both the URI and the file are kept for the result handler.
        uriProfilePic = FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider_authority), profilePicFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriProfilePic);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            case CAMERA_PERMISSION_CODE:
                // both the storage and the camera permission must be granted
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    startCamera();
                }
                else{
                    ShowToast("Enable permission to use camera and then take picture");
                }
                return;
            // Result of the request made in triggerOnNext. Only the first entry, READ_CONTACTS, is
            // checked. On denial an explanation screen opens; on grant the device ID and
            // connection are set up in the background before onNext runs. An empty result array
            // throws and is swallowed.
            case 1230:
                try
                {
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        Intent starterIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                        starterIntent.putExtra("freetext", "Please provide the permissions needed by Registration and then proceed. Thank you.");
                        startActivity(starterIntent);
                    }
                    else{
                        Thread processInBackground = new Thread() {
                            public void run(){
                                try {
                                    Utils.getDeviceIMEI();
                                    XMPPConnHelper.getXmppConnInstance().connectToChatServer();
                                    onNext();
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        };
                        processInBackground.start();
                    }
                }catch (Exception ignore){}
                return;
            // createUser runs whether or not the permission was granted; a denial only adds an
            // explanation screen.
            case 1231:
                try
                {
                    createUser();
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        Intent starterIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                        starterIntent.putExtra("TOOL_TIP", R.string.lbl_read_contacts_perm_denied);
                        startActivity(starterIntent);
                    }
                }catch (Exception ignore){}
                return;
            // Result of the request made in onCreate; on grant it repeats the background device ID
            // and connection setup that onCreate skipped.
            case 1232:
                try
                {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        Thread processInBackground = new Thread() {
                            public void run(){
                                try {
                                    Utils.getDeviceIMEI();
                                    XMPPConnHelper.getXmppConnInstance().connectToChatServer();
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        };
                        processInBackground.start();
                    }
                }catch (Exception ignore){}
                return;
        }
        // Any other request code is passed to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks and captures fall straight through to super.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==PROFILE_PIC_REQUEST) {
                try{
                    if(data != null) {
                        // The returned path array is used at index 0 as a URI string and at index
                        // 2 as a number parsed with Long.valueOf. A null array means the pick is
                        // ignored without showing progress.
                        String imgPath[] = Utils.getMediaFilePathFromUri(data.getData());
                        if(imgPath != null) {
                            ProgressBarShow();
                            Thread tDecode = new Thread() {
                                public void run(){
                                    try{
                                        // Decoding and compressing happen off the UI thread, and
                                        // only the finished drawable is applied on it. On failure
                                        // the progress bar is hidden and a toast asks the user to
                                        // retry.
                                        ImageCompressed imgCompressed = Utils.CompressImageApi29(Uri.parse(imgPath[0]), Long.valueOf(imgPath[2]), true, 2, 100);
                                        profilePicDrawable = new BitmapDrawable(getResources(), imgCompressed.img);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    ((ImageView)findViewById(R.id.profile_pic)).setImageDrawable(profilePicDrawable);
                                                    // The changed flag is what lets saveProfilePic
                                                    // upload this picture after registration.
                                                    profilePicChanged = true;
                                                    ((ImageView)findViewById(R.id.launch_camera)).setVisibility(View.INVISIBLE);
                                                    ProgressBarHide();
                                                }catch (Exception ignore){}
                                            }
                                        });
                                    }
                                    catch (Exception ignore){
                                        ProgressBarHide();
                                        ShowToast("Unable to load the selected picture, please try again");
                                    }
                                }
                            };
                            tDecode.start();
                        }
                    }
                } catch (Exception ingore) {}
            }
            else if(requestCode == CAMERA_REQUEST){
                try{
                    Thread tDecode = new Thread() {
                        public void run(){
                            try{
                                // Uses the URI and file path stored by startCamera. A failure only
                                // prints the stack trace and leaves the current picture in place.
                                profilePicDrawable = Utils.getDrawableFromCamera(RegScreenViewPager.this, data, uriProfilePic, profilePicFile.getAbsolutePath());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            ((ImageView)findViewById(R.id.profile_pic)).setImageDrawable(profilePicDrawable);
                                            profilePicChanged = true;
                                            ((ImageView)findViewById(R.id.launch_camera)).setVisibility(View.INVISIBLE);
                                        }catch (Exception ignore){}
                                    }
                                });

                            }catch (Exception  ex){
                                ex.printStackTrace();
                            }
                        }
                    };
                    tDecode.start();
                }catch (Exception ignore){}
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSmsListener(){
        // Starts the SMS Retriever client from the Play services library; both result listeners do
        // nothing, so a failed start goes unnoticed.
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

    private boolean triggerOnNext()
    {
        int spCountryPos = ((Spinner)findViewById(R.id.spCountries)).getSelectedItemPosition();
        // Returns true even when it refuses to continue, so the menu click still counts as
        // handled.
        if(spCountryPos == 0){
            ShowToast("Please choose your Country");
            return true;
        }
        if(Build.VERSION.SDK_INT >= 23)
        {
            String[] requiredPermissions = new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE};
            // Without all five permissions it asks with code 1230, and onNext runs from that
            // result handler instead.
            if(Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, requiredPermissions)){
                onNext();
            }
            else{
                Utils.askForPermissions(this, requiredPermissions, 1230, getResources().getString(R.string.lbl_regn_permissions));
            }
        }
        else
            onNext();
        return true;
    }

    private void onNext()
    {
        try
        {
            // isUnderProcessing is set before the checks and cleared on each early return, so a
            // failed check never blocks the next attempt.
            if(isUnderProcessing)
            {
                ShowToast("Already under process");
                return;
            }
            isUnderProcessing = true;
            if(Utils.deviceID == null)
            {
                isUnderProcessing = false;
                ShowToast("Unable to generate password,\nplease contact NuWay technical support.");
                return;
            }
            if(mobileNumber == null)
            {
                isUnderProcessing = false;
                ShowToast("Please get OTP (One Time PIN)");
                return;
            }
            String otpStr = Utils.getEnteredOtp(findViewById(R.id.lytOtp));
            if(otpStr.trim().isEmpty()){
                isUnderProcessing = false;
                ShowToast("Please enter OTP (One Time PIN)");
                return;
            }
            // Integer.valueOf throws on non-digit input; the outer catch clears isUnderProcessing.
            // A stored PIN of 0 or less means no PIN was issued and always fails the check.
            confidentialPinbyClient = Integer.valueOf(otpStr);

            if(Utils.confidentialPinFromServer <= 0 || confidentialPinbyClient != Utils.confidentialPinFromServer){
                isUnderProcessing = false;
                ShowToast("Incorrect OTP, please check");
                return;
            }
            myProfile.phoneNumber = mobileNumber;
            // The user name is derived from the number and the device ID before the lookup.
            myProfile.userName = getUserName(myProfile.phoneNumber);
            ProgressBarShow();
            Thread userStatusCheckThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        // activateUser does network and database work, so it runs here on a worker
                        // thread; only the view changes go through runOnUiThread.
                        int userStatus = activateUser();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isUnderProcessing = false;
                                    ProgressBarHide();
                                    // For an existing or new user the activation item is hidden
                                    // and the flipper moves to the profile page. For an existing
                                    // user the server picture is used unless the user picked one,
                                    // and the stored name and email are pre-filled. A status of 0
                                    // only hides the progress bar.
                                    if(userStatus ==USER_EXISTING || userStatus== USER_NEW)
                                    {
                                        mnuActivation.setTitle("");
                                        mnuActivation.setEnabled(false);
                                        mnuActivation.setVisible(false);
                                        vf.showNext();
                                        if(userStatus ==USER_EXISTING)
                                        {
                                            if(profilePicDrawable == null || !profilePicChanged) {
                                                profilePicDrawable = ImageHelper.byteToDrawable(myProfile.getProfilePic());
                                            }
                                            EditText etDisplayName = findViewById(R.id.displayName);
                                            if(etDisplayName != null && myProfile.getDisplayName() != null){
                                                etDisplayName.setText(myProfile.getDisplayName());
                                            }
                                            EditText etEMail = findViewById(R.id.email);
                                            if(etEMail != null && myProfile.email != null){
                                                etEMail.setText(myProfile.email);
                                            }
                                        }
                                    }
                                    else if (userStatus == USER_STATUS_UNKNOWN)
                                        ShowToast("Could not verify your Profile Status, please check net connection and try again");
                                }catch (Exception ignore){}
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            userStatusCheckThread.start();
        }
        catch (Exception ex)
        {
            isUnderProcessing = false;
            ex.printStackTrace();
        }
    }

    // User name: five digits of the phone number followed by the last five characters of the device ID
    private String getUserName(String phoneNumber){
        int startPos = 0;
        if(phoneNumber.contains("-")){
            String[] split = phoneNumber.split("-");
            phoneNumber = split[1].replaceAll("[^\\d]", "");
        }
        else
            startPos = (phoneNumber.length() - 10);
        StringBuilder sb = new StringBuilder();
        return sb.append(phoneNumber.substring(startPos, startPos + 5) + Utils.deviceID.substring(Utils.deviceID.length() - 5)).toString();
    }

    private int activateUser(){
        // Stays 0 when the search throws or the device ID check fails, which onNext treats as
        // neither existing nor new.
        int userStatus = 0;
        isNewUser = false;
        try{
            // Searches the global contacts by phone. A null result means the lookup itself failed
            // (unknown status), an empty list means a new user, and otherwise the first match is
            // taken as this user's account.
            ArrayList<MyContact> arMyContacts = Utils.searchGlobalContacts("Phone", Utils.getMobileNumberUnformatted(myProfile.phoneNumber),myProfile.phoneNumber,true);
            if(arMyContacts != null){
                if(arMyContacts.size() > 0 ){
                    myContact = arMyContacts.get(0);
                    myContact.phone = mobileNumber;
                    // The found account is written into the local profile table with the current
                    // number and device ID, then read back so myProfile and the message helper
                    // share the stored copy; the contact's properties are copied across
                    // afterwards.
                    DbHelper.getDbHelperInstance().insertDataInMyProfile(myContact.userName, myContact.displayName, myContact.jFullID, myContact.getProfilePic(), myContact.profilePicID, myContact.email, myContact.phone, Utils.deviceID, myContact.vehicleRegnNumber);
                    MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
                    myProfile = MessagesHelper.getMessageInstance().getMyProfile();
                    myProfile.properties = myContact.properties;
                    // The account only counts as existing when the device ID check succeeds;
                    // otherwise the status stays 0 and processing is released.
                    boolean chatPwdSet = XMPPConnHelper.getXmppConnInstance().checkDeviceID(myProfile);
                    if(chatPwdSet) {
                        if(myProfile.profilePic != null){
                            profilePicDrawable = myProfile.profilePic;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        ((ImageView) findViewById(R.id.profile_pic)).setImageDrawable(profilePicDrawable);
                                        ((ImageView) findViewById(R.id.launch_camera)).setVisibility(View.INVISIBLE);
                                    }catch (Exception ignore){}
                                }
                            });
                        }

                        if(XMPPConnHelper.getXmppConnInstance().appContext == null){
                            XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
                        }
                        userStatus = USER_EXISTING;
                        XMPPConnHelper.getXmppConnInstance().restoreUserPrivacy(myProfile);
                        isUnderProcessing = false;
                        // Groups load on a dedicated background HandlerThread that quits itself
                        // once the single posted task is done.
                        final HandlerThread hndThProcess = new HandlerThread("RegnScrLoadGrps", Process.THREAD_PRIORITY_BACKGROUND);
                        hndThProcess.start();
                        final Handler hndler = new Handler(hndThProcess.getLooper());
                        hndler.post(new Runnable() {
                            @Override
                            public void run() {
                                XMPPConnHelper.getXmppConnInstance().loadAllMyGroups();
                                hndThProcess.quitSafely();
                            }
                        });
                    }
                    else{
                        isUnderProcessing = false;
                    }
                }
                else{
                    userStatus = USER_NEW;
                    isNewUser = true;
                }
            }
            else
                userStatus = USER_STATUS_UNKNOWN;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return userStatus;
    }

    private void setUserProfile()
    {
        try
        {
            // For new users the user name is rebuilt from the number. A referrer ID is taken from
            // the "bizid" preference written by getBizGroupIcon, but only when positive; the
            // default -1 leaves it null.
            if(isNewUser == true)
                myProfile.userName = getUserName(myProfile.phoneNumber);
            try {
                if(myProfile.referrerID == null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    Integer refID = pref.getInt("bizid", -1);
                    if (refID > 0) {
                        myProfile.referrerID = String.valueOf(refID);
                    }
                }
            } catch (Exception ignore) { }
            // The device ID doubles as the account password.
            myProfile.password = Utils.deviceID;
            myProfile.setProfilePic(ImageHelper.drawableToByteArray(profilePicDrawable));
            // Name and email are read from the second page; the email is trimmed, the name is not.
            View nxtView = vf.getChildAt(REGNSCR_PART_TWO);
            if(nxtView != null)
            {
                EditText etDisplayName = nxtView.findViewById(R.id.displayName);
                myProfile.memberName = etDisplayName.getText().toString();
                EditText etEMailID = nxtView.findViewById(R.id.email);
                myProfile.email = etEMailID.getText().toString().trim();
                myProfile.properties.deviceID = Utils.deviceID;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setDefaultUserPreferences()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        SharedPreferences.Editor edit = pref.edit();
        // Writes two default notification LED color strings, then adds the default notification
        // tone.
        edit.putString("NOTIFLEDCONTACTS", "ff0000");
        edit.putString("NOTIFLEDPUBLIC", "96beff");
        edit.apply();
        Utils.addDefaultNotifToneToRingToneLib();
    }

    private void createAccount()
    {
        try
        {
            if(XMPPConnHelper.getXmppConnInstance().appContext == null){
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }
            // The account service is started with the application context, so it does not depend
            // on this activity staying alive.
            Intent service = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CreateAccountService.class);
            XMPPConnHelper.getXmppConnInstance().appContext.startService(service);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void createUser()
    {
        ProgressBarShow();
        Thread process = new Thread(){
            public void run()
            {
                try
                {
                    setUserProfile();
                    // Order matters: the server profile is updated first, then the local row is
                    // inserted, and only then does login run and services start. A failed update
                    // gives -1; an insert returning 0 or less gives -2.
                    if(!Utils.UpdateUserProfile(myProfile,isNewUser, true))
                    {
                        userCreationStatus = -1;
                    }
                    else if(insertProfile() > 0L){
                        userCreationStatus = 0;
                        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());

                        if(XMPPConnHelper.getXmppConnInstance().appContext == null){
                            XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
                        }
                        // Login uses the user name from setUserProfile; the result goes into the
                        // global online flag.
                        Utils.AppIsOnline = XMPPConnHelper.getXmppConnInstance().LoginToChatServer(myProfile.userName);
                        saveProfilePic();
                        createAccount();
                        setDefaultUserPreferences();
                        com.obvavio.cclib.aggservices.Utils.scheduleRechargeInfoVerCheck(1);
                        MessagesHelper.getMessageInstance().restoreServices(myProfile.userName);
                        // The second argument is 2 for a new user and 1 for an existing one.
                        Utils.runMessageService(0, (isNewUser ? 2 : 1), 1);
                    }
                    else
                        userCreationStatus = -2;
                    // The progress bar is hidden before the result is shown, whatever the outcome.
                    ProgressBarHide();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                isUnderProcessing = false;
                                switch (userCreationStatus){
                                    case -1:
                                        ShowToast("Error during Registration, please inform Customer Support");
                                        break;
                                    case 0:
                                        // On success a dialog asks whether to sync contacts.
                                        // Either button dismisses it and opens the launcher, which
                                        // finishes this activity.
                                        CustomAlertDialogBuilder myAlert = new CustomAlertDialogBuilder(RegScreenViewPager.this);
                                        final AlertDialog alertDialog = myAlert.create();
                                        myAlert.setTitle("Sync your contacts").setMessage(getResources().getString(R.string.lbl_sync_contacts_confirmation))
                                                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        alertDialog.dismiss();
                                                        try
                                                        {
                                                            // Sync runs on its own HandlerThread and is skipped
                                                            // when one is already in progress; the thread quits
                                                            // after its single task.
                                                            final HandlerThread hndThProcess = new HandlerThread("SyncContacts", Process.THREAD_PRIORITY_BACKGROUND);
                                                            hndThProcess.start();
                                                            final Handler hndler = new Handler(hndThProcess.getLooper());
                                                            hndler.post(new Runnable() {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    try {
                                                                        if (!Utils.syncInProgress) {
                                                                            Utils.StartSyncContacts(false);
                                                                        }
                                                                        hndThProcess.quitSafely();
                                                                    }catch (Exception e){}
                                                                }
                                                            });
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }
                                                        openLauncherScreen();
                                                    }
                                                }).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                                ShowToast("If you wish to sync Contacts later, please do so from NuWay Settings");
                                                openLauncherScreen();
                                            }
                                        });
                                        // A transparent window background lets the dialog's own
                                        // layout show its shape.
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                        alertDialog.show();
                                        break;
                                    case -2:
                                        ShowToast("Error saving profile, please clear app cache and try again");
                                        break;
                                }
                            }catch(Exception ignore){}
                        }
                    });
                }
                catch(Exception ignore)
                {
                    // Any exception on the worker thread releases the processing lock and hides
                    // the progress bar without a message.
                    isUnderProcessing = false;
                    ProgressBarHide();
                }
            }
        };
        process.start();
    }

    private void openLauncherScreen(){
        try{
            // finish removes the registration screen, so Back from the launcher does not return
            // here.
            Intent starterIntent = new Intent(getApplicationContext(), LauncherIcons.class);
            startActivity(starterIntent);
            finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private long insertProfile()
    {
        // The full ID is the user name with a fixed domain and resource suffix appended;
        // createUser counts a returned value above 0 as success.
        return DbHelper.getDbHelperInstance().insertDataInMyProfile(myProfile.userName, myProfile.memberName, (myProfile.userName + "@of.vendor.example/Spark 2.6.3"), myProfile.getProfilePic(), myProfile.profilePicID, myProfile.email, myProfile.phoneNumber, Utils.deviceID, myProfile.vehicleRegnNumber);
    }

    private void saveProfilePic()
    {
        // Uploads only a picture that the user actually chose or took during this screen, on its
        // own thread; a false result triggers a toast through the event handler.
        if(profilePicDrawable != null && profilePicChanged)
        {
            Thread thrdUpdateProfilePic = new Thread()
            {
                public void run()
                {
                    try
                    {
                        if(!Utils.updateProfilePic(profilePicDrawable))
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Profile picture not saved, please try again");
                    }
                    catch (Exception ignore){}
                }
            };
            thrdUpdateProfilePic.start();
        }
    }

    @Override
    public void ShowToast(String toastMsg)
    {
        // Each of these three methods posts to the UI thread, so worker threads may call them
        // directly.
        final String toastMsg2Show = toastMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg2Show, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void ProgressBarShow()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    toolbar.showProgressBar();
                }catch (Exception ignore){}
            }
        });
    }

    @Override
    public void ProgressBarHide()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    toolbar.hideProgressBar();
                }catch (Exception ignore){}
            }
        });

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode){
            // On OK the referrer string and timestamps are read; only the referrer string is used,
            // and the icon fetch runs off the main thread.
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try{
                    // Connection established
                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                    final String instUri = response.getInstallReferrer();
                    Long referrerClickTimeSecs = response.getReferrerClickTimestampSeconds();
                    Long installBeginTimeSecs = response.getInstallBeginTimestampSeconds();
                    Thread t = new Thread()
                    {
                        public void run()
                        {
                            try {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                                // Only SecurityException and IllegalArgumentException are caught
                                // here; getBizGroupIcon catches its own failures.
                                getBizGroupIcon(instUri);
                            }catch (SecurityException ignore){

                            }catch (IllegalArgumentException ignore){
                            }
                        }
                    };
                    t.start();
                }catch (Exception ignore){}
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Utils.Log(null, "REFERRERLSTNR_nuw", "Feature not supported:");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Utils.Log(null, "REFERRERLSTNR_nuw", "Service Unavailable");
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    private void getBizGroupIcon(String uriInstallerReferral){
        try {
            URL url = new URL("https://vendor.example:8091/MyServletsForAndroidApps/GetBizGrpIcon");
            SSLContext sc = Utils.getSSLContext();
            // Without an SSL context from Utils no request is made at all.
            if (sc != null) {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // The socket factory from that context is wrapped in NoSSLv3SocketFactory before
                // connecting.
                NoSSLv3SocketFactory noSSLv3SocketFactory = new NoSSLv3SocketFactory(sc.getSocketFactory());
                connection.setSSLSocketFactory(noSSLv3SocketFactory);
                // Connect and read timeouts are each 180 * 1000 = 180000 ms, three minutes.
                connection.setConnectTimeout(180 * 1000);
                connection.setReadTimeout(180 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/html");
                // The install referrer string goes to the server in the "instref" header.
                connection.setRequestProperty("instref", uriInstallerReferral);
                connection.setRequestProperty("clkey", "YOUR_CLIENT_KEY");
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // The server answers with headers for the group ID, icon version and footer
                    // text, and with the icon image as the body.
                    String groupId = connection.getHeaderField("grpid");
                    String iconVersion = connection.getHeaderField("ver");
                    String footerText = connection.getHeaderField("ftr");
                    InputStream inFromServer = connection.getInputStream();
                    // Both the group ID and the version must be present. Integer.valueOf throws on
                    // a non-numeric group ID before apply, so neither preference is saved,
                    // although myProfile.referrerID has already been set; the outer catch ignores
                    // it.
                    if(groupId != null && iconVersion != null){
                        myProfile.referrerID = groupId;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("refuri", uriInstallerReferral);
                        edit.putInt("bizid", Integer.valueOf(groupId));
                        edit.apply();
                        // A body that does not decode as an image gives null, and the icon is then
                        // not stored, while the referrer ID preferences stay saved.
                        Bitmap bmIcon = BitmapFactory.decodeStream(inFromServer);
                        if(bmIcon != null){
                            BitmapDrawable bmDrIcon = new BitmapDrawable(getResources(), bmIcon);
                            DbHelper.getDbHelperInstance().insertBizGroupIcon(
                                    Integer.valueOf(groupId)
                                    , Utils.drawableToByteArray(bmDrIcon)
                                    , footerText
                                    , Integer.valueOf(iconVersion));
                        }
                    }
                    try {
                        inFromServer.close();
                    } catch (Exception ignore) {
                    }
                }
                // The connection is closed only after a successful request; exceptions are
                // swallowed without a message.
                connection.disconnect();
            }
        } catch (Exception exp) {

        }
    }

}
