/*
 * Notifies listeners in a shared single-instance registry when a transaction completes, passing
 * its id and integer status. Listeners register under "transcompleted" and are keyed by simple
 * class name. UnregisterEvent removes an entry only when the stored listener is the very instance
 * passed in.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerTrans 
{
	private static IEventsHandlerTrans eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerTrans getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerTrans();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsTrans eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsTrans> scrRequestList = new HashMap<String, IEventsTrans>();
			// Keyed by simple class name, so while one instance of a class is registered, further
			// instances of that class are not added.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsTrans> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}

	public void UnregisterEvent(IEventsTrans eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsTrans> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Identity check. Example: A registers, A unregisters, then B of the same class registers.
    	// A later unregister from A leaves B in place.
    	if( theMap.get(eventRequestor.getClass().getSimpleName()) == eventRequestor )
    		theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}

	public void TransactionCompleted(String transId, int status)
	{
		try
		{
			// Exceptions from listeners are discarded, and the loop stops at the first one.
			HashMap<String, IEventsTrans> theMap = eventReqList.get("transcompleted");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsTrans eventRequestor = (IEventsTrans)me.getValue();
				eventRequestor.TransactionCompleted(transId, status);
			}
		}
		catch(Exception e)
		{
		}
	}
}
