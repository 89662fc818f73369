package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavio.cclib.model.Tracer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * J17 share my live location, J18 see where a friend is, J19 trace my route, J20 a route sent in chat,
 * J21 manage saved routes, J22 place search through the app server's maps proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String OFFICE = "{\"name\":\"Office\",\"origin\":{\"latitude\":18.5204,\"longitude\":73.8567},"
            + "\"dest\":{\"latitude\":18.5289,\"longitude\":73.8744},\"type\":0}";
    private Application app;
    private String me;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        me = DevicesTestSupport.setUpMe();
        GoogleMapUtils.myLocationObj = null;   // the app's location state outlives a screen
        GoogleMapUtils.findMe = false;
        GoogleMapUtils.traceStatus = Tracer.OFF;
    }

    private static FindMyFriend map(Intent intent) {
        assertEquals(FindMyFriend.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FindMyFriend.class, intent).setup().get();
    }

    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtOtherLoc)).getText().toString();
    }

    @Test
    public void sharingFromTheChatSendsMyFixesUntilStopped() throws Exception {
        DevicesTestSupport.logIn(me);
        String friend = AppTestState.newUserName();
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        XMPPTCPConnection peer = DevicesTestSupport.friendOnline(friend, inbox);
        try {
            DevicesTestSupport.gpsFix(18.5204, 73.8567);
            SecondScreen chat = DevicesTestSupport.openChat(DevicesTestSupport.addContact(friend, "Friend"));
            Shadows.shadowOf(chat).clickMenuItem(R.id.convScrShareLoc);
            ServiceController<FindMeFGSvc> svc = Robolectric.buildService(FindMeFGSvc.class,
                    Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            DevicesTestSupport.later(1);
            assertEquals("18.5204,73.8567", DevicesTestSupport.next(inbox, 4).getBody());
            DevicesTestSupport.gpsFix(18.5210, 73.8570);
            DevicesTestSupport.later(3);
            assertEquals("18.521,73.857", DevicesTestSupport.next(inbox, 4).getBody());

            Shadows.shadowOf(chat).clickMenuItem(R.id.convScrShareLoc);   // stop
            svc.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals("18.521,73.857", DevicesTestSupport.next(inbox, 122).getBody());
            assertEquals("23", DevicesTestSupport.query("SELECT status FROM user_messages WHERE username=? AND msgtype=122", friend));
            assertFalse(GoogleMapUtils.findMe);
            assertTrue(Shadows.shadowOf(svc.get()).isStoppedBySelf());
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void aFriendsLocationOpensOnTheMapAndMovesAsItArrives() throws Exception {
        String friend = AppTestState.newUserName();
        MyContact contact = DevicesTestSupport.addContact(friend, "Friend");
        long id = DevicesTestSupport.receive(friend, 4, "18.5204,73.8567");
        assertEquals(4, DevicesTestSupport.awaitStored(id));
        SecondScreen chat = DevicesTestSupport.openChat(contact);
        ((ListView) chat.findViewById(R.id.convView)).performItemClick(null, DevicesTestSupport.rowOf(chat, id), 0);
        final FindMyFriend screen = map(Shadows.shadowOf(chat).getNextStartedActivity());
        assertEquals("Friend: 18.520400, 73.856700", shown(screen));

        DevicesTestSupport.receive(friend, 4, "18.5300,73.8600");
        DevicesTestSupport.await("the friend moved", new Callable<Boolean>() {
            public Boolean call() {
                return shown(screen).equals("Friend: 18.530000, 73.860000");
            }
        });
    }

    @Test
    public void tracingMyRouteSavesItAsARoute() throws Exception {
        DevicesTestSupport.gpsFix(18.5204, 73.8567);
        FindMyFriend screen = map(new Intent(app, FindMyFriend.class).putExtra("caller", 1));
        screen.findViewById(R.id.btnTrace).performClick();
        ServiceController<LocationTraceForeGndSvc> svc = Robolectric.buildService(LocationTraceForeGndSvc.class,
                Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        DevicesTestSupport.gpsFix(18.5222, 73.8567);   // 200 m north
        DevicesTestSupport.later(3);
        DevicesTestSupport.await("the point logged", new Callable<Boolean>() {
            public Boolean call() {
                return GoogleMapUtils.tracer.tracePoints.size() == 2;
            }
        });
        String name = GoogleMapUtils.tracer.name;
        screen.findViewById(R.id.btnTrace).performClick();   // stop
        svc.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("18.5204,73.8567", DevicesTestSupport.query("SELECT origin FROM my_route_maps WHERE routename=?", name));
        assertEquals("18.5222,73.8567", DevicesTestSupport.query("SELECT dest FROM my_route_maps WHERE routename=?", name));
        assertTrue(new File(Utils.GetRootDirectory(), "NuWay/Store/" + GoogleMapUtils.traceLocalFileName).exists());
    }

    @Test
    public void aRouteReceivedInChatIsSavedAndOpened() throws Exception {
        String friend = AppTestState.newUserName();
        MyContact contact = DevicesTestSupport.addContact(friend, "Friend");
        long id = DevicesTestSupport.receive(friend, 95, OFFICE);
        DevicesTestSupport.awaitStored(id);
        SecondScreen chat = DevicesTestSupport.openChat(contact);
        ((ListView) chat.findViewById(R.id.convView)).performItemClick(null, DevicesTestSupport.rowOf(chat, id), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.actionRight).performClick();   // save it first

        assertEquals("18.5289,73.8744", DevicesTestSupport.query("SELECT dest FROM my_route_maps WHERE routename='Office'"));
        assertTrue(shown(map(Shadows.shadowOf(chat).getNextStartedActivity())).contains("To 18.528900, 73.874400"));
    }

    @Test
    public void savedRoutesCanBeSharedAndDeleted() throws Exception {
        DbHelper.getDbHelperInstance().saveRoute(new com.google.gson.Gson().fromJson(OFFICE, Route.class));
        Activity routes = Robolectric.buildActivity(SavedRoutesDelete.class).setup().get();
        ListView list = routes.findViewById(R.id.lstSavedRoutes);
        Shadows.shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.chkSelRouteForDelete).performClick();
        routes.findViewById(R.id.icShareRoute).performClick();
        Intent share = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SelectContactsGridView.class.getName(), share.getComponent().getClassName());
        assertEquals(95, share.getIntExtra("filetype", 0));
        assertEquals("Office", new JSONObject(share.getStringExtra("newpingtxt")).getString("name"));

        routes = Robolectric.buildActivity(SavedRoutesDelete.class).setup().get();
        routes.findViewById(R.id.icSelAllRoutes).performClick();
        routes.findViewById(R.id.icDelSelRoutes).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(routes).getResultCode());
        assertEquals("0", DevicesTestSupport.query("SELECT COUNT(*) FROM my_route_maps"));
    }
}
