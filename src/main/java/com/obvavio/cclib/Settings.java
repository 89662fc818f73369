/*
 * Runs the settings screen: it picks one of two layouts by display width, sends clicks on the
 * option rows to one handler, and opens the matching screen or action. On wide screens it also has
 * a floating button menu that slides six option rows up and back; isFABOpen tracks that menu, and
 * onBackPressed and onClick read it to close the menu first. Contact sync and account deletion ask
 * for confirmation, then run on background threads, and ShowToast posts their messages to the UI
 * thread. A two-step tap-target tour runs on load until a stored preference flag turns it off.
 * Event registrations are made in onResume and undone in onPause.
 */
package com.obvavio.cclib;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Serves as the click listener for its own views and, while registered in onResume, as the
 * receiver for "ShowToast" and "syncupdate" events.
 */
public class Settings extends AppCompatActivity implements View.OnClickListener, IEventsProgressInd, IEventsSync {

    /**
     * Display width from Utils.getDisplayDimension(true), read once in onCreate; above 700 selects
     * the wide layout and its floating menu, and at 700 or below the narrow layout.
     */
    private int screenWidth = 0;
    /**
     * This field and the layout, button and view fields below are set only in the wide branch of
     * onCreate and stay null in the narrow layout, so every use must be reached only when
     * screenWidth is above 700.
     */
    private LinearLayout linearLayoutMoreOptions;
    private LinearLayout fabLInviteFriend, fabLUserPref, fabLSetGdLock, fabLSyncWithServer, fabLChangePhoneNum, fabLDelAcc;
    private FloatingActionButton fab, fabInvite, fabUserPref, fabGdLock, fabSync, fabChangePhoneNum, fabDelAcc;
    private View fabBGLayout, inviteafriend, userpreferences, gdlock, syncwithserver, changephonenumber, deletemyaccount;

