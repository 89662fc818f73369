/*
 * Data holder for one pharmacy's offer on an order: pharmacy identity and rating, distance, quoted
 * and final prices, status and time. It also holds constants for the offer-update type tag and its
 * status and final-price kinds.
 */
package com.obvavio.cclib.heathcare;

public class Offer {
    public String pharmaName;
    public String pharmaUserName;
    public int pharmaRatingCount;
    public String pharmaRatingVal;
    public String distFromStore;
    public long orderID;
    public String senttoUserName;
    public Double quotedPrice;
    public Double finalisedPrice;
    public String comments;
    public Long offerDateInMs;
    public int status;
    public boolean allItemsCovered;
    public long msgID;
    public String prescpLocalPath;
    public String storeCoord;
    public static final String PHARMA_UPDATEOFFER_TYPE_TAG = "uot";
    public static final int PHARMA_UPDATEOFFER_TYPE_STATUS = 1;
    public static final int PHARMA_UPDATEOFFER_TYPE_FINALPRICE = 2;
}
