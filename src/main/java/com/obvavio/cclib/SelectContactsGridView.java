/*
 * Shows contacts in a two-column grid with a search box, lets the user pick contacts, and then
 * acts on the pick according to the integer passed under the "src" extra: sending or forwarding a
 * message, creating a group or adding members to one, or handing a call over for transfer or
 * conference. onCreate copies the intent extras into fields, chooses the contact list and binds
 * the adapter to filteredRowItems, which each search rebuilds from allContacts. The submit menu
 * item routes through submit() to createGroup (on a worker thread after a confirmation dialog),
 * callAction or sendPing. Group and call actions read the isCheck/isLocked flags on the rows of
 * allContacts, while sendPing reads the map the adapter last reported to selectionChanged. In
 * add-member mode the GetParticipants task must finish and fill groupChatRoom before submit will
 * proceed.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.obvavio.cclib.adapter.SelectContactsGridViewAdapter;
import com.obvavio.cclib.model.Attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The adapter reports selection changes back through ISelectionChanged, which keeps the toolbar
 * subtitle and hmSelItems current.
 */
public class SelectContactsGridView extends AppCompatActivity implements IEventsProgressInd, SelectContactsGridViewAdapter.ISelectionChanged
{
	/**
	 * Values read from the INVOKE_SRC_TAG extra; submit sends NEWPING, FORWARD and any value it
	 * does not list down the sendPing path.
	 */
	public static final int INVOKE_NEWPING		= 1;
	public static final int INVOKE_CREATEGRP	= 2;
	public static final int INVOKE_FORWARD		= 3;
	public static final int INVOKE_CALLTRANSFER	= 4;
	public static final int INVOKE_CALLCONF		= 5;
	public static final String INVOKE_SRC_TAG	= "src";

	/**
	 * Extra keys read only in the message branch of onCreate, that is, when the source is neither
	 * group creation nor call transfer/conference.
	 */
	public static final String NEW_PING_TEXT = "newpingtxt";
	public static final String ISIMP = "isimp";
	public static final String MSGTYPE = "filetype";
	public static final String FILEPATH = "filepath";

	/**
	 * Values of the "invokemode" extra, always compared ignoring case.
	 */
	public static final String INVOKE_CREATE_GRP = "creategrp";
	public static final String INVOKE_ADD_MEMBER = "addmember";

	/**
	 * allContacts holds the full list chosen in onCreate; filteredRowItems is the list the adapter
	 * shows, cleared and refilled from allContacts on each search change.
	 */
	private ArrayList<RowItem> allContacts, filteredRowItems;
	private SelectContactsGridViewAdapter contactAdapter;

	private int invocationSrc = -1;
	private boolean pingInfoAvl = false;
	private String msgBody = null;
	private int msgType = -1;
	private String filePath = null;
	private boolean isImportant = false;
	private String postedBy = null;
	private Date postedAt = null;
	private byte[] profilePicByteArray = null;

	/**
	 * Status message built by createGroup; the pending-message thread reads this field after
	 * createGroup has moved on.
	 */
	private MyMessage newMessage = null;

	private RecyclerView recyclerView;
	private SearchView searchView;
	private CustomToolbar toolbar;

	/**
	 * Last selection map reported by the adapter, keyed by contact; it stays null until the first
	 * callback, and only sendPing reads it.
	 */
	private HashMap<String, Boolean> hmSelItems;

	/**
	 * Filled by GetParticipants in add-member mode; until then submit only shows a wait message.
	 */
	private GroupChatRoom groupChatRoom = null;
	private String groupName = null;
	private String invokeMode = null;

	/**
	 * Guard so that a second createGroup call while one is running returns at once; it is cleared
	 * on the normal path and in the catch block.
	 */
	private boolean isCreationUnderProgress = false;
	private ProgressBar creationProgressInd = null;


