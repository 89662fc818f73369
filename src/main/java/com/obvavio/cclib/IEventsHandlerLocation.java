/*
 * Single shared registry that forwards current-location results and location-share cancellations
 * to registered listeners. The event keys come from IEventsLocation constants, so registering and
 * notifying use the same strings. Listeners are keyed by simple class name, with at most one per
 * name for each event.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerLocation 
{
	private static IEventsHandlerLocation eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerLocation getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerLocation();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsLocation eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsLocation> scrRequestList = new HashMap<String, IEventsLocation>();
			// Listeners of different classes that share a simple name use one key, and only the
			// first of them stays.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsLocation> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}

	public void UnregisterEvent(IEventsLocation eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsLocation> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Removal by simple name does not check the instance, so unregistering any instance of the
    	// class drops the stored one.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}

	/**
	 * The key comes from IEventsLocation.CURR_LOCATION_RECD, so listeners should register with
	 * that constant. The provider and location data are passed on as strings exactly as received.
	 */
	public void CurrLocationReceived(String provider, String locationData)
	{
		// An exception from any listener is discarded and ends delivery for the listeners after
		// it.
		try
		{
			HashMap<String, IEventsLocation> theMap = eventReqList.get(IEventsLocation.CURR_LOCATION_RECD);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsLocation eventRequestor = (IEventsLocation)me.getValue();
				eventRequestor.CurrLocationReceived(provider, locationData);
			}
		}
		catch(Exception e)
		{
		}
	}

	public void LocationShareCancelled()
	{
		try
		{
			// Listeners receive no data, only the call itself. Exceptions are dropped just as in
			// CurrLocationReceived.
			HashMap<String, IEventsLocation> theMap = eventReqList.get(IEventsLocation.LOCATION_SHARE_CANCELLED);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsLocation eventRequestor = (IEventsLocation)me.getValue();
				eventRequestor.LocationShareCancelled();
			}
		}
		catch(Exception e)
		{
		}
	}
}
