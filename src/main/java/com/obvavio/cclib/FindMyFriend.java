package com.obvavio.cclib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.obvavio.cclib.model.Tracer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Map screen with two modes chosen by the int extra "caller":
 * 1 = routes: shows a route (extra "rtshw", the Gson of a Route, or "st"/"end" as "lat,lng"), the
 *     saved routes, and starts/stops the location trace (LocationTraceForeGndSvc) that is saved
 *     as a route;
 * 2 = find a friend: shows my location and the friends' locations as they arrive (extra
 *     "friendloc" = "user#:name#:lat#:lng" for the first one), and starts/stops sharing my
 *     location with that friend (FindMeFGSvc through Utils.startSendingLoc/stopSendingLocation).
 * The map is optional: without Google Play services only the coordinates are shown as text.
 */
public class FindMyFriend extends AppCompatActivity implements IEventsLocation, OnMapReadyCallback {

	public static final int CALLER_ROUTES = 1;
	public static final int CALLER_FRIENDS = 2;

	private static final int SAVED_ROUTES_REQ_CODE = 1311;
	private static final int LOC_PERMISSION_REQ_CODE = 1237;

	/**
	 * Filled by the screen before it opens CustomDatePicker / CustomTimePicker with caller
	 * "FindMyFriend"; the pickers write the chosen values back into these.
	 */
	public static DatePicker datePicker;
	public static TimePicker time;

	/**
	 * A friend whose location is shown. Serialised with Gson for IncomingGpsCoords, so the map
	 * marker is transient.
	 */
	public static class FriendMarker {
		public transient Marker posMarker;
		public String userName;
		public String displayName;
		public LatLng lastPos;

		public FriendMarker() {
		}
	}

	private int caller = CALLER_ROUTES;
	private GoogleMap map = null;

	private List<FriendMarker> friendsList = new ArrayList<FriendMarker>();

	private Route shownRoute = null;
	private List<Route> savedRoutes = null;

	private TextView txtMyLoc, txtOtherLoc;
	private Button btnShareLoc, btnTrace;

