package com.obvavio.cclib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;
import com.obvavio.cclib.model.BizGroup;
import com.obvavio.cclib.model.CallLogRowItem;
import com.obvavio.cclib.ops.Connection;
import com.obvavio.cclib.ops.JobRunConnection;
import com.obvavio.cclib.ops.JobSchConnectionService;
import com.obvavio.cclib.ops.SyncContactsJobService;
import com.obvavio.cclib.ops.SyncContactsService;
import com.obvavio.paymentlib.IPayments;
import com.obvavio.utilities.BookingEngine;
import com.obvavio.utilities.BookingInput;
import com.obvavio.utilities.IBookingStatus;
import com.obvavio.paymentlib.PaymentEngine;
import com.obvavio.paymentlib.pymtgtwy.TransResponse;
import com.obvavio.paymentlib.utils.DataUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.ElecBillDueAmtResponse;
import com.obvavio.cclib.aggservices.GMapNearbyPlace;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.cclib.aggservices.RechargeResponse;
import com.obvavio.cclib.aggservices.TelecomCircle;
import com.obvavio.cclib.aggservices.UpiBank;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OrderRowItem;
import com.obvavio.cclib.heathcare.Pharmacist;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.model.City;
import com.obvavio.cclib.model.FlightAlertRowItem;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import java.util.Map;

/**
 * Static helpers shared by the whole app: date/number/string formatting, themes and permissions,
 * the shared run-time flags, scheduling of the background connection work, notifications, files
 * and images. Every member is static; the application context is always taken from
 * XMPPConnHelper.getXmppConnInstance().appContext.
 */
public class Utils {

    /*********************************************************************************************
     * Shared state
     *********************************************************************************************/

    // Android M or over
    public static final boolean isMMOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    public static boolean AppIsOnline = false;
    public static boolean AppOnlinePrevStatus = false;
    // 1 = this app version is no longer valid; 0 until the server says otherwise
    public static int appStatus = 0;
    public static boolean IsAppBootUpSuccess = false;
    public static boolean HasPendingMsg = false;
    public static boolean userPingUnderProcess = false;
    public static boolean isSimStateChanged = false;
    // -1 unknown, 1 active, 2 inactive
    public static int deviceStatus = -1;
    public static String deviceID = null;
    public static String HOST_IP = "sip.example";
    // A contact profile older than this (ms) is fetched again
    public static long AMONLINE_VALIDITY = 1000 * 60 * 60 * 4L;
    // Non-null while the user is away from the app
    public static String awaySinceTime = null;
    public static boolean syncInProgress = false;
    public static int backupProgressCount = 0;
    public static int restoreProgressCount = 0;
    public static byte[] profilePicByteArray = null;
    public static int confidentialPinFromServer = 0;
    public static int otpReqCount = 0;
    public static Date otpLastReqTime = null;
    public static boolean isDebugOn = false;
    public static StringBuilder sbTestGlobal = new StringBuilder();
    public static PaymentEngine pymtEngine = null;

    private static final int NEW_MSG_NOTIF_ID = 7001;
    private static final int SIP_CALL_NOTIF_ID = 7002;
    private static final int SIP_CALL_OVER_EXISTING_NOTIF_ID = 7003;
    private static final String MSG_CHANNEL_ID = "com.obvavio.cclib.MSGS";
    private static final String CALL_CHANNEL_ID = "com.obvavio.cclib.CALLS";
    private static final String REMINDER_CHANNEL_ID = "com.obvavio.cclib.REMINDERS";
    // Minutes after which a further OTP may be requested again with "Get OTP"
    private static final int OTP_REQ_RESET_MINUTES = 30;
    private static final String LOG_FILE_NAME = "nuway_log.txt";
    private static final Object LOG_FILE_LOCK = new Object();

    /*********************************************************************************************
     * Dates, numbers, strings
     *********************************************************************************************/

    /**
     * Null for a null date.
     */
    public static String DateTimeToString(Date date, String pattern) {
        return DataUtils.DateTimeToString(date, pattern);
    }

