package com.obvavio.cclib;

import static com.obvavio.cclib.ChatTestSupport.queryString;
import static com.obvavio.cclib.CommerceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvavio.cclib.heathcare.CustMedOrders;
import com.obvavio.cclib.heathcare.MyOrders;
import com.obvavio.cclib.heathcare.OfferDetails;
import com.obvavio.cclib.heathcare.PayCommission;
import com.obvavio.cclib.heathcare.Pharmacist;
import com.obvavio.cclib.heathcare.PlaceMedOrder;
import com.obvavio.cclib.heathcare.Prescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The pharmacy-order chain between a customer and the store the app server knows (seed pharmaStores), two
 * users taking turns on one device: a photo order reaches the store, is quoted, accepted, delivered, closed
 * and rated; a second order is cancelled; the order lists and the store's commission come from the app server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommercePharmacyTest {
    private static final String STORE = "1800123456";   // City Pharmacy, base 18.5300,73.8500, 8 km
    private final Application app = RuntimeEnvironment.getApplication();
    private final String device = Long.toHexString(AppTestState.RANDOM.nextLong());
    private String onDevice;

    @Test
    public void aPhotoOrderIsQuotedAcceptedDeliveredClosedAndRatedAndASecondOneCancelled() throws Exception {
        LocalServers.start();
        // the one store the app server knows: test runs on this machine take it in turns
        try (FileChannel lock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "nuway-store.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = lock.lock()) {
            chain();
        }
    }

    private void chain() throws Exception {
        GoogleMapUtils.myLocationObj = null;   // the app's location state outlives a screen
        become(STORE, "City Pharmacy");   // the store registered on its phone long before
        MessagesHelper.getMessageInstance().restoreServices(STORE);   // as registration does: its base, from the app server
        await("the store's base", () -> "18.5300,73.8500".equals(queryString("SELECT mybaseloc FROM myprofile")));
        String customer = AppTestState.newUserName();
        become(customer, "Asha");
        DevicesTestSupport.gpsFix(18.5204, 73.8567);   // about 1.3 km from the store
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final long first = placeOrder("Paracetamol 10"), second = placeOrder("Cough syrup");

        become(STORE, null);
        await("both orders at the store with their photos", () -> photo(first) && photo(second));
        OfferDetails offer = storeOpens(first);
        ((EditText) offer.findViewById(R.id.offerAmount)).setText("250");
        ((CheckBox) offer.findViewById(R.id.chkAllMedicines)).setChecked(true);
        submit(offer, "Send offer");
        awaitSent(customer, 107);

        become(customer, null);
        awaitOffer(first, "2");
        offer = customerOpens(first);
        assertEquals("250.00", ((EditText) offer.findViewById(R.id.offerAmount)).getText().toString());
        submit(offer, "Accept offer");
        awaitSent(STORE, 111);

        become(STORE, null);
        awaitOffer(first, "3");
        offer = storeOpens(first);
        ((EditText) offer.findViewById(R.id.finalBillAmount)).setText("240");
        submit(offer, "Mark as Delivered");
        awaitSent(customer, 113);

        become(customer, null);
        awaitOffer(first, "8");
        offer = customerOpens(first);
        assertEquals("240.00", ((EditText) offer.findViewById(R.id.finalBillAmount)).getText().toString());
        submit(offer, "Mark order as Complete");
        awaitSent(STORE, 115);
        MyOrders mine = Robolectric.buildActivity(MyOrders.class).setup().get();
        mine.findViewById(R.id.lblClosedOrders).performClick();
        ExpandableListView list = mine.findViewById(R.id.exLstMyOrders);
        list.getExpandableListAdapter().getChildView(group(list, first), 0, true, null, list).findViewById(R.id.lytRating).performClick();
        RateAUser rating = Robolectric.buildActivity(RateAUser.class, CommerceTestSupport.nextStarted(RateAUser.class)).setup().get();
        rating.findViewById(R.id.imgRatingStar4).performClick();
        rating.findViewById(R.id.btnSubmitMyRating).performClick();
        awaitSent(STORE, 117);
        assertEquals("4", queryString("SELECT ratingvalue FROM porderoffers WHERE orderid=?", String.valueOf(first)));

        mine = Robolectric.buildActivity(MyOrders.class).setup().get();
        list = mine.findViewById(R.id.exLstMyOrders);
        View cancel = list.getExpandableListAdapter().getGroupView(group(list, second), false, null, list).findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        yes();
        awaitToolTip("Order is cancelled. Thank you.");
        Shadows.shadowOf(mine).clickMenuItem(R.id.mnugetfromsvr);   // the orders as the app server has them
        yes();
        awaitToolTip("Orders are fetched");
        mine.findViewById(R.id.lblClosedOrders).performClick();
        assertEquals("Closed 250.00 240.00", row(list.getExpandableListAdapter().getGroupView(group(list, first), false, null, list)));
        assertEquals("Cancelled", row(list.getExpandableListAdapter().getGroupView(group(list, second), false, null, list)));

        become(STORE, null);
        awaitOffer(first, "12");
        await("the rating told to the store", () -> "4".equals(queryString(
                "SELECT message FROM user_messages WHERE username=? AND msgtype=117", customer)));
        CustMedOrders orders = customerOrders();
        assertEquals("Open", row(rowOf(orders, second)));
        Shadows.shadowOf(orders).clickMenuItem(R.id.mnugetfromsvr);
        yes();
        awaitToolTip("Customer orders are fetched");
        assertEquals("Cancelled", row(rowOf(orders, second)));
        assertEquals("Closed 250.00 240.00", row(rowOf(orders, first)));

        PayCommission pay = Robolectric.buildActivity(PayCommission.class).setup().get();
        final ListView commissions = pay.findViewById(R.id.lstCommmsns);
        await("the commissions", () -> commissions.getAdapter() != null);
        View owed = commissions.getAdapter().getView(position(commissions, first), null, commissions);
        assertEquals("240.00", text(owed, R.id.lblFinalBill));
        assertEquals("Rs. 4.80", text(owed, R.id.lblCommssnAmt));   // 2 % of the final bill
    }

    /** The device is this user's phone now: the other user's database and NuWay files go aside, this user's come back. */
    private void become(String user, String name) throws Exception {
        if (onDevice != null) {
            XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
            // its session closed, all it sent is with the server (the next user's offline messages)
            String away = onDevice;
            await("off the chat server", () -> "[]".equals(ChatTestSupport.chatServer("user_resources", away)));
            DbHelper.getDbHelperInstance().close();
        }
        AppTestState.reset(XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class,
                IEventsHandlerLocation.class, IEventsHandlerProgressInd.class, IEventsHandlerTrans.class);
        File db = app.getDatabasePath("TestChat.db").getParentFile(), root = Utils.GetRootDirectory();
        if (onDevice != null) {
            move(db, new File(away(onDevice), "db"), "TestChat.db");
            move(root, new File(away(onDevice), "root"), "NuWay");
        }
        move(new File(away(user), "db"), db, "TestChat.db");
        move(new File(away(user), "root"), root, "NuWay");
        onDevice = user;
        Utils.deviceID = "dev" + user + device;
        if (name != null) {   // registered on this device
            DbHelper.getDbHelperInstance().insertDataInMyProfile(user, name, user + "@of.vendor.example/Spark 2.6.3", null, 0,
                    "me@example.org", "91-" + user, Utils.deviceID, null);
            AppTestState.accountOnServer(user, name, Utils.deviceID);
        }
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        assertTrue("login " + user, XMPPConnHelper.getXmppConnInstance().LoginToChatServer(user));
    }

    private File away(String user) {
        return new File(app.getCacheDir(), "away-" + user);
    }

    private static void move(File from, File to, String prefix) throws Exception {
        File[] files = from.listFiles((d, n) -> n.startsWith(prefix));
        to.mkdirs();
        for (File f : files == null ? new File[0] : files) Files.move(f.toPath(), new File(to, f.getName()).toPath());
    }

    /** Places an order with a camera photo of the prescription, to City Pharmacy near my GPS fix. */
    private long placeOrder(final String comments) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bubordmed", false).commit();   // tips seen
        PlaceMedOrder screen = Robolectric.buildActivity(PlaceMedOrder.class, new Intent(app, PlaceMedOrder.class)).setup().get();
        final Spinner stores = screen.findViewById(R.id.spPharmaStores);
        await("the stores serving my location", () -> stores.getCount() == 2);
        stores.setSelection(1);
        assertEquals("City Pharmacy", ((Pharmacist) stores.getSelectedItem()).name);
        screen.findViewById(R.id.launch_camera).performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        Shadows.shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
        ((EditText) screen.findViewById(R.id.name)).setText("Asha");
        ((EditText) screen.findViewById(R.id.address1)).setText("12B");
        ((EditText) screen.findViewById(R.id.address2)).setText("FC Road");
        ((EditText) screen.findViewById(R.id.comments)).setText(comments);
        Shadows.shadowOf(screen).clickMenuItem(R.id.phOrdMedSubmit);
        yes();
        await("the order handed on, waiting for offers",
                () -> "1".equals(queryString("SELECT status FROM porders WHERE comments=?", comments)));
        return Long.parseLong(queryString("SELECT orderid FROM porders WHERE comments=?", comments));
    }

    private static boolean photo(long order) {
        String path = queryString("SELECT prescplocalpath FROM porders WHERE orderid=?", String.valueOf(order));
        return path != null && new File(path).length() > 0;
    }

    private static CustMedOrders customerOrders() throws Exception {
        CustMedOrders screen = Robolectric.buildActivity(CustMedOrders.class,
                new Intent().putExtra(CustMedOrders.VIEWEDBY, 2)).setup().get();
        final ListView list = screen.findViewById(R.id.lstViewOrders);
        await("the customers' orders", () -> list.getAdapter() != null);
        return screen;
    }

    private static View rowOf(CustMedOrders screen, long order) {
        ListView list = screen.findViewById(R.id.lstViewOrders);
        return list.getAdapter().getView(position(list, order), null, list);
    }

    private static int position(ListView list, long order) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Prescription) list.getAdapter().getItem(i)).orderID == order) return i;
        throw new AssertionError("no row for order " + order);
    }

    /** The store taps the order in its customers' orders. */
    private static OfferDetails storeOpens(long order) throws Exception {
        CustMedOrders screen = customerOrders();
        ListView list = screen.findViewById(R.id.lstViewOrders);
        list.performItemClick(null, position(list, order), 0);
        return Robolectric.buildActivity(OfferDetails.class, CommerceTestSupport.nextStarted(OfferDetails.class)).setup().get();
    }

    /** The customer taps the store's offer under the order in My Orders. */
    private static OfferDetails customerOpens(long order) {
        MyOrders screen = Robolectric.buildActivity(MyOrders.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.exLstMyOrders);
        int g = group(list, order);
        list.expandGroup(g);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
        return Robolectric.buildActivity(OfferDetails.class, CommerceTestSupport.nextStarted(OfferDetails.class)).setup().get();
    }

    private static int group(ExpandableListView list, long order) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) if (((Prescription) a.getGroup(g)).orderID == order) return g;
        throw new AssertionError("no order " + order);
    }

    /** An order row: its status, then quoted and final price when shown. */
    private static String row(View row) {
        String s = text(row, R.id.lblStatus);
        if (row.findViewById(R.id.lytPriceInfo).getVisibility() == View.VISIBLE)
            s += " " + text(row, R.id.lblQuotedPrice) + " " + text(row, R.id.lblFinalBill);
        return s;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void submit(OfferDetails screen, String action) {
        Button button = screen.findViewById(R.id.btnSubmit);
        assertEquals(action, button.getHint().toString());
        button.performClick();
        yes();
    }

    private static void yes() {
        ChatTestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestSupport.idle();
    }

    private static void awaitSent(final String to, final int type) throws Exception {
        await("message " + type + " sent to " + to, () -> "23".equals(queryString(
                "SELECT status FROM user_messages WHERE username=? AND msgtype=?", to, String.valueOf(type))));
    }

    private static void awaitOffer(final long order, final String status) throws Exception {
        await("offer at status " + status, () -> status.equals(queryString(
                "SELECT status FROM porderoffers WHERE orderid=? AND pharmausername=?", String.valueOf(order), STORE)));
    }

    private static void awaitToolTip(final String text) throws Exception {
        await(text, () -> {
            Intent i = CommerceTestSupport.nextStarted(ShowToolTip.class);
            return i != null && text.equals(i.getStringExtra("freetext"));
        });
    }
}
