package com.obvavio.cclib;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvavio.cclib.model.Tracer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map helpers plus static state shared by every caller, such as the current location, the "Me"
 * marker and the trace line.
 */
public class GoogleMapUtils {
	public static final String URL_GOOGLEMAPS = "https://www.google.com/maps/dir/?api=1";
	public static final String URL_GOOGLEMAPS_GETGEOCODE = "https://maps.googleapis.com/maps/api/geocode/json";
	
	public static final int MAP_ANIMATED_ZOOM_IN_SCALE = 12;
	public static final int MAP_ANIMATED_ZOOM_IN_SCALE_SEL_PLACE = 15;
	
	public static final int MAP_ZOOM_SCALE = 100;
	
	public static String traceLocalFileName = null;
	
	public static final String RESPONSE_FORMAT = "json";
	
	public static final int GMAPS_PLACES = 1;
	public static final int GMAPS_NEARBYPLACES = 2;
	public static final int GMAPS_PLACECOORD = 3;
	public static final int GMAPS_DIRECTIONS = 4;
	
	public static final int RADIUS_OF_LOC_BIAS = 10000; // radius around the current loc
	
	public static final int UPDATE_DIST = 10;
	
	public static final String TRACE_LINE_SEP = "#";
	public static final String TRACE_COORD_SEP = ":";
	
	public static final long UPDATE_FREQ = 500;
	
	public static double myLocLng, myLocLat, testMyLocLng, testMyLocLat;
	
	public static long progressCounter = 0;
	
	public static int traceStatus;
	
	public static String myCurrLocation;
	
	public static Marker myPos;
	
	public static PolylineOptions lineOptions;
	public static Polyline polyLine;
	public static Tracer tracer;
	public static LatLng prevPoint; // to help in creating lines in the map screen
	public static Double distCoveredFromPrevPoint;
	
	public static Long findMeOrigTime = 0L;					
	public static boolean findMe = false;				
	public static GetMyCoord myLocationObj = null;
	public static String findMeRecipient = null;
	public static String findMeRecipientName = null;
	public static String encryptedKey = null;
	
