package com.galrara.javax.pim.calendar;

/**
 * Iterates a fixed array of entry uids and builds every item as the one entry type given.
 */
final class EpocCalendarFilteredItemIterator extends EpocCalendarItemIterator
{
	private int[] iUids;
	private int iUidIndex;
	private int iEntryType;
	private int iNextHandle;

	EpocCalendarFilteredItemIterator(EpocCalendarDatabase aDatabase,
									 int[] uids, int entryType)
	{
		super(aDatabase);
		iUids = uids;
		iEntryType = entryType;
	}

	public boolean doHasNext()
	{
		if (iUids == null) return false;
		// Uids that no longer map to an entry (handle zero or negative) are skipped, and iUidIndex
		// advances past each one. The handle of the next live entry is kept for getNextEntry.
		while (iNextHandle <= 0 && iUidIndex < iUids.length)
			iNextHandle = getEntryHandleFromUid(iUids[iUidIndex++]);
		return iNextHandle > 0;
	}

	protected Object getNextEntry()
	{
		int handle = iNextHandle;
		iNextHandle = 0;
		return createEntry(handle, iEntryType);
	}

	protected boolean isValid(EpocCalendarDatabase aDatabase)
	{
		return aDatabase.isDbOpen();
	}


	protected void cleanup()
	{
		super.cleanup();
		iUids = null;
	}


}
