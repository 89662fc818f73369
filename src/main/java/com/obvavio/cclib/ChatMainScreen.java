/*
 * Shows the app's main list of conversations. getMainScreenInfo fills the shared rowItems list on
 * a background thread and hands it to a CustomAdapter. After that, the registered event callbacks
 * (incoming text and files, status, profile, block and badge changes) edit those rows and post a
 * MyRunnable to the UI thread so the list redraws. When started by a SEND or SEND_MULTIPLE intent,
 * the screen enters share mode: the list holds contacts with multi-select, and a floating button
 * sends the shared text or files to the checked rows before the normal list comes back. Around the
 * list sit a search with sender and date filters, a long-press context menu, a right-side drawer
 * menu and PIN prompts for locked chats. The static fields invokedToShare, rowItems,
 * allConversations and allContacts are read by callbacks on several threads and must be set by
 * getMainScreenInfo before those callbacks touch them.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.obvavio.cclib.adapter.CustomAdapter;
import com.obvavio.cclib.adapter.CustomMainScrMenuAdapter;
import com.obvavio.cclib.model.Attachment;
import com.obvavio.cclib.model.BizGroup;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Registers itself by event name with several event-handler singletons. TextMessageIncoming,
 * FileIncoming and StatusChanged are registered in launchChatMainScreen and removed in onDestroy.
 * The rest are registered in onResume and removed in onPause, so those callbacks reach this screen
 * only while it is in front.
 */
