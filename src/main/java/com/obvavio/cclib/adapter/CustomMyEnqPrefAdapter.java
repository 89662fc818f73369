/*
 * Backs a checkbox list that can show either categories or cities. It keeps a separate master list
 * for each type, plus rowItems, the list actually on screen. The constructor seeds rowItems and
 * the master list for the given type. setDataSource refills a master list without touching the
 * screen, and changeDataSource copies the chosen master list into rowItems and refreshes. Checkbox
 * clicks write the checked state into the active master list and rowItems; when opened from the
 * make-enquiry screen they also clear the other selected items of that type, and getSelectedItems
 * reads the selection back from a master list.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvavio.cclib.IMyEnqListRowItem;
import com.obvavio.cclib.R;

import java.util.ArrayList;
import java.util.List;

public class CustomMyEnqPrefAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Invoking-screen codes passed to the constructor; only SCR_MAKE_ENQ changes behaviour, by
	 * turning on single selection in the click handler.
	 */
	public static final int SCR_MAKE_ENQ = 1;
	public static final int SCR_MY_ENQ_PREF = 2;
	
	private int invScr = -1;
	
	/**
	 * List type codes; any other value matches no branch, so setDataSource does nothing,
	 * getSelectedItems returns an empty list and getDataSource returns null.
	 */
	public static final int LISTTYPE_CAT = 0;
	public static final int LISTTYPE_CITIES = 1;
	
	private int listItemType = LISTTYPE_CAT;
	
	/**
	 * rowItems is what the list shows; its positions line up with the active master list because
	 * both are filled from the same list in the same order, which the click handler relies on when
	 * it indexes both with one position.
	 */
	private List<IMyEnqListRowItem> rowItems;
	private List<IMyEnqListRowItem> catRowItems;
	private List<IMyEnqListRowItem> cityRowItems;
	
	private class ViewHolder {
		TextView catDesc;
        CheckBox selected;
    }
	
	public CustomMyEnqPrefAdapter(Context context, int invokingScr, List<IMyEnqListRowItem> rowItems, int listType) {
		this.context = context;
		
		invScr = invokingScr;
		listItemType = listType;
		
		if (this.rowItems == null) {
			this.rowItems = new ArrayList<IMyEnqListRowItem>();
		}
		
		if (this.catRowItems == null) {
			this.catRowItems = new ArrayList<IMyEnqListRowItem>();
		}
		
		if (this.cityRowItems == null) {
			this.cityRowItems = new ArrayList<IMyEnqListRowItem>();
		}
		
		// The caller's items are copied into the adapter's own lists, so later adds or removals on
		// the caller's list do not reach the adapter.
		this.rowItems.clear();
		this.rowItems.addAll(rowItems);
		
		if (listItemType == LISTTYPE_CAT) {
			this.catRowItems.clear();
			this.catRowItems.addAll(rowItems);
		} else if (listItemType == LISTTYPE_CITIES) {
			this.cityRowItems.clear();
			this.cityRowItems.addAll(rowItems);
		}
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is turned back into an index through indexOf, so an item that appears twice
		// reports the index of its first occurrence.
		return rowItems.indexOf(getItem(position));
	}
	
	/**
	 * Empties only the displayed list and does not refresh; both master lists keep their items.
	 */
	public void clear() {
		rowItems.clear();
	}
    
	public void setListType(int listType) {
		listItemType = listType;
	}
	
	/**
	 * Replaces a master list only; rowItems and the screen stay unchanged until changeDataSource
	 * is called for that type.
	 */
	public void setDataSource(List<IMyEnqListRowItem> rowItems, int listType) {
		if (listType == LISTTYPE_CAT) {
			this.catRowItems.clear();
			this.catRowItems.addAll(rowItems);
		} else if (listType == LISTTYPE_CITIES) {
			this.cityRowItems.clear();
			this.cityRowItems.addAll(rowItems);
		}
	}

	/**
	 * Returns the live master list, so edits by the caller change what later changeDataSource and
	 * getSelectedItems calls see.
	 */
	public List<IMyEnqListRowItem> getDataSource(int listType) {
		if (listType == LISTTYPE_CAT) {
			return catRowItems;
		} else if (listType == LISTTYPE_CITIES) {
			return cityRowItems;
		} else {
			return null;
		}
	}
	
	public void changeDataSource(int listType) {
		listItemType = listType;
		rowItems.clear();
		
		if (listType == LISTTYPE_CAT) {
			rowItems.addAll(catRowItems);
		} else if (listType == LISTTYPE_CITIES) {
			rowItems.addAll(cityRowItems);
		}
		notifyDataSetChanged();
	}
	
	public List<IMyEnqListRowItem> getSelectedItems(int listType) {
		List<IMyEnqListRowItem> selected = new ArrayList<IMyEnqListRowItem>();
		
		if (listType == LISTTYPE_CAT) {
			for (IMyEnqListRowItem catItem : catRowItems ) {
				if (catItem.isSelected()) {
					selected.add(catItem);
				}
			}
		} else if (listType == LISTTYPE_CITIES) {
			for (IMyEnqListRowItem cityItem : cityRowItems ) {
				if (cityItem.isSelected()) {
					selected.add(cityItem);
				}
			}
		}
		
		return selected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.my_enquiries_req_cat_list_item, null);
            holder = new ViewHolder();
            holder.catDesc = (TextView) convertView.findViewById(R.id.lblEnqDesc);
            holder.selected = (CheckBox) convertView.findViewById(R.id.chkEnqReqCategory);
            // The listener is attached once per inflated row and travels with it when the row is
            // recycled, so it reads the row's current position from the tag that getView sets on
            // every bind.
            holder.selected.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                	boolean isItemChecked = false; // only req if single item select is enabled
                	
                    Integer position = Integer.valueOf( v.getTag().toString() );
                    CheckBox cb = (CheckBox) v;
                    if (cb != null) {
                        if (listItemType == LISTTYPE_CAT) {
                        	catRowItems.get(position).setSelected(cb.isChecked());
                        	rowItems.get(position).setSelected(cb.isChecked());
                        } else if (listItemType == LISTTYPE_CITIES) {
                        	cityRowItems.get(position).setSelected(cb.isChecked());
                        	rowItems.get(position).setSelected(cb.isChecked());
                        }
                        
                        // for enabling single item selection only
                        if (invScr == SCR_MAKE_ENQ) {
	                        // Deselects every other selected item of the active type. Example: A
	                        // is selected and the user ticks C at position 2. C is marked
	                        // selected, the loop clears A and sets isItemChecked, and the list is
	                        // redrawn so A's box shows unchecked. Unticking C finds nothing else
	                        // selected, so it skips the redraw.
	                        if (listItemType == LISTTYPE_CAT) {
	                        	for (int index=0; index < catRowItems.size(); index++) {
	                        		if (index != position)
	                        			if (catRowItems.get(index).isSelected()) {
	                        				catRowItems.get(index).setSelected(false);
	                        				isItemChecked = true;
	                        			}
	                        	}
	                        	
	                        } else if (listItemType == LISTTYPE_CITIES) {
	                        	for (int index=0; index < cityRowItems.size(); index++) {
	                        		if (index != position)
	                        			if (cityRowItems.get(index).isSelected()) {
	                        				cityRowItems.get(index).setSelected(false);
	                        				isItemChecked = true;
	                        			}
	                        	}
	                        }
	                        
	                        if (isItemChecked) {
	                        	notifyDataSetChanged();
	                        }
                        }
                    }
                }
            } );
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The checkbox state is set from the item on every bind, so a recycled row never shows the
        // previous row's tick.
        IMyEnqListRowItem item = rowItems.get(position);
        holder.catDesc.setText(item.getDesc());
        holder.selected.setChecked(item.isSelected());
        holder.selected.setTag(Integer.valueOf( position ));

        return convertView;
    }
}