    /**
     * Null for null text or text that does not match the pattern.
     */
    public static Date StringToDateTime(String text, String pattern) {
        if (text == null)
            return null;
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date getCurrentDateTime() {
        return new Date();
    }

    /**
     * Compares calendar days only: below 0 when a falls on an earlier day than b, 0 on the same
     * day, above 0 on a later day. A null date counts as earlier than any date.
     */
    public static int CompareDates(Date a, Date b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        int dayA = ca.get(Calendar.YEAR) * 1000 + ca.get(Calendar.DAY_OF_YEAR);
        int dayB = cb.get(Calendar.YEAR) * 1000 + cb.get(Calendar.DAY_OF_YEAR);
        return dayA - dayB;
    }

    /**
     * 12-hour time such as "02:05pm".
     */
    public static String DateTimeToAMPMString(Date d) {
        if (d == null)
            return null;
        return new SimpleDateFormat("hh:mmaa", Locale.ENGLISH).format(d).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 12-hour time with seconds such as "02:05:09pm".
     */
    public static String DateTimeToAMPMwithSecs(Date d) {
        if (d == null)
            return null;
        return new SimpleDateFormat("hh:mm:ssaa", Locale.ENGLISH).format(d).toLowerCase(Locale.ENGLISH);
    }

    public static Date AddToDate(Date d, int calendarField, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(calendarField, amount);
        return cal.getTime();
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on, e.g. 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String secondsToHMSFormat(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, secs);
    }

    public static String DoubleFormatted(Double v) {
        return DataUtils.DoubleFormatted(v);
    }

    public static String DoubleFormatted(Double v, String pattern) {
        return new DecimalFormat(pattern).format(v);
    }

    /**
     * Up to two decimals, only when needed: 12.50 gives "12.5", 10.0 gives "10".
     */
    public static String DoubleDecimalAsNeeded(Double v) {
        return DataUtils.DoubleDecimalAsNeeded(v);
    }

    /**
     * Upper-cases the first letter of the text and of every sentence after '.', '!' or '?'.
     */
    public static String toSentenceCase(String s) {
        if (s == null || s.isEmpty())
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        boolean capitaliseNext = true;
        for (char c : s.toCharArray()) {
            if (capitaliseNext && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                capitaliseNext = false;
            } else {
                sb.append(c);
            }
            if (c == '.' || c == '!' || c == '?')
                capitaliseNext = true;
        }
        return sb.toString();
    }

    /**
     * Cuts text longer than width to width - 2 characters plus "..", and pads shorter text with
     * spaces on the right to width.
     */
    public static String paddedSpaces(String s, int width) {
        if (s == null)
            s = "";
        if (s.length() > width)
            return s.substring(0, width - 2) + "..";
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * Every URL in the text, in order. Never null.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<String>();
        if (text == null)
            return urls;
        Matcher matcher = Pattern.compile(Constants.URL_PATTERN).matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * e.g. "512 B", "3.4 KB", "60 MB", "1.25 GB". The text is returned unchanged when it is not a
     * number.
     */
    public static String getByteSizeToDisplay(String byteCount) {
        try {
            double size = Double.parseDouble(byteCount);
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            int unit = 0;
            while (size >= 1024 && unit < units.length - 1) {
                size /= 1024;
                unit++;
            }
            return new DecimalFormat("#.##").format(size) + " " + units[unit];
        } catch (Exception e) {
            return byteCount;
        }
    }

    /**
     * With the dial-code separator "-", the part after it; otherwise the last 10 digits. Non-digits
     * and leading zeros are dropped.
     */
    public static String getMobileNumberUnformatted(String mobileNumber) {
        return DataUtils.getMobileNumberUnformatted(mobileNumber);
    }

    /**
     * AES/CBC/PKCS5Padding with a 128-bit key taken from the SHA-256 of the key text. A random IV
     * is put in front of the cipher text, and the whole is Base64 encoded in the URL-safe alphabet
     * and URL encoded. decryptedValueWithUrlEncoding with the same key text reverses it. Null on
     * failure.
     */
    public static String encryptedValueWithUrlEncoding(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getCipherKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
            String base64 = Base64.encodeToString(ivAndEncrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return URLEncoder.encode(base64, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encryptedValueWithUrlEncoding; also accepts text that was already URL decoded. Null
     * on failure.
     */
    public static String decryptedValueWithUrlEncoding(String key, String encoded) {
        try {
            String base64 = URLDecoder.decode(encoded, "UTF-8");
            byte[] ivAndEncrypted = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getCipherKey(key), new IvParameterSpec(ivAndEncrypted, 0, 16));
            byte[] plain = cipher.doFinal(ivAndEncrypted, 16, ivAndEncrypted.length - 16);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec getCipherKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /*********************************************************************************************
     * Permissions, theme, UI helpers
     *********************************************************************************************/

    /**
     * Applies the style "AppThemeMm.<screenType>.Wallpaper.<wallpaper>" (res/values/styles.xml),
     * falling back to "AppThemeMm.<screenType>.Wallpaper.Default" when no style of that name
     * exists. Must be called before setContentView.
     */
    public static void setThemeMm(Activity a, String wallpaper, String screenType) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext != null
                ? XMPPConnHelper.getXmppConnInstance().appContext : a;
        String prefix = "AppThemeMm." + screenType + ".Wallpaper.";
        int resourceID = 0;
        if (wallpaper != null)
            resourceID = context.getResources().getIdentifier(prefix + wallpaper, "style", context.getPackageName());
        if (resourceID == 0)
            resourceID = context.getResources().getIdentifier(prefix + "Default", "style", context.getPackageName());
        if (resourceID > 0)
            a.setTheme(resourceID);
    }

    /**
     * True when every permission is granted.
     */
    public static boolean hasPermissions(Context ctx, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Shows the rationale as a toast when the system says one is due, then asks for the
     * permissions. The answer comes to a.onRequestPermissionsResult with requestCode.
     */
    public static void askForPermissions(Activity a, String[] perms, int requestCode, String rationale) {
        boolean showRationale = false;
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(a, perm))
                showRationale = true;
        }
        if (showRationale && rationale != null)
            ShowToast(rationale, Toast.LENGTH_LONG);
        ActivityCompat.requestPermissions(a, perms, requestCode);
    }

    public static int DensityToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                XMPPConnHelper.getXmppConnInstance().appContext.getResources().getDisplayMetrics());
    }

    /**
     * Screen width in pixels when true, height when false.
     */
    public static int getDisplayDimension(boolean width) {
        if (width)
            return XMPPConnHelper.getXmppConnInstance().appContext.getResources().getDisplayMetrics().widthPixels;
        return XMPPConnHelper.getXmppConnInstance().appContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shown on the main thread whatever thread calls it.
     */
    public static void ShowToast(final String msg, final int duration) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(XMPPConnHelper.getXmppConnInstance().appContext, msg, duration).show();
                } catch (Exception e) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            toast.run();
        else
            new Handler(Looper.getMainLooper()).post(toast);
    }

    /**
     * SecondScreen reopens this screen (by class name) on the next normal launch.
     */
    public static void storeLastScreenName(String activityClassName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastactivity", activityClassName);
        editor.apply();
    }

    /**
     * The toolbar icon of the main screens leads back to the launcher screen.
     */
    public static void attachToolbarEvents(final AppCompatActivity a) {
        View tbIcon = a.findViewById(R.id.tbIcon);
        if (tbIcon != null) {
            tbIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!(a instanceof LauncherIcons)) {
                            storeLastScreenName(LauncherIcons.class.getName());
                            Intent intent = new Intent(a, LauncherIcons.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            a.startActivity(intent);
                            a.finish();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Drawer rows. With filtered true only the rows that the named screen handles in its
     * onMenuItemSelected are returned (null for an unknown screen); with false every row.
     */
    public static List<MainScrMenuRowItem> getMenuItems(String screenSimpleName, boolean filtered) {
        int[] ids;
        if (!filtered)
            ids = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        else if (ChatMainScreen.class.getSimpleName().equals(screenSimpleName))
            ids = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17};
        else if (LauncherIcons.class.getSimpleName().equals(screenSimpleName))
            ids = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 16};
        else
            return null;

        List<MainScrMenuRowItem> items = new ArrayList<MainScrMenuRowItem>();
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        for (int id : ids) {
            MainScrMenuRowItem item = new MainScrMenuRowItem();
            item.setMenuID(id);
            item.setMenuText(getMenuText(id));
            try {
                item.setMenuIcon(ContextCompat.getDrawable(context, getMenuIcon(id)));
            } catch (Exception e) {
            }
            items.add(item);
        }
        return items;
    }

    private static String getMenuText(int id) {
        switch (id) {
            case ChatMainScreen.MNU_ITEM_WRITE_PING: return "Write a Ping";
            case ChatMainScreen.MNU_ITEM_CREATE_GROUP: return "Create Group";
            case ChatMainScreen.MNU_ITEM_SHOW_MY_CONTACTS: return "My Contacts";
            case ChatMainScreen.MNU_ITEM_SHOW_MY_POLLS: return "My Polls";
            case ChatMainScreen.MNU_ITEM_SHOW_MY_PROFILE: return "My Profile";
            case ChatMainScreen.MNU_ITEM_FIND_MY_FRIEND: return "Find my Friend";
            case ChatMainScreen.MNU_ITEM_SHOW_ROUTES: return "Routes";
            case ChatMainScreen.MNU_ITEM_BACKUP_ALL_CONV: return "Backup Chats";
            case ChatMainScreen.MNU_ITEM_RESTORE_CONV: return "Restore Chat";
            case ChatMainScreen.MNU_ITEM_SETTINGS: return "Settings";
            case ChatMainScreen.MNU_ITEM_SHOW_CALLS_LOG: return "Call Log";
            case ChatMainScreen.MNU_ITEM_SHOW_MY_REMINDERS: return "My Reminders";
            case ChatMainScreen.MNU_ITEM_SET_MY_REMINDER: return "Set Reminder";
            case ChatMainScreen.MNU_ITEM_MY_RECHARGE: return "My Recharge";
            case ChatMainScreen.MNU_ITEM_PYMT_SERVICES: return "Payment Services";
            case ChatMainScreen.MNU_ITEM_SERVICE: return "Services";
            default: return "Conference";
        }
    }

    private static int getMenuIcon(int id) {
        switch (id) {
            case ChatMainScreen.MNU_ITEM_WRITE_PING: return R.drawable.sendping_9;
            case ChatMainScreen.MNU_ITEM_CREATE_GROUP: return R.drawable.circle_add;
            case ChatMainScreen.MNU_ITEM_SHOW_MY_CONTACTS: return R.drawable.ic_person_white_24dp;
            case ChatMainScreen.MNU_ITEM_SHOW_MY_POLLS: return R.drawable.howto_create_poll_1;
            case ChatMainScreen.MNU_ITEM_SHOW_MY_PROFILE: return R.drawable.blankprofile_v3;
            case ChatMainScreen.MNU_ITEM_FIND_MY_FRIEND: return R.drawable.msg_findme_1;
            case ChatMainScreen.MNU_ITEM_SHOW_ROUTES: return R.drawable.maplocation_v4;
            case ChatMainScreen.MNU_ITEM_BACKUP_ALL_CONV: return R.drawable.expand_section_v3;
            case ChatMainScreen.MNU_ITEM_RESTORE_CONV: return R.drawable.collapse_section_v3;
            case ChatMainScreen.MNU_ITEM_SETTINGS: return R.drawable.ic_checked;
            case ChatMainScreen.MNU_ITEM_SHOW_CALLS_LOG: return R.drawable.ip_phone_call_dark;
            case ChatMainScreen.MNU_ITEM_SHOW_MY_REMINDERS: return R.drawable.msg_reminder;
            case ChatMainScreen.MNU_ITEM_SET_MY_REMINDER: return R.drawable.ic_snooze_lollipop_v1;
            case ChatMainScreen.MNU_ITEM_MY_RECHARGE: return R.drawable.recharge_multi_1;
            case ChatMainScreen.MNU_ITEM_PYMT_SERVICES: return R.drawable.ic_pymt_svcs;
            case ChatMainScreen.MNU_ITEM_SERVICE: return R.drawable.ic_svcs;
            default: return R.drawable.ic_call_conf;
        }
    }

    /**
     * Makes r.sendReplyTo the current contact, loads its conversation and opens SecondScreen with
     * the reply details as extras. An unknown user is first found in the directory and added as a
     * contact (off the UI thread), as an unknown sender is.
     */
    public static void openConversationScreen(final ReplyToMsgAttributes r) {
        MyContact contact = MessagesHelper.getMessageInstance().getContact(r.sendReplyTo);
        if (contact == null) {
            new Thread() {
                public void run() {
                    ArrayList<MyContact> found = searchGlobalContacts("Username", r.sendReplyTo, "", false);
                    if (found == null || found.isEmpty())
                        return;
                    if (found.get(0).contactType != 2)
                        found.get(0).contactType = 1;
                    MessagesHelper.getMessageInstance().addContact(found.get(0));
                    if (MessagesHelper.getMessageInstance().getContact(r.sendReplyTo) != null)
                        openConversationScreen(r);
                }
            }.start();
            return;
        }
        MessagesHelper.getMessageInstance().setCurrentContactProfile(contact);
        MessagesHelper.getMessageInstance().getCurrentConversation(contact.userName);
        try {
            MessagesHelper.getMessageInstance().setCurrConvImageCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        storeLastScreenName(SecondScreen.class.getName());

        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SecondScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("username", contact.userName);
        intent.putExtra(SecondScreen.MSGSENT_BY, r.userWhoSentMsg);
        intent.putExtra(SecondScreen.SENDREPLY_TO, r.sendReplyTo);
        intent.putExtra(SecondScreen.REPLYTXT_AT, DateTimeToString(r.replyTextAt, "dd-MMM-yy HH:mm"));
        intent.putExtra(SecondScreen.REPLYTXT_TAG, r.txtOfMsgRepliedTo);
        intent.putExtra(SecondScreen.TYPEOFMSGREPLIEDTO, r.typeofMsgRepliedTo);
        intent.putExtra(SecondScreen.REPLYTXT_MSGID, r.idOfMsgRepliedTo != null ? r.idOfMsgRepliedTo : -1L);
        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("NuWay", text));
    }

    /**
     * Lets the user pick an app to send the invitation text with.
     */
    public static void inviteAFriend(Activity a) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Join me on NuWay");
        share.putExtra(Intent.EXTRA_TEXT, "Hi, I am using NuWay to chat, share my location and pay bills. "
                + "Install it from https://play.google.com/store/apps/details?id=" + a.getPackageName());
        a.startActivity(Intent.createChooser(share, "Invite a friend using"));
    }

    /**
     * Five stars (marked up to the rounded rating value) and the rating count. Inside a layout
     * holding lytRatingStars the stars go there, otherwise into the layout itself. compact draws
     * smaller stars and only "(count)".
     */
    public static void setRating(View ratingLayout, String ratingValue, String ratingCount, boolean compact) {
        Context context = ratingLayout.getContext();
        View starsView = ratingLayout.findViewById(R.id.lytRatingStars);
        LinearLayout container = (LinearLayout) (starsView != null ? starsView : ratingLayout);
        container.removeAllViews();

        double value = 0;
        try {
            value = Double.parseDouble(ratingValue);
        } catch (Exception e) {
        }
        int marked = (int) Math.round(value);
        int size = DensityToPixels(compact ? 14 : 22);
        for (int star = 1; star <= 5; star++) {
            ImageView img = new ImageView(context);
            img.setImageResource(star <= marked ? R.drawable.ic_rating_star_marked_yellow_bg : R.drawable.ic_rating_star_unmarked_white_bg);
            img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            container.addView(img);
        }
        if (ratingCount != null) {
            TextView count = new TextView(context);
            count.setText(compact ? "(" + ratingCount + ")" : " " + ratingCount + " ratings");
            count.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 11 : 14);
            container.addView(count);
        }
    }

    private static final int[] OTP_DIGIT_IDS = {R.id.otpDigit1, R.id.otpDigit2, R.id.otpDigit3, R.id.otpDigit4};

    /**
     * Puts the digits of otp, one each, into the digit boxes of the layout.
     */
    public static void setOtp(View otpLayout, int otp) {
        String digits = String.valueOf(otp);
        for (int i = 0; i < OTP_DIGIT_IDS.length; i++) {
            EditText box = (EditText) otpLayout.findViewById(OTP_DIGIT_IDS[i]);
            if (box != null)
                box.setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
        }
    }

    /**
     * The digit boxes joined; never null.
     */
    public static String getEnteredOtp(View otpLayout) {
        StringBuilder sb = new StringBuilder();
        for (int id : OTP_DIGIT_IDS) {
            EditText box = (EditText) otpLayout.findViewById(id);
            if (box != null)
                sb.append(box.getText().toString().trim());
        }
        return sb.toString();
    }

    /**
     * Typing a digit moves the focus to the next box; Delete in an empty box moves it back.
     */
    public static void attachOtpBoxEvents(View otpLayout) {
        for (int i = 0; i < OTP_DIGIT_IDS.length; i++) {
            final EditText box = (EditText) otpLayout.findViewById(OTP_DIGIT_IDS[i]);
            if (box == null)
                continue;
            final EditText next = (i + 1 < OTP_DIGIT_IDS.length) ? (EditText) otpLayout.findViewById(OTP_DIGIT_IDS[i + 1]) : null;
            final EditText prev = (i > 0) ? (EditText) otpLayout.findViewById(OTP_DIGIT_IDS[i - 1]) : null;
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && next != null)
                        next.requestFocus();
                }
            });
            box.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && box.getText().length() == 0 && prev != null) {
                        prev.setText("");
                        prev.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Switches every feature highlight (help bubble) back on, both the stored preferences and the
     * flags in Constants.
     */
    public static void turnOnFeatureHighlights() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        SharedPreferences.Editor editor = pref.edit();
        String[] keys = {Constants.SHOW_BUBBLES_SETTINGS_PREF_KEY, Constants.SHOW_BUBBLES_MAINSCR_PREF_KEY,
                Constants.SHOW_BUBBLES_PROFILESCR_PREF_KEY, Constants.SHOW_BUBBLES_ORD_MED_PREF_KEY,
                Constants.SHOW_BUBBLES_CONVSCR_DISCUSSION_PREF_KEY, Constants.SHOW_BUBBLES_CONVSCR_ONLOAD_PREF_KEY,
                Constants.SHOW_BUBBLES_CONVSCR_AUDIO_PREF_KEY, Constants.SHOW_BUBBLES_CONVSCR_ONFWD_PREF_KEY,
                Constants.SHOW_BUBBLES_CONVSCR_RECALL_PREF_KEY, Constants.SHOW_BUBBLES_ATTACH_PREF_KEY,
                Constants.SHOW_BUBBLES_LAUNCHER_ONLOAD_PREF_KEY, Constants.SHOW_BUBBLES_TRACE_ROUTE_PREF_KEY,
                Constants.SHOW_BUBBLES_GET_ROUTES_PREF_KEY, Constants.SHOW_BUBBLES_SETTINGS_GDLOCK_PREF_KEY};
        for (String key : keys)
            editor.putBoolean(key, true);
        editor.apply();

        Constants.showBubbleMainScrLoad = true;
        Constants.showBubbleProfileScrLoad = true;
        Constants.showBubbleImpPing = true;
        Constants.showBubbleLauncherLoad = true;
        Constants.showBubbleFwd = true;
        Constants.showBubbleDiscussion = true;
        Constants.showBubbleIpCall = true;
        Constants.showBubbleAttach = true;
        Constants.showBubbleAudio = true;
        Constants.showBubbleRecall = true;
    }

    /*********************************************************************************************
     * Boot-up, connection checks, job/alarm scheduling
     *********************************************************************************************/

    /**
     * Loads the in-memory state from the database when the process starts cold: the profile,
     * contacts, chat rows, pending messages and recent message ids, the feature-highlight flags,
     * and registers the run-time receivers and the scheduled work (reminders, master-data version
     * checks, usage statistics). False when there is no profile yet (not registered) or loading
     * failed.
     */
    public static boolean ProcessAppBootUp() {
        try {
            DbHelper db = DbHelper.getDbHelperInstance();
            MyProfile profile = db.getMyProfileData();
            if (profile == null)
                return false;
            MessagesHelper helper = MessagesHelper.getMessageInstance();
            helper.setMyProfile(profile);
            helper.setContactsInfoMainScreen(db.getContacts());
            helper.setChatInfoMainScreen(db.getMainScreenRowItems());
            helper.setPendingMessages(db.getAllPendingMessages());
            helper.loadRecentMessageIDList();
            helper.fetchEnqRespCount();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            Constants.showBubbleMainScrLoad = sp.getBoolean(Constants.SHOW_BUBBLES_MAINSCR_PREF_KEY, true);
            Constants.showBubbleProfileScrLoad = sp.getBoolean(Constants.SHOW_BUBBLES_PROFILESCR_PREF_KEY, true);
            Constants.showBubbleLauncherLoad = sp.getBoolean(Constants.SHOW_BUBBLES_LAUNCHER_ONLOAD_PREF_KEY, true);
            Constants.showBubbleImpPing = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_ONLOAD_PREF_KEY, true);
            Constants.showBubbleIpCall = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_ONLOAD_PREF_KEY, true);
            Constants.showBubbleFwd = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_ONFWD_PREF_KEY, true);
            Constants.showBubbleDiscussion = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_DISCUSSION_PREF_KEY, true);
            Constants.showBubbleAttach = sp.getBoolean(Constants.SHOW_BUBBLES_ATTACH_PREF_KEY, true);
            Constants.showBubbleAudio = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_AUDIO_PREF_KEY, true);
            Constants.showBubbleRecall = sp.getBoolean(Constants.SHOW_BUBBLES_CONVSCR_RECALL_PREF_KEY, true);

            EventsHandler.getEventHandlerInstance().registerAllReceivers();
            helper.scheduleAllReminders();
            helper.scheduleVerChecks();
            helper.scheduleUsageStatisticsUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts MessageService (ops.Connection.runConnection) delaySecs from now with the extras
     * "mode" (0 registration, 1 boot-up, 2 connection check, any other value a scheduled check)
     * and "userstatus" (as text). One pending start per mode: a new call replaces the earlier one.
     */
    public static void runMessageService(int mode, int userStatus, int delaySecs) {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            Intent intent = new Intent(context, MessageService.class);
            intent.putExtra(Connection.INVOKE_MODE, mode);
            intent.putExtra(Connection.USER_STATUS_TAG, String.valueOf(userStatus));
            PendingIntent pi = PendingIntent.getService(context, 77001 + mode, intent, getPendingIntentFlags());
            setAlarm(context, System.currentTimeMillis() + delaySecs * 1000L, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the next periodic connection check delay minutes from now (JobRunConnection,
     * which schedules the one after it). Before Android N an alarm starts the check through
     * CheckConnectionStatusReceiver. The tag only names the caller.
     */
    public static void scheduleConnectionChecks(String callerTag, int delay) {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            long delayMillis = delay * 60 * 1000L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo jobInfo = new JobInfo.Builder(5001, new ComponentName(context, JobRunConnection.class))
                        .setMinimumLatency(delayMillis)
                        .setOverrideDeadline(delayMillis + ConnChkRun.CONN_STATUS_CHK_FREQ_DEFAULT)
                        .setPersisted(true)
                        .build();
                jobScheduler.schedule(jobInfo);
            } else {
                Intent intent = new Intent(context, CheckConnectionStatusReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(context, 5001, intent, getPendingIntentFlags());
                setAlarm(context, System.currentTimeMillis() + delayMillis, pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One extra connection check delay seconds from now, once a network is available
     * (JobSchConnectionService). Before Lollipop an alarm is used.
     */
    public static void scheduleOnceConnectionCheck(String callerTag, int delay) {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            long delayMillis = delay * 1000L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo jobInfo = new JobInfo.Builder(5002, new ComponentName(context, JobSchConnectionService.class))
                        .setMinimumLatency(delayMillis)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
                jobScheduler.schedule(jobInfo);
            } else {
                Intent intent = new Intent(context, CheckConnectionStatusReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(context, 5002, intent, getPendingIntentFlags());
                setAlarm(context, System.currentTimeMillis() + delayMillis, pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs ConnChkRun.runConnectionCheck once on a background thread after delaySecs.
     */
    public static void RunConnChkDelayed(final int delaySecs) {
        new Thread() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Thread.sleep(delaySecs * 1000L);
                    ConnChkRun.runConnectionCheck();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Marks a sync as running and starts SyncContactsJobService (Android O and later) or
     * SyncContactsService; they call syncContacts.
     */
    public static void StartSyncContacts(boolean showAlerts) {
        syncInProgress = true;
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("showalerts", showAlerts);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo jobInfo = new JobInfo.Builder(5003, new ComponentName(context, SyncContactsJobService.class))
                        .setExtras(bundle)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(1)
                        .setOverrideDeadline(1)
                        .build();
                jobScheduler.schedule(jobInfo);
            } else {
                Intent intent = new Intent(context, SyncContactsService.class);
                intent.putExtra("showalerts", showAlerts);
                context.startService(intent);
            }
        } catch (Exception e) {
            syncInProgress = false;
            e.printStackTrace();
        }
    }

    /**
     * At triggerAtMillis ReminderAlarmReceiver gets the reminder text and request code. The same
     * request code replaces an earlier alarm (snooze).
     */
    public static void setupReminderAlarm(int reqCode, String text, long triggerAtMillis) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.putExtra(ReminderAlarmReceiver.REMINDER_TEXT, text);
        intent.putExtra(ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG, reqCode);
        PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, intent, getPendingIntentFlags());
        setAlarm(context, triggerAtMillis, pi);
    }

    /**
     * Cancels the alarm of the reminder, stops its sound and removes its notification. False when
     * something failed.
     */
    public static boolean dismissReminder(int reqCode) {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            Intent intent = new Intent(context, ReminderAlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, intent, getPendingIntentFlags());
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
            stopReminderSound();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(reqCode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops the reminder sound and leaves the reminder as a notification.
     */
    public static TimerTask getTimerTaskForDismiss(final int reqCode) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    stopReminderSound();
                    showReminderNotification(reqCode);
                } catch (Exception e) {
                }
            }
        };
    }

    private static void stopReminderSound() {
        try {
            if (ShowReminder.reminderMediaPlayer != null) {
                ShowReminder.reminderMediaPlayer.stop();
                ShowReminder.reminderMediaPlayer.release();
            }
        } catch (Exception e) {
        }
        ShowReminder.reminderMediaPlayer = null;
    }

    /**
     * Sets the bill-payment reminder alarm for the time in preference "nextreminder" (written as
     * dd-MM-yyyy HH-mm-ss or dd-MMM-yy 17-00-00). Nothing happens without a stored time.
     */
    public static void scheduleElecBillPaymentReminder() {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String nextReminder = pref.getString(PayElectricityBill.NEXT_REMINDER_DATE, null);
            Date when = StringToDateTime(nextReminder, "dd-MM-yyyy HH-mm-ss");
            if (when == null)
                when = StringToDateTime(nextReminder, "dd-MMM-yy HH-mm-ss");
            if (when == null)
                return;
            Intent intent = new Intent(context, ElecBillPaymentNotifReceiver.class);
            intent.setAction(ElecBillPaymentNotifReceiver.SHOW_NOTIFICATION);
            PendingIntent pi = PendingIntent.getBroadcast(context, ElecBillPaymentNotifReceiver.BILLPAY_NOTIF_REQ_ID, intent, getPendingIntentFlags());
            setAlarm(context, when.getTime(), pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * A wake-up alarm at the wall-clock time; exact (also in Doze) where the app may set exact
     * alarms, inexact otherwise.
     */
    private static void setAlarm(Context context, long atMillis, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            } catch (SecurityException e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, atMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, atMillis, pi);
        }
    }

    /*********************************************************************************************
     * Device, OTP and phone-book helpers
     *********************************************************************************************/

    /**
     * The device id, also kept in deviceID: the IMEI where the system still gives it (before
     * Android 10, with READ_PHONE_STATE), else ANDROID_ID, else a random id made once and kept in
     * the preferences.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getDeviceIMEI() {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        String id = null;
        try {
            if (Build.VERSION.SDK_INT < 29 && hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
        }
        if (id == null || id.length() < 5) {
            id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        if (id == null || id.length() < 5) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            id = pref.getString("devid", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                pref.edit().putString("devid", id).apply();
            }
        }
        deviceID = id;
        return id;
    }

    /**
     * Once OTP_REQ_RESET_MINUTES have passed since the last OTP request (or none is known), the
     * request count goes back to 0 so that "Get OTP" is offered again.
     */
    public static void setFetchOTPFlag() {
        if (otpReqCount > 0 && (otpLastReqTime == null
                || System.currentTimeMillis() - otpLastReqTime.getTime() > OTP_REQ_RESET_MINUTES * 60 * 1000L)) {
            otpReqCount = 0;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            pref.edit().putInt("otpreqcount", 0).apply();
        }
    }

    /**
     * Adds the NuWay sync account (served by CustomAuthenticator and SyncAdapter) and turns on its
     * contact sync.
     */
    public static void createAccountInPhone() {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        Account account = new Account(SyncContacts.ACCOUNT_NAME, SyncContacts.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
    }

    /**
     * Makes the default notification tone available in the device's tone picker as "NuWay" (an
     * entry in MediaStore pointing at the system default notification sound).
     */
    public static void addDefaultNotifToneToRingToneLib() {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (defaultTone == null)
                return;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, "NuWay");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "NuWay");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri newTone = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newTone == null)
                return;
            InputStream in = context.getContentResolver().openInputStream(defaultTone);
            OutputStream out = context.getContentResolver().openOutputStream(newTone);
            if (in != null && out != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "online" when the status reply carries no away time, otherwise the away-since time it
     * carries.
     */
    public static String getUserOnlineStatus(int msgType, String body) {
        if (body == null || body.trim().isEmpty())
            return "online";
        return body;
    }

    /**
     * Whether the user's phone number (known from the stored contact) is in the device phone book.
     */
    public static boolean IsAnExistingPhoneContact(String userName) {
        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        if (contact == null || contact.phone == null)
            return false;
        return GetPhoneBookName(contact) != null;
    }

    /**
     * The phone-book name stored for the contact's number, or null.
     */
    public static String GetPhoneBookName(MyContact c) {
        if (c.phone == null)
            return null;
        String name = com.obvavio.cclib.aggservices.Utils.getPhoneContactName(c.phone);
        if (name == null && c.phone.contains("-"))
            name = com.obvavio.cclib.aggservices.Utils.getPhoneContactName(getMobileNumberUnformatted(c.phone));
        return name;
    }

    /**
     * Adds the contacts (marked as phone contacts) and, when sendJustInstalled is true, tells each
     * of them that this app was just installed. Runs on a background thread.
     */
    public static void checkAndUpdateContacts(final List<MyContact> contacts, final boolean sendJustInstalled) {
        if (contacts == null)
            return;
        new Thread() {
            public void run() {
                for (MyContact contact : contacts) {
                    try {
                        contact.isMyPhoneContact = true;
                        if (MessagesHelper.getMessageInstance().getContact(contact.userName) == null)
                            MessagesHelper.getMessageInstance().addContact(contact);
                        if (sendJustInstalled)
                            MessagesHelper.getMessageInstance().sendJustInstalledMsg(contact);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /*********************************************************************************************
     * Location sharing
     *********************************************************************************************/

    /**
     * Starts "find me": the location updates and the foreground service FindMeFGSvc, which sends
     * the location to userName every few seconds.
     */
    public static void startSendingLoc(String userName) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        GoogleMapUtils.findMeRecipient = userName;
        GoogleMapUtils.findMeRecipientName = (contact != null && contact.displayName != null) ? contact.displayName : userName;
        GoogleMapUtils.findMeOrigTime = System.currentTimeMillis();
        GoogleMapUtils.findMe = true;
        if (GoogleMapUtils.myLocationObj == null) {
            GoogleMapUtils.myLocationObj = new GetMyCoord();
            GoogleMapUtils.myLocationObj.startUpdate();
        }
        Intent intent = new Intent(context, FindMeFGSvc.class);
        intent.setAction(FindMeFGSvc.START);
        intent.putExtra(FindMeFGSvc.USER_TAG, userName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Asks FindMeFGSvc to send the final message and stop; it clears the "find me" state.
     */
    public static void stopSendingLocation() {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        Intent intent = new Intent(context, FindMeFGSvc.class);
        intent.setAction(FindMeFGSvc.STOP);
        intent.putExtra(FindMeFGSvc.USER_TAG, GoogleMapUtils.findMeRecipient);
        context.startService(intent);
    }

    /**
     * Writes the text to GetRootDirectory()/folder/fileName, replacing the file.
     */
    public static void SaveToFile(String fileName, String folder, String content) {
        try {
            File dir = new File(GetRootDirectory().getAbsolutePath(), folder);
            if (!dir.exists())
                dir.mkdirs();
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*********************************************************************************************
     * Payments glue
     *********************************************************************************************/

    /**
     * Creates the payment engine for the user. Its results go to the app's event handlers:
     * completed transactions to IEventsHandlerTrans, messages to IEventsHandlerProgressInd.
     */
    public static void initialisePaymentEngine(Activity a) {
        MyProfile profile = MessagesHelper.getMessageInstance().getMyProfile();
        String userName = MessagesHelper.getMessageInstance().getMyUserName();
        String phone = profile != null ? profile.phoneNumber : null;
        pymtEngine = new PaymentEngine(XMPPConnHelper.getXmppConnInstance().appContext, userName, phone, new IPayments() {
            @Override
            public void onTransCompleted(TransResponse transResponse, int responseStatus) {
                // a failed payment tells the user why (e.g. the order was left unpaid)
                if (responseStatus == IPayments.TRANS_FAILED && transResponse != null && transResponse.errorMsg != null)
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(transResponse.errorMsg);
                // a cleared payment (paid, or covered by credit) carries out the booking the screen set up
                final BookingInput bi = com.obvavio.cclib.aggservices.BookingModule.bookingInput;
                if ((responseStatus == IPayments.TRANS_SUCCESS || responseStatus == IPayments.TRANS_SKIPPED)
                        && com.obvavio.cclib.aggservices.BookingModule.bookingType == 1 && bi != null && transResponse != null) {
                    bi.orderID = transResponse.orderID;
                    bi.debitedAmount = transResponse.netTransAmt;
                    bi.creditUtilised = transResponse.creditUtilised;
                    new Thread() {
                        public void run() {
                            new BookingEngine(XMPPConnHelper.getXmppConnInstance().appContext, new IBookingStatus() {
                                public void onBookingCompleted(String result, int retCode) {
                                    if (result != null && result.contains(":::"))
                                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast(result.substring(result.indexOf(":::") + 3));
                                    IEventsHandlerTrans.getEventHandlerInstance().TransactionCompleted(result, retCode);
                                }

                                public void onToastMsg(String msg) {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(msg);
                                }
                            }).initiateBooking(bi);
                        }
                    }.start();
                    return;
                }
                IEventsHandlerTrans.getEventHandlerInstance().TransactionCompleted(
                        transResponse != null ? transResponse.orderID : null, responseStatus);
            }

            @Override
            public void onToastMsg(String message) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(message);
            }

            @Override
            public void onTransInitiation(String message) {
                IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
            }
        });
    }

    /**
     * Result of the UPI app (request code 304). True when it reports SUCCESS; the engine then
     * completes the transaction.
     */
    public static boolean UpiPaymentCallback(Intent data) {
        if (data == null || pymtEngine == null)
            return false;
        String status = data.getStringExtra(IPayments.UPI_RESP_STATUS);
        if (status == null || !status.equalsIgnoreCase(IPayments.UPI_RESP_STATUS_SUCCESS))
            return false;
        TransResponse transResponse = pymtEngine.getTransResponse();
        String orderID = transResponse != null ? transResponse.orderID : data.getStringExtra(IPayments.UPI_RESP_TXNREF);
        pymtEngine.OnUPIPaymentCallback(orderID);
        return true;
    }

    public static void PayUTransCallback(int requestCode, int resultCode, Intent data) {
        if (pymtEngine != null)
            pymtEngine.onPayUCallback(requestCode, resultCode, data, pymtEngine);
    }

    /*********************************************************************************************
     * Notifications and SIP call UI
     *********************************************************************************************/

    /**
     * The new-message notification. Tapping it opens SecondScreen on userName. Without a contact
     * (the summary after a network change) text holds one line per unread message and is shown
     * in inbox style. playTone false posts it silently; the LED takes the colour preference of
     * phone contacts or of public users.
     */
    public static void notifyOfNewMessage(MyContact contact, String userName, boolean isPhoneContact, String title,
                                          boolean isImportant, String text, boolean playTone) {
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = playTone ? MSG_CHANNEL_ID : MSG_CHANNEL_ID + ".SILENT";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, playTone ? "NuWay messages" : "NuWay messages (silent)",
                        playTone ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                if (!playTone)
                    channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, SecondScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("isFromNotification", true);
            if (userName != null)
                intent.putExtra("username", userName);
            PendingIntent pi = PendingIntent.getActivity(context, NEW_MSG_NOTIF_ID, intent, getPendingIntentFlags());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(getNotifIcon(0))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(isImportant ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

            if (contact == null && text != null) {
                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                for (String line : text.split("\n")) {
                    if (!line.isEmpty())
                        inbox.addLine(line);
                }
                builder.setStyle(inbox);
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }

            String ledColor = pref.getString(isPhoneContact ? "NOTIFLEDCONTACTS" : "NOTIFLEDPUBLIC", "96beff");
            try {
                builder.setLights(Color.parseColor("#" + ledColor.substring(ledColor.length() - 6)), 500, 2000);
            } catch (Exception e) {
            }

            if (playTone) {
                String tone = null;
                if (contact != null)
                    tone = isImportant ? contact.notifToneImp : contact.notifToneNormal;
                if (tone == null)
                    tone = pref.getString("PING_TONE_NORMAL_CONTACTS", null);
                Uri toneUri = tone != null ? Uri.parse(tone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(toneUri);
                builder.setVibrate(new long[]{0, 250, 200, 250});
            } else {
                builder.setOnlyAlertOnce(true);
            }
            nm.notify(NEW_MSG_NOTIF_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the new-message notification (all new messages share it), e.g. when a message in it
     * was recalled (id) or the conversation was opened (0).
     */
    public static void removeNotification(long id) {
        try {
            NotificationManager nm = (NotificationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NEW_MSG_NOTIF_ID);
        } catch (Exception e) {
        }
    }

    /**
     * Ongoing notification of a fired reminder (ShowReminder.txtReminder) that reopens
     * ShowReminder; its id is reqCode.
     */
    public static void showReminderNotification(int reqCode) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(REMINDER_CHANNEL_ID, "NuWay reminders", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, ShowReminder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG, reqCode);
        intent.putExtra(ReminderAlarmReceiver.REMINDER_TEXT, ShowReminder.txtReminder);
        PendingIntent pi = PendingIntent.getActivity(context, reqCode, intent, getPendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
                .setSmallIcon(getNotifIcon(2))
                .setContentTitle("Reminder")
                .setContentText(ShowReminder.txtReminder)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ShowReminder.txtReminder))
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(false);
        nm.notify(reqCode, builder.build());
    }

    /**
     * Small icon of the app's notifications (type 1 = bill payment reminder, the others share it).
     */
    public static int getNotifIcon(int type) {
        return R.drawable.nuway_logo_lp_notif;
    }

    /**
     * Ongoing "calling" notification of an outgoing call, with a hang-up action; tapping it opens
     * the call screen.
     */
    public static void sipCallingNotification(String userName, String text) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        NotificationCompat.Builder builder = getCallNotificationBuilder(context, userName, 1)
                .setContentText(text)
                .addAction(R.drawable.ic_stat_call_reject_notif, "Hang up", getCallActionIntent(context, userName, "hangup", 1));
        getNotificationManager(context).notify(SIP_CALL_NOTIF_ID, builder.build());
    }

    /**
     * Ongoing in-call notification with hang-up, speaker and mute actions (handled by
     * SipCallNotifActionReceiver, which posts it again after a toggle).
     */
    public static void sipInCallNotification(String userName) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        MessagesHelper helper = MessagesHelper.getMessageInstance();
        MyContact contact = helper.getContact(userName);
        String name = (contact != null && contact.displayName != null) ? contact.displayName : userName;
        NotificationCompat.Builder builder = getCallNotificationBuilder(context, userName, 5)
                .setContentText("On call with " + name)
                .addAction(R.drawable.ic_stat_call_reject_notif, "Hang up", getCallActionIntent(context, userName, "hangup", 1))
                .addAction(R.drawable.ic_call_speaker, helper.speakerMode ? "Speaker off" : "Speaker", getCallActionIntent(context, userName, "speaker", 2))
                .addAction(helper.isMuted ? R.drawable.ic_call_unmuted : R.drawable.ic_call_muted, helper.isMuted ? "Unmute" : "Mute", getCallActionIntent(context, userName, "mute", 3));
        getNotificationManager(context).notify(SIP_CALL_NOTIF_ID, builder.build());
    }

    public static void removeSipNotification() {
        try {
            getNotificationManager(XMPPConnHelper.getXmppConnInstance().appContext).cancel(SIP_CALL_NOTIF_ID);
        } catch (Exception e) {
        }
    }

    public static void removeSipCallOverExistingNotification() {
        try {
            getNotificationManager(XMPPConnHelper.getXmppConnInstance().appContext).cancel(SIP_CALL_OVER_EXISTING_NOTIF_ID);
        } catch (Exception e) {
        }
    }

    /**
     * Call-state broadcasts of the SIP engine (numbers come as "Nu:<user name>"): RINGING opens the
     * call screen (or, during a call, the call-over-existing screen with its notification),
     * OFFHOOK shows the in-call notification and state 5, IDLE removes the call notifications and
     * reports state 9.
     */
    public static void ProcessCallAction(String number, String state) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        MessagesHelper helper = MessagesHelper.getMessageInstance();
        String userName = number;
        if (userName != null && userName.startsWith(SipCallActionReceiver.IP_CALL_NUM_PREFIX))
            userName = userName.substring(SipCallActionReceiver.IP_CALL_NUM_PREFIX.length());
        if (userName == null)
            userName = helper.currCallInfo.userName;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (org.sipdroid.sipua.ui.Receiver.state_incoming_while_on_call != 0) {
                Intent intent = new Intent(context, IPCallOverExistingScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(IPCallOverExistingScreen.USERNAME_TAG, userName);
                intent.putExtra(IPCallOverExistingScreen.CALLSTATE_TAG, 3);
                PendingIntent pi = PendingIntent.getActivity(context, SIP_CALL_OVER_EXISTING_NOTIF_ID, intent, getPendingIntentFlags());
                NotificationCompat.Builder builder = getCallNotificationBuilder(context, userName, 3)
                        .setContentText("Incoming call from " + getCallerName(userName))
                        .setContentIntent(pi);
                getNotificationManager(context).notify(SIP_CALL_OVER_EXISTING_NOTIF_ID, builder.build());
                context.startActivity(intent);
            } else {
                helper.currCallInfo.userName = userName;
                helper.isInitiatedByMe = false;
                helper.currCallInfo.callTime = getCurrentDateTime();
                helper.currCallInfo.callType = CallLogRowItem.INCOMING_TYPE;
                Intent intent = new Intent(context, IPCallScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(IPCallScreen.USERNAME_TAG, userName);
                intent.putExtra(IPCallScreen.CALLSTATE_TAG, 3);
                context.startActivity(intent);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (userName != null)
                sipInCallNotification(userName);
            helper.currCallInfo.callType = CallLogRowItem.INCALL_TYPE;
            IEventsHandlerCall.getEventHandlerInstance().IpCallStateChanged(userName, 5, "IPCALL");
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            removeSipNotification();
            removeSipCallOverExistingNotification();
            // the ended call goes to the call log: talked (off-hook) or not, from its answer time on
            CallLogRowItem call = helper.currCallInfo;
            if (call.userName != null && call.callTime != null) {
                boolean talked = call.callType == CallLogRowItem.INCALL_TYPE;
                call.callDuration = talked && org.sipdroid.sipua.ui.Receiver.ccCall != null
                        ? (SystemClock.elapsedRealtime() - org.sipdroid.sipua.ui.Receiver.ccCall.base) / 1000 : 0L;
                call.callType = helper.isInitiatedByMe ? CallLogRowItem.OUTGOING_TYPE
                        : talked ? CallLogRowItem.INCOMING_TYPE : CallLogRowItem.MISSED_TYPE;
                DbHelper.getDbHelperInstance().makeCallLogEntry(call);
                helper.currCallInfo = new CallLogRowItem();
            }
            IEventsHandlerCall.getEventHandlerInstance().IpCallStateChanged(userName, 9, "ALL");
        }
    }

    private static String getCallerName(String userName) {
        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        return (contact != null && contact.displayName != null) ? contact.displayName : userName;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Ongoing call notification that opens IPCallScreen in callState for userName.
     */
    private static NotificationCompat.Builder getCallNotificationBuilder(Context context, String userName, int callState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, "NuWay calls", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            getNotificationManager(context).createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, IPCallScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IPCallScreen.USERNAME_TAG, userName);
        intent.putExtra(IPCallScreen.CALLSTATE_TAG, callState);
        PendingIntent pi = PendingIntent.getActivity(context, SIP_CALL_NOTIF_ID, intent, getPendingIntentFlags());
        return new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_handset)
                .setContentTitle(context.getString(R.string.app_name) + " call")
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(NotificationCompat.CATEGORY_CALL);
    }

    private static PendingIntent getCallActionIntent(Context context, String userName, String action, int requestCode) {
        Intent intent = new Intent(context, SipCallNotifActionReceiver.class);
        intent.putExtra("action", action);
        intent.putExtra("username", userName);
        return PendingIntent.getBroadcast(context, SIP_CALL_NOTIF_ID + requestCode, intent, getPendingIntentFlags());
    }

    /*********************************************************************************************
     * Images and files, backup and restore
     *********************************************************************************************/

    /**
     * The folder under which the NuWay/... folders live: the app's own folder on external storage
     * from Android 10 on (the app's internal files folder when there is none), the external
     * storage root before.
     */
    @SuppressWarnings("deprecation")
    public static File GetRootDirectory() {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dir = context.getExternalFilesDir(null);
            return dir != null ? dir : context.getFilesDir();
        }
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The text after the last '/'.
     */
    public static String getFileName(String pathOrUri) {
        if (pathOrUri == null)
            return null;
        return pathOrUri.substring(pathOrUri.lastIndexOf('/') + 1);
    }

    /**
     * The extension without the dot: from the name (isUri false) or from the MIME type of the
     * content uri (isUri true). Null when there is none.
     */
    public static String getFileExtn(String nameOrUri, boolean isUri) {
        if (nameOrUri == null)
            return null;
        if (isUri) {
            String extn = null;
            try {
                String mimeType = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().getType(Uri.parse(nameOrUri));
                if (mimeType != null)
                    extn = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            } catch (Exception e) {
            }
            if (extn == null || extn.isEmpty())
                extn = MimeTypeMap.getFileExtensionFromUrl(nameOrUri);
            return (extn == null || extn.isEmpty()) ? null : extn;
        }
        String name = getFileName(nameOrUri);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return null;
        return name.substring(dot + 1);
    }

    /**
     * {uri, display name, size in bytes} of a content or file uri; null when it cannot be read.
     */
    public static String[] getFilePathFromUri(Uri uri) {
        return getUriDetails(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    }

    /**
     * {uri, display name, size in bytes} of a media (image/video) uri; null when it cannot be read.
     */
    public static String[] getMediaFilePathFromUri(Uri uri) {
        return getUriDetails(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
    }

    private static String[] getUriDetails(Uri uri, String[] projection) {
        if (uri == null)
            return null;
        try {
            if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (!file.exists())
                    return null;
                return new String[]{uri.toString(), file.getName(), String.valueOf(file.length())};
            }
            Cursor cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null)
                return null;
            String[] details = null;
            try {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(projection[0]));
                    String size = cursor.getString(cursor.getColumnIndex(projection[1]));
                    if (size != null)
                        details = new String[]{uri.toString(), name != null ? name : getFileName(uri.getPath()), size};
                }
            } finally {
                cursor.close();
            }
            return details;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream openStream(Uri uri) throws java.io.IOException {
        if (uri.getScheme() == null)
            return new java.io.FileInputStream(uri.getPath());
        return XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().openInputStream(uri);
    }

    /**
     * The image scaled down to fit maxWidth x maxHeight (aspect kept); null when it cannot be read.
     */
    public static Bitmap getBitmapAPI29(Uri uri, float maxHeight, float maxWidth) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = openStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight)
                options.inSampleSize *= 2;
            in = openStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null)
                return null;
            return scaleToFit(bitmap, maxWidth, maxHeight);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap scaleToFit(Bitmap bitmap, float maxWidth, float maxHeight) {
        float ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        if (ratio >= 1)
            return bitmap;
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Re-encodes the image as JPEG at quality, at most 1280 px (to send) or 512 px (profile
     * picture) on its longer side. With saveCopy the result is written under
     * NuWay/Attachments/Outgoing or NuWay/ProfilePics and imgUri/imgPath name that file; otherwise
     * they name the source. imgUri is null on failure.
     */
    public static ImageCompressed CompressImageApi29(Uri src, long fileSize, boolean saveCopy, int imgType, int quality) {
        ImageCompressed result = new ImageCompressed();
        try {
            float maxSide = imgType == ImageCompressed.IMGTYPE_PROFILEPIC ? 512 : 1280;
            Bitmap bitmap = getBitmapAPI29(src, maxSide, maxSide);
            if (bitmap == null)
                return result;
            result.img = bitmap;
            if (!saveCopy) {
                result.imgUri = src;
                result.imgPath = src.getPath();
                return result;
            }
            String folder = imgType == ImageCompressed.IMGTYPE_PROFILEPIC ? "NuWay/ProfilePics" : "NuWay/Attachments/Outgoing";
            File dir = new File(GetRootDirectory().getAbsolutePath(), folder);
            if (!dir.exists())
                dir.mkdirs();
            File out = new File(dir, "IMG_" + DateTimeToString(getCurrentDateTime(), "yyyyMMdd_HHmmssSSS") + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();
            result.imgPath = out.getAbsolutePath();
            result.imgUri = Uri.fromFile(out);
        } catch (Exception e) {
            e.printStackTrace();
            result.imgUri = null;
        }
        return result;
    }

    /**
     * A copy scaled down by factor in each direction.
     */
    public static Bitmap CompressBitmap(Bitmap bm, int factor) {
        return Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() / factor), Math.max(1, bm.getHeight() / factor), true);
    }

    public static void CompressBitmapToFile(Bitmap bm, String path, Bitmap.CompressFormat fmt, int quality) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bm.compress(fmt, quality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] drawableToByteArray(Drawable d) {
        return ImageHelper.drawableToByteArray(d);
    }

    /**
     * Null for a null or empty blob.
     */
    public static Drawable byteToDrawable(byte[] b) {
        return ImageHelper.byteToDrawable(b);
    }

    /**
     * The photo the camera wrote to outputPath, at most 1024 px on its longer side and turned
     * upright; the camera's thumbnail in data when the file is empty. Null on failure.
     */
    public static Drawable getDrawableFromCamera(Activity a, Intent data, Uri outputUri, String outputPath) {
        try {
            Bitmap bitmap = null;
            File photo = new File(outputPath);
            if (photo.exists() && photo.length() > 0) {
                bitmap = getBitmapAPI29(Uri.fromFile(photo), 1024, 1024);
                if (bitmap != null) {
                    int orientation = new ExifInterface(outputPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                }
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            if (bitmap == null)
                return null;
            return new android.graphics.drawable.BitmapDrawable(a.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens GetRootDirectory()/folder/fileName in an image viewer.
     */
    public static void showPicture(String fileName, String folder) {
        openFile(new File(new File(GetRootDirectory().getAbsolutePath(), folder), fileName).getAbsolutePath());
    }

    /**
     * Writes the image into GetRootDirectory()/folder and opens it in an image viewer.
     */
    public static void showPicture(byte[] image, String folder) {
        try {
            File dir = new File(GetRootDirectory().getAbsolutePath(), folder);
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(dir, "IMG_" + DateTimeToString(getCurrentDateTime(), "yyyyMMdd_HHmmssSSS") + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(image);
            fos.close();
            openFile(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a file (a path or a content uri) with an app that views its type.
     */
    public static void openFile(String path) {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        try {
            Uri uri;
            String mimeType = null;
            if (path.startsWith("content:")) {
                uri = Uri.parse(path);
                mimeType = context.getContentResolver().getType(uri);
            } else {
                File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
                uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
                String extn = getFileExtn(file.getName(), false);
                if (extn != null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extn.toLowerCase(Locale.ENGLISH));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ShowToast("No app found to open this file", Toast.LENGTH_SHORT);
        }
    }

    /**
     * What a conversation backup file holds (JSON).
     */
    private static class ConvBackup {
        String userName;
        String memberName;
        int contactType;
        List<MyMessage> messages;
    }

    private static Gson getBackupGson() {
        return new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").create();
    }

    private static File getConversationsDir() {
        File dir = new File(GetRootDirectory().getAbsolutePath(), "NuWay/Conversations");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    private static String getSafeFileName(String name) {
        return name == null ? "chat" : name.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /**
     * Backs up the whole conversation with userName as JSON to
     * NuWay/Conversations/<name>_<time>.nwb (read back by restoreConv). Returns the file path, or
     * null when it failed or there was nothing to back up (with showToast a toast says so).
     */
    public static String saveConvToFile(String userName, String memberName, int contactType, boolean showToast) {
        try {
            ArrayList<MyMessage> messages = DbHelper.getDbHelperInstance().getCurrContactConv(userName, MyMessage.FETCH_ALL, 0, -1);
            if (messages.isEmpty()) {
                if (showToast)
                    ShowToast("No messages to backup", Toast.LENGTH_SHORT);
                return null;
            }
            ConvBackup backup = new ConvBackup();
            backup.userName = userName;
            backup.memberName = memberName;
            backup.contactType = contactType;
            backup.messages = messages;
            File file = new File(getConversationsDir(), getSafeFileName(memberName != null ? memberName : userName) + "_"
                    + DateTimeToString(getCurrentDateTime(), "yyyyMMddHHmmss") + ".nwb");
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            getBackupGson().toJson(backup, writer);
            writer.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The conversation as readable text ("time  sender: message" lines) in
     * NuWay/Conversations/<name>.txt. Returns the file path, or null.
     */
    public static String saveConvToFilePlainFormat(String userName, String memberName) {
        try {
            ArrayList<MyMessage> messages = DbHelper.getDbHelperInstance().getCurrContactConv(userName, MyMessage.FETCH_ALL, 0, -1);
            File file = new File(getConversationsDir(), getSafeFileName(memberName != null ? memberName : userName) + ".txt");
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write("Conversation with " + (memberName != null ? memberName : userName) + "\n\n");
            for (MyMessage msg : messages) {
                String sender;
                if (msg.msgdirection == 1)
                    sender = "Me";
                else if (msg.grpPingSenderName != null)
                    sender = msg.grpPingSenderName;
                else
                    sender = memberName != null ? memberName : userName;
                String text = MessagesHelper.getMessageInstance().getMsgText(msg.msgType, msg.messageBody, msg.msgdirection);
                writer.write(DateTimeToString(msg.messageDateTime, "dd-MMM-yy HH:mm") + "  " + sender + ": " + text + "\n");
            }
            writer.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a backup written by saveConvToFile (uri text) and stores its messages; messages already
     * present are skipped. The main-screen chat rows are reloaded afterwards.
     */
    public static void restoreConv(String fileUri) {
        try {
            InputStream in = openStream(Uri.parse(fileUri));
            ConvBackup backup;
            try {
                backup = getBackupGson().fromJson(new BufferedReader(new InputStreamReader(in, "UTF-8")), ConvBackup.class);
            } finally {
                in.close();
            }
            if (backup == null || backup.userName == null || backup.messages == null) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("This is not a NuWay conversation backup");
                return;
            }
            if (MessagesHelper.getMessageInstance().getContact(backup.userName) == null)
                MessagesHelper.getMessageInstance().addUnknownContact(backup.userName);
            for (MyMessage msg : backup.messages) {
                DbHelper.getDbHelperInstance().insertDataInUserMessages(msg, true);
            }
            MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Conversation restored");
        } catch (Exception e) {
            e.printStackTrace();
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not restore the conversation");
        }
    }

    /**
     * After the user confirms, backs up every conversation of the main screen in the background.
     */
    public static void backupAll(final Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("Backup")
                .setMessage("Backup all conversations to NuWay/Conversations ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                backupProgressCount++;
                                IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
                                int count = 0;
                                try {
                                    for (RowItem row : new ArrayList<RowItem>(MessagesHelper.getMessageInstance().getChatInfoMainScreen())) {
                                        MyContact contact = MessagesHelper.getMessageInstance().getContact(row.user_name);
                                        if (saveConvToFile(row.user_name, row.member_name, contact != null ? contact.contactType : 1, false) != null)
                                            count++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    backupProgressCount--;
                                    if (backupProgressCount < 1)
                                        IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
                                }
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(count + " conversation(s) backed up to NuWay/Conversations/");
                            }
                        }.start();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Lets the user pick a backup file; the result comes to a.onActivityResult with requestCode.
     */
    public static void getBackedUpFilePath(Activity a, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        a.startActivityForResult(Intent.createChooser(intent, "Select the backup file"), requestCode);
    }

    /*********************************************************************************************
     * Misc
     *********************************************************************************************/

    public static BizGroup getBizGroupIcon(int bizGroupId) {
        return DbHelper.getDbHelperInstance().getBizGroupIcon(bizGroupId);
    }

    public static ConvRowItem MessageToConvRowItem(MyMessage m) {
        ConvRowItem row = new ConvRowItem(m.messageID, m.messageUserName, m.messageBody, m.profilePicID, m.image, m.msgType,
                m.grpPingSenderUserName, m.grpPingSenderName, m.msgPostedBy, m.msgPostedAt, m.msgIdFromOrigin, m.msgIdOrigPost,
                m.msgRepliedBy, m.msgRepliedAt, m.msgTypeOfMsgRepliedTo, m.msgRepliedTo, m.msgdirection, m.messageDateTime,
                m.isImportant, m.pingStatus, m.isFirstMsgOfDay, false);
        row.replyToMsgOf = m.replyToMsgOf;
        row.msgPostedByName = m.msgPostedByName;
        row.replyByName = m.replyByName;
        row.replyToName = m.replyToName;
        return row;
    }

    /**
     * Writes to the Android log and appends a line (time, tag, message, exception) to the app's
     * log file nuway_log.txt in its internal files folder.
     */
    public static void Log(Exception ex, String tag, String msg) {
        android.util.Log.e(tag, msg != null ? msg : "", ex);
        try {
            File logFile = new File(XMPPConnHelper.getXmppConnInstance().appContext.getFilesDir(), LOG_FILE_NAME);
            synchronized (LOG_FILE_LOCK) {
                FileWriter writer = new FileWriter(logFile, true);
                writer.write(DateTimeToString(getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss") + " " + tag + " " + (msg != null ? msg : "")
                        + (ex != null ? " " + ex.toString() : "") + "\n");
                writer.close();
            }
        } catch (Exception e) {
        }
    }

    // ---- Server members (app servlets) ----


    /**
     * The one application server: every servlet is https://APP_SERVER_HOST:8091/MyServletsForAndroidApps/<name>.
     */
    private static final String APP_SERVER_HOST = "vendor.example";
    private static final int APP_SERVER_PORT = 8091;
    private static final String APP_SERVLETS_PATH = "/MyServletsForAndroidApps/";
    private static final String APP_CLIENT_KEY = "YOUR_CLIENT_KEY";
    private static final int APP_SERVER_TIMEOUT = 60000;
    private static final int APP_SERVER_PROBE_TIMEOUT = 5000;
    private static final int APP_HTTP_OK = 200;
    /**
     * pinRequested runs on the UI thread, so it waits for its worker less than the 5 s input-event
     * ANR limit. A reply arriving later still stores the OTP.
     */
    private static final long OTP_REQUEST_WAIT_MS = 4000L;

    // region Infrastructure

    /**
     * Returns null if any step fails, so callers must check for it. Only the certificates in the
     * bundled keystore are trusted.
     */
    public static SSLContext getSSLContext() {
        return getSSLContext("getSSLContext");
    }

    /**
     * callerTag only names the caller in the failure log.
     */
    public static SSLContext getSSLContext(String callerTag) {
        SSLContext sslContext = null;
        try {
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream in;
            // API 16 loads a separate keystore resource.
            if (Build.VERSION.SDK_INT == 16)
                in = context.getResources().openRawResource(R.raw.centosserverkey_api16);
            else
                in = context.getResources().openRawResource(R.raw.centosserverkey);
            try {
                trustStore.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            System.out.println(callerTag + ": no SSL context, " + e);
            sslContext = null;
        }
        return sslContext;
    }

    /**
     * Sends a POST on a connection whose headers the caller has already set. Returns the response
     * lines joined with no separators. Never returns null: any failure or a status other than 200
     * yields an empty builder, which callers treat as no answer.
     */
    public static StringBuilder ExecutePostServlet(HttpsURLConnection connection, String body) {
        StringBuilder sb = new StringBuilder();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/html");
            connection.setRequestProperty("clkey", APP_CLIENT_KEY);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Every request setting must come before getOutputStream or getInputStream.
            connection.setChunkedStreamingMode(getChunkedStreamingSize());
            connection.setConnectTimeout(APP_SERVER_TIMEOUT);
            connection.setReadTimeout(APP_SERVER_TIMEOUT);
            connection.setRequestProperty("Connection", "close");
            // A chunked request always has a body; with a null body it is empty.
            connection.setDoOutput(true);
            if (null != body) {
                Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(body);
                writer.close();
            }
            String line;
            // getInputStream throws IOException for 4xx and 5xx statuses.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                if (connection.getResponseCode() == APP_HTTP_OK) {
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } finally {
                bufferedReader.close();
            }
        } catch (IllegalStateException state) {
        } catch (UnsupportedEncodingException encoding) {
        } catch (IOException io) {
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return sb;
    }

    public static int getChunkedStreamingSize() {
        return 1024;
    }

    /**
     * Multipart upload target of AttachmentManager.executeUpload.
     */
    public static String getSaveAttachment_SSL_URL() {
        return getAppServletURL("SaveAttachment");
    }

    /**
     * Download target of AttachmentManager (GET, optional Range header).
     */
    public static String getDownloadAttachment_SSL_URL() {
        return getAppServletURL("DownloadAttachment");
    }

    /**
     * Asks the server whether a file with the same content (SHA-256) and size is already stored.
     * Returns the server-side file name to reuse, or null to upload.
     */
    public static String checkIfFileExists(String attachmentUri, long fileSize) {
        String fileHash = getContentHash(attachmentUri);
        if (fileHash == null)
            return null;
        String reply = callAppServlet("CheckIfFileExists", null,
                "fsize", String.valueOf(fileSize),
                "fhash", fileHash);
        return reply.isEmpty() ? null : reply;
    }

    /**
     * Real reachability probe: a network must be up and the app server must accept a TCP
     * connection. Blocks for up to 5 s, so call it off the UI thread.
     */
    public static boolean IsInternetAvailable() {
        try {
            if (NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext))
                return false;
        } catch (Exception ignore) {
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(APP_SERVER_HOST, APP_SERVER_PORT), APP_SERVER_PROBE_TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    // endregion

    // region Licence / version validity, device, OTP, account

    /**
     * The server decides whether this build may run: "0" = valid, "1" = this version is no longer
     * valid. Returns null when there is no answer, so the caller keeps the previous status.
     */
    public static String checkAppValidity() {
        String reply = callAppServlet("CheckAppValidity", null,
                "appver", String.valueOf(BuildConfig.VERSION_CODE),
                "appvername", BuildConfig.VERSION_NAME);
        return reply.isEmpty() ? null : reply.trim();
    }

    /**
     * 1 = this device is the user's registered device, 2 = it is not (re-verify), -1 = unknown.
     */
    public static int checkUserDeviceStatus(String userName) {
        int status = -1;
        try {
            String deviceId = (Utils.deviceID != null) ? Utils.deviceID : Utils.getDeviceIMEI();
            String reply = callAppServlet("CheckUserDeviceStatus", null,
                    "username", userName,
                    "devid", deviceId);
            if (!reply.isEmpty())
                status = Integer.valueOf(reply.trim());
        } catch (Exception ex) {
            status = -1;
        }
        return status;
    }

    /**
     * Asks the server to send an OTP by SMS to the number; the server replies with the OTP, which
     * the screens compare with the one typed or read from the SMS. Called on the UI thread: the
     * request runs on a worker thread and this waits for it at most OTP_REQUEST_WAIT_MS. A reply
     * arriving after that is still stored, but the method has already returned false.
     */
    public static boolean pinRequested(final String nationalNumber, final String dialCode) {
        final boolean[] requested = {false};
        Thread worker = new Thread() {
            public void run() {
                try {
                    String reply = callAppServlet("GetOtp", null,
                            "phonenumber", nationalNumber,
                            "dialcode", dialCode);
                    int pin = reply.isEmpty() ? 0 : Integer.valueOf(reply.trim());
                    if (pin > 0) {
                        Date now = Utils.getCurrentDateTime();
                        Utils.confidentialPinFromServer = pin;
                        Utils.otpReqCount++;
                        Utils.otpLastReqTime = now;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("otp", pin);
                        // Registration restores the number from "dial-number"; a number without a
                        // dial code (SetGdLock) leaves the stored one as it is.
                        if (dialCode != null)
                            editor.putString("mobilenum", dialCode + "-" + nationalNumber);
                        editor.putInt("otpreqcount", Utils.otpReqCount);
                        editor.putString("optlastreqtime", Utils.DateTimeToString(now, "ddMMyyHHmmss"));
                        editor.apply();
                        synchronized (requested) {
                            requested[0] = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        worker.start();
        try {
            worker.join(OTP_REQUEST_WAIT_MS);
        } catch (InterruptedException ignore) {
        }
        synchronized (requested) {
            return requested[0];
        }
    }

    /**
     * Creates (isNewUser) or updates the account and profile on the server; the chat account is
     * created there with the device id as password.
     */
    public static boolean UpdateUserProfile(MyProfile profile, boolean isNewUser, boolean detailsChanged) {
        String reply = callAppServlet("UpdateUserProfile", new Gson().toJson(profile.convertToServerVer(), MyProfileServerVer.class),
                "username", profile.userName,
                "newuser", String.valueOf(isNewUser),
                "dtlchg", String.valueOf(detailsChanged));
        return Boolean.valueOf(reply);
    }

    /**
     * Stores the own profile picture on the server with the next picture id, or removes it when
     * null, and then in the local profile.
     */
    public static boolean updateProfilePic(Drawable profilePic) {
        boolean success = false;
        try {
            MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
            byte[] picBytes = (profilePic != null) ? ImageHelper.drawableToByteArray(profilePic) : null;
            int newPicID = myProfile.profilePicID + 1;
            String reply = callAppServlet("UpdateProfilePic",
                    (picBytes != null) ? Base64.encodeToString(picBytes, Base64.DEFAULT) : null,
                    "username", myProfile.userName,
                    "picid", String.valueOf(newPicID));
            if (Boolean.valueOf(reply)) {
                DbHelper.getDbHelperInstance().updateProfilePicInDB(picBytes, newPicID, null);
                myProfile.profilePic = profilePic;
                myProfile.profilePicID = newPicID;
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    public static boolean deleteMyAccount() {
        String reply = callAppServlet("DeleteMyAccount", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "devid", Utils.deviceID);
        return Boolean.valueOf(reply);
    }

    // endregion

    // region Users, contacts, groups, ratings, polls

    /**
     * Picture bytes of the group, or null when there is none or no answer.
     */
    public static byte[] GetGroupProfilePic(String groupUserName) {
        try {
            String reply = callAppServlet("GetGroupProfilePic", null,
                    "username", MessagesHelper.getMessageInstance().getMyUserName(),
                    "grpun", groupUserName);
            if (!reply.isEmpty())
                return Base64.decode(reply, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the number of server records updated; less than 1 means the picture was not saved.
     */
    public static int updateGroupProfilePic(String groupUserName, String base64Image) {
        int rows = 0;
        try {
            String reply = callAppServlet("UpdateGroupProfilePic", base64Image,
                    "username", MessagesHelper.getMessageInstance().getMyUserName(),
                    "grpun", groupUserName);
            if (!reply.isEmpty())
                rows = Integer.valueOf(reply.trim());
        } catch (Exception ex) {
            rows = 0;
        }
        return rows;
    }

    /**
     * The new name goes in the body (UTF-8), not in a header.
     */
    public static boolean updateGroupName(String groupUserName, String newName) {
        String reply = callAppServlet("UpdateGroupName", newName,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "grpun", groupUserName);
        return Boolean.valueOf(reply);
    }

    public static void removeGroupMemberFromDialPlan(String roomName, String csvMembers) {
        callAppServlet("RemoveGroupMemberFromDialPlan", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "grpun", roomName,
                "members", csvMembers);
    }

    /**
     * refCode is the invite reference "<encrypted invited user>##<encrypted group id>" (both
     * encrypted and URL-encoded with the invite key); the server decodes it and adds the user to
     * the group.
     */
    public static boolean joinGroupfromInvite(String myUserName, String refCode) {
        String reply = callAppServlet("JoinGroupFromInvite", null,
                "username", myUserName,
                "refcode", refCode);
        return Boolean.valueOf(reply);
    }

    /**
     * The comments go in the body (UTF-8).
     */
    public static boolean submitUserRating(String userToRate, int rating, String comments, int ratingType, String orderId) {
        String reply = callAppServlet("SubmitUserRating", comments,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "ratedusr", userToRate,
                "rating", String.valueOf(rating),
                "rtyp", String.valueOf(ratingType),
                "orderid", orderId);
        return Boolean.valueOf(reply);
    }

    /**
     * "ratingValue:::ratingCount:::userName[:::fullName]", or "" when none. Never null.
     */
    public static String getUserRating(String userName, int ratingType) {
        return callAppServlet("GetUserRating", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "ratedusr", userName,
                "rtyp", String.valueOf(ratingType));
    }

    /**
     * Each entry is "ratingValue,ratingCount,userName". Null when there is no answer.
     */
    public static List<String> getRatingsOfServiceProviders() {
        String reply = callAppServlet("GetRatingsOfServiceProviders", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName());
        return parseAppServletReply(reply, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Registers a new poll with its initial response summary (body).
     */
    public static boolean createPollResponse(long pollMsgId, String pollResponse) {
        String reply = callAppServlet("CreatePollResponse", pollResponse,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "pollid", String.valueOf(pollMsgId));
        return Boolean.valueOf(reply);
    }

    /**
     * Aggregated response summary of the poll, or "" when none. Never null.
     */
    public static String getPollResponse(long pollMsgId) {
        return callAppServlet("GetPollResponse", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "pollid", String.valueOf(pollMsgId));
    }

    /**
     * Service-provider setup request. The meaning of the arguments is not known from the callers
     * (only (null, 1, null, -1, null, null) is used); they are passed on as p1..p6, nulls left out.
     */
    public static boolean addSPSetupReq(String p1, int p2, String p3, int p4, String p5, String p6) {
        String reply = callAppServlet("AddSPSetupReq", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "p1", p1,
                "p2", String.valueOf(p2),
                "p3", p3,
                "p4", String.valueOf(p4),
                "p5", p5,
                "p6", p6);
        return Boolean.valueOf(reply);
    }

    /**
     * A phone contact was added: if its number belongs to a user not yet in my contacts, offer to
     * add them and say "just installed" (SendJustInstalledMsg).
     */
    public static void checkNewContact(String name, String number) {
        try {
            if (number == null || MessagesHelper.getMessageInstance().getMyUserName() == null)
                return;
            ArrayList<MyContact> found = Utils.searchGlobalContacts("Phone", Utils.getMobileNumberUnformatted(number), number, false);
            if (found == null)
                return;
            ArrayList<MyContact> newContacts = new ArrayList<>();
            for (MyContact contact : found) {
                if (contact.contactType == 2 || MessagesHelper.getMessageInstance().getContact(contact.userName) != null)
                    continue;
                contact.contactType = 1;
                contact.displayName = name;
                newContacts.add(contact);
            }
            if (newContacts.isEmpty())
                return;
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            Intent intent = new Intent(context, SendJustInstalledMsg.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(SendJustInstalledMsg.CONTACTSLIST, new Gson().toJson(newContacts));
            intent.putExtra(SendJustInstalledMsg.CONTACTNAME, name);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the phone book's numbers to the server, which answers with the users registered under
     * them; those are added to my contacts and get a NuWay entry in the phone book. Progress (0-100)
     * and completion (1 done, 0 failed) go to IEventsHandlerSync. Clears syncInProgress.
     */
    public static boolean syncContacts() {
        boolean success = false;
        Utils.syncInProgress = true;
        try {
            LinkedHashMap<String, MyContact> phoneBook = new LinkedHashMap<>();
            for (MyContact phoneContact : com.obvavio.cclib.aggservices.Utils.getPhoneContactsWithoutEmailIDs()) {
                if (phoneContact.phone == null)
                    continue;
                String number = Utils.getMobileNumberUnformatted(phoneContact.phone);
                if (!number.isEmpty() && !phoneBook.containsKey(number))
                    phoneBook.put(number, phoneContact);
            }
            Gson gson = new Gson();
            String reply = callAppServlet("SyncContacts", gson.toJson(new ArrayList<>(phoneBook.keySet())),
                    "username", MessagesHelper.getMessageInstance().getMyUserName());
            List<MyContactServerVer> users = parseAppServletReply(reply, new TypeToken<ArrayList<MyContactServerVer>>() {
            }.getType());
            if (users != null) {
                int done = 0;
                for (MyContactServerVer user : users) {
                    MyContact contact = user.ConvertToClientVer();
                    MyContact phoneContact = (contact.phone != null) ? phoneBook.get(Utils.getMobileNumberUnformatted(contact.phone)) : null;
                    if (phoneContact != null && contact.contactType != 2) {
                        contact.contactType = 1;
                        contact.displayName = phoneContact.displayName;
                        contact.amPhoneContact = true;
                        if (MessagesHelper.getMessageInstance().getContact(contact.userName) == null)
                            MessagesHelper.getMessageInstance().addContact(contact);
                        DbHelper.getDbHelperInstance().updateIsPhoneContactStatus(contact.userName, true);
                        if (!SyncContacts.IsExistingNuWayContact(phoneContact.phone))
                            SyncContacts.updatePhoneContactsProfile(phoneContact.phone, contact.userName, phoneContact.displayName);
                    }
                    done++;
                    IEventsHandlerSync.getEventHandlerInstance().OnSyncUpdate(done * 100 / users.size());
                }
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            Utils.syncInProgress = false;
        }
        IEventsHandlerSync.getEventHandlerInstance().OnSyncComplete(success ? 1 : 0);
        return success;
    }

    // endregion

    // region Recharge, payment masters, bills, flights

    /**
     * Comma-separated master-data versions (at least 13). Null when empty or without a comma.
     */
    public static String[] getRechargeInfoVersion() {
        String[] result = null;
        String serverVersion = callAppServlet("GetOperatorInfoVersion", null);
        if ((serverVersion.length() > 0) && (serverVersion.indexOf(",") > 0)) {
            result = serverVersion.split(",");
        }
        return result;
    }

    /**
     * opType 1 mobile, 2 DTH, 4 electricity, 5 landline.
     */
    public static List<OperatorCode> GetOperators(int opType) {
        String reply = callAppServlet("GetOperators", null,
                "optype", String.valueOf(opType));
        return parseAppServletReply(reply, new TypeToken<ArrayList<OperatorCode>>() {
        }.getType());
    }

    public static List<TelecomCircle> GetTelecomCircles() {
        String reply = callAppServlet("GetTelecomCircles", null);
        return parseAppServletReply(reply, new TypeToken<ArrayList<TelecomCircle>>() {
        }.getType());
    }

    public static List<UpiBank> GetUpiBanksList() {
        String reply = callAppServlet("GetUpiBanksList", null);
        return parseAppServletReply(reply, new TypeToken<ArrayList<UpiBank>>() {
        }.getType());
    }

    public static List<PaymentOption> GetPaymentOptions() {
        String reply = callAppServlet("GetPaymentOptions", null);
        return parseAppServletReply(reply, new TypeToken<ArrayList<PaymentOption>>() {
        }.getType());
    }

    /**
     * Telecom operator of a 10-digit mobile number, or null if unknown.
     */
    public static OperatorCode GetOperatorCode(String mobileNumber) {
        String reply = callAppServlet("GetOperatorCode", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "phonenumber", mobileNumber);
        return parseAppServletReply(reply, OperatorCode.class);
    }

    public static List<RechargeResponse> GetRechargeHistory(int opType) {
        String reply = callAppServlet("GetRechargeHistory", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "optype", String.valueOf(opType));
        return parseAppServletReply(reply, new TypeToken<ArrayList<RechargeResponse>>() {
        }.getType());
    }

    /**
     * The user's recharge credit as text; "" when none. Never null.
     */
    public static String getRechargeCredit() {
        return callAppServlet("GetRechargeCredit", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName());
    }

    /**
     * Null when the bill could not be fetched.
     */
    public static ElecBillDueAmtResponse getElecBillDueAmount(String consumerNo, String providerId, String billUnit, String procCycle) {
        String reply = callAppServlet("GetElecBillDueAmount", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "custid", consumerNo,
                "opcode", providerId,
                "bu", billUnit,
                "pc", procCycle);
        return parseAppServletReply(reply, ElecBillDueAmtResponse.class);
    }

    public static ArrayList<Country> GetActiveCountriesList() {
        String reply = callAppServlet("GetActiveCountriesList", null);
        return parseAppServletReply(reply, new TypeToken<ArrayList<Country>>() {
        }.getType());
    }

    public static List<City> GetCitiesList() {
        List<AppMasterItem> items = parseAppServletReply(callAppServlet("GetCitiesList", null),
                new TypeToken<ArrayList<AppMasterItem>>() {
                }.getType());
        if (items == null)
            return null;
        List<City> cities = new ArrayList<>();
        for (AppMasterItem item : items) {
            City city = new City();
            city.setID(String.valueOf(item.id));
            city.setDesc(item.desc);
            city.setActive(item.active);
            cities.add(city);
        }
        return cities;
    }

    public static List<com.obvavio.cclib.Service> GetServicesList() {
        List<AppMasterItem> items = parseAppServletReply(callAppServlet("GetServicesList", null),
                new TypeToken<ArrayList<AppMasterItem>>() {
                }.getType());
        if (items == null)
            return null;
        // Fully qualified: an import of android.app.Service would otherwise take the name.
        List<com.obvavio.cclib.Service> services = new ArrayList<>();
        for (AppMasterItem item : items) {
            com.obvavio.cclib.Service service = new com.obvavio.cclib.Service();
            service.setID(String.valueOf(item.id));
            service.setDesc(item.desc);
            service.setActive(item.active);
            services.add(service);
        }
        return services;
    }

    public static List<Airport> GetAirportsList() {
        List<AppAirportItem> items = parseAppServletReply(callAppServlet("GetAirportsList", null),
                new TypeToken<ArrayList<AppAirportItem>>() {
                }.getType());
        if (items == null)
            return null;
        List<Airport> airports = new ArrayList<>();
        for (AppAirportItem item : items) {
            airports.add(new Airport(item.code, item.city, item.name, item.country));
        }
        return airports;
    }

    public static List<GMapNearbyPlace> GetGMapNearbyPlaces() {
        String reply = callAppServlet("GetGMapNearbyPlaces", null);
        return parseAppServletReply(reply, new TypeToken<ArrayList<GMapNearbyPlace>>() {
        }.getType());
    }

    /**
     * Age groups and occupations; null when there is no answer.
     */
    public static UserDemographicsMaster getUserDemographicsMaster() {
        AppDemographicsReply reply = parseAppServletReply(callAppServlet("GetUserDemographicsMaster", null),
                AppDemographicsReply.class);
        if (reply == null)
            return null;
        UserDemographicsMaster master = new UserDemographicsMaster();
        if (reply.ageGroups != null) {
            for (AppMasterItem item : reply.ageGroups)
                master.addAgeGroup(item.id, item.desc);
        }
        if (reply.occupations != null) {
            for (AppMasterItem item : reply.occupations)
                master.addOccupation(item.id, item.desc);
        }
        return master;
    }

    /**
     * Raw JSON array of FlightSearchResult; "" when there is no answer.
     */
    public static String getFlightSearchResults(String origin, String dest, String startDate, String returnDate, String travelClass,
                                                String adults, String kids, String infants, String flightType, String reasonableOnly) {
        return callAppServlet("GetFlightSearchResults", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "org", origin,
                "des", dest,
                "start", startDate,
                "return", returnDate,
                "cls", travelClass,
                "ad", adults,
                "kid", kids,
                "inf", infants,
                "type", flightType,
                "rson", reasonableOnly);
    }

    /**
     * "alertReqId" or "alertReqId,smsAlertFee"; null when the alert was not added.
     */
    public static String addPriceAlert(String searchCriteria, String modeType, String carrierId, String flightCode,
                                       String travelDate, String flightType, Integer thresholdPrice) {
        String reply = callAppServlet("AddPriceAlert", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "srch", searchCriteria,
                "typ", modeType,
                "cid", carrierId,
                "fcode", flightCode,
                "tvldt", travelDate,
                "type", flightType,
                "prc", String.valueOf(thresholdPrice));
        return reply.isEmpty() ? null : reply;
    }

    public static List<FlightAlertRowItem> GetPriceAlerts() {
        String reply = callAppServlet("GetPriceAlerts", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName());
        return parseAppServletReply(reply, new TypeToken<ArrayList<FlightAlertRowItem>>() {
        }.getType());
    }

    public static Boolean ModifyPriceAlert(String alertReqId, Integer newPrice) {
        String reply = callAppServlet("ModifyPriceAlert", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "id", alertReqId,
                "prc", String.valueOf(newPrice));
        return Boolean.valueOf(reply);
    }

    public static Boolean CancelPriceAlert(String alertReqId) {
        String reply = callAppServlet("CancelPriceAlert", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "id", alertReqId);
        return Boolean.valueOf(reply);
    }

    // endregion

    // region Healthcare

    /**
     * "storeName:::majorVer:::basesVer:::bases:::operatorCode:::batchCount", or "" when the user
     * is not a store. Never null.
     */
    public static String GetPharmaInfo(String userName) {
        return callAppServlet("GetPharmaInfo", null,
                "username", userName);
    }

    /**
     * One row per (order, offer), grouped by orderID; null when there is no answer.
     */
    public static List<OrderRowItem> GetPharmaOrdersFromServer(String userName, int viewedBy, String myLocation, String distCovered) {
        String reply = callAppServlet("GetPharmaOrders", null,
                "username", userName,
                "viewedby", String.valueOf(viewedBy),
                "loc", myLocation,
                "dist", distCovered);
        return parseAppServletReply(reply, new TypeToken<ArrayList<OrderRowItem>>() {
        }.getType());
    }

    /**
     * Completed, unpaid orders of the store with their commission. Never null.
     */
    public static List<Prescription> GetPharmaOrderCommissions(String ownerUserName) {
        String reply = callAppServlet("GetPharmaOrderCommissions", null,
                "username", ownerUserName);
        List<Prescription> orders = parseAppServletReply(reply, new TypeToken<ArrayList<Prescription>>() {
        }.getType());
        return (orders != null) ? orders : new ArrayList<Prescription>();
    }

    public static boolean UpdatePharmaCommissionStatus(String ownerUserName) {
        String reply = callAppServlet("UpdatePharmaCommissionStatus", null,
                "username", ownerUserName);
        return Boolean.valueOf(reply);
    }

    /**
     * action is Offer.PHARMA_UPDATEOFFER_TYPE_* (1 status, 2 final price); the offer goes as JSON
     * in the body.
     */
    public static boolean UpdatePharmaOffer(Offer offer, int action) {
        String reply = callAppServlet("UpdatePharmaOffer", new Gson().toJson(offer, Offer.class),
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                Offer.PHARMA_UPDATEOFFER_TYPE_TAG, String.valueOf(action));
        return Boolean.valueOf(reply);
    }

    /**
     * Stores serving the location "lat,lng". Never null.
     */
    public static List<Pharmacist> GetPrefPharmaList(String coord) {
        String reply = callAppServlet("GetPrefPharmaList", null,
                "username", MessagesHelper.getMessageInstance().getMyUserName(),
                "coord", coord);
        List<Pharmacist> list = parseAppServletReply(reply, new TypeToken<ArrayList<Pharmacist>>() {
        }.getType());
        return (list != null) ? list : new ArrayList<Pharmacist>();
    }

    // endregion

    // region Private helpers of the server members

    private static String getAppServletURL(String servletName) {
        return "https://" + APP_SERVER_HOST + ":" + APP_SERVER_PORT + APP_SERVLETS_PATH + servletName;
    }

    /**
     * POSTs to the app-server servlet with the name/value pairs as request headers (null values
     * are left out) and the optional body. Returns the reply, or "" when there is no SSL context,
     * the call fails or the status is not 200. Never null.
     */
    private static String callAppServlet(String servletName, String body, String... headers) {
        StringBuilder sb = new StringBuilder();
        try {
            SSLContext sslContext = getSSLContext(servletName);
            if (sslContext != null) {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(getAppServletURL(servletName)).openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    if (headers[i + 1] != null)
                        connection.setRequestProperty(headers[i], headers[i + 1]);
                }
                sb = ExecutePostServlet(connection, body);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Gson reading of a servlet reply; null for an empty or malformed reply.
     */
    private static <T> T parseAppServletReply(String reply, Type type) {
        if (reply == null || reply.isEmpty())
            return null;
        try {
            return new Gson().fromJson(reply, type);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Hex SHA-256 of a content uri's or a file path's bytes; null if unreadable.
     */
    private static String getContentHash(String uriOrPath) {
        InputStream in = null;
        try {
            try {
                in = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().openInputStream(Uri.parse(uriOrPath));
            } catch (Exception e) {
                in = null;
            }
            if (in == null)
                in = new FileInputStream(new File(uriOrPath));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Reply rows of GetCitiesList / GetServicesList and of the demographics lists.
     */
    private static class AppMasterItem {
        int id;
        String desc;
        boolean active;
    }

    private static class AppAirportItem {
        String code;
        String city;
        String name;
        String country;
    }

    private static class AppDemographicsReply {
        List<AppMasterItem> ageGroups;
        List<AppMasterItem> occupations;
    }

    // endregion

    /**
     * Daily usage statistics: counts the messages exchanged with each user since the last run,
     * keeps them in usage_stats and sends them to the server. On success the run time is stored
     * (UsageStatisticsReceiver.LASTCHKTAG); the next run is scheduled either way.
     */
    public static void updateUsageStatistics() {
        Context context = XMPPConnHelper.getXmppConnInstance().appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long lastRun = prefs.getLong(UsageStatisticsReceiver.LASTCHKTAG, now - 24L * 60 * 60 * 1000);
        List<UsageStatistics> stats = DbHelper.getDbHelperInstance().getMsgExchangeCount(lastRun);
        DbHelper.getDbHelperInstance().insertMsgExchangeCount(stats);
        String reply = callAppServlet("UpdateUsageStatistics", new Gson().toJson(stats),
                "username", MessagesHelper.getMessageInstance().getMyUserName());
        if (reply.equalsIgnoreCase("true"))
            prefs.edit().putLong(UsageStatisticsReceiver.LASTCHKTAG, now).apply();
        MessagesHelper.getMessageInstance().scheduleUsageStatisticsUpdate();
    }

    /**
     * Sends the app's log file (written by Log) to the server and removes the sent part from it once it is stored.
     */
    public static void uploadLogInfo() {
        File logFile = new File(XMPPConnHelper.getXmppConnInstance().appContext.getFilesDir(), LOG_FILE_NAME);
        if (!logFile.exists() || logFile.length() == 0)
            return;
        try {
            byte[] bytes = new byte[(int) logFile.length()];
            FileInputStream in = new FileInputStream(logFile);
            int read = 0, n;
            while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0)
                read += n;
            in.close();
            String log = new String(bytes, 0, read, "UTF-8");
            String reply = callAppServlet("UploadLogInfo", log,
                    "username", MessagesHelper.getMessageInstance().getMyUserName());
            if (reply.equalsIgnoreCase("true")) {
                synchronized (LOG_FILE_LOCK) {
                    byte[] all = new byte[(int) logFile.length()];
                    FileInputStream rest = new FileInputStream(logFile);
                    int total = 0;
                    while (total < all.length && (n = rest.read(all, total, all.length - total)) > 0)
                        total += n;
                    rest.close();
                    FileOutputStream out = new FileOutputStream(logFile, false);
                    if (total > read)
                        out.write(all, read, total - read);
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- XMPP members ----


    /**
     * Looks users up in the server's user directory (XEP-0055 on search.&lt;service&gt;, vCard
     * based). field "Username" matches the user name, "Phone" the phone digits (kept in the vCard's
     * ORGUNIT), "Any" any of them or the name (whole values: the server's store does no prefix match). Each hit is completed from its
     * vCard. Before login the search runs on a short anonymous connection. forSelf: a search for my
     * own account, whose phone is fullPhone. Null on failure, empty when nothing matches.
     */
    public static ArrayList<MyContact> searchGlobalContacts(String field, String value, String fullPhone, boolean forSelf) {
        XMPPTCPConnection tempConn = null;
        try {
            if (value == null || value.trim().length() == 0) return new ArrayList<MyContact>();
            XMPPConnection conn = XMPPConnHelper.getXmppConnInstance().getConnection();
            if (conn == null || !conn.isAuthenticated()) {
                tempConn = new XMPPTCPConnection(XMPPConnHelper.configBuilder().build());
                tempConn.connect();
                tempConn.loginAnonymously();
                conn = tempConn;
            }
            String searchService = "search." + conn.getServiceName();
            String term = value.trim();
            List<String[]> queries = new ArrayList<String[]>();
            if ("Username".equalsIgnoreCase(field)) {
                queries.add(new String[]{"user", term.split("@")[0]});
            } else if ("Phone".equalsIgnoreCase(field)) {
                queries.add(new String[]{"orgunit", term.replaceAll("[^\\d]", "")});
            } else {
                queries.add(new String[]{"user", term.split("@")[0]});
                queries.add(new String[]{"nick", term});
                // the name in the form SearchContactsResults sends it (lower case, no spaces) is kept in orgname
                queries.add(new String[]{"orgname", term});
                String digits = term.replaceAll("[^\\d]", "");
                if (digits.length() > 0) queries.add(new String[]{"orgunit", digits});
            }
            UserSearchManager searchManager = new UserSearchManager(conn);
            Map<String, String> jids = new LinkedHashMap<String, String>();
            for (String[] query : queries) {
                Form answer = searchManager.getSearchForm(searchService).createAnswerForm();
                answer.setAnswer(query[0], query[1]);
                ReportedData data = searchManager.getSearchResults(answer, searchService);
                for (ReportedData.Row row : data.getRows()) {
                    List<String> jidValues = row.getValues("jid");
                    if (jidValues != null && jidValues.size() > 0) {
                        jids.put(jidValues.get(0).split("@")[0], jidValues.get(0));
                    }
                }
            }
            ArrayList<MyContact> contacts = new ArrayList<MyContact>();
            VCardManager vCardManager = VCardManager.getInstanceFor(conn);
            for (String userName : jids.keySet()) {
                MyContact contact = new MyContact();
                contact.userName = userName;
                contact.jFullID = userName + "@of.vendor.example";
                contact.contactType = 1;
                contact.displayName = userName;
                try {
                    VCard vCard = vCardManager.loadVCard(jids.get(userName));
                    if (vCard.getNickName() != null) contact.displayName = vCard.getNickName();
                    contact.displayNamePublic = contact.displayName;
                    contact.email = vCard.getEmailHome();
                    contact.phone = vCard.getPhoneHome("CELL");
                    contact.vehicleRegnNumber = vCard.getField("VEHREGN");
                    if (vCard.getAvatar() != null) contact.setProfilePic(vCard.getAvatar());
                    String picId = vCard.getField("ProfilePicID");
                    contact.profilePicID = picId != null ? Integer.parseInt(picId.trim()) : 0;
                    contact.properties = XMPPConnHelper.getXmppConnInstance().readProperties(vCard);
                    contact.properties.userName = userName;
                    contact.privacyLastChanged = contact.properties.privacyLastChanged;
                } catch (Exception ignore) {
                }
                if (forSelf) contact.phone = fullPhone;
                contacts.add(contact);
            }
            return contacts;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSearchContacts_nuw", "ExcpnSearchContacts:");
        } finally {
            if (tempConn != null) tempConn.disconnect();
        }
        return null;
    }

    /** Whether userName is an owner or admin of the group's room. */
    public static boolean IsGroupAdmin(String groupUserName, String userName) {
        try {
            MultiUserChat muc = XMPPConnHelper.getXmppConnInstance().getMUC(groupUserName);
            if (muc == null) {
                XMPPConnection conn = XMPPConnHelper.getXmppConnInstance().getConnection();
                if (conn == null || !conn.isAuthenticated()) return false;
                muc = org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(conn)
                        .getMultiUserChat(groupUserName.split("@")[0] + "@conference.of.vendor.example");
            }
            List<Affiliate> admins = new ArrayList<Affiliate>(muc.getOwners());
            admins.addAll(muc.getAdmins());
            String user = userName.split("@")[0];
            for (Affiliate admin : admins) {
                if (admin.getJid() != null && admin.getJid().split("@")[0].equalsIgnoreCase(user)) return true;
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnIsGrpAdmin_nuw", "ExcpnIsGrpAdmin:");
        }
        return false;
    }

    /** Sends my current coordinates ("lat,lng", type 4) to the recipient; false without a location or connection. */
    public static boolean sendMyLocation(String recipient) {
        try {
            String loc = GoogleMapUtils.myLocationObj != null ? GoogleMapUtils.myLocationObj.getCurrLocation() : null;
            if (loc == null) return false;
            MyMessage msg = new MyMessage();
            msg.messageID = System.currentTimeMillis();
            msg.msgIdFromOrigin = msg.messageID;
            msg.msgIdOrigPost = -1L;
            msg.messageUserName = recipient;
            msg.msgType = MyMessage.MSG_TYPE_FIND_ME_COORD;
            msg.messageBody = loc;
            PendingMessage pm = new PendingMessage();
            pm.setMessage(msg);
            pm.setContactType(1);
            return XMPPConnHelper.getXmppConnInstance().sendMessage(pm, true);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSendLoc_nuw", "ExcpnSendLoc:");
        }
        return false;
    }

    /** Back on screen: no longer away, and available to the server. */
    public static void setUserStatusAsOnline() {
        Utils.awaySinceTime = null;
        try {
            XMPPConnection conn = XMPPConnHelper.getXmppConnInstance().getConnection();
            if (conn != null && conn.isAuthenticated()) {
                conn.sendStanza(new Presence(Presence.Type.available));
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSetOnline_nuw", "ExcpnSetOnline:");
        }
    }

    /**
     * Drops the request to learn when userName comes online: the queued status request (type 10)
     * to that user is removed.
     */
    public static Boolean cancelOnlineNotifRequest(String userName) {
        try {
            MessagesHelper.getMessageInstance().updatePendingMsgStatus(userName, -1L, MyMessage.MSG_TYPE_USER_STATUS_REQ);
            return Boolean.TRUE;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnCancelOnline_nuw", "ExcpnCancelOnline:");
        }
        return Boolean.FALSE;
    }

    /** Tears the chat connection down after a failed login; group rooms must be joined again. */
    public static void disconnect() {
        XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
        XMPPConnHelper.getXmppConnInstance().isJoinedRooms(false);
        Utils.AppIsOnline = false;
    }
}
