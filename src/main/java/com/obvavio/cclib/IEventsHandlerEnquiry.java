/*
 * Routes enquiry events to registered listeners through one lazily created shared instance. The
 * events report whether an enquiry was sent and carry updated per-user question and response
 * counts. Each event name ("enqsent", "quescountupdated" or "respcountupdated") maps to listeners
 * keyed by simple class name, so only one listener per class name is kept for each event. Counts
 * are passed through as strings, unparsed.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IEventsHandlerEnquiry 
{
	private static IEventsHandlerEnquiry eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerEnquiry getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerEnquiry();
		return eventHandlerInstance;
	}
	
	public void  RegisterForEvent(IEventsEnquiry eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsEnquiry> scrRequestList = new HashMap<String, IEventsEnquiry>();
			// A later listener whose simple class name is already present is ignored; it does not
			// replace the stored one.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsEnquiry> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}
	
	public void UnregisterEvent(IEventsEnquiry eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsEnquiry> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Removes by class name without comparing the stored instance to the one passed in.
    	theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}
	
	public void EnquirySent(String enquiryId, boolean sent)
	{
		// Any exception from a listener is discarded and ends the loop, so the listeners after it
		// are not told.
		try
		{
			HashMap<String, IEventsEnquiry> theMap = eventReqList.get("enqsent");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsEnquiry eventRequestor = (IEventsEnquiry)me.getValue();
				eventRequestor.EnquirySent(enquiryId, sent);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	
	public void QuestionCountUpdated(String userName, String count)
	{
		try
		{
			// Only listeners registered under exactly "quescountupdated" receive this. Any other
			// spelling creates a separate group that is never notified.
			HashMap<String, IEventsEnquiry> theMap = eventReqList.get("quescountupdated");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsEnquiry eventRequestor = (IEventsEnquiry)me.getValue();
				eventRequestor.QuestionCountUpdated(userName, count);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	
	public void ResponseCountUpdated(String userName, String count)
	{
		try
		{
			// The lookup key is "respcountupdated", and it is matched case-sensitively.
			HashMap<String, IEventsEnquiry> theMap = eventReqList.get("respcountupdated");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsEnquiry eventRequestor = (IEventsEnquiry)me.getValue();
				eventRequestor.ResponseCountUpdated(userName, count);
			}
		}
		catch(Exception e)
		{
		}
	}
}
