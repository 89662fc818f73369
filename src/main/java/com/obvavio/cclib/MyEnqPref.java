/*
 * Screen where the user picks the service categories and cities they want enquiries for, then
 * saves both choices. onCreate sets up the toolbar, starts loadData on a background thread and
 * attaches the two tab handlers straight away. loadData reads both lists from cache, and if a list
 * is empty and VerifyMasterInfoVersion succeeds, it reads the cache again. Both lists go into one
 * adapter, keyed by list type. The tabs switch which list the adapter shows, and the Save menu
 * item writes both lists to the database. catAdapter is created on the background thread and read
 * by UI handlers, so the tab handlers null-check it because a tab can be tapped before loading
 * ends.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomMyEnqPrefAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyEnqPref extends AppCompatActivity
{
	/**
	 * One adapter holds both lists. The list-type constant picks the list for showing, switching
	 * and saving.
	 */
	private CustomMyEnqPrefAdapter catAdapter = null;
	private List<IMyEnqListRowItem> rowItems = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_my_enq_pref);
        
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnBackPressed(this);
        toolbar.setTitle(R.string.title_activity_enq_pref);
        
        // loadData can block while VerifyMasterInfoVersion runs, so it runs off the UI thread.
        // attachEvents runs at once, before the adapter exists.
        new Thread() 
        {	   
        	public void run()
        	{
        		loadData();
        	}
        }.start();
        
        attachEvents();
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();
        // Marks the app as in the background and records the away time as a formatted string. It
        // also stores this screen's class name as the last screen shown.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(),"yyyy-MM-dd HH:mm:ss.SSSZ");
        
        Utils.storeLastScreenName(this.getClass().getName());
    }
	
	@Override
    public void onBackPressed() 
	{
		try
		{
			// If opening Services fails, the error is ignored and the back press still goes ahead.
			startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Services.class));
		}
		catch(Exception ex)
		{
			
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    try
	    {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.enq_pref_action_items, menu);
	    }
	    catch (Exception ex)
		{}
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    try
	    {
			if(item.getItemId() == R.id.enqPrefSave)
			{
				// Data source 1 holds the cities, 0 the service categories
				boolean success = DbHelper.getDbHelperInstance().saveCityPref(catAdapter.getDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CITIES));
				// The && stops early: if saving cities fails, categories are not saved and the
				// error toast shows. If Save is tapped before loadData has made catAdapter, the
				// NullPointerException is caught and the same toast shows.
				success = (success && DbHelper.getDbHelperInstance().saveSvcPref(catAdapter.getDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CAT)));
				
				if(success)
					ShowToast("Preferences saved");
				else
					ShowToast("Error while saving Preferences. Please try again");
			}
	    }
	    catch (Exception ex)
		{
	    	ShowToast("Error while saving Preferences. Please try again");
		}
		
	    return true;
	}
	
	private void loadData()
	{
		List<IMyEnqListRowItem> enqCat = null;
		List<IMyEnqListRowItem> enqCities = null;
		
		rowItems = new ArrayList<IMyEnqListRowItem>();
  
		// Cache - Load Service Categories
        enqCat = MessagesHelper.getMessageInstance().getEnqCat(true, true);
        
        // The empty-cache path: the toolbar spinner shows, and the cache is read again only when
        // VerifyMasterInfoVersion returns true. Otherwise the category list stays empty.
        if(enqCat.size() == 0)
        {
        	ProgressBarShow();
        	if(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true))
        		enqCat.addAll(MessagesHelper.getMessageInstance().getEnqCat(true, true));
        	
        	ProgressBarHide();
        }
          
        rowItems.addAll(enqCat);
        
        // The adapter starts with the categories as its list, which matches the category tab.
        catAdapter = new CustomMyEnqPrefAdapter(this, CustomMyEnqPrefAdapter.SCR_MY_ENQ_PREF, rowItems, CustomMyEnqPrefAdapter.LISTTYPE_CAT);
		
        final ListView lstEnqCat = (ListView) findViewById(R.id.lstMyEnqCat);
        // Views may only be touched on the UI thread, so setAdapter is posted there from this
        // background thread.
        runOnUiThread(new Runnable() 
		{
			public void run()
			{
				try
				{
					lstEnqCat.setAdapter(catAdapter);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		// Cache - Load cities 
  		enqCities = MessagesHelper.getMessageInstance().getEnqCities(true, true);
  		  
          // Same fallback as for categories: one refresh attempt, after which the list may stay
          // empty.
          if(enqCities.size() == 0)
          {
  			ProgressBarShow();
  			if(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true))
  				enqCities.addAll(MessagesHelper.getMessageInstance().getEnqCities(true, true));
  			
  			ProgressBarHide();	
          }
  		
  		// Adds the cities to the same adapter under the cities type, so the cities tab and Save
  		// can get them later.
  		catAdapter.setDataSource(enqCities, CustomMyEnqPrefAdapter.LISTTYPE_CITIES);
	}
	
	private void attachEvents()
	{
		// Service Cat tab click
		TextView lblMyEnqCatSel = (TextView) findViewById(R.id.lblMyEnqCatSel);
		lblMyEnqCatSel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// The underline shows which tab is chosen. Each click shows one line and hides the
				// other.
				findViewById(R.id.lineMyEnqCatTab).setVisibility(View.VISIBLE);
				findViewById(R.id.lineMyEnqCitiesTab).setVisibility(View.INVISIBLE);
				
				if(catAdapter != null)
					catAdapter.changeDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CAT);
			}
		});
		
		// Cities tab click
		TextView lblMyEnqCitySel = (TextView) findViewById(R.id.lblMyEnqCitySel);
		lblMyEnqCitySel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				findViewById(R.id.lineMyEnqCatTab).setVisibility(View.INVISIBLE);
				findViewById(R.id.lineMyEnqCitiesTab).setVisibility(View.VISIBLE);
				
				if(catAdapter != null)
					catAdapter.changeDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CITIES);
			}
		});
	}
	
	/**
	 * Posts to the UI thread so the background loader can call it too.
	 */
	public void ShowToast(final String toastMsg)
	{
        runOnUiThread(new Runnable() 
        {
        	public void run() 
        	{ 
				Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
			}
        });
	}
	
	/**
	 * Show and hide both post to the UI thread and only print any exception, for example if the
	 * toolbar is missing.
	 */
	public void ProgressBarShow()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				try
				{
					CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
					toolbar.showProgressBar();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void ProgressBarHide()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				try
				{
					CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
					toolbar.hideProgressBar();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
}
