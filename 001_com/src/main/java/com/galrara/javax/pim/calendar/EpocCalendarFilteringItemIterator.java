/*
 * Walks a native entry iterator whose handle comes from the constructor, fetching ahead whether
 * another entry exists, so doHasNext only reads a cached flag. Entry types are decided by each
 * native entry, and validity is checked by handing iValidNum to the database. cleanup releases the
 * native iterator once, and finalize also calls it.
 */
package com.galrara.javax.pim.calendar;

final class EpocCalendarFilteringItemIterator extends EpocCalendarItemIterator
{

	// The handle to the underlying iterator:
    private int iIteratorHandle;
	private boolean iHasNextEntry;
    private int iValidNum;

	EpocCalendarFilteringItemIterator(EpocCalendarDatabase aDatabase,
									  int iteratorHandle, int validNum)
	{
		super(aDatabase);
		iIteratorHandle = iteratorHandle;
		// The look-ahead has to run before the first hasNext, because doHasNext never queries the
		// native side itself.
		iHasNextEntry = _hasNext(iIteratorHandle);
        iValidNum = validNum;
	}

    public void remove()
	{
		super.remove();
		iValidNum++; // Keep this iterator valid after its own removal.
	}

	protected boolean doHasNext()
	{
		return iHasNextEntry;
	}

	protected Object getNextEntry()
	{
        int entryHandle = _next(iIteratorHandle);
		iHasNextEntry = _hasNext(iIteratorHandle);
        return createEntry(entryHandle, EpocCalendarDatabase.TYPE_BOTH);
	}

	protected boolean isValid(EpocCalendarDatabase aDatabase)
	{
        return aDatabase.isIteratorValid(iValidNum);
	}

    // cleanup() could be called twice, so synchronized to avoid
    // racing to delete iteratorHandle:
	protected synchronized void cleanup()
	{
		super.cleanup();
		if (iIteratorHandle > 0)
        {
            _deleteEntryIterator(iIteratorHandle);
            iIteratorHandle = 0;
        }
	}

    protected void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

	private native void _deleteEntryIterator(int iteratorHandle);
	private native boolean _hasNext(int iteratorHandle);
	private native int _next(int iteratorHandle);
}
