/*
 * Shows a list of saved flight price alerts, one row per alert, and lets the user change or cancel
 * each alert from its row. getView binds rows from the shared rowItems list and the airport map
 * given to setAirports, which must be set before rows are drawn. Each row's buttons carry the row
 * index in their tag. The click handlers read it back, fetch the alert from rowItems at click
 * time, then call Utils on a new thread. Results reach the user only as toasts through the event
 * handler instance.
 */
package com.obvavio.cclib.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavio.cclib.AddPriceAlert;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.FlightSearchParams;
import com.obvavio.cclib.model.FlightAlertRowItem;
import com.obvavio.cclib.model.FlightSearchRowItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CustomFlightAlertAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backing list for every row, kept as given rather than copied, so changes the caller makes
	 * show up on the next bind. The click handlers also read alerts from it by index.
	 */
	private List<FlightAlertRowItem> rowItems;
	/**
	 * Maps airport codes to Airport entries. getView reads it with no null check, so binding a row
	 * before setAirports is called makes the lookup throw and the row comes back without its texts
	 * set.
	 */
	private HashMap<String, Airport> hmAirports;
	private FlightSearchParams flightSearchParams;
	
    public CustomFlightAlertAdapter(Context context, List<FlightAlertRowItem> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
    }

    public void setFlightSearchParams(FlightSearchParams flightSearchParams) {
    	this.flightSearchParams = flightSearchParams;
    }
    
    public void setAirports(HashMap<String,Airport> hmAirports) {
    	this.hmAirports = hmAirports;
    }

    /**
     * Sorts rowItems in place by ascending price, using the price's own compareTo. The comparator
     * is typed for the parent row class, so it accepts the alert rows, which are read as that type
     * in getView.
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

    /**
     * The id is the index that indexOf finds, which relies on equals: with equal alerts at
     * positions 2 and 5, both report id 2.
     */
    @Override
    public long getItemId(int position) {
        return rowItems.indexOf(getItem(position));
    }
    
    /**
     * Caches a row's child views so a recycled row is rebound without searching the layout again;
     * one instance is stored as the row view's tag.
     */
    private class ViewHolderFlightInfo {
    	TextView origin;
    	TextView dest;
        TextView flightCode;
        TextView startTime;
        TextView duration;
        EditText price;
        Button modifyAlert;
        Button cancelAlert;
    }
    
    /**
     * Reuses convertView when given, reading its holder from the tag; otherwise inflates the row
     * layout, builds the holder and attaches both click listeners. It then rebinds the button
     * index tags and every text for this position. Any exception while binding ends the method
     * early and returns the view with whatever was set so far.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolderFlightInfo holder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
        	final FlightSearchRowItem rowItem = rowItems.get(position);
        	
            // Listeners are attached only when a view is first inflated. A recycled view keeps the
            // listeners it already has, and only its index tags are refreshed further down.
            if (convertView != null) {
                holder = (ViewHolderFlightInfo) convertView.getTag();
            } else {
            	convertView = mInflater.inflate(R.layout.flight_alert_list_item, null);
            	
            	holder = new ViewHolderFlightInfo();
            	holder.origin = (TextView) convertView.findViewById(R.id.flightorigin);
            	holder.dest = (TextView) convertView.findViewById(R.id.flightdest);            	
                holder.flightCode = (TextView) convertView.findViewById(R.id.flight_code);
                holder.startTime = (TextView) convertView.findViewById(R.id.flight_starttime);
                holder.duration = (TextView) convertView.findViewById(R.id.flight_duration);
                holder.price = (EditText) convertView.findViewById(R.id.flight_tkt_price);
                holder.modifyAlert = (Button) convertView.findViewById(R.id.btnModifyAlert);
                holder.cancelAlert = (Button) convertView.findViewById(R.id.btnCancelAlert);
                
                // The button's plain tag holds the row index, set again each time the view is bound.
                // The click handler reads it back and looks up the alert in rowItems at click
                // time.
                holder.modifyAlert.setTag(position);
                // Stores this row's own price field under a keyed tag, so the handler reads the
                // value typed into the same row. The key does not clash with the plain tag that
                // holds the index.
                holder.modifyAlert.setTag(R.id.flight_tkt_price, holder.price);
                holder.modifyAlert.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		try {
                			// The index comes from the plain tag, which is refreshed on each bind,
                			// so a recycled row acts on the alert it currently shows.
                			int nPosition = Integer.valueOf(v.getTag().toString());
    	                	final FlightAlertRowItem rowItem = rowItems.get(nPosition);
    	                	EditText etPrice = (EditText)v.getTag(R.id.flight_tkt_price);
    	                	if (etPrice == null) return;
                    		String strPrice = etPrice.getText().toString();
                    		// Accepts only one or more digits, so an empty field, a minus sign or
                    		// a decimal such as 12.5 is rejected with a toast and nothing is
                    		// saved.
                    		if (! strPrice.matches("\\d+")) {
                    			IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Price entered is not valid: " + strPrice);
                    			return;
                    		}
                    		// A digit string beyond the int range, such as 99999999999, makes
                    		// valueOf throw NumberFormatException. That is caught below and only
                    		// printed, with no toast.
                    		final Integer modPricePoint = Integer.valueOf(strPrice);
                    		// The save runs on its own thread, and the outcome is reported only by
                    		// toast. An exception inside run() is reported as a failed save.
                    		Thread thdModifyPriceAlert = new Thread() {
                    			public void run() {
                    				try {
                    					Boolean ret = Utils.ModifyPriceAlert(rowItem.alertReqId, modPricePoint);
                    					// ret is a Boolean, so a null result would throw on
                    					// unboxing and land in the catch, which reports it the
                    					// same as false.
                    					if (ret) {
                    						IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Modified price alert is saved");
                    					} else {
                    						IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Modified price could not be saved, please try again");                    						
                    					}
                    				} catch (Exception ex) {
                    					IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Modified price could not be saved, please try again");
                    				}
                    			}};
                			thdModifyPriceAlert.start();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
                	}
                	});
                
                // Cancel needs only the index; unlike modify, it reads no field from the row.
                holder.cancelAlert.setTag(position);
                holder.cancelAlert.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		final int nPosition = Integer.valueOf(v.getTag().toString());
                		// Runs only when the user confirms with Yes; No has no listener and just
                		// closes the dialog. The alert is fetched when Yes is pressed, using the
                		// index read at the button click.
                		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                		    @Override
                		    public void onClick(DialogInterface dialog, int which) {
	                			final FlightAlertRowItem rowItem = rowItems.get(nPosition);
	                    		Thread thdCancelPriceAlert = new Thread() {
	                    			public void run() {
	                    				try {
	                    					Boolean ret = Utils.CancelPriceAlert(rowItem.alertReqId);
	                    					if (ret) {
	                    						IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Alert is cancelled");
	                    					} else {
	                    						IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Alert could not be cancelled, please try again");
	                    					}
	                    				} catch (Exception ex) {
	                    					IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Alert could not be cancelled, please try again");
	                    					
	                    				}
	                    			}};
	                			thdCancelPriceAlert.start();
                		    }
                		};

                		// The dialog is built on the adapter's context, so the context passed to
                		// the constructor needs to be able to host a dialog window, such as an
                		// Activity.
                		new AlertDialog.Builder(context, R.style.AppThemeMm_AlertDialog)
                		                .setIcon(android.R.drawable.ic_dialog_alert)
                		                .setTitle("Cancel this alert ?").setMessage("Do you wish to cancel this alert ?")
                		                .setPositiveButton("Yes", dialogClickListener)
                		                .setNegativeButton("No", null)
                		                .show(); 
                	}});
                // The holder is attached only after both listeners exist, so a recycled view
                // always carries a fully built holder.
                convertView.setTag(holder);
            }
            holder.modifyAlert.setTag(position);
            holder.cancelAlert.setTag(position);

            // carrier name holds "origin-dest" airport codes; fall back to the code when the airport is unknown
            String strAirports[] = rowItem.getCarrierName().split("-");
            // For example ABC-XYZ splits into ABC and XYZ, and each is shown as its airport name
            // if the map has it, else as the code itself. A value with no dash yields one element,
            // so reading index 1 throws before any text is set.
            Airport airportOne = hmAirports.get(strAirports[0]);
            String strOrigin = strAirports[0];
            if (airportOne != null) strOrigin = airportOne.name;
            Airport airportTwo = hmAirports.get(strAirports[1]);
            String strDest = strAirports[1];
            if (airportTwo != null) strDest = airportTwo.name;
            
            holder.origin.setText(strOrigin);
            holder.dest.setText(strDest);
            
            if (rowItem.getCarrierId() == null || rowItem.getFlightCode() == null) {
            	holder.flightCode.setText("All flights");
            } else {
            	holder.flightCode.setText(rowItem.getCarrierId() + " - " + rowItem.getFlightCode());
            }
            // The stored start time is parsed with the yyyyMMdd pattern and shown as dd-MMM-yy. If
            // the helpers throw, the price below is left unset.
            holder.startTime.setText("Travel Date: " + Utils.DateTimeToString(Utils.StringToDateTime(rowItem.getStartTime(), "yyyyMMdd"), "dd-MMM-yy"));
            // String.valueOf turns a null price into the text null rather than throwing.
            holder.price.setText(String.valueOf(rowItem.getPrice()));
        } catch (Exception ex) {
        	return convertView;
        }
        return convertView;
    }

    private void callModifyAlertScreen(Integer nModPricePoint) {

        try {
			Intent modAlertIntent=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,AddPriceAlert.class);
			modAlertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        modAlertIntent.putExtra("fltcode", flightSearchParams.flightCode);
	        modAlertIntent.putExtra("crid", flightSearchParams.carrierId);
	        modAlertIntent.putExtra("crname", flightSearchParams.carrierName);
	        modAlertIntent.putExtra("orig", flightSearchParams.origin);
	        modAlertIntent.putExtra("dest", flightSearchParams.dest);
	        modAlertIntent.putExtra("onward", flightSearchParams.onwardDate);
	        modAlertIntent.putExtra("return", flightSearchParams.returnDate);
	        modAlertIntent.putExtra("type", flightSearchParams.flightType);	        
	        modAlertIntent.putExtra("rndtrip", flightSearchParams.isReturnTrip);
	        modAlertIntent.putExtra("class", flightSearchParams.flightClass);
	        modAlertIntent.putExtra("acount", flightSearchParams.adultsCount);
	        modAlertIntent.putExtra("kcount", flightSearchParams.kidsCount);
	        modAlertIntent.putExtra("icount", flightSearchParams.infantsCount);
	        modAlertIntent.putExtra("price", nModPricePoint);
	        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(modAlertIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * A single row layout is used, so every position reports type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}    
}
