/*
 * Sends sync progress and completion statuses to listeners held in one lazily created shared
 * registry. OnSyncUpdate reads the group under IEventsSync.SYNC_UPDATE and OnSyncComplete the
 * group under SYNC_COMPLETED, so a listener must register for each of them separately. Status
 * integers are passed on unchanged. Listeners are keyed by simple class name, one per name for
 * each event.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerSync 
{
	private static IEventsHandlerSync eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerSync getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerSync();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsSync eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsSync> scrRequestList = new HashMap<String, IEventsSync>();
			// The first listener for an event creates its group. Duplicates by simple class name
			// are ignored until that entry is removed.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsSync> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}
	
	public void UnregisterEvent(IEventsSync eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsSync> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Any instance of the class removes the entry, not only the one that registered.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}
	
	public void OnSyncUpdate(int status)
	{
		// A listener exception is dropped silently, and the listeners after it in iteration order
		// are skipped.
		try
		{
			HashMap<String, IEventsSync> theMap = eventReqList.get(IEventsSync.SYNC_UPDATE);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsSync eventRequestor = (IEventsSync)me.getValue();
				eventRequestor.OnSyncUpdate(status);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void OnSyncComplete(int status)
	{
		try
		{
			HashMap<String, IEventsSync> theMap = eventReqList.get(IEventsSync.SYNC_COMPLETED);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsSync eventRequestor = (IEventsSync)me.getValue();
				eventRequestor.OnSyncComplete(status);
			}
		}
		catch(Exception e)
		{
		}
	}
}
