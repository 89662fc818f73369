/*
 * Displays one prescription order and a single pharmacy offer on it, taken from the shared
 * InterfaceHelper.orderRowItem, either for the pharmacist or for the customer as chosen by the
 * "vby" extra. onCreate fills the views through setData and then wires the buttons through
 * attachSubmitButton. A button tap asks for confirmation and runs sendOffer, acceptOffer,
 * markAsDelivered or CloseOrder on a new thread. Each of these serialises an Offer to JSON, stores
 * it as an outbox MyMessage, updates the order through DbHelper, queues a PendingMessage, sends it
 * at once when online, and finishes the screen. Because that work runs off the main thread,
 * progress bar and toast updates are posted back through MyRunnable, and the submitted flag turns
 * away a second action.
 */
package com.obvavio.cclib.heathcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.EventsHandler;
import com.obvavio.cclib.FindMyFriend;
import com.obvavio.cclib.GetMyCoord;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.IEventsProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.NetworkUtil;
import com.obvavio.cclib.PendingMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RateAUser;
import com.obvavio.cclib.RowItem;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for the submit, unfulfill, rating stars and customer location views.
 * It is also the progress indicator whose ProgressBarShow, ProgressBarHide and ShowToast the
 * worker threads call.
 */
public class OfferDetails extends AppCompatActivity implements IEventsProgressInd, View.OnClickListener {
    /**
     * Besides showing the order id and date, the toolbar hosts the progress bar and is the view
     * whose post queues runnable onto the main thread.
     */
    private CustomToolbar toolBar;
    /**
     * Compared against Prescription.VIEWEDBY_PHARMA and VIEWEDBY_CUSTOMER to decide which fields
     * are editable in setData, whether listeners are attached, and which action the submit button
     * runs.
     */
    private int viewedBy;
    /**
     * A single instance is reused for every progress bar post. It reads runCategory and
     * inputObj when it runs, not when it is posted.
     */
    private MyRunnable runnable= null;
    /**
     * Set to true by an action once its input has passed the checks, and reset only in onCreate.
     * Every action tests it first, so a second tap during processing shows a wait toast instead of
     * sending again. A check that fails before the flag is set leaves it false, so the user can
     * correct the input and retry.
     */
    private boolean submitted= false;
    /**
     * Created only for the pharmacist view, and the customer location icon that reads it is also
     * made clickable only in that view.
     */
    private GetMyCoord myLocationObj;
    /**
     * Computed in setData only for a customer viewing an offer that does not cover all items, and
     * it stays false in every other case. It picks the close dialog in onClick and decides in
     * sendOutCompletionIntimation whether the order is locked after a full close.
     */
    private boolean offersExistInAcceptedStatus= false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_pharma_offer_details);

        // Any exception during setup is caught and dropped, so the screen stays open with whatever
        // was filled in up to that point.
        try {
            toolBar= findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);
            toolBar.setIcon(null, ImageView.ScaleType.CENTER_CROP);
            // The shared runnable must exist before any action calls ProgressBarShow or
            // ProgressBarHide.
            runnable= new MyRunnable();
            // With no extras, or with an extras bundle that has no "vby" key, the screen falls
            // back to the pharmacist view.
            Bundle temp= this.getIntent().getExtras();
            if(temp!= null) {
                viewedBy= temp.getInt("vby", Prescription.VIEWEDBY_PHARMA);
            } else {
                viewedBy= Prescription.VIEWEDBY_PHARMA;
            }
            //displayed on a pharmacist screen
            if(viewedBy == Prescription.VIEWEDBY_PHARMA) {
                // Location updates start here, well before the user can tap the customer location
                // icon, so a current position may be ready to use as the route start.
                if (myLocationObj == null) { //fetch latest location
                    myLocationObj = new GetMyCoord();
                    myLocationObj.startUpdate();
                }
            }
            // Every method below reads the order from InterfaceHelper.getInstance().orderRowItem
            // rather than from the intent, so the caller has to set it before opening this screen.
            setData(InterfaceHelper.getInstance().orderRowItem, viewedBy);
            // Runs after setData because the pending orders check may open a tooltip over the
            // filled screen and leave the buttons without listeners.
            attachSubmitButton();
            submitted= false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills every view from the order, then enables, disables or hides controls according to who
     * is viewing and the offer status. Statuses without a case keep the layout defaults for that
     * view. It also sets offersExistInAcceptedStatus for the customer's split orders.
     */
    private void setData(OrderRowItem pharmacyOffer, int viewedBy) {
        toolBar.setTitle("Order ID "+ pharmacyOffer.orderID);
        // The pattern gives a two digit day, a short month name, a two digit year and the time in
        // 24-hour form.
        String orddate= Utils.DateTimeToString(new Date(pharmacyOffer.orderDateInMs), "dd-MMM-yy HH:mm");
        toolBar.setSubTitle("Order date : "+ orddate);

        String strAddress= null;
        // Name, home number and address are shown on three lines.
        strAddress= pharmacyOffer.customerName +"\n"+ pharmacyOffer.custHomeNumber +"\n"+ pharmacyOffer.custAddress;
        TextView txtView= findViewById(R.id.address);
        txtView.setText(strAddress);

        //displayed on a pharmacist screen
        if(viewedBy == Prescription.VIEWEDBY_PHARMA) {
            // The map icon becomes visible and clickable only when the customer's coordinate is
            // known, since onClick passes that coordinate as the route end.
            if (pharmacyOffer.custLocCoord != null) {
                ImageView imgView = this.findViewById(R.id.showCustLoc);
                imgView.setVisibility(View.VISIBLE);
                imgView.setOnClickListener(this);
            }
        }

        // Tapping the prescription image opens it in ShowPopupProfileInfo. That screen receives
        // the drawable through its static profileInfo field rather than through the intent, so the
        // field has to be set before startActivity.
        ImageView imageView= (ImageView) findViewById(R.id.imgPrescription);
        imageView.setImageDrawable(pharmacyOffer.imgPrescp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
                    ShowPopupProfileInfo.profileInfo.picToShow = pharmacyOffer.imgPrescp;
                    ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;
                    // Starting an activity from the application context rather than from this
                    // activity needs FLAG_ACTIVITY_NEW_TASK. The tooltips and the rating screen
                    // below follow the same pattern.
                    Intent popupInfo = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
                    popupInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(popupInfo);
                } catch (Exception ignored) {
                }
            }
        });

        // The five images form a progress track: order sent, offer, acceptance, delivery and
        // close.
        ImageView firstImage= (ImageView) findViewById(R.id.imgSentOrder);
        ImageView secondImage= (ImageView) findViewById(R.id.imgSentOffer);
        ImageView thirdImage= (ImageView) findViewById(R.id.imgAcceptedOffer);
        ImageView fourthImage= (ImageView) findViewById(R.id.imgDeliveredOffer);
        ImageView fifthImage= (ImageView) findViewById(R.id.imgClosedOffer);
        TextView tx1= (TextView) findViewById(R.id.lblSentOrder);
        TextView tx3= (TextView) findViewById(R.id.lblAcceptedOffer);
        TextView tx5= (TextView) findViewById(R.id.lblCloseOffer);
        // Each status ticks the track up to its stage, so DELIVERED ticks the first four images
        // and CLOSED ticks all five. CANCELLED ticks only the first and renames it, LOCKED ticks
        // three and renames the third, and UNFULFILLED ticks all five and renames the last. A
        // status with no case here, such as TOBESENT, leaves the track as the layout draws it.
        switch(pharmacyOffer.offerStatus) {
            //order sent to Pharmacies
            case Prescription.OPEN: {
                firstImage.setImageResource(R.drawable.redtick);
                break;
            }
            //Offer received, acceptance pending
            case Prescription.OFFER_SENT: {
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                break;
            }
            //Accepted, delivery/completion pending
            case Prescription.OFFER_ACCEPTED: {
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                thirdImage.setImageResource(R.drawable.redtick);
                break;
            }
            //Locked
            case Prescription.LOCKED: {
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                thirdImage.setImageResource(R.drawable.redtick);
                tx3.setText("Locked");
                break;
            }
            //Delivered
            case Prescription.DELIVERED:{
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                thirdImage.setImageResource(R.drawable.redtick);
                fourthImage.setImageResource(R.drawable.redtick);
                break;
            }
            //Completed
            case Prescription.CLOSED: {
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                thirdImage.setImageResource(R.drawable.redtick);
                fourthImage.setImageResource(R.drawable.redtick);
                fifthImage.setImageResource(R.drawable.redtick);
                break;
            }
            //Pharmacy Cancelled
            case Prescription.CANCELLED: {
                firstImage.setImageResource(R.drawable.redtick);
                tx1.setText("Cancelled");
                break;
            }
            //Pharmacy Unfulfilled
            case Prescription.UNFULFILLED: {
                firstImage.setImageResource(R.drawable.redtick);
                secondImage.setImageResource(R.drawable.redtick);
                thirdImage.setImageResource(R.drawable.redtick);
                fourthImage.setImageResource(R.drawable.redtick);
                fifthImage.setImageResource(R.drawable.redtick);
                tx5.setText("Unfulfilled");
                break;
            }
        }
        // The need-by line is filled only for urgent orders; otherwise the view keeps its layout
        // text.
        if(pharmacyOffer.isUrgent) {
            txtView = findViewById(R.id.txtNeedByTime);
            txtView.setText("Urgent : need by "+ pharmacyOffer.neededBy);
        }
        txtView= (TextView) findViewById(R.id.txtOrderStatus);
        String msgStatus= null;
        // This second switch only picks the status text, and it also covers TOBESENT, which the
        // track switch above does not.
        switch(pharmacyOffer.offerStatus) {
            case Prescription.TOBESENT: {
                msgStatus= "To be sent";
                break;
            }
            case Prescription.CANCELLED: {
                msgStatus= "Cancelled";
                break;
            }
            case Prescription.OPEN: {
                msgStatus= "Open";
                break;
            }
            case Prescription.OFFER_SENT: {
                // The same OFFER_SENT status reads as sent for the pharmacist who made the offer
                // and as received for anyone else. User names are compared without regard to case.
                if(pharmacyOffer.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                    msgStatus = "Offer sent";
                }else {
                    msgStatus= "Offer received";
                }
                break;
            }
            case Prescription.OFFER_ACCEPTED: {
                msgStatus= "Offer accepted";
                break;
            }
            case Prescription.LOCKED: {
                msgStatus= "Order is Locked";
                break;
            }
            case Prescription.DELIVERED: {
                msgStatus= "Order delivered";
                break;
            }
            case Prescription.CLOSED: {
                msgStatus= "Order completed";
                break;
            }
            case Prescription.UNFULFILLED: {
                msgStatus= "Unfulfilled !";
                break;
            }
        }
        txtView.setText(msgStatus);

        txtView= (TextView) findViewById(R.id.usercomments);
        // A null comment is shown as empty text rather than leaving the layout's text in place.
        if(pharmacyOffer.custComments != null) {
            txtView.setText(pharmacyOffer.custComments);
        } else {
            txtView.setText("");
        }

        //rating available
        txtView=(TextView) findViewById(R.id.lblNameOfStore);
        txtView.setText(pharmacyOffer.pharmaName);
        // Stars appear only when the pharmacy has a rating value. They become tappable, opening
        // the rating screen through onClick, only once the offer is CLOSED or UNFULFILLED.
        if(pharmacyOffer.pharmaRatingVal != null) {
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.lytMyRating);
            Utils.setRating(linLayout, pharmacyOffer.pharmaRatingVal, String.valueOf(pharmacyOffer.pharmaRatingCount), false);
            if(pharmacyOffer.offerStatus == Prescription.CLOSED || pharmacyOffer.offerStatus == Prescription.UNFULFILLED) {
                linLayout = findViewById(R.id.lytRatingStars);
                linLayout.setOnClickListener(this);
            }
        }

        EditText offeredPrice= (EditText)findViewById(R.id.offerAmount);
        // With no quote yet, the amount field stays empty for the pharmacist to fill in, and
        // sendOffer later reads it from here.
        if(pharmacyOffer.quotedPrice != null) {
            offeredPrice.setText(Utils.DoubleFormatted(pharmacyOffer.quotedPrice));
        }

        CheckBox chkBox= findViewById(R.id.chkAllMedicines);
        // The box shows whether the offer covers all medicines, and sendOffer reads it back when
        // the pharmacist submits.
        chkBox.setChecked(pharmacyOffer.allItemsCovered);
        //displayed pharmacists screen
        if(viewedBy == Prescription.VIEWEDBY_PHARMA) {
            // The pharmacist can change coverage only while the offer can still be sent or sent
            // again.
            if (pharmacyOffer.offerStatus == Prescription.OPEN || pharmacyOffer.offerStatus == Prescription.OFFER_SENT) {
                chkBox.setEnabled(true);
            } else { //rest all cases nothing needed
                chkBox.setEnabled(false);
            }
        } else { //displayed myContacts screen
            // The customer never edits coverage.
            chkBox.setEnabled(false);
            //if split order is in accept state,show close only current offer
            if(viewedBy == Prescription.VIEWEDBY_CUSTOMER && !pharmacyOffer.allItemsCovered) {
                // A split order can have several pharmacy offers. This asks DbHelper for offers of
                // the same order in OFFER_ACCEPTED and records whether the list holds at least
                // one. For example, a list with one entry gives true, and onClick then offers only
                // to close this offer.
                offersExistInAcceptedStatus= DbHelper.getDbHelperInstance().getPharmaOrderOffers(pharmacyOffer.orderID, Prescription.OFFER_ACCEPTED).size() > 0 ? true : false;
            }
        }

        // The fields and buttons looked up here are then adjusted per viewer and status below.
        EditText comments= (EditText) findViewById(R.id.storecomments);
        comments.setText(pharmacyOffer.pharmaComments);
        TextView lblFinalBill= (TextView)findViewById(R.id.lblFinalBill);
        EditText finalPrice= (EditText) findViewById(R.id.finalBillAmount);
        Button btnSubmit= (Button) findViewById(R.id.btnSubmit);
        View btnUnfulfill= findViewById(R.id.btnUnfulfill);
        //customer view
        if(viewedBy == Prescription.VIEWEDBY_CUSTOMER) {
            // For the customer, the quote and the store's comments are read-only in every status.
            offeredPrice.setEnabled(false);
            comments.setEnabled(false);
            // The final bill shows for the customer only in DELIVERED, CLOSED and UNFULFILLED. The
            // submit button becomes accept or complete where the customer has a step to take.
            switch (pharmacyOffer.offerStatus) {
                case Prescription.CANCELLED: {
                    lblFinalBill.setVisibility(View.GONE);
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.TOBESENT:
                case Prescription.OPEN: {
                    lblFinalBill.setVisibility(View.GONE);
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.OFFER_SENT: {
                    lblFinalBill.setVisibility(View.GONE);
                    finalPrice.setVisibility(View.GONE);
                    //accept offer if orderstatus in {1,2,4,13}
                    if(pharmacyOffer.orderStatus == Prescription.OPEN || pharmacyOffer.orderStatus == Prescription.OFFER_SENT || pharmacyOffer.orderStatus == Prescription.OFFER_PARTIAL_ACCEPTED || pharmacyOffer.orderStatus == Prescription.PARTIAL_CLOSED) {
                        // offerStatus belongs to this offer, while orderStatus belongs to the
                        // whole order. An offer can be accepted only while the order is in one of
                        // the four listed states; otherwise the button is hidden.
                        btnSubmit.setHint("Accept offer");
                    } else {
                        btnSubmit.setVisibility(View.GONE);
                    }
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.OFFER_ACCEPTED: {
                    lblFinalBill.setVisibility(View.GONE);
                    finalPrice.setVisibility(View.GONE);
                    //Accepted, delivery/completion pending
                    if(InterfaceHelper.getInstance().isAnOldOrder(InterfaceHelper.getInstance().orderRowItem.orderDateInMs)) {
                        // While an accepted offer is not delivered yet, the customer can complete
                        // it or mark it unfulfilled only when isAnOldOrder reports true for the
                        // order date. Otherwise both buttons are hidden.
                        btnSubmit.setHint("Mark order as Complete");
                        btnUnfulfill.setVisibility(View.VISIBLE);
                    } else {
                        btnSubmit.setVisibility(View.GONE);
                        btnUnfulfill.setVisibility(View.GONE);
                    }
                    break;
                }
                case Prescription.LOCKED: {
                    lblFinalBill.setVisibility(View.GONE);
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.DELIVERED: {
                    // The pharmacist's final bill, sent with markAsDelivered, is shown read-only,
                    // and the customer can complete the order or mark it unfulfilled.
                    if(pharmacyOffer.finalisedPrice != null) {
                        finalPrice.setText(Utils.DoubleFormatted(pharmacyOffer.finalisedPrice));
                    }
                    finalPrice.setEnabled(false);
                    btnSubmit.setHint("Mark order as Complete");
                    btnUnfulfill.setVisibility(View.VISIBLE);
                    break;
                }
                // Finished orders show the final bill, when there is one, and offer no action.
                case Prescription.CLOSED:
                case Prescription.UNFULFILLED: {
                    if(pharmacyOffer.finalisedPrice != null) {
                        finalPrice.setText(Utils.DoubleFormatted(pharmacyOffer.finalisedPrice));
                    }
                    finalPrice.setEnabled(false);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
            // The pharmacist view first hides unfulfill for every status, and only the
            // OFFER_ACCEPTED case shows it again.
            btnUnfulfill.setVisibility(View.GONE);
            switch (pharmacyOffer.offerStatus) {
                case Prescription.CANCELLED:{
                    offeredPrice.setEnabled(false);
                    comments.setEnabled(false);
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.OPEN:
                // Quote and comments stay editable so the offer can be sent or sent again. There
                // is no final bill at this stage.
                case Prescription.OFFER_SENT: {
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setHint("Send offer");
                    break;
                }
                case Prescription.OFFER_ACCEPTED: {
                    // The quote is frozen, but the final bill field stays visible and editable
                    // because markAsDelivered reads the amount from it.
                    offeredPrice.setEnabled(false);
                    comments.setEnabled(false);
                    //Accepted, delivery/completion pending
                    btnSubmit.setHint("Mark as Delivered");
                    btnUnfulfill.setVisibility(View.VISIBLE);
                    break;
                }
                case Prescription.LOCKED: {
                    offeredPrice.setEnabled(false);
                    comments.setEnabled(false);
                    finalPrice.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.DELIVERED: {
                    // After delivery the pharmacist has no further action, and the final bill is
                    // shown read-only.
                    offeredPrice.setEnabled(false);
                    comments.setEnabled(false);
                    if(pharmacyOffer.finalisedPrice != null) {
                        finalPrice.setText(Utils.DoubleFormatted(pharmacyOffer.finalisedPrice));
                    }
                    finalPrice.setEnabled(false);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
                case Prescription.CLOSED:
                case Prescription.UNFULFILLED:{
                    offeredPrice.setEnabled(false);
                    comments.setEnabled(false);
                    if(pharmacyOffer.finalisedPrice != null) {
                        finalPrice.setText(Utils.DoubleFormatted(pharmacyOffer.finalisedPrice));
                    }
                    finalPrice.setEnabled(false);
                    btnSubmit.setVisibility(View.GONE);
                    btnUnfulfill.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * In the pharmacist view, an order whose orderStatus is OPEN is blocked while DbHelper reports
     * open customer orders beyond Prescription.OLDORDERTHRESHOLD. A tooltip explains this and no
     * listeners are attached, so submit and unfulfill do nothing. The customer view always gets
     * both listeners.
     */
    private void attachSubmitButton() {
        boolean attachLinkageWithPharmacists= true;

        //Pharmacy has pending orders to close
        if(viewedBy == Prescription.VIEWEDBY_PHARMA) {
            if(InterfaceHelper.getInstance().orderRowItem.orderStatus == Prescription.OPEN && DbHelper.getDbHelperInstance().pharmaCustOpenOrdersExist(Prescription.OLDORDERTHRESHOLD)) {
                Intent newIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("hdr", "Pending orders");
                newIntent.putExtra("freetext", "You have orders older than TWO WEEKS that you accepted and not delivered.\nPlease close them before accepting new orders.");
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(newIntent);
                attachLinkageWithPharmacists= false;
            }
        }
        if(!attachLinkageWithPharmacists) {
            return;
        }
        // Both buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.btnUnfulfill).setOnClickListener(this);
    }

    /**
     * Sends the pharmacist's quote for the current order to the customer. It runs on a worker
     * thread started from onClick, and synchronized together with the submitted check keeps two
     * taps from sending twice. Input is checked before the progress bar is shown, so those early
     * returns have nothing to hide.
     */
    private synchronized void sendOffer() {
        if(submitted) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please wait, your offer is being processed.");
            return;
        }
        OrderRowItem currentOffer= InterfaceHelper.getInstance().orderRowItem;
        Offer offerObj= new Offer();
        offerObj.orderID= currentOffer.orderID;
        // The offer date is stamped with the current time, so an offer sent again gets a new date.
        offerObj.offerDateInMs= System.currentTimeMillis();
        offerObj.msgID= currentOffer.msgID;
        offerObj.pharmaUserName= MessagesHelper.getMessageInstance().getMyUserName();
        offerObj.pharmaName= MessagesHelper.getMessageInstance().getMyProfile().storeName;
        offerObj.senttoUserName= currentOffer.senttoUserName;

        String temp= null;
        EditText tempObj= (EditText) findViewById(R.id.offerAmount);
        temp= tempObj.getText().toString();
        // The pattern needs at least one digit, then an optional point and optional digits. For
        // example, "120", "120." and "120.50" pass, while ".5", "-3", "1,200" and an empty field
        // fail.
        if(temp.matches("\\d+\\.?\\d*") == false) {
            ShowToast("Please enter a quote for the prescription");
            return;
        }
        // A value that passes the pattern but is below 1, such as "0" or "0.75", is also refused.
        if(Double.valueOf(temp) < 1) {
            ShowToast("Please enter a quote for the prescription");
            return;
        }
        offerObj.allItemsCovered= ((CheckBox) findViewById(R.id.chkAllMedicines)).isChecked();
        offerObj.comments= ((EditText) findViewById(R.id.storecomments)).getText().toString();
        // An offer that does not cover every medicine must say in the comments which ones it
        // covers.
        if(!offerObj.allItemsCovered && offerObj.comments.isEmpty()) {
            ShowToast("Enter in comments which medicines you will supply.");
            return;
        }
        ProgressBarShow();
        boolean resp= true;
        // The customer has to be resolvable as a contact before sending, and a local contact is
        // tried first.
        MyContact offerTo= MessagesHelper.getMessageInstance().getContact(offerObj.senttoUserName);
        if(offerTo == null) {
            //if connection exists
            if(NetworkUtil.TYPE_NOT_CONNECTED != NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
                // Online, the global directory is searched by user name and the first hit is added
                // to local contacts. A contactType of 2 is kept as it is; any other value becomes
                // 1.
                ArrayList<MyContact> items = Utils.searchGlobalContacts("Username", offerObj.senttoUserName, "", false);
                if (items != null && items.size() > 0) {
                    offerTo = items.get(0);
                    if (offerTo.contactType != 2) {
                        offerTo.contactType = 1;
                    }
                    resp = true;
                } else {
                    resp = false;
                }
                if (resp) {
                    MessagesHelper.getMessageInstance().addContact(offerTo);
                }
            } else {
                //send offer even if no connection - will be pinged immediately on connection
                offerTo= new MyContact();
                // Offline, a placeholder contact is built from the user name so the offer can
                // still be queued and sent when the connection returns.
                offerTo.userName= offerObj.senttoUserName;
                offerTo.displayName= offerObj.senttoUserName;
                offerTo.contactType= 1;
                offerTo.isMyPhoneContact= false;
                resp= true;
            }
        }
        // Only a failed global search gets here. submitted is still false, so the user can tap
        // again.
        if(resp == false) {
            ShowToast("Error fetching Customer details, please try again.");
            ProgressBarHide();
            return;
        }
        // From here on the offer counts as submitted, and later taps only show the wait toast
        // until the screen is recreated.
        submitted= true;
        offerObj.status= Prescription.OFFER_SENT;
        offerObj.quotedPrice= Double.valueOf(temp);
        offerObj.storeCoord= MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;
        Gson gsonObj= new Gson();
        // The JSON payload is built after every field is set, so later changes to offerObj do not
        // reach the message body.
        String offerJson = gsonObj.toJson(offerObj, Offer.class);
        RowItem lastMessagedUser= MessagesHelper.getMessageInstance().getChatRow(offerObj.senttoUserName);
        // With no chat row for this user, the message is marked both as the first of the day and
        // as coming from a new user.
        Boolean isFirstMsgOfDay= lastMessagedUser == null ? true : false;
        // The message goes to the customer as an outbox entry, with the offer JSON as its body and
        // the order's msgID passed as a reference to the original order message.
        MyMessage mdObj= new MyMessage(-1, offerObj.senttoUserName, offerObj.senttoUserName+"@@xmpp.example/Spark 2.6.3", 1, offerJson, null, MyMessage.MSG_TYPE_PHARMA_OFFER,
                null, null, null, null, -1, currentOffer.msgID, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX,
                isFirstMsgOfDay, isFirstMsgOfDay);
        // A positive id means the message row was stored, and only then is the offer written to
        // the order and the message queued. If either write fails, nothing is queued, yet the
        // screen still finishes below.
        long m_id= DbHelper.getDbHelperInstance().insertDataInUserMessages(mdObj);
        if(m_id > 0) {
            mdObj.setMessageID(m_id);
            mdObj.setMsgIdFromOrigin(currentOffer.msgID);
            //set offer to r-table, and then add to pendingmessages
            boolean quotationAdded= DbHelper.getDbHelperInstance().addOfferToPrescriptionOrder(offerObj);
            if(quotationAdded) {
                // An existing chat row is updated in place so the conversation list shows this
                // offer as the latest message, with its id, direction, date and ping status.
                if (lastMessagedUser != null) {
                    String mgtxt= MessagesHelper.getMessageInstance().getLastMsgText(mdObj.getMsgType(), mdObj.getMessageBody(), mdObj.msgdirection);
                    lastMessagedUser.setMessageID(mdObj.getMessageID());
                    lastMessagedUser.setMsgDirection(mdObj.getMsgDirection());
                    lastMessagedUser.setLastMsg(mgtxt);
                    lastMessagedUser.setLastMsgDate(mdObj.getMessageDateTime());
                    lastMessagedUser.setPingStatus(mdObj.getPingStatus());
                    lastMessagedUser.setBoldDisplay(false);
                } else { //isFirstMsgOfDay already true
                    mdObj.isFromNewUser = true;
                    mdObj.isFirstMsgOfDay = true;
                }
                // A skip counter of 0 makes this a fresh entry in the pending queue.
                PendingMessage pmObj = new PendingMessage();
                pmObj.setMessage(mdObj);
                pmObj.setContactType(1);
                pmObj.setPingStatus(mdObj.getPingStatus());
                pmObj.setSkipCounter(0);
                MessagesHelper.getMessageInstance().addPendingMsg(pmObj);
                String message;
                // Online, the pending queue is flushed at once. Offline, the message waits in the
                // queue and the tooltip says so.
                if(NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
                    message= "Your Offer will be sent once you have internet connection. Thank you.";
                }else {
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 14);
                    message= "Your offer will be sent now. Thank you.";
                }
                // The tooltip is the user's confirmation, since finish closes this screen straight
                // after.
                Intent newIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ShowToolTip.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("hdr", "Order ID : "+ offerObj.orderID);
                newIntent.putExtra("freetext", message);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(newIntent);
                // Raising the incoming message event under the customer's name lets listeners
                // refresh that conversation with the new message.
                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(mdObj, offerObj.senttoUserName);
            }
        }
        // Reached after a send and after a failed store alike.
        ProgressBarHide();
        finish();
    }

    /**
     * On the customer side, accepts the shown offer and notifies the pharmacist who made it. There
     * is no input to check, so submitted and the progress bar are set at once.
     */
    private void acceptOffer() {
        if(submitted) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please wait, your offer is being processed.");
            return;
        }
        submitted= true;
        ProgressBarShow();
        //set offer to r-table, and then add to pendingmessages
        Offer offerObj= new Offer();
        OrderRowItem currentOffer= InterfaceHelper.getInstance().orderRowItem;
        offerObj.orderID= currentOffer.orderID;
        offerObj.msgID= currentOffer.msgID;
        // The pharmacist's user name comes from the order row, and the message below is addressed
        // to that user.
        offerObj.pharmaUserName= currentOffer.pharmaUserName;
        offerObj.allItemsCovered= currentOffer.allItemsCovered;
        // Only the fields the receiver needs to match and update the offer are filled; price and
        // comments are left unset.
        offerObj.status= Prescription.OFFER_ACCEPTED;

        Gson gsonObj= new Gson();
        String offerJson = gsonObj.toJson(offerObj, Offer.class);
        RowItem lastMessagedUser= MessagesHelper.getMessageInstance().getChatRow(offerObj.pharmaUserName);
        Boolean isFirstMsgOfDay= lastMessagedUser == null ? true : false;
        // Unlike in the offer, delivery and close messages, the order's msgID sits in the slot
        // before the -1 here.
        MyMessage mdObj= new MyMessage(-1, offerObj.pharmaUserName, offerObj.pharmaUserName+"@@xmpp.example/Spark 2.6.3", 1, offerJson, null, MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT,
                null, null, null, null, currentOffer.msgID, -1, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX,
                isFirstMsgOfDay, isFirstMsgOfDay);
        long msgid= DbHelper.getDbHelperInstance().insertDataInUserMessages(mdObj);
        if(msgid > 0) {
            mdObj.setMessageID(msgid);
            mdObj.setMsgIdFromOrigin(currentOffer.msgID);
            // The local order record is moved to OFFER_ACCEPTED, keyed by the order's msgID, and
            // the message is queued only if this update succeeds.
            boolean orderUpdated= DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offerObj, currentOffer.msgID, null);

            if(orderUpdated) {
                if (lastMessagedUser != null) {
                    String mgtxt= MessagesHelper.getMessageInstance().getLastMsgText(mdObj.getMsgType(), mdObj.getMessageBody(), mdObj.msgdirection);
                    lastMessagedUser.setMessageID(mdObj.getMessageID());
                    lastMessagedUser.setMsgDirection(mdObj.getMsgDirection());
                    lastMessagedUser.setLastMsg(mgtxt);
                    lastMessagedUser.setLastMsgDate(mdObj.getMessageDateTime());
                    lastMessagedUser.setPingStatus(mdObj.getPingStatus());
                    lastMessagedUser.setBoldDisplay(false);
                } else { //isFirstMsgOfDay already true
                    mdObj.isFromNewUser = true;
                    mdObj.isFirstMsgOfDay = true;
                }
                PendingMessage pmObj = new PendingMessage();
                pmObj.setMessage(mdObj);
                pmObj.setContactType(1);
                pmObj.setPingStatus(mdObj.getPingStatus());
                pmObj.setSkipCounter(0);
                MessagesHelper.getMessageInstance().addPendingMsg(pmObj);
                String message;
                if(NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
                    message= "Your acceptance will be sent to Pharmacist once you have internet connection. Thank you.";
                }else {
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 15);
                    message= "Your acceptance will be sent to the pharmacist. Thank you.";
                }
                Intent newIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ShowToolTip.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("hdr", "Order ID : "+ offerObj.orderID);
                newIntent.putExtra("freetext", message);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(newIntent);
                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(mdObj, offerObj.pharmaUserName);
            }
        }
        ProgressBarHide();
        finish();
    }

    /**
     * On the pharmacist side, records the final bill and tells the customer that the order is
     * delivered. It follows the sendOffer steps, with the final bill amount as its only input.
     */
    private synchronized void markAsDelivered() {
        if(submitted) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please wait, your offer is being processed.");
            return;
        }
        //doing offer to update prescriptionorder status
        OrderRowItem currentOffer= InterfaceHelper.getInstance().orderRowItem;
        Offer offerObj= new Offer();
        offerObj.orderID= currentOffer.orderID;
        offerObj.msgID= currentOffer.msgID;
        offerObj.pharmaUserName= MessagesHelper.getMessageInstance().getMyUserName();
        offerObj.senttoUserName= currentOffer.senttoUserName;
        String temp= null;
        EditText tempObj= (EditText)findViewById(R.id.finalBillAmount);
        temp= tempObj.getText().toString();
        // Uses the same number pattern as the quote: "480" and "480.25" pass, while "" and "4,80"
        // fail.
        if(temp.matches("\\d+\\.?\\d*") == false) {
            ShowToast("Please enter the final bill amount");
            return;
        }
        if(Double.valueOf(temp) < 1) {
            ShowToast("Please enter final bill amount");
            return;
        }
        ProgressBarShow();
        boolean resp= true;
        // Unlike sendOffer, there is no offline placeholder. A contact that is not local must be
        // found by the global search, or the method stops with the error toast.
        MyContact offerTo= MessagesHelper.getMessageInstance().getContact(offerObj.senttoUserName);
        if(offerTo == null) {
            ArrayList<MyContact> items= Utils.searchGlobalContacts("Username", offerObj.senttoUserName, "", false);
            if(items != null && items.size() > 0) {
                offerTo= items.get(0);
                if(offerTo.contactType != 2) {
                    offerTo.contactType= 1;
                }
                resp= true;
            } else {
                resp= false;
            }
            if(resp) {
                MessagesHelper.getMessageInstance().addContact(offerTo);
            }
        }
        if(resp == false) {
            ShowToast("Error fetching Customer details, please try again.");
            ProgressBarHide();
            return;
        }
        submitted= true;
        offerObj.allItemsCovered= currentOffer.allItemsCovered;
        offerObj.finalisedPrice= Double.valueOf(temp);
        offerObj.status= Prescription.DELIVERED;
        Gson gsonObj= new Gson();
        // The JSON is built before msgID is replaced below, so the payload still carries the
        // order's msgID.
        String offerJson = gsonObj.toJson(offerObj, Offer.class);
        RowItem lastMessagedUser= MessagesHelper.getMessageInstance().getChatRow(offerObj.senttoUserName);
        Boolean isFirstMsgOfDay= lastMessagedUser == null ? true : false;
        MyMessage mdObj= new MyMessage(-1, offerObj.senttoUserName, offerObj.senttoUserName+"@@xmpp.example/Spark 2.6.3", 1, offerJson, null, MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT,
                null, null, null, null, -1, currentOffer.msgID, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX,
                isFirstMsgOfDay, isFirstMsgOfDay);
        long m_id= DbHelper.getDbHelperInstance().insertDataInUserMessages(mdObj);
        if(m_id > 0) {
            mdObj.setMessageID(m_id);
            mdObj.setMsgIdFromOrigin(currentOffer.msgID);
            // The local final price update is keyed by the id of the message just stored, not by
            // the order's msgID.
            offerObj.msgID= m_id;
            //add to r-table for offers table update
            boolean priceUpdated= DbHelper.getDbHelperInstance().updatePrescriptionOrderFinalPrice(offerObj);
            if(priceUpdated) {
                if (lastMessagedUser != null) {
                    String mgtxt= MessagesHelper.getMessageInstance().getLastMsgText(mdObj.getMsgType(), mdObj.getMessageBody(), mdObj.msgdirection);
                    lastMessagedUser.setMessageID(mdObj.getMessageID());
                    lastMessagedUser.setMsgDirection(mdObj.getMsgDirection());
                    lastMessagedUser.setLastMsg(mgtxt);
                    lastMessagedUser.setLastMsgDate(mdObj.getMessageDateTime());
                    lastMessagedUser.setPingStatus(mdObj.getPingStatus());
                    lastMessagedUser.setBoldDisplay(false);
                } else { //isFirstMsgOfDay already true
                    mdObj.isFromNewUser = true;
                    mdObj.isFirstMsgOfDay = true;
                }
                PendingMessage pmObj = new PendingMessage();
                pmObj.setMessage(mdObj);
                pmObj.setContactType(1);
                pmObj.setPingStatus(mdObj.getPingStatus());
                pmObj.setSkipCounter(0);
                MessagesHelper.getMessageInstance().addPendingMsg(pmObj);
                String message;
                if (NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
                    message = "The order will be marked as Delivered once you have internet connection. Thank you.";
                } else {
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 16);
                    message = "The order is marked as Delivered. Thank you.";
                }
                Intent newIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("hdr", "Order ID : " + offerObj.orderID);
                newIntent.putExtra("freetext", message);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(newIntent);
                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(mdObj, offerObj.senttoUserName);
            }
        }
        ProgressBarHide();
        finish();
    }

    /**
     * Closes the current offer with the given status: CLOSED, PARTIAL_CLOSED or UNFULFILLED, as
     * chosen in onClick. UNFULFILLED is sent as the unfulfilled message type, and both other
     * statuses as the close confirm type.
     */
    private void CloseOrder(int closeStatus) {
        if(submitted) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please wait, your offer is being processed.");
            return;
        }
        submitted= true;
        ProgressBarShow();
        OrderRowItem currentOffer= InterfaceHelper.getInstance().orderRowItem;
        Offer offerObj= new Offer();
        offerObj.orderID= currentOffer.orderID;
        offerObj.offerDateInMs= currentOffer.offerDateInMs;
        offerObj.msgID= currentOffer.msgID;
        offerObj.pharmaUserName= currentOffer.pharmaUserName;
        // The close carries the final bill when it is above zero and the quote otherwise. For
        // example, a final price of 240 with a quote of 250 sends 240, while a null or 0 final
        // price sends 250.
        offerObj.finalisedPrice= currentOffer.finalisedPrice != null && currentOffer.finalisedPrice > 0 ? currentOffer.finalisedPrice : currentOffer.quotedPrice;
        offerObj.allItemsCovered= currentOffer.allItemsCovered;
        offerObj.status= closeStatus;
        sendOutCompletionIntimation(offerObj, closeStatus == Prescription.UNFULFILLED ? MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED : MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM);
        finish();
    }

    /**
     * Stores and queues the close message and updates the local order status in the same way as
     * the other actions. It may also send a lock receipt, and it leaves finish to CloseOrder.
     */
    private void sendOutCompletionIntimation(Offer offerObj, int msgType) {
        Gson gsonObj= new Gson();
        String offerJson = gsonObj.toJson(offerObj, Offer.class);
        String offerTo;
        // The message goes to the other party: a customer closes towards the pharmacist, and a
        // pharmacist closes towards the customer the order came from.
        if(viewedBy == Prescription.VIEWEDBY_CUSTOMER) {
            offerTo= offerObj.pharmaUserName;
        } else {
            offerTo = InterfaceHelper.getInstance().orderRowItem.senttoUserName;
        }
        //offer has been closed, send out intimation
        RowItem lastMessagedUser= MessagesHelper.getMessageInstance().getChatRow(offerTo);
        Boolean isFirstMsgOfDay= lastMessagedUser == null ? true : false;
        MyMessage mdObj= new MyMessage(-1, offerTo, offerTo+"@@xmpp.example/Spark 2.6.3", 1, offerJson, null, msgType,
                null, null, null, null, -1, offerObj.msgID, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX,
                isFirstMsgOfDay, isFirstMsgOfDay);
        long msgid= DbHelper.getDbHelperInstance().insertDataInUserMessages(mdObj);
        if(msgid > 0) {
            mdObj.setMessageID(msgid);
            mdObj.setMsgIdFromOrigin(offerObj.msgID);
            // The status update is keyed by the order's msgID, and the message is queued only if
            // it succeeds.
            boolean orderCompleted= DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offerObj, offerObj.msgID, null);

            if(orderCompleted == true) {
                if (lastMessagedUser != null) {
                    String mgtxt= MessagesHelper.getMessageInstance().getLastMsgText(mdObj.getMsgType(), mdObj.getMessageBody(), mdObj.msgdirection);
                    lastMessagedUser.setMessageID(mdObj.getMessageID());
                    lastMessagedUser.setMsgDirection(mdObj.getMsgDirection());
                    lastMessagedUser.setLastMsg(mgtxt);
                    lastMessagedUser.setLastMsgDate(mdObj.getMessageDateTime());
                    lastMessagedUser.setPingStatus(mdObj.getPingStatus());
                    lastMessagedUser.setBoldDisplay(false);
                } else { //isFirstMsgOfDay already true
                    mdObj.isFromNewUser = true;
                    mdObj.isFirstMsgOfDay = true;
                }
                PendingMessage pmObj = new PendingMessage();
                pmObj.setMessage(mdObj);
                pmObj.setContactType(1);
                pmObj.setPingStatus(mdObj.getPingStatus());
                pmObj.setSkipCounter(0);
                MessagesHelper.getMessageInstance().addPendingMsg(pmObj);
                String message;
                if (NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
                    message = "The order will be marked as Closed once you have internet connection. Thank you.";
                } else {
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 17);
                    message = "The order will be marked as Closed now. Thank you.";
                }
                Intent newIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("hdr", "Order ID : " + offerObj.orderID);
                newIntent.putExtra("freetext", message);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(newIntent);

                //order closed completely with no other accepted offers: send a status 5 receipt
                if(!offersExistInAcceptedStatus && offerObj.status == Prescription.CLOSED) {
                    // The lock receipt holds only the order id, pharmacist, coverage and LOCKED
                    // status. It is skipped for PARTIAL_CLOSED and UNFULFILLED, and when other
                    // accepted offers remain on a split order.
                    Offer toSplit= new Offer();
                    toSplit.orderID= offerObj.orderID;
                    toSplit.pharmaUserName= offerObj.pharmaUserName;
                    toSplit.allItemsCovered= offerObj.allItemsCovered;
                    toSplit.status= Prescription.LOCKED;
                    String jsonOfOffer= new Gson().toJson(toSplit);
                    // Goes out through sendReceipt to the fixed recipient given as the first
                    // argument rather than to offerTo, with -1 as the message id.
                    XMPPConnHelper.getXmppConnInstance().sendReceipt("1800000000", -1L, MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED, jsonOfOffer, true);
                }
                // The event is raised under the recipient's user name, the same one the message
                // went to.
                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(mdObj, offerTo);
            }
        }
    }

    /**
     * All taps arrive here on the main thread. Submit and unfulfill actions run on new threads
     * because they write to the database and may send over the network, and their exceptions are
     * caught and dropped inside each thread.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:{
                // A delivered split order needs its own dialogs, because closing may end the whole
                // order or only this offer. In the pharmacist view the submit button is hidden for
                // DELIVERED, so this branch is reached from the customer view.
                if(InterfaceHelper.getInstance().orderRowItem.offerStatus == Prescription.DELIVERED && InterfaceHelper.getInstance().orderRowItem.allItemsCovered == false) {
                    // With no other accepted offers, the customer chooses: if all medicines were
                    // received the whole order closes; otherwise only this offer does.
                    if(!offersExistInAcceptedStatus) { //ask all meds received or not
                        new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Received all medicines ?")
                                .setMessage("Have you received all medicines ? If so, choose 'Close order completely'")
                                .setPositiveButton("Close order completely", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Thread trd = new Thread() {
                                            public void run() {
                                                try {
                                                    CloseOrder(Prescription.CLOSED);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        };
                                        trd.start();
                                    }
                                }).setNegativeButton("Close only this offer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Thread trd = new Thread() {
                                    public void run() {
                                        try {
                                            CloseOrder(Prescription.PARTIAL_CLOSED);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                };
                                trd.start();
                            }
                        })
                                .show();
                    } else { //close only this offer
                        // Other accepted offers remain on the order, so only this offer can be
                        // closed.
                        new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Proceed")
                                .setMessage("Close this offer ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Thread trd = new Thread() {
                                            public void run() {
                                                try {
                                                    CloseOrder(Prescription.PARTIAL_CLOSED);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        };
                                        trd.start();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                } else {
                    // Every other case gets a plain confirmation, and the action is then picked
                    // from the viewer and the offer status.
                    new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Proceed")
                            .setMessage("Proceed with offer ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Thread trd = new Thread() {
                                        public void run() {
                                            try {
                                                // The status is read again on the worker thread when
                                                // the user confirms. Statuses with no case here do
                                                // nothing, and the screen stays open.
                                                int action= InterfaceHelper.getInstance().orderRowItem.offerStatus;
                                                if(viewedBy == Prescription.VIEWEDBY_PHARMA) { //pharmacist view
                                                    switch (action) {
                                                        case Prescription.OPEN:
                                                        case Prescription.OFFER_SENT: //send in offer
                                                            sendOffer();
                                                            break;
                                                        case Prescription.OFFER_ACCEPTED: //mark as delivered
                                                            markAsDelivered();
                                                            break;
                                                    }
                                                } else { //myContacts view
                                                    switch (action) {
                                                        case Prescription.OFFER_SENT: //accept the offer
                                                            acceptOffer();
                                                            break;
                                                        case Prescription.OFFER_ACCEPTED:
                                                        case Prescription.DELIVERED: //close the order
                                                            // An order that is fully covered and delivered, or
                                                            // accepted and old enough to show the button, is
                                                            // closed completely.
                                                            CloseOrder(Prescription.CLOSED);
                                                            break;
                                                    }
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    };
                                    trd.start();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                break;
            }
            case R.id.btnUnfulfill:{
                // The button is made visible for the customer in DELIVERED, in OFFER_ACCEPTED when
                // isAnOldOrder holds, and for the pharmacist in OFFER_ACCEPTED. Confirming closes
                // the offer as UNFULFILLED.
                new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Mark Unfulfilled")
                        .setMessage("Mark this offer as not fulfilled by Pharmacist ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Thread trd = new Thread() {
                                    public void run() {
                                        try {
                                            CloseOrder(Prescription.UNFULFILLED);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                };
                                trd.start();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                break;
            }
            case R.id.lytRatingStars:{
                try {
                    // The rating screen gets the pharmacy's display and user names, the type 3,
                    // the order id as a string, and any rating and comment the user gave earlier.
                    OrderRowItem orderObj = InterfaceHelper.getInstance().orderRowItem;
                    Intent rateIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RateAUser.class);
                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    rateIntent.putExtra("disp", orderObj.pharmaName);
                    rateIntent.putExtra("usrrate", orderObj.pharmaUserName);
                    rateIntent.putExtra("typ", 3);
                    rateIntent.putExtra("ordid", String.valueOf(orderObj.orderID));
                    // Any failure building the rating intent is printed, and the screen stays
                    // open. An order not rated yet has no rating value.
                    if (orderObj.myRatingVal != null)
                        rateIntent.putExtra("val", Integer.valueOf(orderObj.myRatingVal));
                    rateIntent.putExtra("comm", orderObj.myRatingComment);
                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(rateIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.showCustLoc: {
                //find myfriend activity
                Intent startFindMyFriendActivity= new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMyFriend.class);
                // The route runs from the pharmacist's current location, when GetMyCoord has one,
                // to the customer's coordinate. Without a start, that extra is left out.
                startFindMyFriendActivity.putExtra("caller", FindMyFriend.CALLER_ROUTES);
                String myCurrLoc= myLocationObj.getCurrLocation();
                if(myCurrLoc != null) {
                    startFindMyFriendActivity.putExtra("st", myCurrLoc);
                }
                startFindMyFriendActivity.putExtra("end", InterfaceHelper.getInstance().orderRowItem.custLocCoord);
                // Started from this activity, so no new task flag is needed, and this screen then
                // closes.
                startActivity(startFindMyFriendActivity);
                finish();
                break;
            }
        }
    }

    /**
     * Called from worker threads: the show request is posted to the toolbar's message queue and
     * runs on the main thread.
     */
    @Override
    public void ProgressBarShow() {
        runnable.runCategory= MyRunnable.PGBARSHOW;
        toolBar.post(runnable);
    }

    @Override
    public void ProgressBarHide() {
        // Takes the same path as ProgressBarShow, with the hide category.
        runnable.runCategory= MyRunnable.PGBARHIDE;
        toolBar.post(runnable);
    }

    @Override
    public void ShowToast(String message) {
        // Each toast gets its own runnable, so the message it carries cannot be replaced by a
        // later toast or progress bar post before it runs.
        MyRunnable toastRunnable= new MyRunnable();
        toastRunnable.runCategory= MyRunnable.SHOWTOAST;
        toastRunnable.inputObj= message;
        // A Handler on the main looper can be posted to from any thread, which ShowToast needs
        // when it is called from the action threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(toastRunnable);
    }

    /**
     * Runs UI work on the main thread for the worker threads. The progress bar posts share one
     * instance, so the category in force when run executes decides what it does.
     */
    private class MyRunnable implements Runnable {
        /**
         * LISTDATACHANGED has no action in run.
         */
        public static final int LISTDATACHANGED= 1;
        public static final int SHOWTOAST= 2;
        public static final int PGBARSHOW= 3;
        public static final int PGBARHIDE= 4;
        public Object inputObj;
        public int runCategory;
        public void run(){
            switch (runCategory) {
                case LISTDATACHANGED:{
                    break;
                }
                case SHOWTOAST: {
                    // inputObj has to be a String for this category, and ShowToast always sets it
                    // to one.
                    Utils.ShowToast((String)inputObj, Toast.LENGTH_SHORT);
                    break;
                }
                case PGBARSHOW: {
                    toolBar.showProgressBar();
                    break;
                }
                case PGBARHIDE: {
                    toolBar.hideProgressBar();
                    break;
                }
            }
        }
    }
}
