package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J13 post an enquiry, J14 a provider replies, provider preferences, J15 read the responses to my enquiry, J16 rate the provider who answered (app server ratings). */
@RunWith(RobolectricTestRunner.class)
public class EnquiriesTest {

    @Test
    public void anEnquiryForACategoryAndCityIsPostedToTheProvidersGroup() throws Exception {
        String me = DevicesTestSupport.setUpMe();
        DevicesTestSupport.logIn(me);
        final MyEnquiryRequest screen = Robolectric.buildActivity(MyEnquiryRequest.class).setup().get();
        final ListView list = screen.findViewById(R.id.lstMyEnqCat);
        DevicesTestSupport.await("the categories and cities from the app server", new Callable<Boolean>() {
            public Boolean call() {
                DevicesTestSupport.idle();
                return list.getAdapter() != null && list.getAdapter().getCount() > 0
                        && !MessagesHelper.getMessageInstance().getEnqCities(true, false).isEmpty();
            }
        });
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkEnqReqCategory).performClick();
        screen.findViewById(R.id.lblMyEnqCitySel).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkEnqReqCategory).performClick();
        ((EditText) screen.findViewById(R.id.txtMyEnq)).setText("Need a plumber");
        screen.findViewById(R.id.imgSendMyEnq).performClick();

        DevicesTestSupport.await("the enquiry sent to the providers' group", new Callable<Boolean>() {
            public Boolean call() {
                return "23".equals(DevicesTestSupport.query(
                        "SELECT status FROM user_messages WHERE username='180068929' AND msgtype=81 AND message LIKE 'Need a plumber:::%'"));
            }
        });
        DevicesTestSupport.await("the screen says it is placed and opens my enquiries", () -> screen.isFinishing()
                && "Enquiry placed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MyEnquiries.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProviderRepliesToAStrangersEnquiryInTheGroupWithTheEnquiryAsItsOriginalPost() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer enquirer = new ChatTestSupport.Peer()) {
            MyContact providers = LocalTestSupport.addContact("180068929", "Providers", 2);
            long enquiryId = System.currentTimeMillis();   // the enquiry in the group, as the receive path stores it
            DbHelper.getDbHelperInstance().insertDataInUserMessages(new MyMessage(enquiryId, "180068929", providers.jFullID, 1,
                    "Leaking tap:::1:::1", null, 81, enquirer.userName, "Asker", null, null, enquiryId, -1L, null, null, null,
                    -1, null, 0, Utils.getCurrentDateTime(), false, 27, false, false));

            ChatConversationTest.act(ChatMessagingTest.openConversation(providers), "Leaking tap:::1:::1", R.id.item_reply, "Reply");
            final Intent[] chat = new Intent[1];
            DevicesTestSupport.await("the chat with the enquirer",   // past the group screen's permission request
                    () -> (chat[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                            && chat[0].hasExtra(SecondScreen.SENDREPLY_TO));
            assertEquals(1, MessagesHelper.getMessageInstance().getContact(enquirer.userName).contactType);   // a stranger until now
            ChatConversationTest.type(Robolectric.buildActivity(SecondScreen.class, chat[0]).setup().get(), "Can come at 5");
            Message reply = enquirer.next(83);
            assertTrue(reply.getBody().endsWith(":::Can come at 5"));
            assertEquals(enquiryId, JivePropertiesManager.getProperty(reply, "IDORGPT"));
        }
    }

    /** An enquiry posted in the providers' group by another user, as the group delivers it. */
    private static long enquiryInTheGroup(String category, String city) {
        long id = System.currentTimeMillis() + AppTestState.RANDOM.nextInt(100000);
        Message m = new Message("me@of.vendor.example", Message.Type.groupchat);
        m.setFrom("180068929@conference.of.vendor.example/asker");
        m.setStanzaId(String.valueOf(id));
        m.setBody("Leaking tap:::" + category + ":::" + city);
        JivePropertiesManager.addProperty(m, "MTP", "81");
        JivePropertiesManager.addProperty(m, "MID", String.valueOf(id));
        JivePropertiesManager.addProperty(m, "IDORG", id);
        JivePropertiesManager.addProperty(m, "GRPSUN", AppTestState.newUserName());
        EventsHandler.getEventHandlerInstance().receivedIncomingMessage(m, null);
        return id;
    }

    @Test
    public void providerPreferencesAreSavedAndAnEnquiryOutsideThemIsDropped() throws Exception {
        LocalServers.start();
        DevicesTestSupport.setUpMe();
        MyEnqPref prefs = Robolectric.buildActivity(MyEnqPref.class).setup().get();
        final ListView list = prefs.findViewById(R.id.lstMyEnqCat);
        DevicesTestSupport.await("the categories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        String category = ((IMyEnqListRowItem) list.getAdapter().getItem(0)).getID();
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkEnqReqCategory).performClick();
        prefs.findViewById(R.id.lblMyEnqCitySel).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkEnqReqCategory).performClick();
        Shadows.shadowOf(prefs).clickMenuItem(R.id.enqPrefSave);
        DevicesTestSupport.await("saved", () -> "Preferences saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(category, DevicesTestSupport.query("SELECT id FROM svcpref WHERE sel=1"));
        String otherCategory = DevicesTestSupport.query("SELECT id FROM svcpref WHERE sel=0 AND active=1");
        String city = DevicesTestSupport.query("SELECT id FROM citiespref WHERE sel=1 AND active=1");

        LocalTestSupport.addContact("180068929", "Providers", 2).amAServiceProvider = true;   // as a provider's settings leave it
        long outside = enquiryInTheGroup(otherCategory, city), inside = enquiryInTheGroup(category, city);
        DevicesTestSupport.awaitStored(inside);   // handled after the first one
        assertNull(DevicesTestSupport.query("SELECT msgtype FROM user_messages WHERE msgIdFromOrigin=?", outside));
    }

    @Test
    public void aResponseToMyEnquiryIsListedAndItsProviderRated() throws Exception {
        LocalServers.start();
        DevicesTestSupport.setUpMe();
        final String provider = AppTestState.newUserName();
        DevicesTestSupport.addContact(provider, "Plumber");
        // My enquiry to the providers' group, as posting one stores it (a minute ago: its id is not the reply's).
        MyMessage enquiry = new MyMessage(System.currentTimeMillis() - 60000, "180068929", "180068929@conference.of.vendor.example", 1,
                "Leaking tap:::1:::1", null, 81, MessagesHelper.getMessageInstance().getMyUserName(), null, null, null,
                -1L, -1L, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, 23, false, true);
        long enquiryId = DbHelper.getDbHelperInstance().insertDataInUserMessages(enquiry);
        // the same words asked once before, still with no response
        DbHelper.getDbHelperInstance().insertDataInUserMessages(new MyMessage(System.currentTimeMillis() - 120000, "180068929",
                "180068929@conference.of.vendor.example", 1, "Leaking tap:::1:::1", null, 81, MessagesHelper.getMessageInstance().getMyUserName(),
                null, null, null, -1L, -1L, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, 23, false, true));
        assertEquals(83, DevicesTestSupport.awaitStored(DevicesTestSupport.receive(provider, 83, "Leaking tap:::Can come at 5", enquiryId)));

        MyEnquiries screen = Robolectric.buildActivity(MyEnquiries.class).setup().get();
        final ExpandableListView list = screen.findViewById(R.id.exLstMyEnquiryResp);
        DevicesTestSupport.await("the response listed once", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == 2
                && list.getExpandableListAdapter().getChildrenCount(0) + list.getExpandableListAdapter().getChildrenCount(1) == 1);
        int answered = list.getExpandableListAdapter().getChildrenCount(0) == 1 ? 0 : 1;
        View header = list.getExpandableListAdapter().getGroupView(answered, true, null, list);
        assertEquals("Leaking tap", ((TextView) header.findViewById(R.id.txtEnquiryReqHdr)).getText().toString().trim());
        View responder = list.getExpandableListAdapter().getChildView(answered, 0, true, null, list);
        assertEquals("Plumber", ((TextView) responder.findViewById(R.id.member_name)).getText().toString().trim());
        // the row, recycled from one that showed a rating, shows none for a response without one
        Utils.setRating(responder.findViewById(R.id.lytRating), "4", "2", true);
        responder = list.getExpandableListAdapter().getChildView(answered, 0, true, responder, list);
        assertEquals(0, ((ViewGroup) responder.findViewById(R.id.lytRating)).getChildCount());

        responder.findViewById(R.id.lblRateMe).performClick();
        Intent rate = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RateAUser rating = Robolectric.buildActivity(RateAUser.class, rate).setup().get();
        rating.findViewById(R.id.imgRatingStar4).performClick();
        rating.findViewById(R.id.btnSubmitMyRating).performClick();
        DevicesTestSupport.await("the good rating told to the provider", new Callable<Boolean>() {
            public Boolean call() {
                return "4".equals(DevicesTestSupport.query("SELECT message FROM user_messages WHERE username=? AND msgtype=117", provider));
            }
        });
        assertTrue(rating.isFinishing());
        assertTrue(Utils.getUserRating(provider, 0).startsWith("4"));
    }
}
