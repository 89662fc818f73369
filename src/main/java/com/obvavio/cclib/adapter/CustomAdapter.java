package com.obvavio.cclib.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mbs.emoticon.EmojiconTextView;
import com.obvavio.cclib.Badge;
import com.obvavio.cclib.ChatMainScreen;
import com.obvavio.cclib.CustomAlertDialogBuilder;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.GlanceAtMsgs;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RowItem;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the chat list rows. It keeps the caller's list by reference, so add, remove and the
 * sorts change that list. After add or remove the caller must call notifyDataSetChanged itself.
 */
public class CustomAdapter extends BaseAdapter {
	
	public interface EventsListener{
		/**
		 * The hosting context implements this. It is asked for the PIN when a locked chat is
		 * opened from the glance icon. The call passes action code 3 and the row position.
		 */
		public boolean onAskForPinToUnlock(int typePinAction, int position);
	}
	private EventsListener mEventsListener;
	
	private Context context;
	private List<RowItem> rowItems;
	private String className;
	private boolean invokedToShare;
	private boolean isDarkBackground = false;
	
	/**
	 * The context must implement EventsListener or the cast throws ClassCastException. The
	 * dark-background flag is read only here, so a later background change applies only to a new
	 * adapter.
	 */
	public CustomAdapter(Context context, String activityClassName, List<RowItem> rowItems, boolean invokedToShare) {
		this.context = context;
		this.className=activityClassName;
		this.rowItems = rowItems;
		this.invokedToShare = invokedToShare;
		this.mEventsListener = (EventsListener) context;
		this.isDarkBackground = isDarkBackground();
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return rowItems == null ? 0 : rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		if( position < rowItems.size() ) {
			return rowItems.get(position);
		} else {
			return null;
		}		
	}

	@Override
	public long getItemId(int position) {
		if( position < rowItems.size() ) {
			// Returns the index of the first item equal to this one. That equals position unless
			// an earlier row is equal.
			return rowItems.indexOf(getItem(position));
		} else {
			return -1;
		}	
	}
	
	/**
	 * Returns the live list. Changes made through it need a notifyDataSetChanged.
	 */
	public List<RowItem> getDataSource() {
	    return this.rowItems;
    }
	
	public void add(RowItem item) {
		rowItems.add(item);
	}
	
	public boolean remove(RowItem item) {
		return rowItems.remove(item);
	}
	
	/**
	 * Newest last message first. Every row must have a non-null last message date, or compareTo
	 * throws.
	 */
	public void sort(){
		Collections.sort(rowItems,Collections.reverseOrder(new Comparator<RowItem>() {
		     public int compare(RowItem o1, RowItem o2) {
		             return o1.getLastMsgDate().compareTo(o2.getLastMsgDate());
		     }
		}));
	       
		notifyDataSetChanged();
	}
	
	/**
	 * Uses String.compareTo, so the order is case-sensitive: "Zed" sorts before "bob". member_name
	 * must be non-null.
	 */
	public void sortByName() {
		Collections.sort(rowItems,new Comparator<RowItem>() {
		     public int compare(RowItem o1, RowItem o2) {
		             return o1.member_name.compareTo(o2.member_name);
		     }
		});
	       
		notifyDataSetChanged();
	}
	
