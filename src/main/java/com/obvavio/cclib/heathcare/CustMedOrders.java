/*
 * Shows prescription orders split into active, due-today and closed tabs, loaded from the local
 * database on a background thread. getData sorts the stored orders into three tab lists and shows
 * the active one through orders, the list the adapter is built with; getOrderLocations then fills
 * in distances from the current location. Tab taps, deletes and a server refresh all rewrite
 * orders in place and notify the adapter, while MyRunnable carries small view updates to the main
 * thread. A long press starts an action mode for multi-select, and inLongClickMode keeps row taps
 * from opening order details during it.
 */
package com.obvavio.cclib.heathcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.FindMyFriend;
import com.obvavio.cclib.GoogleMapUtils;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Services;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustMedOrders extends AppCompatActivity implements View.OnClickListener {

    private CustomToolbar ordMedToolBar;
    /**
     * Intent extra key for the viewer type; getData falls back to Prescription.VIEWEDBY_CUSTOMER
     * only when there are no extras at all, and extras without this key give getInt's default of
     * 0.
     */
    public static final String VIEWEDBY = "vby";
    private ListView ordersListView;
    /**
     * One shared instance: callers set runCategory and then post it, and the action is chosen when
     * it runs on the main thread.
     */
    private MyRunnable runnable = null;
    private AdapterCustMedOrders ordersListViewAdapter = null;
    /**
     * After getData this list is cleared and refilled in place, never reassigned, because the
     * adapter was constructed with this list object.
     */
    private List<Prescription> orders = null;
    /**
     * Tab source lists built by getData; they hold the same Prescription objects that orders
     * shows.
     */
    private List<Prescription> activeOrders = null;
    private List<Prescription> dueTodayOrders = null;
    private List<Prescription> closedOrders = null;

    /**
     * Set by a long press and cleared in onDestroyActionMode; while it is set, row taps do not
     * open order details.
     */
    public boolean inLongClickMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView inflates the layout, or the inflated
        // views do not pick it up.
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");

        setContentView(R.layout.activity_pharma_cust_orders);

        ordMedToolBar = findViewById(R.id.toolbar);
        // Registering the toolbar as the action bar makes onCreateOptionsMenu put its items into
        // it.
        setSupportActionBar(ordMedToolBar);
        ordMedToolBar.setOnBackPressed(this);
        ordMedToolBar.setIcon(null, ImageView.ScaleType.CENTER_CROP);
        ordMedToolBar.setTitle("Customer Orders");

        runnable = new MyRunnable();
        ordersListView = findViewById(R.id.lstViewOrders);

        // Database reads and distance calculation run off the main thread, and each step posts its
        // view updates back through the list view. getData must finish before getOrderLocations,
        // which walks the active list that getData creates. Exceptions are swallowed, so a failure
        // leaves the screen without rows.
        new Thread() {
            @Override
            public void run() {
                try {

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

                    getData();
                    getOrderLocations();

                } catch(Exception exp) {}
            }
        }.start();

        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    if (!inLongClickMode) {
                        // Position i indexes orders directly, so the rows must follow the order of
                        // orders, which holds the current tab's contents.
                        Prescription pOrder = orders.get(i);

                        // The details row reaches OfferDetails through the singleton field rather
                        // than the intent; a null result from the database opens nothing.
                        InterfaceHelper.getInstance().orderRowItem =
                                DbHelper.getDbHelperInstance()
                                        .fetchPharmaOrderDetails(pOrder.orderID,
                                                MessagesHelper.getMessageInstance().getMyUserName());

                        if (InterfaceHelper.getInstance().orderRowItem != null) {
                            Intent intent = new Intent(
                                    XMPPConnHelper.getXmppConnInstance().appContext,
                                    OfferDetails.class);
                            // The details screen is opened in pharmacy view here, whatever viewer
                            // type this list was opened with.
                            intent.putExtra(CustMedOrders.VIEWEDBY, Prescription.VIEWEDBY_PHARMA);
                            startActivity(intent);
                        }
                    }

                } catch(Exception exp) {}
            }
        });

        ordersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Only the first long press starts the action mode; later long presses during
                // selection change nothing here.
                if (!inLongClickMode) {
                    inLongClickMode = true;

                    CustMedOrders.this.startActionMode(new ItemSelectActionBarCallBack());
                    // Multiple choice lets later taps toggle checks; unMarkAllItems sets it back
                    // to none when the action mode ends.
                    ordersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
                return false;
            }
        });

        // All three tab labels share onClick, which tells them apart by view id.
        View lbl1 = findViewById(R.id.lblActiveOrders);
        View lbl2 = findViewById(R.id.lblDueTodayOrders);
        View lbl3 = findViewById(R.id.lblClosedOrders);

        lbl1.setOnClickListener(this);
        lbl2.setOnClickListener(this);
        lbl3.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {

        try {

            // Services is started before this screen finishes; if either call throws, the
            // exception is swallowed and the screen may stay open.
            Intent intent1 = new Intent(
                    XMPPConnHelper.getXmppConnInstance().appContext, Services.class);
            startActivity(intent1);

            super.onBackPressed();

        } catch(Exception exp) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.pharma_orderslist_action_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the server-fetch item is handled here, yet true is returned for every item.
        if (id == R.id.mnugetfromsvr) {
            new AlertDialog.Builder(CustMedOrders.this, R.style.AppThemeMm_AlertDialog)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Fetch all orders")
                    .setMessage("Delete and Fetch all your orders from Server ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                // The bar shown here is hidden by the PROGBARHIDE post at the end
                                // of the fetch thread.
                                ordMedToolBar.showProgressBar();
                                fetchOrdersFreshFromServer();

                            } catch(Exception exp) {}
                        }
                    }).setNegativeButton("No", null).show();
        }
        return true;
    }

    /**
     * Runs on the loader thread. It builds all four lists before posting setAdapter, so once the
     * list view has an adapter, onClick and SETNORECSLABEL can rely on the lists existing.
     */
    private void getData() {

        int viewedBy = Prescription.VIEWEDBY_CUSTOMER;

        Bundle extras = getIntent().getExtras();

        if (extras != null)
            viewedBy = extras.getInt(VIEWEDBY);

        // All stored orders for this viewer type are read once, and every tab list is split from
        // this single result.
        List<Prescription> records =
                DbHelper.getDbHelperInstance().getPharmaOrders(viewedBy, -2);

        orders = new ArrayList<>();
        activeOrders = new ArrayList<>();
        dueTodayOrders = new ArrayList<>();
        closedOrders = new ArrayList<>();

        // Each record goes to either the closed or the active list; an active record can also go
        // to dueTodayOrders, so it can appear in two tabs.
        for(Prescription pp: records) {

            // these statuses mark an order as closed
            if (pp.status == Prescription.CANCELLED ||
                pp.status == Prescription.LOCKED ||
                pp.status == Prescription.DELIVERED ||
                pp.status == Prescription.CLOSED ||
                pp.status == Prescription.UNFULFILLED) {

                closedOrders.add(pp);
            }
            else {
                activeOrders.add(pp);

                // Active orders with no needed-by value never count as due today.
                if (pp.neededBy != null) {
                    // The needed-by string is parsed with the dd-MMM-yy HH:mm pattern, and the
                    // order counts as due today when Utils.CompareDates returns 0 for it against
                    // now.
                    Date needByDt = Utils.StringToDateTime(pp.neededBy, "dd-MMM-yy HH:mm");
                    Date currDt = new Date(System.currentTimeMillis());

                    if (Utils.CompareDates(needByDt, currDt) == 0)
                        dueTodayOrders.add(pp);
                }
            }
        }

        // The screen opens on the active tab. orders and the tab lists share the same Prescription
        // objects, so distances set later through activeOrders also show in the other lists.
        orders.addAll(activeOrders);

        ordersListViewAdapter = new AdapterCustMedOrders(this, orders, viewedBy);

        // setAdapter must run on the main thread, so it is posted; the notify posted later by
        // getOrderLocations queues behind it on the same view.
        ordersListView.post(new Runnable() {
            @Override
            public void run() {
                ordersListView.setAdapter(ordersListViewAdapter);
            }
        });
        ordersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    private void getOrderLocations() {
        try {

            // With no known current location, no distances are computed and the adapter is not
            // notified.
            if (GoogleMapUtils.myCurrLocation == null)
                return;

            // Both the current location and order.coord are "lat,lng" strings, so 10.5,20.25
            // splits into latitude 10.5 and longitude 20.25. A malformed value throws, the catch
            // below ends the loop, and the orders after it keep their old distance with no notify.
            String[] _coord = GoogleMapUtils.myCurrLocation.split(",");
            Double mylat = Double.valueOf(_coord[0]);
            Double mylng = Double.valueOf(_coord[1]);

            LatLng myLocation = new LatLng(mylat, mylng);

            // Only the active tab's orders get distances; closed orders are not updated.
            for (Prescription order : activeOrders) {

                if (order.coord != null) {

                    _coord = order.coord.split(",");
                    Double storelat = Double.valueOf(_coord[0]);
                    Double storelng = Double.valueOf(_coord[1]);

                    LatLng storeLocation = new LatLng(storelat, storelng);

                    // The distance is stored on the shared Prescription object, so it also appears
                    // when the same order shows in the due-today tab.
                    order.distanceFromStore =
                            FindMyFriend.getDistanceToLocation(myLocation, storeLocation);
                }
            }

            ordersListView.post(new Runnable() {
                @Override
                public void run() {
                    ordersListViewAdapter.notifyDataSetChanged();
                }
            });

        } catch(Exception exp) {}
    }

    private void loadDataLists() {

        // Only the displayed list is refilled; activeOrders, dueTodayOrders and closedOrders keep
        // what getData built.
        orders.clear();
        orders.addAll(DbHelper.getDbHelperInstance().getPharmaOrders(Prescription.VIEWEDBY_PHARMA, -2));
    }

    /**
     * Removes each entry whose orderID is not in ids. It walks from the end so a removal never
     * shifts an index still to be visited: with orderIDs 1, 2, 3 and ids holding 1 and 3, index 2
     * stays, index 1 goes and index 0 stays. Each check scans ids, so the cost grows with the
     * product of the two sizes.
     */
    private static void keepOnly(List<Prescription> list, List<Long> ids) {
        for (int i = list.size() - 1; i >= 0; i--)
            if (!ids.contains(list.get(i).orderID))
                list.remove(i);
    }

    private void selectAllItems() {

        // Checks every position the list view currently reports, which is the current tab's row
        // count.
        int count = ordersListView.getCount();
        for (int i=0; i<count; i++)
            ordersListView.setItemChecked(i, true);
    }

    private void unselectAllItems() {

        // Clears the checks but keeps multiple-choice mode, unlike unMarkAllItems, so selecting
        // can go on.
        ordersListView.clearChoices();
        ordersListViewAdapter.notifyDataSetChanged();
    }

    private void deleteSelectedItems() {
        // The checked positions are copied because the delete action then finishes the action
        // mode, and its onDestroyActionMode clears the list view's choices before the user answers
        // the dialog.
        final SparseBooleanArray selected = ordersListView.getCheckedItemPositions().clone();

        try {

            // A size of 0 means no position was ever checked; a non-empty copy can still hold
            // false entries, which the Yes handler skips.
            if (selected.size() == 0) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Select an order to delete");
                return;
            }

            new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Delete selected")
                    .setMessage("Delete selected orders from phone ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                List<Prescription> selitems = new ArrayList<Prescription>();
                                int size = selected.size();
                                int key;

                                for (int i = 0; i < size; i++) {
                                    if (selected.valueAt(i)) {
                                        key = selected.keyAt(i);
                                        // Keys are list positions, mapped to rows through the
                                        // adapter as it stands when Yes is pressed.
                                        selitems.add((Prescription) ordersListViewAdapter.getItem(key));
                                    }
                                }

                                if (selitems.size() > 0) {

                                    boolean isSuccess =
                                            DbHelper.getDbHelperInstance().deletePharmaOrders(2, selitems); //Customer Orders
                                    // The deleted rows leave the shown list and the tab lists only
                                    // when the delete reports success.
                                    if (isSuccess) {
                                        // Only orders that are no longer stored were deleted.
                                        List<Long> left = new ArrayList<>();
                                        // The reread uses VIEWEDBY_PHARMA with the same -2
                                        // argument as the other reads, and its orderIDs decide
                                        // what each of the four lists keeps.
                                        for (Prescription p : DbHelper.getDbHelperInstance().getPharmaOrders(Prescription.VIEWEDBY_PHARMA, -2))
                                            left.add(p.orderID);
                                        keepOnly(orders, left);
                                        keepOnly(activeOrders, left);
                                        keepOnly(dueTodayOrders, left);
                                        keepOnly(closedOrders, left);
                                    }

                                    // The adapter is notified and the no-records label rechecked
                                    // even when the delete reports failure.
                                    ordersListViewAdapter.notifyDataSetChanged();
                                    runnable.runCategory = MyRunnable.LISTDATACHANGED;
                                    ordersListView.post(runnable);

                                    runnable.runCategory = MyRunnable.SETNORECSLABEL;
                                    ordersListView.post(runnable);

                                    if (isSuccess)
                                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Orders deleted");
                                }
                            } catch (Exception exp) {
                            }
                        }
                    }).setNegativeButton("No", null).show();

        } catch(Exception exp) {}
    }

    /**
     * The server call runs on its own thread, and all view work goes back to the main thread
     * through posts.
     */
    private void fetchOrdersFreshFromServer() {

        new Thread() {
            @Override
            public void run() {
                try {

                    boolean isSuccess = InterfaceHelper.getInstance().getPharmaOrdersFromServer(Prescription.VIEWEDBY_PHARMA);   //Customer Orders
                    // Only a successful fetch reloads the list, rechecks the label and shows the
                    // tooltip; on failure only the progress bar is hidden.
                    if (isSuccess) {

                        // The backing list is refilled and the adapter notified together on the
                        // main thread, before the tooltip is shown.
                        ordersListView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadDataLists();
                                ordersListViewAdapter.notifyDataSetChanged();

                                // The tooltip is started from the application context, which is
                                // not an activity, so FLAG_ACTIVITY_NEW_TASK is required.
                                Intent intent = new Intent(
                                        XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("hdr", "Customer orders");
                                intent.putExtra("freetext", "Customer orders are fetched");
                                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                            }
                        });

                        // A separate instance keeps this SETNORECSLABEL request from being
                        // overwritten by the PROGBARHIDE assignment to the shared runnable below.
                        // It is posted to the main looper after the reload, so the label sees the
                        // refilled list.
                        MyRunnable noRecsRunnable = new MyRunnable();
                        noRecsRunnable.runCategory = MyRunnable.SETNORECSLABEL;
                        new Handler(Looper.getMainLooper()).post(noRecsRunnable);
                    }

                    runnable.runCategory = MyRunnable.PROGBARHIDE;
                    // This post happens whether or not the fetch succeeded, hiding the bar shown
                    // from onOptionsItemSelected.
                    new Handler(Looper.getMainLooper()).post(runnable);

                } catch (Exception exp) {
                }
            }
        }.start();
    }

    /**
     * Ends selection completely by clearing the checks, redrawing and returning to no-choice mode,
     * so taps open details again.
     */
    private void unMarkAllItems() {

        ordersListView.clearChoices();
        ordersListViewAdapter.notifyDataSetChanged();
        ordersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onClick(View view) {

        // These views are the tab underline markers, and each recognised tab makes exactly one of
        // them visible.
        View v1 = findViewById(R.id.lineActiveOrdersTab);
        View v2 = findViewById(R.id.lineDueTodayOrdersTab);
        View v3 = findViewById(R.id.lineClosedOrdersTab);

        // Taps made before the loader thread has set the adapter are ignored.
        if (ordersListView.getAdapter() == null)
            return;

        // orders is emptied before the id check, so a view id that matches no tab leaves the list
        // empty.
        orders.clear();

        int id = view.getId();

        if (id == R.id.lblActiveOrders) {
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.INVISIBLE);
            v3.setVisibility(View.INVISIBLE);

            orders.addAll(activeOrders);
        }
        else if (id == R.id.lblClosedOrders) {
            v1.setVisibility(View.INVISIBLE);
            v2.setVisibility(View.INVISIBLE);
            v3.setVisibility(View.VISIBLE);

            orders.addAll(closedOrders);
        }
        else if (id == R.id.lblDueTodayOrders) {
            v1.setVisibility(View.INVISIBLE);
            v2.setVisibility(View.VISIBLE);
            v3.setVisibility(View.INVISIBLE);

            orders.addAll(dueTodayOrders);
        }

        ordersListViewAdapter.notifyDataSetChanged();
        runnable.runCategory = MyRunnable.SETNORECSLABEL;
        ordersListView.post(runnable);
    }

    /**
     * Runs one of four small UI actions on the main thread, chosen by runCategory at run time; a
     * posted instance does what its field says when it runs, not when it was posted.
     */
    private class MyRunnable implements Runnable {

        public int runCategory;

        public static final int LISTDATACHANGED = 1;
        public static final int SETNORECSLABEL = 2;
        public static final int PROGBARSHOW = 3;
        public static final int PROGBARHIDE = 4;

        @Override
        public void run() {
            switch(runCategory) {
                case MyRunnable.LISTDATACHANGED: {
                    ordersListViewAdapter.notifyDataSetChanged();
                    break;
                }
                case MyRunnable.SETNORECSLABEL: {

                    View lblNoRec = findViewById(R.id.lblNoRec);

                    // The label follows orders alone, which is the current tab's list.
                    if (orders.size() == 0)
                        lblNoRec.setVisibility(View.VISIBLE);
                    else
                        lblNoRec.setVisibility(View.GONE);
                    break;
                }
                case MyRunnable.PROGBARSHOW: {
                    ordMedToolBar.showProgressBar();
                    break;
                }
                case MyRunnable.PROGBARHIDE: {
                    ordMedToolBar.hideProgressBar();
                    break;
                }
            }
        }
    }

    /**
     * Action mode for multi-select on the orders list, started by the long-press listener.
     */
    private class ItemSelectActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            getMenuInflater().inflate(R.menu.pharma_orders_item_select_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false; }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();

            if (id == R.id.item_selectall) {
                selectAllItems();
            }
            else if (id == R.id.item_unselectall) {
                unselectAllItems();
            }
            else if (id == R.id.item_delete) {
                // The delete dialog is shown and the mode is then finished at once;
                // deleteSelectedItems has already copied the checks the dialog needs.
                deleteSelectedItems();

                mode.finish();
                ordersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                ordersListViewAdapter.multiSelectionMode = false;
            }
            // Every action item reports false, whether it was handled or not.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            ordersListViewAdapter.multiSelectionMode = false;
            inLongClickMode = false;

            unMarkAllItems();
        }
    }
}
