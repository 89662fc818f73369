/*
 * Holds order helpers for the healthcare screens in a single lazily created instance. orderRowItem
 * carries one order's details from a list screen to the details screen. cancelOrder asks for
 * confirmation and then, on a worker thread, updates the server, updates the local order status
 * and sends a cancel receipt, each step only after the previous one succeeds, and reports the
 * outcome in a tooltip. getPharmaOrdersFromServer replaces the local order and offer tables with
 * rows fetched from the server, and isAnOldOrder compares an order's age with a threshold.
 */
package com.obvavio.cclib.heathcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

public class InterfaceHelper {

    /**
     * Set by the list screen before it opens order details; null means the database found no row.
     */
    public OrderRowItem orderRowItem = null;
    private static InterfaceHelper interfaceInstance;

    /**
     * Synchronized so that two threads calling for the first time cannot each build an instance.
     */
    public static synchronized InterfaceHelper getInstance() {
        if (interfaceInstance == null) {
            interfaceInstance = new InterfaceHelper();
        }
        return interfaceInstance;
    }

    public void cancelOrder(Activity activity, final Prescription order, final Long msgID) {

        // The dialog needs an Activity, but the work after Yes runs on a new thread and reports
        // through the application context.
        new AlertDialog.Builder(activity, R.style.AppThemeMm_AlertDialog)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cancel order")
                .setMessage("Cancel Order " + order.orderID + " ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();

                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    Gson gson = new Gson();
                                    boolean isSuccess;
                                    String message;

                                    // Only the fields a status change needs are set, with status
                                    // CANCELLED as the value both updates apply.
                                    Offer offer = new Offer();
                                    offer.orderID = order.orderID;
                                    offer.msgID = msgID;
                                    offer.pharmaUserName = order.sentToUserName;
                                    offer.status = Prescription.CANCELLED;

                                    // The JSON is built before any update so the receipt carries
                                    // exactly this cancellation offer.
                                    String jsonstr = gson.toJson(offer);

                                    // The server is updated first, then the local store, then the
                                    // receipt is sent; a failure at any step skips the later ones
                                    // and chooses the message shown.
                                    isSuccess = Utils.UpdatePharmaOffer(offer, Offer.PHARMA_UPDATEOFFER_TYPE_STATUS);
                                    if (isSuccess) {
                                        isSuccess = DbHelper.getDbHelperInstance()
                                                .updatePrescriptionOrderStatus(offer, offer.msgID, order);

                                        if (isSuccess) {

                                            XMPPConnHelper.getXmppConnInstance()
                                                    .sendReceipt("1800742762", -1L,
                                                            MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL, jsonstr, true);

                                            message = "Order is cancelled. Thank you.";

                                        } else {
                                            message = "Error during cancellation, please try again";
                                        }

                                    } else {
                                        message = "Error while trying to cancel, please try again";
                                    }

                                    // The progress bar is hidden on every path, including the
                                    // exception path below, before the tooltip opens.
                                    IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();

                                    Intent intent = new Intent(
                                            XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("hdr", "Order ID : " + offer.orderID);
                                    intent.putExtra("freetext", message);
                                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);

                                } catch (Exception exp) {
                                    // Any exception gives the same message as a failed local
                                    // update.
                                    IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();

                                    Intent intent = new Intent(
                                            XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("hdr", "Order ID : " + order.orderID);
                                    intent.putExtra("freetext", "Error during cancellation, please try again");
                                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                                }
                            }
                        }.start();
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Rebuilds the local porders and porderoffers tables from server rows, where each row pairs
     * one order with at most one offer. Rows of one order must be adjacent, since a new
     * Prescription is stored whenever orderID differs from the previous row's: for IDs 7, 7, 9,
     * order 7 is stored once with up to two offers and order 9 once. The result is the outcome of
     * the last insert made, order or offer, and is false for null or empty server data.
     */
    public boolean getPharmaOrdersFromServer(int viewedBy) {

        long currOrderID = -1;
        Prescription order;
        Offer offer;
        boolean isOfferinOrder, isOfferAdded = false, isOrderAdded = false;
        int myCityID = MessagesHelper.getMessageInstance().getMyProfile().myCityID;

        String myUserName = MessagesHelper.getMessageInstance().getMyUserName();
        String myLocation = null, distCovered = null;

        // The pharmacy view also sends its base location and the covered distance of one contact;
        // the customer view sends both as null.
        if (viewedBy == Prescription.VIEWEDBY_PHARMA) {
            myLocation = MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;

            MyContact pharma = MessagesHelper.getMessageInstance().getContact("1800742762");
            // Without that contact, distCovered stays null.
            if (pharma != null)
                distCovered = String.valueOf(pharma.distCovered);
        }

        List<OrderRowItem> unfilteredOrders = Utils.GetPharmaOrdersFromServer(myUserName, viewedBy, myLocation, distCovered);

        if (unfilteredOrders != null && unfilteredOrders.size() > 0) {

            // Both tables are emptied only when there are rows to replace them with.
            SQLiteDatabase db = DbHelper.getDbHelperInstance().getWritableDatabase();
            db.delete("porders", null, null);
            db.delete("porderoffers", null, null);

            for(OrderRowItem orderRow: unfilteredOrders) {

                if (currOrderID != orderRow.orderID) {
                    currOrderID = orderRow.orderID;

                    order = new Prescription();
                    order.orderID = orderRow.orderID;
                    order.orderDateInMs = orderRow.orderDateInMs;
                    order.msgID = -1L;  // no message associated

                    order.userName = orderRow.senttoUserName;
                    order.name = orderRow.customerName;
                    order.homeNumber = orderRow.custHomeNumber;
                    order.address = orderRow.custAddress;
                    order.coord = orderRow.custLocCoord;
                    order.cityid = myCityID;
                    order.distanceFromStore = orderRow.distanceFromStore;

                    String fName =
                            Utils.getFileName(orderRow.prescpPath);
                    // The local prescription path is the root directory plus a fixed subfolder and
                    // the file name taken from the server path.
                    order.prescpPathLocal = Utils.GetRootDirectory().getAbsolutePath() +
                            "/NuWay/Prescriptions/" + fName;

                    order.sentToUserName = orderRow.pharmaUserName;
                    order.isUrgent = orderRow.isUrgent;
                    order.neededBy = orderRow.neededBy;
                    order.comments = orderRow.custComments;
                    order.status = orderRow.orderStatus;

                    // isOrderAdded records whether this order was stored, and its offers are added
                    // only if it was.
                    isOfferAdded = DbHelper.getDbHelperInstance().addNewPrescriptionOrder(order);
                    isOrderAdded = isOfferAdded;
                }

                // A row with no offer date carries no offer.
                isOfferinOrder = (orderRow.offerDateInMs != null);
                if (isOfferinOrder) {

                    offer = new Offer();
                    offer.orderID = orderRow.orderID;
                    offer.offerDateInMs = orderRow.offerDateInMs;
                    offer.msgID = -1L;  //No message associated

                    offer.pharmaUserName = orderRow.pharmaUserName;
                    offer.senttoUserName = orderRow.senttoUserName;
                    offer.quotedPrice = orderRow.quotedPrice;
                    offer.finalisedPrice = orderRow.finalisedPrice;
                    offer.distFromStore = orderRow.distanceFromStore;
                    offer.allItemsCovered = orderRow.allItemsCovered;
                    offer.comments = orderRow.pharmaComments;
                    offer.status = orderRow.offerStatus;

                    // When the order insert failed, its offers are skipped and isOfferAdded keeps
                    // that failure.
                    if (isOrderAdded)
                        isOfferAdded = DbHelper.getDbHelperInstance().addOfferToPrescriptionOrder(offer);
                }
            }
        }
        return isOfferAdded;
    }

    /**
     * True when more than Prescription.OLDORDERTHRESHOLD milliseconds have passed since
     * orderDateInMs, so an order exactly at the threshold is not old. A null argument throws when
     * it is unboxed.
     */
    public boolean isAnOldOrder(Long orderDateInMs) {

        return ((System.currentTimeMillis() - orderDateInMs) > Prescription.OLDORDERTHRESHOLD);
    }
}
