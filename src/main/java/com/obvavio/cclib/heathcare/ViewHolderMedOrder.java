/*
 * Holds references to the views of one medicine order row, so that they are looked up once and
 * reused; every field is public and is filled by the code that inflates the row.
 */
package com.obvavio.cclib.heathcare;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolderMedOrder {

    public ImageView imgDownload;
    public TextView orderID;
    public ImageView showPrescp;
    public TextView orderDate;
    public TextView name;
    public TextView address;
    public TextView distance;
    public TextView urgentInfo;
    public TextView status;
    public ImageView imgLocMarker;
    public ProgressBar progresscircle;
    public View btnCancel;
    public ImageView imgGroupInd;
    public RelativeLayout downloadSection;
    public TextView commssnAmt;
    public TextView quotedprice;
    public TextView finalprice;
    public LinearLayout lytPriceInfo;
    public TextView lblQuote;
    public TextView lblFinal;
    public LinearLayout orderInfoSection;
    public ImageView imgUrgentFlag;
    public TextView txtPostedBy;
    public TextView txtPostedAt;
    public RelativeLayout lytPostedSection;
}
