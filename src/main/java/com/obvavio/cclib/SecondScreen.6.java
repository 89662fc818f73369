package com.obvavio.cclib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.heathcare.InterfaceHelper;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OfferDetails;
import com.obvavio.cclib.heathcare.Prescription;
import java.util.ArrayList;

public class SecondScreen extends AppCompatActivity
        implements View.OnClickListener,
        Events, IEventsProgressInd, IEventsRecall, IEventsUser, IEventsAttachments,
        IEventsEnquiry, CustomConvAdapter.EventsListener {

    /**
     * This is static, so the loaded count is shared by all instances of the screen. It is compared
     * against messages.size() to decide whether older messages remain.
     */
    private static int totalMsgsLoaded;

    private boolean loadNextSetInProgress;
    /**
     * When true, row taps recount checked rows and adjust the contextual menu instead of opening
     * the message.
     */
    private boolean inLongClickMode;
    private static ArrayList<MyMessage> messages;


    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;

    private static ArrayList<ConvRowItem> convRowItems;


    /**
     * This holds the first visible position from the previous scroll event and is used to detect
     * upward scrolling.
     */
    private int lastVisibleItem;
    private Menu menuContextActionItems;

    private static MyRunnable runnable;

    /**
     * This is true while the sticky note shows a note reopened from a tapped row, not a newly set
     * one.
     */
    private boolean displayOldStickyNote;
    ViewGroup _root;
    RelativeLayout stickyNote;
    private int normalHt;

    private CustomToolbar secondScreenToolBar;

    /**
     * This is toggled by booking bar taps. While false, the conversation list is visible.
     */
    private boolean isBookingSectionExpanded;

    /**
     * This is set by a long press on the send button.
     */
    private boolean sendBtnInLongClick;

    /**
     * This wires every list, toolbar, sticky-note, booking and input listener. lstConvList,
     * convViewAdapter's owner and secondScreenToolBar must already be assigned, and the content
     * view set, because views are looked up by id here.
     */
    private void attachAllEventsOnLoad() {
         lstConvList.setOnScrollListener(new AbsListView.OnScrollListener() {

             @Override
             public void onScrollStateChanged(AbsListView listView, int scrollState) {
                 // Scroll events can arrive before the adapter is assigned.
                 if (convViewAdapter == null) {
                     return;
                 }
                 // The scroll state sets the adapter's idle and fling flags together, and the two
                 // are never both true.
                 switch (scrollState) {
                     case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                         convViewAdapter.isIdle = true;
                         convViewAdapter.isFling = false;
                         break;
                     }
                     case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                         convViewAdapter.isIdle = false;
                         convViewAdapter.isFling = false;
                         break;
                     }
                     case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                         convViewAdapter.isIdle = false;
                         convViewAdapter.isFling = true;
                         break;
                     }
                 }
             }

             @Override
             public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                  int totalItemCount) {

                 try {
                     // A scroll counts as upward only when the first visible position drops below
                     // the last one seen. For example, moving from 3 to 0 gives true, while
                     // staying at 0 gives false, so resting at the top does not trigger repeated
                     // loads.
                     final boolean shouldLoadNext = firstVisibleItem < lastVisibleItem;
                     // This is updated before any check, so the next scroll event always compares
                     // against this one, even when no load starts.
                     lastVisibleItem = firstVisibleItem;

                     // While a load is flagged as in progress, further scroll events start no
                     // second load.
                     if (shouldLoadNext && !loadNextSetInProgress) {
                         // Older messages are requested only once the very first row is visible.
                         if (lastVisibleItem == 0) {
                             // More messages are loaded only while fewer are loaded than are held.
                             // For example, 50 loaded of 120 loads the next set, and 120 of 120
                             // loads nothing.
                             if (convRowItems != null && messages != null && totalMsgsLoaded < messages.size()) {
                                 loadNextSet();
                             }
                         }
                     }
                 } catch (Exception ignored) {
                 }
             }
         });

        lstConvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // The row is read before the mode check, because both single-tap handling and the
                // dialogs below use it.
                final ConvRowItem item = (ConvRowItem) convViewAdapter
                        .getItem(position);

                // Every tap hides the sticky note and clears the old-note flag, before single and
                // multi-choice handling split.
                SecondScreen.this.displayOldStickyNote = false;
                SecondScreen.this.stickyNote.setVisibility(View.GONE);

                try {
                    boolean isMultiChoice = inLongClickMode;
                    if (isMultiChoice) {
                        int checkedRows = 0;
                        // The checked-position array can hold entries whose value is false, so
                        // each value is tested rather than using the array size.
                        SparseBooleanArray allRows = lstConvList
                                .getCheckedItemPositions();
                        if (allRows != null) {
                            // Rows are counted only when the array has more than one entry. With
                            // one entry or none, checkedRows stays 0 and the actions stay visible.
                            // For example, {2:true, 5:false, 7:true} counts 2 and hides reply,
                            // forward and info.
                            if (allRows.size() > 1) {
                                int size = allRows.size();
                                for (int i = 0; i < size; i++) {
                                    boolean thisRow = allRows.valueAt(i);
                                    if (thisRow) {
                                        checkedRows++;
                                    }
                                }
                            }
                        }

                        final boolean canForward = checkedRows < 2;
                        final boolean hasReplyKey = canForward;
                        final boolean hasInfoKey = canForward;

                        // No menu exists until the contextual action mode has created one, so the
                        // item visibility is left alone until then.
                        if (menuContextActionItems != null) {
                            MenuItem item2 = menuContextActionItems
                                    .findItem(R.id.item_reply);
                            item2.setVisible(hasReplyKey);
                            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            item2 = menuContextActionItems
                                    .findItem(R.id.item_forward);
                            item2.setVisible(canForward);
                            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            item2 = menuContextActionItems.findItem(R.id.item_info);
                            item2.setVisible(hasInfoKey);
                            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                        }
                    } else { //Normal single click

                        // A single tap does nothing without a current contact. The group check
                        // below reads it too.
                        MyContact currentContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        					if (currentContact == null) {
        						return;
        					}
                            if (item.msgtype == 0 || item.msgtype == 125) {
                                // Tapping a received important message clears its mark. The row
                                // and icon change only when the database update reports at least
                                // one row changed.
                                if(item.isImportant && item.msgdirection == 0) {
                                    boolean unimportant = DbHelper.getDbHelperInstance().updateUserMessageStatus(item.messageid, null, 101, 0, currentContact.userName, false, -1L) > 0;
                                    if (unimportant) {
                                        item.isImportant = false;
                                        ((ImageView) view.findViewById(R.id.imp_msg)).setBackgroundResource(0);

                                        // The runnable is posted to the list rather than run here,
                                        // so it executes on the UI thread after this click handler
                                        // returns.
                                        runnable.runCategory = 1;
                                        lstConvList.post(runnable);
                                    }
                                }

                                //check if weburl meeting
                                final int linkBegins = item.message.indexOf("https://meet.jit.si");
                                if(linkBegins > -1) {
                                    // Lines are split on both \n and \r\n.
                                    String[] array = item.message.split("\\r?\\n");
                                    String theLastRow = "";

                                    int len = array.length;
                                    for (int ii = 0; ii < len; ii++) {
                                        theLastRow = array[ii];
                                        // Only the first line containing the link is used, because
                                        // the loop breaks after it.
                                        final int ind = theLastRow.indexOf("https://meet.jit.si");

                                        if (ind > -1) {
                                            final int strLen = "https://meet.jit.si".length();
                                            if (ind + strLen > ind) {
                                                String confCode = theLastRow.substring(ind + strLen + 1);

                                                //join conf here
                                                joinConference(confCode);
                                            }

                                            break;
                                        }
                                    }
                                }
                                else if(item.message.contains("You are invited to the group") && item.message.contains("NWRef:")
                                        && item.msgdirection == 0){ //received msg
                                    final int refIndex = item.message.indexOf("NWRef:");
                                    if(refIndex > 0){
                                        final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
                                        final AlertDialog alertDialog = builder.create();

                                        builder.setTitle("Join group")
                                                .setMessage("Do you wish to join this group ?")
                                                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            alertDialog.dismiss();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    alertDialog.dismiss();
                                                    // The reference is the text after "NWRef:", which is
                                                    // 6 characters. For example, "... NWRef:XYZ" gives
                                                    // "XYZ".
                                                    final String refCode = item.message.substring(refIndex+6);
                                                    // The join call and the follow-up message run off
                                                    // the UI thread. Any exception there is swallowed.
                                                    new Thread(){

                                                        @Override
                                                        public void run() {
                                                            try{
                                                                final boolean isDone = Utils.joinGroupfromInvite(MessagesHelper.getMessageInstance().getMyUserName(), refCode);

                                                                if(isDone == true) {
                                                                    ShowToast("You have joined the group!");
                                                                }
                                                                else{
                                                                    ShowToast("Sorry, error while joining group. Check if you already joined and try again.");
                                                                }
                                                                // This runs whichever toast was shown.
                                                                sendJustJoinedMsgToGroup(refCode);
                                                            }
                                                            catch(Exception e){

                                                            }
                                                        }
                                                    }.start();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                        // A transparent window background leaves only the custom
                                        // dialog layout visible.
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        alertDialog.show();
                                    }
                                }
                            }
                            else if (item.msgtype == 93) { //sticky msg
                                // This message type shows its text in the sticky note panel.
                                final TextView txt = (TextView) stickyNote.findViewById(R.id.lblPostItNote);
                                txt.setText(item.message);

                                SecondScreen.this.stickyNote.setVisibility(View.VISIBLE);
                                // The note shown here comes from a tapped row. Marking it old
                                // means closing it hides it without removing the stored note.
                                SecondScreen.this.displayOldStickyNote = true;

                            }
							else if ((item.msgtype == 95 || item.msgtype == 96) && item.msgdirection == 0) { //route data
								//launch route activity
								final String routeMsg = item.message;

								final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
										SecondScreen.this);
								final AlertDialog alertDialog = builder.create();

								builder.setTitle("Open route")
										.setMessage("Save this route before opening ?")
										.setLeftButton(
												getResources().getString(R.string.btnActionNo),
												new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														alertDialog.dismiss();
														launchCheckRouteScreen(routeMsg);
													}
												}).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
													@Override
													public void onClick(View view) {
                                                        //save to db first
														alertDialog.dismiss();
                                                        try{
                                                            final Gson gson = new Gson();
                                                            // Yes saves the parsed route first and opens it only
                                                            // if the save returned a value. No opens it without
                                                            // saving.
                                                            Route route = gson.fromJson(routeMsg, Route.class);
                                                            final String saved = DbHelper
                                                                    .getDbHelperInstance()
                                                                    .saveRoute(route);
                                                            if (saved != null) {
                                                                // The saved value is split on "##" and the second
                                                                // part is shown. For example, "a##b" shows "b".
                                                                final String[] val = saved.split("##");
                                                                IEventsHandlerProgressInd
                                                                        .getEventHandlerInstance()
                                                                        .showToast("Route saved as "+val[1]);

                                                                launchCheckRouteScreen(routeMsg);
                                                            } else {
                                                                IEventsHandlerProgressInd
                                                                        .getEventHandlerInstance()
                                                                        .showToast("Sorry, could not save route");
                                                            }
                                                        }catch(Exception e){

                                                        }
													}
												});
								alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								alertDialog.show();
							} //route data
	                       else if (item.msgtype == 4){
	                          //find my friend activity
	                          String location = null;
	                    	  MyContact contact = null;

	                          // For contactType 1 the contact's own location is used. Otherwise
	                          // the location comes from the group sender's contact, and a missing
	                          // contact or location only shows a toast.
	                          if(currentContact.contactType == 1){
	                        	  //single contact location msg
	                        	  location = currentContact.myLocation;
	                        	  contact = currentContact;
	                          }
	                          else{
	                        	  //group message, find location of sender
	                        	  contact =  MessagesHelper.getMessageInstance().getContact(item.grpPingSenderUserName);
	                        	  if(contact != null) {
	                                  location = contact.myLocation;
	                              }
	                          }

	                          if(location != null){
	                              launchFindMyFriendScreen(contact, location);
	                          }
	                          else{
	                        	  IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not retrieve Location");
	                          }//else
	                       }
						   else if((item.msgtype == 105 || item.msgtype == 109)
						   		&& item.msgdirection == 0){
						   		//prescription
								try{
									// The order row is handed to OfferDetails through the
									// InterfaceHelper singleton, not the intent, so it must be set
									// before startActivity. The activity starts only when the
									// lookup returns a row.
									final Gson gson = new Gson();
									// Only received messages of these types are opened. The lookup
									// passes null as the user name.
									final Prescription pres = gson.fromJson(item.message, Prescription.class);
									if(pres != null){
										InterfaceHelper.getInstance().orderRowItem =
												DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(pres.orderID, null);
										if (InterfaceHelper.getInstance().orderRowItem != null) {
											final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
													OfferDetails.class);
											intent.putExtra("vby", 2);
											startActivity(intent);
										}
									}
								}
								catch (Exception ignored){
								}
						   }
							else if(item.msgtype == 107){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										// Across all offer types, when my own user name is passed
										// to the lookup, vby is 2. When the current contact's user
										// name is passed, vby is 1. Message direction picks which
										// one, and the mapping differs per type.
										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											}
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
									}
								}
								catch (Exception ex){
								}
							}
							else if(item.msgtype == 111){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											} //not null
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}//else
									} //not null
								}
								catch (Exception ex){
									ex.printStackTrace();
								}
							}
							else if(item.msgtype == 112){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
														OfferDetails.class);
												intent.putExtra("vby", 2);
												startActivity(intent);
											}
									} //not null
								}
								catch (Exception e){
								}
							}
							else if(item.msgtype == 113){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
									} //not null
								}
								catch (Exception ex){
								}
							}
							else if(item.msgtype == 115 || item.msgtype == 116){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}
									} //not null
								}
								catch (Exception ex){
								}
							}
                        // This check follows the type-specific branches rather than replacing
                        // them. A tap on a group row with pingStatus 41 or 39 also opens
                        // RecallStatus after any action above.
                        if(currentContact.contactType == 2){
                            if (item.pingStatus == 41 || item.pingStatus == 39) {
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RecallStatus.class);
                                intent.putExtra("grpun", item.user_name);
                                intent.putExtra("msgid", item.msgIdFromOrigin);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

		// Toolbar and sticky-note label taps go to this activity's onClick.
		secondScreenToolBar.setOnClickListener(this);

		_root = (ViewGroup)findViewById(R.id.root_view_second_screen);
        stickyNote = (RelativeLayout) findViewById(R.id.lytPostItNote);
        displayOldStickyNote = false;
		normalHt = stickyNote.getHeight();
		final View imgViewClose = stickyNote.findViewById(R.id.imgCloseView);
		imgViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
				final AlertDialog alertDialog = builder.create();

				builder.setTitle("Remove note")
						.setMessage("Remove this sticky Note ?")
						.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alertDialog.dismiss();
								try {
									stickyNote.setVisibility(View.GONE);
                                    // The stored note is removed only when the note on screen was
                                    // not reopened from a row.
                                    if(!displayOldStickyNote) {
                                        removeStickyNote(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                                    }
                                    displayOldStickyNote = false;
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
						}).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alertDialog.dismiss();
							}
						});
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.show();
			}
		});

        stickyNote.findViewById(R.id.lblPostItNote).setOnClickListener(this);

        //booking option on tap
        final View lytBookingOptionPlaceHolder = findViewById(R.id.lytBookingOptionPlaceHolder);

        final View bookingBar = findViewById(R.id.bookingbar);
        bookingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When expanding, the list is hidden at once and the placeholder fades in over 1.5
                // s. It becomes visible only when the animation starts.
                if(!isBookingSectionExpanded) {
                    lstConvList.setVisibility(View.INVISIBLE);
                    lytBookingOptionPlaceHolder.animate()
                            .alpha(1.0f)
                            .setDuration(1500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    lytBookingOptionPlaceHolder.setVisibility(View.VISIBLE);
                                }
                            });
                    //change image to collapse
                    final ImageView imv = (ImageView) bookingBar.findViewById(R.id.imgExpandSectionEnquiries);
                    imv.setImageResource(R.drawable.collapse_section_v2);
                    isBookingSectionExpanded = true;
                }
                else {
                    // When collapsing, the list comes back at once, but the placeholder is set to
                    // GONE only when its fade-out ends, so the fade stays visible.
                    lytBookingOptionPlaceHolder.animate()
                            .alpha(0.0f)
                            .setDuration(1500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lytBookingOptionPlaceHolder.setVisibility(View.GONE);
                                }
                            });
                    lstConvList.setVisibility(View.VISIBLE);
                    //change image to expand
                    final ImageView imv = (ImageView) bookingBar.findViewById(R.id.imgExpandSectionEnquiries);
                    imv.setImageResource(R.drawable.expand_section_v2);
                    isBookingSectionExpanded = false;
                }
            }
        });

        final ImageView img = (ImageView) bookingBar.findViewById(R.id.imv_booking_section);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
                final AlertDialog alertDialog = builder.create();

                builder.setTitle("Close ?")
                        .setMessage("Close Booking module ?")
                        .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                try {
                                    // Closing the module hides both the bar and the placeholder,
                                    // restores the list and resets the expanded flag, whatever
                                    // state it was in.
                                    bookingBar.setVisibility(View.GONE);
                                    lytBookingOptionPlaceHolder.setVisibility(View.GONE);
                                    lstConvList.setVisibility(View.VISIBLE);
                                    isBookingSectionExpanded = false;
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();
            }
        });

        setEmoticonEvents();

        final ImageView impMsg = (ImageView) findViewById(R.id.impMsg);
        impMsg.setOnClickListener(this);

        final ImageView cameraButton = (ImageView) findViewById(R.id.launch_camera);
        cameraButton.setOnClickListener(this);

        final ImageView imgAttach = (ImageView) findViewById(R.id.imgAttach);
        imgAttach.setOnClickListener(this);

        final ImageView mSendButton = (ImageView) findViewById(R.id.Send);
        mSendButton.setOnClickListener(this);
        mSendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The flag is set before recording starts, so it is already true when the
                // following click arrives.
                sendBtnInLongClick = true;
                startAudioRecording();
                // Returning false leaves the press unconsumed, so the send button's click listener
                // also runs on release.
                return false;
            }
        });
     }

}
