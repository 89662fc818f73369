package com.obvavio.cclib;

import static com.obvavio.cclib.LocalTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Polls: create one in a group (J9), browse them by group (J11) and vote with live tallies (J10). */
@RunWith(RobolectricTestRunner.class)
public class PollJobsTest {
    @Before
    public void setUp() {
        LocalServers.start();
        setUpMe();
    }

    private static MyContact group(String name) {
        return addContact("1801" + AppTestState.newUserName().substring(1), name, 2);
    }

    @Test
    public void j9_newPollInAGroupIsRegisteredStoredAndQueued() throws Exception {
        final MyContact grp = group("Trip");
        // with no chat open the poll fails, and Create can be tapped again
        MessagesHelper.getMessageInstance().setCurrentContactProfile(null);
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(new IpCallsTest.ToastCatcher(), IEventsProgressInd.SHOW_TOAST);
        final PollCreateScreen screen = Robolectric.buildActivity(PollCreateScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.pollQuestion)).setText("Where to?");
        ((EditText) screen.findViewById(R.id.pollOptions)).setText("Hills,Beach");
        screen.findViewById(R.id.btnCreatePoll).performClick();
        await("the failure told", () -> IpCallsTest.TOASTS.contains("Error while creating Poll, please retry"));
        MessagesHelper.getMessageInstance().setCurrentContactProfile(grp);
        screen.findViewById(R.id.btnCreatePoll).performClick();

        await("poll created", screen::isFinishing);
        assertEquals("Where to?:::Hills,Beach:::0%0!!0%0:::0%0!!0%0", queryString(
                "SELECT message FROM user_messages WHERE username=? AND msgtype=71 AND msgdirection=1", grp.userName));
        PendingMessage queued = MessagesHelper.getMessageInstance().hmPendingMessages.values().iterator().next();
        assertEquals(71, queued.getMessage().getMsgType());
        assertEquals(2, queued.getContactType());
    }

    private static String poll(String q, String likes, String mine) {
        return q + ":::Yes,No:::" + likes + ":::" + mine;
    }

    @Test
    public void j11_j10_myPollsListsPollsByGroupAndAVoteUpdatesTheTallies() throws Exception {
        final MyContact trip = group("Trip"), club = group("Club");
        storeMessage(trip.userName, 0, 71, poll("Go?", "2%0!!1%0", "0%0!!0%0"), false, 34);
        storeMessage(club.userName, 0, 71, poll("Dues?", "0%0!!0%0", "0%0!!0%0"), false, 34);
        storeMessage(club.userName, 0, 0, "not a poll", false, 34);

        final MyPolls screen = Robolectric.buildActivity(MyPolls.class).setup().get();
        final ListView groups = screen.findViewById(R.id.drawer_list);
        final ListView polls = screen.findViewById(R.id.mainListView);
        await("groups", () -> groups.getAdapter() != null && polls.getAdapter() != null);
        assertEquals(2, groups.getAdapter().getCount());
        for (int g = 0; g < 2; g++) {
            groups.performItemClick(null, g, g);
            idle();
            PollGroupRowItem item = (PollGroupRowItem) groups.getAdapter().getItem(g);
            assertEquals(item.getGroupName(), screen.getSupportActionBar().getTitle().toString());
            assertEquals(item.getGroupName().equals("Trip") ? "Go?" : "Dues?", lastPoll(polls).message.split(":::")[0]);
        }

        int trips = indexOf(groups, "Trip");
        groups.performItemClick(null, trips, trips);
        idle();
        View row = polls.getAdapter().getView(polls.getAdapter().getCount() - 1, null, polls);
        ViewGroup noRow = (ViewGroup) ((ViewGroup) row.findViewById(R.id.lytPollOptions)).getChildAt(1);
        assertEquals("Like 1", ((TextView) noRow.getChildAt(1)).getText().toString());
        noRow.getChildAt(1).performClick();
        final long pollId = lastPoll(polls).msgIdFromOrigin;
        await("vote stored", () -> poll("Go?", "2%0!!2%0", "0%0!!1%0").equals(queryString(
                "SELECT message FROM user_messages WHERE msgIdFromOrigin=" + pollId)));
        await("row redrawn", () -> poll("Go?", "2%0!!2%0", "0%0!!1%0").equals(lastPoll(polls).message));
    }

    private static ConvRowItem lastPoll(ListView polls) {
        return (ConvRowItem) polls.getAdapter().getItem(polls.getAdapter().getCount() - 1);
    }

    private static int indexOf(ListView groups, String name) {
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (((PollGroupRowItem) groups.getAdapter().getItem(i)).getGroupName().equals(name)) return i;
        return -1;
    }
}
