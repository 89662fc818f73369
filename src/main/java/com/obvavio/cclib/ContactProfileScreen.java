/*
 * Shows one contact's profile (name, phone, email and picture) taken from the shared
 * current-contact object in MessagesHelper, and lets the user edit their own name, email and
 * picture. onCreate decides whether the profile is the user's own. For another contact whose
 * online info is older than Utils.AMONLINE_VALIDITY, it first refreshes the profile in the
 * GetUserProfile task and then loads the views; otherwise it loads them at once. Worker threads
 * never touch views directly: they post MyRunnable jobs to the UI thread, and results pass through
 * fields such as the static profilePicDrawable. Each permission request code passed to
 * Utils.askForPermissions is matched by a case in onRequestPermissionsResult, which resumes the
 * action that asked for it.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Activity that also acts as listener for the app's event interfaces; only BlockStatusChanged and
 * ShowToast do any work, and it registers for them only between onResume and onPause.
 */
public class ContactProfileScreen extends AppCompatActivity implements Events, IEventsProgressInd, IEventsUser,IEventsAttachments, View.OnClickListener
{
	/**
	 * Custom toolbar that also hosts the progress indicator toggled by the PROGBARSHOW and
	 * PROGBARHIDE jobs in MyRunnable.
	 */
	private CustomToolbar 			ContactProfileActionBar = null;
	private MyRunnable 				runnable = null;
	/**
	 * Key listener taken from the name field in loadProfileData for the user's own profile;
	 * setTextEditMode puts it back when editing starts and removes it to make a field read-only.
	 */
	private KeyListener 			onKeyListener = null;
	/**
	 * Null until onCreateOptionsMenu runs, so every later title update checks it first.
	 */
	private Menu 					menuActionItems = null;
	/**
	 * Text shown as the phone number, either the real number or the "<Protected>" placeholder;
	 * makeACall and permission case 1236 build the tel: URI from it.
	 */
	private String  				phoneNum = null;
	/**
	 * Email text shown on screen; sendEmail builds the mailto: URI from it.
	 */
	private String 					emailID = null;
	private ImageCompressed 		imgCompressed = null;
	/**
	 * Original field backgrounds, saved before setTextEditMode clears them so that edit mode can
	 * restore the underline.
	 */
	private Drawable 				origEditTextBgName = null;
	private Drawable 				origEditTextBgEmailID = null;
	/**
	 * Request code for the camera capture; onActivityResult compares against it.
	 */
	private static final int   		CAMERA_REQUEST = 1439;
	private boolean					selfProfile = false;
	/**
	 * Set to true only by the edit icon; it gates the save prompt on back, gallery picking,
	 * long-press removal, and whether taps dial or send mail.
	 */
	private boolean					editMode = false;
	/**
	 * True after a long press in edit mode shows the remove icon; the next tap on the picture
	 * cancels it instead of opening anything.
	 */
	private boolean					profilePicDeleteInitiated = false;
	private boolean 				profileChanged = false;
	/**
	 * Set when a new picture is shown or the picture is removed; onBackPressed saves the picture
	 * only when this is true.
	 */
	private boolean 				profilePicChanged = false;
	/**
	 * Together with shareLocWithUser, remembers a find-me request across the location permission
	 * prompt so that case 1237 can finish it.
	 */
	private boolean 				isInitiatedFindMe = false;
	private String					shareLocWithUser = null;
	/**
	 * Capture target file and its FileProvider URI, both set by startCamera and read back in
	 * onActivityResult.
	 */
	private File 					profilePicFile = null;
	/**
	 * Static, so the picture is shared across instances of this screen; worker threads write it,
	 * then SETPROFILEPIC shows it and SaveProfilePicChanges uploads it, and null stands for a
	 * removed picture.
	 */
	private static Drawable 		profilePicDrawable = null;
	private Uri 					uriProfilePic = null;
	private static final int		CAMERA_PERMISSION_CODE = 5948;