public class ChatMainScreen extends AppCompatActivity  implements View.OnClickListener, Animation.AnimationListener,
		                                                          CustomAdapter.EventsListener, PopupMenu.OnMenuItemClickListener,
                                                                  PopupMenu.OnDismissListener, Events, IEventsProgressInd,
		                                                          IEventsEnqResp, IEventsUser,IEventsAttachments, IEventsLocation  {

	/**
	 * Drawer menu ids. onMenuItemSelected compares them with the getMenuID value of the tapped
	 * MainScrMenuRowItem, and it also accepts an extra id, 99999, that flips the debug flag.
	 */
	public static final int MNU_ITEM_WRITE_PING = 1;
	public static final int MNU_ITEM_CREATE_GROUP = 2;
	public static final int MNU_ITEM_SHOW_MY_CONTACTS = 3;
	public static final int MNU_ITEM_SHOW_MY_POLLS = 4;
	public static final int MNU_ITEM_SHOW_MY_PROFILE = 5;
	public static final int MNU_ITEM_FIND_MY_FRIEND = 6;
	public static final int MNU_ITEM_SHOW_ROUTES = 7;
	public static final int MNU_ITEM_BACKUP_ALL_CONV = 8;
	public static final int MNU_ITEM_RESTORE_CONV = 9;
	public static final int MNU_ITEM_SETTINGS = 10;
	public static final int MNU_ITEM_SHOW_CALLS_LOG = 11;
	public static final int MNU_ITEM_SHOW_MY_REMINDERS = 12;
	public static final int MNU_ITEM_SET_MY_REMINDER = 13;
	public static final int MNU_ITEM_MY_RECHARGE = 14;
	public static final int MNU_ITEM_PYMT_SERVICES = 15;
	public static final int MNU_ITEM_SERVICE = 16;
	public static final int MNU_ITEM_START_CONF = 17;

	/**
	 * Key of a boolean intent extra. getMainScreenInfo reloads chat rows from the database only
	 * when boot-up has already succeeded and this extra is true.
	 */
	public static final String REFRESH_CHAT_ROWS_TAG = "refreshchatrows";
	/**
	 * Set to true just before leaving for a conversation, so onPause does not overwrite the stored
	 * last-screen name. onPause sets it back to false every time it runs.
	 */
	public static boolean openConversation;

	/**
	 * Request code of the backup-file picker opened by the restore menu item. onActivityResult
	 * restores conversations from the file picked under this code.
	 */
	private static final int PickFileId = 1002;
	/**
	 * Static, so it outlives a single instance of this screen. It is set from the intent at launch
	 * and in onNewIntent, and cleared by back, by the RESETDISPLAYMODE runnable and by
	 * refreshMainChatList when a row for a new user is added.
	 */
	private static boolean invokedToShare = false;
	/**
	 * Holds the parts of the share intent read at launch or in onNewIntent.
	 * setCallingIntentDetails, the send button and sendAttachments read it later, after the intent
	 * itself has been handled.
	 */
	private SharedIntent callingIntent = null;
	private Menu menuActionBar 		= null;
	/**
	 * Scratch list that updateSearchResults clears and refills on every query; getMainScreenInfo
	 * creates it, so a search before that point fails inside the method's catch.
	 */
	private List<RowItem> matchedRows;
	/**
	 * Full conversation rows from the last load. resetChatRows and short local searches read it to
	 * rebuild the list after a search narrowed rowItems.
	 */
	private static ArrayList<RowItem> allConversations;
	/**
	 * Contact rows loaded in share mode. Searches match against this list while invokedToShare is
	 * true.
	 */
	private static ArrayList<RowItem> allContacts;
	/**
	 * The list the adapter displays. Every edit to it is followed by an adapter notify posted to
	 * the UI thread; search, reset, delete and the event callbacks all work on this same instance.
	 */
	private static ArrayList<RowItem> rowItems;
    /**
     * Request code of the system ringtone picker. onActivityResult pairs its result with
     * userNameToSetTone and setToneForImpMsgs.
     */
    private static final int PICKNOTIFTONE = 1011;
	private ListView mainListView 		= null;


	private CustomToolbar mainChatToolBar = null;

	/**
	 * Toolbar badge with the enquiry-response counter. It is filled in processOnLoad, updated by
	 * EnqRespCountChanged, and opens MyEnquiries when tapped.
	 */
	private Badge svcRespCountBadge     = null;

	private CustomAdapter mainListViewAdapter = null;
	private MenuItem mnuSearch;
	private SearchView searchView;
	private String searchFilterSenderUserName;
	/**
	 * Search date range. Both values stay null until a date is picked, and lblClearDateFilter sets
	 * both back to null. They are passed with the sender filter to the database search.
	 */
	private Calendar searchFilterFromDate;
	private Calendar searchFilterToDate;
	/**
	 * Static, and created from the application context in attachOtherEvents. setFromDate and
	 * setToDate re-init it with a listener that writes the chosen day into the search filter.
	 */
	public static DatePicker datePicker;

	/**
	 * One shared MyRunnable that many callbacks reuse for list refreshes. Each caller sets
	 * runCategory just before posting it, so it carries whatever category was written last.
	 */
	private MyRunnable runnable = null;
	/**
	 * Message type of the shared content: -1 outside share mode, otherwise a MyMessage type set by
	 * setCallingIntentDetails. The send button resets it to -1 after sending.
	 */
	private int sendFileType = -1;
	/**
	 * The ringtone picker's result does not name the contact or the tone kind. These two fields
	 * carry both from the tone dialog to the PICKNOTIFTONE branch of onActivityResult.
	 */
	private String userNameToSetTone;
	private boolean setToneForImpMsgs = false;

	private DrawerLayout drawerLayout     = null;
	private View lytSearchFilterSection =  null;
	private ListView mDrawerList = null;
	private CustomMainScrMenuAdapter mMnuAdapter = null;
	/**
	 * Position of the last tapped drawer item, used to look up its MainScrMenuRowItem.
	 */
	private int currMenuPos = -1;
	private List<MainScrMenuRowItem> menuItems = null;
	/**
	 * List position of the last long-pressed row. The popup's onMenuItemClick receives only the
	 * menu item, so it reads the row from here.
	 */
	private int currSelListItem = -1;

	/**
	 * uri is the single stream (EXTRA_STREAM, or the intent data as a fallback), aUri the stream
	 * list of SEND_MULTIPLE, and clipData the source of shared plain text.
	 */
	private class SharedIntent {
		public String action;
		public String type;
		public Uri uri;
		public ArrayList<Uri> aUri;
		public ClipData clipData;
	}


	/**
	 * Before any other work, puts the application context into the connection helper when it has
	 * none, because nearly every later call reads its appContext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
			XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
		}
		launchChatMainScreen();
	}

	@Override
	protected void onDestroy() {

        // Removes the three registrations made in launchChatMainScreen; the ones added in onResume
        // are already removed by onPause.
        EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "TextMessageIncoming");
        IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(this, "FileIncoming");

        EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "StatusChanged");

		// the shared picker's listener would keep this screen; it is set again on each pick
		if (datePicker != null)
			datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), null);

		super.onDestroy();
	}

	/**
	 * Builds the screen in a fixed order. The theme name read from preferences ('default' becomes
	 * 'smokywhite') goes to Utils.setThemeMm before setContentView. The toolbar is needed before
	 * the title, subtitle and progress calls. Share state is read from the intent before setData
	 * decides between conversations and contacts. Any exception is logged and the screen is left
	 * as far as it got.
	 */
	private void launchChatMainScreen() {

		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
			String theme = pref.getString("mainscreenbgimagepref", "smokywhite");
			if (theme.equalsIgnoreCase("default")) {
				theme = "smokywhite";
			}

			Utils.setThemeMm(ChatMainScreen.this, theme, "NoActionBar");
            setContentView(R.layout.activity_main);

            mainChatToolBar	= (CustomToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mainChatToolBar);
            mainChatToolBar.setTitle(R.string.title_activity_chat_screen);

            // A non-null recipient name means a live location share is running, so the subtitle
            // shows who it is with.
            if (GoogleMapUtils.findMeRecipientName != null) {
                mainChatToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                mainChatToolBar.setSubTitle("with " + GoogleMapUtils.findMeRecipientName);
            }

            // These registrations last until onDestroy, so incoming messages and status updates
            // reach the list even while another screen is in front.
            EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "TextMessageIncoming");
            IEventsHandlerAttachments.getEventHandlerInstance().RegisterForEvent(this, "FileIncoming");

            EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "StatusChanged");

            callingIntent = new SharedIntent();
            callingIntent.action = getIntent().getAction();
            callingIntent.type   = getIntent().getType();

            // Only SEND and SEND_MULTIPLE put the screen in share mode; any other action,
            // including a null one, clears invokedToShare.
            if (Intent.ACTION_SEND.equals(callingIntent.action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals((callingIntent.action))) {
                invokedToShare = true;
                // EXTRA_STREAM is tried first, and the intent data is used only when that extra is
                // absent.
                callingIntent.uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                if (callingIntent.uri == null) {
                    callingIntent.uri = getIntent().getData();
                }

                callingIntent.aUri = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                callingIntent.clipData = getIntent().getClipData();

                // The send button appears only in share mode; RESETDISPLAYMODE hides it again.
                findViewById(R.id.fabSendToContacts).setVisibility(View.VISIBLE);

            } else {
                invokedToShare = false;
            }

            // Runs on its own thread. It sets sendFileType from the MIME type and posts a title
            // change, so neither is ready when this call returns.
            setCallingIntentDetails(callingIntent.type);

            // The shared runnable has to exist before setData starts, because event callbacks that
            // post it can arrive as soon as rows are loaded.
            runnable = new MyRunnable();
            this.setData();

            // Runs on a separate thread alongside setData; it wires up views and listeners while
            // the rows load.
            processOnLoad();

        } catch (Exception Ex) {
			Utils.Log(Ex,"ExcpnMainScr_nuw","ExcpnMainScr:");
		}
	}

	/**
	 * Looks up views and reads preferences on a background thread, then posts every widget change
	 * to the main looper. Inside that post the order is toolbar icon, optional footer, intro
	 * bubbles, toolbar events (normal mode only), list listeners, then the remaining listeners.
	 * Two exception handlers log failures separately for the background part and the posted part.
	 */
	private void processOnLoad() {
        new Thread() {

            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    // The device ID is fetched when not cached, because verifyDeviceStatus
                    // compares against it at the end of this thread.
                    if (Utils.deviceID == null) {
						Utils.getDeviceIMEI();
					}
                    lytToolbarSection = findViewById(R.id.lytToolbarSection);

					mDrawerList = (ListView)findViewById(R.id.drawer_list);

					lytSearchFilterSection = findViewById(R.id.lytSearchSection);
                    svcRespCountBadge = (Badge) findViewById(R.id.tbBtnEnqRespBadge);

					// The drawer menu is built only in normal mode; RESETDISPLAYMODE builds it
					// when share mode ends.
					if (!invokedToShare) {
						addMenuItems();
					}

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    // bizid defaults to -1 when the preference has never been stored; the returned
                    // BizGroup supplies the toolbar icon and the optional footer text.
                    final BizGroup bizGrp = Utils.getBizGroupIcon(pref.getInt("bizid", -1));

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                mainChatToolBar.setIcon(bizGrp.icon, ImageView.ScaleType.CENTER_CROP);
                                // The 'powered by' footer stays hidden unless the group has footer
                                // text.
                                if (bizGrp.footerText != null) {
                                    View lytFtr = findViewById(R.id.ftrPoweredBy);
                                    TextView lblPwdBy = (TextView)findViewById(R.id.lblPoweredBy);
                                    lblPwdBy.setText(bizGrp.footerText);
                                    lytFtr.setVisibility(View.VISIBLE);
                                }
                                showBubbles();

                                if (!invokedToShare) {
                                    Utils.attachToolbarEvents(ChatMainScreen.this);
                                }

                                attachEvents();
                                attachOtherEvents();

                            } catch (Exception Ex) {
                                Utils.Log(Ex, "Excpn2ProcessLoad_nuw", "Excpn2ProcessLoad;");
                            }
                        }
                    });

					// Seeds the toolbar badge from the message helper's enquiry-response counter
					// before the device check.
					svcRespCountBadge.setCount(MessagesHelper.getMessageInstance().getEnqRespCounter());
                    verifyDeviceStatus();

                } catch (Exception Ex) {
                    Utils.Log(Ex, "ExcpnProcessLoad_nuw", "ExcpnProcessLoad;");
                }
            }
        }.start();
    }

    /**
     * Does nothing unless both the stored profile and the device ID are known. When the device ID
     * differs from the profile's password field, ignoring case, it starts VerifyPhoneNum as a new
     * task from the application context.
     */
    private void verifyDeviceStatus() {
	    if (MessagesHelper.getMessageInstance().getMyProfile() != null &&
                Utils.deviceID != null) {
	        if (!Utils.deviceID.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyProfile().password)) {
	            Intent intentVerify = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, VerifyPhoneNum.class);
                intentVerify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intentVerify);
            }
        }
    }

	/**
	 * Only RESULT_OK results are handled, for three request codes; every result, including a
	 * cancelled one, is still passed to super.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (reqCode == PickFileId) {
				if (data != null) {
                    Uri uri = data.getData();
                    try {
                        // Element 0 of the returned array is used as the file path. A null result
                        // means the file could not be reached and produces a toast.
                        String[] fileDetails = Utils.getFilePathFromUri(uri);
                        if (fileDetails != null) {
                            final String fileUri = Uri.parse(fileDetails[0]).toString();
                            new Thread() {

								public void run() {

									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

									try {
										// The restore counter lets several restores overlap with
										// one progress indicator. Each run adds one before
										// starting and removes one on success or on exception; the
										// finally block hides the indicator and reloads pending
										// messages only when the count is below 1. For two
										// overlapping restores the count goes 1, 2, 1, 0, and the
										// indicator hides only at 0.
										Utils.restoreProgressCount++;
										if (Utils.restoreProgressCount > 0) {
											IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
										}
                                        Utils.restoreConv(fileUri);
										Utils.restoreProgressCount--;
									} catch (Exception Ex) {
										// do nothing
										Utils.restoreProgressCount--;
									} finally {
										if (Utils.restoreProgressCount < 1) {
											setProgressCircle();
											MessagesHelper.getMessageInstance().setPendingMessages(
													DbHelper.getDbHelperInstance().getAllPendingMessages());
										}
									}
								}
							}.start();

                        } else {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not access the file to restore, please try again.");
                        }

                    } catch (Exception Ex) {
                    }
                }

            } else if (reqCode == 1240) {
				if (GoogleMapUtils.myLocationObj == null) {
					GoogleMapUtils.myLocationObj = new GetMyCoord();
				}
				GoogleMapUtils.myLocationObj.startUpdate();

			} else if (reqCode == PICKNOTIFTONE) {
				// Choosing Silent in the picker yields a null uri, which is stored as a null tone.
				// The cached contact is changed only after setNotifTone reports success, and only
				// the field that setToneForImpMsgs selects.
				Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				boolean success = DbHelper.getDbHelperInstance().setNotifTone(userNameToSetTone, ringtone != null ? ringtone.toString() : null, setToneForImpMsgs);
				if (success) {
					MyContact contact = MessagesHelper.getMessageInstance().getContact(userNameToSetTone);
					if (contact != null) {
                        if (setToneForImpMsgs) {
							contact.notifToneImp = (ringtone != null) ? ringtone.toString() : null;
						} else {
							contact.notifToneNormal = (ringtone != null) ? ringtone.toString() : null;
						}
					}
				}
			}
		}

		super.onActivityResult(reqCode, resultCode, data);
	}

	/**
	 * Re-parses the new intent the same way launchChatMainScreen does, then reloads rows through
	 * setData. It does not register events or run processOnLoad again, because the running
	 * instance already did both.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        mainChatToolBar	= (CustomToolbar) findViewById(R.id.toolbar);
		callingIntent = new SharedIntent();
		callingIntent.action = intent.getAction();
		callingIntent.type   = intent.getType();

		if (Intent.ACTION_SEND.equals(callingIntent.action) ||
				Intent.ACTION_SEND_MULTIPLE.equals((callingIntent.action))) {
			invokedToShare = true;
			callingIntent.uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (callingIntent.uri == null) {
				callingIntent.uri = intent.getData();
			}

			callingIntent.aUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			callingIntent.clipData = intent.getClipData();

			findViewById(R.id.fabSendToContacts).setVisibility(View.VISIBLE);

		} else {
			invokedToShare = false;
		}

		setCallingIntentDetails(callingIntent.type);
		this.setData();
	}

	/**
	 * Each registration here has a matching removal in onPause. The screen also clears the current
	 * contact, marks itself and the app as in front, sets the user online, redraws rows changed
	 * while away, shows the progress indicator if a backup or restore is still running, and
	 * refreshes the badge when the counter is above zero. Exceptions are swallowed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			MessagesHelper.getMessageInstance().setCurrentContactProfile(null);
			MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
			MessagesHelper.getMessageInstance().setIsMainScreenInForeground(true);
			Utils.setUserStatusAsOnline();

			IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(ChatMainScreen.this, "useraction");
			IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
			IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
			IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

			EventsHandler.getEventHandlerInstance().RegisterForEvent(this,"ProfileChanged");
			EventsHandler.getEventHandlerInstance().RegisterForEvent(this,"ProfilePicChanged");
			EventsHandler.getEventHandlerInstance().RegisterForEvent(this,"NetworkStatusChanged");

			IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(ChatMainScreen.this, "LocShrCncl");
			EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "RefreshView");
			EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "ChatRowChanged");
			EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "DataChanged");

			IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(this, "BlockStatusChanged");

			EventsHandler.getEventHandlerInstance().RegisterForEvent(this, "ClearBadgeCount");
			IEventsHandlerEnqResp.getEventHandlerInstance().RegisterForEvent(this, "enqrespcount");

			if (mainListViewAdapter != null) {
				mainListViewAdapter.notifyDataSetChanged();
			}

			setProgressCircle();

			if (MessagesHelper.getMessageInstance().getEnqRespCounter() > 0) {
				EnqRespCountChanged(MessagesHelper.getMessageInstance().getEnqRespCounter());
			}

		} catch (Exception Ex) {
		}
	}

	/**
	 * Runs when the user leaves with Home, so the app is marked as in the background even before
	 * onPause.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		screenNotInForeGround();
	}

	/**
	 * Unregisters the onResume events, then records the screen to reopen next launch. Unless a
	 * conversation is being opened, it stores the launcher screen when preference 'lnch' is true
	 * (its default) and this screen otherwise.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		try {
			screenNotInForeGround();

			IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(ChatMainScreen.this, "useraction");
			IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
			IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
			IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "ProfileChanged");
			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "ProfilePicChanged");
			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "NetworkStatusChanged");
			IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(ChatMainScreen.this, "LocShrCncl");

			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "RefreshView");
			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "ChatRowChanged");
			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "DataChanged");

			IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(this, "BlockStatusChanged");

			EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "ClearBadgeCount");
			IEventsHandlerEnqResp.getEventHandlerInstance().UnregisterEvent(this, "enqrespcount");

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

			if (!openConversation) {
				if (pref.getBoolean("lnch", true)) {
					Utils.storeLastScreenName(LauncherIcons.class.getName());
				} else {
					Utils.storeLastScreenName(ChatMainScreen.this.getClass().getName());
				}
			}
			openConversation = false;

		} catch (Exception Ex) {
		}
	}

	/**
	 * Inflates the action items and connects the search field to the system searchable
	 * configuration of this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_screen_action_items, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		mnuSearch = menu.findItem(R.id.searchtext);
		if (mnuSearch != null) {
			searchView = (SearchView) mnuSearch.getActionView();

			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
				// Every keystroke re-runs the search with trimmed, lowercased text. Returning
				// false leaves the SearchView's own handling in place.
				public boolean onQueryTextChange(String newText) {
					String searchString = newText.trim().toLowerCase();
					updateSearchResults(searchString);
					return false;
				}

				// In normal mode a query under 4 characters shows a toast and is consumed: 'abc'
				// gives the toast, 'abcd' restores the full list. A long enough query restores the
				// list and returns false, which lets SearchView go on to launch its search intent.
				// In share mode every submit is consumed.
				public boolean onQueryTextSubmit(String query) {
					if (!invokedToShare) {
						if (query.trim().length() < 4) {
							IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Enter atleast 4 chars");
							return true;
						} else {
							resetChatRows();
							return false;
						}
					} else {
						return true;
					}
				}
			};

			searchView.setOnQueryTextListener(queryTextListener);
			// Closing the search in normal mode hides the filter section and restores all
			// conversations. Returning false keeps the default collapse.
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {

				@Override
				public boolean onClose() {
					if (!invokedToShare) {
						isSearchFilterVisible = false;
						lytSearchFilterSection.startAnimation(fadeOut);
						lytSearchFilterSection.setVisibility(View.GONE);
						resetChatRows();
					}

					return false;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Keeps the menu so other code can reach the action items after preparation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menuActionBar = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Loads rows off the main thread; getMainScreenInfo itself posts the adapter hand-off back to
	 * the UI thread.
	 */
	private void setData() {
		new Thread() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    getMainScreenInfo();

                } catch (Exception Ex) {
                }
            }
        }.start();
	}

	/**
	 * Clears both foreground flags and records when the user went away, formatted with
	 * milliseconds and zone offset.
	 */
	private void screenNotInForeGround() {
		// set isAppInForeground to false
		MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
		MessagesHelper.getMessageInstance().setIsMainScreenInForeground(false);

		Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
	}

	/**
	 * The indicator stays on while either the restore or the backup counter is above zero, and
	 * goes off only when both are zero.
	 */
	private void setProgressCircle() {
		if (Utils.restoreProgressCount > 0 || Utils.backupProgressCount > 0) {
			ProgressBarShow();
		} else {
			ProgressBarHide();
		}
	}

	/**
	 * Called on a background thread from the drawer click handler. Most branches only start
	 * another screen, but backup-all, new ping, reminder and the debug id have extra steps.
	 */
	private void onMenuItemSelected(int itemId) {

		if (itemId == MNU_ITEM_CREATE_GROUP) {
			Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Group_Creation_Scr_One.class);
			startActivity(intent);

		} else if (itemId == MNU_ITEM_SHOW_MY_CONTACTS) {
			Intent intentContactsMain = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactsMain.class);
			startActivity(intentContactsMain);

		} else if (itemId == MNU_ITEM_SHOW_CALLS_LOG) {
			Intent intentCallLogs = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CallLogs.class);
			startActivity(intentCallLogs);

		} else if (itemId == MNU_ITEM_SHOW_MY_POLLS) {

			Intent allPolls = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, MyPolls.class);
			startActivity(allPolls);

		} else if (itemId == MNU_ITEM_SHOW_MY_PROFILE) {

			// Shows the user's own profile through the contact profile screen. It builds a
			// MyContact from the profile fields and makes it the current contact before starting
			// the screen.
			MyProfile profile = MessagesHelper.getMessageInstance().getMyProfile();
			MyContact contactProfile = new MyContact(profile.userName, profile.memberName, profile.full_ID, MyContactServerVer.CONTACT_INDIVIDUAL,
					profile.profilePicID, profile.profilePic, null, profile.email, profile.phoneNumber, profile.vehicleRegnNumber);

			MessagesHelper.getMessageInstance().setCurrentContactProfile(contactProfile);
			Intent contactProfileScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactProfileScreen.class);
			startActivity(contactProfileScreen);

		} else if (itemId == MNU_ITEM_FIND_MY_FRIEND) {
			Intent findMyFriendScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMyFriend.class);
			findMyFriendScreen.putExtra("caller", FindMyFriend.CALLER_FRIENDS); // Find friend
			startActivity(findMyFriendScreen);

		} else if (itemId == MNU_ITEM_SHOW_ROUTES) {
			Intent findMyFriendScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMyFriend.class);
			findMyFriendScreen.putExtra("caller", FindMyFriend.CALLER_ROUTES); // Find route
			startActivity(findMyFriendScreen);

		} else if (itemId == MNU_ITEM_START_CONF) {
			Intent joinConf = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, JoinConf.class);
			startActivity(joinConf);

		} else if (itemId == MNU_ITEM_BACKUP_ALL_CONV) {
			// On Android 6.0 and later, a missing write permission is requested with code 1234 and
			// the backup is skipped. onRequestPermissionsResult only shows a toast, so the user
			// must choose backup again after granting.
			boolean skipProcessing = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissionsToAsk = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissionsToAsk)) {
					Utils.askForPermissions(ChatMainScreen.this, permissionsToAsk, 1234,
							getResources().getString(R.string.lbl_write_disk_permissions));
					skipProcessing = true;
				}
			}

			if (!skipProcessing) {
				MyRunnable runnable = new MyRunnable();
				runnable.runCategory = MyRunnable.BACKUPALL;
				Handler handler = new Handler(Looper.getMainLooper());
				// Backup-all is posted to the main looper because this method runs on a background
				// thread.
				handler.post(runnable);
			}

		} else if (itemId == MNU_ITEM_RESTORE_CONV) {
			// Opens a picker for a backup file; the chosen file comes back to onActivityResult
			// under PickFileId.
			Utils.getBackedUpFilePath(ChatMainScreen.this, PickFileId);

		} else if (itemId == MNU_ITEM_SETTINGS) {
			Intent intentSettings = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class);
			startActivity(intentSettings);

		} else if (itemId == MNU_ITEM_WRITE_PING) {
			// Starts a new message in a cleared task. The last-screen name and openConversation
			// are set so the onPause that follows keeps SecondScreen as the screen to reopen.
			MessagesHelper.getMessageInstance().setCurrentContactProfile(null);
			Intent secondScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SecondScreen.class);
			secondScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			secondScreen.putExtra("mode", SecondScreen.MODE_NEW_PING);
			Utils.storeLastScreenName(SecondScreen.class.getName());
            ChatMainScreen.openConversation = true;
			startActivity(secondScreen);

		} else if (itemId == MNU_ITEM_SHOW_MY_REMINDERS) {
			Intent showMyReminders = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowMyReminders.class);
			startActivity(showMyReminders);

		} else if (itemId == MNU_ITEM_SET_MY_REMINDER) {
	        // The reminder screen is started from the application context, which needs
	        // FLAG_ACTIVITY_NEW_TASK; the target user is the current user.
	        try {
                Intent addReminder = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
                addReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addReminder.putExtra("username", MessagesHelper.getMessageInstance().getMyUserName());
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(addReminder);

            } catch (Exception Ex) {
            }

        } else if (itemId == MNU_ITEM_MY_RECHARGE) {
            // Passes the user's own phone number, and the operator code only when the profile has
            // one, labelled 'Me'.
            try {

                Intent intentCallDial = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
                intentCallDial.putExtra("phonenumber", MessagesHelper.getMessageInstance().getMyProfile().phoneNumber);

                if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode != null &&
                        MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code != null) {
                    intentCallDial.putExtra("opcode", MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);
                }

                intentCallDial.putExtra("name", "Me");
                startActivity(intentCallDial);

            } catch (Exception Ex) {
            }


		} else if (itemId == MNU_ITEM_SERVICE) {

		    // Provider ratings are refreshed before the services screen opens.
		    MessagesHelper.getMessageInstance().updateRatingsOfServiceProviders();
            Intent intentEnquiries = new Intent(this, Services.class);
            startActivity(intentEnquiries);

		} else if (itemId == 99999) {
	        // Each tap flips the debug flag. When it was on, the collected debug text is written
	        // to the log and emptied first.
	        if (Utils.isDebugOn) {
	            Utils.Log(null, "LogFile", Utils.sbTestGlobal.toString());
	            Utils.sbTestGlobal.setLength(0);
            }
            Utils.isDebugOn =  !Utils.isDebugOn;
        }
	}

	/**
	 * Chooses one of three paths. In share mode it matches text against allContacts in memory. In
	 * normal mode, under 3 characters it matches allConversations in memory and fades out the
	 * filter section. From 3 characters up it shows the filter section and runs a database search
	 * with the sender and date filters. For example 'ab' is matched locally and 'abc' goes to the
	 * database.
	 */
	private void updateSearchResults(String searchString) {
        try {
			List<RowItem> allRows = new ArrayList<RowItem>();
			matchedRows.clear();
			boolean process = true;
			if (invokedToShare) {
				allRows.addAll(allContacts);

				for (RowItem aRow : allRows) {
					if (isMatched(aRow, searchString)) {
						matchedRows.add(aRow);
					}
				}

            } else {
				if (searchString.length() >= 3) {
					// The database path posts its own setSearchResults, so the shared call at the
					// end must be skipped.
					process = false;

					// The filter section and its sender list are built once per showing, and only
					// when the contact list for this screen is loaded.
					if (!isSearchFilterVisible && MessagesHelper.getMessageInstance().contactsInfoMainScreen != null) {
						isSearchFilterVisible = true;
						lytSearchFilterSection.setVisibility(View.VISIBLE);
						lytSearchFilterSection.startAnimation(fadeIn);

						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								List<String> spinnerArray =  new ArrayList<String>();
								for (int idx = 0; idx < MessagesHelper.getMessageInstance().contactsInfoMainScreen.size(); idx++) {
									spinnerArray.add(MessagesHelper.getMessageInstance().contactsInfoMainScreen.get(idx).displayName);
								}
								// A blank entry goes first to mean no sender filter, so spinner
								// position p stands for contact p-1 in the spinner listener.
								spinnerArray.add(0, "");
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChatMainScreen.this, R.layout.spinner_layout_smaller_font_white, spinnerArray);
								adapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_white);
								((Spinner)findViewById(R.id.spSender)).setAdapter(adapter);
							}
						});
					}

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							// The query runs inside a post to the main looper and fills
							// matchedRows with whatever the database returns for the current
							// filters.
							matchedRows.addAll(DbHelper.getDbHelperInstance().getMainScreenSearchText(searchString,
									                                                               searchFilterSenderUserName,
                                                                                                   searchFilterFromDate,
									                                                               searchFilterToDate));

							setSearchResults(searchString, matchedRows);
						}
					});

				} else {
					allRows.addAll(allConversations);
					for (RowItem aRow : allRows) {
						if (isMatched(aRow, searchString)) {
							matchedRows.add(aRow);
						}
					}

					// invokedToShare is always false in this branch, so the fade-out runs only
					// when the filter section is showing.
					if (!invokedToShare) {
						if (isSearchFilterVisible) {
							isSearchFilterVisible = false;
							lytSearchFilterSection.startAnimation(fadeOut);
						}
					}
				}
            }

			if (process) {
				setSearchResults(searchString, matchedRows);
			}

        } catch (Exception Ex) {
		}
	}

	/**
	 * Replaces the displayed rows with the matches and redraws. The 'no results' text shows only
	 * for a non-empty query with zero matches. The global search card shows for any non-empty
	 * query outside share mode, and an empty query hides both.
	 */
	private void setSearchResults(String searchString, List<RowItem> matchedRows) {
		rowItems.clear();
		rowItems.addAll(matchedRows);

		runnable.runCategory = MyRunnable.LISTDATACHANGED;
		this.runOnUiThread(runnable);

		TextView txtMessage = (TextView)findViewById(R.id.txtSearchResultsMsg);
		View globalSearchFooter = findViewById(R.id.searchGlobal);

		if (searchString.length() > 0) {
			if (!invokedToShare) {
				globalSearchFooter.setVisibility(View.VISIBLE);
			}
			if (rowItems.size() > 0) {
				txtMessage.setVisibility(View.GONE);
			} else {
				txtMessage.setVisibility(View.VISIBLE);
			}
		} else {
			txtMessage.setVisibility(View.GONE);
			globalSearchFooter.setVisibility(View.GONE);
		}
	}

	/**
	 * The search text arrives already trimmed and lowercased. user_name and phoneNumber are
	 * compared as stored, while member_name is lowercased first. For example 'ash' matches a
	 * member named 'Asha' through member_name. Null fields are skipped, and any exception counts
	 * as no match.
	 */
	private boolean isMatched(RowItem aRow, String searchString) {
		boolean retVal = false;

		try {
			if (aRow.user_name != null && aRow.user_name.indexOf(searchString) > -1) {
				retVal = true;
			} else if (aRow.member_name != null && aRow.member_name.toLowerCase().indexOf(searchString) > -1) {
				retVal = true;
			} else if (aRow.phoneNumber != null && aRow.phoneNumber.indexOf(searchString) > -1) {
				retVal = true;
			}
		} catch (Exception Ex) {
		}

		return retVal;
	}

	/**
	 * The rows are rebuilt only when the list holds fewer rows than allConversations. If a search
	 * narrowed 10 conversations to 2, all 10 come back and are sorted; if none were filtered out,
	 * the list is left alone. The search messages are hidden in either case.
	 */
	private void resetChatRows() {
		try {
			if (allConversations != null) {
				if (rowItems.size() < allConversations.size()) {
					rowItems.clear();
					rowItems.addAll(allConversations);

					MyRunnable runnable = new MyRunnable();
					runnable.runCategory = MyRunnable.LISTREFRESHSORT;
					this.runOnUiThread(runnable);
				}
			}

			View txtMsg = findViewById(R.id.txtSearchResultsMsg);
			View globalSearch = findViewById(R.id.searchGlobal);
			txtMsg.setVisibility(View.GONE);
			globalSearch.setVisibility(View.GONE);

		} catch (Exception Ex) {
		}

	}

	/**
	 * Builds the long-press menu for one row and sets each title from the current state: mute,
	 * location share, block, lock. Nothing is shown if the block item is missing or the position
	 * has no row. Group chats hide block and recharge. Recharge shows only for a contact whose
	 * phone number Country.isRechargeEnabled accepts.
	 */
	private void showPopupMenu(View clickedView, int listItemPos) {

		try {

			ContextThemeWrapper wrapper = new ContextThemeWrapper(ChatMainScreen.this, R.style.CustomPopupMenuStyle);
			PopupMenu popup = new PopupMenu(wrapper, clickedView);
			Menu menu = popup.getMenu();

			getMenuInflater().inflate(R.menu.main_screen_context_menu, menu);

			popup.setOnMenuItemClickListener(this);
			popup.setOnDismissListener(this);

            MenuItem mnuFindMe = menu.findItem(R.id.action_context_findme);
            MenuItem mnuBlock  = menu.findItem(R.id.action_context_block);
			MenuItem mnuRecharge = menu.findItem(R.id.action_context_recharge);

			if (mnuBlock == null)
			    return;

			final RowItem rowItem = (RowItem)mainListViewAdapter.getItem(listItemPos);
			if (rowItem == null) {
			    return;
            }

			MenuItem mnuMute = menu.findItem(R.id.action_mute);
            if (mnuMute != null) {
                if (rowItem.isMuted) {
                    mnuMute.setTitle(getString(R.string.action_unmute));
                } else {
                    mnuMute.setTitle(getString(R.string.action_mute));
                }
            }

            if (mnuFindMe != null) {
                if (GoogleMapUtils.findMe) {
                    mnuFindMe.setTitle(R.string.action_stopfind);
                } else {
                    mnuFindMe.setTitle(R.string.action_findme);
                }
            }

            MyContact contact = MessagesHelper.getMessageInstance().getContact(rowItem.user_name);
            if (contact != null && contact.contactType == MyContactServerVer.CONTACT_GROUP) {
            	mnuBlock.setVisible(false);
            	mnuBlock.setEnabled(false);
            	mnuRecharge.setVisible(false);
            	mnuRecharge.setEnabled(false);

            } else if (contact != null) {
                if (contact.isBlocked) {
                    mnuBlock.setTitle(R.string.action_unblock);
                } else {
                    mnuBlock.setTitle(R.string.action_block);
                }

				if (contact.phone != null) {
					if (Country.isRechargeEnabled(contact.phone)) {
						mnuRecharge.setVisible(true);
						mnuRecharge.setEnabled(true);
					} else {
						mnuRecharge.setVisible(false);
						mnuRecharge.setEnabled(false);
					}
				} else {
					mnuRecharge.setVisible(false);
					mnuRecharge.setEnabled(false);
				}
            }

            // Save-under-name appears when there is no contact, no phone number, or the display
            // name is still the user name. If the names differ it is retitled as rename. For
            // example, a contact with no phone number and a saved name gets 'rename', while an
            // unknown sender whose name equals its user name keeps the default title.
            if (contact == null || contact.phone == null || rowItem.user_name.equalsIgnoreCase(rowItem.member_name)) {
                MenuItem mnuSave = menu.findItem(R.id.action_context_saveundername);

                if (!rowItem.user_name.equalsIgnoreCase(rowItem.member_name)) {
                    mnuSave.setTitle(getString(R.string.action_renamecontact));
                }
                mnuSave.setVisible(true);
            }

			MenuItem mnuGdLock = menu.findItem(R.id.action_context_gdlock);
			if (mnuGdLock != null) {
				if (rowItem.isLocked) {
					mnuGdLock.setTitle("Unlock chat");
				} else {
					mnuGdLock.setTitle("Lock chat");
				}
			}

			popup.show();

		} catch (Exception Ex) {
			// dont handle
		}
	}

	/**
	 * Reads the row long-pressed last through currSelListItem. It returns false for an unknown
	 * item or when the row or a needed contact is missing, and true otherwise, including when an
	 * action fails inside the catch.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		try {

			final RowItem rowItem = (RowItem)mainListViewAdapter.getItem(currSelListItem);
			if (rowItem == null)
				return false;

			final String userName = rowItem.user_name;

			if (item.getItemId() == R.id.action_mute) {
                final MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
				if (contact == null)
					return false;

				String dlgHdr = "";
                String dlgMsg = "";

				// The dialog wording follows the contact's current mute flag, and the Yes button
				// flips it.
				if (contact.isMuted) {
                    dlgHdr = "Unmute " + rowItem.member_name + " ?";
                    dlgMsg = "Unmute notification tone for Normal messages ?";
                } else {
                    dlgHdr = "Mute " + rowItem.member_name + " ?";
                    dlgMsg = "Mute notification tone for Normal messages ?";
                }

                final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                final AlertDialog alertDialog = builder.create();

                builder.setTitle(dlgHdr.toString())
                        .setMessage(dlgMsg)
                        .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                            public void onClick(View view) {

                                try {
                                    alertDialog.dismiss();

                                    // The database is written first. Only on success are the
                                    // cached chat row and contact set to the opposite of the flag
                                    // read before the change, so both end with the same value.
                                    boolean status = DbHelper.getDbHelperInstance().updateMuteFlag(userName, !contact.isMuted);
                                    if (status) {
                                        MessagesHelper.getMessageInstance().getChatRow(userName).isMuted = !contact.isMuted;
                                        MessagesHelper.getMessageInstance().getContact(userName).isMuted = (contact.isMuted) ? false : true;
                                        mainListViewAdapter.notifyDataSetChanged();
                                    }

                                } catch (Exception Ex) {
                                }
                            }
                        })
                        .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });

                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();

            } else if (item.getItemId() == R.id.action_context_block) {

                // Blocking goes through the connection helper, and the result is only reported
                // with a toast. The row's blocked flag changes later, when BlockStatusChanged
                // arrives.
                final StringBuffer dlgHdr = new StringBuffer();
                final StringBuffer dlgMsg = new StringBuffer();

                MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
                if (contact == null)
                    return false;

                if (contact.isBlocked) {
                    dlgHdr.append("Unblock " + rowItem.member_name + " ?");
                    dlgMsg.append("Unblock " + rowItem.member_name + " ?");
                } else {
                    dlgHdr.append("Block " + rowItem.member_name + " ?");
                    dlgMsg.append("Block " + rowItem.member_name + " ?");
                }

                final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                final AlertDialog alertDialog = builder.create();

                builder.setTitle(dlgHdr.toString())
                       .setMessage(dlgMsg.toString())
                       .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    public void onClick(View view) {

                        try {
                            alertDialog.dismiss();

                            if (contact.isBlocked) {
                                if (XMPPConnHelper.getXmppConnInstance().unBlockUser(userName)) {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().
                                            showToast("" + rowItem.member_name + " is unblocked");
                                } else {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().
                                            showToast("Sorry, error while trying to unblock user. Please try again.");
                                }
                            } else {
                                if (XMPPConnHelper.getXmppConnInstance().blockUser(userName)) {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().
                                            showToast("" + rowItem.member_name + " is blocked");
                                } else {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().
                                            showToast("Sorry, error while trying to block user. Please try again.");
                                }
                            }

                        } catch (Exception Ex) {
                        }
                    }
                })
                        .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });

                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();

            } else if (item.getItemId() == R.id.action_context_delete) {

				// Deletion runs on its own thread after Yes, because deleteChatConversation writes
				// to the database.
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
				final AlertDialog alertDialog = builder.create();

				builder.setTitle("Delete Conversation")
						.setMessage("Delete entire Conversation with\n\n" + rowItem.member_name + " ?")
						.setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
							public void onClick(View view) {
								alertDialog.dismiss();
							}
						})
						.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
							public void onClick(View view) {
								alertDialog.dismiss();

								new Thread() {

									public void run() {

										android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

										try {
											deleteChatConversation(userName, rowItem);
										} catch (Exception Ex) {
										}
									}
								}.start();
							}
						});

				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.show();

			} else if (item.getItemId() == R.id.action_context_findme) {
				// While a location share is running, this item stops it and clears the subtitle.
				// Otherwise GPS must be enabled, or the location settings request is shown
				// instead. On Android 6.0 and later the user name is stored first, so
				// onRequestPermissionsResult can start the share once both location permissions
				// are granted.
				if (GoogleMapUtils.findMe) {
					Utils.stopSendingLocation();
					mainChatToolBar.setSubTitleIcon(null);
					mainChatToolBar.setSubTitle("");
				} else {
					final LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						MessagesHelper.getMessageInstance().displayLocationSettingsRequest(this);

					} else {
                        boolean isAllowed = true;
                        if (Utils.isMMOrLater)  {
                            isInitiatedFindMe = true;
                            shareLocWithUser  = userName;

                            String[] permissionsToAsk = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION};

                            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissionsToAsk)) {
                                Utils.askForPermissions(ChatMainScreen.this, permissionsToAsk, 1237,
                                        getResources().getString(R.string.lbl_location_permissions));
                                isAllowed = false;
                            }
                        }

                        if (isAllowed) {
							// The share started, so the pending permission request state is
							// cleared.
							isInitiatedFindMe = false;
                            Utils.startSendingLoc(userName);
                            mainChatToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                            mainChatToolBar.setSubTitle("with " + GoogleMapUtils.findMeRecipientName);
                        }
					}
				}
			} else if (item.getItemId() == R.id.action_context_recharge) {
				MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
				if (contact != null) {
					if (contact.phone != null) {
						Intent intentRecharge = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
						intentRecharge.putExtra("phonenumber", contact.phone);
						intentRecharge.putExtra("name", contact.displayName);
						startActivity(intentRecharge);
					}
				}

            } else if (item.getItemId() == R.id.action_context_setreminder) {

                Intent addReminder = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
                addReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addReminder.putExtra("username", userName);

                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(addReminder);


            } else if(item.getItemId() == R.id.action_context_setsticker) {

                Intent sendSticker = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendSticker.class);
                sendSticker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendSticker.putExtra("username", userName);

                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(sendSticker);

            } else if (item.getItemId() == R.id.action_context_saveundername) {
                SaveUnderName(userName, rowItem.member_name);

            } else if (item.getItemId() == R.id.action_context_gdlock) {

				// gdLock above zero means a lock PIN is configured; otherwise the user is told to
				// set one. An unlocked chat goes straight to the confirm dialog. A locked chat
				// asks for the PIN first when isGdLockPinSet returns false.
				if (MessagesHelper.getMessageInstance().gdLock > 0) {
                    if (!rowItem.isLocked) {
                        applyGdLock(rowItem);
                    } else if (!MessagesHelper.getMessageInstance().isGdLockPinSet()) {
						askForPinToUnlock(MyTextWatcher.APPLYLOCK, rowItem);
					} else {
						applyGdLock(rowItem);
					}
				} else {
					IEventsHandlerProgressInd.getEventHandlerInstance()
							.showToast("Pin not set, please set a PIN in Settings -> GDLock Screen");
				}

			} else if (item.getItemId() == R.id.action_context_setNotifTone) {

				// The two buttons pick the tone kind. Both store the user and kind in fields
				// before opening the picker, so onActivityResult can save the result against them.
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
				final AlertDialog alertDialog = builder.create();

				builder.setTitle("Set tone")
						.setMessage("Choose type of message")
						.setLeftButton("IMP MSGS", new View.OnClickListener() {
							public void onClick(View view) {

								try {
									alertDialog.dismiss();
									userNameToSetTone = userName;
									setToneForImpMsgs = true;
									showNotifToneIntent(userName, setToneForImpMsgs);

								} catch (Exception Ex) {
								}
							}
						})
						.setRightButton("NORMAL MSGS", new View.OnClickListener() {
							public void onClick(View view) {

								try {
									alertDialog.dismiss();
									userNameToSetTone = userName;
									setToneForImpMsgs = false;
									showNotifToneIntent(userName, setToneForImpMsgs);

								} catch (Exception Ex) {
								}
							}
						});

				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.show();

			} else if (item.getItemId() == R.id.action_context_backup) {
				// Same write-permission check as backup-all, request code 1234. The
				// single-conversation backup then runs on a background thread and uses the shared
				// backup counter, so the progress indicator covers it alongside any other backup.
				boolean dontProcessFurther = false;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] permissionsToAsk = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissionsToAsk)) {
						Utils.askForPermissions(ChatMainScreen.this,
								permissionsToAsk, 1234, getResources().getString(R.string.lbl_write_disk_permissions));
						dontProcessFurther = true;
					}
				}

				if (!dontProcessFurther) {
					new Thread() {

						public void run() {

							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
							MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);

							if (contact != null) {
								try {
									Utils.backupProgressCount++;
									setProgressCircle();
									try {Thread.sleep(100);} catch (Exception Ex) {}
									String fileName = Utils.saveConvToFile(userName, rowItem.member_name, contact.contactType,true);
									if (fileName != null) {
										IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Conversation is backed up to NuWay/Conversations/");
									} else {
										IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not backup Conversation");
									}
									// The counter goes down on both success and exception; the
									// finally block hides the indicator only once no backup is
									// counted.
									Utils.backupProgressCount--;
								} catch (Exception Ex) {
									Utils.backupProgressCount--;
								} finally {
									if (Utils.backupProgressCount < 1) {
										setProgressCircle();
									}
								}
							} else {
								IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not fetch Contact Details");
							}
						}
					}.start();
				}

			} else if (item.getItemId() == R.id.action_context_email) {

				// Writes the conversation as plain text with no permission check, then opens an
				// email with it attached. The backup counter drives the progress indicator here as
				// well.
				new Thread() {

					public void run() {

						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);

						if (contact != null) {
							try {
                                Utils.backupProgressCount++;
                                setProgressCircle();
                                try {Thread.sleep(100);} catch (Exception Ex) {}
                                String fileName = Utils.saveConvToFilePlainFormat(userName, rowItem.member_name);
                                if (fileName != null) {
                                    sendEmail(fileName, rowItem.member_name);
                                }
                                Utils.backupProgressCount--;
                            } catch (Exception Ex) {
                                Utils.backupProgressCount--;
                            } finally {
                                if (Utils.backupProgressCount < 1) {
                                    setProgressCircle();
                                }
                            }

						} else {
							IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not fetch Contact Details");
						}
					}
				}.start();

			} else {
				return false;
			}

		} catch (Exception Ex) {
		}

		return true;
	}

	/**
	 * These two carry a find-me request across the runtime permission dialog: the tapped user is
	 * stored before asking and cleared after sharing starts.
	 */
	private boolean isInitiatedFindMe = false;
	private String shareLocWithUser = null;
	/**
	 * Code 1234 only confirms the grant with a toast, and the user repeats the backup. Code 1237
	 * needs both location permissions, so at least two results, and then starts sharing with the
	 * stored user, or stops it if sharing began meanwhile. Other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1234:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ShowToast("Write permission granted, you can take backup now");
				}
				break;

			case 1237:
				if (grantResults.length > 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    if (isInitiatedFindMe) {
                        // user has granted permission
                        if (shareLocWithUser != null) {
                        	if (!GoogleMapUtils.findMe) {
								Utils.startSendingLoc(shareLocWithUser);
							} else {
                        		Utils.stopSendingLocation();
							}
                            shareLocWithUser = null;
                        }
                    }
				}

                break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    /**
     * Prompts for a contact name, prefilled with the current one unless it is blank. OK with blank
     * text only shows a toast. A name saved to the database is also copied into the cached contact
     * and chat row, and the list redraws. Cancel closes the dialog, and setCancelable(false)
     * blocks dismissal by tapping outside.
     */
    private void SaveUnderName(final String userName, final String prefilled) {

        try {
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView  = li.inflate(R.layout.prompt, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptsView);

            final EditText userInput = (EditText) promptsView.findViewById(R.id.txtPrompt);

            if (prefilled != null && !prefilled.trim().isEmpty()) {
                userInput.setText(prefilled);
            }

            userInput.setHint("Enter name to save");

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                String userNewName = userInput.getText().toString();

                                if (!userNewName.trim().isEmpty()) {

                                	boolean status = DbHelper.getDbHelperInstance().updateContactName(userName, userNewName);
									if (status) {
										ShowToast("Contact is saved as " + userNewName);
                                        MessagesHelper.getMessageInstance().getContact(userName).displayName = userNewName;
                                        MessagesHelper.getMessageInstance().getChatRow(userName).member_name = userNewName;
                                        runnable.runCategory = MyRunnable.LISTDATACHANGED;
                                        ChatMainScreen.this.runOnUiThread(runnable);
									} else {
										ShowToast("Error while saving contact under that name, please try again");
									}

                                } else {
                                    ShowToast("Enter a name for the Contact");
                                }

                            } catch (Exception Ex) {
                                // dont handle
                            }
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (Exception Ex) {
        }
    }

    /**
     * The wording comes from the row's isLocked at the moment the dialog opens. Yes asks
     * updateDgLock on a foreground-priority thread to set the opposite state. The toast reads
     * rowItem.isLocked again after that call, so its wording follows whatever state the call
     * leaves on the row.
     */
    private void applyGdLock(final RowItem rowItem) {

		final StringBuilder dlgHdr = new StringBuilder();
		final StringBuilder dlgMsg = new StringBuilder();

		dlgHdr.append(rowItem.isLocked ? "Unlock conversation" : "Lock conversation");
		dlgMsg.append(dlgHdr.toString() + " with " + rowItem.member_name + " ?");

		final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		final AlertDialog alertDialog = builder.create();

		builder.setTitle(dlgHdr.toString())
				.setMessage(dlgMsg.toString())
				.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
					public void onClick(View view) {

						alertDialog.dismiss();

						new Thread() {

							public void run() {

								try {
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

									boolean status = MessagesHelper.getMessageInstance().updateDgLock(rowItem.user_name, !rowItem.isLocked);

									if (status) {
										runnable.runCategory = MyRunnable.LISTDATACHANGED;
										ChatMainScreen.this.runOnUiThread(runnable);

										if (rowItem.isLocked) {
											IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Conversation with " + rowItem.member_name + " is locked.");
										} else {
											IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Conversation with " + rowItem.member_name + " is unlocked.");
										}

									} else {
										IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error occurred, please try again");
									}

								} catch (Exception Ex) {
									// do nothing
								}
							}
						}.start();
					}
				})
				.setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
					public void onClick(View view) {
						alertDialog.dismiss();
					}
				});

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();
	}

	/**
	 * Checks the PIN prompt on each keystroke. The dialog has no OK button and closes as soon as
	 * the typed text matches. If the PIN is 1234, typing 1, 12 and 123 does nothing, and the
	 * fourth digit dismisses the dialog and runs the action chosen by typeOfWatch.
	 */
	public class MyTextWatcher implements TextWatcher {

		/**
		 * Actions after a correct PIN: open the chat, lock or unlock it, glance at its messages,
		 * or show the message found by search.
		 */
		public static final int OPENCONV = 1;
		public static final int APPLYLOCK = 2;
		public static final int GLIMPSEMSGS = 3;
		public static final int SHOWSEARCHTEXT = 4;

		private  int typeOfWatch;
		private  androidx.appcompat.app.AlertDialog alertDialog;
		private  RowItem rowItem;

		public MyTextWatcher(int typeOfWatch, androidx.appcompat.app.AlertDialog alertDialog, RowItem rowItem) {
			this.typeOfWatch = typeOfWatch;
			this.alertDialog = alertDialog;
			this.rowItem = rowItem;
		}


		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			try {
			    if (s.toString().length() > 0 &&
			            MessagesHelper.getMessageInstance().checkIfPinMatches(s.toString())) {

					// The prompt accepts only digits, so the matched text parses as an int. It is
					// kept as the entered PIN, and onBackPressed resets it to -1.
					MessagesHelper.getMessageInstance().userEnteredGdLock = Integer.valueOf(s.toString());
					alertDialog.dismiss();

					if (typeOfWatch == OPENCONV) {
						openTheConversation(rowItem.user_name);
					} else if (typeOfWatch == APPLYLOCK) {
						applyGdLock(rowItem);
					} else if (typeOfWatch == GLIMPSEMSGS) {
						Intent intentGlance = new Intent(ChatMainScreen.this, GlanceAtMsgs.class);
						intentGlance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentGlance.putExtra("hdrtxt", rowItem.member_name);
						intentGlance.putExtra("username", rowItem.user_name);
						startActivity(intentGlance);
					} else if (typeOfWatch == MyTextWatcher.SHOWSEARCHTEXT) {
						showSearchText(rowItem);
					}
                }
            } catch (Exception Ex) {
            }
        }

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * The number-only field gets its watcher before the dialog shows, so the first digit is
	 * already checked. The dialog can only be left by Cancel or by a matching PIN.
	 */
	private void askForPinToUnlock(int typePinAction, final RowItem rowItem) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView  = li.inflate(R.layout.prompt, null);

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        TextView lblPrompt = (TextView) promptsView.findViewById(R.id.lblPrompt);
		lblPrompt.setText("Enter PIN");

        final EditText userInput = (EditText) promptsView.findViewById(R.id.txtPrompt);
		userInput.setInputType(InputType.TYPE_CLASS_NUMBER);

		userInput.setHint("Enter PIN to unlock");

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

		final androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
		userInput.addTextChangedListener(new MyTextWatcher(typePinAction, alertDialog, rowItem));
        alertDialog.show();
    }

	/**
	 * Preselects the contact's current tone of the chosen kind, or none when that tone is unset,
	 * and offers both Silent and Default. Returns without opening the picker when the user is not
	 * a known contact.
	 */
	private void showNotifToneIntent(String userName, boolean setForImp) {
		MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
		if (contact == null)
			return;

		Uri uri = null;

		if (setForImp) {
			if (contact.notifToneImp != null) {
				uri = Uri.parse(contact.notifToneImp);
			}
		} else {
			if (contact.notifToneNormal != null) {
				uri = Uri.parse(contact.notifToneNormal);
			}
		}

		Intent toneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
		RingtoneManager.TYPE_NOTIFICATION);
		toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		startActivityForResult(toneIntent, PICKNOTIFTONE);
	}

	/**
	 * The list is restored from any search first, so it is not left filtered when the user comes
	 * back. openConversation keeps onPause from overwriting the last-screen name. The same user is
	 * both the reply target and the sender.
	 */
	private void openTheConversation(String sendReplyTo) {

		try {
			resetChatRows();
			ChatMainScreen.openConversation = true;
			ReplyToMsgAttributes obj = new ReplyToMsgAttributes();
			obj.sendReplyTo = sendReplyTo;
			obj.userWhoSentMsg = sendReplyTo;
			Utils.openConversationScreen(obj);

		} catch (Exception Ex) {
		}
	}

    /**
     * Direction 1 means the row's last message was sent by this user, so the header reads 'By me'
     * and the sender is the own user name. A message from today shows only an AM/PM time; older
     * ones show day, month, year and time. The reply details travel as Gson JSON in the
     * 'replyattr' extra.
     */
    private void showSearchText(RowItem rowItem) {
        ReplyToMsgAttributes replyToMsgAttributes = new ReplyToMsgAttributes();
        String userName = "";

        if (rowItem.getMsgDirection() == 1) {
            userName = "By me";
            replyToMsgAttributes.userWhoSentMsg = MessagesHelper.getMessageInstance().getMyUserName();
        } else {
            userName = "By " + rowItem.member_name;
            replyToMsgAttributes.userWhoSentMsg = rowItem.user_name;
        }

        String dateStr = "";
        if (Utils.CompareDates(rowItem.getLastMsgDate(), new Date()) == 0) {
            dateStr  = Utils.DateTimeToAMPMString(rowItem.getLastMsgDate());
        } else {
            dateStr = Utils.DateTimeToString(rowItem.getLastMsgDate(), "dd-MMM-yy HH:mm");
        }

        Intent toolTip = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
        toolTip.putExtra("hdr", userName);
        toolTip.putExtra("freetext", rowItem.getLastMsg());
        toolTip.putExtra("ftr", dateStr);

        replyToMsgAttributes.sendReplyTo           = rowItem.user_name;
        replyToMsgAttributes.userSendingResponse = MessagesHelper.getMessageInstance().getMyUserName();

        replyToMsgAttributes.typeofMsgRepliedTo     = MyMessage.MSG_TYPE_TEXT;
        replyToMsgAttributes.idOfMsgRepliedTo     = rowItem.getMessageID();
        replyToMsgAttributes.txtOfMsgRepliedTo    = rowItem.getLastMsg();

        replyToMsgAttributes.replyTextAt            = rowItem.getLastMsgDate();
        replyToMsgAttributes.msgDirection = rowItem.getMsgDirection();

        Gson gson = new Gson();
        toolTip.putExtra("replyattr", gson.toJson(replyToMsgAttributes));

        startActivity(toolTip);
    }

	/**
	 * The email is addressed to the user's own profile address. The file is attached as a
	 * FileProvider content uri with a read grant, since a plain file path cannot be opened by the
	 * mail app.
	 */
	private void sendEmail(String filePath, String user) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {MessagesHelper.getMessageInstance().getMyProfile().email});
            File file = new File(filePath);
            Uri fileUri = FileProvider.getUriForFile(XMPPConnHelper.getXmppConnInstance().appContext,
                    XMPPConnHelper.getXmppConnInstance().appContext.getString(R.string.file_provider_authority), file);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Conversation with " + user);
			emailIntent.putExtra(Intent.EXTRA_STREAM,  fileUri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(emailIntent);

		} catch (Exception Ex) {
		}
	}

	/**
	 * Installs the listener that turns the picked day into the From filter. A future day is
	 * refused with a toast. If no To date exists it becomes today. If From now falls after To, To
	 * moves to the same day: with To on day 10 and From set to day 15, To also becomes day 15. The
	 * search then re-runs with the current query.
	 */
	private void setFromDate(Calendar calendar) {
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

						try {
							GregorianCalendar cal_gc = new GregorianCalendar();
							cal_gc.set(Calendar.YEAR, year);
							cal_gc.set(Calendar.MONTH, monthOfYear);
							cal_gc.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							if (Utils.CompareDates(cal_gc.getTime(), Utils.getCurrentDateTime()) > 0) {
								ShowToast("Don't choose a future date");
							} else {
								if (searchFilterFromDate == null) {
									searchFilterFromDate = new GregorianCalendar();
								}

								searchFilterFromDate.set(Calendar.YEAR, year);
								searchFilterFromDate.set(Calendar.MONTH, monthOfYear);
								searchFilterFromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								((TextView) findViewById(R.id.fromdate)).setText(Utils.DateTimeToString(searchFilterFromDate.getTime(), "dd-MMM-yy"));
								if (searchFilterToDate == null) {
									searchFilterToDate = new GregorianCalendar();
									searchFilterToDate.setTime(Utils.getCurrentDateTime());
									((TextView) findViewById(R.id.todate)).setText(Utils.DateTimeToString(searchFilterToDate.getTime(), "dd-MMM-yy"));
								} else {
									if (Utils.CompareDates(searchFilterFromDate.getTime(), searchFilterToDate.getTime()) > 0) {
										searchFilterToDate.set(Calendar.YEAR, year);
										searchFilterToDate.set(Calendar.MONTH, monthOfYear);
										searchFilterToDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
										((TextView) findViewById(R.id.todate)).setText(Utils.DateTimeToString(searchFilterToDate.getTime(), "dd-MMM-yy"));
									}
								}

								updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());
							}

						} catch (Exception Ex) {
						}
					}
				});
	}

	/**
	 * Installs the listener for the To filter. A day before an existing From date is refused with
	 * a toast; there is no future-date check on this side. An accepted day updates the label and
	 * re-runs the search.
	 */
	private void setToDate(Calendar calendar) {
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

						try {
							GregorianCalendar cal_gc = new GregorianCalendar();
							cal_gc.set(Calendar.YEAR, year);
							cal_gc.set(Calendar.MONTH, monthOfYear);
							cal_gc.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							if (searchFilterFromDate != null &&
									Utils.CompareDates(cal_gc.getTime(), searchFilterFromDate.getTime()) < 0) {
								ShowToast("Don't choose a date earlier than starting From");
							} else {
								if (searchFilterToDate == null) {
									searchFilterToDate = new GregorianCalendar();
								}

								searchFilterToDate.set(Calendar.YEAR, year);
								searchFilterToDate.set(Calendar.MONTH, monthOfYear);
								searchFilterToDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								((TextView) findViewById(R.id.todate)).setText(Utils.DateTimeToString(searchFilterToDate.getTime(), "dd-MMM-yy"));
								updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());
							}

						} catch (Exception Ex) {
						}
					}
				});
	}

	/**
	 * An open drawer is closed and nothing else happens. Otherwise share mode and the entered PIN
	 * are cleared, the launcher screen is started when preference 'lnch' is true (its default),
	 * and the default back handling finishes this screen.
	 */
	@Override
	public void onBackPressed() {

		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawer(Gravity.RIGHT);
				return;
			}
		}

		invokedToShare =  false;
		MessagesHelper.getMessageInstance().userEnteredGdLock = -1;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

		if (pref.getBoolean("lnch", true)) {
			Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, LauncherIcons.class);
			startActivity(intent);
		}

		super.onBackPressed();
	}

    /**
     * Incoming text and files take the same path, so processIncomingData decides which messages
     * reach the list.
     */
    @Override
    public void TextMessageReceived(MyMessage msg, String userName) {
        processIncomingData(msg);
    }

    @Override
    public void FileReceived(MyMessage msg, String userName) {
        processIncomingData(msg);
    }

  	/**
  	 * Builds text such as '<name> is typing', using the saved contact name when known and the
  	 * sender's public name otherwise. Each started action writes that text into the visible row's
  	 * last-message view. Each stopped action redraws the list from row data, which replaces the
  	 * temporary text. Unknown actions return without change.
  	 */
  	@Override
   	public void UserAction(String userName, String senderUserName, String senderPublicName, int action) {
   		try {
   			StringBuilder sbMsg = new StringBuilder();

   			if (senderUserName != null) {
   				MyContact contact = MessagesHelper.getMessageInstance().getContact(senderUserName);
   				if (contact != null) {
   					sbMsg.append(contact.displayName);
   				} else {
   					sbMsg.append(senderPublicName);
   				}

   				sbMsg.append(" is ");
   			}

   			switch (action) {
   				case MyMessage.MSG_TYPE_USER_TYPING_STARTED:
				sbMsg.append(getResources().getString(R.string.lbl_user_typing));
   					setUserActionStartedMsg(userName, action, sbMsg.toString());
   					break;

   				case MyMessage.MSG_TYPE_USER_TYPING_STOPPED:
   					runnable.runCategory = MyRunnable.LISTDATACHANGED;
   					this.runOnUiThread(runnable);
   					break;

				case MyMessage.MSG_TYPE_USER_IMG_SEND_STARTED:
				sbMsg.append(getResources().getString(R.string.lbl_user_sending_img));
					setUserActionStartedMsg(userName, action, sbMsg.toString());
					break;

				case MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED:
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
					break;

				case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STARTED:
				sbMsg.append(getResources().getString(R.string.lbl_user_sending_video));
					setUserActionStartedMsg(userName, action, sbMsg.toString());
					break;

				case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED:
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
					break;

				case MyMessage.MSG_TYPE_USER_FILE_SEND_STARTED:
				sbMsg.append(getResources().getString(R.string.lbl_user_sending_file));
					setUserActionStartedMsg(userName, action, sbMsg.toString());
					break;

				case MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED:
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
					break;

   				default:
   					return;
   			}

   		} catch (Exception Ex) {
   		}
   	}

    /**
     * A changed chat row is handled like a new message, through the same filter in
     * processIncomingData.
     */
    @Override
     public void ChatRowChanged(MyMessage msg, String userName) {
	     processIncomingData(msg);
     }

	 /**
	  * Can be called from any thread, so the toast is posted to the main looper. It uses its own
	  * runnable, so a post of the shared one cannot replace this message.
	  */
	 @Override
	 public void ShowToast(String msg) {
		MyRunnable runnable = new MyRunnable();
		runnable.runCategory = MyRunnable.SHOWTOAST;
		runnable.inputObj = msg;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	  }

	/**
	 * On a background thread, maps the shared MIME type by prefix: image/ to image, video/ to
	 * video, text/ to text when there is no stream and to file when there is one, anything else to
	 * file. For example text/plain with EXTRA_STREAM is sent as a file. Outside share mode it sets
	 * -1 and restores the normal title and any location subtitle on the UI thread.
	 */
	private void setCallingIntentDetails(final String type) {
		new Thread() {
			public void run() {
				try {
					sendFileType = -1;

					if (invokedToShare) {
						if (type.startsWith("image/")) {
							sendFileType = MyMessage.MSG_TYPE_IMAGE;
						} else if (type.startsWith("video/")) {
							sendFileType = MyMessage.MSG_TYPE_VIDEO;
						} else if (type.startsWith("text/")) {
							if (callingIntent.uri == null) {
								sendFileType = MyMessage.MSG_TYPE_TEXT;
							} else {
								sendFileType = MyMessage.MSG_TYPE_FILE;
							}
						} else {
							sendFileType = MyMessage.MSG_TYPE_FILE;
						}

						Handler handler = new Handler(Looper.getMainLooper());
						MyRunnable runnable = new MyRunnable();
						runnable.runCategory = MyRunnable.SETTITLE;
						handler.post(runnable);

					} else {
						sendFileType = -1;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (mainChatToolBar != null) {
										mainChatToolBar.setTitle(R.string.title_activity_chat_screen);
										if (GoogleMapUtils.findMeRecipientName != null) {
											mainChatToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
											mainChatToolBar.setSubTitle("with " + GoogleMapUtils.findMeRecipientName);
										}
									}
								} catch (Exception Ex) {
								}
							}
						});
					}
				} catch (Exception Ex) {
				}
			}
		}.start();
	}

	/**
	 * Scans only the rows on screen. Child views are numbered from the first visible row, so if
	 * rows 5 to 9 are visible, adapter item 5+i sits in child i, for i from 0 to 4. A user whose
	 * row is off screen gets no typing text.
	 */
	private void setUserActionStartedMsg(final String userName, final int action, final String msg) {

		try {
			if (mainListView != null && mainListViewAdapter != null) {
				View chatRowItem = null;
				int firstVisiblePosition = mainListView.getFirstVisiblePosition();
				int lastVisiblePosition = mainListView.getLastVisiblePosition();
				int sizeOfVisibleRows = lastVisiblePosition - firstVisiblePosition + 1;

				for (int mainListRow = 0; mainListRow < sizeOfVisibleRows; mainListRow++) {
					RowItem rowItem = (RowItem) mainListViewAdapter.getItem(mainListRow + firstVisiblePosition);
					if (rowItem.user_name.equals(userName)) {
						chatRowItem = mainListView.getChildAt(mainListRow);
						break;
					}
				}

				if (chatRowItem != null) {
					final View finalChatRowItem = chatRowItem;
					mainListView.post(new Runnable() {

						public void run() {
							try {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
								TextView txtLastMsg = (TextView) finalChatRowItem.findViewById(R.id.lastmsg);
								if (txtLastMsg != null)
									txtLastMsg.setText(msg);

							} catch (IllegalArgumentException | SecurityException | Resources.NotFoundException Ex) {
							}
						}
					});
				}
			}

		} catch (Exception Ex) {

		}
	}

    /**
     * Only the first row whose user matches, ignoring case, is changed: its last message becomes
     * the group-picture-changed text and it gets the new picture. The cached contact takes the
     * picture too, even if the user has no row.
     */
    @Override
    public void ProfilePicChanged(byte[] pic, int picID, String userName) {
        for (RowItem rowItem : rowItems) {
            if (userName.equalsIgnoreCase(rowItem.user_name)) {
                rowItem.setLastMsg(MessagesHelper.getMessageInstance().getLastMsgText(MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED, "", 0));
                rowItem.setProfilePicture(pic);
                rowItem.setProfile_pic_id(picID);
                runnable.runCategory = MyRunnable.LISTDATACHANGED;
                this.runOnUiThread(runnable);
                break;
            }
        }

        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        if (contact != null) {
            contact.setProfilePic(pic);
            contact.profilePicID = picID;
        }
    }


    /**
     * Copies the new display name and picture into the row returned by getChatRow, then redraws.
     * Users without a chat row are ignored.
     */
    @Override
	public void ProfileChanged(MyContact contact) {
		try {
			RowItem chatRow = MessagesHelper.getMessageInstance().getChatRow(contact.userName);
			if (chatRow != null) {
				chatRow.member_name = contact.displayName;
				chatRow.setProfilePicture(contact.getProfilePic());
				chatRow.setProfile_pic_id(contact.profilePicID);
				runnable.runCategory = MyRunnable.LISTDATACHANGED;
				this.runOnUiThread(runnable);
			}

		} catch (Exception Ex) {
		}
	}


	/**
	 * targetScreens is matched by substring, so any value containing ALL or MAIN refreshes this
	 * list.
	 */
	@Override
	public void RefreshView(String targetScreens) {
		try {
			if (targetScreens.indexOf("ALL") > -1 || targetScreens.indexOf("MAIN") > -1) {
				if (mainListView != null && mainListViewAdapter != null) {
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
				}
			}

		} catch (Exception Ex) {
		}
	}

	/**
	 * Can be called from background threads, so the toolbar change runs on the UI thread.
	 */
	@Override
	public void ProgressBarShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mainChatToolBar.showProgressBar();
				} catch (Exception Ex) {
				}
			}
		});
	}

	@Override
	public void ProgressBarHide() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mainChatToolBar.hideProgressBar();
				} catch (Exception Ex) {
				}
			}
		});
	}

	/**
	 * Rebuilds a message from the row's stored last message with the new status and direction.
	 * isFromNewUser is false, so refreshMainChatList updates the existing row instead of adding
	 * one. That update happens only for incoming messages or in share mode.
	 */
	@Override
	 public void DataChanged(String userName, long messageID, String messageBody, int msgDirection, int pingStatus, String targetScreens) {
		if (targetScreens.indexOf("ALL") > -1 || targetScreens.indexOf("MAIN") > -1) {
			RowItem rowItem = MessagesHelper.getMessageInstance().getChatRow(userName);
			MyMessage message = new MyMessage();

			if (rowItem != null) {
				rowItem.setPingStatus(pingStatus);

				message.setMessageUserName(userName);
				message.setMessageBody(rowItem.getLastMsg());
				message.setMessageDateTime(rowItem.getLastMsgDate());
				message.setMsgDirection(msgDirection);
				message.setPingStatus(pingStatus);
				message.isFromNewUser = false;

				refreshMainChatList(message);
			}
		}
	}

	/**
	 * Only the first row of the user is considered, and its status changes only when the message
	 * id and direction match its last message. Status only moves up: a lower incoming value is
	 * ignored. The exception is RECALL_FAILED, which sets the row to READ. The list is redrawn for
	 * a matching target in every case.
	 */
	@Override
	 public void StatusChanged(String userName, long messageID, int msgDirection, int pingStatus, String targetScreens) {

		try {
			if (targetScreens.indexOf("ALL") > -1 || targetScreens.indexOf("MAIN") > -1) {

				for (RowItem rowItem : rowItems) {
					if (rowItem.user_name.equalsIgnoreCase(userName)) {
						if (rowItem.getMessageID() == messageID && rowItem.getMsgDirection() == msgDirection) {

							if (pingStatus == MyMessage.MSG_TYPE_STATUS_RECALL_FAILED) {
								rowItem.setPingStatus(MyMessage.MSG_TYPE_STATUS_READ);
							} else {
								if (pingStatus > rowItem.getPingStatus()) {
									rowItem.setPingStatus(pingStatus);
								}
							}
						}
						break;
					}
				}

				MyRunnable runnable = new MyRunnable();
				runnable.runCategory = MyRunnable.LISTDATACHANGED;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(runnable);
			}

		} catch (Exception Ex) {
		}
	}

	/**
	 * Callbacks from the implemented interfaces that this screen does not use.
	 */
	@Override
	public void NetworkStatusChanged(int connStatus) {
	}


	@Override
	public void AttachmentDownloaded(String userName, long messageID, String fileName, String messageBody) {
	}

	/**
	 * Clears the location subtitle on the UI thread, matching what stopping the share from the
	 * context menu does.
	 */
	@Override
	public void LocationShareCancelled() {

	    runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mainChatToolBar.setSubTitleIcon(null);
                    mainChatToolBar.setSubTitle("");
                } catch (Exception Ex) {
                }
            }
        });
	}

	@Override
	public void CurrLocationReceived(String userName, String fileName) {
	}

	/**
	 * Updates the blocked flag of the first matching row, ignoring case, then redraws.
	 */
	@Override
	public void BlockStatusChanged(String userName, boolean isBlocked, String feedBack) {
		try {

			for (RowItem rowItem : rowItems) {

				if (rowItem.user_name.equalsIgnoreCase(userName)) {
					rowItem.setBlocked(isBlocked);
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
					break;
				}
			}

		} catch (Exception Ex) {
			// dont HANDLE
		}
	}

	@Override
	public void UserOnlineStatusReceived(String userName) {
	}

	/**
	 * Sets the unread count of the first matching row to zero, then redraws.
	 */
	@Override
	public void ClearBadgeCount(String userName) {

		try {

			for (RowItem rowItem : rowItems) {
				if (rowItem.user_name.equalsIgnoreCase(userName)) {
					rowItem.setUnreadMsgCount(0);
					runnable.runCategory = MyRunnable.LISTDATACHANGED;
					this.runOnUiThread(runnable);
					break;
				}
			}

		} catch (Exception Ex) {
		}
	}

	/**
	 * The badge is a view, so the new count is set on the UI thread.
	 */
	@Override
	public void EnqRespCountChanged(final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					svcRespCountBadge.setCount(count);
				} catch (Exception Ex) {
				}
			}
		});
	}

	@Override
	public void DownloadCancelled(String userName, long messageId) {
	}

	/**
	 * Every change to the list or its widgets is routed through this runnable by category. A
	 * caller sets runCategory (and inputObj for toasts) and posts it to the UI thread.
	 * ONLINESTATUSCHANGED has no case, so posting it does nothing.
	 */
	private class MyRunnable implements Runnable {

		public static final int LISTDATACHANGED 	= 1;
		public static final int ONLINESTATUSCHANGED	= 2;
		public static final int RESETDISPLAYMODE    = 3;
		public static final int SHOWTOAST           = 4;
		public static final int BACKUPALL           = 5;
		public static final int SETTITLE            = 6;
        public static final int LISTREFRESHSORT     = 7;


        public int runCategory;
		public Object inputObj;

		@Override
		public void run() {
			switch (runCategory) {
                case LISTDATACHANGED:
                    mainListViewAdapter.notifyDataSetChanged();
                    break;

                // Notifies the adapter of the changed rows and then re-sorts them, so a row with
                // new activity moves into place.
                case LISTREFRESHSORT:
                    mainListViewAdapter.notifyDataSetChanged();
                    mainListViewAdapter.sort();
                    break;

				// Leaves share mode. It collapses search, clears selections and multi-choice,
				// reloads conversations from the message helper, hides the send button, restores
				// the title, and adds the toolbar events and drawer menu that share mode had
				// skipped.
				case RESETDISPLAYMODE:
					if (!searchView.isIconified()) {
						searchView.setIconified(true);
					}
					mnuSearch.collapseActionView();
					mainListView.clearChoices();
					mainListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
					invokedToShare = false;
					rowItems.clear();
					rowItems.addAll(MessagesHelper.getMessageInstance().getChatInfoMainScreen());
					mainListViewAdapter.notifyDataSetChanged();
					mainListViewAdapter.sort();
					findViewById(R.id.fabSendToContacts).setVisibility(View.GONE);
					mainChatToolBar.setTitle(R.string.title_activity_chat_screen);

					Utils.attachToolbarEvents(ChatMainScreen.this);
					addMenuItems();
					break;

				case SETTITLE:
					if (mainChatToolBar != null) {
						mainChatToolBar.setTitle("Select a Contact");
					}

					break;

				case SHOWTOAST:
					Utils.ShowToast((String) inputObj, Toast.LENGTH_SHORT);
					break;

				case BACKUPALL:
					Utils.backupAll(ChatMainScreen.this);
					break;
			}
		}
	}

	/**
	 * Handles the search filter controls. 'Sent by me' resets the sender list to its blank entry,
	 * disables it and filters on the own user name; unchecking undoes this. The date fields seed a
	 * calendar from the filter or today, install the picker listener and open CustomDatePicker.
	 * Clear removes both dates and resets the labels. Every branch re-runs the current search.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.chkSentByMe:

                final View spSender = findViewById(R.id.spSender);
                boolean isChecked   = ((CheckBox) findViewById(R.id.chkSentByMe)).isChecked();

                if (isChecked) {
                    ((Spinner)spSender).setSelection(0);
                    spSender.setEnabled(false);
                    searchFilterSenderUserName = MessagesHelper.getMessageInstance().getMyUserName();
                } else {
                    spSender.setEnabled(true);
                    searchFilterSenderUserName = null;
                }

                updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());

                break;

            case R.id.fromdate:
				Calendar fromDate = new GregorianCalendar();

				if (searchFilterFromDate == null) {
					fromDate.setTime(Utils.getCurrentDateTime());
				} else {
					fromDate.setTime(searchFilterFromDate.getTime());
				}

				setFromDate(fromDate);

				Intent intentDatePicker = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomDatePicker.class);
				intentDatePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentDatePicker.putExtra("caller", this.getClass().getSimpleName());
				// The date travels as year#month#day, with Calendar's zero-based month: day 7 of
				// March in year Y is sent as 'Y#2#7'.
				intentDatePicker.putExtra("date", String.valueOf(fromDate.get(Calendar.YEAR)) +
						"#" + String.valueOf(fromDate.get(Calendar.MONTH))  +
						"#" +  String.valueOf(fromDate.get(Calendar.DAY_OF_MONTH)));
				startActivity(intentDatePicker);
				break;

			case R.id.todate:
				Calendar toDate = new GregorianCalendar();

				if (searchFilterToDate == null) {
					toDate.setTime(Utils.getCurrentDateTime());
				} else {
					toDate.setTime(searchFilterToDate.getTime());
				}

				setToDate(toDate);

				intentDatePicker = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomDatePicker.class);
				intentDatePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentDatePicker.putExtra("caller", this.getClass().getSimpleName());
				intentDatePicker.putExtra("date", String.valueOf(toDate.get(Calendar.YEAR)) +
						"#" + String.valueOf(toDate.get(Calendar.MONTH))  +
						"#" +  String.valueOf(toDate.get(Calendar.DAY_OF_MONTH)));
				startActivity(intentDatePicker);
				break;

			case R.id.lblClearDateFilter:
                searchFilterFromDate = null;
                searchFilterToDate   = null;
                ((TextView) findViewById(R.id.fromdate)).setText("From date");
                ((TextView) findViewById(R.id.todate)).setText("To date");
                updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());

                break;
		}
	}

	/**
	 * The filter section and the toolbar section each have their own animation instances, so
	 * onAnimationEnd can tell them apart by identity.
	 */
	private View lytToolbarSection;
	Animation fadeIn;
	Animation fadeOut;
	Animation tbFadeIn;
	Animation tbFadeOut;
	private boolean isSearchFilterVisible;

	/**
	 * Cross-fades the two sections: when the filter section finishes fading out, the toolbar fades
	 * in, and the reverse. The toolbar animations share this listener but match neither check, so
	 * the chain stops there.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeOut) {
			lytToolbarSection.startAnimation(tbFadeIn);
		} else if (animation == fadeIn) {
			lytToolbarSection.startAnimation(tbFadeOut);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Called by the adapter with a list position, which is looked up in rowItems. Always returns
	 * false; a bad position is swallowed by the catch.
	 */
	@Override
	public boolean onAskForPinToUnlock(int typePinAction, int rowItemPos) {
		try {
			askForPinToUnlock(typePinAction, rowItems.get(rowItemPos));
		} catch (Exception Ex) {
		}
		return false;
	}

	/**
	 * Wires up the send button and the list taps. Confirming a send collects the user names of
	 * checked rows on a background thread, clearing each check, and only then posts the display
	 * reset. Shared text is sent once per user. A text containing the group-invitation address is
	 * rewritten for each recipient by getInviteText. Any other type goes to sendAttachments.
	 * sendFileType goes back to -1 afterwards.
	 */
	private void attachEvents() {
		try {

            findViewById(R.id.fabSendToContacts).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The confirm text depends on sendFileType and the intent action, for example
                    // a count for several images.
                    String attachmentMessage = getAttachmentDisplayString();

                    final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(ChatMainScreen.this);
                    final AlertDialog alertDialog = builder.create();

                    builder.setTitle("Send Attachment")
                            .setMessage(attachmentMessage)
                            .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            })
                            .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                public void onClick(View view) {

                                    alertDialog.dismiss();

                                    new Thread() {

                                        public void run() {

                                            try {
                                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                                                ArrayList<String> allUserNames = new ArrayList<String>();
                                                RowItem rowItem = null;

                                                for (int rowItemPos = 0; rowItemPos < rowItems.size(); rowItemPos++) {
                                                    rowItem = rowItems.get(rowItemPos);
                                                    if (rowItem.isCheck) {
                                                        allUserNames.add(String.valueOf(rowItem.user_name));
                                                        rowItem.isCheck = false;
                                                    }
                                                }

                                                // The display reset is only posted, so it runs on
                                                // the UI thread while sending continues here. The
                                                // user names were already copied, so clearing
                                                // rowItems there does not change the recipient list.
                                                if (sendFileType == MyMessage.MSG_TYPE_TEXT) {
                                                    resetDisplayMode();
                                                    String msgBody = null;
                                                    boolean isInvitation = false;

                                                    if (callingIntent.clipData != null) {
                                                        // Only the first clip item's text is sent; a clip
                                                        // without text sends nothing.
                                                        if (callingIntent.clipData.getItemCount() > 0 &&
                                                                callingIntent.clipData.getItemAt(0).getText() != null) {
                                                            msgBody = callingIntent.clipData.getItemAt(0).getText().toString();
                                                            if (msgBody.contains("https://app.example:8091/MyServletsForAndroidApps/addtogroup.jsp")) {
                                                                isInvitation = true;
                                                            }
                                                            for (String sendTo : allUserNames) {
                                                                String msgToSend = msgBody;
                                                                if (isInvitation) {
                                                                    msgToSend = getInviteText(sendTo, msgBody);
                                                                }

                                                                MessagesHelper.getMessageInstance().sendPing(null, sendTo, msgToSend, sendFileType, false, null, null, -1, -1, null, null, null, -1);
                                                            }
                                                        }
                                                    }
                                                    sendFileType = -1;
                                                } else {

                                                    resetDisplayMode();

                                                    sendAttachments(allUserNames);

                                                    sendFileType = -1;
                                                }
                                            } catch (Exception Ex) {
                                            }
                                        }

                                    }.start();
                                }
                            });

                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();
                }
            });

			// Stores the position before showing the popup, because onMenuItemClick reads the row
			// from that field.
			mainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					currSelListItem = position;
					showPopupMenu(view, position);
					return true;
				}
			});

			// In share mode a tap toggles the row's check mark. With the search filter open, a tap
			// shows the matched message, asking for the PIN first on a locked chat when
			// isGdLockPinSet is false. Otherwise it opens the conversation under the same PIN
			// rule.
			mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					try {
						MessagesHelper.getMessageInstance().setIsMainScreenInForeground(false);
						if (mainListViewAdapter != null && mainListViewAdapter.getDataSource() != null) {
                            RowItem rowItem = ((ArrayList<RowItem>)mainListViewAdapter.getDataSource()).get(position);

                            if (rowItem != null) {
                                String sendReplyTo = rowItem.user_name;
                                String nameToDisplay = rowItem.member_name;

                                if (invokedToShare) {
                                    rowItem.isCheck = (rowItem.isCheck) ? false : true;
                                    mainListViewAdapter.notifyDataSetChanged();

                                } else {
                                    if (isSearchFilterVisible) {
										if (rowItem.isLocked && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
											askForPinToUnlock(MyTextWatcher.SHOWSEARCHTEXT, rowItem);
										} else {
											showSearchText(rowItem);
										}
                                    } else {
										if (!rowItem.isLocked) {
											openTheConversation(sendReplyTo);
										} else if (MessagesHelper.getMessageInstance().isGdLockPinSet()) {
											openTheConversation(sendReplyTo);
										} else {
											askForPinToUnlock(MyTextWatcher.OPENCONV, rowItem);
										}
                                    }
                                }

                            }
                        }
					} catch (Exception Ex) {
					}
				}
			});

		} catch (Exception Ex) {
		}
	}

    /**
     * Sets the drawer to half the screen width: 540 px on a 1080 px wide display. Items come from
     * Utils.getMenuItems with true, falling back to false when that gives null or none. Width and
     * adapter are applied in a post to the list, because this runs off the UI thread during
     * processOnLoad.
     */
    private void addMenuItems() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        int width = getResources().getDisplayMetrics().widthPixels/2;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
        params.width = width;

        menuItems = Utils.getMenuItems(ChatMainScreen.class.getSimpleName(), true);
        if (menuItems == null || menuItems.size() == 0) {
            menuItems = Utils.getMenuItems(ChatMainScreen.class.getSimpleName(), false);
        }

        mMnuAdapter = new CustomMainScrMenuAdapter(this, menuItems);
        final DrawerLayout.LayoutParams finalParams = params;

        mDrawerList.post(new Runnable() {
            public void run() {
                mDrawerList.setLayoutParams(finalParams);
                mDrawerList.setAdapter(mMnuAdapter);
            }
        });
    }

	/**
	 * Creates the animations, the shared date picker and the listeners of the badge, drawer
	 * button, drawer list, global search card, filter controls and sender list. processOnLoad
	 * calls it from a post on the main looper.
	 */
	private void attachOtherEvents() {


		fadeIn      = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut     = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);

		tbFadeIn    = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		tbFadeOut   = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		tbFadeIn.setAnimationListener(this);
		tbFadeOut.setAnimationListener(this);

		datePicker = new DatePicker(XMPPConnHelper.getXmppConnInstance().appContext);

		// Opening enquiries also finishes this screen, so back from there does not return here.
		svcRespCountBadge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intentEnquiries = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, MyEnquiries.class);
					startActivity(intentEnquiries);
					ChatMainScreen.this.finish();
				} catch (Exception Ex) {
				}
			}
		});

		final ImageView mShowLeft = (ImageView)findViewById(R.id.ld_drawer);

		if (mShowLeft != null) {
			mShowLeft.setVisibility(View.VISIBLE);
			mShowLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
							drawerLayout.closeDrawer(Gravity.RIGHT);
						} else {
							drawerLayout.openDrawer(Gravity.RIGHT);
						}
					} catch (Exception Ex1) {
					}
				}
			});
		}

	    // The chosen action runs on a new thread while the drawer closes at once.
	    // onMenuItemSelected therefore always runs off the UI thread.
	    mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    currMenuPos = position;
                    final MainScrMenuRowItem currMenuItem = menuItems.get(currMenuPos);
                    new Thread() {

                        public void run() {
                            try {
                                onMenuItemSelected(currMenuItem.getMenuID());
                            } catch (Exception Ex) {
                            }
                        }
                    }.start();

                    drawerLayout.closeDrawer(Gravity.RIGHT);

                } catch (Exception Ex) {
                }
            }
        });

		// Re-submits the current query, which goes through onQueryTextSubmit with its
		// four-character minimum.
		CardView cardGlobalSearch = (CardView) findViewById(R.id.searchGlobal);
        cardGlobalSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (searchView != null) {
                    searchView.setQuery(searchView.getQuery(), true);
                }
            }
        });

        findViewById(R.id.chkSentByMe).setOnClickListener(this);
        findViewById(R.id.fromdate).setOnClickListener(this);
        findViewById(R.id.todate).setOnClickListener(this);
        findViewById(R.id.lblClearDateFilter).setOnClickListener(this);

        Spinner spSender = (Spinner)findViewById(R.id.spSender);
        // Position above 0 filters on contact position-1, clears 'Sent by me' and re-searches.
        // Position 0 clears the sender filter, and re-searches only when 'Sent by me' is checked.
        spSender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CheckBox chkMe = ((CheckBox) findViewById(R.id.chkSentByMe));

                if (position > 0) {
                    searchFilterSenderUserName = MessagesHelper.getMessageInstance().contactsInfoMainScreen.get(position - 1).userName;
                    chkMe.setChecked(false);
                    updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());
                } else {
                    searchFilterSenderUserName = null;
                    if (chkMe.isChecked() == true) {
                        updateSearchResults(searchView.getQuery().toString().trim().toLowerCase());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
	}

	@Override
	public void onDismiss(PopupMenu menu) {

	}

	/**
	 * Shows two tap-target prompts on the title in sequence. Pressing outside the first, or
	 * finishing it, dismisses it and opens the second. Finishing the second stores 'bubmain' and
	 * 'keyft' as false and clears the Constants flag, so later calls return at the first check.
	 */
	private void showBubbles() {

		if (!Constants.showBubbleMainScrLoad)
			return;

		StringBuilder sbMsg = new StringBuilder();
		sbMsg.append("Send your friend")
				.append("\n   * a Reminder")
				.append("\n   * a Sticky note")
                .append("\n   * your live location")
				.append("\n   * or a recharge");

		int bgColor;
		int priTxtColor;
		int secTxtColor;

		// The getColor overload that takes a theme exists only from Android 6.0; older versions
		// use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bgColor     = getResources().getColor(R.color.bubblebg, null);
			priTxtColor = getResources().getColor(R.color.bubblepritext, null);
			secTxtColor = getResources().getColor(R.color.bubblesectext, null);

		} else {
			bgColor     = getResources().getColor(R.color.bubblebg);
			priTxtColor = getResources().getColor(R.color.bubblepritext);
			secTxtColor = getResources().getColor(R.color.bubblesectext);

		}

        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(findViewById(R.id.lytTitle))
                .setPrimaryText("Long press on a Conversation")
                .setSecondaryText(sbMsg.toString())
				.setFocalColour(Color.TRANSPARENT)
				.setBackgroundColour(bgColor)
				.setPrimaryTextColour(priTxtColor)
				.setSecondaryTextColour(secTxtColor)
				.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
				.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                            prompt.dismiss();

                            new MaterialTapTargetPrompt.Builder(ChatMainScreen.this)
                                    .setTarget(findViewById(R.id.lytTitle))
                                    .setPrimaryText("Lock up your chats")
                                    .setSecondaryText("Set a GD pin under Settings. Then you may lock any chat.\nA locked chat can be opened only by entering the PIN.")
                                    .setFocalColour(Color.TRANSPARENT)
                                    .setBackgroundColour(bgColor)
                                    .setPrimaryTextColour(priTxtColor)
                                    .setSecondaryTextColour(secTxtColor)
                                    .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                                    .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                                    .setAutoDismiss(true)
                                    .setAutoFinish(true)
                                    .setCaptureTouchEventOutsidePrompt(true)
                                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                        @Override
                                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                            if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                                                prompt.dismiss();
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean("bubmain", false);
                                                editor.putBoolean("keyft", false);
                                                editor.apply();

                                                Constants.showBubbleMainScrLoad = false;
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .show();
    }

    /**
     * For a new user, builds a row from the saved contact, marked bold with one unread message
     * when it is incoming (direction 0) below READ, and appends it. For a known user, only
     * incoming messages or share mode update the first row whose user name matches exactly;
     * incoming unread messages also refresh that row's badge with its current count. The list is
     * then re-sorted.
     */
    private void refreshMainChatList(MyMessage msg) {

        try {
            String dateStr = "";

            if (Utils.CompareDates(msg.getMessageDateTime(), new Date()) == 0) {
                dateStr  = Utils.DateTimeToAMPMString(msg.getMessageDateTime());
            } else {
                dateStr = Utils.DateTimeToString(msg.getMessageDateTime(), "dd-MMM-yyyy");
            }

            // The row shows the text getLastMsgText produces for the message type, body and
            // direction, not the raw body.
            String lastMsg = MessagesHelper.getMessageInstance().getLastMsgText(msg.getMsgType(), msg.getMessageBody(), msg.msgdirection);

            if (msg.isFromNewUser) {
                MyContact newContact = MessagesHelper.getMessageInstance().getContact(msg.getMessageUserName());
                RowItem rowItem = new RowItem(newContact.userName,  newContact.displayName, newContact.jFullID, 0,
                        newContact.profile_pic, lastMsg, msg.getMessageDateTime(),
                        msg.getPingStatus());

                rowItem.setMessageID(msg.getMsgIdFromOrigin());
                rowItem.setMsgDirection(msg.getMsgDirection());

                if (msg.getMsgDirection() == 0 &&
                        msg.getPingStatus() < MyMessage.MSG_TYPE_STATUS_READ) {
                    rowItem.setUnreadMsgCount(1);
                    rowItem.setBoldDisplay(true);

                } else {
                    rowItem.setBoldDisplay(false);
                }

                rowItem.isLocked = newContact.gdLockActive;
                rowItem.isImportant = msg.isImportant;

                rowItems.add(rowItem);
                // Adding a new user's row also leaves share mode.
                invokedToShare = false;

            } else {
                if (msg.getMsgDirection() == 0 ||
                        invokedToShare) {
                    for (RowItem rowItem : rowItems) {
                        if (rowItem.user_name.equals(msg.getMessageUserName())) {
                            rowItem.setMessageID(msg.getMessageID());
                            rowItem.setMsgDirection(msg.getMsgDirection());
                            rowItem.setLastMsg(lastMsg);
                            rowItem.setLastMsgDate(msg.getMessageDateTime());
                            rowItem.setPingStatus(msg.getPingStatus());
                            rowItem.isImportant = msg.isImportant;
                            if (msg.getMsgDirection() == 0) {
                                if (msg.getPingStatus() < MyMessage.MSG_TYPE_STATUS_READ) {
                                    rowItem.setBoldDisplay(true);
                                    String userName = rowItem.user_name;
                                    // The user name and count are copied before posting, so the
                                    // badge gets the values read here.
                                    int badgeCount = rowItem.getUnreadMsgCount();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                setUnreadCountOnBadge(userName, badgeCount);
                                            } catch (Exception Ex) {
                                            }
                                        }
                                    });

                                } else {
                                    rowItem.setBoldDisplay(false);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            MyRunnable runnable = new MyRunnable();
            runnable.runCategory = MyRunnable.LISTREFRESHSORT;
            runOnUiThread(runnable);
        } catch (Exception Ex) {
        }
    }

	/**
	 * Runs on a background thread. If boot-up has succeeded, rows are reloaded from the database
	 * only when the REFRESH_CHAT_ROWS_TAG extra is true. If not, boot-up runs and the message
	 * service starts unless a connection check is already running. A fresh rowItems then gets
	 * conversations sorted by the adapter, or in share mode contacts sorted by name with
	 * multi-select. The adapter goes to the list on the UI thread.
	 */
	private void getMainScreenInfo() {

		mainListView = (ListView) findViewById(R.id.mainListView);
		matchedRows = new ArrayList<RowItem>();

		if (Utils.IsAppBootUpSuccess) {
			Bundle bundle = getIntent().getExtras();
			boolean loadChatRows = false;
			if (bundle != null) {
				loadChatRows = bundle.getBoolean(REFRESH_CHAT_ROWS_TAG);
			}
			if (loadChatRows) {
				MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
			}
		} else {
			Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();

			if (!XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress()) {
				try {
					Utils.runMessageService(-1, -1, 10);
				} catch (Exception Ex) {
					Utils.Log(Ex, "Excpn4GetMainScrInfo_nuw", "Excpn4GetMainScrInfo:");
				}
			}
		}

		rowItems = new ArrayList<RowItem>();

		if (!invokedToShare) {
			allConversations = MessagesHelper.getMessageInstance().getChatInfoMainScreen();
			rowItems.addAll(allConversations);

			registerForContextMenu(mainListView);
			getDisplayNames();
			mainListViewAdapter = new CustomAdapter(ChatMainScreen.this, ChatMainScreen.class.getSimpleName(), rowItems, invokedToShare);
			mainListViewAdapter.sort();

		} else {
			allContacts = MessagesHelper.getMessageInstance().getContacts(0,true);
			rowItems.addAll(allContacts);

			getDisplayNames();
			mainListViewAdapter = new CustomAdapter(ChatMainScreen.this, ChatMainScreen.class.getSimpleName(), rowItems, invokedToShare);
			mainListViewAdapter.sortByName();
			mainListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		ChatMainScreen.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mainListView.setAdapter(mainListViewAdapter);

				} catch (Exception Ex) {
				}
			}
		});
	}

	/**
	 * On its own thread, compares each individual contact's stored display name with its
	 * phone-book name. When both exist and differ, the connection helper is asked to update it.
	 * Contacts with either name missing, and group contacts, are skipped. Returns at once when the
	 * contact list is not loaded.
	 */
	private void getDisplayNames() {

		if (MessagesHelper.getMessageInstance().getContactsInfoMainScreen() == null)
			return;

		new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				try {
					int sizeOfContacts = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().size();

					for (int contactPos = 0; contactPos < sizeOfContacts; contactPos++) {
						MyContact contact = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().get(contactPos);
						if (contact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
							String currDisplayName = contact.displayName;
							String phoneBookName = Utils.GetPhoneBookName(contact);
							if (phoneBookName != null) {
								if (currDisplayName != null && !phoneBookName.equals(currDisplayName)) {
									XMPPConnHelper.getXmppConnInstance().updateDisplayName(contact, phoneBookName);
								}
							}
						}
					}
				} catch (Exception Ex) {
				}
			}
		}.start();
	}

	/**
	 * With && binding tighter than ||, the list updates for outgoing messages (direction 1) except
	 * pharmacy prescriptions, and for incoming ones (direction 0) except service enquiry
	 * responses. An incoming enquiry response, for example, leaves the list unchanged.
	 */
	private void processIncomingData(final MyMessage msg) {
		try {

            if (msg.msgdirection == 1 && msg.msgType != MyMessage.MSG_TYPE_PHARMA_PRESCP ||
                (msg.msgdirection == 0 && msg.msgType != MyMessage.MSG_TYPE_SVC_ENQ_RESP)) {
                // the list's rows change on the UI thread, where the list reads them
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshMainChatList(msg);
                    }
                });
            }
		} catch (Exception Ex) {
		}
	}

	/**
	 * Builds the send confirmation text. A single item uses its type in the wording; several give
	 * a count, as in 'Send 3 images to selected Contacts ?'. Shared text gets wording only for
	 * SEND. The result is an empty string when sendFileType is -1 or no case fits.
	 */
	private String getAttachmentDisplayString() {
		StringBuilder msg = new StringBuilder();
		try {

			switch (sendFileType) {
				case MyMessage.MSG_TYPE_TEXT:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						msg.append("Send to selected Contacts ?");
					}
					break;

				case MyMessage.MSG_TYPE_IMAGE:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						msg.append("Send image to selected Contacts ?");
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {
						msg.append("Send " + callingIntent.aUri.size() + " images to selected Contacts ?");
					}
					break;

				case MyMessage.MSG_TYPE_VIDEO:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						msg.append("Send video to selected Contacts ?");
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {
						msg.append("Send " + callingIntent.aUri.size() + " videos to selected Contacts ?");
					}
					break;

				case MyMessage.MSG_TYPE_FILE:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						msg.append("Send file to selected Contacts ?");
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {
						msg.append("Send " + callingIntent.aUri.size() + " files to selected Contacts ?");
					}
					break;
			}

		} catch (Exception Ex) {
		}

		return msg.toString();
	}

	/**
	 * A single image or video is sent once per recipient with its original uri, after taking a
	 * persistable read grant. Several items are each copied with saveACopy first, or sent from the
	 * original uri with the last Attachment flag true when copying fails. Each item gets one
	 * Attachment per recipient, all passed as Gson JSON in 'tosend' to SendAttachmentService. Two
	 * images for three recipients make six Attachments.
	 */
	private void sendAttachments(ArrayList<String> allUserNames) {

		try {

			switch (sendFileType) {
				case MyMessage.MSG_TYPE_TEXT:
					// not applicable
					break;

				case MyMessage.MSG_TYPE_IMAGE:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						// A single shared image without a stream uri cannot be sent, so only a
						// toast is shown.
						if (callingIntent.uri == null) {
							IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Does not seem to be a valid Image, please check");

						} else {
							for (String sendTo : allUserNames) {
								takePersistablePermission(callingIntent.uri);
								AttachmentManager attachmentManager = new AttachmentManager(sendTo, callingIntent.uri.toString(), sendFileType, null, null,true);
								attachmentManager.execute();
							}
						}

					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {

						int sizeOfAttachments = callingIntent.aUri.size();
						boolean shareCompressedVersion = true;
						List<Attachment> attachments = new ArrayList<Attachment>();

						for (int attach = 0; attach < sizeOfAttachments; attach++) {
							Uri filePath = saveACopy(callingIntent.aUri.get(attach), sendFileType);
                            if (filePath == null) {
                                takePersistablePermission(callingIntent.aUri.get(attach));
                                filePath = callingIntent.aUri.get(attach);
                                shareCompressedVersion = true;
                            } else {
                                shareCompressedVersion = false;
                            }

							for (String sendTo : allUserNames) {
                                attachments.add(new Attachment(sendTo, filePath.toString(), sendFileType, null, null, shareCompressedVersion));
                            }
                        }

						Intent doTheSendWork = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
						doTheSendWork.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Gson gson = new Gson();
						doTheSendWork.putExtra("tosend", gson.toJson(attachments));
						XMPPConnHelper.getXmppConnInstance().appContext.startService(doTheSendWork);
					}

					break;

				case MyMessage.MSG_TYPE_VIDEO:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						for (String sendTo : allUserNames) {
							takePersistablePermission(callingIntent.uri);
							AttachmentManager attachmentManager = new AttachmentManager(sendTo, callingIntent.uri.toString(), sendFileType, null, null, true);
							attachmentManager.execute();
						}
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {

						int sizeOfAttachments = callingIntent.aUri.size();
						boolean shareCompressedVersion = true;
						List<Attachment> attachments = new ArrayList<Attachment>();

						for (int attach = 0; attach < sizeOfAttachments; attach++) {
							Uri filePath = saveACopy(callingIntent.aUri.get(attach), sendFileType);
							if (filePath == null) {
								takePersistablePermission(callingIntent.aUri.get(attach));
								filePath = callingIntent.aUri.get(attach);
								shareCompressedVersion = true;
							} else {
								shareCompressedVersion = false;
							}

							for (String sendTo : allUserNames) {
								attachments.add(new Attachment(sendTo, filePath.toString(), sendFileType, null, null, shareCompressedVersion));
							}
						}

						Intent doTheSendWork = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
						doTheSendWork.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Gson gson = new Gson();
						doTheSendWork.putExtra("tosend", gson.toJson(attachments));
						XMPPConnHelper.getXmppConnInstance().appContext.startService(doTheSendWork);
					}
					break;

				case MyMessage.MSG_TYPE_FILE:
					if (Intent.ACTION_SEND.equals(callingIntent.action)) {
						takePersistablePermission(callingIntent.uri);
						// A single file is described as its three path details joined with ':::',
						// and every recipient gets the same string.
						String[] fileDetails = Utils.getFilePathFromUri(callingIntent.uri);

						if (fileDetails != null) {
							String attachmentParam = fileDetails[0] + ":::" + fileDetails[1] + ":::" + fileDetails[2];
							for (String sendTo : allUserNames) {
								AttachmentManager attachmentManager = new AttachmentManager(sendTo, attachmentParam, sendFileType, null, null, true);
								attachmentManager.execute();
							}

						} else {
							IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Unable to get Path of File");
						}

					} else if (Intent.ACTION_SEND_MULTIPLE.equals(callingIntent.action) && callingIntent.aUri != null) {
						int sizeOfAttachments = callingIntent.aUri.size();
						boolean shareCompressedVersion = true;
						List<Attachment> attachments = new ArrayList<Attachment>();

						for (int attach = 0; attach < sizeOfAttachments; attach++) {
							Uri filePath = saveACopy(callingIntent.aUri.get(attach), sendFileType);
                            if (filePath == null) {
                                takePersistablePermission(callingIntent.aUri.get(attach));
                                filePath = callingIntent.aUri.get(attach);
                                shareCompressedVersion = true;
                            } else {
                                shareCompressedVersion = false;
                            }

                            // Items whose path details cannot be resolved are skipped, so the
                            // others are still sent.
                            String[] fileDetails = Utils.getFilePathFromUri(filePath);
                            if (fileDetails == null)
                                continue;
                            String attachmentParam = fileDetails[0] + ":::" + fileDetails[1] + ":::" + fileDetails[2];

                            for (String sendTo : allUserNames) {
                                attachments.add(new Attachment(sendTo, attachmentParam, sendFileType, null, null, shareCompressedVersion));
                            }
                        }

						Intent doTheSendWork = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
						doTheSendWork.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Gson gson = new Gson();
						doTheSendWork.putExtra("tosend", gson.toJson(attachments));
						XMPPConnHelper.getXmppConnInstance().appContext.startService(doTheSendWork);

					}

					break;
			}

		} catch (Exception Ex) {
		}
	}

	/**
	 * Asks to keep read access to the shared uri after this screen is gone. Exceptions are
	 * swallowed, for example when the uri offers no persistable grant, so sending continues either
	 * way.
	 */
	private void takePersistablePermission(Uri uri) {

		try {
			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (Exception Ex) {
		}
	}

	/**
	 * Copies a shared item into the outgoing attachments folder under the root directory. It
	 * returns a FileProvider uri for the copy, or null when the folder cannot be made, the source
	 * cannot be opened or copying fails. The name comes from the provider's DISPLAY_NAME cut to
	 * its last path segment, or from the uri's file path when that gives nothing.
	 */
	private Uri saveACopy(Uri srcUri, int sendFileType) {

	    Uri retUri = null;

		StringBuilder fileName = new StringBuilder();
		Context context = XMPPConnHelper.getXmppConnInstance().appContext;

		String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		Cursor returnCursor = context.getContentResolver().query(srcUri, projection, null, null, null);

		if (returnCursor != null) {
			int cursorIndex = -1;
			if (returnCursor.moveToFirst()) {
				cursorIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (cursorIndex > -1) {
					String displayName = returnCursor.getString(cursorIndex);
					if (displayName != null) {
						fileName.append(new File(displayName).getName());
					}
				}

				cursorIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
				if (cursorIndex > -1) {
					long specsize = returnCursor.getLong(cursorIndex);
				}
			}

			returnCursor.close();
		}

		// Falls back to the uri's own path for uris that the provider query cannot describe.
		if (fileName.toString().isEmpty()) {

			// try with File
			File myFile = new File(srcUri.getPath());
			if (myFile.exists()) {
				fileName.append(myFile.getName());
				long fileSize = myFile.length();
			}
		}

		File dirToStore = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Attachments/Outgoing");
		if (!dirToStore.exists()) {
			dirToStore.mkdirs();
		}

		// mkdirs can fail silently, so the folder is checked again; null makes the caller use the
		// original uri.
		if (!dirToStore.exists()) {
			return null;
		}

		if (sendFileType == MyMessage.MSG_TYPE_IMAGE || sendFileType == MyMessage.MSG_TYPE_VIDEO || sendFileType == MyMessage.MSG_TYPE_FILE) {
			ParcelFileDescriptor pfd = null;
			FileInputStream in = null;
			try {
				FileDescriptor fileDescriptor = null;
			    try {
			    	pfd = context.getContentResolver().openFileDescriptor(srcUri, "r");
					fileDescriptor = pfd.getFileDescriptor();
				} catch (FileNotFoundException Ex) {
			    	// ignore here
				}

			    if (fileDescriptor != null) {
					in = new FileInputStream(fileDescriptor);

				} else {
			    	// try On file
					File myFile = new File(srcUri.toString());
					if (myFile.exists()) {
						in = new FileInputStream(myFile);
					}
				}

				// A random number from 0 to 999 goes in before the extension, so repeated shares
				// of the same name rarely collide. If getFileExtn gives 'jpg' for 'photo.jpg',
				// posOfDot is 6 and substring(0, 5) is 'photo', giving something like
				// 'photo42.jpg'.
				if (fileDescriptor != null) {

					StringBuilder fullFileName = new StringBuilder();
					Random rnd = new Random();
					String fileExtn = Utils.getFileExtn(fileName.toString(), false);

					if (fileExtn == null || fileExtn.isEmpty()) {
						fullFileName.append(fileName).append(String.valueOf(rnd.nextInt(1000))).append(".").append(fileExtn);
					} else {

						int posOfDot = fileName.indexOf(fileExtn);
						if (posOfDot > 0) {
							fullFileName.append(fileName.substring(0, posOfDot-1));
							fullFileName.append(String.valueOf(rnd.nextInt(1000)));
							fullFileName.append(".").append(fileExtn);
						} else {
							fullFileName.append(fileName).append(String.valueOf(rnd.nextInt(1000))).append(".").append(fileExtn);
						}
					}

					// store in file
					File myFile = new File(dirToStore.getAbsolutePath(), fullFileName.toString());
					// A display name that resolves outside the outgoing folder is refused, and
					// both streams are closed before returning null.
					if (!isInsideDir(dirToStore, myFile)) {
						in.close();
						pfd.close();
						return null;
					}
					FileOutputStream fos = new FileOutputStream(myFile);
					try {
						byte[] buf = new byte[4096];

						int len = 0;
						while ((len = in.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					} finally {
						fos.close();
					}

					try {
						// The copy is now the source, so the read grant on the original uri is
						// released; failure here is ignored.
						context.getContentResolver().releasePersistableUriPermission(srcUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} catch (Exception Ex) {
					}
                    retUri = FileProvider.getUriForFile(context,
                            context.getString(R.string.file_provider_authority), myFile);

				}

				in.close();
				pfd.close();

			} catch (Exception Ex) {
				// do nothing
			} finally {
				try { if (in != null) in.close(); } catch (IOException Ex) {}
				try { if (pfd != null) pfd.close(); } catch (IOException Ex) {}
			}
		}

		return retUri;
	}


	/**
	 * Canonical paths resolve '..' and symbolic links before the prefix test. The added separator
	 * stops a sibling folder such as 'Outgoing2' from passing as inside 'Outgoing'. A file named
	 * '../a' resolves outside the folder and returns false.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Uses its own runnable so the reset is not replaced by a later post of the shared one.
	 */
	private void resetDisplayMode() {
		Handler handler = new Handler(Looper.getMainLooper());
		MyRunnable runnable = new MyRunnable();
		runnable.runCategory = MyRunnable.RESETDISPLAYMODE;
		handler.post(runnable);
	}

	/**
	 * Finds the user's row among the visible children, in the same way as setUserActionStartedMsg,
	 * ignoring case. It shows the badge with the count when above zero and hides it otherwise. A
	 * row off screen is left alone.
	 */
	private void setUnreadCountOnBadge(String userName, int badgeCount) {
		View rowView = null;

		try {
            int firstVisiblePosition = mainListView.getFirstVisiblePosition();
            int lastVisiblePosition = mainListView.getLastVisiblePosition();
            int sizeOfVisibleRows = lastVisiblePosition - firstVisiblePosition + 1;

            for (int i = 0; i < sizeOfVisibleRows; i++) {
                RowItem tmpRowItem = (RowItem) mainListViewAdapter.getItem(i + firstVisiblePosition);
                if (tmpRowItem.user_name.equalsIgnoreCase(userName)) {
                    try {
                        rowView = mainListView.getChildAt(i);
                    } catch (Exception Ex) {
                        // do nothing
                    }
                    break;
                }
            }

            if (rowView != null) {
                Badge badge = (Badge) rowView.findViewById(R.id.mainScrBadge);
                if (badgeCount > 0) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(String.valueOf(badgeCount));
                } else {
                    badge.setVisibility(View.GONE);
                }
            }

        } catch (Exception Ex) {
        }
	}


	/**
	 * Runs on a background thread. When the delete removes no database rows, only the cached
	 * contact is reset and this single row is taken out of both lists. Otherwise the chat rows are
	 * reloaded from the database and replace the list. Pending messages are reloaded afterwards.
	 */
	private void deleteChatConversation(final String userName, final RowItem rowItem) {

		try {

			long rowsAffected = DbHelper.getDbHelperInstance().deleteChatConversation(userName);
			final boolean removeRowOnly = rowsAffected < 1;
			if (removeRowOnly) {
				MessagesHelper.getMessageInstance().resetContact(userName);

			} else {
				MessagesHelper.getMessageInstance().setChatInfoMainScreen(
						DbHelper.getDbHelperInstance().getMainScreenRowItems());
			}

			// the list's rows change on the UI thread, where the list reads them
			runOnUiThread(new Runnable() {
				public void run() {
					if (removeRowOnly) {
						allConversations.remove(rowItem);
						rowItems.remove(rowItem);
					} else {
						rowItems.clear();
						rowItems.addAll(MessagesHelper.getMessageInstance().getChatInfoMainScreen());
					}
					mainListViewAdapter.notifyDataSetChanged();
				}
			});

			MessagesHelper.getMessageInstance().setPendingMessages(
					DbHelper.getDbHelperInstance().getAllPendingMessages());

		} catch (Exception Ex) {
		}
	}

	/**
	 * Rewrites a group invitation for one recipient. Parameters are read from the text after the
	 * first '?': grpun gives the group id, and roomname gives the group name after decryption.
	 * With both found, the message gets a readable invitation plus 'NWRef:', the recipient's
	 * encrypted name, '##' and the group id. It returns null when there is no '?', and the body
	 * unchanged when either parameter is missing.
	 */
	private String getInviteText(String sendTo, String msgBody) {

        String retVal = msgBody;
        String grpUN = null;
	    String grpName = null;

        String[] parts = msgBody.split("\\?");
        if (parts.length < 2)
            return null;

        parts = parts[1].split("&");

        for (int partsPos = 0; partsPos < parts.length; partsPos++) {
            String part = parts[partsPos];
            // Parameters are matched by substring, and the value is whatever follows the first
            // '='. In 'a?grpun=g7&roomname=abc' the id is 'g7', and 'abc' is passed to decryption.
            if (part.contains("grpun")) {
                grpUN = part.substring(part.indexOf("=") + 1);
            } else if (part.contains("roomname")) {
                grpName = part.substring(part.indexOf("=") + 1);
                grpName = Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", grpName);
            }
        }

        if (grpUN != null && grpName != null) {
            StringBuilder msgToSend = new StringBuilder();
            msgToSend.append("You are invited to the group, ").append(grpName).append(".")
                    .append("\n").append("Just touch this message to join.");

            String myUserName = Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", sendTo);

            msgToSend.append("\n\n").append("NWRef:").append(myUserName).append("##").append(grpUN);
            retVal = msgToSend.toString();
        }

        return retVal;
    }
}