    // set one of user's friend's current location marker
    public static FindMyFriend.FriendMarker setCurrLoc(GoogleMap map, String userNameFriend, String displayName, double lat, 
    double lng, boolean zoomin, boolean centre)
    {
    	FindMyFriend.FriendMarker friendMarker;
    	
    	// create coords object pos
    	LatLng pos = new LatLng(lat, lng);
    	
    	// add a marker at the coords and show the marker's title in a popup 
    	Marker posMarker = map.addMarker(new 
    			MarkerOptions()
    			.position(pos)
    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_friend_12px))
			    .title(displayName));
    	
    	 // show the marker's title in a popup
    	 posMarker.showInfoWindow();
    	 
    	 // The returned holder lets the caller track or remove this friend's marker later.
    	 friendMarker = new FindMyFriend.FriendMarker();
    	    	 
    	 friendMarker.posMarker = posMarker;
    	 friendMarker.userName = userNameFriend;
    	 friendMarker.displayName = displayName;
 
    	// zoom in / out according to specified params
    	if(zoomin)
    	{
        	// Friend markers zoom to scale 12 with no selection marker and no circle.
        	zoomInCamera(map, pos, MAP_ANIMATED_ZOOM_IN_SCALE, false, false);
    	}
    	
    	if(centre)
    	{
    		map.moveCamera(CameraUpdateFactory.newLatLng(pos));
    	}
    	
    	return friendMarker;
    }
    
    // on the main thread, reads the current location and places or moves the "Me" marker on the map
    public static void setMyLoc(final GoogleMap map, final boolean zoomin, final boolean centre)
    {
    	try
    	{
	    	// Map and marker calls must run on the main thread. Posting makes this method return
	    	// at once, and the marker updates later.
	    	new Handler(Looper.getMainLooper()).post(new Runnable()
    		{
    			public void run() 
    			{
	            	try
	            	{
		            	// The location source is created once and kept in a static field. Until it
		            	// reports a location, calls leave the map unchanged.
		            	if(myLocationObj == null)
		            	{
		            		myLocationObj = new GetMyCoord();
		                   	myLocationObj.startUpdate();
		            	  }
		            	  
		            	  String currLocation = myLocationObj.getCurrLocation();
		                	  
		            	  if(currLocation != null)
		            	  {
		            		// The location string is expected as "lat,lng", e.g. "12.5,77.6". A
		            		// malformed value is dropped by the catch below.
		            		String[] latLng = currLocation.split(",");
		            		   
		            		myLocLat = Double.valueOf(latLng[0]); 
		            		myLocLng = Double.valueOf(latLng[1]);
			      			  
		            		LatLng pos = new LatLng(myLocLat, myLocLng);
		            		   
		            		// A single "Me" marker is kept in a static field, and later calls only
		            		// move it.
		            		if(myPos == null)
		            		{
		            			myPos = map.addMarker(new 
				            			MarkerOptions()
				            			.position(pos)
				            			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_me_12px))
									    .title("Me"));
				            	// show the marker's title in a popup
				            	myPos.showInfoWindow();
		            		}
		            		else
		            		{
		            			myPos.setPosition(pos);  // sets the position to current lat lng
		            		}
		            		
		            		if(zoomin)
		            			zoomInCamera(map, pos, MAP_ANIMATED_ZOOM_IN_SCALE, false, false);
		            		
		            		if(centre)
		        				map.moveCamera(CameraUpdateFactory.newLatLng(myPos.getPosition()));
		            	  }
      				}
	            	catch(Exception e){}
  			  	}

	    		});
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /* zooms into a location based on the map scale entered as param and returns true. returns false on failure
     * */
	public static boolean zoomInCamera(GoogleMap map, LatLng location, int scale, boolean addSelectionMarker, boolean addCircle)
	{
		try
		{
			// zoom to default (100) first, then mapzoom as required
    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, GoogleMapUtils.MAP_ZOOM_SCALE));
			
			map.animateCamera(CameraUpdateFactory.zoomTo(scale), 2000, null);
			
			// if addSelectionMarker is true, add a marker indicating a selection of place done by user
			if(addSelectionMarker)
			{
				MarkerOptions markerOpt = new MarkerOptions();
				markerOpt.position(location);
				markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_select));
				
				map.addMarker(markerOpt);
			}
			
			// add a circle of 100 m radius around the location
	        if(addCircle)
	        	addCircle(map, location);

			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
    /*
     * 
     * circle */
    
    private static void addCircle(GoogleMap map, LatLng ll) 
    {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(ll.latitude, ll.longitude));
        double radius = 100; 
        // in meters
    	circleOptions.radius(radius);
    	// Colors are ARGB. Fill alpha 0xCC is about 80% opaque, and stroke alpha 0x00 makes the 6
    	// px outline invisible.
    	circleOptions.fillColor(0xCCC3E6FC);
    	circleOptions.strokeColor(0x00C3E6FC);
    	circleOptions.strokeWidth(6);
        
        map.addCircle(circleOptions);
    }
	
    /**
     * Sends the request to the app server, not to Google directly. Returns the response text, or
     * null when no SSL context is available, the response is empty, or an IOException occurs.
     */
    public static String callGoogleMapsApi(int api, String params)
    {
    	String retValue = null;
    	
        HttpsURLConnection urlConnection = null;
    	
        URL url = null;
	    
        try
        {
        	SSLContext sslContext = Utils.getSSLContext("callGoogleMapsApi");
        	
        	if(sslContext != null)
	    	{
				url = new URL("https://appserver.example:8091/MyServletsForAndroidApps/GMapsAPI");
			    
				urlConnection = (HttpsURLConnection) url.openConnection();

				 // Create the factory with our context
				NoSSLv3SocketFactory tlsSslFactory = new NoSSLv3SocketFactory(sslContext.getSocketFactory());

				 // Use it
				urlConnection.setSSLSocketFactory(tlsSslFactory);
				   		    

				   		   
				// Both values are sent as HTTP request headers, not in the body.
				urlConnection.setRequestProperty("api", String.valueOf(api));
				urlConnection.setRequestProperty("params", params);
				   		
	        	StringBuilder responseBuffer = Utils.ExecutePostServlet(urlConnection, null);
	        	
	        	 if (responseBuffer.length() > 0) 
	        	 {
	                 retValue = responseBuffer.toString();
	             }
			}
        }
        catch (IOException e)
        {    }
        
        return retValue;
    }
    
    	
    // to parse the given input string (which is a JSON formatted string, containing an array named "predictions"
    // which contains the matching places list containing description + place_id.
    // 
    public static List<List<String>> searchListParse(JSONObject jObject)
    {
    	// Each prediction becomes a two-item list of [description, place_id]. A missing field
    	// stops parsing and returns the entries gathered so far.
    	List<List<String>> arrList = new ArrayList<List<String>>();
    	try 
    	{
			JSONArray jPlaces = jObject.getJSONArray("predictions");

			for(int i=0;i<jPlaces.length();i++)
	    	{
				String place = jPlaces.getJSONObject(i).getString("description");
				String place_id = jPlaces.getJSONObject(i).getString("place_id");
	    		
				List<String> single = new ArrayList<String>();
				
				single.add(place);
				single.add(place_id);
				
				arrList.add(single);
	    	}
		} 
		catch (Exception e){   }
    	
		
    	return arrList;
    }
    
    // to get coordinates of a selected place from the results contained in "result" node of the place detail json reponse
	public static  LatLng getPlaceCoord(String jsonData)
    {
    	LatLng selPlaceLl = null;
    	Double lat, lng;
    	JSONObject jObject;
		
    	try
		{
	        // Expects result.geometry.location holding lat and lng. Any missing node or unparsable
	        // number returns null.
	        jObject = new JSONObject(jsonData).getJSONObject("result").getJSONObject("geometry").getJSONObject("location");

	    	lat = Double.parseDouble(jObject.getString("lat"));
	    	lng = Double.parseDouble(jObject.getString("lng"));
	    	
	    	if(lat != null && lng != null)
	    		selPlaceLl = new LatLng(lat, lng);
		}
		catch (Exception e)
		{
		}		
		
		return selPlaceLl;
    }

	// to get coordinates of a place from a single result object (JSONObject type).
	// returns a LatLng for the selected place
    public static  LatLng getPlaceCoord(JSONObject jsonData)
    {
    	LatLng selPlaceLl = null;
    	Double lat, lng;
    	JSONObject jObject, jCoordObj;
		
    	try
		{
    		jObject = jsonData.getJSONObject("geometry");
    		jCoordObj = jObject.getJSONObject("location");

    		lat = jCoordObj.getDouble("lat");
	    	lng = jCoordObj.getDouble("lng");
	    	
            if(lat != null && lng != null)
	    		selPlaceLl = new LatLng(lat, lng);
		}
		catch (Exception e)
		{
		}
		
		return selPlaceLl;
    }
    
    /**
     * Great-circle distance by the spherical law of cosines with an Earth radius of 6371.01 km.
     * For example, points 1 degree of latitude apart on one meridian give about 111.19 km.
     */
    public static Double  DistanceInKms(LatLng coord1, LatLng coord2)
    {
    	Double volRadius = 6371.01d;
    	
    	Double lat1 = coord1.latitude * (Math.PI / 180);
    	Double lat2 = coord2.latitude * (Math.PI / 180);
    	
		Double lng1 = coord1.longitude * (Math.PI / 180);
		Double lng2 = coord2.longitude * (Math.PI / 180);

    	return Math.acos
    			(Math.min(1d,
    			Math.sin(lat1) * Math.sin(lat2) +
    			Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1)  
    			))*volRadius;
    }
   }
