/*
 * Forwards message-removal requests, each carrying a message id and a target screen string, to
 * listeners registered under IEventsRecall.REMOVE_MSG in one shared, lazily created instance.
 * Listeners are keyed by simple class name for each event, so at most one listener per class name
 * receives each removal.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerRecall 
{
	private static IEventsHandlerRecall eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerRecall getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerRecall();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsRecall eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsRecall> scrRequestList = new HashMap<String, IEventsRecall>();
			// The first registration for an event creates its group. Later listeners with an
			// existing simple class name are ignored.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsRecall> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}
	
	public void UnregisterEvent(IEventsRecall eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsRecall> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Removes by class name without checking that the stored listener is this instance.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}
	
	public void RemoveMsg(long msgId, String targetScreen)
	{
		try
		{
			HashMap<String, IEventsRecall> theMap = eventReqList.get(IEventsRecall.REMOVE_MSG);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsRecall eventRequestor = (IEventsRecall)me.getValue();
				eventRequestor.RemoveMsg(msgId, targetScreen);
			}
		}
		catch(Exception e)
		{
			// A throwing listener ends the loop for this message. The trace is printed and the
			// caller continues normally.
			e.printStackTrace();
		}
	}
}