	/**
	 * Distance between two points as display text, e.g. "2.35 km". Works off the UI thread and
	 * needs no Activity.
	 */
	public static String getDistanceToLocation(LatLng from, LatLng to) {
		Double dist = GoogleMapUtils.DistanceInKms(from, to);
		// acos of a value just above 1 (equal points) gives NaN
		if (dist == null || dist.isNaN())
			dist = 0d;
		return Utils.DoubleFormatted(dist, "0.00") + " km";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setThemeMm(this, "smokywhite", "NoActionBar");
		setContentView(R.layout.activity_find_my_friend);

		txtMyLoc = findViewById(R.id.txtMyLoc);
		txtOtherLoc = findViewById(R.id.txtOtherLoc);
		btnShareLoc = findViewById(R.id.btnShareLoc);
		btnTrace = findViewById(R.id.btnTrace);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			caller = extras.getInt("caller", CALLER_ROUTES);

		CustomToolbar fmf_toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(fmf_toolBar);
		fmf_toolBar.setTitle(getString(caller == CALLER_FRIENDS ? R.string.fmf_title_friends : R.string.fmf_title_routes));
		fmf_toolBar.setOnBackPressed(this);

		if (caller == CALLER_FRIENDS) {
			findViewById(R.id.fmfFriendActions).setVisibility(View.VISIBLE);
			String friendLoc = (extras != null) ? extras.getString("friendloc") : null;
			if (friendLoc != null) {
				// user#:name#:lat#:lng
				String[] parts = friendLoc.split("#:");
				if (parts.length > 3)
					showFriend(parts[0], parts[1], parts[2], parts[3]);
			}
			btnShareLoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleShareLocation();
				}
			});
			findViewById(R.id.btnShowCoords).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent coords = new Intent(FindMyFriend.this, IncomingGpsCoords.class);
					coords.putExtra(IncomingGpsCoords.FRIENDS_LIST, new Gson().toJson(friendsList));
					startActivity(coords);
				}
			});
			setShareButton();
		} else {
			findViewById(R.id.fmfRouteActions).setVisibility(View.VISIBLE);
			if (extras != null) {
				String routeJson = extras.getString("rtshw");
				if (routeJson != null) {
					try {
						shownRoute = new Gson().fromJson(routeJson, Route.class);
					} catch (Exception e) {}
				} else if (extras.getString("end") != null) {
					shownRoute = new Route();
					shownRoute.dest = toLatLng(extras.getString("end"));
					String start = extras.getString("st");
					shownRoute.origin = (start != null) ? toLatLng(start) : null;
					shownRoute.type = Route.GMAPS_TYPE;
				}
			}
			findViewById(R.id.btnDirections).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDirections();
				}
			});
			btnTrace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GoogleMapUtils.traceStatus == Tracer.ON)
						stopTrace();
					else
						startTrace();
				}
			});
			findViewById(R.id.btnManageRoutes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(FindMyFriend.this, SavedRoutesDelete.class), SAVED_ROUTES_REQ_CODE);
				}
			});
			loadSavedRoutes();
			showRoute();
			btnTrace.setText(GoogleMapUtils.traceStatus == Tracer.ON ? R.string.fmf_trace_stop : R.string.fmf_trace_start);
		}

		loadMap();

		String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		if (Utils.isMMOrLater && !Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms))
			Utils.askForPermissions(this, perms, LOC_PERMISSION_REQ_CODE, getResources().getString(R.string.lbl_location_permissions));
		else
			startMyLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(this, IEventsLocation.CURR_LOCATION_RECD);
		IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(this, IEventsLocation.LOCATION_SHARE_CANCELLED);
	}

	@Override
	protected void onPause() {
		try {
			IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(this, IEventsLocation.CURR_LOCATION_RECD);
			IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(this, IEventsLocation.LOCATION_SHARE_CANCELLED);
		} catch (Exception ex) {}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The markers and the trace line belong to this screen's map; the trace itself goes on in
		// its service.
		GoogleMapUtils.myPos = null;
		GoogleMapUtils.polyLine = null;
		super.onDestroy();
	}

	/**
	 * The map is added only when Google Play services are there; otherwise the text views carry
	 * the coordinates alone.
	 */
	private void loadMap() {
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				SupportMapFragment mapFragment = SupportMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.fmfMapContainer, mapFragment).commit();
				mapFragment.getMapAsync(this);
				return;
			}
		} catch (Exception e) {}
		findViewById(R.id.fmfMapNotAvl).setVisibility(View.VISIBLE);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		try {
			// The static "Me" marker of an earlier map cannot be moved on this one.
			GoogleMapUtils.myPos = null;
			GoogleMapUtils.setMyLoc(map, caller == CALLER_FRIENDS && friendsList.isEmpty() && shownRoute == null, false);
			for (FriendMarker friend : friendsList) {
				if (friend.lastPos != null)
					friend.posMarker = GoogleMapUtils.setCurrLoc(map, friend.userName, friend.displayName,
							friend.lastPos.latitude, friend.lastPos.longitude, true, false).posMarker;
			}
			if (caller == CALLER_ROUTES) {
				showRoute();
				if (GoogleMapUtils.traceStatus == Tracer.ON && GoogleMapUtils.tracer != null)
					attachTraceLine();
			}
		} catch (Exception e) {}
	}

	private void startMyLocation() {
		try {
			if (GoogleMapUtils.myLocationObj == null) {
				GoogleMapUtils.myLocationObj = new GetMyCoord();
				GoogleMapUtils.myLocationObj.startUpdate();
			}
			showMyLocation(GoogleMapUtils.myLocationObj.getCurrLocation());
			if (map != null)
				GoogleMapUtils.setMyLoc(map, false, false);
		} catch (Exception e) {}
	}

	private void showMyLocation(String latLng) {
		if (latLng != null)
			txtMyLoc.setText(getString(R.string.fmf_my_loc, latLng));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOC_PERMISSION_REQ_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startMyLocation();
	}

	/**
	 * Two kinds of data arrive here: "lat,lng" from GetMyCoord (my own fix) and
	 * "user,name,lat,lng" from EventsHandler (a friend's location message).
	 */
	@Override
	public void CurrLocationReceived(String eventName, final String eventData) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					String[] parts = eventData.split(",");
					if (parts.length == 2) {
						showMyLocation(eventData);
						if (map != null)
							GoogleMapUtils.setMyLoc(map, false, false);
					} else if (parts.length > 3 && caller == CALLER_FRIENDS) {
						showFriend(parts[0], parts[1], parts[2], parts[3]);
					}
				} catch (Exception e) {}
			}
		});
	}

	@Override
	public void LocationShareCancelled() {
		runOnUiThread(new Runnable() {
			public void run() {
				setShareButton();
			}
		});
	}

	// adds the friend or moves the friend's marker, and lists all friends' coordinates
	private void showFriend(String userName, String displayName, String lat, String lng) {
		LatLng pos = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
		FriendMarker friend = null;
		for (FriendMarker f : friendsList) {
			if (f.userName.equalsIgnoreCase(userName)) {
				friend = f;
				break;
			}
		}
		if (friend == null) {
			if (map != null) {
				friend = GoogleMapUtils.setCurrLoc(map, userName, displayName, pos.latitude, pos.longitude, true, false);
			} else {
				friend = new FriendMarker();
				friend.userName = userName;
				friend.displayName = displayName;
			}
			friendsList.add(friend);
		} else if (friend.posMarker != null) {
			friend.posMarker.setPosition(pos);
		}
		friend.lastPos = pos;

		StringBuilder sb = new StringBuilder();
		for (FriendMarker f : friendsList) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(f.displayName).append(": ")
					.append(Utils.DoubleFormatted(f.lastPos.latitude, "0.000000")).append(", ")
					.append(Utils.DoubleFormatted(f.lastPos.longitude, "0.000000"));
		}
		txtOtherLoc.setText(sb.toString());
		txtOtherLoc.setVisibility(View.VISIBLE);
		setShareButton();
	}

	/**
	 * While sharing, the button stops it; otherwise it offers sharing with the first friend shown.
	 */
	private void setShareButton() {
		if (GoogleMapUtils.findMe) {
			btnShareLoc.setText(getString(R.string.fmf_share_stop, GoogleMapUtils.findMeRecipientName));
			btnShareLoc.setVisibility(View.VISIBLE);
		} else if (!friendsList.isEmpty()) {
			btnShareLoc.setText(getString(R.string.fmf_share_start, friendsList.get(0).displayName));
			btnShareLoc.setVisibility(View.VISIBLE);
		} else {
			btnShareLoc.setVisibility(View.GONE);
		}
	}

	private void toggleShareLocation() {
		if (GoogleMapUtils.findMe) {
			Utils.stopSendingLocation();
		} else if (!friendsList.isEmpty()) {
			if (!isLocationReady())
				return;
			Utils.startSendingLoc(friendsList.get(0).userName);
		}
		setShareButton();
	}

	/**
	 * GPS must be on and the location permissions granted; otherwise the user is asked and false
	 * is returned.
	 */
	private boolean isLocationReady() {
		LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			MessagesHelper.getMessageInstance().displayLocationSettingsRequest(this);
			return false;
		}
		String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		if (Utils.isMMOrLater && !Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, perms)) {
			Utils.askForPermissions(this, perms, LOC_PERMISSION_REQ_CODE, getResources().getString(R.string.lbl_location_permissions));
			return false;
		}
		return true;
	}

	private static LatLng toLatLng(String latLng) {
		try {
			String[] parts = latLng.split(",");
			return new LatLng(Double.valueOf(parts[0].trim()), Double.valueOf(parts[1].trim()));
		} catch (Exception e) {
			return null;
		}
	}

	private static String toText(LatLng pos) {
		return Utils.DoubleFormatted(pos.latitude, "0.000000") + ", " + Utils.DoubleFormatted(pos.longitude, "0.000000");
	}

	/**
	 * Route end points as text, and as markers and a straight line when there is a map. A route
	 * without a start uses my current location.
	 */
	private void showRoute() {
		if (shownRoute == null || shownRoute.dest == null)
			return;
		if (shownRoute.origin == null && GoogleMapUtils.myLocationObj != null)
			shownRoute.origin = toLatLng(GoogleMapUtils.myLocationObj.getCurrLocation());
		findViewById(R.id.btnDirections).setVisibility(View.VISIBLE);
		String name = shownRoute.name != null ? shownRoute.name : "";
		String from = shownRoute.origin != null ? toText(shownRoute.origin) : "-";
		String dist = shownRoute.origin != null ? getDistanceToLocation(shownRoute.origin, shownRoute.dest) : "-";
		txtOtherLoc.setText(getString(R.string.fmf_route_desc, name, from, toText(shownRoute.dest), dist));
		txtOtherLoc.setVisibility(View.VISIBLE);

		if (map != null) {
			try {
				map.clear();
				GoogleMapUtils.myPos = null;
				GoogleMapUtils.setMyLoc(map, false, false);
				map.addMarker(new MarkerOptions().position(shownRoute.dest)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_friend_12px)).title(name));
				if (shownRoute.origin != null) {
					map.addMarker(new MarkerOptions().position(shownRoute.origin)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_select)));
					map.addPolyline(new PolylineOptions().add(shownRoute.origin, shownRoute.dest).color(Color.BLUE).width(6));
				}
				GoogleMapUtils.zoomInCamera(map, shownRoute.dest, GoogleMapUtils.MAP_ANIMATED_ZOOM_IN_SCALE, false, false);
				if (GoogleMapUtils.traceStatus == Tracer.ON && GoogleMapUtils.tracer != null)
					attachTraceLine();
			} catch (Exception e) {}
		}
	}

	// hands the route to Google Maps for turn-by-turn directions
	private void openDirections() {
		if (shownRoute == null || shownRoute.dest == null)
			return;
		String url = GoogleMapUtils.URL_GOOGLEMAPS + "&destination=" + shownRoute.dest.latitude + "," + shownRoute.dest.longitude;
		if (shownRoute.origin != null)
			url = url + "&origin=" + shownRoute.origin.latitude + "," + shownRoute.origin.longitude;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {}
	}

	private void loadSavedRoutes() {
		savedRoutes = DbHelper.getDbHelperInstance().getSavedRoutes(null, null);
		Spinner spRoutes = findViewById(R.id.spSavedRoutes);
		if (savedRoutes == null || savedRoutes.isEmpty()) {
			spRoutes.setVisibility(View.GONE);
			return;
		}
		List<String> names = new ArrayList<String>();
		names.add(getString(R.string.fmf_saved_routes_hint));
		for (Route route : savedRoutes)
			names.add(route.name);
		ArrayAdapter<String> routesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_smaller_font_lalign, names);
		routesAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
		spRoutes.setAdapter(routesAdapter);
		spRoutes.setVisibility(View.VISIBLE);
		spRoutes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// row 0 is the hint row
				if (position == 0)
					return;
				shownRoute = savedRoutes.get(position - 1);
				showRoute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SAVED_ROUTES_REQ_CODE && resultCode == Activity.RESULT_OK)
			loadSavedRoutes();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepares the shared trace state that LocationTraceForeGndSvc extends (tracer, prevPoint,
	 * polyLine) from the current fix, then starts the service.
	 */
	private void startTrace() {
		if (!isLocationReady())
			return;
		if (GoogleMapUtils.myLocationObj == null) {
			GoogleMapUtils.myLocationObj = new GetMyCoord();
			GoogleMapUtils.myLocationObj.startUpdate();
		}
		LatLng loc = GoogleMapUtils.myLocationObj.getCurrLocFromGps();
		if (loc == null) {
			Toast.makeText(this, getString(R.string.fmf_no_fix), Toast.LENGTH_SHORT).show();
			return;
		}
		long now = System.currentTimeMillis();
		Tracer tracer = new Tracer();
		tracer.name = "Trace " + Utils.DateTimeToString(new Date(now), "dd-MM-yyyy HH:mm");
		tracer.startTime = now;
		tracer.endTime = now;
		tracer.duration = 0L;
		tracer.distTravelled = 0d;
		tracer.origin = loc;
		tracer.addPoint(loc);
		GoogleMapUtils.tracer = tracer;
		GoogleMapUtils.prevPoint = loc;
		GoogleMapUtils.traceLocalFileName = "trace_" + now + ".json";
		GoogleMapUtils.traceStatus = Tracer.ON;
		if (map != null)
			attachTraceLine();

		Intent traceSvc = new Intent(this, LocationTraceForeGndSvc.class);
		traceSvc.setAction(LocationTraceForeGndSvc.START);
		traceSvc.putExtra(LocationTraceForeGndSvc.TRACE_FILE_NAME, GoogleMapUtils.traceLocalFileName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(traceSvc);
		else
			startService(traceSvc);
		btnTrace.setText(R.string.fmf_trace_stop);
	}

	private void attachTraceLine() {
		GoogleMapUtils.lineOptions = new PolylineOptions().addAll(GoogleMapUtils.tracer.tracePoints).color(Color.RED).width(6);
		GoogleMapUtils.polyLine = map.addPolyline(GoogleMapUtils.lineOptions);
	}

	/**
	 * Stops the trace service and saves the trace as a custom route from its first to its last
	 * point, unless it is shorter than Tracer.MIN_DIST_TO_SAVE metres.
	 */
	private void stopTrace() {
		Intent traceSvc = new Intent(this, LocationTraceForeGndSvc.class);
		traceSvc.setAction(LocationTraceForeGndSvc.STOP);
		startService(traceSvc);
		GoogleMapUtils.traceStatus = Tracer.PENDING_SAVE;
		btnTrace.setText(R.string.fmf_trace_start);

		Tracer tracer = GoogleMapUtils.tracer;
		try {
			if (tracer != null && tracer.tracePoints.size() > 1 && tracer.distTravelled >= Tracer.MIN_DIST_TO_SAVE) {
				tracer.dest = tracer.tracePoints.get(tracer.tracePoints.size() - 1);
				Utils.SaveToFile(GoogleMapUtils.traceLocalFileName, "NuWay/Store", new Gson().toJson(tracer.clone()));

				Route route = new Route();
				route.name = tracer.name;
				route.type = Route.CUSTOM_TYPE;
				route.origin = tracer.tracePoints.get(0);
				route.dest = tracer.dest;
				route.createdBy = MessagesHelper.getMessageInstance().getMyProfile().full_ID;
				route.savedOnServer = false;
				if (DbHelper.getDbHelperInstance().saveRoute(route) != null) {
					Toast.makeText(this, getString(R.string.fmf_route_saved, route.name), Toast.LENGTH_SHORT).show();
					loadSavedRoutes();
				}
			} else {
				Toast.makeText(this, getString(R.string.fmf_route_too_short), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {}
		GoogleMapUtils.traceStatus = Tracer.OFF;
	}
}
