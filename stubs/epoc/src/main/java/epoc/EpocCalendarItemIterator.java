/*
 * Stand-in for the EPOC device's agenda engine (library jcalendar): the natives of
 * com.galrara.javax.pim.calendar.EpocCalendarItemIterator, served by the agenda in
 * EpocCalendarDatabase.
 */
package epoc;

/**
 * Serves the entry natives of the calendar iterators.
 */
final class EpocCalendarItemIterator
{
    private EpocCalendarItemIterator()
    {
    }

    static boolean _isTodo(Object aIterator, int aHandle)
    {
        return EpocCalendarDatabase.isTodo(aHandle);
    }

    static void _deleteAgendaEntry(Object aIterator, int aHandle)
    {
        EpocCalendarDatabase._deleteAgendaEntry(aIterator, aHandle);
    }
}
