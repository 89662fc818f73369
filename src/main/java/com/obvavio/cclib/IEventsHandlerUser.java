/*
 * Shared registry for user events: block-status changes, online status and user actions.
 * Registering, unregistering and copying listeners are synchronized methods on the handler object.
 * Notify methods take a snapshot of a group through listenersOf and call the listeners outside the
 * lock. The online-status and user-action notifications do this on a new thread each time, so they
 * return before any listener runs. Listeners are keyed by simple class name, and unregistering
 * removes an entry only for the exact stored instance.
 */
package com.obvavio.cclib;

import java.util.HashMap;

public class IEventsHandlerUser 
{
	private static IEventsHandlerUser eventHandlerInstance = null;
	
	private HashMap<String, HashMap> eventReqList = new HashMap<String, HashMap>();
	
	public static synchronized IEventsHandlerUser getEventHandlerInstance()
	{
		if( eventHandlerInstance == null )
			eventHandlerInstance = new IEventsHandlerUser();
		return eventHandlerInstance;
	}
	
	public synchronized void  RegisterForEvent(IEventsUser eventRequestor, String eventNeeded)
	{
		if( eventReqList.get(eventNeeded) == null )
		{
			HashMap<String, IEventsUser> scrRequestList = new HashMap<String, IEventsUser>();
			// One listener per simple class name for each event; a later instance of a class
			// already present is not added.
			scrRequestList.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
			eventReqList.put(eventNeeded, scrRequestList);
		}
		else
		{
			HashMap<String, IEventsUser> theMap = eventReqList.get(eventNeeded);
			if( theMap.get(eventRequestor.getClass().getSimpleName()) == null )
				theMap.put(eventRequestor.getClass().getSimpleName(), eventRequestor);
		}
	}
	
	public synchronized void UnregisterEvent(IEventsUser eventRequestor, String eventRegistered)
	{
		HashMap<String, IEventsUser> theMap = eventReqList.get(eventRegistered);
		if( theMap == null )
    		return;
    	// The identity comparison means an older instance cannot remove a newer listener of the
    	// same class.
    	if( theMap.get(eventRequestor.getClass().getSimpleName()) == eventRequestor )
    		theMap.remove(eventRequestor.getClass().getSimpleName());
    	return;
	}
	
	/**
	 * The listeners of an event, copied under the lock, so that they are called outside it while
	 * screens register and unregister.
	 */
	private synchronized Object[] listenersOf(String eventName)
	{
		HashMap<String, IEventsUser> theMap = eventReqList.get(eventName);
		// An empty array for an unknown event lets callers loop without a null check. toArray
		// copies the values, so registrations made during a loop do not affect it.
		return theMap == null ? new Object[0] : theMap.values().toArray();
	}
	
	public void BlockStatusChanged(String userName, boolean isBlocked, String targetScreen)
	{
		try
		{
			// Runs on the caller's thread. A listener exception is swallowed and ends the loop.
			for(Object rec: listenersOf("BlockStatusChanged"))
			{
				IEventsUser eventRequestor = (IEventsUser)rec;
				eventRequestor.BlockStatusChanged(userName, isBlocked, targetScreen);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	// Listeners are notified on a separate, temporarily renamed thread.
	public void UserOnlineStatusReceived(final String  userAwayTime)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				// The original name is restored after the loop, even when a listener throws an
				// Exception, because the catch swallows it first.
				String actualThreadName = Thread.currentThread().getName();
				Thread.currentThread().setName("OnlineStatusRecd");
				try
				{
					// The event key is "UserOnlineStatusRecd", not the method name, so listeners
					// must register under that string.
					for(Object rec: listenersOf("UserOnlineStatusRecd"))
					{
						IEventsUser eventRequestor = (IEventsUser)rec;
						eventRequestor.UserOnlineStatusReceived(userAwayTime);
					}
				}
				catch(Exception e)
				{
				}
				Thread.currentThread().setName(actualThreadName);
			}
		};
		// Each call starts its own thread, so deliveries from successive calls have no fixed order
		// between them.
		t.start();
	}
	
	// Listeners are notified on a separate, temporarily renamed thread.
	public void UserAction(final String userName, final String originatorUserName, final String originatorPublicName, final int msgType)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				String actualThreadName = Thread.currentThread().getName();
				Thread.currentThread().setName("Events:tTypingStatus");
				try
				{
					// Listeners must register under the lowercase "useraction" to receive this.
					for(Object rec: listenersOf("useraction"))
					{
						IEventsUser eventRequestor = (IEventsUser)rec;
						eventRequestor.UserAction(userName, originatorUserName, originatorPublicName, msgType);
					}
				}
				catch(Exception e)
				{
				}
				Thread.currentThread().setName(actualThreadName);
			}
		};
		t.start();
	}
}
