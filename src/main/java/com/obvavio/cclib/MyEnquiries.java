/*
 * Screen listing the user's past enquiries, each of which expands to show its responders. onLoad
 * reads enquiries and responders from the database and groups the responders under each enquiry by
 * matching messageID. It then passes the headers, the grouped map and the category and city lookup
 * maps to CustomMyEnqAdapter. Tapping a responder opens a conversation with that user and sets
 * openConversation, so that onPause does not store this screen as the last one. queryClosed comes
 * from the adapter's listener interface and refreshes the list.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomMyEnqAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyEnquiries extends AppCompatActivity implements CustomMyEnqAdapter.QueryListener
{
	List<MyEnqReqHdrItem> listDataHeader;
	/**
	 * Maps String.valueOf(messageID) of each header to that enquiry's responder rows. Every header
	 * has an entry, which may be an empty list.
	 */
	HashMap<String, List<RowItem>> listDataChild;
	ExpandableListView lstMyEnquiries;
	CustomMyEnqAdapter listAdapter = null;
	/**
	 * Set just before leaving for a conversation and cleared in each onPause.
	 */
	public boolean openConversation = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{    	
        super.onCreate(savedInstanceState);
        
        // Any exception during setup is swallowed, and the activity stays open with whatever was
        // built so far.
        try
        {
        	Utils.setThemeMm(this, "smokywhite", "NoActionBar");
            setContentView(R.layout.activity_my_enquiries);
            
            CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setOnBackPressed(this);
            toolbar.setTitle(getResources().getString(R.string.title_activity_my_enq));
            
            onLoad();
        }
        catch(Exception ex)
        {
        	
        }
	}
	
	@Override
    public void onResume() 
	{	
		super.onResume();
	    
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
	    Utils.setUserStatusAsOnline();
    }
	
	@Override
    protected void onPause()
	{
        super.onPause();
        
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(),"yyyy-MM-dd HH:mm:ss.SSSZ");
        
        // Do not remember this screen when it is left to open a conversation
        if(!openConversation)
        	Utils.storeLastScreenName(this.getClass().getName());
        
        // Cleared so that a later pause, for example going to the background, stores the screen
        // name again.
        openConversation = false;
    }
	
	@Override
    public void onBackPressed() 
	{
		// Back always opens ChatMainScreen before this screen closes.
		startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class));
        super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    try
	    {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.my_enq_action_items, menu);
	    }
	    catch (Exception ex)
		{}
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    try
	    {
			// Both menu items start another screen and then finish this one, so back from there
			// does not return here.
			if (item.getItemId() == R.id.myEnqNewReq)
			{
				startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, MyEnquiryRequest.class));
				finish();
			}
			else if (item.getItemId() == R.id.myEnqUserSettings)
			{
				startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class));
				finish();
			}
	    }
	    catch (Exception ex)
		{}
		
	    return true;
	}
    
	private void onLoad()
	{
    	try
    	{
    		// Prepare the list data
            
            HashMap<String, String> enqCatHash = MessagesHelper.getMessageInstance().getEnqCatHash(false, false);
            HashMap<String, String> enqCitiesHash = MessagesHelper.getMessageInstance().getEnqCitiesHash(false, false);
            
    		List<MyEnqReqHdrItem> myEnquiries = DbHelper.getDbHelperInstance().getMyEnquiries();
    		List<RowItem> myEnqResponders = DbHelper.getDbHelperInstance().getMyEnqResponders();
    		List<RowItem> myEnqResponderChild;
    		int lenEnquiries, lenResponders;
    		long _messageID;
    		
    		listDataHeader = new ArrayList<MyEnqReqHdrItem>();
    		listDataChild = new HashMap<String, List<RowItem>>();
    		
    		lenEnquiries = myEnquiries.size();
    		lenResponders = myEnqResponders.size();
    		
    		// The loop checks every responder against every enquiry. For example, enquiries 7 and
    		// 9 with responders for 7, 7 and 9 give "7" two rows and "9" one row. Responders whose
    		// messageID matches no enquiry are dropped.
    		for(int ctr = 0; ctr < lenEnquiries; ctr++)
    		{
    			listDataHeader.add(myEnquiries.get(ctr));
    			myEnqResponderChild = new ArrayList<RowItem>();
    			
    			_messageID = myEnquiries.get(ctr).messageID;
    			
    			for(int ctr1 = 0; ctr1 < lenResponders; ctr1++)
    			{
    				if(myEnqResponders.get(ctr1).getMessageID() == _messageID)
    					myEnqResponderChild.add(myEnqResponders.get(ctr1));
    			}
    			
    			// Children are keyed by the enquiry's messageID, so enquiries with the same text
    			// keep their own responders.
    			listDataChild.put(String.valueOf(listDataHeader.get(ctr).messageID), myEnqResponderChild);
    		}
    		
	        // Get the expandable list view
	        lstMyEnquiries = (ExpandableListView) findViewById(R.id.exLstMyEnquiryResp);
	        
	        // Setting list adapter
	        listAdapter = new CustomMyEnqAdapter(this, listDataHeader, listDataChild, enqCatHash, enqCitiesHash);
	        lstMyEnquiries.setAdapter(listAdapter);
	        
	        lstMyEnquiries.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
            {
				@Override
				public boolean onChildClick(ExpandableListView parent, View child, int groupPosition, int childPosition, long id) 
				{
					// Open a conversation with the responder
					try
					{
						// The lookup goes through the header's messageID, the same key used
						// when the map was filled.
						String enqUserName = listDataChild.get(String.valueOf(listDataHeader.get(groupPosition).messageID)).get(childPosition).user_name;
						
						// A responder without a user name opens nothing, and the tap is only
						// reported as unhandled.
						if(enqUserName != null)
						{
							openConversation = true;
							
							ReplyToMsgAttributes msgAttribs = new ReplyToMsgAttributes();
							
							msgAttribs.sendReplyTo = enqUserName;
							msgAttribs.userWhoSentMsg = enqUserName;
							
							Utils.openConversationScreen(msgAttribs);
							finish();
						}
						
						// Returns false on every path, including after the conversation opens.
						return false;
					}
					catch(Exception ex)
					{
						return false;
					}
				}
			});
            // An empty result shows the no-records label. The catch below shows the same label for
            // any failure while loading.
            if(listDataHeader.size()==0)
            {
                findViewById(R.id.lblNoRec).setVisibility(View.VISIBLE);
            }
    	}
    	catch(Exception ex)
    	{
    		findViewById(R.id.lblNoRec).setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void queryClosed(int queryId)
    {
        // listAdapter is assigned after lstMyEnquiries, so a non-null adapter means the view
        // exists. post queues the refresh on that view's UI thread, whatever thread calls this.
        if( listAdapter != null)
        {
            lstMyEnquiries.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });

        }
    }
}