	/**
	 * Counts only entries whose value is Boolean.TRUE, so false or null entries are skipped; for
	 * {a:true, b:false, c:true} the subtitle reads "2 Contacts selected", and an empty map gives
	 * "0 Contacts selected".
	 */
	@Override
	public void selectionChanged(HashMap<String, Boolean> hmItems)
	{
		if (toolbar != null) {
			int selCount = 0;
			for (Boolean isSel : hmItems.values())
				if (Boolean.TRUE.equals(isSel))
					selCount++;
			if (selCount == 1)
				toolbar.setSubtitle("1 Contact selected");
			else
				toolbar.setSubtitle(selCount + " Contacts selected");
		}

		// Keeps the adapter's map object itself, so sendPing sees whatever state it holds at
		// submit time.
		hmSelItems = hmItems;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any exception during setup is swallowed, leaving the activity with whatever views were
		// already set up.
		try {
			Utils.setThemeMm(SelectContactsGridView.this, "smokywhite", "NoActionBar");

			setContentView(R.layout.activity_select_contacts_gv);

			toolbar = (CustomToolbar) findViewById(R.id.toolbar);
			recyclerView = findViewById(R.id.contactList);

			setSupportActionBar(toolbar);
			toolbar.setTitle("Select Contacts");

			boolean isCheckBoxDisplayReq = false;

			Bundle extras = getIntent().getExtras();
			if(extras !=null) {
				invocationSrc = extras.getInt(INVOKE_SRC_TAG);
				// The group picture comes from the static Utils.profilePicByteArray, not from the
				// intent; onBackPressed and createGroup clear that static.
				if(invocationSrc == INVOKE_CREATEGRP) {
					groupName = extras.getString("groupname");
					profilePicByteArray = Utils.profilePicByteArray;

					invokeMode = extras.getString("invokemode");
					// In add-member mode the existing room is fetched in the background so that
					// current members can be shown checked and locked.
					if (invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER))
						new GetParticipants().execute();
				}
				else if(invocationSrc == INVOKE_CALLTRANSFER || invocationSrc == INVOKE_CALLCONF){
					// Call transfer / conference needs no message details
				}
				else {
					msgBody = extras.getString(NEW_PING_TEXT);
					isImportant = extras.getBoolean(ISIMP);

					postedBy = extras.getString("by");

					String strPostedAt = extras.getString("at");
					// A missing or empty "at" value leaves postedAt null; otherwise it is parsed
					// with the same pattern sendPing later uses to format it.
					postedAt = ((strPostedAt == null) || (strPostedAt.isEmpty())) ? null : Utils.StringToDateTime(strPostedAt, "dd-MM-yyyy HH-mm-ss");

					msgType = extras.getInt(MSGTYPE);
					filePath = extras.getString(FILEPATH);

					// True when the text is non-empty, or when the type is image, video or file
					// and a path is present; for example, an empty body with MSG_TYPE_IMAGE and
					// path "a.jpg" still gives true.
					if (((msgBody != null) && (msgBody.length() > 0)) || (((msgType == MyMessage.MSG_TYPE_IMAGE) ||
							(msgType == MyMessage.MSG_TYPE_VIDEO) ||
							(msgType == MyMessage.MSG_TYPE_FILE)) &&
							(filePath != null)))
						pingInfoAvl = true;
				}
			}

			// Message sources load getContacts(0); group and call sources load getContacts(1);
			// checkboxes are turned off only for call transfer and conference.
			switch(invocationSrc) {
				case INVOKE_NEWPING:
				case INVOKE_FORWARD:
					allContacts = MessagesHelper.getMessageInstance().getContacts(0);
					isCheckBoxDisplayReq = true;
					break;

				case INVOKE_CREATEGRP:
					allContacts = MessagesHelper.getMessageInstance().getContacts(1);
					isCheckBoxDisplayReq = true;
					break;

				case INVOKE_CALLTRANSFER:
				case INVOKE_CALLCONF:
					allContacts = MessagesHelper.getMessageInstance().getContacts(1);
					break;

				default:
					isCheckBoxDisplayReq = true;
					break;
			}

			// A separate list lets a search clear the displayed rows without touching allContacts;
			// the adapter keeps this same list object.
			filteredRowItems = new ArrayList<RowItem>();
			filteredRowItems.addAll(allContacts);

			contactAdapter = new SelectContactsGridViewAdapter(this, filteredRowItems, isCheckBoxDisplayReq);
			contactAdapter.sortByName();

			// Two contacts per grid row.
			GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
			recyclerView.setAdapter(contactAdapter);
			recyclerView.setLayoutManager(mLayoutManager);

			contactAdapter.notifyDataSetChanged();
		}
		catch(Exception e) {
		}

	}

	public void onBackPressed() {
		// Clears the static picture so that a later group flow does not pick up a stale image.
		Utils.profilePicByteArray = null;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.select_contacts_action_items, menu);

		// Wires the search action view; typing filters the grid and submitting restores the full
		// list.
		final MenuItem myActionMenuItem = menu.findItem( R.id.searchtextcontacts);
		searchView = (SearchView) myActionMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				// On submit the search box is collapsed and all rows come back, so a query never
				// stays applied after submission.
				if( ! searchView.isIconified())
					searchView.setIconified(true);

				myActionMenuItem.collapseActionView();

				resetRows();

				return false;
			}
			@Override
			public boolean onQueryTextChange(String s)
			{
				// Each keystroke re-filters; the text is lowercased before matching.
				showSearchResults(s.toLowerCase());
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try {
			// Only the submit item is handled, exceptions are swallowed, and the method always
			// reports the event as consumed.
			final int mnuId = item.getItemId();
			if (mnuId == R.id.submit) {
				submit();
			}
		}
		catch(Exception e) {
		}

		return true;
	}

	/**
	 * Filters allContacts into a temporary list, then refills filteredRowItems in place so the
	 * adapter's reference stays valid; the refresh is posted to the RecyclerView's queue.
	 */
	private void showSearchResults(String searchText)
	{
		List<RowItem> searchResultList = new ArrayList<>();

		for(RowItem row : allContacts)
		{
			if(isMatched(row, searchText))
				searchResultList.add(row);
		}

		filteredRowItems.clear();
		filteredRowItems.addAll(searchResultList);
		contactAdapter.sortByName();

		recyclerView.post(new Runnable()
		{
			@Override
			public void run() {
				contactAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * member_name is lowercased before the test, but user_name and phoneNumber are compared as
	 * stored; for example, search "lee" matches member_name "Anna Lee", and "98" matches phone
	 * "9876". An empty query matches any row with a non-null field, because indexOf("") is 0.
	 */
	private boolean isMatched(RowItem row, String searchText)
	{
		boolean ret = false;
		try {
			if ((row.user_name != null && row.user_name.indexOf(searchText) > -1)
					|| (row.member_name != null && row.member_name.toLowerCase().indexOf(searchText) > -1)
					|| ((row.phoneNumber != null) && (row.phoneNumber.indexOf(searchText) > -1)))
				ret = true;
		}
		catch(Exception e) {
		}

		return ret;
	}

	/**
	 * Restores every contact to the displayed list, keeping the same list object the adapter
	 * holds.
	 */
	private void resetRows()
	{
		filteredRowItems.clear();
		filteredRowItems.addAll(allContacts);
		contactAdapter.sortByName();

		recyclerView.post(new Runnable()
		{
			@Override
			public void run() {
				contactAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Loads the room details off the UI thread; onPostExecute runs on the UI thread and then locks
	 * the existing members.
	 */
	private class GetParticipants extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			groupChatRoom = XMPPConnHelper.getXmppConnInstance().getGroupChatRoomDetails(groupName);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);

			markAlreadyAddedMembers();
		}

	}

	/**
	 * Returns without change if the fetch gave no room. Admins are added to the member list so
	 * that both are checked and locked, which createGroup then skips.
	 */
	private void markAlreadyAddedMembers()
	{
		if (groupChatRoom == null)
			return;

		List<GroupMember> members = groupChatRoom.getMembers();
		members.addAll(groupChatRoom.getAdmins());

		for(RowItem row : allContacts) {
			for(GroupMember groupMember : members) {
				// Matching ignores case. The first matching member marks the row checked and
				// locked. Rows hidden by an active search are visited too.
				if(row.user_name.equalsIgnoreCase(groupMember.getUserName())) {
					row.isCheck = true;
					row.isLocked = true;
					break;
				}
					
			}
		}
		
		recyclerView.post(new Runnable()
		{
			@Override
			public void run() {
				contactAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Routes the submit action by source: group creation or add-member goes through a confirmation
	 * dialog, call sources go to callAction, and every other source goes to sendPing.
	 */
	private void submit()
	{
		if(invocationSrc == INVOKE_CREATEGRP) {
			if (invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER)) {
				// groupChatRoom is still null until GetParticipants completes, so the user is
				// asked to wait instead of proceeding.
				if (groupChatRoom == null) {
					final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
					eventHandler.showToast("Please wait while group details are retrieved");
				} else {
					final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SelectContactsGridView.this);
					final AlertDialog alertDialog = builder.create();

					builder.setTitle("Add members").setMessage("Add selected members ?")
							.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
									// createGroup does network and database work, so it runs on a
									// new thread and posts view changes back with runOnUiThread.
									new Thread() {
										@Override
										public void run() {
											try {
												createGroup();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}.start();
								}
							})
							.setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});

					alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alertDialog.show();
				}
			}
			else {
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SelectContactsGridView.this);
				final AlertDialog alertDialog = builder.create();
						
				builder.setTitle("Create Group").setMessage("Go ahead and create this group ?")
						.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								new Thread() {
									@Override
									public void run() {
										try {
											createGroup();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						})
						.setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
						
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.show();
			}
		} else if((invocationSrc == INVOKE_CALLTRANSFER) || (invocationSrc == INVOKE_CALLCONF)) {
			callAction();
		}
		else {
			sendPing();
		}
	}

	/**
	 * Runs on a worker thread. It collects checked, unlocked rows, creates the room or updates the
	 * existing one, invites the new members, stores a status message, and then navigates or shows
	 * an error toast.
	 */
	private void createGroup()
	{
		StringBuilder sbMembers = new StringBuilder();
		if(isCreationUnderProgress)
			return;

		try {
			List<String> selContactArr = new ArrayList<String>();
			// All contacts are scanned, so rows hidden by an active search are still included.
			// Locked rows are existing members and are skipped.
			int rowItemsSize = allContacts.size();
			for (int i = 0; i < rowItemsSize; i++) {
				RowItem rowItem = allContacts.get(i);
				// Locked rows are members who were already in the group, so only newly checked
				// contacts are sent.
				if (rowItem.isCheck && !rowItem.isLocked)
					selContactArr.add(rowItem.user_name);
			}

			int selContactsSize = selContactArr.size();
			// Returns before the flag is set, so there is no progress indicator to hide.
			if (selContactsSize < 1) {
				final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
				eventHandler.showToast("Select a member");
				return;
			}

			Date todayDate = Utils.getCurrentDateTime();
			isCreationUnderProgress = true;

			creationProgressInd = (ProgressBar) findViewById(R.id.progresscircle);
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					creationProgressInd.setVisibility(View.VISIBLE);
				}
			});

			boolean groupCreatedSuccessfully = false;
			boolean membersAddedSuccessfully = false;
			MyContact newGrpContact = null;
			ArrayList<GroupMember> groupMembers = null;
			String groupUserName = null;

			if(invokeMode.equalsIgnoreCase(INVOKE_CREATE_GRP)) {
				// The room id is the last five characters of the device IMEI followed by the
				// current milliseconds; an IMEI ending "12345" with millis 5000 gives "123455000".
				String uniqueUserId = Utils.getDeviceIMEI().substring(Utils.getDeviceIMEI().length()-5) + System.currentTimeMillis();

				Drawable grpPic = null;
				boolean isProfilePicAvl = false;
				// The static copy is cleared here, but the field keeps the bytes for
				// updateProfilePic after the room exists.
				if(profilePicByteArray != null) {
					grpPic = ImageHelper.byteToDrawable(profilePicByteArray);
					Utils.profilePicByteArray = null;
					isProfilePicAvl = true;
				}

				newGrpContact = new MyContact(uniqueUserId, groupName, null, 2, isProfilePicAvl ? 1 : 0, grpPic,
						MessagesHelper.getMessageInstance().getMyUserName(), null, null, null);
				newGrpContact.creationDate = todayDate;

				groupUserName = uniqueUserId;
				groupMembers = new ArrayList<GroupMember>();
			} else {
				// In add-member mode the groupname extra serves as the room id, and the contact is
				// the profile currently open.
				groupUserName = groupName;
				newGrpContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
				groupMembers = new ArrayList<GroupMember>();
			}

			// groupMembers is attached to the contact, while newMembers, holding the same objects,
			// is used for the room update and the invitations.
			ArrayList<GroupMember> newMembers = new ArrayList<GroupMember>();
			for (String reciever : selContactArr)
			{
				GroupMember member = new GroupMember();
				member.setGroupName(groupUserName);
				member.setUserName(reciever);
				member.setjFullID(reciever + "@chat.example");
				member.status = 2;
				groupMembers.add(member);
				newMembers.add(member);

				// Builds "a,b," here; the trailing comma is cut off later.
				sbMembers.append(reciever + ",");
			}

			newGrpContact.groupMember = groupMembers;

				if(invokeMode.equalsIgnoreCase(INVOKE_CREATE_GRP)) {
					// This local shadows the groupChatRoom field.
					GroupChatRoom groupChatRoom = new GroupChatRoom();
					groupChatRoom.setId(groupUserName);
					groupChatRoom.setDisplayName(groupName);
					groupChatRoom.setDesc(groupName);
					groupChatRoom.setPersistent(true);
					groupChatRoom.setPublic(true);
					groupChatRoom.setMembers(groupMembers);

					GroupMember admin = new GroupMember();
					admin.setUserName(MessagesHelper.getMessageInstance().getMyUserName());
					admin.setjFullID(MessagesHelper.getMessageInstance().getMyUserName() + "@chat.example");
					admin.setGroupName(groupUserName);
					admin.status = 2;

					List<GroupMember> adminList = new ArrayList<GroupMember>();
					adminList.add(admin);
					groupChatRoom.setAdmins(adminList);

					// The picture upload, the local contact insert and the topic subscription
					// happen only after createRoom succeeds; success needs both createRoom and
					// addContact to return true.
					if (XMPPConnHelper.getXmppConnInstance().createRoom(groupChatRoom)) {
						if (profilePicByteArray != null)
							updateProfilePic(groupUserName);

						if (MessagesHelper.getMessageInstance().addContact(newGrpContact)) {
							// Add to firebase subscription topics
							try {
								// A failed topic subscription is ignored and does not affect
								// success.
								FirebaseMessaging.getInstance().subscribeToTopic(newGrpContact.userName);
							} catch (Exception e) {
							}

							groupCreatedSuccessfully = true;
						}
					}
				} else if (invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER)) {
					// The fetched room is reduced to the new members with no admins before
					// updateRoom is called.
					groupChatRoom.getMembers().clear();
					groupChatRoom.getMembers().addAll(newMembers);
					groupChatRoom.getAdmins().clear();

					if (XMPPConnHelper.getXmppConnInstance().updateRoom(groupChatRoom))
						groupCreatedSuccessfully = true;
				}

				// In either mode, invitations go out only after the room step succeeded.
				if((invokeMode.equalsIgnoreCase(INVOKE_CREATE_GRP)) && (groupCreatedSuccessfully) ||
						(invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER)) && (groupCreatedSuccessfully)) {
					// Invite the members
					if (XMPPConnHelper.getXmppConnInstance().inviteUsers(groupUserName, newMembers))
						membersAddedSuccessfully = true;
				}

				if (membersAddedSuccessfully) {
					// Removes the trailing comma: "a,b," becomes "a,b".
					String messageBody = sbMembers.substring(0, sbMembers.length() - 1);

					newMessage = new MyMessage(-1, groupUserName, null, 1, messageBody,
							null, MyMessage.MSG_TYPE_GRP_CREATED, MessagesHelper.getMessageInstance().getMyUserName(), null,
							postedBy, postedAt, -1, -1,
							null, null, null, -1, null,
							1, todayDate, false, MyMessage.MSG_TYPE_STATUS_OUTBOX, false, true);

					// Add-member sends a user-added message instead, and flags it as coming from a
					// new user when the group has no chat row yet.
					if(invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER)) {
						newMessage.setMsgType(MyMessage.MSG_TYPE_USR_ADDED);
						newMessage.setIsFromNewUser(!MessagesHelper.getMessageInstance().isChatRowContact(groupUserName));
					}

					// The copy gets the readable text for local storage and display, while
					// newMessage keeps the comma-separated user names and is the message queued
					// for sending.
					MyMessage cmsg = newMessage.copy();

					String members = XMPPConnHelper.getXmppConnInstance().getContactNames(sbMembers.substring(0, sbMembers.length() - 1));

					// Picks singular or plural by whether the user-name list contains a comma:
					// "a,b" gives "... are added to this group" and "a" gives "... is added to
					// this group".
					messageBody = messageBody.contains(",") ? members + " are added to this group" : members + " is added to this group";

					cmsg.setMessageBody(messageBody);
					long messageId = DbHelper.getDbHelperInstance().insertDataInUserMessages(cmsg);
					// The chat row update, the local event and the send happen only when the
					// insert returns a positive id, which is also copied onto both messages.
					if (messageId > 0) {
						newMessage.setMessageID(messageId);
						cmsg.setMessageID(messageId);

						// An existing chat row is updated in place; otherwise a new row is added
						// with the same values.
						RowItem chatRow = MessagesHelper.getMessageInstance().getChatRow(groupUserName);
						if (chatRow != null) {
							chatRow.setMessageID(newMessage.getMessageID());
							chatRow.setMsgDirection(newMessage.getMsgDirection());
							chatRow.setLastMsg(messageBody);
							chatRow.setLastMsgDate(newMessage.getMessageDateTime());
							chatRow.setPingStatus(newMessage.getPingStatus());
							chatRow.setBoldDisplay(false);
						}
						else
							MessagesHelper.getMessageInstance().addChatRow(groupUserName, newMessage.messageID, newMessage.msgType,
									messageBody, newMessage.getMessageDateTime(),
									newMessage.msgdirection, newMessage.pingStatus);

						final EventsHandler eventHandler = EventsHandler.getEventHandlerInstance();
						eventHandler.invokeTextMessageIncomingEvent(cmsg, newMessage.getMessageUserName());

						// The message is queued as pending and a send of pending messages is
						// started on another thread.
						new Thread() {
							public void run() {
								try {
									final PendingMessage pendingMessage = new PendingMessage();
									pendingMessage.setMessage(newMessage);
									pendingMessage.setContactType(2);
									pendingMessage.setPingStatus(MyMessage.MSG_TYPE_STATUS_OUTBOX);
									MessagesHelper.getMessageInstance().addPendingMsg(pendingMessage);

									XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 24);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}

				// Cleared before navigation, so a failed attempt can be retried.
				isCreationUnderProgress = false;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try {
							creationProgressInd.setVisibility(View.GONE);
						}
						catch(Exception e) {
						}
					}
				});

				// Create mode opens the main chat screen on room success; add-member mode opens
				// the group profile only when the invitations succeeded.
				if(invokeMode.equalsIgnoreCase(INVOKE_CREATE_GRP)) {
					if (groupCreatedSuccessfully)
						launchMainChatScreen();
					else {
						final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
						eventHandler.showToast("Error while attempting to create the group, please try again");
					}
				} else if(invokeMode.equalsIgnoreCase(INVOKE_ADD_MEMBER)) {
					if (membersAddedSuccessfully)
						launchGroupProfileScreen(newGrpContact);
					else {
						final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
						eventHandler.showToast("Error while attempting to add the members, please try again");
					}
				}
			}
			catch(Exception e) {
				// Any failure resets the flag and hides the indicator; the null check covers a
				// failure before the progress bar was found.
				isCreationUnderProgress = false;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (creationProgressInd != null)
							creationProgressInd.setVisibility(View.GONE);
					}
				});
				final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
				eventHandler.showToast("Error while attempting to update the group, please try again");
			}
		}

	/**
	 * Uses the first checked row in allContacts and finishes the activity; any later checked rows
	 * are ignored.
	 */
	private void callAction()
	{
		// All contacts are scanned, so a row hidden by an active search still counts.
		int rowItemsSize = allContacts.size();
		boolean isContactSelected = false;

		for (int i = 0; i < rowItemsSize; i++) {
			RowItem rowItem = allContacts.get(i);
			if (rowItem.isCheck) {
				isContactSelected = true;
				MessagesHelper.getMessageInstance().transferCall(rowItem.user_name, invocationSrc);
				finish();
				break;
			}
		}

		if(!isContactSelected)
			ShowToast("Please select a Contact");
	}

	/**
	 * Takes the selection from hmSelItems rather than from the row flags, sends on a worker
	 * thread, then opens the main chat screen and finishes.
	 */
	private void sendPing()
	{
		try {
			final List<String> listOfContacts = new ArrayList<>();

			if (hmSelItems != null) {
				Set<HashMap.Entry<String, Boolean>> set = hmSelItems.entrySet();
				for (HashMap.Entry<String, Boolean> entry : set) {
					if (entry.getValue()) {
						listOfContacts.add(entry.getKey());
					}
				}
			}

			if (listOfContacts.size() > 0) {
				ProgressBarShow();
				new Thread() {
					public void run() {
						try {
							int numContacts = listOfContacts.size();

							// For non-file types, the route and pharma types keep their own type,
							// and every other type is sent as plain text.
							if (!((msgType == MyMessage.MSG_TYPE_IMAGE) || (msgType == MyMessage.MSG_TYPE_VIDEO) || (msgType == MyMessage.MSG_TYPE_FILE))) {
								if ((msgType == MyMessage.MSG_TYPE_ROUTE) || (msgType == MyMessage.MSG_TYPE_ROUTE_CUSTOM) ||
										(msgType == MyMessage.MSG_TYPE_PHARMA_OFFER) || (msgType == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT) ||
										(msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT) || (msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM) || (msgType == MyMessage.MSG_TYPE_PHARMA_ORD_RATING)) {
									for (int i = 0; i < numContacts; i++) {
										MessagesHelper.getMessageInstance().sendPing(null, listOfContacts.get(i), msgBody, msgType, isImportant, postedBy, postedAt,
												-1, -1, null, null, null, -1);
									}
								} else {
									for (int i = 0; i < numContacts; i++) {
										MessagesHelper.getMessageInstance().sendPing(null, listOfContacts.get(i), msgBody, MyMessage.MSG_TYPE_TEXT, isImportant, postedBy, postedAt,
												-1, -1, null, null, null, -1);
									}
								}
							} else {
								// The path can hold parts separated by ":::"; image and video use
								// the first part and file uses the whole string, so "a.jpg:::b"
								// gives "a.jpg".
								String[] splitParts = filePath.split(":::");
								List<Attachment> attachments = new ArrayList<Attachment>();

								for (int i = 0; i < numContacts; i++) {
									String path = ((msgType == MyMessage.MSG_TYPE_IMAGE || msgType == MyMessage.MSG_TYPE_VIDEO) ? splitParts[0] : filePath);
									Attachment attachment = new Attachment(listOfContacts.get(i), path, msgType, postedBy, (postedBy == null) ? "" :
											Utils.DateTimeToString(postedAt, "dd-MM-yyyy HH-mm-ss"), true);
									attachments.add(attachment);
								}

								Intent serviceIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
								serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								// All attachments go to the service in one intent, as a JSON array
								// under "tosend".
								serviceIntent.putExtra("tosend", new Gson().toJson(attachments));

								XMPPConnHelper.getXmppConnInstance().appContext.startService(serviceIntent);
							}

							// Runs after either branch, from the worker thread.
							Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
							startActivity(i);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			else {
				final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
				eventHandler.showToast("Please select a Contact");
			}
		}
		catch(Exception e) {
		}
	}

	private void launchMainChatScreen()
	{
		try {
			Intent chatscreenIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
			startActivity(chatscreenIntent);
			finish();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the current contact profile before the launch so that the target screen reads this
	 * group.
	 */
	private void launchGroupProfileScreen(MyContact newGrpContact)
	{
		try {
			MessagesHelper.getMessageInstance().setCurrentContactProfile(newGrpContact);

			Intent chatscreenIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, GroupProfileScreen.class);
			startActivity(chatscreenIntent);
			finish();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the picture as Base64 on its own thread; fewer than one updated row produces a retry
	 * toast.
	 */
	private void updateProfilePic(final String grpUserName)
	{
		new Thread() {
			public void run() {
				try {
					String encodedImageString = Base64.encodeToString(profilePicByteArray, Base64.DEFAULT);
					int numRowsUpdated = Utils.updateGroupProfilePic(grpUserName, encodedImageString);
					if (numRowsUpdated < 1) {
						final IEventsHandlerProgressInd eventHandler = IEventsHandlerProgressInd.getEventHandlerInstance();
						eventHandler.showToast("Profile picture not saved, please try again");
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Finds the progress bar each time and posts to the UI thread, so it can be called from a
	 * worker thread.
	 */
	public void ProgressBarShow()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progresscircle);
					if (progressbar != null)
						progressbar.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Same lookup as ProgressBarShow, but hides the bar.
	 */
	public void ProgressBarHide()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progresscircle);
					if (progressbar != null)
						progressbar.setVisibility(View.GONE);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
		});
	}

	@Override
	public void ShowToast(String msgBody)
	{
	}
}
