/*
 * Forwards three notifications to listeners held in one lazily created shared instance: a display
 * string to ShowToast, and argument-less ProgressBarShow and ProgressBarHide calls. Each notify
 * method looks up the group stored under the matching IEventsProgressInd constant, so a listener
 * must register once for each notification it wants. Within a group, listeners are keyed by simple
 * class name, and HashMap iteration order decides which is called first.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerProgressInd 
{
	private static IEventsHandlerProgressInd eventHandlerInstance = null;
	
	/**
	 * The event name maps to an inner listener map. An event with no registrations has no entry,
	 * and the notify methods then return at once.
	 */
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();

	private class EventRequest
	{
		private IEventsProgressInd eventRequestor;
		private String eventRegistered;
	}

	public static synchronized IEventsHandlerProgressInd getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerProgressInd();
		return eventHandlerInstance;
	}

	public void  RegisterForEvent(IEventsProgressInd eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsProgressInd> scrRequestList = new HashMap<String, IEventsProgressInd>();
			// Keyed by simple class name, so a second listener of the same class does not replace
			// the first.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsProgressInd> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}

	public void UnregisterEvent(IEventsProgressInd eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsProgressInd> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Does not compare instances, so any object of the registered class removes the entry.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}

	public void showToast(String displayString)
	{
		// Exceptions from a listener are swallowed and stop the remaining calls for this event.
		try
		{
			HashMap<String, IEventsProgressInd> theMap = eventReqList.get(IEventsProgressInd.SHOW_TOAST);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsProgressInd eventRequestor = (IEventsProgressInd)me.getValue();
				eventRequestor.ShowToast(displayString);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void progressBarShow()
	{
		try
		{
			// Show and hide use separate groups, so a listener that wants both must register under
			// PROGRESSBAR_SHOW and under PROGRESSBAR_HIDE.
			HashMap<String, IEventsProgressInd> theMap = eventReqList.get(IEventsProgressInd.PROGRESSBAR_SHOW);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsProgressInd eventRequestor = (IEventsProgressInd)me.getValue();
				eventRequestor.ProgressBarShow();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void progressBarHide()
	{
		try
		{
			HashMap<String, IEventsProgressInd> theMap = eventReqList.get(IEventsProgressInd.PROGRESSBAR_HIDE);
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsProgressInd eventRequestor = (IEventsProgressInd)me.getValue();
				eventRequestor.ProgressBarHide();
			}
		}
		catch(Exception e)
		{
		}
	}
}
