/*
 * Backs a list of saved routes in which each row has a checkbox, and tracks the ticked routes by
 * route id rather than by row position. Row checkbox clicks, selectView and selectAll all feed
 * that id set. deleteRoutes turns the ticked ids into strings for a single database delete and
 * reports the outcome with a toast. shareSelectedRoute serialises the first ticked route to JSON
 * and opens the contact picker to forward it. The route list is the caller's own, so setDataSource
 * and sort change it in place.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.FindMyFriend;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Route;
import com.obvavio.cclib.SelectContactsGridView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomRouteDeleteAdapter extends BaseAdapter {
	private Context context;
    private List<Route> rowItems;
    /**
     * Holds only selected route ids mapped to true; unselected ids are deleted, so get returns
     * false for them by default and size() equals the number of ticked routes.
     */
    private SparseBooleanArray mSelectedItemsIds;
 
    public CustomRouteDeleteAdapter(Context context, List<Route> items) {
        this.context = context;
        this.rowItems = items;
        mSelectedItemsIds = new SparseBooleanArray();
    }
    
    /*** Methods required for SparseBooleanArray Starts ***/
    public void toggleSelection(int routeId) {
        // An id absent from the array reads as false, so the first toggle selects it and a second
        // toggle deletes it again.
        selectView(routeId, !mSelectedItemsIds.get(routeId));
    }

    // Remove selection after use
    public void removeSelection() {
    	// No notifyDataSetChanged is called here, so checkboxes already drawn keep their ticks
    	// until the caller refreshes the list.
    	mSelectedItemsIds = new SparseBooleanArray();
    }

    // Put or delete selected route id into SparseBooleanArray
    public void selectView(int routeId, boolean value) {
        // Deleting on false keeps the array holding only selected ids, so an unselected id never
        // stays behind as a false entry.
        if (value)
            mSelectedItemsIds.put(routeId, value);
        else
        	mSelectedItemsIds.delete(routeId);
    }
    
    public void selectAll() {
    	// Clearing first matters because toggleSelection flips state: routes already ticked would
    	// otherwise be unticked. If two routes share an id, the second toggle unticks that id
    	// again.
    	this.removeSelection();
   	  for(Route rowsUI : rowItems) {
   		  this.toggleSelection(rowsUI.id);
   	  }
   }
    
    public boolean deleteRoutes() {
    	boolean navigatingOut = false;
    	List<String> routeIDs = new ArrayList<String>();
    	
    	// Walks the current list rather than the id array, so an id left selected for a route no
    	// longer in the list is not deleted.
    	for(Route routeUI : rowItems){
    		if(mSelectedItemsIds.get(routeUI.id)) {
    			routeIDs.add(String.valueOf(routeUI.id));
			}
    	}
    	
    	if(routeIDs.size() > 0) {
    		// All ticked ids go to the database in one call, in list order; with routes 3 and 7
    		// ticked it receives ["3", "7"]. Only a successful delete returns true.
    		boolean returnVal = DbHelper.getDbHelperInstance().deleteRoutes(routeIDs);
        	if(returnVal) {
        		navigatingOut = true;
        		IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Deleted selected routes");
        	}
        	else {
        		IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error deleting selected routes");
        	}
    	} else {
    		// Nothing is ticked: only a prompt is shown and false is returned.
    		IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Select a route");
    	}
    	
    	return navigatingOut;
    }
    
    
    /**
     * Returns false when nothing is ticked or when the first ticked route in list order is a
     * custom route not yet saved on the server; otherwise it opens the forward screen and returns
     * true. Only that first route is shared even if several are ticked.
     */
    public boolean shareSelectedRoute() {
    	Route route = null;
    	
    	for(Route routeUI : rowItems){
    		if(mSelectedItemsIds.get(routeUI.id)) {
    			route = routeUI;
				break;
			}
    	}
    	
    	if(route == null) {
    		return false;
    	} else {
    		if(route.type == Route.CUSTOM_TYPE) {
    			if(! route.savedOnServer) {
    				return false;
    			}
    		}
    	}
    	
    	try {
	    		Gson gson = new Gson();
	    		// The whole Route object is serialised by Gson, so every field it holds travels in
	    		// the extra.
	    		String jsonRtVar = gson.toJson(route);
	    		
	    		// Starting an activity from a context that is not an activity requires
	    		// FLAG_ACTIVITY_NEW_TASK, which is set below for this reason.
	    		Intent intentSelCt = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SelectContactsGridView.class);
	    		intentSelCt.putExtra("src", SelectContactsGridView.INVOKE_FORWARD);
	    		// The route travels as JSON text in the newpingtxt extra; filetype marks it as a
	    		// route message and src tells the picker to forward it.
	    		intentSelCt.putExtra("newpingtxt", jsonRtVar);
	    		intentSelCt.putExtra("filetype", MyMessage.MSG_TYPE_ROUTE);
				intentSelCt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Stores the route screen's class name as the last screen before the picker opens.
				Utils.storeLastScreenName(FindMyFriend.class.getName());
				XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intentSelCt);
				
	    	} catch (Exception e) {
			}
    	
    	// Any exception while building or starting the intent is swallowed, and true is still
    	// returned.
    	return true;
    }
    
    /*** Methods required for SparseBooleanArray Ends ***/
 
    @Override
    public int getCount() {
        return rowItems.size();
    }
 
    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }
 
    /**
     * This means the essence of a particular item in an array. Since every
     * array in Java starts with 0, this will mean that first item will have ID
     * as 0, seconds ID will be 1 and so on.
     */
    @Override
    public long getItemId(int position) {
        // indexOf uses equals, so this equals position unless an earlier element is equal; with
        // equal routes at 0 and 2, position 2 yields id 0.
        return rowItems.indexOf(getItem(position));
    }
    
    public List<Route> getDataSource() {
    	return rowItems;
    }
    
    public void setDataSource(List<Route> dataSource) {
    	// Passing the adapter's own list empties it, since it is cleared before being copied.
    	// Selected ids are kept, so routes with the same ids stay ticked.
    	rowItems.clear();
    	rowItems.addAll(dataSource);
    }
    
    public void sort(){
    	// Sorts in place by name with String.compareTo, which is case-sensitive, so "Zoo" comes
    	// before "apple"; a null name throws. Selection survives because it is keyed by id.
    	Collections.sort(rowItems, new Comparator<Route>() {    		
			@Override
			public int compare(Route lhs, Route rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
    }
 
    /*private view holder class*/
    private class ViewHolder {
        TextView name;
        CheckBox chkSelForDel;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflating with a null parent means layout parameters on the row XML's root are not
            // applied.
            convertView = mInflater.inflate(R.layout.savedroute_delete_list_item, null);
            holder = new ViewHolder();
 
            holder.name = (TextView) convertView.findViewById(R.id.savedRouteName);
            holder.chkSelForDel = (CheckBox) convertView.findViewById(R.id.chkSelRouteForDelete);
            // The listener is attached once, when the row is created; it reads the position from
            // the checkbox tag, which is reset on every bind below, so a recycled row acts on the
            // route it now shows.
            holder.chkSelForDel.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Integer posinlist = Integer.valueOf(v.getTag().toString());
					  Route record = rowItems.get(posinlist);
					  toggleSelection(record.id);
    			}
    		});
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        holder.chkSelForDel.setTag(position);
        
        Route row_pos = rowItems.get(position);
 
        holder.name.setText(row_pos.name);
 
        // The tick is read from the id set on every bind, so a recycled checkbox does not keep the
        // previous row's state.
        boolean isSelected = mSelectedItemsIds.get(row_pos.id);
        holder.chkSelForDel.setChecked(isSelected);
        
        return convertView;
    }
}
