/*
 * Binds a list of ContactRowItem entries to grid cells in a RecyclerView. Each cell shows a
 * picture, a name and a phone number, plus buttons that open a chat, place an IP call or open a
 * popup menu. The menu leads to location sharing, block or unblock, deletion from contacts,
 * recharge, sticky note and reminder screens, mostly through the MessagesHelper, XMPPConnHelper
 * and IEventsHandlerProgressInd singletons. When a permission is missing, the target of a call or
 * location share is stored in public fields before permission is requested. Deletion edits the
 * list handed to the constructor and refreshes the grid on the main thread; for groups, a
 * participant lookup on a worker thread runs first.
 */
package com.obvavio.cclib.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.AddReminder;
import com.obvavio.cclib.ContactProfileScreen;
import com.obvavio.cclib.ContactRowItem;
import com.obvavio.cclib.ContactsMain;
import com.obvavio.cclib.Country;
import com.obvavio.cclib.CustomAlertDialogBuilder;
import com.obvavio.cclib.GoogleMapUtils;
import com.obvavio.cclib.GroupProfileScreen;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RechargeDetails;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.SendSticker;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The adapter keeps the caller's list and context, and all click handling for a cell is attached
 * in onBindViewHolder each time a holder is reused.
 */
public class ContactsGridViewAdapter extends RecyclerView.Adapter<ContactsGridViewAdapter.MyviewHolder> {
    /**
     * Holds the same list object the constructor received, so sortByName and deleteContact change
     * the caller's list in place.
     */
    private ArrayList<ContactRowItem> data = null;
    private Context dataContext;

    /**
     * Set to true when Find me asks for location permission on newer Android versions, and reset
     * to false once access is already granted, so it stays true only while a request is pending.
     */
    public boolean isInitiatedFindMe = false;
    /**
     * User name picked for Find me; written only on the permission-checking path, before the
     * check.
     */
    public String shareLocWithUser = null;
    /**
     * Written on every call attempt, even when the audio permission is missing and the call does
     * not start yet.
     */
    public String userToCall;
    /**
     * Same ContactsMain as dataContext; the location permission request uses this field, while the
     * audio request casts dataContext instead.
     */
    private Activity parentActivity;

    public ContactsGridViewAdapter(ContactsMain activitycontext, ArrayList<ContactRowItem> listForlist) {
        this.parentActivity = activitycontext;
        dataContext = activitycontext;
        data = listForlist;

    }

