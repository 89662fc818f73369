/*
 * Shows a group chat's profile (name, creation date, picture and member list) and lets a group
 * admin rename the group, change or remove its picture and add or remove members, while other
 * members can only leave. onCreate themes and inflates the layout, fills the header from the
 * current contact profile held by MessagesHelper, and starts GetParticipants. Its background step
 * fetches the room's member and admin lists; its UI step installs the list adapter and then shows
 * either the admin controls or the leave option. The fields isGroupAdmin, editMode, plRowItems and
 * plAdapter are shared between the UI thread, plain worker threads and AsyncTasks. Edit mode is
 * entered from the menu, and name and picture changes are pushed out only through the save dialog
 * shown on back press. Toast and progress events reach the screen only while it is registered with
 * the progress event handler, between onResume and onPause.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.obvavio.cclib.adapter.GrpMembersAdapter;
import com.obvavio.cclib.model.GroupPListRowItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements IEventsProgressInd so the progress event handler can drive ProgressBarShow,
 * ProgressBarHide and ShowToast. As a View.OnClickListener it serves the add-participants and
 * launch-camera buttons.
 */
public class GroupProfileScreen extends AppCompatActivity implements IEventsProgressInd, View.OnClickListener {
    private CollapsingToolbarLayout collapsingToolbar = null;
    /**
     * Written by the app bar offset listener in setEvents and read by onPrepareOptionsMenu to
     * choose where the edit and call items appear.
     */
    private boolean appBarExpanded = false;

    /**
     * Stays null until onCreateOptionsMenu runs. hideMenuItem and onPrepareOptionsMenu both work
     * on this stored menu.
     */
    private Menu groupProfileMenu = null;
    /**
     * Holds the name field's original key listener and background. They are captured in
     * loadProfileData only for an admin, before the field is made read-only, and setTextEditMode
     * puts them back when editing starts.
     */
    private KeyListener onKeyListener = null;
    private Drawable background = null;

    /**
     * participantsList and adminList hold the raw text of the "members" and "admins" elements.
     * plRowItems is built from them and plAdapter wraps it. All four are filled off the UI thread
     * by GetParticipants.
     */
    private RecyclerView plListView = null;
    private String participantsList = null;
    private String adminList = null;
    private GrpMembersAdapter plAdapter = null;
    private ArrayList<GroupPListRowItem> plRowItems = null;

    /**
     * Set just before makeIpCall, so that the audio permission callback can repeat the same call
     * after the permission is granted.
     */
    private String userToCall = null;
    /**
     * Can be set to true in onCreateOptionsMenu, loadProfileData or GetParticipants (from the
     * admin list). Nothing here sets it back to false.
     */
    private boolean isGroupAdmin = false;

    private boolean editMode = false;

    /**
     * Request codes for the camera permission prompt and the camera capture intent.
     * onRequestPermissionsResult and onActivityResult match on them.
     */
    private final static int CAMERA_PERMISSION_CODE = 5948;
    private final static int CAMERA_REQUEST = 1439;
    /**
     * The output file and its FileProvider URI are created by startCamera and read back in
     * onActivityResult when the camera returns.
     */
    private File profilePicFile = null;
    private Uri uriProfilePic = null;
    /**
     * Becomes true after a long press on the picture in edit mode. The next tap on the picture
     * then cancels the pending removal instead of opening the gallery.
     */
    private boolean profilePicDeleteInitiated = false;
    /**
     * Marks that the picture was picked, captured or removed. It is cleared only when the change
     * is pushed out from the save dialog.
     */
    private boolean profilePicChanged = false;

    /**
     * Static, so it is shared by every instance of this screen. It holds the new picture, or null
     * after removal, and is assigned to the contact when changes are saved.
     */
    private static Drawable profilePicDrawable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The theme must be applied before setContentView inflates the layout. The background
            // preference falls back to "none" and is combined with the "NoActionBar" variant.
            SharedPreferences shrdPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            String bgImage = shrdPrefs.getString("profilecreenbgimagepref", "none");
            Utils.setThemeMm(this, bgImage, "NoActionBar");

            setContentView(R.layout.profile_group);
            Toolbar toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            collapsingToolbar = findViewById(R.id.collapsing_toolbar);
            // Cleared here; loadProfileData then sets the group name, and from then on the offset
            // listener switches the title on and off as the app bar moves.
            collapsingToolbar.setTitle("");

