/*
 * Lets the user pick medicines from a master list in a left drawer and collect them in a list of
 * chosen ones in the main pane. Both lists use AdapterMedsToChoose, told apart by ListSrc, and
 * this activity receives its IEventsListener callbacks. setSelection copies a master entry into
 * selMedsRowItems and removeSelection drops one; each then refreshes adapterSelList through the
 * list's message queue. The drawer is sized to half the screen width and opened on start, and its
 * toggle is kept in step in onPostCreate and on configuration changes.
 */
package com.obvavio.cclib.heathcare;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceOrderWithDistributor extends AppCompatActivity implements AdapterMedsToChoose.IEventsListener {

    private Toolbar toolBar;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private ListView mDrawerList;
    private ListView lstMedsToOrder = null; // list corresponding in right pane
    private AdapterMedsToChoose adapterSelList = null;
    private AdapterMedsToChoose adapterDrawerlist = null; // list in drawer/left pane
    /**
     * Backs adapterSelList; setSelection and removeSelection change it directly and then notify
     * the adapter.
     */
    private List<Medicine> selMedsRowItems = null;
    /**
     * The master list from getMeds, which backs adapterDrawerlist; setSelection indexes into it.
     */
    private List<Medicine> medsRowItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_order_with_distributor);

        CustomToolbar customToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(customToolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_v4);
        // set up the list of selected medicines
        lstMedsToOrder = findViewById(R.id.lstMedsToOrder);
        selMedsRowItems = new ArrayList<>();
        adapterSelList = new AdapterMedsToChoose(this,
                AdapterMedsToChoose.ListSrc.SELECTEDLIST,
                selMedsRowItems);

        lstMedsToOrder.post(new Runnable() {
            @Override
            public void run() {
                lstMedsToOrder.setAdapter(adapterSelList);
            }
        });

        // Set up the drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.dl_meds);
        // Half the screen width in pixels is applied to the drawer list, e.g. a width of 1080
        // gives 540.
        int width = getResources().getDisplayMetrics().widthPixels/2;
        // The cast holds only because the drawer list's parent is the DrawerLayout; any other
        // parent would make it throw ClassCastException.
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
        drawerParams.width = width;
        mDrawerList.setLayoutParams(drawerParams);

        medsRowItems = getMeds();
        adapterDrawerlist = new AdapterMedsToChoose(this,
                AdapterMedsToChoose.ListSrc.MASTERLIST,
                medsRowItems);

        mDrawerList.post(new Runnable() {
            @Override
            public void run() {
                mDrawerList.setAdapter(adapterDrawerlist);
            }
        });

        // Passing the toolbar lets the toggle drive its navigation icon; opening or closing the
        // drawer rebuilds the options menu through invalidateOptionsMenu.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, customToolbar,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_v4);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // The drawer starts open so that the master list is visible at once.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after a restore; the null check
        // covers a toggle that has not been built yet.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_screen_action_items, menu);

        MenuItem menuItem = menu.findItem(R.id.searchtext);

        // The item is null when the inflated menu has no searchtext entry, and then no search view
        // is set up.
        if (menuItem != null) {
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) menuItem.getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));

            // Both handlers return false, so SearchView falls back to its default handling of
            // typed and submitted queries.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // search action Fired on each
                    // textchange in text box.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // search function only at last when
                    // search icon is pressed.
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns four fixed entries with ids 1 to 4; their positions in this list are the indexes
     * that setSelection receives.
     */
    private List<Medicine> getMeds() {
        List<Medicine> medicines = new ArrayList<>();

        Medicine medicine = new Medicine();
        medicine.id = 1;
        medicine.name = "Paracetamol";
        medicine.company = "Ranbaxy";
        medicines.add(medicine);

        medicine = new Medicine();
        medicine.id = 2;
        medicine.name = "Crocin";
        medicine.company = "Cipla";
        medicines.add(medicine);

        medicine = new Medicine();
        medicine.id = 3;
        medicine.name = "Sinarest";
        medicine.company = "Lupin";
        medicines.add(medicine);

        medicine = new Medicine();
        medicine.id = 4;
        medicine.name = "Levocetrizine";
        medicine.company = "Glaxo";
        medicines.add(medicine);

        return medicines;
    }

    /**
     * index is a position in medsRowItems, and an out-of-range value throws. Nothing stops the
     * same medicine from being added twice, and each added entry is the master list's own object.
     */
    @Override
    public void setSelection(int index) {
        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Item selected is :" + index);
        selMedsRowItems.add(medsRowItems.get(index));
        lstMedsToOrder.post(new Runnable() {
            @Override
            public void run() {
                adapterSelList.notifyDataSetChanged();
            }
        });
    }

    /**
     * index is a position in selMedsRowItems, and later entries shift down, e.g. removing 1 from
     * [A, B, C] leaves [A, C].
     */
    @Override
    public void removeSelection(int index) {
        selMedsRowItems.remove(index);
        lstMedsToOrder.post(new Runnable() {
            @Override
            public void run() {
                adapterSelList.notifyDataSetChanged();
            }
        });
    }
}
