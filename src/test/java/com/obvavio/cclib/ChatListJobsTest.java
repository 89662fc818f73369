package com.obvavio.cclib;

import static com.obvavio.cclib.LocalTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat list's own jobs: glance, backup and restore, filtered chats, sharing in, launcher drawer. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {
    @Before
    public void setUp() {
        setUpMe();
    }

    private static ChatMainScreen openChatList(Intent intent) throws Exception {
        final ChatMainScreen screen = Robolectric.buildActivity(ChatMainScreen.class, intent).setup().get();
        final ListView list = screen.findViewById(R.id.mainListView);
        await("chat list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return screen;
    }

    private static View row(ChatMainScreen screen, String user) {
        ListView list = screen.findViewById(R.id.mainListView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (((RowItem) a.getItem(i)).user_name.equals(user)) return a.getView(i, null, new FrameLayout(screen));
        throw new AssertionError("no row for " + user);
    }

    @Test
    public void j11_glanceShowsTheLatestMessagesAndSendsNoReadReceipt() throws Exception {
        String peer = AppTestState.newUserName();
        addContact(peer, "Asha", 1);
        long unread = storeMessage(peer, 0, 0, "are you there?", false, 27);
        MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
        ChatMainScreen screen = openChatList(new Intent());

        row(screen, peer).findViewById(R.id.imgGlanceMsgs).performClick();
        Intent glance = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GlanceAtMsgs.class.getName(), glance.getComponent().getClassName());
        GlanceAtMsgs shown = Robolectric.buildActivity(GlanceAtMsgs.class, glance).setup().get();
        assertEquals("Asha", ((TextView) shown.findViewById(R.id.txtGlanceMsgsHdr)).getText().toString());
        ListView msgs = shown.findViewById(R.id.lstMsgsGlance);
        ConvRowItem last = (ConvRowItem) msgs.getAdapter().getItem(msgs.getAdapter().getCount() - 1);
        assertEquals("are you there?", last.message);
        idle();
        assertEquals("27", queryString("SELECT status FROM user_messages WHERE messageID=" + unread));
        assertTrue(MessagesHelper.getMessageInstance().hmPendingMessages == null
                || MessagesHelper.getMessageInstance().hmPendingMessages.isEmpty());
    }

    private static void drawerClick(ChatMainScreen screen, int menuId) throws Exception {
        final ListView drawer = screen.findViewById(R.id.drawer_list);
        await("drawer", () -> drawer.getAdapter() != null);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MainScrMenuRowItem) drawer.getAdapter().getItem(i)).getMenuID() == menuId) {
                drawer.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no drawer item " + menuId);
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void j10_backupAllThenRestoreAConversationFromItsFile() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final String peer = AppTestState.newUserName();
        addContact(peer, "Ravi", 1);
        storeMessage(peer, 0, 0, "keep this", false, 34);
        storeMessage(peer, 1, 0, "and this", false, 34);
        MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
        ChatMainScreen screen = openChatList(new Intent());
        final File dir = new java.io.File(Utils.GetRootDirectory(), "NuWay/Conversations");

        drawerClick(screen, 8);
        await("backup dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final java.io.File[] files = new java.io.File[1];
        await("backup file", () -> {
            java.io.File[] found = dir.listFiles((d, n) -> n.startsWith("Ravi_") && n.endsWith(".nwb"));
            if (found != null && found.length == 1 && found[0].length() > 0) files[0] = found[0];
            return files[0] != null;
        });

        DbHelper.getDbHelperInstance().getWritableDatabase().delete("user_messages", "username=?", new String[]{peer});
        drawerClick(screen, 9);
        await("file picker", () -> Shadows.shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(files[0])));
        await("restored", () -> "2".equals(queryString(
                "SELECT count(*) FROM user_messages WHERE username=?", peer)));
        assertEquals("keep this", queryString(
                "SELECT message FROM user_messages WHERE username=? AND msgdirection=0", peer));
    }

    @Test
    public void j12_importantAndUnreadTilesShowOnlyThoseChatsAndMessages() throws Exception {
        String imp = AppTestState.newUserName(), unread = AppTestState.newUserName();
        addContact(imp, "Imp", 1);
        addContact(unread, "Unread", 1);
        storeMessage(imp, 0, 0, "read, not important", false, 34);
        storeMessage(imp, 0, 0, "urgent!", true, 34);
        storeMessage(unread, 0, 0, "new one", false, 27);
        LauncherIcons home = Robolectric.buildActivity(LauncherIcons.class).setup().get();

        String[][] expect = {{"tile_imp_pings", "Imp", "urgent!"}, {"tile_unread_pings", "Unread", "new one"}};
        for (String[] e : expect) {
            home.findViewById(home.getResources().getIdentifier(e[0], "id", home.getPackageName())).performClick();
            Intent next = Shadows.shadowOf(home).getNextStartedActivity();
            FilteredChats chats = Robolectric.buildActivity(FilteredChats.class, next).setup().get();
            ListView profiles = chats.findViewById(R.id.lstFiltChatProfiles);
            assertEquals(1, profiles.getAdapter().getCount());
            assertEquals(e[1], ((FilteredChatProfile) profiles.getAdapter().getItem(0)).getMember_name());
            ListView conv = chats.findViewById(R.id.lstFiltChatConv);
            idle();
            int texts = 0;
            for (int i = 0; i < conv.getAdapter().getCount(); i++) {
                ConvRowItem r = (ConvRowItem) conv.getAdapter().getItem(i);
                if (r.messageid > 0) {
                    texts++;
                    assertEquals(e[2], r.message);
                }
            }
            assertEquals(1, texts);
        }
        assertTrue(home.isFinishing());
    }

    @Test
    public void j13_textSharedIntoTheAppIsQueuedToEachSelectedContact() throws Exception {
        final String a = AppTestState.newUserName(), b = AppTestState.newUserName(), c = AppTestState.newUserName();
        addContact(a, "Anil", 1);
        addContact(b, "Bela", 1);
        addContact(c, "Chitra", 1);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        share.setClipData(android.content.ClipData.newPlainText(null, "look at this")); // as the system does
        ChatMainScreen screen = openChatList(share);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fabSendToContacts).getVisibility());
        ListView list = screen.findViewById(R.id.mainListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String user = ((RowItem) list.getAdapter().getItem(i)).user_name;
            if (user.equals(a) || user.equals(c)) list.performItemClick(null, i, i);
        }
        screen.findViewById(R.id.fabSendToContacts).performClick();
        dialogView(R.id.actionRight).performClick();

        String sql = "SELECT message FROM user_messages WHERE username=? AND msgdirection=1 AND msgtype=0";
        await("sent to both", () -> queryString(sql, a) != null
                && queryString(sql, c) != null);
        assertEquals("look at this", queryString(sql, a));
        assertEquals(null, queryString(sql, b));
        assertEquals(2, MessagesHelper.getMessageInstance().hmPendingMessages.size());
    }

    @Test
    public void launcherTipOnTheRoutesTileStaysAwayOnceTheTileIsTapped() throws Exception {
        // the tile tapped through the tip, as a screen reader does it, finishes the tip
        Shadows.shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        LauncherIcons home = Robolectric.buildActivity(LauncherIcons.class).setup().get();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        View tip = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("MaterialTapTargetPrompt$PromptView", tip.getClass().getName().replaceAll(".*\\.", ""));
        tip.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(Constants.SHOW_BUBBLES_LAUNCHER_ONLOAD_PREF_KEY, true));
    }

    @Test
    public void launcherDrawerItemsOpenTheirScreens() throws Exception {
        LauncherIcons home = Robolectric.buildActivity(LauncherIcons.class).setup().get();
        final ListView drawer = home.findViewById(R.id.drawerlistlauncher);
        await("drawer", () -> drawer.getAdapter() != null);
        int[] ids = {3, 4, 5, 10, 11, 13, 16};
        Class<?>[] screens = {ContactsMain.class, MyPolls.class, ContactProfileScreen.class, Settings.class,
                CallLogs.class, AddReminder.class, Services.class};
        for (int k = 0; k < ids.length; k++) {
            int pos = -1;
            for (int i = 0; i < drawer.getAdapter().getCount(); i++)
                if (((MainScrMenuRowItem) drawer.getAdapter().getItem(i)).getMenuID() == ids[k]) pos = i;
            drawer.performItemClick(null, pos, pos);
            final Intent[] started = new Intent[1];
            await("item " + ids[k], () -> {
                started[0] = Shadows.shadowOf(home).getNextStartedActivity();
                if (started[0] == null) started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            });
            assertEquals(screens[k].getName(), started[0].getComponent().getClassName());
        }
    }
}
