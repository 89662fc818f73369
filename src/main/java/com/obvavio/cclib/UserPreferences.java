/*
 * Settings screen that hosts the app's preference fragment and mirrors some settings into static
 * fields. onCreate themes the activity and installs UserPreferenceFragment. While the activity is
 * resumed it listens to the default SharedPreferences: it refreshes the MobileData and Wifi
 * auto-download flags, records privacy key changes and re-enables feature highlights. A privacy
 * change made during the session starts a background profile upload when back is pressed. The
 * fragment attaches listeners for the custom background picker, the notification hide and mute
 * switches and the ringtone pickers, and onActivityResult writes picker results back into
 * preferences.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

public class UserPreferences extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    //File Download or auto download preferences keys
    public static final String AUTODOWNLOAD_MD_IMG_KEY = "ad_md_images";
    public static final String AUTODOWNLOAD_MD_VID_KEY = "ad_md_videos";
    public static final String AUTODOWNLOAD_MD_FILE_KEY = "ad_md_files";

    /**
     * When a key is missing, onSharedPreferenceChanged reads the mobile data flags with default
     * false, Wi-Fi images and videos with default true, and Wi-Fi files with default false.
     */
    public static final String AUTODOWNLOAD_WIFI_IMG_KEY = "ad_wifi_images";
    public static final String AUTODOWNLOAD_WIFI_VID_KEY = "ad_wifi_videos";
    public static final String AUTODOWNLOAD_WIFI_FILE_KEY = "ad_wifi_files";

    public static final String SHOW_FEATURE_HIGHLIGHTS_KEY = "keyft";

    public static final String LAST_ACTIVITY_KEY = "lastactivity";

    public static final String FONTFAMILY = "FONTFAMILY";
    /**
     * getTheme only tests for the contemporary value, which is also the default when FONTFAMILY is
     * unset; any other value, including classic, gets the base style.
     */
    public static final String FONTFAMILY_CLASSIC = "cls";
    public static final String FONTFAMILY_CONTEMPORARY = "cnt";

    public static final String CHATFONTSIZE_KEY = "CHATFONTSIZE";
    public static final String CHATFONTSIZE_VALUE_SMALL = "s";
    public static final String CHATFONTSIZE_VALUE_MEDIUM = "m";
    public static final String CHATFONTSIZE_VALUE_LARGE = "l";

    private static final String CONVSCR_BG_KEY = "convbgimagepref";
    /**
     * Choosing this value in the background list opens an image picker; the compressed file name
     * is then stored under the key "custombgname".
     */
    public static final String BG_CUSTOM_PREF_VALUE = "custombg";

    /**
     * Turning a display-hide switch on forces its matching mute switch off and disables it (see
     * attachEvents).
     */
    public static final String NOTIF_GROUP_MUTE_KEY = "notifgrouppref";
    public static final String NOTIF_GROUP_DISPLAY_HIDE_KEY = "notifgrpdisplay";
    public static final String NOTIF_NORMAL_TONE_MUTE_KEY = "notifnmltonepref";
    public static final String NOTIF_NORMAL_DISPLAY_HIDE_KEY = "notifnmldisplay";

    public static final String NOTIF_LED_PUBLIC_KEY = "NOTIFLEDPUBLIC";
    public static final String NOTIF_LED_CONTACTS_KEY = "NOTIFLEDCONTACTS";

    /**
     * Every privacy key contains the USERPRIVACYKEY_FORMAT prefix, which is how
     * onSharedPreferenceChanged recognises them.
     */
    public static final String PRIVACY_MYCONTACTS_MOBILE_NUM_KEY = "usrpcontacts_showmobilenum";
    public static final String PRIVACY_MYCONTACTS_NAME_KEY = "usrpcontacts_showname";
    public static final String PRIVACY_MYCONTACTS_EMAILID_KEY = "usrpcontacts_showemailid";
    public static final String PRIVACY_MYCONTACTS_PROFILE_PIC_KEY = "usrpcontacts_showprofilepic";
    public static final String PRIVACY_MYCONTACTS_VEH_REGN_NUM_KEY = "usrpcontacts_showvehicleregnnum";

    public static final String PRIVACY_PUBLIC_MOBILE_NUM_KEY = "usrppublic_showmobilenum";
    public static final String PRIVACY_PUBLIC_NAME_KEY = "usrppublic_showname";
    public static final String PRIVACY_PUBLIC_EMAILID_KEY = "usrppublic_showemailid";
    public static final String PRIVACY_PUBLIC_PROFILE_PIC_KEY = "usrppublic_showprofilepic";
    public static final String PRIVACY_PUBLIC_VEH_REGN_NUM_KEY = "usrppublic_showvehicleregnnum";

    /**
     * Matched as a substring anywhere in a key, so any key containing it counts as a privacy
     * change, not only the ten keys above.
     */
    private static final String USERPRIVACYKEY_FORMAT = "usrp";

    /**
     * Each tone key holds a ringtone URI string; an empty string means the picker returned no URI,
     * and a missing key falls back to the system default notification URI.
     */
    public static final String PING_TONE_NORMAL_CONTACTS_KEY = "PING_TONE_NORMAL_CONTACTS";
    public static final String PING_TONE_IMP_CONTACTS_KEY = "PING_TONE_IMP_CONTACTS";
    public static final String PING_TONE_NORMAL_PUBLIC_KEY = "PING_TONE_NORMAL_PUBLIC";
    public static final String PING_TONE_IMP_PUBLIC_KEY = "PING_TONE_IMP_PUBLIC";
    public static final String PING_TONE_RESET_KEY = "RESET_NOTIF_TONES";

    public static final int LED_OFF_MS_NORMAL = 1000;
    public static final int LED_OFF_MS_IMP = 50;

    public static final int LED_ON_MS = 100;

    /**
     * Static flag: cleared in onCreate, set by the preference listener and read in onBackPressed.
     */
    private static boolean isUserPrivacyChanged;

    /**
     * The subclasses redeclare the same static field names, which hides the base fields, so
     * MobileData.images and Wifi.images are separate variables. Within this class they are
     * assigned only in onSharedPreferenceChanged and otherwise keep Java's default of false.
     */
    private static class AutoDownload
    {
        protected static boolean images;
        protected static boolean videos;
        protected static boolean files;
    }

    public static class MobileData extends AutoDownload
    {
        protected static boolean images;
        protected static boolean videos;
        protected static boolean files;
    }

    public static class Wifi extends AutoDownload
    {
        protected static boolean images;
        protected static boolean videos;
        protected static boolean files;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout is inflated with it.
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_userpref);

        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle("User Preferences");

        // Reset on each creation so only edits made in this session trigger the upload on back.
        isUserPrivacyChanged = false;

        getSupportFragmentManager().beginTransaction().replace(
                R.id.content_frame, new UserPreferenceFragment()).commit();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener is active only between onResume and onPause. Any context of this app
        // returns the same default preferences file, so it sees the fragment's writes.
        PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).registerOnSharedPreferenceChangeListener(this);
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);

        Utils.setUserStatusAsOnline();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).unregisterOnSharedPreferenceChangeListener(this);
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        // Records when the user left this screen, with milliseconds and zone offset.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
    }

    @Override
    public void onBackPressed()
    {
        // Only the back button reads this flag; leaving the screen another way starts no upload.
        if(isUserPrivacyChanged)
        {
            // The upload runs off the main thread on a fresh MyProfile filled via copy. A failure
            // is told in a toast and nothing is retried.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    try {
                        MyProfile profile = new MyProfile();
                        profile.copy(MessagesHelper.getMessageInstance().getMyProfile());
                        if (!XMPPConnHelper.getXmppConnInstance().updateUserProfile(profile, false, false, 1)) {
                            Utils.ShowToast("Could not update your privacy settings, please try again", Toast.LENGTH_SHORT);
                        }
                    }
                    catch (Exception e)
                    {
                        //do nothing
                    }
                }
            };

            thread.start();
        }

        // Called right after the thread starts, so the screen closes without waiting for the
        // upload.
        super.onBackPressed();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The privacy test runs first; none of the auto-download or highlight keys contain the
        // prefix, so they fall through to the exact, case-insensitive matches below.
        if(key.indexOf(USERPRIVACYKEY_FORMAT) > -1)
        {
            isUserPrivacyChanged = true;
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_MD_IMG_KEY))
        {
            MobileData.images = sharedPreferences.getBoolean(AUTODOWNLOAD_MD_IMG_KEY, false);
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_MD_VID_KEY))
        {
            MobileData.videos = sharedPreferences.getBoolean(AUTODOWNLOAD_MD_VID_KEY, false);
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_MD_FILE_KEY))
        {
            MobileData.files = sharedPreferences.getBoolean(AUTODOWNLOAD_MD_FILE_KEY, false);
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_WIFI_IMG_KEY))
        {
            // These defaults apply only when the key is absent, for example after it has been
            // removed.
            Wifi.images = sharedPreferences.getBoolean(AUTODOWNLOAD_WIFI_IMG_KEY, true);
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_WIFI_VID_KEY))
        {
            Wifi.videos = sharedPreferences.getBoolean(AUTODOWNLOAD_WIFI_VID_KEY, true);
        }
        else if(key.equalsIgnoreCase(AUTODOWNLOAD_WIFI_FILE_KEY))
        {
            Wifi.files = sharedPreferences.getBoolean(AUTODOWNLOAD_WIFI_FILE_KEY, false);
        }
        else if(key.equalsIgnoreCase(SHOW_FEATURE_HIGHLIGHTS_KEY))
        {
            // Only switching highlights on has an effect here; switching them off does nothing in
            // this listener.
            if(sharedPreferences.getBoolean(key, true))
                Utils.turnOnFeatureHighlights();
        }
    }

    /**
     * Because getCallbackFragment returns this, a nested PreferenceScreen from the XML is shown by
     * swapping this fragment's own root screen in onPreferenceStartScreen.
     */
    public static class UserPreferenceFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback
    {
        /**
         * Request codes that let onActivityResult tell the background pick apart from each of the
         * four ringtone picks.
         */
        private static final int REQ_CUSTOM_BG_CONV = 1005;
        private static final int REQ_NC = 1011;
        private static final int REQ_IMPC = 1012;
        private static final int REQ_NP = 1013;
        private static final int REQ_IMPP = 1014;

        /**
         * Left empty because onCreate loads the preferences XML and attaches listeners.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {

        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
            // Returning true tells the library the nested screen has been handled here.
            preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            try {
                // Any exception in these steps is caught and silently stops the rest, so a failure
                // in attachEvents leaves the later listeners unattached.
                super.onCreate(savedInstanceState);

                // Applies the font-family style to the activity before the preferences are
                // inflated.
                getActivity().setTheme(getTheme());

                addPreferencesFromResource(R.xml.user_preferences);

                attachEvents();
            } catch(Exception e) {

            }

        }

        @Override
        public Fragment getCallbackFragment()
        {
            return this;
        }

        /**
         * Builds a style name and resolves it by name in the app package. Example: an unset or
         * contemporary font family gives "preferenceTextTheme.Cnt", and classic gives
         * "preferenceTextTheme". getIdentifier returns 0 when no style matches, so the base style
         * is used; any exception also falls back to the base style.
         */
        private int getTheme()
        {
            try {
                int resId = 0;
                StringBuilder sbResourceName = new StringBuilder();
                sbResourceName.append("preferenceTextTheme");

                SharedPreferences msf = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                String fontFamily = msf.getString(FONTFAMILY, FONTFAMILY_CONTEMPORARY);
                msf.getString(CHATFONTSIZE_KEY, CHATFONTSIZE_VALUE_SMALL);

                if(fontFamily.equalsIgnoreCase(FONTFAMILY_CONTEMPORARY))
                {
                    //Default theme
                    sbResourceName.append(".Cnt");
                }

                //Now we got the resource name ...
                resId = getResources().getIdentifier(sbResourceName.toString(),
                        "style", XMPPConnHelper.getXmppConnInstance().appContext.getPackageName());

                if(resId <= 0)
                    resId = R.style.preferenceTextTheme;

                return resId;
            } catch (Exception e) {
            }

            return R.style.preferenceTextTheme;
        }

        private void attachEvents() {
            Preference bgPref = findPreference(CONVSCR_BG_KEY);
            bgPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true saves the new list value at once, before an image is chosen,
                    // so the preference holds the custom value even if the picker is cancelled.
                    if(newValue.toString().equalsIgnoreCase(BG_CUSTOM_PREF_VALUE)) {
                        Intent picIntent = new Intent();
                        picIntent.setType("image/*");
                        picIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(picIntent, getString(R.string.share_pic_using)),
                                REQ_CUSTOM_BG_CONV);
                    }
                    return true;
                }
            });

            Preference switchPreferenceCompat = findPreference(NOTIF_NORMAL_DISPLAY_HIDE_KEY);
            switchPreferenceCompat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        SwitchPreferenceCompat toneMuteSwitch = (SwitchPreferenceCompat) findPreference(NOTIF_NORMAL_TONE_MUTE_KEY);
                        // Turning hide-display on unchecks and disables the tone-mute switch;
                        // turning it off re-enables the switch but leaves it unchecked.
                        if(((boolean)newValue))
                            toneMuteSwitch.setChecked(false);

                        toneMuteSwitch.setEnabled(!((Boolean) newValue).booleanValue());
                    } catch (Exception e) {

                    }

                    return true;
                }
            });

            // Same coupling for the group notifications: hiding the display forces group mute off
            // and locks it.
            switchPreferenceCompat = findPreference(NOTIF_GROUP_DISPLAY_HIDE_KEY);
            switchPreferenceCompat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        SwitchPreferenceCompat groupMuteSwitch = (SwitchPreferenceCompat) findPreference(NOTIF_GROUP_MUTE_KEY);
                        if(((boolean)newValue))
                            groupMuteSwitch.setChecked(false);

                        groupMuteSwitch.setEnabled(!((Boolean) newValue).booleanValue());
                    } catch (Exception e) {

                    }

                    return true;
                }
            });

            // Each tone listener returns false, so the preference's default click handling still
            // runs after the picker is launched.
            Preference prefClickEvent = findPreference(PING_TONE_NORMAL_CONTACTS_KEY);
            prefClickEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showRingtoneIntent(PING_TONE_NORMAL_CONTACTS_KEY, REQ_NC);
                    return false;
                }
            });

            prefClickEvent = findPreference(PING_TONE_IMP_CONTACTS_KEY);
            prefClickEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showRingtoneIntent(PING_TONE_IMP_CONTACTS_KEY, REQ_IMPC);
                    return false;
                }
            });

            prefClickEvent = findPreference(PING_TONE_NORMAL_PUBLIC_KEY);
            prefClickEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showRingtoneIntent(PING_TONE_NORMAL_PUBLIC_KEY, REQ_NP);
                    return false;
                }
            });

            prefClickEvent = findPreference(PING_TONE_IMP_PUBLIC_KEY);
            prefClickEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showRingtoneIntent(PING_TONE_IMP_PUBLIC_KEY, REQ_IMPP);
                    return false;
                }
            });

            prefClickEvent = findPreference(PING_TONE_RESET_KEY);
            prefClickEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetPingTones();
                    return false;
                }
            });
        }

        private void showRingtoneIntent(String prefKey, int reqCode)
        {
            SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // An unset key defaults to the system notification URI. An empty stored value, saved
            // when the picker returned no URI, leaves existingtone null.
            String uriStr = ps.getString(prefKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString());

            Uri existingtone = null;

            if (!TextUtils.isEmpty(uriStr))
                existingtone = Uri.parse(uriStr);

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingtone);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            startActivityForResult(intent, reqCode);
        }

        private void resetPingTones()
        {
            // The dialog is created before the buttons are set so both button listeners can
            // capture alertDialog and dismiss it.
            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
            final AlertDialog alertDialog = builder.create();

            builder.setTitle("Reset all tones").
                    setMessage("Reset all notifications tones ?").
                    setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();

                            //removes DB Entries
                            DbHelper.getDbHelperInstance().clearAllNotifTones();

                            //removes pref
                            SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // Clears the stored tones in the database, in preferences and on the
                            // in-memory contacts so all three agree. Once the keys are removed,
                            // showRingtoneIntent falls back to the default notification URI.
                            SharedPreferences.Editor edit = ps.edit();

                            edit.remove(PING_TONE_NORMAL_CONTACTS_KEY);
                            edit.remove(PING_TONE_IMP_CONTACTS_KEY);
                            edit.remove(PING_TONE_NORMAL_PUBLIC_KEY);
                            edit.remove(PING_TONE_IMP_PUBLIC_KEY);
                            edit.apply();

                            //remove contact list values
                            for (MyContact myCnt : MessagesHelper.getMessageInstance().contactsInfoMainScreen) {
                                // Only the contacts in contactsInfoMainScreen are cleared here.
                                myCnt.notifToneNormal = null;
                                myCnt.notifToneImp = null;
                            }
                        }
                    }).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            // ColorDrawable(0) is fully transparent, so only the dialog's own layout is drawn.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            alertDialog.show();
        }

        @Override
        public void onActivityResult(int reqCode, int resultCode, Intent data)
        {
            // A cancelled or failed pick is ignored, so the previous value stays; super is called
            // in every case.
            if(resultCode == RESULT_OK)
            {
                Uri bgImageUri = null;
                String prefName = null;

                switch (reqCode)
                {
                    case REQ_CUSTOM_BG_CONV:
                        // If getCompressedImg returns null, putString stores null, which
                        // SharedPreferences treats as removing "custombgname".
                        bgImageUri = data.getData();
                        if(bgImageUri != null)
                        {
                            String media_uri = getCompressedImg(bgImageUri);
                            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor sPEditor = sPrefs.edit();
                            sPEditor.putString("custombgname", media_uri);
                            sPEditor.apply();
                        }

                        break;
                    case REQ_NC:
                        prefName = UserPreferences.PING_TONE_NORMAL_CONTACTS_KEY;
                        break;
                    case REQ_IMPC:
                        prefName = UserPreferences.PING_TONE_IMP_CONTACTS_KEY;
                        break;
                    case REQ_NP:
                        prefName = UserPreferences.PING_TONE_NORMAL_PUBLIC_KEY;
                        break;
                    case REQ_IMPP:
                        prefName = UserPreferences.PING_TONE_IMP_PUBLIC_KEY;
                        break;
                }


                if(prefName != null)
                {
                    // A null picked URI is stored as an empty string, which stays distinct from a
                    // missing key; a missing key means the default tone.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor sPEditor = sPrefs.edit();
                    sPEditor.putString(prefName, uri != null ? uri.toString() : "");
                    sPEditor.apply();
                }
            }

            super.onActivityResult(reqCode, resultCode, data);
        }

        private String getCompressedImg(Uri uri){
            // The size stays 0 when the query throws, returns no cursor, returns no rows or lacks
            // the SIZE column. In those cases nothing is compressed and null is returned.
            // Otherwise the result is the file name of the compressed image's URI from
            // Utils.CompressImageApi29.
            long media_file_size = 0;
            try {
                final String[] projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

                if(cursor!=null) {
                    if(cursor.moveToFirst()){
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if(sizeIndex > -1)
                            media_file_size = cursor.getLong(sizeIndex);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (media_file_size > 0L) {
                return Utils.getFileName(Utils.CompressImageApi29(uri, media_file_size, true, 2, 100).imgUri.toString());
            }
            return null;
        }
    }
}
