/*
 * Backs an expandable list in which each group is one enquiry the user posted and each child is a
 * member who responded to it. Children are found in the child map by the group's messageID as a
 * string. getGroup packs a header into one ":::"-separated string: text, category name, city name,
 * message id, status and unread count. getGroupView splits that string back apart. Child rows show
 * the responder's picture, name, unread badge, last message, time and an optional rating. Tapping
 * the rating area or the rate label starts RateAUser through the XMPP helper's application
 * context.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mbs.emoticon.EmojiconTextView;
import com.obvavio.cclib.Badge;
import com.obvavio.cclib.MyEnqReqHdrItem;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RateAUser;
import com.obvavio.cclib.RowItem;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomMyEnqAdapter extends BaseExpandableListAdapter 
{	
	/**
	 * The constructor cast throws ClassCastException if the context does not implement
	 * QueryListener.
	 */
	private QueryListener queryListener = null;
	private Context _context;
	private List<MyEnqReqHdrItem> _listDataHeader; // header items
	// child data keyed by the header's enquiry text
	private HashMap<String, List<RowItem>> _listDataChild;
	/**
	 * Map the category and city codes found in the enquiry text to their display names.
	 */
	private HashMap<String, String> svcCats = null, svcCities = null;
	
	public interface QueryListener
	{
		void queryClosed(int position);
	}
	    
	public CustomMyEnqAdapter(Context context, List<MyEnqReqHdrItem> myEnqGrp,
	                                 HashMap<String, List<RowItem>> myEnqRows,
	                                 HashMap<String, String> svcCats,
	                                 HashMap<String, String> svcCities) 
	{
		this._context = context;
		
		// the hosting context must implement the query listener
		queryListener = (QueryListener)context;
		
		this._listDataHeader = myEnqGrp;
		this._listDataChild = myEnqRows;
		this.svcCats = svcCats;
		this.svcCities = svcCities;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) 
	{
		// A header whose message id has no entry in the child map throws NullPointerException
		// here and in getChildrenCount.
		return this._listDataChild.get(String.valueOf(this._listDataHeader.get(groupPosition).messageID))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// Child ids are plain positions; hasStableIds returns false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		try 
		{    	        	
			// Any exception from here on is caught below, and convertView is returned as it
			// stands.
			final RowItem row_pos = (RowItem) getChild(groupPosition, childPosition); 
			
			if (convertView == null) 
			{	   
				LayoutInflater infaltor = (LayoutInflater) this._context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = infaltor.inflate(R.layout.list_item_my_enq_resp, null);
			}
			
			ImageView profilePic = (ImageView) convertView.findViewById(R.id.profile_pic);
			TextView DisplayName = (TextView) convertView.findViewById(R.id.member_name);
			//Members msg
			EmojiconTextView lastMsg = (EmojiconTextView)convertView
					.findViewById(R.id.lastmsg);
			TextView lastMsgTime = (TextView)convertView
					.findViewById(R.id.lastmsgtime);
			
			TextView rateMe = (TextView) convertView.findViewById(R.id.lblRateMe);
			Badge badge = (Badge) convertView.findViewById(R.id.mainScrBadge);
			
			
			// display profile pic
			if(row_pos.getProfilePictureDrawable() != null)
			{
				Drawable dr = row_pos.getProfilePictureDrawable();
				
				if(dr != null)
				{
					profilePic.setImageDrawable(dr);
					profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			else
			{
				profilePic.setImageResource(R.drawable.blankprofile_v6_48px);
				profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			// Show display Name
			if (row_pos.member_name != null) 
			{
				DisplayName.setText(row_pos.member_name);
			}
			
			if(row_pos.getUnreadMsgCount() > 0)
			{
				badge.setText(String.valueOf(row_pos.getUnreadMsgCount()));								
				badge.setVisibility(View.VISIBLE);
			}
			else
			{
				badge.setVisibility(View.GONE);
			}
		
			// Show last message
			if (row_pos.getLastMsg() != null)
			{
				// For a last message such as "Thanks:::4:::ok", "Thanks" is padded to 23
				// characters and "4" and "ok" go to setRating. A message with no ":::" just shows
				// its text.
				String[] msgTokens = (row_pos.getLastMsg()).split(":::");
				
				lastMsg.setText(Utils.paddedSpaces(msgTokens[0], 23));
				
				// show actual rating
				View resourceForRating = convertView.findViewById(R.id.lytRating);
				
				if(msgTokens.length > 2)
				{
					Utils.setRating(resourceForRating, msgTokens[1], msgTokens[2], true);
				}
				else
				{
					((ViewGroup) resourceForRating).removeAllViews();
				}
				
				// The group position tag lets the dialog look up the group's messageID.
				resourceForRating.setTag(groupPosition);
				
				resourceForRating.setOnClickListener
				(
		    		new View.OnClickListener()
		    		{
						@Override
						public void onClick(View senderView) 
						{
							Integer position = (Integer) senderView.getTag();
							
							// Show rating dialog
							showRatingDialog(position, row_pos.user_name, row_pos.member_name);
						}
		    		}
		    	);				
			}
			
			// show last message time
			if (row_pos.getLastMsgDate() != null)
    		{
    			// A message from the same day as now shows only its time; otherwise it shows a
    			// two-digit-year date.
    			if (Utils.CompareDates(row_pos.getLastMsgDate(), new Date()) == 0) 
				{
    				lastMsgTime.setText(Utils.DateTimeToAMPMString(row_pos.getLastMsgDate()));
				}
    			else 
				{
					lastMsgTime.setText(Utils.DateTimeToString(row_pos.getLastMsgDate(), "dd-MMM-yy"));
				}
    		}
			
			// show message in bold
			if(row_pos.isBoldDisplay())
			{
				lastMsg.setTypeface(null, Typeface.BOLD);
				
				// getColor(int, Theme) exists only from API 23, so older devices use the
				// one-argument form.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					lastMsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.black));
				}
				else
				{
					lastMsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.black, null));
				}
			}
			else
			{
				// Resetting the typeface is needed because a recycled view may still be bold from
				// another row.
				lastMsg.setTypeface(null, Typeface.NORMAL);
			}
			
			rateMe.setTag(groupPosition);
			rateMe.setOnClickListener
			(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{	
						try 
						{							
							Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RateAUser.class);						
							
							// Starting an activity from the application context, which is not an
							// Activity, requires FLAG_ACTIVITY_NEW_TASK.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							// put user id and display name
							i.putExtra("disp", row_pos.member_name);
							// Unlike showRatingDialog, this sends only the user name, with no
							// message id prefix.
							i.putExtra("usrrate", row_pos.user_name);
							
		                	XMPPConnHelper.getXmppConnInstance().appContext.startActivity(i);	
		                			                	
						} 
						catch (Exception ex) 
						{
							ex.printStackTrace();
						}
						
					}				
				}
			);
			
		} 
		catch (Resources.NotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		return this._listDataChild.get(String.valueOf(this._listDataHeader.get(groupPosition).messageID))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		final StringBuilder sb = new StringBuilder();		
		// For example, text "Need plumber:::12:::3" with messageID 55, status 1 and unread 2 gives
		// "Need plumber:::<name for 12>:::<name for 3>:::55:::1:::2". A code missing from the maps
		// is appended as the text "null".
		String token[] = (this._listDataHeader.get(groupPosition).myEnquiry).split(":::");
		String messageId = String.valueOf(this._listDataHeader.get(groupPosition).messageID);
		int status = this._listDataHeader.get(groupPosition).status;
		int unreadCount = this._listDataHeader.get(groupPosition).unreadCount;
		
		if(token.length > 2)
		{
			sb.append(token[0] + ":::" + this.svcCats.get(token[1]) + ":::" + 
					  this.svcCities.get(token[2]) + ":::" + messageId + ":::" + status + ":::" + unreadCount);			
		}
		else
		{
			// The empty category and city fields are kept when getGroupView splits the string,
			// because non-empty fields follow them. So tokens 1 and 2 come out as empty strings,
			// and the later indexes still line up.
			sb.append(token[0] + ":::" + ":::" + ":::" + messageId + ":::" + status + ":::" + unreadCount);
		}
		
		return sb.toString();
	}
	
	public Date getReqDate(int groupPosition)
	{
		return this._listDataHeader.get(groupPosition).reqDate;
	}

	@Override
	public int getGroupCount() 
	{
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
	      ViewGroup parent) 
	{
		    // Token positions must match the order getGroup writes. Enquiry text that itself
		    // contains ":::" would shift every later field.
		    final String myEnquriyAsString = (String) getGroup(groupPosition);	
		    
		    String tokens[] = myEnquriyAsString.split(":::");
		    
		    
		    String enquiry = tokens[0];
		    String category = tokens[1];
		    String city = tokens[2];
		    String messageId = tokens[3];
		    int status = Integer.valueOf(tokens[4]);
		    int unreadCount = Integer.valueOf(tokens[5]);
		    		    
		    if (convertView == null) 
		    {
		         LayoutInflater infalInflater = (LayoutInflater) this._context
		                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		         convertView = infalInflater.inflate(R.layout.my_enquiries_lvl2, null);
		    }
		    
		    ImageView imgGroupInd = (ImageView) convertView.findViewById(R.id.imgGroupInd);
		    
		    // The icon shows whether the group is open or closed, and it is set on every bind
		    // because views are recycled.
		    if (isExpanded) 
		    {
		    	imgGroupInd.setImageResource(R.drawable.circle_remove);
			} 
		    else 
		    {
		    	imgGroupInd.setImageResource(R.drawable.circle_add);
			}
		    
		    
		    TextView lblEnquiry = (TextView) convertView.findViewById(R.id.txtEnquiryReqHdr);
		    lblEnquiry.setText(enquiry);		    
		    
		    Badge badge = (Badge) convertView.findViewById(R.id.myEnqUnreadBadge);
		    
		    if(unreadCount > 0)
		    {
		    	badge.setText(String.valueOf(unreadCount));								
		    	badge.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	badge.setVisibility(View.GONE);
		    }
		    
		    TextView lblEnquiryCat = (TextView) convertView.findViewById(R.id.txtEnquiryReqCat);
		    lblEnquiryCat.setText(category + ", " + city);
		    
		    TextView lblEnquiryDate = (TextView) convertView.findViewById(R.id.txtEnquiryReqDate);		    		    
		    Date reqDate = getReqDate(groupPosition);
		    
		    // Group dates use a four-digit year, while child rows use two digits.
		    if(Utils.CompareDates(reqDate, new Date()) == 0)
		    {
		    	lblEnquiryDate.setText(Utils.DateTimeToAMPMString(reqDate));
		    }
		    else
		    {
		    	lblEnquiryDate.setText(Utils.DateTimeToString(reqDate, "dd-MMM-yyyy"));
		    }
	    	
		    return convertView;
	}
	
	private void showRatingDialog(int position, String dest, String disp)
	{
		try 
		{							
			Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RateAUser.class);						
			
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// put message id with user id, and display name
			i.putExtra("usrrate", this._listDataHeader.get(position).messageID + ":::" + dest);
			i.putExtra("disp", disp);
			
        	XMPPConnHelper.getXmppConnInstance().appContext.startActivity(i);	
        			                	
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	@Override
	public boolean hasStableIds() 
	{
	    // Group and child ids are positions, which change when the lists change, so they are not
	    // reported as stable.
	    return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
	    return true;
	}
}
