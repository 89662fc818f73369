/*
 * Shows a dialog-style, read-only glance at the latest messages exchanged with one user. onCreate
 * sets up the window and theme, inflates the layout and calls loadData. loadData reads an optional
 * header text and a required user name from the intent extras. getLatestBatchOfConversations
 * fetches messages through DbHelper, keeps at most the last 40, turns each into a plain text row
 * and puts a date header row before any message flagged as the first of its day; the rows feed a
 * CustomConvAdapter on the ListView. The adapter event callbacks do nothing, and the close image
 * finishes the activity.
 */
package com.obvavio.cclib;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obvavio.cclib.adapter.CustomConvAdapter;

import java.util.ArrayList;

public class GlanceAtMsgs extends FragmentActivity implements CustomConvAdapter.EventsListener {
	
	/**
	 * Intent extra key for the optional header text; when it is absent, the header TextView is
	 * hidden instead.
	 */
	public static final String HDRTEXT = "hdrtxt";

	private CustomConvAdapter convViewAdapter;
	private ArrayList<ConvRowItem> convRowItems = null; 
	
	
    private ListView lstConvList;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView below, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		// Falls back to "defaultconvscr" when no background preference has been stored.
		String bgImageKey = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).                   
				getString("convbgimagepref", "defaultconvscr");
		
		// A stored value of "default", in any case, is mapped to the same key as the unset
		// fallback.
		bgImageKey = (bgImageKey.equalsIgnoreCase("default"))? "defaultconvscr" : bgImageKey;
		
		Utils.setThemeMm(GlanceAtMsgs.this, bgImageKey, "Dialog");
		
	    setContentView(R.layout.activity_glance_at_msgs);
	    
	    lstConvList = (ListView) findViewById(R.id.lstMsgsGlance);
	    
	    loadData();
	}

	private void loadData()
	{
    	// get intent bundle contain
    	Bundle bundle = getIntent().getExtras();

		// Returning early leaves the list empty and also skips wiring the close button at the end
		// of this method; the same holds for a missing user name below.
		if (bundle == null)
		    return;
		
		TextView txtGlanceMsgsHdr = (TextView)findViewById(R.id.txtGlanceMsgsHdr);
		
		String msgHdrTxt = bundle.getString(HDRTEXT);
		
		if(msgHdrTxt != null)
		{
			txtGlanceMsgsHdr.setText(msgHdrTxt);
		}
		else
		{
			txtGlanceMsgsHdr.setVisibility(View.GONE);
		}
		
	    String userName = bundle.getString("username");
	    
		if (userName == null)
			return;

		convRowItems = getLatestBatchOfConversations(userName);

		convViewAdapter = new CustomConvAdapter(GlanceAtMsgs.this, convRowItems);
	        
		// Choice mode, adapter and selection are set in this order, so getCount already includes
		// the date header rows and the last position is the newest message; an exception skips the
		// remaining steps silently.
		runOnUiThread(new Runnable(){

					@Override
					public void run() 
					{
						try
						{
							lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);    	                	
							lstConvList.setAdapter(convViewAdapter);

							// now the convData is ready to display, scroll down to last message shown
							lstConvList.setSelection(lstConvList.getCount() - 1);
						}
						catch(Exception e){}
					}            	
	    }); 

	    findViewById(R.id.imgCloseView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlanceAtMsgs.this.finish();
            }
        });
	}

	/**
	 * Builds the display rows oldest first; on any failure it returns whatever rows were added
	 * before the exception, possibly an empty list.
	 */
	private ArrayList<ConvRowItem> getLatestBatchOfConversations(String userName)
	{
		ArrayList<ConvRowItem> convRowItems = new ArrayList<ConvRowItem>();

		// get the latest messages with this friend
		try
		{
			// Only the newest 40 are kept, e.g. 55 fetched messages give a start index of 15, so
			// indices 15 to 54 become rows.
			int batchSize = 40;
			int batchNumber = MyMessage.FETCH_ONLY_LATEST_BATCH;
			int batchDir = 6;

			ArrayList<MyMessage> msgs = DbHelper.getDbHelperInstance().
					getGlanceAtMsgs(userName, batchNumber, batchDir);

			// A null result from the database gives an empty list, not null.
			if(msgs == null)
				return convRowItems;

			int i = 0;
			int len = msgs.size();

			if(len > batchSize)
				i = len-batchSize;

			for(; i < len; i++)
			{
				MyMessage msg = msgs.get(i);

				// non-text messages are shown as a short text summary
				switch(msg.msgType)
				{
				// Every branch ends with msgType set to text, so the adapter only ever renders
				// text rows.
				case MyMessage.MSG_TYPE_TEXT:
				    msg.msgType = MyMessage.MSG_TYPE_TEXT;

				    break;
				case MyMessage.MSG_TYPE_IMAGE: 
					msg.messageBody = "Sent an image";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_VIDEO: 
					msg.messageBody = "Sent a video";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_FILE:
					msg.messageBody = "Sent a file";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_FIND_ME_COORD: 
					msg.messageBody = "Shared a location";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				// These types keep their stored body unchanged and only switch to the text type.
				case MyMessage.MSG_TYPE_USR_LEFT:
				case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_STICKER:
					msg.messageBody = "Sent a Sticky note"; 
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_POLL_NEW:
					msg.messageBody = "Started a Poll"; 
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_REMINDER: 
					msg.messageBody = "Set you a reminder";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_FIND_ME_STOPPED: 
					msg.messageBody = "Stopped sharing location";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_CONF_INVITE: 
					msg.messageBody = "Received invite for a Conference";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				case MyMessage.MSG_TYPE_ROUTE:
				case MyMessage.MSG_TYPE_ROUTE_CUSTOM: 
					msg.messageBody = "Shared a route";
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;

				case MyMessage.MSG_TYPE_GRP_CREATED:
				case MyMessage.MSG_TYPE_USR_ADDED:
				case MyMessage.MSG_TYPE_USR_REMOVED:
				case MyMessage.MSG_TYPE_TEXT_REPLY:
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
                	break;
                // Reply types prefix the stored body, e.g. a body of "nice" becomes "Replied to
                // your image: nice".
                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                	msg.messageBody = "Replied to your image: " + msg.messageBody;
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
                	break;
                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                	msg.messageBody = "Replied to your video: " + msg.messageBody;
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
                	break;
                case MyMessage.MSG_TYPE_FILE_REPLY:
                	msg.messageBody = "Replied to your file: " + msg.messageBody;
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
                	break;
				// Any type not listed above loses its body and shows a fixed placeholder.
				default:
					msg.messageBody = "Specific msg"; 
					msg.msgType = MyMessage.MSG_TYPE_TEXT;
					break;
				}

				// the adapter that binds this convRowItems to a listView when updated, displays date header before conversations as well
				// for dates of conversations.
				// this adapter looks at the row upon encountering date header row item. so it appears as the conversation that follows it appears 
				// immediately below date header
				ConvRowItem rowItem = Utils.MessageToConvRowItem(msg);

				// Each first-of-day message adds two rows, header then message, e.g. 40 messages
				// over 3 days give 43 rows.
				if(rowItem.isFirstMsgOfDay)
				{
					// first insert the datetime for this message
					ConvRowItem dateRowItem = new ConvRowItem(rowItem.user_name, -1L, 
							rowItem.msgDateTime, true);

					// add the date header row ahead of the message
					convRowItems.add(dateRowItem);
				}

				// then insert the rowItem corresponding to the message					
				convRowItems.add(rowItem);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return convRowItems;
	}
	/**
	 * These callbacks ignore the position and return false, so clicks and long clicks are not
	 * reported as handled.
	 */
	@Override
	public boolean onLongClick(int pos) {
		return false;
	}

	@Override
	public boolean onClick(int pos) {
		return false;
	}

	@Override
	public void replyToEnquiry(int pos) {
		
	}
}