	/**
	 * Applies the background theme before inflating the layout, decides own versus other profile,
	 * then either loads the views or starts a refresh from the server. It also wires click
	 * handlers and may show the first-run hint bubble. Any exception is only printed, which can
	 * leave the screen partly set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			Context appContext;

			// The shared connection helper's appContext is used throughout this class for
			// preferences, permissions and intents, so it is filled in here if nothing has set it
			// yet.
			if (XMPPConnHelper.getXmppConnInstance().appContext == null)
				XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();

			appContext = XMPPConnHelper.getXmppConnInstance().appContext;

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
			// Background image preference read with a default of "none" and passed to
			// Utils.setThemeMm; the theme has to be applied before setContentView for the inflated
			// views to use it.
			String bgImage = p.getString("profilecreenbgimagepref", "none");
			Utils.setThemeMm(this, bgImage, "NoActionBar");

			setContentView(R.layout.profile_individual);
			ContactProfileActionBar = findViewById(R.id.toolbar);
			setSupportActionBar(ContactProfileActionBar);
			ContactProfileActionBar.setOnBackPressed(this);

			runnable = new MyRunnable();

			if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
			{
				boolean loadData = true;

				// Usernames are compared ignoring case, so "Bob" and "bob" both count as the
				// user's own profile.
				if (MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
					selfProfile = true;
				else
				{
					selfProfile = false;

					// Staleness test: a lastAmOnlineRecd of 0, meaning nothing received yet, gives
					// a difference equal to the current time, so the profile is always refetched.
					if (System.currentTimeMillis() - MessagesHelper.getMessageInstance().getCurrentContactProfile().lastAmOnlineRecd > Utils.AMONLINE_VALIDITY)
					{
						ProgressBarShow();
						IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Fetching Profile from server...");
						DbHelper.getDbHelperInstance().updateContactStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, false, 0);
						// The views are loaded in GetUserProfile.onPostExecute only on success; if
						// it fails, this screen stays without data.
						new GetUserProfile(MessagesHelper.getMessageInstance().getCurrentContactProfile(), false, 0).execute();
						loadData = false;
					}
				}

				if (loadData)
				{
					ProgressBarHide();
					loadProfileData();
				}

			}

			// Click handlers are wired here in every case; GetUserProfile wires them again after a
			// server refresh.
			setOnClickEvents();

			showBubble();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Event registration here is paired with unregistration in onPause, so toasts and block
		// changes reach this screen only while it is in the foreground.
		MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
		IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(this, "BlockStatusChanged");
		IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
		Utils.setUserStatusAsOnline();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
		// Records the time the app left the foreground as a formatted string with milliseconds and
		// zone offset.
		Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
		IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(this, "BlockStatusChanged");
		IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
	}

	/**
	 * In edit mode, asks whether to save before leaving. Yes starts the background saves and
	 * leaves at once without waiting for them; No leaves without saving.
	 */
	@Override
	public void onBackPressed()
	{
		if (editMode)
		{
			CustomAlertDialogBuilder customBuilder = new CustomAlertDialogBuilder(this);
			final AlertDialog alertDialog = customBuilder.create();
			customBuilder.setTitle("Save").setMessage("Do you wish to save any changes ?").setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try
					{
						alertDialog.dismiss();

						// Name and email are saved through updateProfile in a background task;
						// nothing on this screen waits for its result.
						new SaveProfileChanges().execute();

						// The flag is cleared before the upload starts, so a second Yes cannot
						// queue a second upload for the same change.
						if (profilePicChanged)
						{
							profilePicChanged = false;
							new SaveProfilePicChanges().execute();
						}

						ContactProfileScreen.super.onBackPressed();
					}
					catch (Exception ex)
					{
					}
				}
			}).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					ContactProfileScreen.super.onBackPressed();
				}
			});
			// A transparent window background, so only the custom dialog layout is drawn.
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			alertDialog.show();
		}
		else
			super.onBackPressed();
	}


	/**
	 * Sets item visibility and titles from the current contact. Groups lose block, find-me and
	 * recharge-credit. The user's own profile loses block, IP call, find-me and sticky note. Other
	 * contacts get block and sticky note, and their titles follow the block and find-me state.
	 * Items not touched keep what the menu resource gives them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			getMenuInflater().inflate(R.menu.ind_profile_action_items, menu);
			// Kept so that block and unblock titles can be changed later from MyRunnable and
			// BlockStatusChanged.
			menuActionItems = menu;

			MenuItem findMeItem = menu.findItem(R.id.indProfileScrfindMe);
			MenuItem stickyNoteItem = menu.findItem(R.id.indProfileSendStickyNote);
			MenuItem rechargeItem = menu.findItem(R.id.indProfileRecharge);
			MenuItem rechargeCreditItem = menu.findItem(R.id.indProfileCheckRechCredit);
			MenuItem blockItem = menu.findItem(R.id.indProfileScrBlockcontact);
			MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

			// With no current contact, the menu is shown exactly as inflated.
			if (contactProfile != null)
			{
				// contact type 2: group
				if (contactProfile.contactType == MyContactServerVer.CONTACT_GROUP)
				{
					if (blockItem != null)
					{
						blockItem.setVisible(false);
						blockItem.setEnabled(false);
					}

					if (findMeItem != null)
					{
						findMeItem.setVisible(false);
						findMeItem.setEnabled(false);
					}

					if (rechargeCreditItem != null)
					{
						rechargeCreditItem.setVisible(false);
						rechargeCreditItem.setEnabled(false);
					}
				}
				else
				{
					if (contactProfile.userName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
					{
						if (blockItem != null)
						{
							blockItem.setVisible(false);
							blockItem.setEnabled(false);
						}

						MenuItem makeIpCallMnuItem = menu.findItem(R.id.indProfileScrMakeIpCall);
						makeIpCallMnuItem.setEnabled(false);
						makeIpCallMnuItem.setVisible(false);

						// Disable Find Me option for Self Profile
						if (findMeItem != null)
						{
							findMeItem.setVisible(false);
							findMeItem.setEnabled(false);
						}

						// Recharge credit is only ever made visible here, for the user's own
						// number when recharge is enabled for its country; otherwise it keeps its
						// inflated state.
						if (rechargeCreditItem != null)
						{
							if (contactProfile.phone != null && Country.isRechargeEnabled(contactProfile.phone))
							{
								rechargeCreditItem.setVisible(true);
								rechargeCreditItem.setEnabled(true);
							}
						}

						if (stickyNoteItem != null)
						{
							stickyNoteItem.setVisible(false);
							stickyNoteItem.setEnabled(false);
						}
					}
					else
					{
						if (findMeItem != null)
						{
							// Shows "stop" only when a find-me session is running and its
							// recipient is this contact; sharing with user A while viewing user B
							// shows "find me".
							if (GoogleMapUtils.findMe)
							{
								if (contactProfile.userName.equalsIgnoreCase(GoogleMapUtils.findMeRecipient))
									findMeItem.setTitle(R.string.action_stopfind);
								else
									findMeItem.setTitle(R.string.action_findme);
							}
							else
								findMeItem.setTitle(R.string.action_findme);
						}

						if (blockItem != null)
						{
							blockItem.setVisible(true);
							blockItem.setEnabled(true);
							if (contactProfile.isBlocked)
								blockItem.setTitle(R.string.action_unblock);
							else
								blockItem.setTitle(R.string.action_block);
						}

						if (rechargeCreditItem != null)
						{
							rechargeCreditItem.setVisible(false);
							rechargeCreditItem.setEnabled(false);
						}

						if (stickyNoteItem != null)
						{
							stickyNoteItem.setVisible(true);
							stickyNoteItem.setEnabled(true);
						}
					}

					// The recharge item applies to every non-group contact, including the user's
					// own profile, and depends only on the phone number.
					if (rechargeItem != null)
					{
						if (contactProfile.phone != null && Country.isRechargeEnabled(contactProfile.phone))
						{
							rechargeItem.setVisible(true);
							rechargeItem.setVisible(true);
						}
						else
						{
							rechargeItem.setVisible(false);
							rechargeItem.setVisible(false);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		// Exceptions are swallowed and true is still returned, so a partly configured menu is
		// shown rather than none.
		return true;
	}



	/**
	 * Routes each menu item to its action. Most actions read the current contact again and do
	 * nothing when it is null. Returns true for every item, including ones it does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			int id = item.getItemId();
			if (id == R.id.indProfileScrMakeIpCall)
			{
				makeIpCall();
			}
			else if (id == R.id.indProfileScrfindMe)
			{
				MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

				if (contactProfile != null)
				{
					boolean canInvoke = true;

					// Toggle: a running session is always stopped, then restarted for this contact
					// only if it was with someone else. Tapping on the session's own recipient
					// therefore just stops it.
					if (GoogleMapUtils.findMe)
					{
						Utils.stopSendingLocation();

						if (!contactProfile.userName.equalsIgnoreCase(GoogleMapUtils.findMeRecipient))
							Utils.startSendingLoc(contactProfile.userName);
					}
					else
					{
						// On Android M or later, the target is remembered before asking for
						// permission, because the request returns later in case 1237 of
						// onRequestPermissionsResult.
						if (Utils.isMMOrLater)
						{
							isInitiatedFindMe = true;
							shareLocWithUser = contactProfile.userName;
							String[] perms = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

							if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
							{
								canInvoke = false;
								Utils.askForPermissions(this, perms, 1237, getResources().getString(R.string.lbl_location_permissions));
							}
						}

						if (canInvoke)
						{
							// Permission was already held, so the pending flag is cleared and
							// sharing starts at once.
							isInitiatedFindMe = false;
							Utils.startSendingLoc(contactProfile.userName);
						}
					}
				}
			}
			else if (id == R.id.indProfileSetReminder)
			{
				MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

				if (contactProfile != null)
				{
					Intent scheduleAppt = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
					scheduleAppt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					scheduleAppt.putExtra("username", contactProfile.userName);
					startActivity(scheduleAppt);
				}
			}
			else if (id == R.id.indProfileSendStickyNote)
			{
				MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

				if (contactProfile != null)
				{
					Intent stickerPg = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendSticker.class);
					stickerPg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					stickerPg.putExtra("username", contactProfile.userName);
					// This activity is started through the application context rather than the
					// activity, which is why FLAG_ACTIVITY_NEW_TASK is set.
					XMPPConnHelper.getXmppConnInstance().appContext.startActivity(stickerPg);
				}
			}
			else if (id == R.id.indProfileRecharge)
			{
				MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

				if (contactProfile != null)
				{
					if (contactProfile.phone != null)
					{
						Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
						intent.putExtra("phonenumber", contactProfile.phone);
						String name = contactProfile.displayName;
						// For the user's own number, the name shown is "Me", and the stored
						// operator code is passed only when both it and its operator_code are
						// present.
						if (selfProfile)
						{
							name = "Me";
							if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode != null)
							{
								if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code != null)
									intent.putExtra("opcode", MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);
							}
						}

						intent.putExtra("name", name);
						startActivity(intent);
					}
				}
			}
			else if (id == R.id.indProfileCheckRechCredit)
			{
				getRechargeCredit();
			}
			else if (id == R.id.indProfileScrBlockcontact)
			{
				final StringBuffer dlgTitle = new StringBuffer();
				final StringBuffer dlgMsg = new StringBuffer();
				MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

				if (contactProfile != null)
				{
					// The dialog text offers the opposite of the current state, for example
					// "Unblock Ann ?" when Ann is blocked.
					if (contactProfile.isBlocked)
					{
						dlgTitle.append("Unblock " + contactProfile.displayName + " ?");
						dlgMsg.append("Unblock " + contactProfile.displayName + " ?");
					}
					else
					{
						dlgTitle.append("Block " + contactProfile.displayName + " ?");
						dlgMsg.append("Block " + contactProfile.displayName + " ?");
					}

					CustomAlertDialogBuilder customBuilder = new CustomAlertDialogBuilder(this);
					final AlertDialog alertDialog = customBuilder.create();
					customBuilder.setTitle(dlgTitle.toString()).setMessage(dlgMsg.toString()).setLeftButton(getResources().getString(R.string.btnActionNo),  new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					}).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();

							// blockContact runs off the UI thread; it reports through the global
							// toast handler and posts the menu title change back with
							// runOnUiThread.
							Thread userBlocker = new Thread() {
								@Override
								public void run() {
									blockContact();
								}
							};

							userBlocker.start();
						}
					});
					alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					alertDialog.show();
				}
			}
			else if (id == R.id.indProfileScrUsersettings)
			{
				Intent nextScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class);
				startActivity(nextScreen);
			}
		}
		catch (Exception ex)
		{
		}

		return true;
	}


	/**
	 * Handles results only when they are RESULT_OK, for the camera capture and for the gallery
	 * pick (request 1000). Each starts a worker thread that builds the picture and then posts
	 * SETPROFILEPIC, which shows it and hides the progress bar. super is always called last.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == CAMERA_REQUEST)
			{
				try
				{
					ProgressBarShow();

					Thread cropImage = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								// Runs on the worker thread; the picture is built from the
								// returned intent, the capture URI and the file path that
								// startCamera prepared.
								profilePicDrawable = Utils.getDrawableFromCamera(ContactProfileScreen.this, data, uriProfilePic, profilePicFile.getAbsolutePath());

								if (profilePicDrawable == null)
								{
									ShowToast("Could not set picture, please try again");
									ProgressBarHide();
								}
								else
								{
									MyRunnable setPic = new MyRunnable();
									setPic.runCategory = MyRunnable.SETPROFILEPIC;
									new Handler(Looper.getMainLooper()).post(setPic);
								}
							}
							catch (Exception ex)
							{
								// On an exception only the progress bar is hidden; the user gets
								// no message.
								ProgressBarHide();
							}
						}
					};

					cropImage.start();
				}
				catch (Exception ex)
				{
				}
			}
			else if (requestCode == 1000)
			{
				try
				{
					if (data != null)
					{
						// Index 0 is parsed as a URI and index 2 as a long; a non-numeric index 2
						// throws inside the worker and only hides the progress bar.
						final String[] imageAttr = Utils.getMediaFilePathFromUri(data.getData());

						if (imageAttr != null)
						{
							ProgressBarShow();

							Thread cropMediaImage = new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										imgCompressed = Utils.CompressImageApi29(Uri.parse(imageAttr[0]), Long.valueOf(imageAttr[2]), true, ImageCompressed.IMGTYPE_PROFILEPIC, 100);

										profilePicDrawable = new BitmapDrawable(getResources(), imgCompressed.img);
										MyRunnable setPic = new MyRunnable();
										setPic.runCategory = MyRunnable.SETPROFILEPIC;
										new Handler(Looper.getMainLooper()).post(setPic);
									}
									catch (Exception e) {
										ProgressBarHide();
									}
								}
							};

							cropMediaImage.start();
						}
					}
				}
				catch (Exception ex)
				{

				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Places an IP call to the current contact. On Android M or later without microphone
	 * permission, it asks first with code 1239, and that case of onRequestPermissionsResult places
	 * the call after the grant.
	 */
	private void makeIpCall()
	{
		boolean makeCall = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] perms = {"android.permission.RECORD_AUDIO"};

			if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
			{
				makeCall = false;
				Utils.askForPermissions(this, perms, 1239,getResources().getString(R.string.lbl_call_permissions));
			}
		}

		if (makeCall)
		{
			MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

			if (contactProfile != null)
				MessagesHelper.getMessageInstance().MakeIpCall(contactProfile.userName, true);
		}
	}


	/**
	 * Resumes the action that asked for each permission: 1236 dials, 1237 starts or toggles
	 * location sharing, 1239 sets up SIP and makes the IP call, and CAMERA_PERMISSION_CODE opens
	 * the camera. Other codes go to super. An empty results array, which Android delivers when a
	 * request is interrupted, makes the cases that read index 0 throw, and the outer catch
	 * swallows it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		try
		{
			switch (requestCode)
			{
				case 1236:
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						try
						{
							Intent call = new Intent(Intent.ACTION_CALL);
							call.setData(Uri.parse("tel:" + phoneNum));
							startActivity(call);
						}
						catch (SecurityException ex)
						{
							ex.printStackTrace();
						}
					}
					break;
				}
				case 1237:
				{
					// Both location permissions must be granted; with only one result nothing
					// happens.
					if (grantResults.length > 1)
					{
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
						{
							// Acts only when the request came from the find-me menu item, then
							// applies the same stop-and-restart toggle as onOptionsItemSelected.
							if (isInitiatedFindMe && (shareLocWithUser != null))
							{
								if (!GoogleMapUtils.findMe)
									Utils.startSendingLoc(shareLocWithUser);
								else
								{
									Utils.stopSendingLocation();
									if (!shareLocWithUser.equalsIgnoreCase(GoogleMapUtils.findMeRecipient))
										Utils.startSendingLoc(shareLocWithUser);
								}

								shareLocWithUser = null;
							}
						}
					}
					break;
				}
				case 1239:
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						try
						{
							// SIP is set up first because it could not be set up without the
							// microphone permission; the time of this setup is stored under
							// "ipchk".
							MessagesHelper.getMessageInstance().instantiateSIP();

							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
							SharedPreferences.Editor spEditor = sp.edit();
							spEditor.putLong("ipchk", System.currentTimeMillis());
							spEditor.apply();

							try
							{
								// This callback runs on the main thread, so the half-second pause
								// before placing the call blocks the UI for that time.
								Thread.sleep(500L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();

							if (contactProfile != null)
								MessagesHelper.getMessageInstance().MakeIpCall(contactProfile.userName,true);
						}
						catch (Exception ex)
						{

						}
					}
					break;
				}
				case CAMERA_PERMISSION_CODE:
					// Granted only when there is at least one result and every result is granted:
					// {GRANTED, DENIED} gives false, and an empty array gives false.
					boolean camGranted = grantResults.length > 0;
					for (int result : grantResults)
						camGranted &= result == PackageManager.PERMISSION_GRANTED;
					if (camGranted)
						startCamera();
					else
						ShowToast("Enable permission to use camera and then take picture");
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		catch (Exception ex)
		{
		}
	}


	/**
	 * Wires the camera icon, tap and long-press on the picture, the remove icon (own profile
	 * only), and for other contacts with a phone number, the call icon and number text. It hides
	 * the remove icon. For other contacts it reads the current contact without a null check.
	 */
	private void setOnClickEvents()
	{
		ImageView cameraView = findViewById(R.id.launch_camera);
		cameraView.setOnClickListener(this);

		final ImageView remProfilePic = findViewById(R.id.remove_profilepic);
		ImageView profilePic = findViewById(R.id.profile_pic);
		profilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A tap has three outcomes: it cancels a pending removal, picks a gallery image in
				// edit mode (request 1000), or views the full picture otherwise.
				if (!profilePicDeleteInitiated)
				{
					if (editMode)
					{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);

						startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1000);
					}
					else
					{
						boolean viewPic = true;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							// Code 1234 has no case in onRequestPermissionsResult, so after
							// granting, the user has to tap the picture again to view it.
							String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

							if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
							{
								viewPic = false;
								Utils.askForPermissions(ContactProfileScreen.this, perms, 1234, getResources().getString(R.string.lbl_write_disk_permissions));
							}
						}

						if (viewPic)
						{
							if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
							{
								byte[] profilePicBytes = MessagesHelper.getMessageInstance().getCurrentContactProfile().getProfilePic();
								Utils.showPicture(profilePicBytes, "NuWay/ProfilePics");
							}
						}
					}
				}
				else
				{
					profilePicDeleteInitiated = false;
					remProfilePic.setVisibility(View.GONE);
				}
			}
		});

		profilePic.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Long press arms removal only in edit mode; it always returns true so that a
				// plain click does not follow.
				if (editMode)
				{
					profilePicDeleteInitiated = true;
					remProfilePic.setVisibility(View.VISIBLE);
				}

				return true;
			}
		});


		if (selfProfile)
		{
			remProfilePic.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if (editMode)
						{
							((ImageView) findViewById(R.id.profile_pic)).setImageResource(R.drawable.profile_picture_new);
							// A null drawable marks removal; SaveProfilePicChanges passes it as is
							// to Utils.updateProfilePic on save.
							profilePicDrawable = null;
							profilePicChanged = true;
							remProfilePic.setVisibility(View.GONE);
							((ImageView) findViewById(R.id.launch_camera)).setVisibility(View.VISIBLE);
						}
					}
					catch (Exception ex)
					{
					}
				}
			});
		}

		remProfilePic.setVisibility(View.GONE);

		// The number becomes tappable only for other contacts whose phone is known; the user's own
		// number and the placeholder stay inert.
		if (!selfProfile)
		{
			if (MessagesHelper.getMessageInstance().getCurrentContactProfile().phone != null)
			{
				ImageView imgViewCall = findViewById(R.id.ic_call);
				imgViewCall.setOnClickListener(this);
				TextView tvPhoneNum = findViewById(R.id.phonenumber);
				tvPhoneNum.setOnClickListener(this);
			}
		}

	}

	/**
	 * Shows the one-time hint bubble over the title area while Constants.showBubbleProfileScrLoad
	 * is set.
	 */
	private void showBubble()
	{
		if (!Constants.showBubbleProfileScrLoad)
			return;

		int bubbleBgColor;
		int bubblePriText;
		int bubbleSecText;

		// On Android M and later, colours come from the theme-aware overload with no theme; older
		// versions use the single-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			bubbleBgColor = getResources().getColor(R.color.bubblebg,null);
			bubblePriText = getResources().getColor(R.color.bubblepritext,null);
			bubbleSecText = getResources().getColor(R.color.bubblesectext,null);
		}
		else
		{
			bubbleBgColor = getResources().getColor(R.color.bubblebg);
			bubblePriText = getResources().getColor(R.color.bubblepritext);
			bubbleSecText = getResources().getColor(R.color.bubblesectext);
		}

		new MaterialTapTargetPrompt.Builder(this)
				.setTarget(findViewById(R.id.lytTitle))
				.setPrimaryText("Mobile number privacy")
				.setSecondaryText("Use this NuWay ID, keep number private")
				.setFocalColour(0)
				.setBackgroundColour(bubbleBgColor)
				.setPrimaryTextColour(bubblePriText)
				.setSecondaryTextColour(bubbleSecText)
				.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
				.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
				.setAutoDismiss(true)
				.setAutoFinish(true)
				.setCaptureTouchEventOutsidePrompt(true)

				.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
					@Override
					public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
						// On state 8 or 4 the prompt is closed, and the flags are cleared both in
						// preferences and in Constants. This stops it from showing again in this
						// or later runs.
						if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED)
						{
							prompt.dismiss();
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
							SharedPreferences.Editor spEditor=sp.edit();
							spEditor.putBoolean("showbubind", false);
							spEditor.putBoolean("keyft", false);
							spEditor.apply();
							Constants.showBubbleProfileScrLoad = false;
						}
					}
				})
				.show();
	}



	/**
	 * Fills the title, picture, name, phone and email from the current contact, which the callers
	 * have already checked for null. It leaves both text fields read-only. For the user's own
	 * profile, it also shows the edit icon.
	 */
	private void loadProfileData()
	{
		MyContact contactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();
		ContactProfileActionBar.setTitle(contactProfile.userName);

		ImageView profilePic = findViewById(R.id.profile_pic);

		// With no stored picture, the default image from the layout stays.
		if (contactProfile.profile_pic != null)
			profilePic.setImageDrawable(contactProfile.profile_pic);

		EditText etMemberName = findViewById(R.id.member_name);
		etMemberName.setText(contactProfile.displayName);

		if (selfProfile)
		{
			// The key listener has to be captured before setTextEditMode below sets it to null, or
			// edit mode would have nothing to restore.
			onKeyListener = etMemberName.getKeyListener();
			final View editProfile = findViewById(R.id.imgEditProfile);
			editProfile.setVisibility(View.VISIBLE);
			editProfile.setOnClickListener(this);
		}

		// Likewise, the background is saved before setTextEditMode clears it with resource 0.
		origEditTextBgName = etMemberName.getBackground();
		setTextEditMode(etMemberName, false, origEditTextBgName);

		if (contactProfile.phone != null)
			phoneNum = contactProfile.phone;
		else
			phoneNum = "<Protected>";

		TextView tvPh = findViewById(R.id.phonenumber);
		tvPh.setText(phoneNum);


		EditText emailIDText = findViewById(R.id.emailID);
		origEditTextBgEmailID = emailIDText.getBackground();

		// The placeholder is used only for another contact with a null or blank email, for example
		// "  "; for the user's own profile, an empty email is shown as it is, so that it can be
		// filled in.
		if ((contactProfile.email == null || contactProfile.email.trim().isEmpty()) && !selfProfile)
			emailID = "<Protected>";
		else
		{
			// A real address, or the user's own profile, makes the email field tappable so that
			// sendEmail can open a mail app.
			emailID = contactProfile.email;
			profilePic.setOnClickListener(this);
			emailIDText.setOnClickListener(this);
		}

		emailIDText.setText(emailID);

		setTextEditMode(emailIDText, false, origEditTextBgEmailID);
	}

	/**
	 * Makes both fields editable with their saved backgrounds and shows the camera icon when the
	 * profile has no picture yet.
	 */
	private void startEditMode()
	{
		setTextEditMode(findViewById(R.id.member_name), true, origEditTextBgName);
		setTextEditMode(findViewById(R.id.emailID), true, origEditTextBgEmailID);

		if (MessagesHelper.getMessageInstance().getCurrentContactProfile().profile_pic == null)
			((ImageView) findViewById(R.id.launch_camera)).setVisibility(View.VISIBLE);
	}

	/**
	 * Enabled, cursor, background and key listener are switched together; a null key listener with
	 * no background makes the field look and act like plain text.
	 */
	private void setTextEditMode(EditText editText, boolean setEdit, Drawable origBackground)
	{
		editText.setEnabled(setEdit);
		editText.setCursorVisible(setEdit);

		if (setEdit)
		{
			editText.setBackground(origBackground);
			editText.setKeyListener(onKeyListener);
		}
		else
		{
			editText.setBackgroundResource(0);
			editText.setKeyListener(null);
		}
	}

	/**
	 * Compares the typed name and email with the user's own profile. If anything changed, it sends
	 * the new profile to the server and, after that succeeds, writes it to the local database.
	 * Returns true only when the server update succeeds and exactly one database row is updated: a
	 * server success with 0 rows gives false.
	 */
	private boolean updateProfile()
	{
		boolean bRetVal = false;

		try
		{
			// A new MyProfile is filled with copy, so the fields below are set on it before saving
			// rather than assigned directly.
			MyProfile myProfile = new MyProfile();
			myProfile.copy(MessagesHelper.getMessageInstance().getMyProfile());

			String strVal = ((TextView) findViewById(R.id.member_name)).getText().toString();
			// A change counts only when the stored or the typed value is non-empty. The name
			// comparison is case-sensitive, and the email comparison ignores case. A stored null
			// with a typed "" is no change.
			if ((myProfile.memberName != null && !myProfile.memberName.isEmpty()) || !strVal.isEmpty())
			{
				if (!strVal.equals(myProfile.memberName))
					profileChanged = true;
			}

			myProfile.memberName = strVal;

			strVal = ((TextView) findViewById(R.id.emailID)).getText().toString();
			if ((myProfile.email != null && !myProfile.email.isEmpty()) || !strVal.isEmpty())
			{
				if (!strVal.equalsIgnoreCase(myProfile.email))
					profileChanged = true;
			}

			myProfile.email = strVal;

			if (profileChanged)
			{
				if (XMPPConnHelper.getXmppConnInstance().updateUserProfile(myProfile, false, true, MyProfile.ACTION_PRIVACY_CHANGED))
				{
					if (1 == DbHelper.getDbHelperInstance().updateProfile(myProfile))
						bRetVal = true;
				}
			}
		}
		catch (Exception ex)
		{
		}

		return bRetVal;
	}

	private void makeACall()
	{
		try
		{
			// Tapping the number dials only outside edit mode.
			if (phoneNum != null && !editMode)
			{
				boolean canInvoke = true;

				if (Utils.isMMOrLater)
				{
					// On Android M or later, the call waits until CALL_PHONE is confirmed; without
					// it, code 1236 is requested and that case dials after the grant.
					canInvoke = false;
					String[] perms = {"android.permission.CALL_PHONE"};

					if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
						canInvoke = true;
					else
						Utils.askForPermissions(this, perms, 1236, getResources().getString(R.string.lbl_call_permissions));
				}

				if (canInvoke)
				{
					try
					{
						// ACTION_CALL dials directly without the dialer screen, which is why
						// CALL_PHONE is needed; a SecurityException is only printed.
						Intent call = new Intent(Intent.ACTION_CALL);
						call.setData(Uri.parse("tel:" + phoneNum));
						startActivity(call);
					}
					catch (SecurityException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	private void sendEmail()
	{
		try
		{
			// A missing mail app makes startActivity throw, and the catch swallows it silently.
			if (emailID != null)
			{
				Intent emailIntent = new Intent(Intent.ACTION_VIEW);
				emailIntent.setData(Uri.parse("mailto:" + emailID));
				startActivity(emailIntent);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Runs on a worker thread. It flips the server-side block state to the opposite of the
	 * contact's isBlocked flag and reports through the global toast handler. On success it posts a
	 * menu title change offering the reverse action: after unblocking, the item reads "block".
	 */
	private void blockContact()
	{
		if (MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked)
		{
			if (XMPPConnHelper.getXmppConnInstance().unBlockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName))
			{
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is unblocked");
				MyRunnable setTitle = new MyRunnable();
				setTitle.runCategory = MyRunnable.SETBLOCKMNUITEMTITLE;
				runOnUiThread(setTitle);
			}
			else
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");
		}
		else
		{
			if (XMPPConnHelper.getXmppConnInstance().blockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName))
			{
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is blocked");
				MyRunnable setTitle = new MyRunnable();
				setTitle.runCategory = MyRunnable.SETUNBLOCKMNUITEMTITLE;
				runOnUiThread(setTitle);
			}
			else
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
		}
	}

	/**
	 * Reacts to block changes for the contact on screen when the scope contains "PROF" or "ALL";
	 * for example, "ALL" matches and "CHAT" does not. It updates the shared contact's flag on the
	 * calling thread, then changes the menu title on the UI thread.
	 */
	@Override
	public void BlockStatusChanged(final String userName, final boolean isBlocked, String scope)
	{
		try
		{
			if (scope.indexOf("PROF") > -1 || scope.indexOf("ALL") > -1)
			{
				if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
				{
					if (MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase(userName))
					{
						MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked = isBlocked;

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								try
								{
									// The contact is checked again inside the posted job, because
									// the current profile can change between posting and running.
									if (menuActionItems != null)
									{
										MenuItem menuItem = menuActionItems.findItem(R.id.indProfileScrBlockcontact);

										if (menuItem != null)
										{
											if ((MessagesHelper.getMessageInstance().getCurrentContactProfile() != null))
											{
												if (MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase(userName))
												{
													if (isBlocked)
														menuItem.setTitle(R.string.action_unblock);
													else
														menuItem.setTitle(R.string.action_block);
												}
											}
										}
									}
								}
								catch (Exception ex)
								{
								}
							}
						});
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Handles the click targets wired to this activity: call icon and number dial, email sends
	 * mail outside edit mode, camera asks for storage and camera permission first on Android M or
	 * later, and the edit icon enters edit mode.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ic_call:
			case R.id.phonenumber:
				makeACall();
				break;
			case R.id.emailID:
				if (!editMode)
					sendEmail();
				break;
			case R.id.launch_camera:
				boolean startCamera = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

					if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
					{
						startCamera = false;
						Utils.askForPermissions(this, perms, CAMERA_PERMISSION_CODE, "Need your permission to access camera");
					}
				}
				if (startCamera)
					startCamera();
				break;
			case R.id.imgEditProfile:
				editMode = true;
				startEditMode();
				break;
		}
	}

	/**
	 * Prepares the capture file, named after the user's own username with .jpg so that each
	 * capture overwrites the last. It exposes the file through FileProvider, whose authority comes
	 * from a string resource, and asks the camera app to write there. onActivityResult reads the
	 * result back through profilePicFile and uriProfilePic.
	 */
	private void startCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File rootDir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/ProfilePics");

		// Parent folders are created on first use; mkdirs creates every missing level.
		if (!rootDir.exists())
			rootDir.mkdirs();

		profilePicFile = new File(rootDir.getAbsolutePath(), MessagesHelper.getMessageInstance().getMyUserName() + ".jpg");
		uriProfilePic = FileProvider.getUriForFile(ContactProfileScreen.this, getResources().getString(R.string.file_provider_authority), profilePicFile);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriProfilePic);
		startActivityForResult(intent, CAMERA_REQUEST);
	}


	/**
	 * Fetches the recharge credit on a worker thread and shows it in a ShowToolTip screen. An
	 * empty string means no credit, and "150" becomes "You have a recharge credit of Rs. 150". The
	 * progress bar is hidden before the text is checked.
	 */
	private void getRechargeCredit()
	{
		ProgressBarShow();
		Thread rechargeCredit = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String credit = Utils.getRechargeCredit();
					ProgressBarHide();
					String creditVal;
					if (credit.length() > 0)
						creditVal = "You have a recharge credit of Rs. " + credit;
					else
						creditVal = "You do not have a recharge credit yet";
					Intent freeText = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
					freeText.putExtra("freetext", creditVal);
					freeText.putExtra("justtxt", "y");
					startActivity(freeText);
				}
				catch (Exception ex)
				{

				}
			}
		};

		rechargeCredit.start();
	}


	/**
	 * Posts to the UI thread, so it can be called from worker threads and event callbacks alike.
	 */
	@Override
	public void ProgressBarShow() {
		MyRunnable progBar = new MyRunnable();
		progBar.runCategory = MyRunnable.PROGBARSHOW;
		runOnUiThread(progBar);
	}

	@Override
	public void ProgressBarHide() {
		MyRunnable progBar = new MyRunnable();
		progBar.runCategory = MyRunnable.PROGBARHIDE;
		runOnUiThread(progBar);
	}

	@Override
	public void ShowToast(String txt)
	{
		// A fresh MyRunnable is used so the toast text and the SHOWTOAST category travel together.
		// No other call can rewrite this runnable's category.
		MyRunnable showToast = new MyRunnable();
		showToast.runCategory = MyRunnable.SHOWTOAST;
		showToast.inputObj = txt;
		runOnUiThread(showToast);
	}

	/**
	 * Small UI-thread job whose action is picked by runCategory, with inputObj carrying a payload;
	 * it is used to move results from worker threads and events onto views. Its run method reads
	 * activity fields such as profilePicDrawable and menuActionItems at run time, not when the job
	 * is created.
	 */
	private class MyRunnable implements Runnable
	{
		/**
		 * The default 0 matches no case, so a job that is never given a category does nothing.
		 */
		public int runCategory = 0;
		public Object inputObj;
		public static final int LISTDATACHANGED = 1;
		public static final int SETPROFILEPIC = 2;
		public static final int PROGBARSHOW = 3;
		public static final int PROGBARHIDE = 4;
		public static final int SETBLOCKMNUITEMTITLE = 5;
		public static final int SETUNBLOCKMNUITEMTITLE = 6;
		public static final int SHOWTOAST = 7;

		public void run()
		{
			switch (runCategory)
			{
				case LISTDATACHANGED:
					break;
				case SETPROFILEPIC:
					((ImageView)findViewById(R.id.profile_pic)).setImageDrawable(profilePicDrawable);
					// Marks the picture as changed so that leaving edit mode through back uploads
					// it; the camera icon is then hidden because a picture exists.
					profilePicChanged = true;
					((ImageView)findViewById(R.id.launch_camera)).setVisibility(View.INVISIBLE);
					ProgressBarHide();
					break;
				case PROGBARSHOW:
					ContactProfileActionBar.showProgressBar();
					break;
				case PROGBARHIDE:
					ContactProfileActionBar.hideProgressBar();
					break;
				case SETBLOCKMNUITEMTITLE:
					if (menuActionItems != null)
					{
						MenuItem menuItem = menuActionItems.findItem(R.id.indProfileScrBlockcontact);

						if (menuItem != null)
							menuItem.setTitle(R.string.action_block);
					}
					break;
				case SETUNBLOCKMNUITEMTITLE:
					if (menuActionItems != null)
					{
						MenuItem menuItem = menuActionItems.findItem(R.id.indProfileScrBlockcontact);

						if (menuItem != null)
							menuItem.setTitle(R.string.action_unblock);
					}
					break;
				case SHOWTOAST:
					// inputObj must hold a String for this category, as ShowToast sets it.
					String msg = (String) inputObj;
					Utils.ShowToast(msg,Toast.LENGTH_SHORT);
					break;
			}
		}
	}

	/**
	 * Refreshes another contact's profile in the background with implementUserPrivacy, using the
	 * contact, phone-contact flag and last-changed time given to its constructor. On success it
	 * stamps lastAmOnlineRecd with the current time, so that reopening within the validity window
	 * skips the fetch. It then loads the views and wires the clicks.
	 */
	private class GetUserProfile extends AsyncTask<Void, Void, Boolean>
	{
		private MyContact contact = null;
		private boolean amPhoneContact = false;
		private long lastChanged = 0;

		private GetUserProfile(MyContact contact, boolean amPhoneContact, long lastChanged)
		{
			this.contact = contact;
			this.amPhoneContact = amPhoneContact;
			this.lastChanged = lastChanged;
		}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			return XMPPConnHelper.getXmppConnInstance().implementUserPrivacy(contact, amPhoneContact, lastChanged);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			// The progress bar that onCreate showed is hidden whether or not the fetch succeeded.
			ProgressBarHide();

			if (result)
			{
				long now = System.currentTimeMillis();

				if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
				{
					MessagesHelper.getMessageInstance().getCurrentContactProfile().lastAmOnlineRecd = now;
					loadProfileData();
					setOnClickEvents();
				}
			}
		}
	}

	/**
	 * Runs updateProfile off the UI thread; its result is not used.
	 */
	private class SaveProfileChanges extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... args)
		{
			return updateProfile();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads the current static drawable, where null means removal. A false result shows a retry
	 * toast through the global handler.
	 */
	private class SaveProfilePicChanges extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... args)
		{
			return Utils.updateProfilePic(profilePicDrawable);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (!result)
				IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Profile picture not saved, please try again");
		}
	}


	/**
	 * Callbacks required by the event interfaces that this screen has no use for.
	 */
	@Override
	public void FileReceived(MyMessage receivedMessage,String userName)
	{
	}

	@Override
	public void TextMessageReceived(MyMessage receivedMessage,String userName)
	{
	}

	@Override
	public void ChatRowChanged(MyMessage lastMessageRcd, String userName) {
	}

	@Override
	public void AttachmentDownloaded(String userName,long messageId, String fileUri, String fileSize)
	{
	}

	@Override
	public void DownloadCancelled(String userName, long msgId)
	{
	}

	@Override
	public void StatusChanged(String userName, long messageId, int msgDirection, int pingStatus, String targetScreens){
	}

	@Override
	public void UserOnlineStatusReceived(String from) {

	}

	@Override
	public void DataChanged(String userName, long messageId, String messageBody, int msgDirection, int pingStatus, String targetScreens)
	{
	}

	@Override
	public void ClearBadgeCount(String userName)
	{
	}

	@Override
	public void ProfilePicChanged(byte[] pic, int picId, String userName)
	{
	}

	@Override
	public void UserAction(String userName, String senderUserName, String senderPublicName, int msgType)
	{
	}

	@Override
	public void NetworkStatusChanged(int state)
	{
	}

	@Override
	public void RefreshView(String viewName)
	{
	}

	@Override
	public void ProfileChanged(MyContact userProfile) {
	}
}