    /**
     * Sorts the shared list in place by member_name with case-sensitive String.compareTo, so "Zoe"
     * comes before "bob" because upper-case letters have lower codes. It does not notify the
     * adapter, so the caller must refresh the grid afterwards. A null member_name makes the sort
     * throw.
     */
    public void sortByName() {
        Collections.sort(data, new Comparator<ContactRowItem>() {
            @Override
            public int compare(ContactRowItem chatRow1, ContactRowItem chatRow2) {
                return chatRow1.member_name.compareTo(chatRow2.member_name);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell uses view type 0, so all holders come from the same layout.
        return 0;
    }

    @Override
    public MyviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_contactsmain_gridview, parent, false);

        return new MyviewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final MyviewHolder holder, final int position) {
        // Any exception while binding is only printed, which can leave the reused holder partly
        // updated.
        try {
            final ContactRowItem row = data.get(position);
            // The chat button reads the list again at click time, at the position captured when
            // the cell was bound.
            holder.chatwithuser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final ContactRowItem inRow = data.get(position);
                        if (inRow != null) {
                            // The reply target and the sender are both set to the row's user name,
                            // so the conversation opened is the one with that contact.
                            ReplyToMsgAttributes replyMsgAttrib = new ReplyToMsgAttributes();
                            replyMsgAttrib.sendReplyTo = inRow.user_name;
                            replyMsgAttrib.userWhoSentMsg = inRow.user_name;
                            Utils.openConversationScreen(replyMsgAttrib);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Holders are recycled, so both branches set the image, the scale type and the click
            // listener to replace what an earlier row left.
            if (row.profile_pic != null) {
                holder.profile_pic.setImageDrawable(row.profile_pic);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.profile_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The contact is looked up by user name when clicked; an unknown user
                            // makes the click do nothing.
                            MyContact currMyContact = MessagesHelper.getMessageInstance().getContact(row.user_name);
                            if (currMyContact == null)
                                return;


                            // The contact is stored as the current profile before either profile
                            // screen starts.
                            MessagesHelper.getMessageInstance().setCurrentContactProfile(currMyContact);

                            // contactType 1 opens ContactProfileScreen. Any other type opens
                            // GroupProfileScreen, except for the two fixed user names below, which
                            // open nothing. The intent uses the application context with
                            // FLAG_ACTIVITY_NEW_TASK but is started through dataContext.
                            if (1 == currMyContact.contactType) {

                                Intent profScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactProfileScreen.class);
                                profScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dataContext.startActivity(profScreen);
                            } else//ignore if reserved words are there..
                            if (currMyContact.userName.equalsIgnoreCase("180068929") || currMyContact.userName.equalsIgnoreCase("1800742762"))
                                return;
                            else {
                                Intent profScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, GroupProfileScreen.class);
                                profScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dataContext.startActivity(profScreen);
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            } else {
                // Placeholder image for rows with no picture. Any profile click listener left from
                // an earlier bind is removed on this branch.
                holder.profile_pic.setOnClickListener(null);
                holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // Setting null for a missing number clears text left over from the row this holder
            // showed before.
            holder.member_name.setText(row.member_name);
            if (row.phoneNumber != null) {
                holder.phoneNumber.setText(row.phoneNumber);
            } else {
                holder.phoneNumber.setText(null);
            }

            holder.calluser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user name is read at click time from the bound position and passed on to
                    // makeIpCall.
                    final ContactRowItem inRow = data.get(position);
                    makeIpCall(inRow.user_name);
                }
            });

            holder.moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu gets the row object captured at bind time, not a fresh lookup.
                    showPopupMenu(holder.moreOptions, row);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The IP call starts only if RECORD_AUDIO is already held, or if the device runs below Android
     * M. Otherwise permission is requested and the method returns without calling, with userToCall
     * still set.
     */
    private void makeIpCall(String username) {
        userToCall = username;

        boolean audioPermissionsGranted = true;


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
                // dataContext can be cast to Activity because the constructor accepts only a
                // ContactsMain.
                Utils.askForPermissions((Activity) dataContext, permissions, 1239, dataContext.getResources().getString(R.string.lbl_call_permissions));
                audioPermissionsGranted = false;
            }
        }