	/**
	 * Caches the child views so findViewById runs once per inflated row, not on every bind.
	 */
	private class ViewHolder {
		TextView member_name;
		ImageView profile_pic, glanceAtMsgs, itemSelected, imgMuted;
		Badge com_count;
		EmojiconTextView lastmsg;
		ImageView gdLock, isImp, lastMsgStatus;
		TextView lastMsgTime;
		RelativeLayout listItemLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder=null;
			RowItem rowItem = rowItems.get(position);
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.listItemLayout = (RelativeLayout) convertView.findViewById(R.id.clickable);
				holder.itemSelected = (ImageView) convertView.findViewById(R.id.ic_selItem);
				holder.member_name = (TextView) convertView.findViewById(R.id.member_name);
				holder.glanceAtMsgs = (ImageView) convertView.findViewById(R.id.imgGlanceMsgs);
				holder.imgMuted = (ImageView)convertView.findViewById(R.id.imgMuted);
				holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
				// Listeners are attached only when the row is inflated. They read the row from the
				// clicked view's tag rather than capturing position, because the view is recycled
				// for other positions.
				holder.profile_pic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						try{
							// The tag is rewritten on every bind below. Any failure here, such as
							// a missing tag or a stale index, is swallowed and the click does
							// nothing.
							Integer iPos = Integer.valueOf(clickedView.getTag().toString());
							RowItem rowItem = rowItems.get(iPos);
							if(rowItem.profile_pic != null) {	
								// The picture is handed over through a static field, not as an
								// Intent extra.
								ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
				  	            ShowPopupProfileInfo.profileInfo.picToShow = rowItem.profile_pic;
				  	            
					  			Intent it=new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);

					  			// Started from the application context rather than an activity,
					  			// which requires FLAG_ACTIVITY_NEW_TASK.
					  			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					  			XMPPConnHelper.getXmppConnInstance().appContext.startActivity(it);
							}
						} catch(Exception ex) {}				
					}
				});
				holder.com_count = (Badge) convertView.findViewById(R.id.mainScrBadge);
				holder.lastmsg = (EmojiconTextView) convertView.findViewById(R.id.lastmsg);
				holder.gdLock = (ImageView) convertView.findViewById(R.id.mainScrGdLock);
				holder.isImp = (ImageView) convertView.findViewById(R.id.imp_msg);
				holder.lastMsgStatus = (ImageView) convertView.findViewById(R.id.mainScrReadStatus);
				holder.lastMsgTime = (TextView) convertView.findViewById(R.id.lastmsgtime);
				
				// The glance and mute icons are active only under ChatMainScreen. Elsewhere they
				// are hidden once, at inflation.
				if(className.equalsIgnoreCase(ChatMainScreen.class.getSimpleName())) {				
					holder.glanceAtMsgs.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View clickedView) {
							try{
								// In share mode a glance tap does nothing.
								if(!invokedToShare) {
									Integer iPos = Integer.valueOf(clickedView.getTag().toString());
									RowItem rowItem = rowItems.get(iPos);
									
					  				// A locked chat with no lock PIN set is not opened. The
					  				// listener is asked for the PIN instead.
					  				if(rowItem.isLocked && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
					  					mEventsListener.onAskForPinToUnlock(ChatMainScreen.MyTextWatcher.GLIMPSEMSGS, iPos);
					  				} else {
							  			Intent it=new Intent(XMPPConnHelper.getXmppConnInstance().appContext, GlanceAtMsgs.class);
							  			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							  			it.putExtra("hdrtxt", rowItem.member_name);
							  			it.putExtra("username", rowItem.user_name);
							            XMPPConnHelper.getXmppConnInstance().appContext.startActivity(it);
					  				}
								}			  			
							} catch(Exception ex) {}				
						}
					});
							
					holder.imgMuted.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clickedView) {
							try {
								final Integer iPos = Integer.valueOf(clickedView.getTag().toString());
								final RowItem rowItem = rowItems.get(iPos);
								
								// This only unmutes. The icon is hidden for unmuted rows anyway.
								if(rowItem.isMuted) {
									final CustomAlertDialogBuilder dlgBuilder = new CustomAlertDialogBuilder(context);
									// The dialog is created before the buttons are set, so the
									// button handlers can capture alertDialog and dismiss it.
									final AlertDialog alertDialog = dlgBuilder.create();
									dlgBuilder.setTitle("Unmute "+rowItem.member_name + " ?")
											.setMessage("Unmute notification tone ?")
											.setLeftButton(context.getString(R.string.btnActionNo), new View.OnClickListener() {									
												@Override
												public void onClick(View v) {
													try {
														alertDialog.dismiss();
													} catch(Exception ex) {}
												}
											})
											.setRightButton(context.getString(R.string.btnActionYes), new View.OnClickListener() {									
												@Override
												public void onClick(View v) {
													try {
														alertDialog.dismiss();
														// The in-memory chat row and contact are updated
														// only if the database update succeeds, so they
														// never disagree with storage.
														if(DbHelper.getDbHelperInstance().updateMuteFlag(rowItem.user_name, false)) {
															MessagesHelper.getMessageInstance().getChatRow(rowItem.user_name).isMuted = false;
															MessagesHelper.getMessageInstance().getContact(rowItem.user_name).isMuted = false;
															notifyDataSetChanged();														
														}
													} catch(Exception ex) {}
												}
											});
									alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));											
									alertDialog.show();
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					holder.glanceAtMsgs.setVisibility(View.GONE);
					holder.imgMuted.setVisibility(View.GONE);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Rewritten on every bind, because a recycled view still carries the previous row's
			// position.
			holder.listItemLayout.setTag(position);
			holder.profile_pic.setTag(position);
			holder.glanceAtMsgs.setTag(position);
			holder.imgMuted.setTag(position);
			
			// Each visual state is set in both branches so a recycled row does not keep the
			// previous row's state.
			if (rowItem.isCheck) {
				holder.itemSelected.setVisibility(View.VISIBLE);
			} else {
				holder.itemSelected.setVisibility(View.GONE);
			}
			
			// A real picture is cropped to fill the frame. The placeholder is centred without
			// being scaled up.
			if( rowItem.getProfilePictureDrawable() != null ) {
				Drawable profilePic = rowItem.getProfilePictureDrawable();
				
				if( profilePic != null ) {
					holder.profile_pic.setImageDrawable(profilePic);
					holder.profile_pic.setScaleType(ScaleType.CENTER_CROP);
				}
			} else {
				holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
				holder.profile_pic.setScaleType(ScaleType.CENTER_INSIDE);
			}
			
			if(rowItem.member_name != null) {
				holder.member_name.setText(rowItem.member_name);
			}
			
			if(rowItem.getLastMsg() != null) {
		  		// A locked chat shows "<Locked>" instead of its text while no lock PIN is set.
		  		if(rowItem.isLocked && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
		  			holder.lastmsg.setText("<Locked>");
		  		} else {
		  			holder.lastmsg.setText(rowItem.getLastMsg());
		  		}
			}
			
			// outgoing message: show its delivery status instead of the unread badge
			if(rowItem.getMsgDirection() == 1) {
				holder.com_count.setVisibility(View.GONE);
				holder.lastMsgStatus.setVisibility(View.VISIBLE);
				
				// Status codes other than these five hide the icon. INVISIBLE keeps its space in
				// the layout.
				switch(rowItem.getPingStatus()) {
				case MyMessage.MSG_TYPE_STATUS_SENT:
					holder.lastMsgStatus.setImageResource(R.drawable.sent_tick_13);
					break;
				case MyMessage.MSG_TYPE_STATUS_DELIVERED:
					holder.lastMsgStatus.setImageResource(R.drawable.delivered_ping_11);
					break;
				case MyMessage.MSG_TYPE_STATUS_READ:
					holder.lastMsgStatus.setImageResource(R.drawable.read_tick_8);
					break;
				case MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT:
					holder.lastMsgStatus.setImageResource(R.drawable.ic_recall_req_sent);
					break;
				case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
					holder.lastMsgStatus.setImageResource(R.drawable.recall_success_5);
					break;
				default:
					holder.lastMsgStatus.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.lastMsgStatus.setVisibility(View.INVISIBLE);
				
				// The unread badge appears only for rows that are not outgoing and have a count
				// above zero.
				if(rowItem.getUnreadMsgCount() > 0) {
					holder.com_count.setText(String.valueOf(rowItem.getUnreadMsgCount()));
					holder.com_count.setVisibility(View.VISIBLE);
				} else {
					holder.com_count.setVisibility(View.GONE);
				}
			}
			
			if(rowItem.getLastMsgDate() != null) {
				// When CompareDates returns 0 against now, only the time is shown. Otherwise the
				// date is shown as dd-MMM-yy.
				if(Utils.CompareDates(rowItem.getLastMsgDate(), new Date()) == 0) {
					holder.lastMsgTime.setText(Utils.DateTimeToAMPMString(rowItem.getLastMsgDate()));
				} else {
					holder.lastMsgTime.setText(Utils.DateTimeToString(rowItem.getLastMsgDate(), "dd-MMM-yy"));
				}
			} else {
				holder.lastMsgTime.setText("");
			}			
			
			if(rowItem.isBoldDisplay()) {
				holder.lastmsg.setTypeface(null, Typeface.BOLD);
				if (isDarkBackground) {
					// The Resources.getColor(int, Theme) overload exists only from API 23. Older
					// devices use the single-argument form.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						holder.lastmsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.cream));
					} else {
						holder.lastmsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.cream, null));
					}
				} else{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						holder.lastmsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.black));
					} else {
						holder.lastmsg.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.black, null));
					}
				}

			}
			else
				holder.lastmsg.setTypeface(null, Typeface.NORMAL);
			
			// The lock icon uses INVISIBLE so it keeps its space, while the important and muted
			// icons use GONE.
			if(rowItem.isLocked) {
				holder.gdLock.setVisibility(View.VISIBLE);
			} else {
				holder.gdLock.setVisibility(View.INVISIBLE);
			}
			
			if(rowItem.isImportant) {
				holder.isImp.setVisibility(View.VISIBLE);
			} else {
				holder.isImp.setVisibility(View.GONE);
			}			

			if(rowItem.isMuted) {
				holder.imgMuted.setVisibility(View.VISIBLE);
			} else {
				holder.imgMuted.setVisibility(View.GONE);
			}						
		} catch(Exception e) {
		}
		
		// Any exception while binding is swallowed, and the view is returned as far as it got
		// bound.
		return convertView;
	}
	
	/**
	 * Only these three background names count as dark. The default "none" and any other value are
	 * light.
	 */
	private boolean isDarkBackground(){
		String strBgValue = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getString("mainscreenbgimagepref", "none");
		if ("bluebokeh".equalsIgnoreCase(strBgValue)
				|| "dropletsleaf".equalsIgnoreCase(strBgValue)
				|| "feather".equalsIgnoreCase(strBgValue))
			return true;
		else
			return false;
    }

}
