/*
 * Displays the members of a group in a RecyclerView, each row with a name, a role and a picture,
 * and for other members an expandable set of call, chat and admin-toggle actions. Binding reads
 * each GroupPListRowItem, and any picture not yet loaded is fetched by a background task from the
 * member's vCard and written back into that item. Group admins see a removal checkbox on every
 * member except themselves; ticking it only sets a flag on the row item. Granting or removing
 * admin access asks for confirmation, runs the server call on a worker thread, then sends a group
 * ping and refreshes the list on the main thread.
 */
package com.obvavio.cclib.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.CustomAlertDialogBuilder;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.ImageHelper;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.model.GroupPListRowItem;

import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class GrpMembersAdapter extends RecyclerView.Adapter<GrpMembersAdapter.GrpMembersHolder> {
	
	private Context context;
    private List<GroupPListRowItem> plRowItems;
    private String groupUserName = null;
    
    public boolean inEditMode = false; //Default edit mode disabled
    /**
     * Read on every bind, so changing it only shows after the list is rebound.
     */
    public boolean isGroupAdmin = false; //Default to non-admin user
    
    public class GrpMembersHolder extends RecyclerView.ViewHolder
	{
    	/**
    	 * The whole row view; tapping it opens or closes its lytActionSection.
    	 */
    	View vItem;
		TextView member_name, role;
	    ImageView profile_pic;
	    CheckBox removeParti;
	    View vCall, vChat;
	    ImageView vSetAdmin;
	    
	    public GrpMembersHolder(View itemView) {
	    	super(itemView);
	    	vItem = itemView;
	    	member_name     = (TextView) itemView.findViewById(R.id.member_name);
            profile_pic    = (ImageView) itemView.findViewById(R.id.profile_pic);
            role      = (TextView) itemView.findViewById(R.id.role);
            removeParti = (CheckBox)itemView.findViewById(R.id.chkRemGrpParti);
            vCall  = itemView.findViewById(R.id.ic_call);
            vChat =  itemView.findViewById(R.id.ic_chat);
            vSetAdmin = (ImageView) itemView.findViewById(R.id.ic_setadmin);
	    }
	}
 
    public GrpMembersAdapter(Context context, String groupUserName, List<GroupPListRowItem> items) {
        this.context = context;
        this.groupUserName = groupUserName;
        this.plRowItems = items;
    }

    @Override
    public GrpMembersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View vLayout =  LayoutInflater.from(context).inflate(R.layout.grp_participants_list_item, parent, false);
        return new GrpMembersHolder(vLayout);
    }
 
    @Override
    public void onBindViewHolder(final GrpMembersHolder holder, final int position) {
    	// Any exception while binding is printed, and the row stays partly bound.
    	try {	
	    	final GroupPListRowItem row_pos = plRowItems.get(position);
	        holder.member_name.setText(row_pos.getMember_name());
	                
	        // Once loaded, a null drawable means the member has no picture, so the placeholder is
	        // shown. Until then every bind starts a new task, so a row bound again before its task
	        // ends fetches twice.
	        if(row_pos.IsProfilePicLoaded()) {
	            if(row_pos.getProfilePictureDrawable() != null) {
	            	holder.profile_pic.setImageDrawable(row_pos.getProfilePictureDrawable());
	            	holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            } else {
	            	holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
	            	holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            }      	
	        }
	        else {
	        	GetProfilePic getProfilePicTask = new GetProfilePic(holder, position, row_pos.getUser_name());
	    			getProfilePicTask.execute();
	        }
	        
	        
	        if(!isGroupAdmin) {
	        	//don't show the check box as user does not have admin permission
	        	holder.removeParti.setVisibility(View.INVISIBLE);
	        } else {
	        	//show the check box as user has admin permission
	        	if(row_pos.getUser_name().equals(MessagesHelper.getMessageInstance().getMyUserName())) {
	            	//If admin user is the current logged in user don't allow him to delete himself as well
	            	holder.removeParti.setVisibility(View.INVISIBLE);
	            } else {
	            	holder.removeParti.setVisibility(View.VISIBLE);
	            }
	            
	            if(row_pos.isMarkedForRemoval()) {
	            	// Set on every bind so a recycled checkbox shows this row's mark, not the
	            	// previous member's.
	            	holder.removeParti.setChecked(true);
	            } else {
	            	holder.removeParti.setChecked(false);
	            }
	            
	        	// Replaced on every admin bind; it reads the position from the tag set at the end
	        	// of this method, and isChecked already holds the new state after the tap.
	        	holder.removeParti.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Integer posinlist = Integer.valueOf(v.getTag().toString());
	    				CheckBox chkRemove = (CheckBox) v;
	    			    if(chkRemove != null) {
	    			    	plRowItems.get(posinlist).setMarkedForRemoval(chkRemove.isChecked());
	    			    }
	    			    
	    			}
	    		});
	        }
	        
	        if(row_pos.isAdmin) {
	        	holder.role.setText("Admin");
	        } else {
	        	holder.role.setText("");
	        }
	        
	        // Only other members get action listeners; the logged-in user's own row gets them
	        // cleared below.
	        if(! row_pos.getUser_name().equals(MessagesHelper.getMessageInstance().getMyUserName())) {
	        	//If its not the current logged in user
	        	//Set the button listeners
	        	holder.vItem.setTag(position);
	        	// Visibility of the action section is kept in the view itself, not in the row
	        	// item.
	        	holder.vItem.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				View vActionSec = v.findViewById(R.id.lytActionSection);
	    		        if(vActionSec.getVisibility() == View.GONE){
	    		        	vActionSec.setVisibility(View.VISIBLE);
	    		        }
						else {
							vActionSec.setVisibility(View.GONE);
						}
	    			}
	    		});
	        	
	        	holder.vCall.setTag(position);
	        	holder.vCall.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Integer posinlist = Integer.valueOf(v.getTag().toString());
	    				// The member is looked up by the tag position when the click happens.
	    				MessagesHelper.getMessageInstance().MakeIpCall(plRowItems.get(posinlist).getUser_name(), true);
	    			}
	    		});
	        	
	        	holder.vChat.setTag(position);
	        	holder.vChat.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Integer posinlist = Integer.valueOf(v.getTag().toString());
	    				ReplyToMsgAttributes replyToMsgAttrib = new ReplyToMsgAttributes();
	    		    	// The member's user name is used as both the reply target and the sender.
	    		    	replyToMsgAttrib.sendReplyTo = plRowItems.get(posinlist).getUser_name();
	    		    	replyToMsgAttrib.userWhoSentMsg = replyToMsgAttrib.sendReplyTo;
	    		    	
	    		    	Utils.openConversationScreen(replyToMsgAttrib);
	    		
	    		    	// The hosting screen is finished only when the context is an
	    		    	// AppCompatActivity; any other context stays open.
	    		    	if(context instanceof AppCompatActivity)
	    		    		((AppCompatActivity)context).finish();
	    			}
	    		});
	        	
	        	holder.vSetAdmin.setTag(position);
	        	// The icon offers the opposite of the current role: remove for an admin, add for
	        	// anyone else.
	        	if(row_pos.isAdmin)
	        		holder.vSetAdmin.setImageResource(R.drawable.ic_removeadmin_v3);
	        	else
	        		holder.vSetAdmin.setImageResource(R.drawable.ic_addadmin_v3);
	        	
	        	holder.vSetAdmin.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Integer posinlist = Integer.valueOf(v.getTag().toString());
	    				final GroupPListRowItem rowItem = plRowItems.get(posinlist);
	    				String title = "Admin access";
	    				// For a member who is not an admin the text becomes "Grant admin access to
	    				// <name> ?".
	    				String dlgMsg = rowItem.isAdmin ? "Remove admin access of " + rowItem.getMember_name() : "Grant admin access to " + rowItem.getMember_name();
	    						
	    				dlgMsg += " ?"; 
	    				final CustomAlertDialogBuilder adminConfDlg = new CustomAlertDialogBuilder(context);
	    				// The dialog is created from the builder before the title, message and
	    				// buttons are set, and both button handlers dismiss that same instance.
	    				final AlertDialog dialog = adminConfDlg.create();
	    				
	    				adminConfDlg.setTitle(title).setMessage(dlgMsg)
	    	            .setLeftButton(context.getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
	    	    			@Override
	    	    			public void onClick(View v) {
	    	    				dialog.dismiss();				
	    	    			}
	    	    		})
	    	    		.setRightButton(context.getResources().getString(R.string.btnActionYes), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The server call runs off the main thread. The progress bar is
								// hidden after the call and again in finally, so it is hidden
								// whether the call succeeds or throws.
								new Thread() {
									public void run() {
										try {
											IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
											// Requests the inverse of the current flag; isAdmin
											// false asks the server to grant admin.
											boolean success = XMPPConnHelper.getXmppConnInstance().modifyAdminAccess(rowItem.getMember_name(), rowItem.getUser_name(), !rowItem.isAdmin);
											IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
											
											if(success) {
												// The local flag flips only after success, and the
												// ping type follows the new state: a member who is
												// now admin gets MSG_TYPE_ADMIN_ADDED.
												rowItem.isAdmin = rowItem.isAdmin ? false : true;
												int pingType = rowItem.isAdmin ? MyMessage.MSG_TYPE_ADMIN_ADDED : MyMessage.MSG_TYPE_ADMIN_REMOVED;
												MessagesHelper.getMessageInstance().sendPing(null, groupUserName, rowItem.getUser_name(), pingType, false, null, null, -1, -1, null, null, null, -1);
												// notifyDataSetChanged must run on the main thread,
												// so it is posted to the main looper from this
												// worker.
												new Handler(Looper.getMainLooper()).post(new Runnable() {

										            @Override
										            public void run() {
										                try {
															notifyDataSetChanged();
														} catch (Exception e) { }
														
										            }
											    });
											}
											
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
										}
										
									}
								}.start();
							}
								
						});
						
						// Clears the default window background so only the dialog's own layout is
						// drawn.
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
					}
				});
	        	
	        } else {
	        	// The holder may be recycled from another member, so its actions are cleared.
	        	holder.vItem.setOnClickListener(null);
	        	holder.vCall.setOnClickListener(null);
	        	holder.vChat.setOnClickListener(null);
	        	holder.vSetAdmin.setOnClickListener(null);
	        	// Collapses any action section left open by the member this holder showed before.
	        	holder.vItem.findViewById(R.id.lytActionSection).setVisibility(View.GONE);
	        }
	        
	        //Position used by the removal checkbox listener
	        holder.removeParti.setTag(position);
	    } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
	public int getItemCount() {
		// A null list is shown as empty.
		if(plRowItems == null)
    		return 0;
    	else
    		return plRowItems.size();
	}
    
    public List<GroupPListRowItem> getDataSource() {
    	return plRowItems;
    }
    
    public void setDataSource(List<GroupPListRowItem> dataSource) {
    	// Passing the adapter's own list empties it, since it is cleared first; no refresh is
    	// triggered.
    	plRowItems.clear();
    	plRowItems.addAll(dataSource);
    }
    
    public void remove(MyContact contact)	
	{
    	plRowItems.remove(contact);
	}
    
    /**
     * Loads one member's picture from their vCard off the main thread, keeping the holder and
     * position it was started for so the result can be matched back to the row.
     */
    private class GetProfilePic extends AsyncTask<Void, Void, Drawable> {
		private int position;
		private String userName = null;
		private GrpMembersHolder vHolder;
		
		public GetProfilePic(GrpMembersHolder holder, int position, String userName) {
			this.vHolder = holder;
			this.position = position;
			this.userName = userName;
		}
		
		@Override
		protected Drawable doInBackground(Void... unused) {
			Drawable userProfilePicture = null;
			try {
				// The service domain is appended to the user name to form the address whose vCard
				// is fetched.
				VCard vcu = XMPPConnHelper.getXmppConnInstance().getUserVCard(userName + "@of.chatservice.example");
    			String pid = vcu.getField("ProfilePicID");
    			// A picture is used only when ProfilePicID is present and numeric; a non-numeric
    			// value throws in Integer.valueOf, is printed, and the task yields null.
    			if(pid != null && ! pid.isEmpty()){
				        final int profilePicID = Integer.valueOf(pid);
						final byte[] avatar = vcu.getAvatar();
						if(avatar != null) {
							userProfilePicture = ImageHelper.byteToDrawable(avatar);
							// The row item is updated from the background thread by the start
							// position, so the model keeps the bytes even if the row has scrolled
							// away.
							GroupPListRowItem rowItem = plRowItems.get(position);
							rowItem.setProfilePicture(avatar);
							rowItem.setProfilePicID(profilePicID);
							rowItem.setIsProfilePicLoaded(true);
						}
    			}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return(userProfilePicture);
		}
			
		@Override
		protected void onPostExecute(Drawable userProfPic) {			
					super.onPostExecute(userProfPic);
					// After the holder is rebound to another row, getAdapterPosition differs from
					// the start position and its views are left alone; a null result on the same
					// row shows the placeholder.
					if(vHolder.getAdapterPosition() != position) {
						// The holder now shows another row; only the model is updated.
					} else if(userProfPic != null) {
							vHolder.profile_pic.setImageDrawable(userProfPic);
							vHolder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
							vHolder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
			            	vHolder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					
					// Marked as loaded even when no picture was found, so later binds show the
					// placeholder instead of fetching again.
					plRowItems.get(position).setIsProfilePicLoaded(true);
		}
	}
}
