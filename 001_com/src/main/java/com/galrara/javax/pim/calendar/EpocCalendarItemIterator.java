/*
 * Base class for calendar iterators. Subclasses supply doHasNext, getNextEntry and isValid.
 * hasNext and next add cleanup when the iterator runs out and a validity check against the owning
 * database. createEntry turns a native handle into a to-do or entry item through the database,
 * frees the handle, and remembers the item so that remove can delete it.
 */
package com.galrara.javax.pim.calendar;

import com.galrara.javax.pim.database.EmptyIterator;

import javax.pim.database.DatabaseException;
import javax.pim.database.Item;

abstract class EpocCalendarItemIterator extends EmptyIterator
{
    private static final String DATABASE_ERROR_MSG = "Database exception";

    // The following are substrings used in exception messages, which are
    // typically concatenated with other strings.
    private static final String BAD_ITERATOR_MSG = "Invalid iterator";

	private Item iCurrentItem;

	// A reference to the parent database:
    private EpocCalendarDatabase iCalDb;

	EpocCalendarItemIterator(EpocCalendarDatabase aDatabase)
	{

		iCalDb = aDatabase;
	}

    public final boolean hasNext()
    {
        // Running out is checked before validity, so a finished iterator returns false instead of
        // throwing.
        if (!doHasNext())
        {
            cleanup();
            return false;
        }
        if (!isValid(iCalDb))
        {
            throw new IllegalStateException(BAD_ITERATOR_MSG);
        }
        return true;
    }

    public final Object next()
    {
        // The hasNext check and the fetch of the entry run together under the database object's
        // monitor.
        synchronized (iCalDb)
        {
            if (hasNext())
            {
                return getNextEntry();
            }
        }
        return super.next();
    }

    protected abstract boolean doHasNext();

    protected abstract Object getNextEntry();

    protected abstract boolean isValid(EpocCalendarDatabase aDatabase);

    // type: 1 = to-do, 2 = event, 3 = either (decided by the native entry)
    protected final Object createEntry(int handle, int type)
	{
		// A handle of zero or less counts as a database failure, and no item is created.
		if (handle > 0)
            try
            {
                switch(type)
                {
                case EpocCalendarDatabase.TYPE_TODO:
                    iCurrentItem = iCalDb.createCalendarTodo(handle);
                    break;
                case EpocCalendarDatabase.TYPE_ENTRY:
                    iCurrentItem = iCalDb.createCalendarEntry(handle);
                    break;
                case EpocCalendarDatabase.TYPE_BOTH:
                    if (_isTodo(handle))
                    {
                        iCurrentItem = iCalDb.createCalendarTodo(handle);
                    }
                    else
                    {
                        iCurrentItem = iCalDb.createCalendarEntry(handle);
                    }
                    break;
                }
            }
            catch(DatabaseException e)
            {
                throw new IllegalStateException
                    (DATABASE_ERROR_MSG + e.getMessage());
            }
            finally
            {
                // This runs whether creation succeeds or throws, so the native handle is released
                // in every case.
                _deleteAgendaEntry(handle);
            }
		else
        {
			throw new IllegalStateException(DATABASE_ERROR_MSG);
        }
		return iCurrentItem;
	}

	public void remove()
	{
        if (!isValid(iCalDb))
        {
            throw new IllegalStateException(BAD_ITERATOR_MSG);
        }

		// createEntry sets iCurrentItem, and this method and cleanup clear it, so remove works
		// once for each next; a second call goes to badState.
		if (iCurrentItem != null)
		{
			try
			{
				iCalDb.deleteItem(iCurrentItem);
			}
			catch(DatabaseException e)
			{
				throw new IllegalStateException
                    (DATABASE_ERROR_MSG + e.getMessage());
			}
			iCurrentItem = null;
		}
		else
        {
			badState();
        }
	}

	protected final int getEntryHandleFromUid(int uid)
	{
		return iCalDb.getEntryHandleFromUid(uid);
	}

	protected void cleanup()
	{
		iCurrentItem = null;
	}

	protected final native boolean _isTodo(int entryHandle);
	protected final native void _deleteAgendaEntry(int entryHandle);
}