            // loadProfileData needs collapsingToolbar from the previous step. setEvents posts its
            // listener setup to the main looper, so the listeners are attached only after onCreate
            // returns.
            loadProfileData();
            setEvents();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Marks the app as in the foreground and the user as online, then subscribes to the
            // three UI events. onPause undoes each of these steps in the same order.
            MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
            Utils.setUserStatusAsOnline();
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
            // Records when the user went away, as a timestamp string in the pattern yyyy-MM-dd
            // HH:mm:ss.SSSZ.
            Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Outside edit mode, back simply leaves. In edit mode the user chooses: No leaves without
        // saving, and Yes starts the name save, pushes any picture change and then leaves.
        if (editMode) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            // The dialog is created before the builder is configured because both button listeners
            // capture it in order to dismiss it.
            final AlertDialog alertDialog = builder.create();
            builder.setTitle("Save")
                    .setMessage("Do you wish to save any changes ?")
                    .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            GroupProfileScreen.super.onBackPressed();
                        }
                    })
                    .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                alertDialog.dismiss();

                                SaveProfileChanges saveProfile = new SaveProfileChanges();
                                // The name save runs on an AsyncTask and finishes after the screen
                                // has closed. Its result handler uses only singletons, not this
                                // screen's views.
                                saveProfile.execute();

                                if (profilePicChanged) {
                                    profilePicChanged = false;
                                    // The contact is looked up by user name from MessagesHelper's
                                    // contact list. profile_pic receives the new drawable, or null
                                    // when the picture was removed.
                                    MyContact groupChat = MessagesHelper.getMessageInstance().getContact(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                                    groupChat.profile_pic = profilePicDrawable;
                                    XMPPConnHelper.getXmppConnInstance().updateGroupProfilePic(groupChat);
                                }

                                GroupProfileScreen.super.onBackPressed();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group_profile_scr_action_items, menu);
        groupProfileMenu = menu;

        MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        if(groupChat != null && groupChat.adminUserName != null) {
            // The admin user name is compared with the own user name ignoring case.
            if (groupChat.adminUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                isGroupAdmin = true;
            }

            if (!isGroupAdmin || groupChat.isActive == 0) {
                MenuItem menuItem = menu.findItem(R.id.grpProfileScrEdit);
                menuItem.setEnabled(false);
                menuItem.setVisible(false);

                menuItem = menu.findItem(R.id.grpProfileSendSms);
                menuItem.setEnabled(false);
                menuItem.setVisible(false);

                menuItem = menu.findItem(R.id.grpProfileShareInviteLnk);
                menuItem.setEnabled(false);
                menuItem.setVisible(false);

                if (groupChat.isActive == 0) {
                    menuItem = menu.findItem(R.id.grpProfileScrCall);
                    menuItem.setEnabled(false);
                    menuItem.setVisible(false);

                    menuItem = menu.findItem(R.id.grpProfileSetReminder);
                    menuItem.setEnabled(false);
                    menuItem.setVisible(false);

                    menuItem = menu.findItem(R.id.grpProfileSendStickyNote);
                    menuItem.setEnabled(false);
                    menuItem.setVisible(false);

                    menuItem = menu.findItem(R.id.grpProfileScrUsersettings);
                    menuItem.setEnabled(false);
                    menuItem.setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (groupProfileMenu != null) {
            MenuItem editMenu = groupProfileMenu.findItem(R.id.grpProfileScrEdit);
            MenuItem iconCall = groupProfileMenu.findItem(R.id.grpProfileScrCall);

            if (!appBarExpanded) {
                if (editMenu != null) {
                    editMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                if (iconCall != null) {
                    iconCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                if (editMenu != null) {
                    editMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                if (iconCall != null) {
                    iconCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }

        // The stored menu from onCreateOptionsMenu is passed on, not the parameter.
        return super.onPrepareOptionsMenu(groupProfileMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Editing needs the member adapter, which exists only after GetParticipants has run.
        // Before that the user gets a wait toast and editMode stays false.
        if (itemId == R.id.grpProfileScrEdit) {
            if (plAdapter != null) {
                editMode = true;
                startEditMode();
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please wait for member list to be retrieved");
            }
        } else if (itemId == R.id.grpProfileScrCall) {
            // The group's own user name is used as the call target.
            userToCall = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;
            makeIpCall();
        } else {
            try {
                if (itemId == R.id.grpProfileSetReminder) {
                    MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (groupChat != null) {
                        Intent theIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
                        // The intent is built on the application context and carries
                        // FLAG_ACTIVITY_NEW_TASK.
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        theIntent.putExtra("username", groupChat.userName);
                        startActivity(theIntent);
                    }
                }
                else if (itemId == R.id.grpProfileSendStickyNote) {
                    MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (groupChat != null) {
                        Intent theIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendSticker.class);
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        theIntent.putExtra("username", groupChat.userName);
                        // This one is launched from the application context, which needs the
                        // new-task flag set on the line above.
                        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(theIntent);
                    }
                }
                else if(itemId == R.id.grpProfileSendSms) {
                    sendGroupSms(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                }
                else if (itemId == R.id.grpProfileShareInviteLnk) {
                    MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();

                    // Builds the invite text followed by a link. Its query carries grpun (the
                    // encrypted group user name), referrer (the stored "refuri" value, appended as
                    // stored, empty by default) and roomname (the encrypted display name, or the
                    // user name when there is none), in that order.
                    String smsStr = "You may join '" + groupChat.displayName + "' group using this link.\n*You need to be a NuWay user.\n\n";
                    String URL = "https://app.example:8091/MyServletsForAndroidApps/addtogroup.jsp?";
                    String encodedUserToAdd = Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", groupChat.userName);
                    String encodedRoomName = Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", groupChat.displayName != null ? groupChat.displayName : groupChat.userName);

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    String referrer = sharedPref.getString("refuri", "");

                    String encodedReferrer = "&referrer=" + referrer;

                    URL += "grpun=" + encodedUserToAdd + encodedReferrer + "&roomname=" + encodedRoomName;

                    smsStr = smsStr + URL;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, smsStr);
                    sendIntent.setType("text/plain");
                    // Lets the user pick any app that accepts plain text to send the invite.
                    startActivity(Intent.createChooser(sendIntent, "Invite via"));
                }
                else if(itemId == R.id.grpProfileScrUsersettings) {
                    Intent theIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class);
                    startActivity(theIntent);
                }
            } catch (Exception e) {

            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only successful results are handled, and the gallery result needs a non-null intent.
        // Request 1000 is the gallery chooser opened from a tap on the picture in edit mode.
        // CAMERA_REQUEST comes from startCamera.
        if (resultCode == RESULT_OK) {
            // A camera result may arrive with a null intent, because the picture is written to the
            // EXTRA_OUTPUT URI instead.
            if (imageReturnedIntent != null || requestCode == CAMERA_REQUEST) {
                if (requestCode == 1000) {
                    // Element 0 of the returned array is parsed as a URI and element 2 as a long
                    // for the compression call. A null array leaves the current picture unchanged.
                    String[] mediaFileInfoArray = Utils.getMediaFilePathFromUri(imageReturnedIntent.getData());

                    if (mediaFileInfoArray != null) {
                        ImageCompressed imgCmpObj = Utils.CompressImageApi29(Uri.parse(mediaFileInfoArray[0]), Long.valueOf(mediaFileInfoArray[2]), true, 2, 100);

                        profilePicDrawable = new BitmapDrawable(getResources(), imgCmpObj.img);
                        ImageView imgProfilePic = findViewById(R.id.profile_pic);
                        imgProfilePic.setImageDrawable(profilePicDrawable);
                        profilePicChanged = true;

                        ImageView imgLaunchCamera = findViewById(R.id.launch_camera);
                        // Once a new picture is shown, the camera shortcut is hidden. It appears
                        // again only after the picture is removed.
                        imgLaunchCamera.setVisibility(View.INVISIBLE);
                    }
                } else if (requestCode == CAMERA_REQUEST) {
                    try {
                        // Builds the drawable from the file the camera wrote at profilePicFile.
                        // Any failure leaves the old picture and profilePicChanged untouched.
                        profilePicDrawable = Utils.getDrawableFromCamera(this, imageReturnedIntent, uriProfilePic, profilePicFile.getAbsolutePath());
                        ImageView imgProfilePic = findViewById(R.id.profile_pic);
                        imgProfilePic.setImageDrawable(profilePicDrawable);
                        profilePicChanged = true;

                        ImageView imgLaunchCamera = findViewById(R.id.launch_camera);
                        imgLaunchCamera.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 1239:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Sets up SIP and stores the grant time under "ipchk" before retrying the
                        // call.
                        MessagesHelper.getMessageInstance().instantiateSIP();
                        SharedPreferences shrdPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor edtr = shrdPrefs.edit();
                        edtr.putLong("ipchk", System.currentTimeMillis());
                        edtr.apply();

                        try {
                            // Blocks the calling thread for 500 ms before the retried call.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        makeIpCall();
                    }
                    break;
                case CAMERA_PERMISSION_CODE:
                    // Every permission requested in onClick must be granted before the camera
                    // starts.
                    if (allPermissionsGranted(grantResults)) {
                        startCamera();
                    } else {
                        ShowToast("Enable permission to use camera and then take picture");
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View v) {
        int ID = v.getId();
        if (ID == R.id.grpProfileAddParti) {
            openAddMembersScreen();
        } else if (ID == R.id.launch_camera) {
            boolean granted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms)) {
                    Utils.askForPermissions(this, perms, CAMERA_PERMISSION_CODE, "Need your permission to access camera");
                    granted = false;
                }
            }

            if (granted) {
                startCamera();
            }
        }
    }

    private void setEvents() {
        // Posted to the main looper, so the views looked up here come from the layout set in
        // onCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                AppBarLayout appBarLayout = findViewById(R.id.appbar);
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        try {
                            // Show the group name in the toolbar once the app bar is mostly collapsed
                            if (Math.abs(verticalOffset) > 200) {
                                // Example: an offset of -250 counts as collapsed, so the group
                                // name is shown and the bar is treated as not expanded. An offset
                                // of -100 clears the title. Every offset change also rebuilds the
                                // menu through invalidateOptionsMenu.
                                appBarExpanded = false;
                                MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                                String title = groupChat.displayName != null ? groupChat.displayName : groupChat.userName;
                                collapsingToolbar.setTitle(title);
                                invalidateOptionsMenu();
                            } else {
                                appBarExpanded = true;
                                collapsingToolbar.setTitle("");
                                invalidateOptionsMenu();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                final RecyclerView participantsList = findViewById(R.id.lst_grp_participants);
                // Both row callbacks are empty, so taps on member rows do nothing on this screen.
                participantsList.addOnItemTouchListener(new RecyclerItemClickListener(GroupProfileScreen.this, participantsList, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

                final ImageView imgViewRemovePic = findViewById(R.id.remove_profilepic);
                // The remove-picture icon starts hidden. A long press in edit mode shows it.
                imgViewRemovePic.setVisibility(View.GONE);

                ImageView imgViewProfilePic = findViewById(R.id.profile_pic);
                imgViewProfilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap first cancels any pending removal. Otherwise it opens the gallery
                        // under request 1000 in edit mode, or shows the current picture outside
                        // it. When the storage permission is missing, the prompt uses request
                        // 1234, which is not handled here, so the user has to tap again after
                        // granting it.
                        if (!profilePicDeleteInitiated) {
                            if (editMode) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1000);
                            } else {
                                boolean granted = true;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms)) {
                                        Utils.askForPermissions(GroupProfileScreen.this, perms, 1234, getResources().getString(R.string.lbl_write_disk_permissions));
                                        granted = false;
                                    }
                                }

                                if (granted) {
                                    MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                                    Utils.showPicture(groupChat.getProfilePic(), "NuWay/ProfilePics");
                                }
                            }
                        } else {
                            profilePicDeleteInitiated = false;
                            imgViewRemovePic.setVisibility(View.GONE);
                        }
                    }
                });

                imgViewProfilePic.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (editMode) {
                            profilePicDeleteInitiated = true;
                            imgViewRemovePic.setVisibility(View.VISIBLE);
                        }
                        // Returning true consumes the long press, so the plain click handler does
                        // not also run for it.
                        return true;
                    }
                });
            }
        });
    }

    private void loadProfileData() {
        // The worker thread only shows the progress circle and launches GetParticipants. The
        // header fields below are filled at the same time on the calling thread.
        Thread th = new Thread() {
            public void run() {
                try {
                    ProgressBarShow();
                    new GetParticipants(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        th.start();

        MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        // Falls back to the user name when the group has no display name.
        String displayName = groupChat.displayName != null ? groupChat.displayName : groupChat.userName;
        collapsingToolbar.setTitle(displayName);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.titleExpandedToolBar);

        EditText txtDisplayName = findViewById(R.id.txtGrpName);
        txtDisplayName.setText(displayName);

        // A null adminUserName leaves the user treated as a non-admin here.
        if (groupChat.adminUserName != null && groupChat.adminUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
            isGroupAdmin = true;

            // These must be captured before setTextEditMode makes the field read-only below,
            // because that call replaces both values. For a non-admin they stay null.
            onKeyListener = txtDisplayName.getKeyListener();
            background = txtDisplayName.getBackground();
        }

        setTextEditMode(txtDisplayName, false);

        TextView lblSubTitle = findViewById(R.id.lblSubTitle);
        if (lblSubTitle != null && groupChat.creationDate != null) {
            // Example output: "Created at : " followed by the AM/PM time and then the date in
            // dd-MMM-yyyy.
            lblSubTitle.setText("Created at : " + Utils.DateTimeToAMPMString(groupChat.creationDate) + ", " + Utils.DateTimeToString(groupChat.creationDate, "dd-MMM-yyyy"));
        }

        ImageView imgViewProfilePic = findViewById(R.id.profile_pic);

        // When no stored picture exists, the layout's default image stays in place.
        if (groupChat.getProfilePic() != null) {
            imgViewProfilePic.setImageDrawable(groupChat.profile_pic);
        }
    }

    /**
     * Shows the add button, and a remove button whose label depends on participantsCount. A count
     * below 2 gives the leave label; for example, a count of 1 shows "leave" and a count of 3
     * shows "remove". Also wires the camera and remove-picture buttons.
     */
    private void setAdminControls(int participantsCount) {
        View btnAddParticipants = findViewById(R.id.grpProfileAddParti);
        final View btnRemoveParticipants = findViewById(R.id.grpProfileRemParti);
        final TextView lblRemoveParti = findViewById(R.id.lblRemoveParti);
        final ImageView imgViewRemovePic = findViewById(R.id.remove_profilepic);
        View btnLaunchCamera = findViewById(R.id.launch_camera);

        btnAddParticipants.setVisibility(View.VISIBLE);
        btnAddParticipants.setOnClickListener(this);

        btnRemoveParticipants.setVisibility(View.VISIBLE);

        if (participantsCount < 2) {
            lblRemoveParti.setText(R.string.group_profile_leave_grp);
        } else {
            lblRemoveParti.setText(R.string.group_profile_rem_parti);
        }

        btnRemoveParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressBarShow();

                // Runs on a worker thread. With fewer than two rows the admin leaves the group,
                // and the screen closes on success; otherwise the marked members are removed and
                // the list is refreshed.
                Thread th = new Thread() {
                    public void run() {
                        try {
                            if (plRowItems.size() < 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            btnRemoveParticipants.setEnabled(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                final MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                                ProgressBarShow();
                                MyMessage exitMsg = getExitMessage(groupChat);
                                // Unlike exitGroup, this path does not queue the exit message as
                                // pending before leaving.
                                boolean success = XMPPConnHelper.getXmppConnInstance().leaveGroup(exitMsg, isGroupAdmin);
                                ProgressBarHide();
                                if (success) {
                                    finish();
                                }
                            } else {
                                if (removeMarkedParticipants()) {
                                    ProgressBarHide();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Setting the adapter again rebinds every row. If
                                                // the removal left fewer than two members, the
                                                // button turns into leave.
                                                plListView.setAdapter(plAdapter);

                                                if (plRowItems.size() < 2) {
                                                    lblRemoveParti.setText(R.string.group_profile_leave_grp);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // The success toast is also shown when no rows were marked,
                                    // because removeMarkedParticipants returns true in that case.
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Removed successfully");
                                } else {
                                    ProgressBarHide();
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while attempting removal, try in a little while");
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                th.start();
            }
        });

        btnLaunchCamera.setOnClickListener(this);

        imgViewRemovePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only in edit mode. It resets the picture to the default image and nulls
                // the shared drawable, which marks the picture for removal on save, then shows the
                // camera shortcut again.
                if (editMode) {
                    ImageView imgViewProfilePic = findViewById(R.id.profile_pic);
                    imgViewProfilePic.setImageResource(R.drawable.profile_picture_new);
                    profilePicDrawable = null;
                    profilePicChanged = true;
                    imgViewRemovePic.setVisibility(View.GONE);

                    ImageView imgLaunchCamera = findViewById(R.id.launch_camera);
                    imgLaunchCamera.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Used for non-admins. It hides the add button and shows leave only when a MUC object exists
     * for the group and the group is active; otherwise the button is hidden.
     */
    private void setLeaveOption() {
        View btnAddParticipants = findViewById(R.id.grpProfileAddParti);
        btnAddParticipants.setVisibility(View.GONE);

        View btnRemoveParticipants = findViewById(R.id.grpProfileRemParti);
        TextView lblRemoveParti = findViewById(R.id.lblRemoveParti);

        final MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        String username = groupChat.userName;

        if (XMPPConnHelper.getXmppConnInstance().getMUC(username) != null && groupChat.isActive != 0) {
            btnRemoveParticipants.setVisibility(View.VISIBLE);
            lblRemoveParti.setText(R.string.group_profile_leave_grp);

            btnRemoveParticipants.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    // Checks the MUC and the online flag again at click time, because either may
                    // have changed since the button was set up. The button stays disabled until
                    // LeaveGroup finishes.
                    if (XMPPConnHelper.getXmppConnInstance().getMUC(groupChat.userName) != null) {
                        if(Utils.AppIsOnline) {
                            ProgressBarShow();
                            btnRemoveParticipants.setEnabled(false);
                            LeaveGroup leaveGrp = new LeaveGroup(groupChat);
                            leaveGrp.execute();
                        }
                        else {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("The App seems to be offline");
                        }
                    } else {
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("You aleady seem to have left this group");
                    }
                }
            });
        } else {
            btnRemoveParticipants.setVisibility(View.GONE);
        }
    }

    /**
     * Example: {GRANTED, DENIED} gives false. An empty array, as returned when the prompt is
     * cancelled, also counts as denied.
     */
    private static boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void hideMenuItem(int itemId) {
        // Works on the stored menu and skips ids that the menu does not contain.
        MenuItem menuItem = groupProfileMenu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The folder is created on first use under the app's root directory. The file is named
        // from the current time in milliseconds with a .jpg extension.
        File folder = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/ProfilePics");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File photoFile = profilePicFile = new File(folder.getAbsolutePath(), System.currentTimeMillis() + ".jpg");
        // The FileProvider authority comes from a string resource. The file and URI are kept in
        // fields because onActivityResult needs them to read the captured image.
        uriProfilePic = FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider_authority), photoFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriProfilePic);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    private void startEditMode() {
        if (plAdapter != null) {
            // Setting the adapter again after the flag changes rebinds the rows in their edit
            // state.
            plAdapter.inEditMode = true;
            plListView.setAdapter(plAdapter);
        }

        MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        // The camera shortcut appears only when the group has no picture yet.
        if (groupChat.profile_pic == null) {
            ImageView imgLaunchCamera = findViewById(R.id.launch_camera);
            imgLaunchCamera.setVisibility(View.VISIBLE);
        }

        setTextEditMode((EditText) findViewById(R.id.txtGrpName), true);
    }

    private void setTextEditMode(EditText textCtrl, boolean enableEdit) {
        textCtrl.setEnabled(enableEdit);
        textCtrl.setCursorVisible(enableEdit);

        // Enabling restores the key listener and background saved in loadProfileData. Disabling
        // removes the key listener and makes the background transparent, which leaves the name
        // looking like a plain label.
        if (enableEdit) {
            textCtrl.setKeyListener(onKeyListener);
            textCtrl.setBackground(background);
        } else {
            textCtrl.setKeyListener(null);
            textCtrl.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Called from SaveProfileChanges on a background thread. It returns true only when the stored
     * display name is non-null, the typed name differs from it ignoring case, and the server
     * update succeeds. Example: "Team" edited to "team" is not a change, so the result is false.
     * Picture changes play no part here.
     */
    private boolean updateProfile() {
        boolean success = false;
        try {
            MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
            EditText txtDisplayName = findViewById(R.id.txtGrpName);
            String updatedDispName = txtDisplayName.getText().toString();

            boolean dispNameChanged = (groupChat.displayName != null && !groupChat.displayName.equalsIgnoreCase(updatedDispName));

            if (dispNameChanged) {
                if (Utils.updateGroupName(groupChat.userName, updatedDispName)) {
                    // The in-memory name changes only when the database update reports at least
                    // one row. The result is true once the server update succeeds.
                    if (DbHelper.getDbHelperInstance().updateGroupName(groupChat.userName, updatedDispName) > 0) {
                        groupChat.displayName = updatedDispName;
                    }
                    success = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Needs RECORD_AUDIO on API 23 and up. If the permission is missing, the prompt's 1239 result
     * retries this method once it is granted.
     */
    private void makeIpCall() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.RECORD_AUDIO};
            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms)) {
                Utils.askForPermissions(this, perms, 1239, getResources().getString(R.string.lbl_call_permissions));
                granted = false;
            }
        }

        if (granted) {
            MessagesHelper.getMessageInstance().MakeIpCall(userToCall, true);
        }
    }

    private void openAddMembersScreen() {
        Intent theIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SelectContactsGridView.class);
        MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        // The add-contacts screen gets the group name, the create-group source code and the
        // "addmember" mode. This screen then finishes rather than waiting for the result.
        theIntent.putExtra("groupname", groupChat.userName);
        theIntent.putExtra("src", SelectContactsGridView.INVOKE_CREATEGRP);
        theIntent.putExtra("invokemode", "addmember");
        startActivity(theIntent);
        finish();
    }

    private void sendGroupSms(String username) {
        ArrayList<String> numbers = DbHelper.getDbHelperInstance().getGroupPhoneNumbers(username);
        if(numbers.size() > 0) {
            // Example: numbers ["111", "222"] give the URI "sms:111;222". An empty list produces
            // only a toast.
            String smsStr = TextUtils.join(";", numbers);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:" + smsStr));
            startActivity(sendIntent);
        }
        else {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("No one in this group has a Mobile Number listed");
        }
    }

    /**
     * Runs on a worker thread and collects the full IDs of rows marked for removal. With nothing
     * marked it returns true without any server call. Offline gives a toast and false, and a
     * missing MUC gives false silently.
     */
    private boolean removeMarkedParticipants() {
        boolean success = false;
        List<String> participantsList = new ArrayList<String>();

        MyContact groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        String roomName = groupChat.userName;

        try {
            if (Utils.AppIsOnline) {
                MultiUserChat muc = XMPPConnHelper.getXmppConnInstance().getMUC(roomName);
                if (muc != null) {
                    GroupPListRowItem rowItem = null;

                    for (int c = 0; c < plRowItems.size(); c++) {
                        rowItem = plRowItems.get(c);
                        if (rowItem.isMarkedForRemoval()) {
                            participantsList.add(rowItem.getFullID());
                        }
                    }

                    if (participantsList.size() > 0) {
                        try {
                            // Participants are informed before the ban, and a failure to inform
                            // does not stop the removal.
                            XMPPConnHelper.getXmppConnInstance().informAllParticipants(roomName, MyMessage.MSG_TYPE_USR_REMOVED, TextUtils.join(",", participantsList));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            muc.banUsers(participantsList);
                            success = true;

                        } catch (XMPPException e) {
                            e.printStackTrace();
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Server error while attempting removal, try in a little while");
                        } catch (Exception e) {
                            e.printStackTrace();
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Server error while attempting removal, try in a little while");
                        }

                        // The dial plan and database removals run only when the ban succeeded.
                        if (!success) {
                            return false;
                        }
                        // The dial plan and the database are updated with the same comma-joined
                        // list that was banned.
                        Utils.removeGroupMemberFromDialPlan(roomName, TextUtils.join(",", participantsList));

                        if (DbHelper.getDbHelperInstance().deleteGroupMembers(roomName, participantsList)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Walks backwards so that removing a row does not shift the
                                    // rows still to be checked. Example: with rows [A, B*, C*], C
                                    // is removed first and then B, leaving [A].
                                    for (int c = plRowItems.size() - 1; c > -1; c--) {
                                        GroupPListRowItem item = plRowItems.get(c);
                                        if (item.isMarkedForRemoval()) {
                                            plRowItems.remove(item);
                                        }
                                    }
                                    plAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        success = true;
                    }
                }
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("You seem to be offline, please check");
            }

        } catch (Exception ex) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error faced during removal, try in a little while");
        }

        return success;
    }

    private MyMessage getExitMessage(MyContact groupChat) {
        MyMessage exitMsg = null;
        // The message is flagged as stored when the group is not a chat row contact.
        boolean isStoredMsg = !MessagesHelper.getMessageInstance().isChatRowContact(groupChat.userName);

        exitMsg = new MyMessage(-1L, groupChat.userName, groupChat.jFullID, 1, "I left the group", null, MyMessage.MSG_TYPE_USR_LEFT, MessagesHelper.getMessageInstance().getMyUserName(), null, null, null, -1L, -1L, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX, isStoredMsg, isStoredMsg);
        long rowIdInserted = DbHelper.getDbHelperInstance().insertDataInUserMessages(exitMsg);

        // The message and origin IDs are set only when the insert returns a positive row id.
        // Otherwise the initial -1 stays, and exitGroup reads that as failure.
        if (rowIdInserted > 0) {
            exitMsg.setMessageID(rowIdInserted);
            exitMsg.setMsgIdFromOrigin(rowIdInserted);
        }

        return exitMsg;
    }

    /**
     * The result reflects only whether the exit message was stored. When it was, the message is
     * queued as pending, the skip count is reset, the pending messages are sent and then the group
     * is left.
     */
    private boolean exitGroup(MyContact groupChat) {
        boolean success = true;

        MyMessage exitMsg = getExitMessage(groupChat);
        if (exitMsg.getMessageID() > 0) {
            PendingMessage pendingMsg = new PendingMessage();
            pendingMsg.setMessage(exitMsg);
            pendingMsg.setContactType(MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType);
            pendingMsg.setPingStatus(exitMsg.getPingStatus());

            MessagesHelper.getMessageInstance().addPendingMsg(pendingMsg);
            MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(exitMsg.getMessageUserName());
            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(exitMsg.getMessageUserName(), MyMessage.PENDING_ALL, 13);
            XMPPConnHelper.getXmppConnInstance().leaveGroup(exitMsg, isGroupAdmin);
        } else {
            success = false;
        }

        return success;
    }

    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ProgressBar progressCircle = findViewById(R.id.progresscircle);
                    progressCircle.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ProgressBar progressCircle = findViewById(R.id.progresscircle);
                    progressCircle.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * On success it raises the profile-changed event and sends the new group name to all
     * participants. On false, nothing is announced.
     */
    private class SaveProfileChanges extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return updateProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MyContact groupChat = null;

            try {
                if (result) {
                    groupChat = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    EventsHandler.getEventHandlerInstance().invokeProfileChangedEvent(groupChat);
                    XMPPConnHelper.getXmppConnInstance().informAllParticipants(groupChat.userName, MyMessage.MSG_TYPE_GROUPNAME_CHANGED, groupChat.displayName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground takes the text of the first "members" and "admins" elements. It then builds
     * the rows and the adapter and stores the members in the database, all off the UI thread.
     * onPostExecute attaches the adapter and sets up the role controls.
     */
    private class GetParticipants extends AsyncTask<Void, Void, Void> {
        private String roomName;

        public GetParticipants(String roomName) {
            this.roomName = roomName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Document doc = XMPPConnHelper.getXmppConnInstance().getRoomParticipants(roomName);
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("members");

                    if (nodeList != null && nodeList.getLength() > 0) {
                        Node memberList = nodeList.item(0);
                        participantsList = memberList.getTextContent();
                    }

                    nodeList = doc.getElementsByTagName("admins");

                    if (nodeList != null && nodeList.getLength() > 0) {
                        Node memberList = nodeList.item(0);
                        adminList = memberList.getTextContent();
                    }

                    // The admin text is a comma-separated list of JIDs; my user name must be a
                    // whole user part in it.
                    if(adminList != null && ("," + adminList).contains("," + MessagesHelper.getMessageInstance().getMyUserName() + "@")) {
                        // Example: with the admin list "bob@h,alice@h" and own name "alice",
                        // ",bob@h,alice@h" contains ",alice@", so the user is an admin. An own
                        // name of "ice" would not match.
                        isGroupAdmin = true;
                    }

                    plRowItems = XMPPConnHelper.getXmppConnInstance().getParticipantsList(participantsList, adminList);
                    plAdapter = new GrpMembersAdapter(GroupProfileScreen.this, roomName, plRowItems);
                    // The adapter gets the admin flag after any update from the admin list above.
                    plAdapter.isGroupAdmin = isGroupAdmin;

                    DbHelper.getDbHelperInstance().addGroupMembers(roomName, plRowItems);
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                plListView = findViewById(R.id.lst_grp_participants);

                if (plListView != null) {
                    plListView.setLayoutManager(new LinearLayoutManager(GroupProfileScreen.this));
                    plListView.addItemDecoration(new DividerItemDecoration(GroupProfileScreen.this, LinearLayoutManager.VERTICAL));

                    plListView.setAdapter(plAdapter);
                    registerForContextMenu(plListView);

                    // An empty or null member list takes the else branch. There both member
                    // buttons become INVISIBLE and every menu item is hidden.
                    if (plRowItems != null && plRowItems.size() >= 1) {
                        // A single-member list hides the call, reminder, sticky note and SMS
                        // items. Both sizes then get the same admin or leave controls.
                        if (plRowItems.size() < 2) {
                            hideMenuItem(R.id.grpProfileScrCall);
                            hideMenuItem(R.id.grpProfileSetReminder);
                            hideMenuItem(R.id.grpProfileSendStickyNote);
                            hideMenuItem(R.id.grpProfileSendSms);

                            if (isGroupAdmin) {
                                setAdminControls(plRowItems.size());
                            } else {
                                setLeaveOption();
                            }
                        } else {
                            if (isGroupAdmin) {
                                setAdminControls(plRowItems.size());
                            } else {
                                setLeaveOption();
                            }
                        }
                    } else {
                        findViewById(R.id.grpProfileAddParti).setVisibility(View.INVISIBLE);
                        findViewById(R.id.grpProfileRemParti).setVisibility(View.INVISIBLE);
                        hideMenuItem(R.id.grpProfileScrEdit);
                        hideMenuItem(R.id.grpProfileScrCall);
                        hideMenuItem(R.id.grpProfileSetReminder);
                        hideMenuItem(R.id.grpProfileSendStickyNote);
                        hideMenuItem(R.id.grpProfileSendSms);
                        hideMenuItem(R.id.grpProfileShareInviteLnk);
                        hideMenuItem(R.id.grpProfileScrUsersettings);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The progress circle is hidden even when setup fails.
                ProgressBarHide();
            }
        }
    }

    /**
     * Runs exitGroup in the background. Afterwards it re-enables the leave button and closes the
     * screen, whatever the result.
     */
    private class LeaveGroup extends AsyncTask<Void, Void, Boolean> {
        private MyContact groupChat = null;

        public LeaveGroup(MyContact groupChat) {
            this.groupChat = groupChat;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return exitGroup(this.groupChat);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ProgressBarHide();
                View btnRemoveParticipants = findViewById(R.id.grpProfileRemParti);
                if (btnRemoveParticipants != null) {
                    btnRemoveParticipants.setEnabled(true);
                }
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }
}
