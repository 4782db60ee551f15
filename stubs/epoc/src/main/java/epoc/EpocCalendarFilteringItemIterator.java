/*
 * Stand-in for the EPOC device's agenda engine (library jcalendar): the natives of
 * com.galrara.javax.pim.calendar.EpocCalendarFilteringItemIterator, served by the agenda in
 * EpocCalendarDatabase.
 */
package epoc;

/**
 * Serves the natives of the calendar's snapshot iterators.
 */
final class EpocCalendarFilteringItemIterator
{
    private EpocCalendarFilteringItemIterator()
    {
    }

    static boolean _hasNext(Object aIterator, int aHandle)
    {
        return EpocCalendarDatabase.hasNext(aHandle);
    }

    static int _next(Object aIterator, int aHandle)
    {
        return EpocCalendarDatabase.next(aHandle);
    }

    static void _deleteEntryIterator(Object aIterator, int aHandle)
    {
        EpocCalendarDatabase._deleteAgendaEntry(aIterator, aHandle);
    }
}
