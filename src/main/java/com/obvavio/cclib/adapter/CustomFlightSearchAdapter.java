/*
 * Lists flight search results, with separator rows marking where the onward and return flights
 * begin. An item's price type picks its row kind. onsep or retsep, in any case, gives a header row
 * that shows the item's carrier name as its title and an underlined Add Price alert label.
 * Anything else gives a flight row with carrier, times, duration, seats, price and price type.
 * getItemViewType and getViewTypeCount tell the list about the three kinds, and getView checks a
 * recycled view's holder class before reusing it.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvavio.cclib.R;
import com.obvavio.cclib.aggservices.FlightSearchParams;
import com.obvavio.cclib.model.FlightSearchRowItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomFlightSearchAdapter extends BaseAdapter {

	/**
	 * Row kinds returned by getItemViewType; they must stay within 0 to getViewTypeCount minus 1,
	 * here 0 to 2.
	 */
	private static final int ITEM_TYPE_ONWARD_FLIGHT 	= 0;
	private static final int ITEM_TYPE_ONWARD_HDR 		= 1;
	private static final int ITEM_TYPE_RETURN_HDR 		= 2;
	
	private Context context;
	private List<FlightSearchRowItem> rowItems;
	private FlightSearchParams flightSearchParams;
	
    public CustomFlightSearchAdapter(Context context, List<FlightSearchRowItem> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
    }

    public void setFlightSearchParams(FlightSearchParams flightSearchParams) {
    	this.flightSearchParams = flightSearchParams;
    }
    
    /**
     * Sorts the whole list in place by ascending price, with the separator rows included, since
     * they live in the same list.
     */
    public void sortByPrice() {
        Collections.sort(rowItems, new Comparator<FlightSearchRowItem>(){
            public int compare(FlightSearchRowItem arg0, FlightSearchRowItem arg1) {
                return arg0.getPrice().compareTo(arg1.getPrice());
            }
        });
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
        // Uses indexOf, which relies on equals, so equal items share the first one's index.
        return rowItems.indexOf(getItem(position));
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Expects every item to have a non-null price type. A null one throws here, before getView
    	// enters its try block.
    	FlightSearchRowItem flightItem = rowItems.get(position);
    	
    	int nRetType = ITEM_TYPE_ONWARD_FLIGHT;
		if (flightItem.getPriceType().equalsIgnoreCase("onsep") == true) {
			nRetType = ITEM_TYPE_ONWARD_HDR;
		} else if (flightItem.getPriceType().equalsIgnoreCase("retsep") == true) {
			nRetType = ITEM_TYPE_RETURN_HDR;
		}
    	
        return nRetType;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds, matching the constants above; the list keeps a separate pool of recycled
        // views for each kind.
        return 3;
    }
    
    private class ViewHolderFlightInfo {
        TextView carrierName;
        TextView flightCode;
        TextView stops;
        TextView startTime;
        TextView arrTime;
        TextView duration;
        TextView price;
        TextView priceType;
        TextView seatsAvl; 
    }
    
    /**
     * Both header kinds share this holder and the same layout, so a view recycled from either kind
     * can serve the other.
     */
    private class ViewHolderListHdr {
        TextView flightListHdr;
        TextView flightAddPriceAlert;
    }    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolderFlightInfo holderFlight;
    	final ViewHolderListHdr holderList;
    	final int nItemType = getItemViewType(position);
    	
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
        	final FlightSearchRowItem rowItem = rowItems.get(position);

			switch (nItemType) {
			case ITEM_TYPE_RETURN_HDR: 
			case ITEM_TYPE_ONWARD_HDR:
                // The holder's class is checked as well, so a view built for a flight row is never
                // reused as a header.
                if (convertView != null && convertView.getTag().getClass().equals(ViewHolderListHdr.class)) {
                    holderList = (ViewHolderListHdr) convertView.getTag();
                } else {
                	convertView = mInflater.inflate(R.layout.flight_search_list_hdr, null);
                	
                	holderList = new ViewHolderListHdr(); 
                	holderList.flightListHdr = (TextView) convertView.findViewById(R.id.flight_list_hdr);
                	holderList.flightAddPriceAlert = (TextView) convertView.findViewById(R.id.flight_add_price_alert);

                	convertView.setTag(holderList);
                }   
                
                holderList.flightListHdr.setText(rowItem.getCarrierName());
                
                SpannableString contentUnderlined = new SpannableString("Add Price alert");
                // The span ends at 15, the length of Add Price alert, so changing the text means
                // changing this end index. An end past the text length makes setSpan throw.
                contentUnderlined.setSpan(new UnderlineSpan(), 0, 15, 0);
                holderList.flightAddPriceAlert.setText(contentUnderlined);
				break;
			case ITEM_TYPE_ONWARD_FLIGHT:
                if (convertView != null && convertView.getTag().getClass().equals(ViewHolderFlightInfo.class)) {
                    holderFlight = (ViewHolderFlightInfo) convertView.getTag();
                } else {
                	convertView = mInflater.inflate(R.layout.flight_search_list_item, null);
                	
                	holderFlight = new ViewHolderFlightInfo();
                	holderFlight.carrierName = (TextView) convertView.findViewById(R.id.flightsp_name);
                	holderFlight.flightCode = (TextView) convertView.findViewById(R.id.flight_code);
                	holderFlight.startTime = (TextView) convertView.findViewById(R.id.flight_starttime);
                	holderFlight.arrTime = (TextView) convertView.findViewById(R.id.flight_arrtime);
                	holderFlight.duration = (TextView) convertView.findViewById(R.id.flight_duration);
                	holderFlight.seatsAvl = (TextView) convertView.findViewById(R.id.flight_seats_avl);
                	holderFlight.price = (TextView) convertView.findViewById(R.id.flight_tkt_price);
                	holderFlight.priceType = (TextView) convertView.findViewById(R.id.flight_price_type);
                }
				// Set for new and recycled views alike; for a new view, this is the only place the
				// holder is attached.
				convertView.setTag(holderFlight);
				
				holderFlight.carrierName.setText(rowItem.getCarrierName() + " " + rowItem.getFlightCode());
				holderFlight.startTime.setText(rowItem.getStartTime());
				holderFlight.arrTime.setText(rowItem.getArrivalTime());
				holderFlight.duration.setText(rowItem.getDuration());
				try {
					// The raw string is shown, not the parsed number, so 05 is shown as (05
					// seats).
					int nSeatsAvl = Integer.valueOf(rowItem.getSeatsAvl());
					// Counts of 1000 or more are treated as no seat information. Counts of 1 or
					// less use the singular, so 0 shows "(0 seat)". A non-numeric count is shown as
					// no seat information.
					if (nSeatsAvl < 1000) {
						if (nSeatsAvl > 1) {
							holderFlight.seatsAvl.setText("(" + rowItem.getSeatsAvl() + " seats)");							
						} else {
							holderFlight.seatsAvl.setText("(" + rowItem.getSeatsAvl() + " seat)");
						}
					} else {
						holderFlight.seatsAvl.setText("(Seat info not avl)");
					}
				} catch (NumberFormatException e) {
					holderFlight.seatsAvl.setText("(Seat info not avl)");
					e.printStackTrace();
				}
				holderFlight.price.setText("Rs " + rowItem.getPrice());
				holderFlight.priceType.setText(rowItem.getPriceType());
				break;
			default:
				break;
			}
        } catch (Exception ex) {
        	// Any other failure is printed, and the view is returned as far as it was bound.
        	ex.printStackTrace();
        }
        return convertView;
    }
}
