/*
 * Dispatches IP call events (state changes, answer and reject) to listeners held in one lazily
 * created shared instance. Listeners are grouped by event name ("ipcallstatechanged", "ipcallans"
 * or "ipcallrej"). Inside each group they are keyed by the decimal string of their hashCode, so
 * separate instances of the same class can each register. Each notify method passes its arguments
 * unchanged to the listeners of its group, in HashMap order.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerCall 
{
	private static IEventsHandlerCall eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerCall getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerCall();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsCall eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsCall> scrRequestList = new HashMap<String, IEventsCall>();
			// Key example: an object whose hashCode is 12345 is stored under "12345". A second
			// object with the same hash value is treated as already registered and is not added.
			scrRequestList.put(String.valueOf(eventRequestor.hashCode()), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsCall> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(String.valueOf(eventRequestor.hashCode())) == null )
				theMap.put(String.valueOf(eventRequestor.hashCode()), eventRequestor);
		}
	}
	
	public void UnregisterEvent(IEventsCall eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsCall> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Unregistering recomputes the same hashCode key, so a listener whose hashCode has changed
    	// since it registered stays in the map.
    	theMap.remove(String.valueOf(eventRequestor.hashCode()));
    	return;
	}
	
	public void IpCallStateChanged(String peerUserName, int state, String targetScreen)
	{
		try
		{
			HashMap<String, IEventsCall> theMap = eventReqList.get("ipcallstatechanged");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsCall eventRequestor = (IEventsCall)me.getValue();
				eventRequestor.IpCallStateChanged(peerUserName, state, targetScreen);
			}
		}
		catch(Exception e)
		{
			// An exception from one listener stops delivery to the rest of the group, and only its
			// stack trace is printed.
			e.printStackTrace();
		}
	}
	
	public void IpCallAnswer(String targetScreen)
	{
		try
		{
			HashMap<String, IEventsCall> theMap = eventReqList.get("ipcallans");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsCall eventRequestor = (IEventsCall)me.getValue();
				eventRequestor.IpCallAnswer(targetScreen);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void IpCallReject(String targetScreen)
	{
		try
		{
			HashMap<String, IEventsCall> theMap = eventReqList.get("ipcallrej");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsCall eventRequestor = (IEventsCall)me.getValue();
				eventRequestor.IpCallReject(targetScreen);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