        if (audioPermissionsGranted)
            MessagesHelper.getMessageInstance().MakeIpCall(username, true);

    }

    /**
     * Builds a small themed popup for the row, attaches the action handler, adjusts item titles
     * and visibility for the contact, then shows it. Any failure is printed and no menu appears.
     */
    private void showPopupMenu(View view, ContactRowItem selectedRowItem) {
        try {
            ContextThemeWrapper ctw = new ContextThemeWrapper(dataContext, R.style.AppThemeMm_SmallPopupMenu);
            PopupMenu popup = new PopupMenu(ctw, view);
            popup.inflate(R.menu.contacts_screen_context_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_context_findme:
                            // Find me toggles: while GoogleMapUtils.findMe is true, the item stops
                            // location sending; otherwise it tries to start sending to this
                            // contact.
                            if (GoogleMapUtils.findMe == true) {
                                Utils.stopSendingLocation();
                            } else {
                                boolean isLocAccessGranted = true;

                                // Before Android M, location access counts as granted and neither
                                // pending field is touched.
                                if (Utils.isMMOrLater) {
                                    isInitiatedFindMe = true;
                                    shareLocWithUser = selectedRowItem.user_name;
                                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

                                    // If access is missing, permission is requested and both
                                    // pending fields keep their values, so sending does not start
                                    // here.
                                    if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
                                        Utils.askForPermissions(parentActivity, permissions, 1237, XMPPConnHelper.getXmppConnInstance().appContext.getResources().getString(R.string.lbl_location_permissions));
                                        isLocAccessGranted = false;
                                    }
                                }

                                if (isLocAccessGranted == true) {//go ahead..
                                    // Clears the pending flag, since no permission request is
                                    // outstanding when sending starts directly.
                                    isInitiatedFindMe = false;
                                    Utils.startSendingLoc(selectedRowItem.user_name);
                                }

                            }

                            break;
                        case R.id.action_context_block:
                            invokeBlock(selectedRowItem);
                            break;
                        case R.id.action_context_del_from_cts:
                            invokeDelFromContacts(selectedRowItem);
                            break;
                        case R.id.action_context_recharge:
                            try {
                                // Recharge opens only for a known contact with a phone number, and
                                // passes the number and display name as the "phonenumber" and
                                // "name" extras.
                                MyContact currContact = MessagesHelper.getMessageInstance().getContact(selectedRowItem.user_name);

                                if (currContact != null && currContact.phone != null) {
                                    Intent rechargeScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
                                    rechargeScreen.putExtra("phonenumber", currContact.phone);
                                    rechargeScreen.putExtra("name", currContact.displayName);
                                    rechargeScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(rechargeScreen);
                                }
                            } catch (Exception ex) {
                            }

                            break;
                        case R.id.action_context_sendstickynote:
                            try {
                                // The sticky-note and reminder screens both receive the row's user
                                // name under the "username" extra and start from the application
                                // context as a new task.
                                Intent sendStickyIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendSticker.class);
                                sendStickyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                sendStickyIntent.putExtra("username", selectedRowItem.user_name);
                                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(sendStickyIntent);
                            } catch (Exception e) {

                            }
                            break;
                        case R.id.action_context_setreminder:
                            try {
                                Intent reminderIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
                                reminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                reminderIntent.putExtra("username", selectedRowItem.user_name);
                                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(reminderIntent);
                            } catch (Exception e) {

                            }
                            break;
                        default:
                            break;
                    }
                    // Every item, handled or not, returns false from the listener.
                    return false;
                }
            });

            // Items are looked up by id, and the lookup may return null, so each one is checked
            // before use. The whole adjustment runs only when the block item exists and the
            // contact is known.
            MenuItem findMeItem = popup.getMenu().findItem(R.id.action_context_findme);
            MenuItem blockItem = popup.getMenu().findItem(R.id.action_context_block);
            MenuItem rechargeItem = popup.getMenu().findItem(R.id.action_context_recharge);
            if (blockItem != null && selectedRowItem != null) {
                MyContact currContact = MessagesHelper.getMessageInstance().getContact(selectedRowItem.user_name);
                if (currContact != null) {
                    if (findMeItem != null) {
                        // The Find me title shows the action a tap would take now: stop while
                        // finding, otherwise start.
                        if (GoogleMapUtils.findMe == true)
                            findMeItem.setTitle(R.string.action_stopfind);
                        else
                            findMeItem.setTitle(R.string.action_findme);
                    }


                    // contactType 2 hides and disables both block and recharge. Other types get a
                    // Block or Unblock title from isBlocked, and show recharge only when a phone
                    // exists and Country.isRechargeEnabled accepts it.
                    if (currContact.contactType == 2) {
                        blockItem.setVisible(false);
                        blockItem.setEnabled(false);
                        if (rechargeItem != null) {
                            rechargeItem.setVisible(false);
                            rechargeItem.setEnabled(false);
                        }
                    } else {
                        if (currContact.isBlocked == true)
                            blockItem.setTitle(R.string.action_unblock);
                        else
                            blockItem.setTitle(R.string.action_block);

                        if (currContact.phone != null && Country.isRechargeEnabled(currContact.phone) == true) {
                            rechargeItem.setVisible(true);
                            rechargeItem.setEnabled(true);
                        } else {
                            rechargeItem.setVisible(false);
                            rechargeItem.setEnabled(false);
                        }
                    }
                }
            }

            popup.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks Block or Unblock depending on the contact's isBlocked at the time the dialog opens. For
     * a blocked member named Ann, the title reads "Unblock Ann ?". Nothing happens for an unknown
     * contact.
     */
    private void invokeBlock(ContactRowItem selectedRowItem) {
        final StringBuffer mStrHdr = new StringBuffer();
        final StringBuffer mStrMsg = new StringBuffer();

        final MyContact currContact = MessagesHelper.getMessageInstance().getContact(selectedRowItem.user_name);
        if (currContact == null)
            return;

        if (currContact.isBlocked == true) {
            mStrHdr.append("Unblock " + selectedRowItem.member_name + " ?");
            mStrMsg.append("Unblock user " + selectedRowItem.member_name + " ?");
        } else {
            mStrHdr.append("Block " + selectedRowItem.member_name + " ?");
            mStrMsg.append("Block user " + selectedRowItem.member_name + " ?");
        }

        final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(dataContext);
        // The dialog is created before the buttons are set because both button listeners dismiss
        // this same alertDialog instance.
        final AlertDialog alertDialog = builder.create();
        builder.setTitle(mStrHdr.toString())
                .setMessage(mStrMsg.toString())
                .setLeftButton(dataContext.getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                }).setRightButton(dataContext.getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                // isBlocked is read again when Yes is tapped, so the action follows the contact's
                // state at that moment.
                if (currContact.isBlocked == true) {
                    // The boolean result of the connection call chooses between the success toast
                    // and the retry message.
                    if (XMPPConnHelper.getXmppConnInstance().unBlockUser(selectedRowItem.user_name) == true)
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is unblocked");
                    else
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");
                } else {
                    if (XMPPConnHelper.getXmppConnInstance().blockUser(selectedRowItem.user_name) == true)
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is blocked");
                    else
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
                }
            }
        });

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * A contact that still has a chat row is never deleted; a toast asks the user to clear the
     * conversations first. A group (contactType 2) first checks whether the user is still a
     * participant on a worker thread. Any other contact is deleted at once, without confirmation.
     * Exceptions are swallowed.
     */
    private void invokeDelFromContacts(ContactRowItem selectedRowItem) {
        try {
            MyContact currContact = MessagesHelper.getMessageInstance().getContact(selectedRowItem.user_name);
            if (currContact == null)
                return;


            if (currContact.contactType == 2) {
                //if there are conversations, delete only after removing them
                if (MessagesHelper.getMessageInstance().getChatRow(currContact.userName) != null) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Delete all conversations in Group before deleting from Contacts");
                } else {//check whether the user still participates in the group
                    // The progress bar is shown here on the calling thread and hidden inside the
                    // worker once the lookup returns.
                    IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The participant lookup goes through the connection and runs off
                                // the main thread.
                                Document roomParticipants = XMPPConnHelper.getXmppConnInstance().getRoomParticipants(currContact.userName);

                                boolean confirmBeforeDelete = false;
                                String members = null;
                                String admins = "";
                                // members and admins end up null when no document comes back.
                                // Without a members element, members becomes an empty string, and
                                // admins stays empty without an admins element.
                                if (roomParticipants != null) {
                                    NodeList memList = roomParticipants.getElementsByTagName("members");
                                    if (memList != null && memList.getLength() > 0) {
                                        members = memList.item(0).getTextContent();
                                    } else
                                        members = "";

                                    NodeList adminList = roomParticipants.getElementsByTagName("admins");
                                    if (adminList != null && adminList.getLength() > 0) {
                                        admins = adminList.item(0).getTextContent();
                                    }
                                } else {
                                    admins = null;
                                }

                                IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();

                                // Each text is a comma-separated list of JIDs; my user name must
                                // be a whole user part in one of them.
                                confirmBeforeDelete = (members != null && ("," + members).contains("," + MessagesHelper.getMessageInstance().getMyUserName() + "@")) || (admins != null && ("," + admins).contains("," + MessagesHelper.getMessageInstance().getMyUserName() + "@"));

                                // Deletion is refused only when a document arrived, the user
                                // appears in a list and at least one list is non-empty. Example:
                                // with my name alice and members "bob@x,alice@x", the test string
                                // ",bob@x,alice@x" contains ",alice@", so the toast shows. Adding
                                // the comma in front lets the first entry match while "malice@x"
                                // never does. A null document goes straight to confirmation.
                                if (roomParticipants != null && confirmBeforeDelete == true && (members.length() != 0 || admins.length() != 0)) {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Group can be deleted only after you leave it.");
                                } else {
                                    // Called from the worker thread, so the confirmation dialog is
                                    // posted to the main looper inside.
                                    confirmAndDeleteContact(currContact.userName, currContact.displayName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            } else {
                //if there are conversations, delete only after removing them
                if (MessagesHelper.getMessageInstance().getChatRow(currContact.userName) != null) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Delete all conversations with user before deleting from Contacts");
                } else {
                    deleteContact(currContact.userName, currContact.displayName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds and shows the group delete confirmation on the main thread, because the caller runs
     * on a worker; Yes then calls deleteContact on the main thread.
     */
    private void confirmAndDeleteContact(final String username, final String fullName) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(dataContext);
                    final AlertDialog alertDialog = builder.create();
                    builder.setTitle("Delete - " + fullName)
                            .setMessage("Do you wish to delete this Group from Contacts ?")
                            .setLeftButton(dataContext.getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            }).setRightButton(dataContext.getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            try {
                                deleteContact(username, fullName);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();

                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * The list changes only when MessagesHelper reports the contact deleted. The first row whose
     * user_name matches, ignoring case, is removed, and the loop exits right away: going on with
     * the for-each after remove would throw ConcurrentModificationException.
     */
    private void deleteContact(String username, String fullName) {
        if (MessagesHelper.getMessageInstance().deleteContact(username) == true) {
            for (ContactRowItem currItem : data) {
                if (currItem.user_name.equalsIgnoreCase(username)) {
                    data.remove(currItem);
                    break;
                }
            }

            IEventsHandlerProgressInd.getEventHandlerInstance().showToast(fullName + " is removed");
            // The refresh is posted to the main looper, so it runs on the UI thread whichever
            // thread removed the row.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list directly, so any change to that list needs a notify
        // call to keep the grid in step.
        return data.size();
    }

    /**
     * Looks up the cell's child views once when the holder is created, so each bind only updates
     * their content and listeners.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder {
        ImageView profile_pic;
        TextView member_name;
        TextView phoneNumber;
        LinearLayout dataLayout;
        LinearLayout clickableLayout;
        LinearLayout overLayout;
        ImageView chatwithuser;
        ImageView calluser;
        ImageView moreOptions;

        /**
         * The casts assume the layout's view types; a mismatch in row_item_contactsmain_gridview
         * would throw here.
         */
        public MyviewHolder(View itemView) {
            super(itemView);
            dataLayout = (LinearLayout) itemView.findViewById(R.id.dataLayout);
            clickableLayout = (LinearLayout) itemView.findViewById(R.id.clickable);
            overLayout = (LinearLayout) itemView.findViewById(R.id.overlayLayout);
            profile_pic = (ImageView) itemView.findViewById(R.id.profile_pic);
            member_name = (TextView) itemView.findViewById(R.id.member_name);
            phoneNumber = (TextView) itemView.findViewById(R.id.phoneNumber);
            chatwithuser = (ImageView) itemView.findViewById(R.id.chatwithuser);
            calluser = (ImageView) itemView.findViewById(R.id.calluser);
            moreOptions = (ImageView) itemView.findViewById(R.id.moreoptions);
        }
    }
}
