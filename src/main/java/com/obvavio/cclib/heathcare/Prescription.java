/*
 * Order record for a prescription, holding its identifiers, customer and recipient user names,
 * prices and commission, status and file locations; status takes one of the int constants below,
 * with CANCELLED as -1.
 */
package com.obvavio.cclib.heathcare;

import android.graphics.drawable.Drawable;

public class Prescription {

    public static final int TOBESENT = 0;
    public static final int OPEN = 1;
    public static final int OFFER_SENT = 2;
    public static final int OFFER_ACCEPTED = 3;
    public static final int OFFER_PARTIAL_ACCEPTED = 4;
    public static final int LOCKED = 5;
    public static final int DELIVERED = 8;
    public static final int PARTIAL_DELIVERED = 9;
    public static final int CLOSED = 12;
    public static final int PARTIAL_CLOSED = 13;
    public static final int UNFULFILLED = 20;
    public static final int CANCELLED = -1;

    /**
     * Held in milliseconds: 14 days of 86,400,000 ms each make 1,209,600,000.
     */
    public static final Long OLDORDERTHRESHOLD = 1209600000L; // 2 WEEKS

    public static final int VIEWEDBY_CUSTOMER = 1; // by customer
    public static final int VIEWEDBY_PHARMA = 2; // by Pharma

    // Transient!
    transient public Drawable imgPrescp;

    public String address;

    public String name;
    public long msgID;
    public String userName;
    public String sentToUserName = null;
    public Long orderID;
    public Long orderDateInMs;
    public String comments;
    public String distanceFromStore; // how far is the user from the store
    public int quoteCount; // how many quotes from pharmacy
    public Double finalPrice;
    public Double commssnAmt;
    public Double quotedPrice;
    public int status;
    public boolean isUrgent = false;
    public String neededBy = null; // time by which order is needed
    public String prescpName;
    public String prescpPathLocal;
    public String prescpPathOnSvr;
    public String coord;
    public String homeNumber;
    public int cityid;
}
