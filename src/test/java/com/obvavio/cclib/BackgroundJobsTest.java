package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.obvavio.cclib.ops.GcmConnectionService;
import com.obvavio.cclib.ops.SimStateChangedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** J42 boot and connection checks, J45 usage statistics, J46 online-notification request, scheduled jobs, contact sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private Application app;
    private String me;

    @Before
    public void setUp() {
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        me = DevicesTestSupport.setUpMe();
    }

    private ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Intent firedAlarmIntent(Class<?> target) {
        return alarmIntent(target, false);
    }

    /** The intent an alarm set for this component would deliver; cancel: the alarm fires (it is gone after). */
    private Intent alarmIntent(Class<?> target, boolean cancel) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            PendingIntent pi = a.operation;
            if (pi == null) continue;
            Intent i = Shadows.shadowOf(pi).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                if (cancel) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
                return i;
            }
        }
        return null;
    }

    private JobInfo pendingJob(int id) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    @Test
    public void masterDataCheckScheduledThroughTheDispatcherFetchesTheListsAndReArmsForTomorrow() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        com.obvavio.cclib.aggservices.Utils.scheduleRechargeInfoVerCheck(1);
        Intent job = alarmIntent(RechargeVerInfoChkJobService.class, true);
        assertNotNull("job alarm", job);
        assertNull(firedAlarmIntent(RechargeVerInfoChkJobService.class));

        Robolectric.buildService(RechargeVerInfoChkJobService.class, job).create().startCommand(0, 1);
        // the versions stored, then the next check armed for a day later
        DevicesTestSupport.await("versions stored and the next check", () -> prefs.getLong("verchk", 0) > 0
                && firedAlarmIntent(RechargeVerInfoChkJobService.class) != null);
        assertTrue(prefs.getInt("oplistver", -1) >= 1);
        assertTrue(prefs.getInt("citylistver", -1) >= 1);
        assertFalse(DbHelper.getDbHelperInstance().getUpiBanksList().isEmpty());
    }

    @Test
    public void bootStartsTheMessageServiceWhichBootsTheAppAndSchedulesConnectionChecks() throws Exception {
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo boot = pendingJob(179584);
        assertNotNull("boot job", boot);
        assertEquals(1, boot.getExtras().getInt("mode"));

        XMPPConnHelper.getXmppConnInstance().appContext = null;
        DevicesTestSupport.runJob(BootupJobService.class, boot);
        DevicesTestSupport.await("message service alarm", () -> firedAlarmIntent(MessageService.class) != null);
        Intent start = firedAlarmIntent(MessageService.class);
        assertEquals(1, start.getIntExtra("mode", -1));

        MessagesHelper.getMessageInstance().setMyProfile(null);
        Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
        DevicesTestSupport.await("connection checks scheduled", () -> pendingJob(5001) != null);
        assertTrue(Utils.IsAppBootUpSuccess);
        assertEquals(me, MessagesHelper.getMessageInstance().getMyUserName());
    }

    @Test
    public void messageJobRunsTheConnectionWithItsExtras() throws Exception {
        Intent job = new Intent(app, MessageJobService.class).putExtra("mode", 1).putExtra("userstatus", "-1");
        Robolectric.buildService(MessageJobService.class, job).create().startCommand(0, 1);
        DevicesTestSupport.await("boot-up done", () -> pendingJob(5001) != null);
        assertTrue(Utils.IsAppBootUpSuccess);
    }

    @Test
    public void connectionCheckReceiverAndGcmTaskStartTheMessageServiceInCheckMode() throws Exception {
        new CheckConnectionStatusReceiver().onReceive(app, new Intent());
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("mode", -1));

        Robolectric.buildService(GcmConnectionService.class,
                new Intent(app, GcmConnectionService.class).setAction(GcmConnectionService.TASK_TAG_PERIODIC))
                .create().startCommand(0, 1);
        final Intent[] gcm = new Intent[1];
        DevicesTestSupport.await("service started by the task", () -> (gcm[0] = Shadows.shadowOf(app).getNextStartedService()) != null);
        assertEquals(MessageService.class.getName(), gcm[0].getComponent().getClassName());
        assertEquals(2, gcm[0].getIntExtra("mode", -1));
    }

    @Test
    public void dailyUsageStatisticsAlarmRunsTheUploadJob() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MessagesHelper.getMessageInstance().scheduleUsageStatisticsUpdate();
        Intent alarm = firedAlarmIntent(UsageStatisticsReceiver.class);
        assertNotNull("statistics alarm", alarm);

        new UsageStatisticsReceiver().onReceive(app, alarm);
        JobInfo job = pendingJob(1);
        assertEquals(UsageStatisticsJobService.class.getName(), job.getService().getClassName());
        DevicesTestSupport.runJob(UsageStatisticsJobService.class, job);
        DevicesTestSupport.await("upload recorded", () -> prefs.getLong(UsageStatisticsReceiver.LASTCHKTAG, 0) > 0);
    }

    /** The device's phone book as its contacts provider serves it: contacts with one number each. */
    public static class PhoneBook extends ContentProvider {
        private final List<ContentValues> contacts = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < contacts.size(); i++) {
                if (args != null && !args[0].equals(String.valueOf(i + 1))) continue;
                ContentValues row = new ContentValues(contacts.get(i));
                row.put(ContactsContract.Contacts._ID, i + 1);
                row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, i + 1);
                row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
                Object[] values = new Object[projection.length];
                for (int k = 0; k < values.length; k++) values[k] = row.get(projection[k]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            contacts.add(values);
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return ContentUris.withAppendedId(uri, contacts.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSyncRequestedForTheAppsAccountRunsTheContactsSyncThroughTheSyncService() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        XmlResourceParser xml = service.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlResourceParser.START_TAG) ;
        assertEquals(SyncContacts.ACCOUNT_TYPE, xml.getAttributeValue(ANDROID_NS, "accountType"));
        assertEquals(ContactsContract.AUTHORITY, xml.getAttributeValue(ANDROID_NS, "contentAuthority"));

        IBinder binder = Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // the system's sync manager calls the adapter
        ISyncAdapter.Stub.asInterface(binder).startSync(null, ContactsContract.AUTHORITY,
                new Account(SyncContacts.ACCOUNT_NAME, SyncContacts.ACCOUNT_TYPE), new Bundle());
        DevicesTestSupport.await("contacts sync started", () -> pendingJob(5003) != null);
    }

    @Test
    public void aNewPhoneBookContactOnNuWayOpensThePromptWhoseSendTellsThem() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        DevicesTestSupport.logIn(me);
        assertTrue(Utils.ProcessAppBootUp());
        try (ChatTestSupport.Peer friend = new ChatTestSupport.Peer()) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Farah");
            contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+91" + friend.userName);
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);

            final Intent[] prompt = new Intent[1];
            DevicesTestSupport.await("the prompt", () -> (prompt[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(SendJustInstalledMsg.class.getName(), prompt[0].getComponent().getClassName());
            Robolectric.buildActivity(SendJustInstalledMsg.class, prompt[0]).setup().get().findViewById(R.id.btnSend).performClick();
            friend.nextText("Hi, I just installed NuWay");
        }
    }

    @Test
    public void cancelOnlineRequestJobDropsTheRequestForThatUser() throws Exception {
        final String friend = AppTestState.newUserName();
        XMPPConnHelper.getXmppConnInstance().addOnlineNotifRequest(friend);
        assertTrue(MessagesHelper.getMessageInstance().onlineNotifAlreadyRequested(friend));

        Intent job = new Intent(app, CancelUserOnlineReqJobService.class).putExtra("username", friend);
        Robolectric.buildService(CancelUserOnlineReqJobService.class, job).create().startCommand(0, 1);
        DevicesTestSupport.await("request dropped",
                () -> !MessagesHelper.getMessageInstance().onlineNotifAlreadyRequested(friend));
    }

    @Test
    public void simChangeWhileInTheBackgroundStillRechecksTheDeviceAndAsksToVerifyTheNumber() throws Exception {
        AppTestState.accountOnServer(me, "another device");
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {   // as Android 8 and later answer a background start
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        new SimStateChangedReceiver().onReceive(background, new Intent("android.intent.action.SIM_STATE_CHANGED"));
        final Intent[] verify = new Intent[1];
        DevicesTestSupport.await("number verification", () -> (verify[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VerifyPhoneNum.class.getName(), verify[0].getComponent().getClassName());
    }
}
