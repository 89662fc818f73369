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
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Process-wide holder of pharmacy order actions. CustMedOrders sets orderRowItem just before
 * starting OfferDetails.
 */
public class InterfaceHelper {

    public OrderRowItem orderRowItem = null;
    private static InterfaceHelper interfaceInstance;

    /**
     * synchronized so that two threads calling it first at the same time get the same instance.
     */
    public static synchronized InterfaceHelper getInstance() {
        if (interfaceInstance == null) {
            interfaceInstance = new InterfaceHelper();
        }
        return interfaceInstance;
    }

    /**
     * Asks for confirmation, then cancels on a background thread. The server is updated first, the
     * local database only after the server accepts, and the receipt is sent only after both
     * succeed. The result is shown as a tooltip either way.
     */
    public void cancelOrder(Activity activity, final Prescription order, final Long msgID) {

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

                                    Offer offer = new Offer();
                                    offer.orderID = order.orderID;
                                    offer.msgID = msgID;
                                    offer.pharmaUserName = order.sentToUserName;
                                    // -1 is one of the statuses CustMedOrders treats as closed.
                                    offer.status = -1;

                                    String jsonstr = gson.toJson(offer);

                                    isSuccess = Utils.UpdatePharmaOffer(offer, 1);
                                    if (isSuccess) {
                                        isSuccess = DbHelper.getDbHelperInstance()
                                                .updatePrescriptionOrderStatus(offer, offer.msgID, order);

                                        if (isSuccess) {

                                            XMPPConnHelper.getXmppConnInstance()
                                                    .sendReceipt("1800742762", -1L,
                                                            109, jsonstr, true);

                                            message = "Order is cancelled. Thank you.";

                                        } else {
                                            message = "Error during cancellation, please try again";
                                        }

                                    } else {
                                        message = "Error while trying to cancel, please try again";
                                    }

                                    // Hidden before the tooltip starts. The catch also hides it,
                                    // so an exception does not leave it showing.
                                    IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();

                                    Intent intent = new Intent(
                                            XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("hdr", "Order ID : " + offer.orderID);
                                    intent.putExtra("freetext", message);
                                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);

                                } catch (Exception exp) {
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
     * Replaces the local porders and porderoffers tables with the server's rows. Each row pairs an
     * order with at most one offer, and rows of the same order must be adjacent, because a new
     * order is stored whenever orderID differs from the previous row. Example: orderIDs 7, 7, 9
     * store orders 7 and 9, with up to two offers on order 7.
     */
    public boolean getPharmaOrdersFromServer(int viewedBy) {

        long currOrderID = -1, offerOrderID;
        Prescription order;
        Offer offer;
        boolean isOfferinOrder, isOfferAdded = false, isOrderAdded = false;
        int myCityID = MessagesHelper.getMessageInstance().getMyProfile().myCityID;

        String myUserName = MessagesHelper.getMessageInstance().getMyUserName();
        String myLocation = null, distCovered = null;

        // Only viewedBy 2 sends a base location and a distance limit. distCovered stays null when
        // that contact is missing.
        if (viewedBy == 2) {
            myLocation = MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;

            MyContact pharma = MessagesHelper.getMessageInstance().getContact("1800742762");
            if (pharma != null)
                distCovered = String.valueOf(pharma.distCovered);
        }

        List<OrderRowItem> unfilteredOrders = Utils.GetPharmaOrdersFromServer(myUserName, viewedBy, myLocation, distCovered);

        // A null or empty reply leaves the local tables untouched and returns false.
        if (unfilteredOrders != null && unfilteredOrders.size() > 0) {

            SQLiteDatabase db = DbHelper.getDbHelperInstance().getWritableDatabase();
            // A null where-clause deletes every row, in both tables.
            db.delete("porders", null, null);
            db.delete("porderoffers", null, null);

            for(OrderRowItem pOrder1: unfilteredOrders) {

                if (currOrderID != pOrder1.orderID) {
                    currOrderID = pOrder1.orderID;

                    order = new Prescription();
                    order.orderID = pOrder1.orderID;
                    order.orderDateInMs = pOrder1.orderDateInMs;
                    order.msgID = -1L;  // no message associated

                    order.userName = pOrder1.senttoUserName;
                    order.name = pOrder1.customerName;
                    order.homeNumber = pOrder1.custHomeNumber;
                    order.address = pOrder1.custAddress;
                    order.coord = pOrder1.custLocCoord;
                    order.cityid = myCityID;
                    order.distanceFromStore = pOrder1.distanceFromStore;

                    String fName =
                            Utils.getFileName(pOrder1.prescpPath);
                    // The local copy path keeps only the file name from the server path.
                    order.prescpPathLocal = Utils.GetRootDirectory().getAbsolutePath() +
                            "/NuWay/Prescriptions/" + fName;

                    order.sentToUserName = pOrder1.pharmaUserName;
                    order.isUrgent = pOrder1.isUrgent;
                    order.neededBy = pOrder1.neededBy;
                    order.comments = pOrder1.custComments;
                    order.status = pOrder1.orderStatus;

                    isOfferAdded = DbHelper.getDbHelperInstance().addNewPrescriptionOrder(order);
                    isOrderAdded = isOfferAdded;
                }

                isOfferinOrder = (pOrder1.offerDateInMs != null);
                if (isOfferinOrder) {

                    offerOrderID = pOrder1.orderID;

                    offer = new Offer();
                    offer.orderID = offerOrderID;
                    offer.offerDateInMs = pOrder1.offerDateInMs;
                    offer.msgID = -1L;  //No message associated

                    offer.pharmaUserName = pOrder1.pharmaUserName;
                    offer.senttoUserName = pOrder1.senttoUserName;
                    offer.quotedPrice = pOrder1.quotedPrice;
                    offer.finalisedPrice = pOrder1.finalisedPrice;
                    offer.distFromStore = pOrder1.distanceFromStore;
                    offer.allItemsCovered = pOrder1.allItemsCovered;
                    offer.comments = pOrder1.pharmaComments;
                    offer.status = pOrder1.offerStatus;

                    // Offers are not stored for an order whose insert failed.
                    if (isOrderAdded)
                        isOfferAdded = DbHelper.getDbHelperInstance().addOfferToPrescriptionOrder(offer);
                }
            }
        }
        // Reflects only the last order insert or the last offer insert after it, not all of them.
        return isOfferAdded;
    }

    /**
     * True only when the order is strictly older than OLDORDERTHRESHOLD milliseconds. A null date
     * throws NullPointerException on unboxing.
     */
    public boolean isAnOldOrder(Long orderDateInMs) {

        return ((System.currentTimeMillis() - orderDateInMs) > Prescription.OLDORDERTHRESHOLD);
    }
}
