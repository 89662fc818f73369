/*
 * Shows a five-star rating screen for another user. It is opened with extras naming that user, the
 * label text, a rating type, an order ID, and any rating and comment already given. When a
 * previous rating above zero arrives, the stars are drawn read-only and the submit button is
 * hidden. Otherwise, star taps change myRating and redraw the stars through setRatingDisplay.
 * Submitting runs on a background thread that sends the rating through Utils, records it in the
 * database against the order, and for ratings of 4 or 5 also sends the rated user a rating message
 * through the pending-message queue.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RateAUser extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Intent extra keys: callers put values under these names and onCreate reads them back.
     */
    public static final String DISPLAYTEXT="disp";
    public static final String USERNAME_TORATE="usrrate";
    public static final String RATINGTYPE="typ";
    public static final String MYRATINGVAL="val";
    public static final String MYRATINGCOMMENT="comm";
    public static final String ORDERID="ordid";
    private String displayText = null;
    private String userNameToRate = null;
    private int ratingType = 0;
    /**
     * Current star count. It starts from the MYRATINGVAL extra, and star taps keep it within 0 to
     * 5.
     */
    private int myRating=0;
    private String orderID=null;
    private String myComment=null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_auser);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            displayText = extras.getString(DISPLAYTEXT);
            userNameToRate = extras.getString(USERNAME_TORATE);
            // getInt returns 0 when the extra is absent, so a missing rating leaves the stars
            // editable.
            ratingType = extras.getInt(RATINGTYPE, 0);
            orderID = extras.getString(ORDERID);
            myRating= extras.getInt(MYRATINGVAL,0);
            myComment= extras.getString(MYRATINGCOMMENT);
            ((TextView) findViewById(R.id.lblNameToRate)).setText(displayText);
            if(myComment!=null)
            {
                ((EditText) findViewById(R.id.comments)).setText(myComment);
            }
        }
        attachEvents();
    }

    /**
     * Must run after the extras are read, because it uses myRating to decide whether the screen is
     * editable.
     */
    private void attachEvents()
    {
        View btnMyRating=findViewById(R.id.btnSubmitMyRating);
        // A rating above zero is shown and the submit button hidden. The method returns before the
        // star listeners are attached, so the stars cannot be changed.
        if(myRating>0)
        {
            setRatingDisplay(myRating);
            btnMyRating.setVisibility(View.GONE);
            return;
        }

        ImageView imgRatingStar1 = (ImageView) findViewById(R.id.imgRatingStar1);
        imgRatingStar1.setOnClickListener(this);
        ImageView imgRatingStar2 = (ImageView) findViewById(R.id.imgRatingStar2);
        imgRatingStar2.setOnClickListener(this);
        ImageView imgRatingStar3 = (ImageView) findViewById(R.id.imgRatingStar3);
        imgRatingStar3.setOnClickListener(this);
        ImageView imgRatingStar4 = (ImageView) findViewById(R.id.imgRatingStar4);
        imgRatingStar4.setOnClickListener(this);
        ImageView imgRatingStar5 = (ImageView) findViewById(R.id.imgRatingStar5);
        imgRatingStar5.setOnClickListener(this);

        btnMyRating.setOnClickListener(this);

    }

    /**
     * Builds an outbox message whose body is the rating number and stores it. Only if the database
     * returns a positive row ID is that ID set as both the message ID and the origin ID, before
     * the message is queued for sending and the message event is raised. When the insert returns 0
     * or less, nothing is sent.
     */
    private void sendOutRatingIntimation(String otherUserName, int myRating)
    {
        MyMessage msg = new MyMessage(
                -1,//msgID,
                otherUserName,
                otherUserName + "@@of.chat.example/Spark 2.6.3",
                1,
                String.valueOf(myRating),
                null,
                MyMessage.MSG_TYPE_PHARMA_ORD_RATING,
                MessagesHelper.getMessageInstance().getMyUserName(),
                null,
                null,
                null,
                -1,//datecreated
                -1,
                null,
                null,
                null,
                -1,
                null,
                1,
                Utils.getCurrentDateTime(),
                false,
                MyMessage.MSG_TYPE_STATUS_OUTBOX, Boolean.valueOf(false),Boolean.valueOf(false));
        long msgID=DbHelper.getDbHelperInstance().insertDataInUserMessages(msg);
        if(msgID>0)
        {
            msg.setMessageID(msgID);
            msg.setMsgIdFromOrigin(msgID);
            PendingMessage pm = new PendingMessage();
            pm.setMessage(msg);
            pm.setContactType(MyContactServerVer.CONTACT_INDIVIDUAL);
            pm.setPingStatus(msg.getPingStatus());
            pm.setSkipCounter(0);
            MessagesHelper.getMessageInstance().addPendingMsg(pm);
            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 22);
            EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(msg, otherUserName);
        }
    }
    /**
     * Both progress helpers post to the UI thread because they are called from the submit worker
     * thread. Any exception while changing the view is swallowed by the empty catch.
     */
    private void ProgressBarShow()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {

                try
                {
                    ProgressBar progressBar = (ProgressBar) RateAUser.this.findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.VISIBLE);
                }
                catch(Exception e)
                {

                }
            }
        });
    }
    private void ProgressBarHide()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ProgressBar progressBar = (ProgressBar) RateAUser.this.findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.GONE);
                }
                catch(Exception e)
                {

                }
            }
        });
    }
    /**
     * The submit button starts a worker thread, and a star tap toggles the rating as described at
     * the star cases.
     */
    @Override
    public void onClick(View v)
    {
        ImageView imgRatingStar1 = (ImageView) findViewById(R.id.imgRatingStar1);
        ImageView imgRatingStar2 = (ImageView) findViewById(R.id.imgRatingStar2);
        ImageView imgRatingStar3 = (ImageView) findViewById(R.id.imgRatingStar3);
        ImageView imgRatingStar4 = (ImageView) findViewById(R.id.imgRatingStar4);
        ImageView imgRatingStar5 = (ImageView) findViewById(R.id.imgRatingStar5);
        switch (v.getId())
        {
            case R.id.btnSubmitMyRating:
                Thread t = new Thread()
                {
                    public void run()
                    {
                        // Without a user name there is nothing to rate, so the thread ends before
                        // the progress circle is shown.
                        if (userNameToRate == null)
                        {
                            return;
                        }
                        try
                        {
                            ProgressBarShow();
                            String comments = ((EditText) RateAUser.this.findViewById(R.id.comments)).getText().toString();
                            // The server call comes first. Only when it returns true is the local
                            // record updated and the screen closed; otherwise a retry toast is
                            // shown and the screen stays open.
                            if (Utils.submitUserRating(userNameToRate, myRating, comments, ratingType, orderID))
                            {

                                DbHelper.getDbHelperInstance().updateOfferRating(orderID,userNameToRate,myRating,comments);
                                if(myRating>3)//let the other user know about the good rating
                                {
                                    sendOutRatingIntimation(userNameToRate,myRating);
                                }
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Rating submitted, thank you");
                                finish();
                            } else
                            {
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Rating not submitted, please try again");
                            }
                        }
                        catch (Exception e)
                        {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Rating not submitted, please try again");
                        }
                        finally {
                            ProgressBarHide();
                        }
                    }
                };
                t.start();
                break;
            // Each star toggles: tapping star N sets the rating to N when the rating is below N,
            // and otherwise sets it to N-1. For example, with a rating of 3, tapping star 3 gives
            // 2 and tapping star 5 gives 5. With a rating of 5, tapping star 2 gives 1.
            case R.id.imgRatingStar1:
                if(myRating<1)
                {
                    myRating=1;
                }
                else
                {
                    myRating=0;
                }
                setRatingDisplay(myRating);
                break;
            case R.id.imgRatingStar2:
                if(myRating<2)
                {
                    myRating=2;
                }
                else
                {
                    myRating=1;
                }
                setRatingDisplay(myRating);
                break;
            case R.id.imgRatingStar3:
                if(myRating<3)
                {
                    myRating=3;
                }
                else
                {
                    myRating=2;
                }
                setRatingDisplay(myRating);
                break;
            case R.id.imgRatingStar4:
                if(myRating<4)
                {
                    myRating=4;
                }
                else
                {
                    myRating=3;
                }
                setRatingDisplay(myRating);
                break;
            case R.id.imgRatingStar5:
                if(myRating<5)
                {
                    myRating=5;
                }
                else
                {
                    myRating=4;
                }
                setRatingDisplay(myRating);
                break;
        }

    }
    /**
     * Resets all five stars to unmarked, then marks stars 1 through the rating. For example, a
     * rating of 3 enters case 3 and marks stars 3, 2 and 1. A rating of 0, or any value outside 1
     * to 5, matches no case and leaves all stars unmarked.
     */
    private void setRatingDisplay(int rating)
    {
        ImageView imgRatingStar1 = (ImageView) findViewById(R.id.imgRatingStar1);
        ImageView imgRatingStar2 = (ImageView) findViewById(R.id.imgRatingStar2);
        ImageView imgRatingStar3 = (ImageView) findViewById(R.id.imgRatingStar3);
        ImageView imgRatingStar4 = (ImageView) findViewById(R.id.imgRatingStar4);
        ImageView imgRatingStar5 = (ImageView) findViewById(R.id.imgRatingStar5);

        imgRatingStar1.setImageResource(R.drawable.ic_rating_star_unmarked_white_bg);
        imgRatingStar2.setImageResource(R.drawable.ic_rating_star_unmarked_white_bg);
        imgRatingStar3.setImageResource(R.drawable.ic_rating_star_unmarked_white_bg);
        imgRatingStar4.setImageResource(R.drawable.ic_rating_star_unmarked_white_bg);
        imgRatingStar5.setImageResource(R.drawable.ic_rating_star_unmarked_white_bg);

        // cases fall through so that all stars up to the rating get marked
        switch(rating)
        {
            case 5:
                imgRatingStar5.setImageResource(R.drawable.ic_rating_star_marked_yellow_bg);
            case 4:

                imgRatingStar4.setImageResource(R.drawable.ic_rating_star_marked_yellow_bg);
            case 3:

                imgRatingStar3.setImageResource(R.drawable.ic_rating_star_marked_yellow_bg);
            case 2:

                imgRatingStar2.setImageResource(R.drawable.ic_rating_star_marked_yellow_bg);
            case 1:

                imgRatingStar1.setImageResource(R.drawable.ic_rating_star_marked_yellow_bg);
        }
    }

}
