/*
 * A first-in, first-out queue of database events, kept as a singly linked list. postEvent appends
 * at iPushEnd and wakes waiting threads. getNextEventBlocking waits until iPopEnd is set and takes
 * the event from it. Both methods synchronize on the queue.
 */
package com.galrara.javax.pim.database;

import javax.pim.database.DatabaseEvent;

class DatabaseEventQueue
{
	private class QueueItem
	{

		public DatabaseEvent iEvent;
        public QueueItem iNext;

		public QueueItem(DatabaseEvent event)
		{
			iEvent = event;
		}


	}

    QueueItem iPushEnd;
    QueueItem iPopEnd;

	public synchronized void postEvent(DatabaseEvent event)
	{
		if (iPushEnd == null)
			iPopEnd = iPushEnd = new QueueItem(event);
		else
			iPushEnd = iPushEnd.iNext = new QueueItem(event);
		notifyAll();
	}

	public synchronized DatabaseEvent getNextEventBlocking() throws InterruptedException
    {
        while (iPopEnd == null)
        {
            wait();
        }
        DatabaseEvent event = iPopEnd.iEvent;
        iPopEnd = iPopEnd.iNext;
        // iPushEnd is cleared too, so the next postEvent restarts both ends.
        if (iPopEnd == null)
        {
            // They've all been delivered
            iPushEnd = null;
        }
        return event;
    }

}