    /**
     * True while the floating menu is expanded. It stays false in the narrow layout, so the
     * isFABOpen checks in onBackPressed and onClick never reach closeFABMenu and its null fields
     * there.
     */
    private boolean isFABOpen = false;
    private CustomToolbar toolBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView because views take their theme when they are
        // inflated; setting it afterwards would not restyle the views already created.
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        screenWidth = Utils.getDisplayDimension(true);
        // Worked case: a width of 800 takes this branch and wires the floating menu, while 700 or
        // less falls to the narrow layout, and setOnClickEvents then returns before any floating
        // button setup.
        if ( screenWidth > 700) {
            setContentView(R.layout.activity_settings_hi_res);
            linearLayoutMoreOptions = (LinearLayout) findViewById(R.id.linearLayoutMoreOptions);
            fabLInviteFriend = (LinearLayout) findViewById(R.id.fabLInviteFriend);
            fabLUserPref = (LinearLayout) findViewById(R.id.fabLUserPref);
            fabLSetGdLock = (LinearLayout) findViewById(R.id.fabLSetGdLock);
            fabLSyncWithServer = (LinearLayout) findViewById(R.id.fabLSyncWithServer);
            fabLChangePhoneNum = (LinearLayout) findViewById(R.id.fabLChangePhoneNum);
            fabLDelAcc = (LinearLayout) findViewById(R.id.fabLDelAcc);

            inviteafriend = findViewById(R.id.inviteafriend);
            userpreferences = findViewById(R.id.userpreferences);
            gdlock = findViewById(R.id.gdlock);
            syncwithserver = findViewById(R.id.syncwithserver);
            changephonenumber = findViewById(R.id.changephonenumber);
            deletemyaccount = findViewById(R.id.deletemyaccount);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fabInvite = (FloatingActionButton) findViewById(R.id.fabInvite);
            fabUserPref = (FloatingActionButton) findViewById(R.id.fabUserPref);
            fabGdLock = (FloatingActionButton) findViewById(R.id.fabGdLock);
            fabSync = (FloatingActionButton) findViewById(R.id.fabSync);
            fabChangePhoneNum = (FloatingActionButton) findViewById(R.id.fabChangePhoneNum);
            fabDelAcc = (FloatingActionButton) findViewById(R.id.fabDelAcc);

            // These listeners are set again in setOnClickEvents; setting one twice simply replaces
            // it with the same handler.
            inviteafriend.setOnClickListener(this);
            userpreferences.setOnClickListener(this);
            gdlock.setOnClickListener(this);
            syncwithserver.setOnClickListener(this);
            changephonenumber.setOnClickListener(this);
            deletemyaccount.setOnClickListener(this);

            fabInvite.setOnClickListener(this);
            fabUserPref.setOnClickListener(this);
            fabGdLock.setOnClickListener(this);
            fabSync.setOnClickListener(this);
            fabChangePhoneNum.setOnClickListener(this);
            fabDelAcc.setOnClickListener(this);
        }
        else {
            setContentView(R.layout.activity_settings_low_res);
        }
        // Both layouts must contain R.id.toolbar, because it is looked up after either branch and
        // used without a null check.
        toolBar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.title_activity_settings);
        toolBar.setOnBackPressed(this);
        // setOnClickEvents has to run after the branch above, because in the wide layout it uses
        // fab, which that branch assigns.
        setOnClickEvents();
        showBubblesOnLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the app as foreground and the user as online each time this screen comes back,
        // which undoes the away state set by onPause.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
        Utils.setUserStatusAsOnline();
        // Registration here and removal in onPause mean this activity gets toast and sync events
        // only while it is in the foreground.
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerSync.getEventHandlerInstance().RegisterForEvent(this, "syncupdate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerSync.getEventHandlerInstance().UnregisterEvent(this, "syncupdate");
        // Stores the moment the user left as a formatted timestamp with milliseconds and zone
        // offset, together with this class name as the last screen shown.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
        Utils.storeLastScreenName(getClass().getName());
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open floating menu and stays on this screen; only a second press
        // leaves.
        if (isFABOpen) {
            closeFABMenu();
        }
        else {
            // Opens the main chat screen, then the super call finishes this activity, so Back from
            // settings always lands on that screen.
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    /**
     * Both layouts must contain every row id looked up here, since each lookup is used without a
     * null check. In the narrow layout two rows get shorter labels.
     */
    private void setOnClickEvents()
    {
        TextView textView = findViewById(R.id.userpreferences);
        // At exactly 700 the narrow layout is shown but this check keeps the long label, because
        // the layout test uses "> 700" and this one uses "< 700".
        if(screenWidth < 700) {
            textView.setText(getResources().getString(R.string.action_userpreferences_low_res));
        }
        textView.setOnClickListener(this);
        textView = findViewById(R.id.keyfeatures);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.gdlock);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.syncwithserver);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.changephonenumber);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.inviteafriend);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.deletemyaccount);
        if(screenWidth < 700) {
            textView.setText(getResources().getString(R.string.deletemyaccount_low_res));
        }
        textView.setOnClickListener(this);
        textView = findViewById(R.id.howtodoatask);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.about);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.contactus);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.sendFeedback);
        textView.setOnClickListener(this);
        textView = findViewById(R.id.eula);
        textView.setOnClickListener(this);

        //for animating and hiding floating action buttons of settings screen when its width is above 700
        if (screenWidth <= 700)
            return;

        // The dimmed backdrop behind the open menu; a tap on it closes the menu.
        fabBGLayout = findViewById(R.id.fabBGLayout);

        // Opens the menu by itself one second after load. The isFABOpen check skips this if the
        // user has already opened it by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFABOpen) {
                    showFABMenu();
                }
            }
        }, 1000);

        // The main button toggles the menu and turns 180 degrees each way.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFABOpen) {
                    showFABMenu();
                }
                else {
                    closeFABMenu();
                }
            }
        });

        fabBGLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
            }
        });
    }

    /**
     * Sets the flag first, so an animation-end callback left over from an earlier close sees the
     * menu as open and does not hide the rows again.
     */
    private void showFABMenu() {
        isFABOpen = true;
        // Dims the option list behind the menu almost to transparent; closeFABMenu restores full
        // opacity.
        linearLayoutMoreOptions.setAlpha(0.04f);
        fabLInviteFriend.setVisibility(View.VISIBLE);
        fabLUserPref.setVisibility(View.VISIBLE);
        fabLSetGdLock.setVisibility(View.VISIBLE);
        fabLSyncWithServer.setVisibility(View.VISIBLE);
        fabLChangePhoneNum.setVisibility(View.VISIBLE);
        fabLDelAcc.setVisibility(View.VISIBLE);
        fabBGLayout.setVisibility(View.VISIBLE);
        // rotationBy is relative, so each open and close must stay paired; an extra call to either
        // would leave the button turned by 180 degrees.
        fab.animate().rotationBy(180);
        // Each row slides up by its own dimension resource, from step1 to step6, so the rows fan
        // out above the main button.
        fabLInviteFriend.animate().translationY(-getResources().getDimension(R.dimen.setting_step1));
        fabLUserPref.animate().translationY(-getResources().getDimension(R.dimen.setting_step2));
        fabLSetGdLock.animate().translationY(-getResources().getDimension(R.dimen.setting_step3));
        fabLSyncWithServer.animate().translationY(-getResources().getDimension(R.dimen.setting_step4));
        fabLChangePhoneNum.animate().translationY(-getResources().getDimension(R.dimen.setting_step5));
        fabLDelAcc.animate().translationY(-getResources().getDimension(R.dimen.setting_step6));
    }

    /**
     * Hides the backdrop at once, but the rows stay visible while they slide back down to
     * translation 0, and are hidden only when the animation ends.
     */
    private void closeFABMenu() {
        isFABOpen = false;
        linearLayoutMoreOptions.setAlpha(1.0f);
        fabBGLayout.setVisibility(View.GONE);
        fab.animate().rotationBy(-180);
        fabLInviteFriend.animate().translationY(0);
        fabLUserPref.animate().translationY(0);
        fabLSetGdLock.animate().translationY(0);
        fabLSyncWithServer.animate().translationY(0);
        fabLChangePhoneNum.animate().translationY(0);
        // Only the last row carries the end listener. A ViewPropertyAnimator keeps its listener
        // for later animations on that view, so it also fires after the next open.
        fabLDelAcc.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag check keeps the rows visible if the menu was opened again before the
                // close animation ended, and also when the listener fires after an opening
                // animation.
                if (!isFABOpen) {
                    fabLInviteFriend.setVisibility(View.GONE);
                    fabLUserPref.setVisibility(View.GONE);
                    fabLSetGdLock.setVisibility(View.GONE);
                    fabLSyncWithServer.setVisibility(View.GONE);
                    fabLChangePhoneNum.setVisibility(View.GONE);
                    fabLDelAcc.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * The tour runs only while "bubsetgdlk" is true, which is its default on first run. The first
     * prompt points at the feedback row, and the second is built only when the first ends. Only
     * the second prompt's end sets the flag to false, so leaving after the first prompt shows both
     * again next time.
     */
    private void showBubblesOnLoad() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        final boolean bubsetgdlk = sharedPref.getBoolean("bubsetgdlk", true);
        if (bubsetgdlk) {
            int bubbleBgClr, bubblePriTxtClr, bubbleSecTxtClr;
            // From API 23 getColor takes a theme argument, here null; older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bubbleBgClr = getResources().getColor(R.color.bubblebg, null);
                bubblePriTxtClr = getResources().getColor(R.color.bubblepritext, null);
                bubbleSecTxtClr = getResources().getColor(R.color.bubblesectext, null);
            } else {
                bubbleBgClr = getResources().getColor(R.color.bubblebg);
                bubblePriTxtClr = getResources().getColor(R.color.bubblepritext);
                bubbleSecTxtClr = getResources().getColor(R.color.bubblesectext);
            }

            final int bubbleBgClrfin = bubbleBgClr;
            final int bubblePriTxtClrfin = bubblePriTxtClr;
            final int bubbleSecTxtClrfin = bubbleSecTxtClr;
            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(findViewById(R.id.sendFeedback))
                    .setPrimaryText("Share your Suggestion")
                    .setSecondaryText("Just type and press Send")
                    .setFocalColour(Color.TRANSPARENT)
                    .setBackgroundColour(bubbleBgClr)
                    .setPrimaryTextColour(bubblePriTxtClr)
                    .setSecondaryTextColour(bubbleSecTxtClr)
                    .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                    .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                    .setAutoDismiss(true)
                    .setAutoFinish(true)
                    .setCaptureTouchEventOutsidePrompt(true)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            // Only states 8 and 4 are acted on. The second prompt is built only at that
                            // point, so the two prompts always appear one after the other, never
                            // together.
                            if (state == 8 || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                                // On the first prompt's end, "bubsetf" and "keyft" are set to
                                // false, but "bubsetgdlk" is left true until the second prompt
                                // finishes.
                                prompt.dismiss();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                                editor.putBoolean("bubsetf", false);
                                editor.putBoolean("keyft", false);
                                editor.apply();

                                new MaterialTapTargetPrompt.Builder(Settings.this)
                                        .setTarget(findViewById(R.id.gdlock))
                                        .setPrimaryText("Lock your chats using GD PIN")
                                        .setSecondaryText("Locking your chats is easy !\n\nSet a GD pin and lock a chat. When you go out of NuWay and come back, it will ask you once to enter your pin")
                                        .setFocalColour(Color.TRANSPARENT)
                                        .setBackgroundColour(bubbleBgClrfin)
                                        .setPrimaryTextColour(bubblePriTxtClrfin)
                                        .setSecondaryTextColour(bubbleSecTxtClrfin)
                                        .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                                        .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                                        .setAutoDismiss(true)
                                        .setAutoFinish(true)
                                        .setCaptureTouchEventOutsidePrompt(true)
                                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                            @Override
                                            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                // Same end states as the first prompt; this is the
                                                // only place the tour flag is cleared.
                                                if (state == 8 || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                                                    prompt.dismiss();

                                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                                                    editor.putBoolean("bubsetgdlk", false);
                                                    editor.putBoolean("keyft", false);
                                                    // apply() writes the change asynchronously, so a
                                                    // restart of the screen straight away could still
                                                    // read the old value for a moment.
                                                    editor.apply();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }
                    })
                    .show();
        }
    }

    private void showUserPref()
    {
        // Any failure to open the preferences screen is swallowed, and the user stays on settings.
        try {
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, UserPreferences.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    private void startSyncWithServer()
    {
        // Only one sync at a time is allowed: while Utils.syncInProgress is set, the user gets a
        // toast and no dialog.
        if (Utils.syncInProgress) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sync already in progress");
            return;
        }

        try {
            final CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(this);
            // The dialog is created before its buttons are set up, so both button handlers can
            // hold this instance and dismiss it.
            final AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialogBuilder.setTitle("Sync with Server")
                    .setMessage(getResources().getString(R.string.lbl_sync_contacts_confirmation))
                    .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            }
                    )
                    .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();

                                    // The sync runs off the UI thread. ShowToast can be called
                                    // from here because it posts its work to the UI thread itself.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ShowToast("Starting Sync");
                                                Utils.StartSyncContacts(true);
                                            } catch (Exception ex) {
                                                // If sync throws, the progress bar is hidden so the
                                                // screen is not left showing progress.
                                                IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
                                                ex.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            }
                    );
            // The window background is made transparent so that only the custom builder's own
            // content is drawn, without a default frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Groups and privacy settings are reloaded only when checkDeviceID accepts the stored profile;
     * otherwise the user only sees a toast.
     */
    private void verifyPhoneNum()
    {
        MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
        if (XMPPConnHelper.getXmppConnInstance().checkDeviceID(myProfile))
        {
            // The shared connection helper needs a context before it loads groups, so the
            // application context is filled in when none is set.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null)
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            XMPPConnHelper.getXmppConnInstance().loadAllMyGroups();
            XMPPConnHelper.getXmppConnInstance().restoreUserPrivacy(myProfile);
        }
        else
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not authorise NuWay on this device, please contact Customer Support");
    }

    private void setGdLock() {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SetGdLock.class);
        // The "inmod" extra tells the lock screen to open in change mode.
        intent.putExtra("inmod", SetGdLock.INVOKE_MODE_CHANGE);
        startActivity(intent);
    }

    private void changePhoneNum()
    {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChangePhoneNum.class);
        startActivity(intent);
    }

    /**
     * Works like the sync dialog: No only dismisses it, and Yes dismisses it and starts the
     * deletion on a background thread.
     */
    private void deleteMyAccount()
    {
        final CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialogBuilder.setTitle("Delete Account")
                    .setMessage("Do you wish to delete your Account ?")
                    .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    })
                    .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            new Thread() {
                                @Override
                                public void run() {
                                    // The teardown runs only when deletion reports true: the chat
                                    // connection is closed, calls are unregistered, and listeners
                                    // are told the network is not connected. On false nothing
                                    // happens and no message is shown.
                                    if (Utils.deleteMyAccount()) {
                                        XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
                                        MessagesHelper.getMessageInstance().IpCallEngine().unregister(0);
                                        EventsHandler.getEventHandlerInstance().invokeNetworkStatusChanged(NetworkUtil.TYPE_NOT_CONNECTED);
                                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Your account has been deleted, hope to see you back on NuWay soon");
                                    }
                                }
                            }.start();
                        }
                    });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        try {
            // Any open menu is closed first, so it is not still expanded when the user returns
            // from the screen that is opened.
            if (isFABOpen) {
                closeFABMenu();
            }
            switch (view.getId()) {
                // Each text row and its floating button share one case, so both start the same
                // action.
                case R.id.userpreferences:
                case R.id.fabUserPref:
                    showUserPref();
                    break;
                case R.id.keyfeatures:
                    Intent intent = new Intent(this, IntroScreensContainer.class);
                    // Passes the caller so the intro screens know they were opened from settings.
                    intent.putExtra(IntroScreensContainer.CALLER, IntroScreensContainer.CALLER_SETTINGS);
                    startActivity(intent);
                    break;
                case R.id.gdlock:
                case R.id.fabGdLock:
                    setGdLock();
                    break;
                case R.id.syncwithserver:
                case R.id.fabSync:
                    startSyncWithServer();
                    break;
                case R.id.changephonenumber:
                case R.id.fabChangePhoneNum:
                    changePhoneNum();
                    break;
                case R.id.inviteafriend:
                case R.id.fabInvite:
                    Utils.inviteAFriend(Settings.this);
                    break;
                case R.id.deletemyaccount:
                case R.id.fabDelAcc:
                    deleteMyAccount();
                    break;
                case R.id.howtodoatask:
                    startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, HowTo.class));
                    break;
                case R.id.about:
                    startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AboutActivity.class));
                    break;
                case R.id.contactus:
                    startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactUs.class));
                    break;
                case R.id.sendFeedback:
                    // The feedback screen is not opened when the current user name equals this
                    // fixed value, ignoring case.
                    if (!MessagesHelper.getMessageInstance().getMyUserName().equalsIgnoreCase("5550100199"))
                        startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendSuggestion.class));
                    break;
                case R.id.eula:
                    // Opens the terms URL stored in the string resources in whatever app handles
                    // ACTION_VIEW.
                    String url = getResources().getString(R.string.termsofservice);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    break;
            }
        } catch(Exception e) {
        }
    }

    // region Progress and Toast Screen Related Functions

    @Override
    public void ShowToast(final String toastMsg) {

        // Posts to the UI thread, because callers include the sync background thread; a toast
        // shown from a non-looper thread would throw.
        runOnUiThread( new Runnable() {
            public void run() {
                try {
                    Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
                } catch( Exception ex ) {
                }
            }
        });
    }

    /**
     * This screen takes no action on progress bar or sync progress events; only toasts are
     * handled.
     */
    @Override
    public void ProgressBarShow() {
    }

    @Override
    public void ProgressBarHide() {
    }

    @Override
    public void OnSyncUpdate(final int progress) {
    }

    @Override
    public void OnSyncComplete(final int syncStatus) {
    }

    // endregion
}
