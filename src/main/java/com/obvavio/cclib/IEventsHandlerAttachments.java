/*
 * Keeps one process-wide registry that maps an event name to the attachment listeners registered
 * for it, and calls those listeners when a file arrives, when an attachment finishes downloading
 * or when a download is cancelled. Callers get the single instance through getEventHandlerInstance
 * and register with RegisterForEvent. They must use the exact name that the matching notify method
 * looks up: "FileIncoming", "AttachmentDownloaded" or "DownloadCancelled". Each notify method
 * reads the inner map for its name and calls the listeners in HashMap order, which is not fixed.
 */
package com.obvavio.cclib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Single shared registry for attachment events. Listeners are grouped by event name, and within
 * each event they are keyed by the listener's class name.
 */
public class IEventsHandlerAttachments 
{
	/**
	 * Created on the first getEventHandlerInstance call and returned on every call after that.
	 */
	private static IEventsHandlerAttachments eventHandlerInstance = null;
	
	/**
	 * The outer key is the event name, and each value is an inner map from listener class name to
	 * listener. An event nobody has registered for has no entry, and each notify method treats
	 * that as nothing to do.
	 */
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerAttachments getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerAttachments();
		return eventHandlerInstance;
	}
	
	/**
	 * Only one listener per class name is kept for each event. If a second instance of the
	 * same class registers, it is ignored for as long as the first stays registered.
	 */
	public void  RegisterForEvent(IEventsAttachments eventRequestor, String eventNeeded)
	{
		// The first registration for an event name creates its inner map.
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsAttachments> scrRequestList = new HashMap<String, IEventsAttachments>();
			scrRequestList.put(eventRequestor.getClass().getName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsAttachments> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getName()) == null )
				theMap.put(eventRequestor.getClass().getName(), eventRequestor);
		}
	}
	
	public void UnregisterEvent(IEventsAttachments eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsAttachments> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// Removes whatever listener is stored under this class name, even if it is a different
    	// instance of the same class. A class name that is not present leaves the map unchanged.
    	theMap.remove(eventRequestor.getClass().getName());
    	return;
	}
	
	public void FileReceived(MyMessage msg, String userName)
	{
		try
		{
			HashMap<String, IEventsAttachments> theMap = eventReqList.get("FileIncoming");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsAttachments eventRequestor = (IEventsAttachments)me.getValue();
				eventRequestor.FileReceived(msg, userName);
			}
		}
		catch(Exception e)
		{
			// A listener that throws ends the loop, so listeners later in iteration order miss
			// this event. The stack trace is printed and the caller never sees the exception.
			e.printStackTrace();
		}
	}
	
	public void AttachmentDownloaded(String userName, long msgId, String filePath, String fileSize)
	{
		// Here a listener exception is dropped without printing, and the remaining listeners are
		// skipped.
		try
		{
			HashMap<String, IEventsAttachments> theMap = eventReqList.get("AttachmentDownloaded");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsAttachments eventRequestor = (IEventsAttachments)me.getValue();
				eventRequestor.AttachmentDownloaded(userName, msgId, filePath, fileSize);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void DownloadCancelled(String userName, long msgId)
	{
		try
		{
			HashMap<String, IEventsAttachments> theMap = eventReqList.get("DownloadCancelled");
			if( theMap == null )
	    		return;
			
			Set<?> theSet = theMap.entrySet();
			for(Object rec: theSet)
			{
				Map.Entry me = (Map.Entry)rec;
				IEventsAttachments eventRequestor = (IEventsAttachments)me.getValue();
				eventRequestor.DownloadCancelled(userName, msgId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
