/*
 * Shows the customer's medicine orders as an expandable list, with each order as a group and the
 * pharmacy offers for it as its children. loadDataLists reads every order and offer from the local
 * database and splits them into an active set and a closed set. The adapter is bound to
 * listDataHeader and listDataChild, which tab clicks refill from one set or the other before
 * notifying the adapter. A long press enters a selection action mode in which group taps collect
 * orders for deletion. A menu item refetches orders from the server on a background thread, and
 * MyRunnable posts the resulting UI updates to the main looper.
 */
package com.obvavio.cclib.heathcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Services;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyOrders extends AppCompatActivity  implements AdapterMyMedOrders.EventsListener, View.OnClickListener{
    /**
     * Offers for each order ID in the tab now shown. It is passed to the adapter in onLoad and
     * afterwards only cleared and refilled, never reassigned, before notifyDataSetChanged.
     */
    HashMap<Long, List<OrderRowItem>> listDataChild;
    /**
     * Offers of active orders keyed by order ID, rebuilt by loadDataLists; every active order has
     * an entry, possibly an empty list.
     */
    HashMap<Long, List<OrderRowItem>> listDataChildAO;
    /**
     * Offers of closed orders keyed by order ID, built the same way as the active map.
     */
    HashMap<Long, List<OrderRowItem>> listDataChildCO;
    /**
     * Orders shown in the current tab; a group position indexes this list.
     */
    List<Prescription> listDataHeader;
    List<Prescription> listDataHeaderAO;
    /**
     * Orders whose status is CLOSED, CANCELLED or UNFULFILLED; every other status goes to
     * listDataHeaderAO.
     */
    List<Prescription> listDataHeaderCO;
    ExpandableListView lstMyOrders;
    private CustomToolbar ordMedToolBar;
    /**
     * Shared instance that is reposted with a new runCategory each time; code that needs a
     * category kept apart posts a fresh MyRunnable.
     */
    private MyRunnable runnable = null;
    AdapterMyMedOrders listAdapter = null;
    /**
     * Set by a long press and cleared in onDestroyActionMode; while true, a group tap toggles its
     * selection instead of opening or expanding it.
     */
    private boolean inLongClickMode = false;
    /**
     * Orders picked during selection mode, in tap order; unMarkAllItems empties it.
     */
    List<Prescription> ordersToDelete = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The theme is applied before setContentView so the inflated views pick it up.
            Utils.setThemeMm(this, "smokywhite", "NoActionBar");
            setContentView(R.layout.activity_pharma_my_orders);
            ordMedToolBar = findViewById(R.id.toolbar);
            setSupportActionBar(ordMedToolBar);
            ordMedToolBar.setOnBackPressed(this);
            ordMedToolBar.setIcon(null, ImageView.ScaleType.CENTER_CROP);
            ordMedToolBar.setTitle("My Orders");
            // Created before onLoad wires the tab listeners that post it.
            runnable = new MyRunnable();
            onLoad();
        } catch(Exception ex) {}
    }
    @Override
    public void onBackPressed() {
        try {
            // Opens the Services activity, then lets the default handling finish this one.
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Services.class);
            startActivity(intent);
            super.onBackPressed();
        } catch(Exception ex) {}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pharma_orderslist_action_items, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the fetch item triggers anything, but every item is reported as handled by
        // returning true.
        if(item.getItemId() == R.id.mnugetfromsvr) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Fetch all orders")
                    .setMessage("Delete and Fetch all your orders from Server ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The bar shown here is hidden by the PROGBARHIDE post at the end
                                // of the fetch thread.
                                ordMedToolBar.showProgressBar();
                                fetchOrdersFreshFromServer();
                            } catch(Exception ex){}
                        }
                    }).setNegativeButton("No", null).show();
        }
        return true;
    }
    /**
     * Builds empty collections, fills them with loadDataLists, and binds the adapter to the shown
     * lists, which start with the active orders. This order is required because the adapter is
     * created over listDataHeader and listDataChild.
     */
    private void onLoad() {
        try {
            listDataHeader = new ArrayList<>();
            listDataChild = new HashMap<>();
            listDataHeaderAO = new ArrayList<>();
            listDataChildAO = new HashMap<>();
            listDataHeaderCO = new ArrayList<>();
            listDataChildCO = new HashMap<>();
            ordersToDelete = new ArrayList<>();
            loadDataLists();
            lstMyOrders = findViewById(R.id.exLstMyOrders);
            listAdapter = new AdapterMyMedOrders(this, lstMyOrders, listDataHeader, listDataChild);
            listAdapter.sort();
            lstMyOrders.setAdapter(listAdapter);
            // No selection is allowed until a long press switches the list to multiple choice.
            lstMyOrders.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lstMyOrders.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long l) {
                    // In selection mode every group was collapsed and taps are consumed, so no
                    // group expands; the flat position then equals the group index and can index
                    // listDataHeader.
                    int pos = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                    if(inLongClickMode) {
                        boolean checked = lstMyOrders.isItemChecked(pos);
                        lstMyOrders.setItemChecked(pos, !checked);
                        Prescription p = listDataHeader.get(pos);
                        // A tap flips the mark. For example, tapping unchecked group 2 checks it
                        // and adds listDataHeader.get(2), and a second tap removes it again.
                        if(!checked)
                            ordersToDelete.add(p);
                        else
                            ordersToDelete.remove(p);
                        // Returning true consumes the tap so the group does not expand while
                        // selecting.
                        return true;
                    } else { //regular click
                        Long key = listDataHeader.get(groupPosition).orderID;
                        List<OrderRowItem> childs = listDataChild.get(key);
                        // Details open only when the group is already expanded or has no offers;
                        // otherwise the false return lets the list expand to show the offers.
                        if(parent.isGroupExpanded(groupPosition) || childs == null || childs.size() == 0) {
                            // The detail record is handed to OfferDetails through the
                            // InterfaceHelper singleton, and no pharmacy user name is given.
                            // OfferDetails is launched only when a record came back.
                            InterfaceHelper.getInstance().orderRowItem =
                                    DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(key, null);
                            if(InterfaceHelper.getInstance().orderRowItem != null) {
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, OfferDetails.class);
                                // The "vby" extra tells OfferDetails that a customer is viewing.
                                intent.putExtra("vby", Prescription.VIEWEDBY_CUSTOMER);
                                startActivity(intent);
                            }
                        }
                    }
                    return false;
                }
            });
            lstMyOrders.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Entering selection mode collapses every group, switches to multiple choice
                    // and starts the contextual action bar.
                    inLongClickMode = true;
                    try {
                        int total = listDataHeader.size();
                        for(int i = 0; i < total; i++) {
                            lstMyOrders.collapseGroup(i);
                        }
                    } catch(Exception ex) {}
                    lstMyOrders.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    startActionMode(new ItemSelectActionBarCallBack());
                    return false;
                }
            });
            lstMyOrders.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    try {
                        // A child tap is ignored in selection mode. Otherwise it uses that offer's
                        // pharmaUserName to fetch the details of that one offer.
                        if(!inLongClickMode) { //if in regular mode, return regular click on child
                            Long orderKey = listDataHeader.get(groupPosition).orderID;
                            List<OrderRowItem> childs = listDataChild.get(orderKey);
                            String pharmaUserName = childs.get(childPosition).pharmaUserName;
                            InterfaceHelper.getInstance().orderRowItem =
                                    DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(orderKey, pharmaUserName);
                            if(InterfaceHelper.getInstance().orderRowItem != null) {
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, OfferDetails.class);
                                intent.putExtra("vby", Prescription.VIEWEDBY_CUSTOMER);
                                startActivity(intent);
                            }
                        }
                    } catch(Exception ex) {}
                    return false;
                }
            });
            // The due-today tab is hidden; only the active and closed tabs are used here.
            findViewById(R.id.lblDueTodayOrders).setVisibility(View.GONE);
            findViewById(R.id.lineDueTodayOrdersTab).setVisibility(View.GONE);
            View lbl1 = findViewById(R.id.lblActiveOrders);
            View lbl2 = findViewById(R.id.lblClosedOrders);
            lbl1.setOnClickListener(this);
            lbl2.setOnClickListener(this);
            // At start the shown list holds the active orders, so this label reflects whether
            // there are any.
            if(listDataHeader.size() == 0)
                findViewById(R.id.lblNoRec).setVisibility(View.VISIBLE);
        } catch(Exception ex) {}
    }
    /**
     * Clears both sets, then puts each order into the active or closed set according to its
     * status. It attaches the offers whose orderID matches, which scans every offer for every
     * order. For example, with orders 1 (active) and 2 (closed) and offers for 1, 1 and 2, it
     * builds AO {1: two offers} and CO {2: one offer}.
     */
    private void loadDataLists() {
        try {
            listDataHeaderAO.clear();
            listDataChildAO.clear();
            listDataHeaderCO.clear();
            listDataChildCO.clear();
            List<Prescription> orders = DbHelper.getDbHelperInstance().getPharmaOrders(Prescription.VIEWEDBY_CUSTOMER, -2);
            List<OrderRowItem> orderOffers = DbHelper.getDbHelperInstance().getPharmaOrderOffers(null, -2);
            int totOrders = orders.size();
            int totOffers = orderOffers.size();
            for(int i = 0; i < totOrders; i++) {
                Prescription p = orders.get(i);
                Long orderKey = p.orderID;
                int orderStatus = p.status;
                // These three statuses count as closed; any other status is treated as active.
                if(orderStatus == Prescription.CLOSED || orderStatus == Prescription.CANCELLED || orderStatus == Prescription.UNFULFILLED) { //closed orders
                    listDataHeaderCO.add(p);
                    List<OrderRowItem> offers = new ArrayList<>();
                    for(int j = 0; j < totOffers; j++) {
                        // orderKey is unboxed here, so the values are compared and not the object
                        // identities.
                        if(orderOffers.get(j).orderID == orderKey)
                            offers.add(orderOffers.get(j));
                    }
                    listDataChildCO.put(orderKey, offers);
                } else { //active orders
                    listDataHeaderAO.add(p);
                    List<OrderRowItem> offers = new ArrayList<>();
                    for(int j = 0; j < totOffers; j++) {
                        if(orderOffers.get(j).orderID == orderKey)
                            offers.add(orderOffers.get(j));
                    }
                    listDataChildAO.put(orderKey, offers);
                }
            }
            // The shown lists are reset to the active set, so every reload returns the view to the
            // active tab, and callers move the tab underline to match.
            listDataHeader.clear();
            listDataChild.clear();
            listDataHeader.addAll(listDataHeaderAO);
            listDataChild.putAll(listDataChildAO);
        } catch(Exception ex) {}
    }
    @Override
    public void onClick(View v) {
        // Each tab click moves the underline, copies the chosen set into the shown lists and
        // notifies the adapter. The no-records label is updated later, through a post to the main
        // looper.
        View lineTab1 = findViewById(R.id.lineActiveOrdersTab);
        View lineTab2 = findViewById(R.id.lineClosedOrdersTab);
        int id = v.getId();
        if (id == R.id.lblActiveOrders) {
            lineTab1.setVisibility(View.VISIBLE);
            lineTab2.setVisibility(View.INVISIBLE);
            listDataHeader.clear();
            listDataChild.clear();
            listDataHeader.addAll(listDataHeaderAO);
            listDataChild.putAll(listDataChildAO);
            Handler handler = new Handler(Looper.getMainLooper());
            runnable.runCategory = MyRunnable.SETNORECSLABEL;
            handler.post(runnable);
        } else if (id == R.id.lblClosedOrders) {
            lineTab1.setVisibility(View.INVISIBLE);
            lineTab2.setVisibility(View.VISIBLE);
            listDataHeader.clear();
            listDataChild.clear();
            listDataHeader.addAll(listDataHeaderCO);
            listDataChild.putAll(listDataChildCO);
            Handler handler = new Handler(Looper.getMainLooper());
            runnable.runCategory = MyRunnable.SETNORECSLABEL;
            handler.post(runnable);
        }
        // This runs for any clicked view, including ones that matched neither tab.
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Required by AdapterMyMedOrders.EventsListener; nothing is done here.
     */
    @Override
    public void reLoadLists() {
    }
    /**
     * Checks positions 0 to groupCount-1, which match the groups because selection mode keeps
     * every group collapsed.
     */
    private void selectAllItems() {
        int totGroups = listAdapter.getGroupCount();
        for(int i = 0; i < totGroups; i++) {
            lstMyOrders.setItemChecked(i, true);
        }
    }
    private void unselectAllItems() {
        int totGroups = listAdapter.getGroupCount();
        for(int i = 0; i < totGroups; i++) {
            lstMyOrders.setItemChecked(i, false);
        }
    }
    /**
     * With nothing selected it only shows a toast. Otherwise it asks for confirmation, for example
     * "Delete 3 selected orders from phone ?" for three orders. Yes deletes the orders from the
     * database, reloads, and shows the active tab again.
     */
    private void deleteSelectedItems(final List<Prescription> orders) {
        int totOrders = orders.size();
        if(totOrders == 0) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Select an order to delete");
            return;
        }
        String msg = "Delete " + totOrders + " selected orders from phone ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(MyOrders.this,R.style.AppThemeMm_AlertDialog);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete selected")
                .setMessage(msg)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        try {
                            runnable.runCategory = MyRunnable.PROGBARSHOW;
                            handler.post(runnable);
                            // The list is reloaded only when the database reports that the delete
                            // succeeded.
                            boolean deleted = DbHelper.getDbHelperInstance().deletePharmaOrders(1, orders);
                            if(deleted) {
                                loadDataLists();
                                View lineTab1 = findViewById(R.id.lineActiveOrdersTab);
                                View lineTab2 = findViewById(R.id.lineClosedOrdersTab);
                                lineTab1.setVisibility(View.VISIBLE);
                                lineTab2.setVisibility(View.INVISIBLE);
                                listAdapter.notifyDataSetChanged();
                                // A separate instance keeps its SETNORECSLABEL category, because
                                // the finally block reassigns the shared runnable's category.
                                MyRunnable labelRun = new MyRunnable();
                                labelRun.runCategory = MyRunnable.SETNORECSLABEL;
                                handler.post(labelRun);
                            }
                        } catch(Exception ex){}
                        finally {
                            // The finally block posts PROGBARHIDE whether the delete succeeded,
                            // failed or threw.
                            runnable.runCategory = MyRunnable.PROGBARHIDE;
                            handler.post(runnable);
                        }
                    }
                })
                .setNegativeButton("No", null).show();
    }
    /**
     * The server call runs on a new thread so it stays off the main thread. Every UI change goes
     * through a Handler on the main looper, which runs the posts in order: reload, adapter notify,
     * no-records label, then hiding the progress bar.
     */
    private void fetchOrdersFreshFromServer() {
        Thread t = new Thread() {
            public void run() {
                try {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The UI is refreshed only when the server returned orders; the progress bar
                    // is hidden in either case.
                    boolean hasOrders = InterfaceHelper.getInstance().getPharmaOrdersFromServer(Prescription.VIEWEDBY_CUSTOMER);
                    if(hasOrders) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadDataLists();
                                findViewById(R.id.lineActiveOrdersTab).setVisibility(View.VISIBLE);
                                findViewById(R.id.lineClosedOrdersTab).setVisibility(View.INVISIBLE);
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                // FLAG_ACTIVITY_NEW_TASK is set because the start call goes
                                // through the application context and not through this activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("hdr", "Medicine orders");
                                intent.putExtra("freetext", "Orders are fetched");
                                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                            }
                        });
                        // Posted after the reload Runnable, so the adapter is notified only once
                        // the lists are refilled.
                        MyRunnable changedRun = new MyRunnable();
                        changedRun.runCategory = MyRunnable.LISTDATACHANGED;
                        handler.post(changedRun);
                        MyRunnable run = new MyRunnable();
                        run.runCategory = MyRunnable.SETNORECSLABEL;
                        handler.post(run);
                    }
                    runnable.runCategory = MyRunnable.PROGBARHIDE;
                    handler.post(runnable);
                } catch(Exception ex){}
            }
        };
        t.start();
    }
    /**
     * Drives the contextual action bar of selection mode: select all, unselect all and delete.
     */
    private class ItemSelectActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.pharma_orders_item_select_context_menu, menu);
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                int itemId = item.getItemId();
                if (itemId == R.id.item_selectall) {
                    selectAllItems();
                } else if (itemId == R.id.item_unselectall) {
                    unselectAllItems();
                } else if (itemId == R.id.item_delete) {
                    // A copy is passed because mode.finish triggers onDestroyActionMode, which
                    // clears ordersToDelete before the user answers the confirmation dialog.
                    List<Prescription> list = new ArrayList<>();
                    list.addAll(ordersToDelete);
                    deleteSelectedItems(list);
                    // Selection mode ends as soon as the dialog is shown, whether or not the user
                    // then confirms.
                    mode.finish();
                    lstMyOrders.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    listAdapter.multiSelectionMode = false;
                }
            } catch(Exception ex) {}
            return false;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ends selection mode, so the next group tap opens or expands as usual, and clears
            // every mark.
            listAdapter.multiSelectionMode = false;
            inLongClickMode = false;
            unMarkAllItems();
        }
    }
    /**
     * Clears the check marks and the collected orders, and turns selection off in the list.
     */
    private void unMarkAllItems() {
        unselectAllItems();
        ordersToDelete.clear();
        lstMyOrders.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }
    /**
     * Performs one of four UI actions on the main looper, chosen by runCategory; a caller sets the
     * category before posting. An unknown category does nothing.
     */
    private class MyRunnable implements Runnable {
        public static final int LISTDATACHANGED = 1;
        public static final int SETNORECSLABEL = 2;
        public static final int PROGBARSHOW = 3;
        public static final int PROGBARHIDE = 4;
        public int runCategory;
        @Override
        public void run() {
            switch(runCategory) {
                case LISTDATACHANGED:
                    listAdapter.notifyDataSetChanged();
                    break;
                case SETNORECSLABEL:
                    // Shows the label when the current tab has no orders and hides it otherwise.
                    View lbl = findViewById(R.id.lblNoRec);
                    if(listDataHeader.size() == 0)
                        lbl.setVisibility(View.VISIBLE);
                    else
                        lbl.setVisibility(View.GONE);
                    break;
                case PROGBARSHOW:
                    ordMedToolBar.showProgressBar();
                    break;
                case PROGBARHIDE:
                    ordMedToolBar.hideProgressBar();
                    break;
            }
        }
    }
}
