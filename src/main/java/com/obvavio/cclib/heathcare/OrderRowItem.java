/*
 * Data holder for one row of the orders list that combines order, customer and pharmacy-offer
 * fields. MyOrders groups these under orders by matching orderID, and reads pharmaUserName to
 * fetch a single offer.
 */
package com.obvavio.cclib.heathcare;

import android.graphics.drawable.Drawable;

public class OrderRowItem {
    public String pharmaName;
    public String distanceFromStore;
    public Double quotedPrice;
    public Double finalisedPrice;
    public Long orderDateInMs;
    public Long offerDateInMs;
    public String customerName;
    public String custHomeNumber;
    public String custAddress;
    public String custLocCoord;
    public String custComments;
    public String pharmaUserName;
    public String pharmaRatingVal;
    public int pharmaRatingCount;
    public String prescpPath;
    public boolean allItemsCovered;
    public int offerStatus;
    public int orderStatus;
    public String neededBy;
    /**
     * Both Drawable fields are transient, so Java serialization skips the images.
     */
    public transient Drawable imgPrescp;
    public boolean isUrgent;
    public long orderID;
    public long msgID;
    public String orderSentToUserName;
    public String senttoUserName;
    public String pharmaComments;
    public transient Drawable profile_pic;
    public String myRatingVal;
    public String myRatingComment;
}
