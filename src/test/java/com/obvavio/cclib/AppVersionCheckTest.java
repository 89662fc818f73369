package com.obvavio.cclib;

import static com.obvavio.cclib.OnboardingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.obvavio.cclib.ops.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Boot-up asks the app server whether this version may run (ops.Connection.runConnection, mode boot-up). */
@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckTest {

    private static void bootUp(Application app) {
        Intent intent = new Intent(app, MessageService.class);
        intent.putExtra(Connection.INVOKE_MODE, Connection.INVOKE_MODE_BOOTUP);
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
    }

    private static boolean connectionChecksScheduled(Application app) {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : js.getAllPendingJobs())
            if (job.getId() == 5001)
                return true;
        return false;
    }

    @Test
    public void validVersionBootsAndAVersionTheServerMarksInvalidShowsUpdateAndStops() throws Exception {
        Application app = startApp();
        String phone = randomPhone();
        String user = phone.substring(0, 5) + "ab123";
        DbHelper.getDbHelperInstance().insertDataInMyProfile(user, "Ravi", user + "@of.vendor.example/Spark 2.6.3", null, 0,
                null, "91-" + phone, "ab123ab123", null);

        bootUp(app);
        waitFor("boot-up and connection checks", () -> Utils.IsAppBootUpSuccess && connectionChecksScheduled(app));
        assertEquals(0, Utils.appStatus);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // the server's minimum is raised above this build's version code
        File dataDir = new File(System.getenv().getOrDefault("APP_SERVER_DATA", "/tmp/nuway-appserver"));
        File minimum = new File(dataDir, "appversions.json");
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        Utils.IsAppBootUpSuccess = false;
        Intent[] started = new Intent[1];
        try {
            Files.write(minimum.toPath(), ("{\"minVersionCode\": " + (BuildConfig.VERSION_CODE + 1) + "}")
                    .getBytes(StandardCharsets.UTF_8));
            bootUp(app);
            waitFor("update notice", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        } finally {
            minimum.delete();
        }
        assertEquals(1, Utils.appStatus);
        Intent update = started[0];
        assertEquals(ShowToolTip.class.getName(), update.getComponent().getClassName());
        assertEquals("Update NuWay", update.getStringExtra("hdr"));
        assertEquals(R.string.app_ver_invalid_msg, update.getIntExtra("TOOL_TIP", 0));
        Thread.sleep(500);
        assertFalse("boot-up stopped", Utils.IsAppBootUpSuccess);
        assertFalse(connectionChecksScheduled(app));
    }
}
