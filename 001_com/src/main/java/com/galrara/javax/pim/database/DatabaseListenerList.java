/*
 * A linked list of listeners that is itself a DatabaseListener, so calling the head delivers an
 * event to every node in list order. add and remove never modify existing nodes: add puts a new
 * node in front, and remove copies the nodes ahead of the removed one and shares the rest. Callers
 * keep the returned head, and null is the empty list.
 */
package com.galrara.javax.pim.database;

import javax.pim.database.DatabaseEvent;
import javax.pim.database.DatabaseListener;

/**
 * This class manages a collection of DatabaseListeners.
 */

class DatabaseListenerList implements DatabaseListener
{
    private DatabaseListener iListener;
    private DatabaseListenerList iNext;

    private DatabaseListenerList(DatabaseListener listener,
                                 DatabaseListenerList next)
    {
        iListener = listener;
        iNext = next;
    }

    // Adding only adds a single node to the list, but avoids duplicate listeners
    public static DatabaseListenerList add(DatabaseListener listener, 
                                           DatabaseListenerList list)
    {
        // Listeners are compared by identity, so an equal but distinct object is added as a second
        // node.
        for (DatabaseListenerList node = list; node != null; node = node.iNext)
        {
            if (node.iListener == listener)
            {
                return list;
            }
        }
        // The newest listener goes first, so it is notified before earlier ones.
        return new DatabaseListenerList(listener, list);
    }

    // Returns a copy of the list without the listener, or the input list
    // itself if the listener is not in it.
    public static DatabaseListenerList remove(DatabaseListener listener, 
                                              DatabaseListenerList list)
    {
        // The scan comes first so that an absent listener costs no copying and returns the very
        // same head, which lets callers see that nothing changed.
        for (DatabaseListenerList node = list; node != null; node = node.iNext)
        {
            if (node.iListener == listener)
            {
                return removeCopying(listener, list);
            }
        }
        return list;
    }
    

    private static DatabaseListenerList removeCopying(DatabaseListener listener, 
                                                      DatabaseListenerList list)
    {
        // Removing the head needs no copy, because the rest of the list is returned as it is. For
        // example, removing B from A→B→C gives A'→C, where A' is a new node and C is shared.
        if (list.iListener == listener)
        {
            return list.iNext;
        }
        DatabaseListenerList cloneList = new DatabaseListenerList(list.iListener, null);
        DatabaseListenerList node = list.iNext;
        DatabaseListenerList cloneNode = cloneList;
        while (node != null)
        {
            if (node.iListener == listener)
            {
                cloneNode.iNext = node.iNext;
                return cloneList;
            }
            cloneNode.iNext = new DatabaseListenerList(node.iListener, null);
            node = node.iNext;
            cloneNode = cloneNode.iNext;
        }
        return cloneList;
    }

	public void databaseClosed(DatabaseEvent dbe)
    {
        for (DatabaseListenerList node = this; node != null; node = node.iNext)
        {
            node.iListener.databaseClosed(dbe);
        }
	}

	public void databaseItemDeleted(DatabaseEvent dbe)
    {
        for (DatabaseListenerList node = this; node != null; node = node.iNext)
        {
            node.iListener.databaseItemDeleted(dbe);
        }
	}

	public void databaseItemAdded(DatabaseEvent dbe)
    {
        for (DatabaseListenerList node = this; node != null; node = node.iNext)
        {
            node.iListener.databaseItemAdded(dbe);
        }
	}

	public void databaseItemUpdated(DatabaseEvent dbe)
    {
        for (DatabaseListenerList node = this; node != null; node = node.iNext)
        {
            node.iListener.databaseItemUpdated(dbe);
        }
	}
}
