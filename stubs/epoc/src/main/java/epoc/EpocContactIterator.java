/*
 * Stand-in for the EPOC contacts engine's item iterators (library jaddressbook): the natives of
 * com.galrara.javax.pim.addressbook.EpocContactIterator, over the engine of EpocContactDatabase.
 */
package epoc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterators over a snapshot of the ids of one session's store: all items, the items of one type,
 * the items with a field of one name, or the items whose birthday is on one day. Items deleted
 * since the snapshot are skipped.
 */
final class EpocContactIterator
{
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A snapshot: its session, its ids and the index of the next. */
    private static final class Snapshot
    {
        final int iDb;
        final List<Integer> iIds = new ArrayList<Integer>();
        int iNext;

        Snapshot(int aDb)
        {
            iDb = aDb;
        }
    }

    private static final Map<Integer, Snapshot> iSnapshots = new HashMap<Integer, Snapshot>();
    private static int iNextHandle = 1;

    private EpocContactIterator()
    {
    }

    /** Ends the iterators of a closed session. */
    static synchronized void endSession(int aDb)
    {
        for (Iterator<Snapshot> i = iSnapshots.values().iterator(); i.hasNext(); )
        {
            if (i.next().iDb == aDb) i.remove();
        }
    }

    /**
     * Snapshots the items of the session's store that are of the type (0: any), have a field of
     * the name (null: any) and, given a time, a date on the day of that time.
     */
    private static synchronized int snapshot(int aDb, int aType, String aField, Long aTime)
    {
        Snapshot snapshot = new Snapshot(aDb);
        for (EpocContactDatabase.Entry entry : EpocContactDatabase.entries(aDb))
        {
            boolean found = (aField == null);
            for (EpocContactDatabase.Field field : entry.iFields)
            {
                found |= aField != null && aField.equals(field.javaName()) && (aTime == null
                    || Math.floorDiv(field.iDate, DAY) == Math.floorDiv(aTime.longValue(), DAY));
            }
            if (found && (aType == 0 || entry.iType == aType)) snapshot.iIds.add(entry.iId);
        }
        iSnapshots.put(iNextHandle, snapshot);
        return iNextHandle++;
    }

    static int _newIterator(Object aIterator, int aDb)
    {
        return snapshot(aDb, 0, null, null);
    }

    static int _newCardTypeIterator(Object aIterator, int aDb, int aType)
    {
        return snapshot(aDb, aType, null, null);
    }

    static int _newFieldTypeIterator(Object aIterator, int aDb, String aField)
    {
        return snapshot(aDb, 0, aField, null);
    }

    static int _newDateValueIterator(Object aIterator, int aDb, String aField, long aEpocTime)
    {
        return snapshot(aDb, 0, aField, Long.valueOf(aEpocTime));
    }

    static synchronized int _nextIteratorItem(Object aIterator, int aDb, int aHandle)
    {
        Snapshot snapshot = iSnapshots.get(aHandle);
        if (snapshot == null) return -1;
        while (snapshot.iNext < snapshot.iIds.size())
        {
            int handle = EpocContactDatabase.read(snapshot.iIds.get(snapshot.iNext++));
            if (handle != 0) return handle;
        }
        return 0;
    }

    static synchronized int _deleteIterator(Object aIterator, int aDb, int aHandle)
    {
        iSnapshots.remove(aHandle);
        return 0;
    }
}
