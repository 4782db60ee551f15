package com.galrara.javax.pim.calendar;

/**
 * Iterates a fixed array of entry uids and builds every item as the one entry type given.
 */
final class EpocCalendarFilteredItemIterator extends EpocCalendarItemIterator
{
	private int[] iUids;
	private int iUidIndex;
	private int iEntryType;

	EpocCalendarFilteredItemIterator(EpocCalendarDatabase aDatabase,
									 int[] uids, int entryType)
	{
		super(aDatabase);
		iUids = uids;
		iEntryType = entryType;
	}

	public boolean doHasNext()
	{
		if (iUids == null || iUidIndex >= iUids.length) return false;
		return true;
	}

	protected Object getNextEntry()
	{
		int handle = 0;
		// Uids that no longer map to an entry (handle zero or negative) are skipped, and iUidIndex
		// advances past each one.
		while (handle <= 0 && iUidIndex < iUids.length)
			handle = getEntryHandleFromUid(iUids[iUidIndex++]);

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
