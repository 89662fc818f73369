/*
 * Runs a flight search screen: the user picks origin and destination airports from typed
 * suggestions, sets onward and return dates and traveller counts, then starts a search whose
 * results fill a list. Airports load on a background thread into a list and a code-keyed map. The
 * text watchers filter that list into one shared suggestion adapter. The search click checks its
 * inputs on a worker thread and calls searchForFlights, which parses the JSON reply with Gson and
 * splits the rows into onward and return rows. The onward rows replace rowItems on the UI thread,
 * and the return rows are price-sorted on a further thread and then appended. The travel dates
 * live in static calendars, and the date-picker listeners update them.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.adapter.CustomFlightSearchAdapter;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.FlightSearchParams;
import com.obvavio.cclib.aggservices.FlightSearchResult;
import com.obvavio.cclib.model.FlightSearchRowItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class FlightSearch extends AppCompatActivity implements View.OnClickListener {

	ListView lstFlightSearch = null;
	CustomFlightSearchAdapter adapter = null;
	/**
	 * Backing list handed to the adapter in onCreate; later code clears or extends this same list
	 * on the UI thread and then notifies the adapter, rather than giving the adapter a new list.
	 */
	ArrayList<FlightSearchRowItem> rowItems = null;
	/**
	 * Created lazily by showSearchResults and attached to both the origin and destination
	 * suggestion lists; the item-click handlers read the chosen text from it by position, which
	 * matches because only one suggestion list is visible at a time.
	 */
	private ArrayAdapter<String> airportSearchListAdapter = null;
	/**
	 * Filled by loadAirports on a background thread; while it is null, getSearchResults returns an
	 * empty list.
	 */
	private List<Airport> airports = null;
	/**
	 * Keyed by airport code; setAirportName and the search click look up the first three
	 * characters of a field's text, which match because suggestions and chosen fields both begin
	 * with the code.
	 */
	private HashMap<String, Airport> hmAirports = null;
	/**
	 * Both calendars start at the current time in attachEvents; the picker listeners change only
	 * year, month and day, so the time of day set at creation is kept.
	 */
	public static Calendar startDate;
	public static Calendar returnDate;
	/**
	 * Static picker created in attachEvents with the application context; setStartDate and
	 * setReturnDate re-initialise it with a listener for whichever date is being edited.
	 */
	public static DatePicker datePicker;
	/**
	 * Rebuilt on each search click on the worker thread, and handed to the adapter before the
	 * onward rows are sorted.
	 */
	private FlightSearchParams flightSearchParams = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		// The stored background choice "default" is treated the same as the "smokywhite" fallback
		// before the theme helper runs.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
		String mainScreenBgPrefVal = prefs.getString("mainscreenbgimagepref", "smokywhite");
		if (mainScreenBgPrefVal.equalsIgnoreCase("default")) {
			mainScreenBgPrefVal = "smokywhite";
		}
		Utils.setThemeMm(this, mainScreenBgPrefVal, "NoActionBar");
		setContentView(R.layout.activity_flight_search);
		CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle("Search for flights");
		toolbar.setIcon(R.drawable.ic_plane, ImageView.ScaleType.CENTER_CROP);
		toolbar.setOnBackPressed(this);
		// The list and adapter are made before attachEvents and the airport load, so the watchers
		// and search code find them in place.
		rowItems = new ArrayList<FlightSearchRowItem>();
		lstFlightSearch = (ListView) findViewById(R.id.lstFlightSearch);
		adapter = new CustomFlightSearchAdapter(FlightSearch.this, rowItems);
		lstFlightSearch.setAdapter(adapter);
		List<String> categories = new ArrayList<String>();
        categories.add("Economy");
        categories.add("Business");
		ArrayAdapter<String> travelClassAdapter = new ArrayAdapter<String>(FlightSearch.this,
				R.layout.spinner_layout_smaller_font, categories);
		travelClassAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font);
		((Spinner) findViewById(R.id.spClass)).setAdapter(travelClassAdapter);

		// A failure while wiring the listeners is swallowed, so the layout still shows even if
		// some controls are left without handlers.
		try { attachEvents(); } catch (Exception e){}

		// Loading runs off the UI thread; until it ends, airports and hmAirports stay null, so
		// typing yields no suggestions and setAirportName has no map to look in.
		new Thread(){
			public void run(){
				try { loadAirports(); } catch (Exception e){}
			}
		}.start();
		}catch(Exception ex){ex.printStackTrace();}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app as background, records the away time with milliseconds and zone offset,
		// and stores this class name as the last screen.
		MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
		Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
		Utils.storeLastScreenName(getClass().getName());
	}

	@Override
	public void onBackPressed() {
		// Back goes explicitly to ChatMainScreen before the default handling finishes this
		// activity.
		Intent goBack = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
		startActivity(goBack);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// the shared picker's listener would keep this screen; it is set again on each pick
		if (datePicker != null)
			datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), null);
		super.onDestroy();
	}

	private void attachEvents(){
		// Both dates begin as today, and the picker is built here, so any path that reaches
		// setStartDate or setReturnDate needs this method to have run first.
		datePicker = new DatePicker(XMPPConnHelper.getXmppConnInstance().appContext);
		startDate = new GregorianCalendar();
		startDate.setTime(Utils.getCurrentDateTime());
		returnDate = new GregorianCalendar();
		returnDate.setTime(Utils.getCurrentDateTime());
		final ImageView imgFeesDesc = (ImageView)findViewById(R.id.imgFeesDesc);
		// The info icon opens ShowToolTip with a fixed header and the fare note from resources;
		// any failure to start it is ignored.
		imgFeesDesc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String descTxt = getResources().getString(R.string.lbl_reasonable_fare_note);
					Intent showDesc = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
					showDesc.putExtra("hdr", "Reasonable Fare");
					showDesc.putExtra("freetext", descTxt);
					startActivity(showDesc);
				} catch (Exception ex) {

				}
			}
		});

		final EditText etOrigin = (EditText)findViewById(R.id.origin);
		// Non-empty text re-filters and shows the origin suggestions, and empty text hides them.
		// Programmatic setText from setAirportName also fires this watcher, which reruns the
		// search on the full "code - name" text.
		etOrigin.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (s.length() > 0) {
					showSearchResults(true,s.toString());
				} else {
					ListView lvOriginSearchList = (ListView) findViewById(R.id.lstOriginSearchList);
					lvOriginSearchList.setVisibility(View.GONE);
				}
			}
		});
		final ListView lvOriginSearchList = (ListView)findViewById(R.id.lstOriginSearchList);
		// The shared adapter holds the origin results at this point, because showSearchResults
		// fills it just before it shows this list.
		lvOriginSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lvOriginSearchList.setVisibility(View.GONE);
				String selectedItem = airportSearchListAdapter.getItem(position);
				setAirportName(selectedItem, true);
			}
		});

		final EditText etDest = (EditText)findViewById(R.id.dest);
		etDest.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (s.length() > 0) {
					showSearchResults(false,s.toString());
				} else {
					ListView lvDestSearchList = (ListView) findViewById(R.id.lstDestSearchList);
					lvDestSearchList.setVisibility(View.GONE);
				}
			}
		});
		final ListView lvDestSearchList = (ListView)findViewById(R.id.lstDestSearchList);
		lvDestSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lvDestSearchList.setVisibility(View.GONE);
				String selectedItem = airportSearchListAdapter.getItem(position);
				setAirportName(selectedItem, false);
			}
		});

		// Shows today's date at first; a click re-arms the shared picker with the start-date
		// listener before the picker screen opens.
		final TextView tvDept = (TextView)findViewById(R.id.startdate);
		tvDept.setText(Utils.DateTimeToString(startDate.getTime(), "dd-MMM-yy"));
		tvDept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setStartDate();
				Intent showDatePicker = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,CustomDatePicker.class);
				showDatePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDatePicker.putExtra("caller",FlightSearch.this.getClass().getSimpleName());
				// Passes the date as "year#month#day" with the zero-based Calendar month, so the
				// fifth day of the third month is sent as "Y#2#5" for its year Y.
				showDatePicker.putExtra("date", String.valueOf(startDate.get(Calendar.YEAR)) + "#" + String.valueOf(startDate.get(Calendar.MONTH)) + "#" + String.valueOf(startDate.get(Calendar.DAY_OF_MONTH)));
				startActivity(showDatePicker);
			}
		});
		final TextView tvReturn = (TextView)findViewById(R.id.returndate);
		tvReturn.setText(Utils.DateTimeToString(returnDate.getTime(), "dd-MMM-yy"));
		tvReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setReturnDate();
				Intent showDatePicker = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,CustomDatePicker.class);
				showDatePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDatePicker.putExtra("caller",FlightSearch.this.getClass().getSimpleName());
				// Same "year#month#day" format as the onward date, with a zero-based month.
				showDatePicker.putExtra("date",String.valueOf(returnDate.get(Calendar.YEAR)) + "#" + String.valueOf(returnDate.get(Calendar.MONTH)) + "#" + String.valueOf(returnDate.get(Calendar.DAY_OF_MONTH)));
				startActivity(showDatePicker);
			}
		});

		// The search button and the six counter arrows are all handled by onClick and told apart
		// by view id.
		findViewById(R.id.flightsearch).setOnClickListener(this);
		findViewById(R.id.imgAdultCntrUp).setOnClickListener(this);
		findViewById(R.id.imgAdultCntrDown).setOnClickListener(this);
		findViewById(R.id.imgKidCntrUp).setOnClickListener(this);
		findViewById(R.id.imgKidCntrDown).setOnClickListener(this);
		findViewById(R.id.imgInfantCntrUp).setOnClickListener(this);
		findViewById(R.id.imgInfantCntrDown).setOnClickListener(this);
	}

	/**
	 * The first read from the database decides the path: a non-empty list is indexed by code at
	 * once; otherwise the master info check runs and, when it returns true, the list is read and
	 * indexed again.
	 */
	private void loadAirports () {
		airports = DbHelper.getDbHelperInstance().getAirports();
		if (airports.size() > 0) {
			hmAirports = new HashMap<String, Airport>();
			for (Airport airport : airports)
			{
				hmAirports.put(airport.code, airport);
			}
		} else {
			// Clearing the list here means suggestions stay empty while the refresh runs; if the
			// second read gives null, hmAirports is left unset.
			airports = null;
			if(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true)) {
				airports = DbHelper.getDbHelperInstance().getAirports();
				if (airports != null) {
					hmAirports = new HashMap<String, Airport>();
					for (Airport airport : airports)
					{
						hmAirports.put(airport.code, airport);
					}
				}
			}
		}
	}

	/**
	 * The code is the first three characters of the chosen suggestion, so "ABC - Some
	 * Airport\nCity" gives "ABC". The field is rewritten as "code - name" without the city line.
	 * If the code is not in the map, the field stays as it was.
	 */
	private void setAirportName(String airportNameSel, boolean isOrigin) {
		final EditText etOrigin = (EditText) findViewById(R.id.origin);
		final EditText etDest = (EditText) findViewById(R.id.dest);
		String airportCode = airportNameSel.substring(0, 3);
		Airport airport = hmAirports.get(airportCode);
		if (airport != null) {
			if (isOrigin) {
				etOrigin.setText(airport.code + " - " + airport.name);
			} else {
				etDest.setText(airport.code + " - " + airport.name);
			}
		}
	}

	/**
	 * The listener fires only when the picker's date changes. It builds a candidate on a copy of
	 * startDate, so the time of day is kept. A date before now is rejected with a toast. Otherwise
	 * the start date is set, and if the return date now falls before it, the return date is pulled
	 * to the same day: with start on day 10 and return on day 12, picking day 15 moves both to day
	 * 15.
	 */
	private void setStartDate () {
		datePicker.init(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					Calendar changedCal = new GregorianCalendar();
					changedCal.setTime(startDate.getTime());
					changedCal.set(Calendar.YEAR, year);
					changedCal.set(Calendar.MONTH, monthOfYear);
					changedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					if (Utils.CompareDates(changedCal.getTime(), Utils.getCurrentDateTime()) < 0) {
						ShowToast("Don't choose a past date for onward journey");
					} else {
						startDate.set(Calendar.YEAR, year);
						startDate.set(Calendar.MONTH, monthOfYear);
						startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						((TextView) findViewById(R.id.startdate)).setText(Utils.DateTimeToString(startDate.getTime(), "dd-MMM-yy"));
						if (Utils.CompareDates(returnDate.getTime(), startDate.getTime()) < 0) {
							returnDate.set(Calendar.YEAR, year);
							returnDate.set(Calendar.MONTH, monthOfYear);
							returnDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							((TextView) findViewById(R.id.returndate)).setText(Utils.DateTimeToString(returnDate.getTime(), "dd-MMM-yy"));
						}
					}
				}catch(Exception ex){}
			}
		});
	}

	/**
	 * A return date is rejected when it is before now or before the start date; only an accepted
	 * date changes returnDate and its label, and the start date is never touched here.
	 */
	private void setReturnDate () {
		datePicker.init(returnDate.get(Calendar.YEAR), returnDate.get(Calendar.MONTH), returnDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					Calendar changedCal = new GregorianCalendar();
					changedCal.setTime(returnDate.getTime());
					changedCal.set(Calendar.YEAR, year);
					changedCal.set(Calendar.MONTH, monthOfYear);
					changedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					if (Utils.CompareDates(changedCal.getTime(), Utils.getCurrentDateTime()) < 0) {
						ShowToast("Don't choose a past date for Return journey");
					} else if (startDate != null && Utils.CompareDates(changedCal.getTime(), startDate.getTime()) < 0) {
						ShowToast("Don't choose a return date earlier than onward");
					} else {
						returnDate.set(Calendar.YEAR, year);
						returnDate.set(Calendar.MONTH, monthOfYear);
						returnDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						((TextView) findViewById(R.id.returndate)).setText(Utils.DateTimeToString(returnDate.getTime(), "dd-MMM-yy"));
					}
				}catch(Exception ex){}
			}
		});
	}

	/**
	 * Expects a lower-case query, since the caller lowers it; an airport matches when its city,
	 * code or name contains it. Each hit becomes "code - name\ncity". An exception inside the loop
	 * ends it and returns the hits gathered so far.
	 */
	private List<String> getSearchResults (String query){
		List<String> searchList = new ArrayList<String>();
		try {
			if (airports != null) {
				for (Airport airport : airports) {
					if (airport.city.toLowerCase().contains(query) ||
							airport.code.toLowerCase().contains(query) ||
							airport.name.toLowerCase().contains(query)) {
						searchList.add(airport.code + " - " + airport.name + "\n" + airport.city);
					}
				}
			}
		}catch (Exception ex){}
		return searchList;
	}

	/**
	 * Both branches run the same steps and differ only in which list is shown and which is hidden.
	 * The adapter is attached to each list the first time that list is used, so both lists end up
	 * sharing it.
	 */
	private void showSearchResults(boolean isOrigin, String query) {
		try {
			final ListView lvOriginSearchList = (ListView) findViewById(R.id.lstOriginSearchList);
			final ListView lvDestSearchList = (ListView) findViewById(R.id.lstDestSearchList);
			if (isOrigin) {
				List<String> searchListResults = getSearchResults(query.toLowerCase());
				// Created once; every call replaces its contents in place.
				if (airportSearchListAdapter == null) {
					airportSearchListAdapter = new ArrayAdapter<String>(this,
							R.layout.autocomplete_list_layout_whitetext, new ArrayList<String>(searchListResults));
				}
				if (lvOriginSearchList.getAdapter() == null) {
					lvOriginSearchList.setAdapter(airportSearchListAdapter);
				}
				// Clearing and refilling also runs on the very first call, so the adapter holds
				// exactly the latest results either way.
				airportSearchListAdapter.clear();
				airportSearchListAdapter.addAll(searchListResults);
				airportSearchListAdapter.notifyDataSetChanged();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							lvOriginSearchList.setVisibility(View.VISIBLE);
							lvDestSearchList.setVisibility(View.GONE);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			} else {
				List<String> searchListResults = getSearchResults(query.toLowerCase());
				if (airportSearchListAdapter == null) {
					airportSearchListAdapter = new ArrayAdapter<String>(this,
							R.layout.autocomplete_list_layout_whitetext, new ArrayList<String>(searchListResults));
				}
				if (lvDestSearchList.getAdapter() == null) {
					lvDestSearchList.setAdapter(airportSearchListAdapter);
				}
				airportSearchListAdapter.clear();
				airportSearchListAdapter.addAll(searchListResults);
				airportSearchListAdapter.notifyDataSetChanged();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							lvDestSearchList.setVisibility(View.VISIBLE);
							lvOriginSearchList.setVisibility(View.GONE);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}catch (Exception ex){}
	}

	/**
	 * Moves both dates by the same number of days, so their gap is kept: start day 10 and return
	 * day 13 shifted by 2 become days 12 and 15, and a negative count moves them earlier.
	 */
	private void changeDates(int days){
		try {
			startDate.add(Calendar.DATE, days);
			((TextView) findViewById(R.id.startdate)).setText(Utils.DateTimeToString(startDate.getTime(), "dd-MMM-yy"));
			returnDate.add(Calendar.DATE, days);
			((TextView) findViewById(R.id.returndate)).setText(Utils.DateTimeToString(returnDate.getTime(), "dd-MMM-yy"));
		}catch(Exception ex){}
	}

	/**
	 * Runs on the search worker thread. The startDate and returnDate parameters are "yyyy-MM-dd"
	 * strings that hide the static calendars of the same names, which is why the header labels
	 * qualify them with the class name.
	 */
	private void searchForFlights (String origin, String dest, String startDate, String returnDate, String travelClass, String adultCount, String kidCount, String infantCount, String priceFilter,String reasonableFaresOnly) {
		try{
		Gson gson = new Gson();
		String jsonStr = null;
			ArrayList<FlightSearchRowItem> returnFlightsList = new ArrayList<>();
		List<FlightSearchResult> listSearchResults = null;
		// A null or empty parsed list takes the no-record branch, which clears the rows and shows
		// the empty label.
		jsonStr = Utils.getFlightSearchResults(origin, dest, startDate, returnDate, travelClass, adultCount, kidCount, infantCount, priceFilter,reasonableFaresOnly);
		listSearchResults = gson.fromJson(jsonStr, new TypeToken<ArrayList<FlightSearchResult>>() {
		}.getType());
		final ArrayList<FlightSearchRowItem> onwardFlightsList = new ArrayList<>();
		if(listSearchResults != null && listSearchResults.size() >= 1) {
			for (FlightSearchResult result:listSearchResults) {
				FlightSearchRowItem rowItem  = new FlightSearchRowItem(result.airline,
						result.flightcode,
						result.carrierid,
						result.deptime,
						result.arrtime,
						result.duration,
						result.stops,
						result.seatsavailable,
						result.totalPrice,
						result.warnings);
				if (result.isOnward) {
					onwardFlightsList.add(rowItem);
				} else {
					returnFlightsList.add(rowItem);
				}
			}
			// Header row with price -1 and the tag "onsep" in the last slot; it is placed at index
			// 0 of the onward rows before they reach the adapter.
			FlightSearchRowItem item = new FlightSearchRowItem("Onward trip : " + origin.toUpperCase() + " - " + dest.toUpperCase() + " (" + Utils.DateTimeToString(FlightSearch.startDate.getTime(), "dd-MMM-yy") + ")", null, null, null, null, null, null, null, -1d, "onsep");
			onwardFlightsList.add(0, item);
			// Replaces the visible rows with the onward rows, then gives the adapter the current
			// search parameters before asking it to sort by price.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						rowItems.clear();
						rowItems.addAll(onwardFlightsList);
						adapter.setFlightSearchParams(flightSearchParams);
						adapter.sortByPrice();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			// Return rows are sorted on another thread, then appended on the UI thread after the
			// onward rows and their header.
			new Thread () {
				@Override
				public void run () {
					showReturnFlights(origin, dest, returnFlightsList);
				}
			}.start();
			final TextView lblNoRecFound = (TextView) findViewById(R.id.lblFlightSearchNoRec);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						lblNoRecFound.setVisibility(View.INVISIBLE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} else {
			final TextView lblNoRecFound = (TextView) findViewById(R.id.lblFlightSearchNoRec);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						rowItems.clear();
						lblNoRecFound.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		// Posted on both branches, so the list refreshes and the progress bar hides even when no
		// return rows exist or nothing was found.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
					ProgressBarHide();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		}catch(Exception ex){ProgressBarHide();ex.printStackTrace();}
	}

	/**
	 * An empty list returns at once, so one-way searches get no return header. Rows are ordered by
	 * getPrice through compareTo, and the "retsep" header is inserted after sorting, so it stays
	 * first among the return rows.
	 */
	private void showReturnFlights (final String origin, final String dest, final ArrayList<FlightSearchRowItem> returnFlights) {
		try {
			if (returnFlights.size() == 0)
				return;
			Collections.sort(returnFlights, new Comparator<FlightSearchRowItem>() {
				public int compare(FlightSearchRowItem item1, FlightSearchRowItem item2) {
					return item1.getPrice().compareTo(item2.getPrice());
				}
			});
			returnFlights.add(0, new FlightSearchRowItem("Return trip : " + dest.toUpperCase() + " - " + origin.toUpperCase() + " (" + Utils.DateTimeToString(returnDate.getTime(), "dd-MMM-yy") + ")", null, null, null, null, null, null, null, -1d, "retsep"));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						rowItems.addAll(returnFlights);
						adapter.notifyDataSetChanged();
						ProgressBarHide();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}catch(Exception ex){}
	}

	/**
	 * Posts to the UI thread so worker threads can call it directly.
	 */
	public void ShowToast(final String toastMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Both progress helpers post to the UI thread and ignore failures, so they can be called from
	 * any thread.
	 */
	public void ProgressBarShow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.VISIBLE);
				}catch(Exception ex){}
			}
		});
	}

	public void ProgressBarHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.GONE);
				}catch(Exception ex){}
			}
		});
	}

	/**
	 * Search: the inputs are read and checked on a new worker thread in this order: origin,
	 * destination, date order, traveller counts. Each failure shows a toast, hides the progress
	 * bar and stops. The counter cases handle the plus and minus arrows for adults, kids and
	 * infants.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.flightsearch:
				try {
					new Thread() {
						public void run() {
							try {
								Airport orgAirport = null, destAirport = null;
								final CheckBox chkShowOnlyReaFares = (CheckBox)findViewById(R.id.chkShowOnlyReasonFares);
								final String chkShowOnlyReaFaresVal = (chkShowOnlyReaFares.isChecked()) ? "Y" : "N";
								final EditText etOrigin = (EditText) findViewById(R.id.origin);
								String origin;
								// A trimmed length above two is required, and the first three
								// characters serve as the code, so "ABC - Name" gives "ABC"; any
								// text whose code is not in the map counts as no airport chosen.
								if (etOrigin.getText() != null && (etOrigin.getText().toString()).trim().length() > 2) {
									origin = (etOrigin.getText().toString()).substring(0, 3);
									orgAirport = hmAirports.get(origin);
								} else
									origin = null;
								if (orgAirport == null) {
									ShowToast("Please choose starting Airport");
									ProgressBarHide();
									return;
								}
								final EditText etDest = (EditText) findViewById(R.id.dest);
								String dest;
								if (etDest.getText() != null && (etDest.getText().toString()).trim().length() > 2) {
									dest = (etDest.getText().toString()).substring(0, 3);
									destAirport = hmAirports.get(dest);
								} else
									dest = null;
								if (destAirport == null) {
									ShowToast("Please choose destination Airport");
									ProgressBarHide();
									return;
								}
								String startDate = Utils.DateTimeToString(FlightSearch.startDate.getTime(), "yyyy-MM-dd");
								final CheckBox chkIsRoundTrip = (CheckBox) findViewById(R.id.chkIsRoundTrip);
								String returnDate = "";
								// The date order is checked only for round trips; a one-way search
								// sends an empty return date.
								if (chkIsRoundTrip.isChecked()) {
									if (Utils.CompareDates(FlightSearch.startDate.getTime(), FlightSearch.returnDate.getTime()) > 0) {
										ShowToast("Don't choose a Return date earlier than onward journey");
										ProgressBarHide();
										return;
									}
									returnDate = Utils.DateTimeToString(FlightSearch.returnDate.getTime(), "yyyy-MM-dd");
								}
								// Each count stays "0" unless its field is all digits; a search is
								// refused when all three are "0".
								String adultCount = "0";
								final EditText etAdultCount = (EditText) findViewById(R.id.adultcount);
								if (etAdultCount.getText() != null && (etAdultCount.getText().toString()).matches("\\d+"))
									adultCount = etAdultCount.getText().toString();
								String kidCount = "0";
								final EditText etKidCount = (EditText) findViewById(R.id.kidcount);
								if (etKidCount.getText() != null && (etKidCount.getText().toString()).matches("\\d+"))
									kidCount = etKidCount.getText().toString();
								String infantCount = "0";
								final EditText etInfantCount = (EditText) findViewById(R.id.infantcount);
								if (etInfantCount.getText() != null && (etInfantCount.getText().toString()).matches("\\d+"))
									infantCount = etInfantCount.getText().toString();
								if (adultCount.equalsIgnoreCase("0") && kidCount.equalsIgnoreCase("0") && infantCount.equalsIgnoreCase("0")) {
									ShowToast("Please enter number of travellers");
									ProgressBarHide();
									return;
								}
								// "100" when both airports' country is "India" (ignoring case),
								// else "0"; the value goes into the parameters and into the price
								// filter argument of searchForFlights.
								String domesticFlag;
								if (orgAirport.country.equalsIgnoreCase("India") && destAirport.country.equalsIgnoreCase("India")) {
									domesticFlag = "100";
								} else {
									domesticFlag = "0";
								}
								flightSearchParams = null;
								// Integer.valueOf on a digit string too long for an int throws,
								// which the catch below turns into the retry toast.
								flightSearchParams = new FlightSearchParams(null, null, null, etOrigin.getText().toString(), etDest.getText().toString(), startDate, returnDate, domesticFlag, chkIsRoundTrip.isChecked(), "E", Integer.valueOf(adultCount), Integer.valueOf(kidCount), Integer.valueOf(infantCount));
								searchForFlights(origin, dest, startDate, returnDate, "E", adultCount, kidCount, infantCount, domesticFlag,chkShowOnlyReaFaresVal);
							}catch(Exception ex){
								ShowToast("Unable to search for flights, please try again");
								ProgressBarHide();
							}
						}
					}.start();
					// These run on the UI thread right after the worker starts, so the progress
					// bar shows at once, and any hide the worker posts can only run after this
					// handler returns.
					rowItems.clear();
					adapter.notifyDataSetChanged();
					ProgressBarShow();
				}catch (Exception ex){}
				break;
			case R.id.imgAdultCntrUp :
			case R.id.imgAdultCntrDown:
				// An empty field counts as 0; the up arrow adds one and the down arrow stops at 0,
				// so the field never goes negative through these buttons.
				int adultCnt = 0;
				final EditText etAdultCount = (EditText) findViewById(R.id.adultcount);
				if (!etAdultCount.getText().toString().trim().isEmpty())
					adultCnt = Integer.valueOf(etAdultCount.getText().toString());
				if (v.getId() == R.id.imgAdultCntrUp)
					++adultCnt;
				else {
					if (adultCnt > 0)
						--adultCnt;
				}
				etAdultCount.setText(String.valueOf(adultCnt));
				break;
			case R.id.imgKidCntrUp:
			case R.id.imgKidCntrDown:
				// Same rule as the adult counter: empty means 0, and the down arrow stops at 0.
				int kidCnt = 0;
				final EditText etKidCount = (EditText) findViewById(R.id.kidcount);
				if (!etKidCount.getText().toString().trim().isEmpty())
					kidCnt = Integer.valueOf(etKidCount.getText().toString());
				if (v.getId() == R.id.imgKidCntrUp)
					++kidCnt;
				else {
					if (kidCnt > 0)
						--kidCnt;
				}
				etKidCount.setText(String.valueOf(kidCnt));
				break;
			case R.id.imgInfantCntrUp:
			case R.id.imgInfantCntrDown:
				// Same rule again for infants: empty counts as 0, and the down arrow never takes
				// the count below 0.
				int infantCnt = 0;
				final EditText etInfantCount = (EditText) findViewById(R.id.infantcount);
				if (!etInfantCount.getText().toString().trim().isEmpty())
					infantCnt = Integer.valueOf(etInfantCount.getText().toString());
				if (v.getId() == R.id.imgInfantCntrUp)
					++infantCnt;
				else {
					if (infantCnt > 0)
						--infantCnt;
				}
				etInfantCount.setText(String.valueOf(infantCnt));
				break;
		}
	}
}
