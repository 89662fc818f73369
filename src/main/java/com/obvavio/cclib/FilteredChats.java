/*
 * Activity that shows chats filtered as important or unread, using two lists: one of profiles and
 * one of the selected profile's conversation. onCreate applies a theme from the "convbgimagepref"
 * preference and sets up the layout and toolbar, then onLoad reads the filter type, loads the
 * profiles from DbHelper and opens the first one. A locked profile first needs a PIN whenever
 * isGdLockPinSet returns false. askForPinToUnlock shows a dialog whose MyTextWatcher checks each
 * edit and opens the conversation on a match. Back navigates to ChatMainScreen.
 */
package com.obvavio.cclib;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.adapter.CustomFiltChatAdapter;

import java.util.List;

public class FilteredChats extends AppCompatActivity implements CustomFiltChatAdapter.EventsListener, CustomConvAdapter.EventsListener {

    /**
     * Key of the int extra that carries the filter type.
     */
    public static final String FILTER_TYPE_TAG = "filt";

    private List<FilteredChatProfile> rowItems;
    private List<ConvRowItem> filtConvRowItems;

    private CustomFiltChatAdapter adapter;
    private CustomConvAdapter filtConvAdapter;

    private CustomToolbar toolBar;

    /**
     * Values expected under FILTER_TYPE_TAG. If extras exist but the key is missing, getInt gives
     * 0, and the empty-list title then treats it as unread.
     */
    public static final int FILTER_TYPE_CHAT_IMP = 1;
    public static final int FILTER_TYPE_CHAT_UNREAD = 2;

    private int filterType;

    private ListView lstFiltChatConv;
    private ListView lstFiltChatProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            SharedPreferences pdmSettings = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

            String chatbg = pdmSettings.getString("convbgimagepref", "defaultconvscr");

            // Maps "default" to "defaultconvscr", so both stored values select the same theme.
            if (chatbg.equalsIgnoreCase("default")) {
                chatbg = "defaultconvscr";
            }

            Utils.setThemeMm(this, chatbg, "NoActionBar");

            setContentView(R.layout.activity_filtered_chats);

            toolBar = (CustomToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);

            toolBar.setOnBackPressed(this);

            onLoad();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Starts ChatMainScreen before finishing, so back always lands on the main screen rather
        // than on whatever was underneath.
        startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class));
        super.onBackPressed();
    }

    @Override
    public boolean onClick(int position) {
        return false;
    }
    @Override
    public boolean onLongClick(int position) {
        return false;
    }

    private void onLoad() {

        try {

            Bundle extras = getIntent().getExtras();

            //Filter type
            if (extras != null) {
                // The unread fallback applies only when the intent carries no extras at all.
                filterType = extras.getInt(FILTER_TYPE_TAG);
            }
            else {
                filterType = FILTER_TYPE_CHAT_UNREAD;
            }

            rowItems = getData(filterType);

            adapter = new CustomFiltChatAdapter(this, rowItems);
            adapter.sortByName();

            lstFiltChatProfile = (ListView) findViewById(R.id.lstFiltChatProfiles);
            lstFiltChatProfile.setAdapter(adapter);

            // The first profile's conversation opens automatically; if that profile is locked, the
            // PIN prompt comes first.
            if (rowItems.size() > 0) {
                if (rowItems.get(0).isLocked && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
                    askForPinToUnlock(rowItems.get(0));
                }
                else {
                    setFilteredConv(rowItems.get(0));
                }
            }
            else {
                // With no profiles, only the title changes, and any filter value other than
                // FILTER_TYPE_CHAT_IMP shows the unread title.
                if (filterType == FILTER_TYPE_CHAT_IMP) {
                    toolBar.setTitle(getResources().getString(R.string.title_activity_imp_msg));
                }
                else {
                    toolBar.setTitle(getResources().getString(R.string.title_activity_unread_msg));
                }
            }
        }
        catch (Exception ex) {

        }
    }

    private List<FilteredChatProfile> getData(int type) {

        return DbHelper.getDbHelperInstance().getFiltChatProfiles(type);
    }

    private void setFilteredConv(final FilteredChatProfile rowItem) {

        String user_name = rowItem.getUser_name();

        // Loads only the conversation rows of this user that match the current filter type.
        filtConvRowItems = DbHelper.getDbHelperInstance().getFiltChatConv(user_name, filterType);

        filtConvAdapter = new CustomConvAdapter(this, filtConvRowItems);

        lstFiltChatConv = (ListView) findViewById(R.id.lstFiltChatConv);

        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lstFiltChatConv.setAdapter(filtConvAdapter);

                // A profile picture is cropped to fill the icon; without one, the app logo is
                // fitted inside it.
                if (rowItem.getProfilePictureDrawable() != null) {
                    toolBar.setIcon(rowItem.getProfilePictureDrawable(), ImageView.ScaleType.CENTER_CROP);
                }
                else {
                    toolBar.setIcon(R.drawable.nuway_logo_ab, ImageView.ScaleType.CENTER_INSIDE);
                }

                toolBar.setTitle(rowItem.getMember_name());
            }
        });
    }

    @Override
    public void replyToEnquiry(int position) {

    }

    @Override
    public void onClickProfile(int position) {

        // Applies the same lock check as onLoad, to the profile at the clicked position.
        final FilteredChatProfile rowItem = (FilteredChatProfile)adapter.getItem(position);

        String user_name = rowItem.getUser_name();

        if (rowItem.isLocked && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
            askForPinToUnlock(rowItem);
        }
        else {
            setFilteredConv(rowItem);
        }
    }

    private void askForPinToUnlock(final FilteredChatProfile rowItem) {

        LayoutInflater li = LayoutInflater.from(this);
        // Inflated with no parent, because the dialog becomes the view's container.
        View promptsView = li.inflate(R.layout.prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set prompt layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        TextView lblPrompt = (TextView) promptsView.findViewById(R.id.lblPrompt);
        lblPrompt.setText("Enter PIN");

        final EditText txtPrompt = (EditText) promptsView
                .findViewById(R.id.txtPrompt);

        // A numeric keyboard suits the PIN, which is later stored as an Integer.
        txtPrompt.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtPrompt.setHint("Enter PIN to unlock");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // There is no OK button; the watcher closes the dialog as soon as the typed text matches.
        txtPrompt.addTextChangedListener(new MyTextWatcher(alertDialog, rowItem));
        alertDialog.show();
    }

    /**
     * Watches the PIN field of one dialog and remembers which profile to open when the PIN
     * matches.
     */
    public class MyTextWatcher implements TextWatcher {

        private AlertDialog alertDialog;
        private FilteredChatProfile rowItem;

        public MyTextWatcher(AlertDialog alertDialog, FilteredChatProfile rowItem) {
            this.alertDialog = alertDialog;
            this.rowItem = rowItem;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try {

                // The whole text is checked after every change. Typing "1234" tests "1", "12" and
                // "123" first, and the dialog closes as soon as the full PIN matches.
                if (s.toString().length() > 0) {
                    boolean result = MessagesHelper.getMessageInstance().checkIfPinMatches(s.toString());

                    if (result == true) {

                        // The matched PIN is recorded on MessagesHelper before the dialog closes
                        // and the conversation loads.
                        MessagesHelper.getMessageInstance().userEnteredGdLock = Integer.valueOf(s.toString());
                        alertDialog.dismiss();

                        setFilteredConv(rowItem);
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
