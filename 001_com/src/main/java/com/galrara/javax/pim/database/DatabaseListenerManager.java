package com.galrara.javax.pim.database;

import javax.pim.database.Database;
import javax.pim.database.DatabaseEvent;
import javax.pim.database.DatabaseListener;
import javax.pim.database.Item;

/**
 * A utility class designed to simplify the implementation of
 * DatabaseListeners in any Database implementation.
 *
 *<p>This class supports two different dispatch strategies for events:
 *
 *<ol>
 *
 *<li>When the DatabaseListenerManager has its own dispatching thread,
 * item events sent to registered listeners are queued and delivered
 * from a separate thread.
 *
 *<li>Otherwise the registered listeners are called directly on the
 * calling thread.
 *
 *</ol>
 */

public class DatabaseListenerManager
{
	private boolean iOwnDispatchThread;
	private DatabaseListenerList iListenerList;
    DatabaseEventQueue iEventQueue;
    

	public DatabaseListenerManager(boolean ownDispatchThread)
    {
        iOwnDispatchThread = ownDispatchThread;
    }

    public synchronized boolean addDatabaseListener(DatabaseListener dbl)
    {
        DatabaseListenerList priorList = iListenerList;
        iListenerList = DatabaseListenerList.add(dbl, iListenerList);
        // True only when the list goes from empty to non-empty, i.e. on the first listener; adding
        // a duplicate returns false.
        return (priorList == null) && iListenerList != null;

    }

    public synchronized boolean removeDatabaseListener(DatabaseListener dbl)
    {
        DatabaseListenerList priorList = iListenerList;
        iListenerList =  DatabaseListenerList.remove(dbl, iListenerList);
        // True only when the last listener is removed; removing an absent listener returns false.
        return (priorList != null) && iListenerList == null;
    }

	public void noteItemAdded(Database db, Item item)
	{
		postEvent(new DatabaseEvent(db, DatabaseEvent.DATABASE_ITEM_ADDED, item));
	}

	public void noteItemUpdated(Database db, Item item)
	{
		postEvent(new DatabaseEvent(db, DatabaseEvent.DATABASE_ITEM_UPDATED, item));
	}

	public void noteItemDeleted(Database db, Item item)
	{
		postEvent(new DatabaseEvent(db, DatabaseEvent.DATABASE_ITEM_DELETED, item));
	}

	public void noteClosed(Database db)
	{
		// Queued behind the item events, so it reaches listeners last and ends the dispatch thread.
		postEvent(new DatabaseEvent(db, DatabaseEvent.DATABASE_CLOSED));
	}


	private void postEvent(DatabaseEvent event)
    {
        if (iOwnDispatchThread)
        {
            // The queue and the dispatch thread are created lazily, on the first posted event.
            ensureDispatcher();
            iEventQueue.postEvent(event);
        }
        else
        {
            dispatchEvent(event);
        }
    }

    // Having this non-private speeds access by synthetic accessor
    final void dispatchEvent(DatabaseEvent event)
    {
        // Reads the list once. Listeners added or removed during this delivery do not affect it,
        // because lists are never modified in place.
        DatabaseListenerList listeners = iListenerList;
        if (listeners != null)
        {
            event.dispatch(listeners);
        }
    }

    private synchronized void ensureDispatcher()
    {
        // Synchronized so that at most one queue and one dispatch thread are created per manager.
        if (iEventQueue == null)
        {
            iEventQueue = new DatabaseEventQueue();
            Thread et = new Thread()
                {
                    public void run()
                    {
                        while(true)
                        {
                            try
                            {
                                DatabaseEvent event;
                                do
                                {
                                    event = iEventQueue.getNextEventBlocking();
                                    dispatchEvent(event);
                                }
                                while (event.getType() != DatabaseEvent.DATABASE_CLOSED);
                                // The thread ends after dispatching a closed event taken from the
                                // queue. An interrupt is ignored and waiting resumes.
                                return;
                            }
                            catch(InterruptedException e)
                            {
                                // Do nothing
                            }
                        }
                    }
                };
            et.setName("JavaPhone Database event dispatcher");
            // A daemon, so a blocked dispatcher does not keep the VM alive.
            et.setDaemon(true);
            et.start();
        }
    }
}
