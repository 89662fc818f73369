/*
 * Shows polls sorted into groups: a side drawer lists the groups that have polls, and picking one
 * loads that group's polls into the main list. onCreate builds the action bar, the drawer and its
 * toggle, then posts a task to the main looper that fills the drawer and shows the first group.
 * currGroupPos and groups are shared between the drawer click listener, addDrawerItems and
 * setMainListView. Both list adapters are attached through view posts, and the drawer toggle is
 * kept in step through onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package com.obvavio.cclib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.adapter.CustomPollGroupsAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyPolls extends AppCompatActivity implements CustomConvAdapter.EventsListener{

    private ActionBar myPollsActionBar = null;

    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private ListView  mDrawerList;
    private CustomPollGroupsAdapter mAdapter = null;
    /**
     * Index into groups of the group whose polls are shown; it stays -1 until addDrawerItems picks
     * group 0 or the user taps a drawer row.
     */
    private int currGroupPos = -1;
    private List<ConvRowItem> rowItems = null;
    /**
     * The one list object handed to each CustomConvAdapter; setMainListView clears and refills it
     * rather than replacing it.
     */
    private List<ConvRowItem> rowItemsToBindToListView = new ArrayList<>();
    private ListView mainListView;
    private CustomConvAdapter convViewAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Called before setContentView, so any theme it sets is already in place when the
            // layout is inflated.
            Utils.setThemeMm(this, "smokywhite", "NormalScreen");
            setContentView(R.layout.activity_my_polls);

            myPollsActionBar = getSupportActionBar();
            // The transparent icon leaves only the title visible, and enabling home-as-up gives
            // the drawer toggle an indicator whose taps reach onOptionsItemSelected.
            myPollsActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            myPollsActionBar.setIcon(android.R.color.transparent);

            myPollsActionBar.setDisplayHomeAsUpEnabled(true);
            myPollsActionBar.setHomeButtonEnabled(true);

            mainListView = (ListView) findViewById(R.id.mainListView);

            mDrawerList = (ListView) findViewById(R.id.drawer_list);

            // The drawer adapter is built from groups, so a row position is used directly as an
            // index into that list.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // show the selected group's polls, then close the drawer
                    currGroupPos = position;
                    String groupName = groups.get(currGroupPos).getGroupName();
                    String userName = groups.get(currGroupPos).getUserName();
                    setMainListView(groupName, userName);
                    drawerLayout.closeDrawers();
                }
            });
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // Registered as a drawer listener so the toggle's indicator follows the drawer as it
            // opens and closes.
            mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(mDrawerToggle);

            // Posting to the main looper defers the database read and drawer filling until after
            // onCreate has returned.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utils.attachToolbarEvents(MyPolls.this);
                        addDrawerItems();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_polls, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the home indicator by opening or closing the drawer; every
        // other item falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the indicator to the drawer's state once any saved state has been restored.
        mDrawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the groups with polls, attaches their adapter to the drawer, and preselects the first
     * group. For example, with three groups the title and main list show group 0; with none, only
     * the no-records label appears.
     */
    private void addDrawerItems() {
        this.groups = DbHelper.getDbHelperInstance().getGroupsWithPolls();
        mAdapter = new CustomPollGroupsAdapter(MyPolls.this, groups);
        Runnable addGrps = new Runnable() {
            @Override
            public void run() {
                mDrawerList.setAdapter(mAdapter);
            }
        };
        mDrawerList.post(addGrps);
        if (this.groups.size() > 0) {
            currGroupPos = 0;
            String groupName = this.groups.get(0).getGroupName();
            String userName = this.groups.get(currGroupPos).getUserName();
            myPollsActionBar.setTitle(this.groups.get(currGroupPos).getGroupName());
            setMainListView(groupName, userName);
        } else {
            findViewById(R.id.lblMyPollsNoRec).setVisibility(View.VISIBLE);
        }
    }

    private void setMainListView(String groupName, String userName) {
        if (groupName == null || userName == null)
            return;
        try {
            // Polls are fetched by the group's user name, while groupName is used only as the
            // action bar title.
            this.rowItems = MessagesHelper.getMessageInstance().getPolls(userName);
            myPollsActionBar.setTitle(groupName);
            this.rowItemsToBindToListView.clear();
            this.rowItemsToBindToListView.addAll(rowItems);
            // A new adapter is built on every selection, over the same refilled list object.
            convViewAdapter = new CustomConvAdapter(this, this.rowItemsToBindToListView);
            Runnable setPollsAdapter = new Runnable() {
                @Override
                public void run() {
                    mainListView.setAdapter(convViewAdapter);
                }
            };
            // Attaching the adapter waits until the list view runs its queue, but the no-records
            // label below is switched at once. For example, zero polls shows the label, and one or
            // more hides it.
            mainListView.post(setPollsAdapter);
            if (this.rowItemsToBindToListView.size() == 0) {
                findViewById(R.id.lblMyPollsNoRec).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lblMyPollsNoRec).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Groups shown in the drawer. It is filled by addDrawerItems and indexed by drawer positions
     * and currGroupPos.
     */
    private List<PollGroupRowItem> groups = null;

    @Override
    public boolean onLongClick(int position) {
        return false;
    }

    @Override
    public boolean onClick(int position) {
        return false;
    }

    @Override
    public void replyToEnquiry(int pos) {

    }
}
