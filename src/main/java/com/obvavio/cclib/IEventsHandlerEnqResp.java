/*
 * Holds a single shared registry of listeners for the enquiry-response count and forwards each new
 * count to them. Listeners register under an event name and are keyed by simple class name, one
 * listener per name. EnqRespCountChanged notifies only the group registered as "enqrespcount".
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerEnqResp 
{
	private static IEventsHandlerEnqResp eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerEnqResp getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerEnqResp();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsEnqResp eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsEnqResp> scrRequestList = new HashMap<String, IEventsEnqResp>();
			// Simple class names drop the package, so same-named classes from different packages
			// share one slot, and the first to register keeps it.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsEnqResp> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}

	public void UnregisterEvent(IEventsEnqResp eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsEnqResp> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Removal goes by simple class name alone, so any instance of that class clears the slot.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}

	public void EnqRespCountChanged(int count)
	{
		try
		{
			HashMap<String, IEventsEnqResp> theMap = eventReqList.get("enqrespcount");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsEnqResp eventRequestor = (IEventsEnqResp)me.getValue();
				eventRequestor.EnqRespCountChanged(count);
			}
		}
		catch(Exception e)
		{
			// A throwing listener ends the loop for this count, and its trace is printed.
			e.printStackTrace();
		}
	}
}
