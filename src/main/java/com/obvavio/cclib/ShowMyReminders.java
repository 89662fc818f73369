/*
 * Lists the current user's reminders and lets the user delete several at once or open the screen
 * for adding one. onCreate builds the toolbar on the UI thread, then a background thread wires the
 * list and button listeners, fetches the reminders and posts the adapter back to the UI thread. A
 * long press on a row switches the adapter and list into multi-select and starts a contextual
 * action bar whose only visible action is delete. Deleting removes the checked rows from the
 * adapter, then deletes the same message ids from the database. The lifecycle callbacks also keep
 * the shared foreground flags and the away-since time in step with whether this screen is visible.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomConvAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowMyReminders extends AppCompatActivity implements CustomConvAdapter.EventsListener {

    /**
     * Built in getData from convRowItems. attachEvents' listeners and the action-mode callback all
     * reach it, so it must exist before the user can long-press.
     */
    private CustomConvAdapter convViewAdapter;
    private List<ConvRowItem> convRowItems;
    private ListView lstConvList;
    /**
     * Replaced in deleteSelectedItems by the list's checked positions, and cleared after a delete
     * or when the action mode ends.
     */
    private SparseBooleanArray selectedItemsList = new SparseBooleanArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception during setup is printed, and the activity stays open with whatever was
            // built so far.
            launchShowMyRemindersScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // ChatMainScreen is started before super.onBackPressed finishes this activity, so Back
        // always leads to the chat main screen.
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity (intent);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
            MessagesHelper.getMessageInstance().setIsChatScreenInForeground(true);
            // Any failure here is swallowed so that resuming never crashes the screen.
            Utils.setUserStatusAsOnline();
        } catch (Exception ignoreException) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Both onUserLeaveHint and onPause mark the app as backgrounded, so the flags are cleared
        // whether the user presses Home or another activity covers this one.
        screenNotInForeGround();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenNotInForeGround();
        // Records this class name as the last screen shown.
        Utils.storeLastScreenName(getClass().getName());
    }

    private void setReminder() {
        try {
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
            // The intent is started from the application context rather than this activity, and
            // starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("username", MessagesHelper.getMessageInstance().getMyUserName());
            XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
            // This screen is closed after AddReminder is launched.
            finish();
        } catch (Exception e) {
        }
    }

    private void screenNotInForeGround() {
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        MessagesHelper.getMessageInstance().setIsChatScreenInForeground(false);
        // Stamps the moment the screen left the foreground, with milliseconds and zone offset.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
    }

    private void launchShowMyRemindersScreen() {
        try {
            Utils.setThemeMm(this, "defaultconvscr", "NoActionBar");
            setContentView(R.layout.activity_show_my_reminders);
            CustomToolbar customToolbar = (CustomToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(customToolbar);
            customToolbar.setTitle(R.string.title_activity_show_my_reminders);
            customToolbar.setOnBackPressed(this);
            // attachEvents runs before getData on this thread, so lstConvList is assigned by the
            // time the posted Runnable in getData uses it.
            Thread thrAttach = new Thread() {
                public void run() {
                    try {
                        attachEvents();
                        getData();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } // End run
            };
            thrAttach.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // End launchShowMyRemindersScreen

    private void getData() {
        // Runs on the background thread. Only the view work below is posted to the UI thread.
        convRowItems = MessagesHelper.getMessageInstance().getMyReminders();
        convViewAdapter = null;
        convViewAdapter = new CustomConvAdapter(ShowMyReminders.this, convRowItems);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    lstConvList.setAdapter(convViewAdapter);
                    lstConvList.setSelection(0);
                    // The no-records label and the add button are made visible only when the list
                    // is null or empty. Otherwise they keep the visibility the layout gives them.
                    if (convRowItems == null || convRowItems.size() == 0) {
                        findViewById(R.id.lblRemindersNoRec).setVisibility(View.VISIBLE);
                        findViewById(R.id.fabAddReminder).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } // End Run
        });
    }

    private void attachEvents() {
        // Attach events
        lstConvList = (ListView) findViewById(R.id.lstMyRemindersView);
        lstConvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                try {
                    // Sets multi-select on the adapter before the action mode starts, so rows draw
                    // as selectable. Returning false leaves the long press unconsumed.
                    convViewAdapter.multiSelectionMode = true;
                    startActionMode(new ShowMyReminders.ItemSelectActionBarCallBack());
                    lstConvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                } catch (Exception ignore) {
                }
                return false;
            }
        });
        findViewById(R.id.fabAddReminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReminder();
            }
        });
    } // End AttachEvents

    private void unMarkAllItems() {
        try {
            lstConvList.clearChoices();
            convViewAdapter.removeSelection();
            convViewAdapter.notifyDataSetChanged();
            lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            selectedItemsList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // End unMarkAllItems

    private void deleteSelectedItems() {
        ArrayList<String> listOfDbMessages = new ArrayList<>();

        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            // Walks the checked positions from highest to lowest, because each remove shifts the
            // later rows up. With positions 1 and 3 checked, row 3 goes first and row 1 is still
            // at index 1. Ascending order would remove row 1 first and then read the old row 4 at
            // index 3.
            for (int nPos = selectedItemsList.size() - 1; nPos >= 0; nPos--) {
                if (selectedItemsList.valueAt(nPos)) {
                    ConvRowItem selectedItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(nPos));
                    // Only the message id is collected. The database delete happens once for the
                    // whole batch afterwards.
                    listOfDbMessages.add(String.valueOf(selectedItem.messageid));
                    convViewAdapter.remove(selectedItem);
                }
            }
            deleteItemsFromDb(listOfDbMessages);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // End deleteSelectedItems

    private void deleteItemsFromDb(ArrayList<String> dbItemsList) {
        try {
            // An empty list does nothing, so no database call is made and no toast is shown.
            if (dbItemsList.size() > 0) {
                String[] dataArray = dbItemsList.toArray(new String[dbItemsList.size()]);
                // A result below 1 means no row was deleted, and that shows a toast. The adapter
                // rows are already gone either way.
                if (DbHelper.getDbHelperInstance().deleteUserMessages(dataArray) < 1) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while deleting");
                }
                lstConvList.clearChoices();
                convViewAdapter.notifyDataSetChanged();
                selectedItemsList.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // End deleteItemsFromDb

    /**
     * The adapter's per-row callbacks take no action on this screen.
     */
    @Override
    public boolean onClick(int position) {
        return false;
    }

    @Override
    public boolean onLongClick(int position) {
        return false;
    }

    @Override
    public void replyToEnquiry(int position) {
    }

    /**
     * Drives the contextual action bar that appears on a long press. Creating it hides every menu
     * entry except delete, and ending it by any route clears the selection.
     */
    private class ItemSelectActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                if (item.getItemId() == R.id.item_delete) {
                    deleteSelectedItems();
                }
                // Any action item ends the mode, but only delete changes data. onDestroyActionMode
                // then unmarks the rows.
                mode.finish();
                // Exit selection mode
                lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                convViewAdapter.multiSelectionMode = false;
            } catch (Exception ignore) {
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                MenuInflater inflater = getMenuInflater();
                // Reuses the conversation screen's selection menu and hides every entry except
                // delete, which is forced onto the bar.
                inflater.inflate(R.menu.second_screen_item_select_context_menu, menu);
                MenuItem item_reply = menu.findItem(R.id.item_reply);
                item_reply.setVisible(false);
                MenuItem item_recall = menu.findItem(R.id.item_recall);
                item_recall.setVisible(false);
                MenuItem item_copyText = menu.findItem(R.id.item_copytext);
                item_copyText.setVisible(false);
                MenuItem item_delete = menu.findItem(R.id.item_delete);
                item_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item_copyConv = menu.findItem(R.id.item_copyconv);
                item_copyConv.setVisible(false);
                MenuItem item_forward = menu.findItem(R.id.item_forward);
                item_forward.setVisible(false);
            } catch (Exception ignore) {
            }
            // Returning true lets the action mode start even if the menu setup above failed.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                convViewAdapter.multiSelectionMode = false;
                unMarkAllItems();
            } catch (Exception ignore) {
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }
}
