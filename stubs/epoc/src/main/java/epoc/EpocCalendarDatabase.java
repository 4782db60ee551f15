/*
 * Stand-in for the EPOC device's agenda engine (library jcalendar): agenda files with their
 * appointments and to-dos, kept in memory, and the natives of
 * com.galrara.javax.pim.calendar.EpocCalendarDatabase.
 */
package epoc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The agenda engine: agenda files by name, of which the default calendar (named by
 * javax.pim.calendar.default, as the project reads it) exists from the start. Times are Epoc
 * times (local wall-clock fields stored as if UTC), except last-modified stamps, which are Java
 * times.
 */
public final class EpocCalendarDatabase
{
    /** The due date of a to-do that has none. */
    static final long NULL_TIME = 9161203780854775L;
    private static final long DAY = 86400000L;
    /** 2100-12-31, the last date the agenda holds. */
    private static final long LAST_TIME = 4133894400000L;

    /** One appointment or to-do: stored, or a working copy behind an entry handle. */
    private static final class Entry implements Cloneable
    {
        Agenda iAgenda;
        int iId;
        boolean iTodo;
        int iClass;
        String iDescription;
        String iSummary;
        String iLocation;
        List<String> iCategories = new ArrayList<String>();
        /** Each as role, status and rsvp chars, then the name. */
        List<String> iAttendees = new ArrayList<String>();
        long iCreated;
        long iLastModified;
        long iStart;
        long iEnd;
        int iPriority;
        long iDue = NULL_TIME;
        int iDuration;
        Repeat iRepeat;

        Entry copy()
        {
            try
            {
                Entry copy = (Entry) clone();
                copy.iCategories = new ArrayList<String>(iCategories);
                copy.iAttendees = new ArrayList<String>(iAttendees);
                return copy;
            }
            catch (CloneNotSupportedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A repeat definition; never changed once made. */
    private static final class Repeat
    {
        int iType;
        int iInterval;
        /** Epoc weekdays (2), 0-based month days (3), raw week-and-day values (4), or
         *  [epocDay, week, month] (6). */
        int[] iData;
        /** Epoc time; 0 = none. */
        long iEnd;
        /** Epoc times. */
        long[] iExceptions;
    }

    /** One agenda file. */
    private static final class Agenda
    {
        int iNextId = 1;
        int iOpenCount;
        final TreeMap<Integer, Entry> iEntries = new TreeMap<Integer, Entry>();
    }

    /** A snapshot of entry ids for an iterator. */
    private static final class Snapshot
    {
        Agenda iAgenda;
        int[] iIds;
        int iPosition;
    }

    private static final Map<String, Agenda> iAgendas = new HashMap<String, Agenda>();
    /** Agendas (database handles), entries (entry and repeat handles) and snapshots. */
    private static final Map<Integer, Object> iHandles = new HashMap<Integer, Object>();
    private static int iNextHandle = 1;
    private static long iLastStamp;

    static
    {
        iAgendas.put(defaultName(), new Agenda());
    }

    private EpocCalendarDatabase()
    {
    }

    /** The default calendar's name, read as the project's configuration reads it. */
    private static String defaultName()
    {
        String key = "javax.pim.calendar.default";
        if (System.getProperty(key) != null) return System.getProperty(key);
        Properties properties = new Properties();
        try (InputStream stream = EpocCalendarDatabase.class.getClassLoader()
            .getResourceAsStream("com/galrara/config/javaphone.properties"))
        {
            properties.load(stream);
        }
        catch (Exception e)
        {
            // No settings: no default calendar.
        }
        return properties.getProperty(key, "");
    }

    private static int newHandle(Object aObject)
    {
        int handle = iNextHandle++;
        iHandles.put(Integer.valueOf(handle), aObject);
        return handle;
    }

    private static Object object(int aHandle)
    {
        return iHandles.get(Integer.valueOf(aHandle));
    }

    private static Entry entry(int aHandle)
    {
        return (Entry) object(aHandle);
    }

    private static long stamp()
    {
        iLastStamp = Math.max(System.currentTimeMillis(), iLastStamp + 1);
        return iLastStamp;
    }

    /** Moves the wall-clock fields of a time in one zone to the same fields in another, ms = 0. */
    private static long convert(long aTime, TimeZone aFrom, TimeZone aTo)
    {
        Calendar from = new GregorianCalendar(aFrom);
        from.setTimeInMillis(aTime);
        Calendar to = new GregorianCalendar(aTo);
        to.clear();
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE),
            from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
        return to.getTimeInMillis();
    }

    private static long toEpoc(long aJava)
    {
        return convert(aJava, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    private static Calendar utc(long aEpoc)
    {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(aEpoc);
        return c;
    }

    private static int epocDay(Calendar aDay)
    {
        return (aDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * The occurrences of an entry (Epoc) from its start up to aLast, at most aMax of them:
     * the start, then the repeat's dates after it, exception dates included.
     */
    private static List<Long> occurrences(Entry aEntry, long aLast, int aMax)
    {
        List<Long> result = new ArrayList<Long>();
        result.add(Long.valueOf(aEntry.iStart));
        Repeat r = aEntry.iRepeat;
        if (r == null) return result;
        Calendar start = utc(aEntry.iStart);
        long timeOfDay = Math.floorMod(aEntry.iStart, DAY);
        Calendar period = utc(aEntry.iStart - timeOfDay);
        int unit = (r.iType == 1) ? Calendar.DATE : (r.iType == 2) ? Calendar.WEEK_OF_YEAR
            : (r.iType <= 4) ? Calendar.MONTH : Calendar.YEAR;
        if (r.iType == 2) period.add(Calendar.DATE, -epocDay(period));
        if (r.iType >= 3) period.set(Calendar.DATE, 1);
        if (r.iType >= 5) period.set(Calendar.MONTH, 0);
        while (period.getTimeInMillis() <= aLast && result.size() < aMax)
        {
            long p = period.getTimeInMillis();
            List<Long> days = new ArrayList<Long>();
            switch (r.iType)
            {
                case 1:
                    days.add(Long.valueOf(p));
                    break;
                case 2:
                    for (int d : r.iData) days.add(Long.valueOf(p + d * DAY));
                    break;
                case 3:
                    for (int d : r.iData)
                    {
                        if (d < period.getActualMaximum(Calendar.DATE))
                        {
                            days.add(Long.valueOf(p + d * DAY));
                        }
                    }
                    break;
                case 4:
                    for (int v : r.iData)
                    {
                        addWeekdays(days, period, (v - 1) / 7 - 1, ((v - 1) % 7 + 6) % 7);
                    }
                    break;
                case 5:
                    Calendar day = (Calendar) period.clone();
                    day.set(Calendar.MONTH, start.get(Calendar.MONTH));
                    day.set(Calendar.DATE, start.get(Calendar.DATE));
                    if (day.get(Calendar.DATE) == start.get(Calendar.DATE))
                    {
                        days.add(Long.valueOf(day.getTimeInMillis()));
                    }
                    break;
                default:
                    Calendar month = (Calendar) period.clone();
                    month.set(Calendar.MONTH, r.iData[2]);
                    addWeekdays(days, month, r.iData[1], r.iData[0]);
            }
            Collections.sort(days);
            for (Long d : days)
            {
                long o = d.longValue() + timeOfDay;
                if (o > aEntry.iStart && o <= aLast && result.size() < aMax) result.add(Long.valueOf(o));
            }
            period.add(unit, r.iInterval);
        }
        return result;
    }

    /** Adds the days of a month (at its first day) that are the (aWeek+1)-th, or with aWeek = -1
     *  every, Epoc weekday aDay. */
    private static void addWeekdays(List<Long> aDays, Calendar aMonth, int aWeek, int aDay)
    {
        int first = (aDay - epocDay(aMonth) + 7) % 7;
        for (int d = first; d < aMonth.getActualMaximum(Calendar.DATE); d += 7)
        {
            if (aWeek < 0 || d == first + 7 * aWeek)
            {
                aDays.add(Long.valueOf(aMonth.getTimeInMillis() + d * DAY));
            }
        }
    }

    /** Whether an entry has an occurrence meeting aFrom..aTo (Epoc), exception dates left out. */
    private static boolean occursIn(Entry aEntry, long aFrom, long aTo)
    {
        Repeat r = aEntry.iRepeat;
        long last = (r != null && r.iEnd > 0) ? Math.min(aTo, r.iEnd) : aTo;
        for (Long o : occurrences(aEntry, last, Integer.MAX_VALUE))
        {
            long t = o.longValue();
            boolean exception = false;
            for (int i = 0; r != null && r.iExceptions != null && i < r.iExceptions.length; i++)
            {
                exception |= Math.floorDiv(r.iExceptions[i], DAY) == Math.floorDiv(t, DAY);
            }
            if (!exception && t <= aTo && t + aEntry.iEnd - aEntry.iStart >= aFrom) return true;
        }
        return false;
    }

    /** Whether an entry has the field of a filter type (1 = is an appointment). */
    private static boolean has(Entry aEntry, int aType)
    {
        switch (aType)
        {
            case 1: return !aEntry.iTodo;
            case 2: return !aEntry.iCategories.isEmpty();
            case 4: return aEntry.iDescription != null;
            case 5: return aEntry.iLocation != null;
            case 6: return !aEntry.iAttendees.isEmpty();
            case 8: return !aEntry.iTodo || aEntry.iDue != NULL_TIME;
            case 9: return aEntry.iSummary != null;
            default: return true;
        }
    }

    private static int[] ids(int aCal, Predicate<Entry> aTest)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (Entry e : ((Agenda) object(aCal)).iEntries.values())
        {
            if (aTest.test(e)) ids.add(Integer.valueOf(e.iId));
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i).intValue();
        return result;
    }

    private static int snapshot(int aCal, Predicate<Entry> aTest)
    {
        Snapshot s = new Snapshot();
        s.iAgenda = (Agenda) object(aCal);
        s.iIds = ids(aCal, aTest);
        return newHandle(s);
    }

    // Databases

    static synchronized int _createNativeDB(Object aDb, int aServer, String aName, String aTodoList)
    {
        if (iAgendas.containsKey(aName)) return -11;
        Agenda agenda = new Agenda();
        iAgendas.put(aName, agenda);
        agenda.iOpenCount++;
        return newHandle(agenda);
    }

    static synchronized int _openNativeDB(Object aDb, int aServer, String aName)
    {
        Agenda agenda = iAgendas.get(aName);
        if (agenda == null) return -1;
        agenda.iOpenCount++;
        return newHandle(agenda);
    }

    static synchronized int _deleteDatabase(String aName)
    {
        Agenda agenda = iAgendas.get(aName);
        if (agenda == null) return -1;
        if (agenda.iOpenCount > 0) return -14;
        iAgendas.remove(aName);
        return 0;
    }

    static synchronized void _closeNativeDB(Object aDb, int aCal)
    {
        ((Agenda) iHandles.remove(Integer.valueOf(aCal))).iOpenCount--;
    }

    // Entries

    private static int newEntry(int aCal, boolean aTodo)
    {
        Entry e = new Entry();
        e.iAgenda = (Agenda) object(aCal);
        e.iTodo = aTodo;
        return newHandle(e);
    }

    static synchronized int _createAgendaEntry(Object aDb, int aCal)
    {
        return newEntry(aCal, false);
    }

    static synchronized int _createAgendaTodo(Object aDb, int aCal)
    {
        return newEntry(aCal, true);
    }

    private static int add(int aHandle)
    {
        Entry e = entry(aHandle);
        e.iId = e.iAgenda.iNextId++;
        e.iCreated = toEpoc(System.currentTimeMillis());
        e.iLastModified = stamp();
        e.iAgenda.iEntries.put(Integer.valueOf(e.iId), e.copy());
        return aHandle;
    }

    static synchronized int _addCalendarEntry(Object aDb, int aCal, int aHandle)
    {
        return add(aHandle);
    }

    static synchronized int _addCalendarToDo(Object aDb, int aCal, int aHandle)
    {
        return add(aHandle);
    }

    static synchronized int _getEntryHandleFromUid(Object aDb, int aCal, int aId)
    {
        Entry stored = ((Agenda) object(aCal)).iEntries.get(Integer.valueOf(aId));
        return (stored == null) ? -1 : newHandle(stored.copy());
    }

    static synchronized int _deleteEntryFromAgendaDb(Object aDb, int aCal, int aId)
    {
        return (((Agenda) object(aCal)).iEntries.remove(Integer.valueOf(aId)) == null) ? -1 : 0;
    }

    /** Frees an entry, repeat or iterator handle; unknown ones are ignored. */
    static synchronized void _deleteAgendaEntry(Object aDb, int aHandle)
    {
        iHandles.remove(Integer.valueOf(aHandle));
    }

    /** Checks the stored last-modified stamp, then clears the working copy's content. */
    static synchronized int _prepareEntryForUpdate(Object aDb, int aHandle, long aLastModified)
    {
        Entry e = entry(aHandle);
        Entry stored = e.iAgenda.iEntries.get(Integer.valueOf(e.iId));
        if (stored == null || stored.iLastModified != aLastModified) return -39;
        e.iClass = 0;
        e.iDescription = null;
        e.iSummary = null;
        e.iLocation = null;
        e.iCategories.clear();
        e.iAttendees.clear();
        e.iPriority = 0;
        e.iDue = NULL_TIME;
        e.iDuration = 0;
        e.iRepeat = null;
        return 0;
    }

    static synchronized long _updateAgendaEntry(Object aDb, int aCal, int aHandle)
    {
        Entry e = entry(aHandle);
        if (!e.iAgenda.iEntries.containsKey(Integer.valueOf(e.iId))) return -1;
        e.iLastModified = stamp();
        e.iAgenda.iEntries.put(Integer.valueOf(e.iId), e.copy());
        return e.iLastModified;
    }

    static synchronized int _getAgnEntryID(Object aDb, int aHandle)
    {
        return entry(aHandle).iId;
    }

    static synchronized long _getCreated(Object aDb, int aHandle)
    {
        return entry(aHandle).iCreated;
    }

    static synchronized long _getLastModified(Object aDb, int aHandle)
    {
        return entry(aHandle).iLastModified;
    }

    static synchronized int _getCategoryCount(Object aDb, int aHandle)
    {
        return entry(aHandle).iCategories.size();
    }

    static synchronized String _getCategory(Object aDb, int aHandle, int aIndex)
    {
        return entry(aHandle).iCategories.get(aIndex);
    }

    static synchronized int _addCategory(Object aDb, int aHandle, String aText)
    {
        entry(aHandle).iCategories.add(aText);
        return 0;
    }

    static synchronized int _getClass(Object aDb, int aHandle)
    {
        return entry(aHandle).iClass;
    }

    static synchronized void _setClass(Object aDb, int aHandle, int aClass)
    {
        entry(aHandle).iClass = aClass;
    }

    static synchronized String _getDescription(Object aDb, int aHandle)
    {
        return entry(aHandle).iDescription;
    }

    static synchronized int _setDescription(Object aDb, int aHandle, String aText)
    {
        entry(aHandle).iDescription = aText;
        return 0;
    }

    static synchronized String _getSummary(Object aDb, int aHandle)
    {
        return entry(aHandle).iSummary;
    }

    static synchronized int _setSummary(Object aDb, int aHandle, String aText)
    {
        entry(aHandle).iSummary = aText;
        return 0;
    }

    static synchronized String _getLocation(Object aDb, int aHandle)
    {
        return entry(aHandle).iLocation;
    }

    static synchronized int _setLocation(Object aDb, int aHandle, String aText)
    {
        entry(aHandle).iLocation = aText;
        return 0;
    }

    static synchronized int _getAttendeeCount(Object aDb, int aHandle)
    {
        return entry(aHandle).iAttendees.size();
    }

    static synchronized String _getAttendee(Object aDb, int aHandle, int aIndex)
    {
        return entry(aHandle).iAttendees.get(aIndex);
    }

    static synchronized int _addAttendee(Object aDb, int aHandle, String aName, int aRole, int aStatus,
        boolean aRsvp)
    {
        entry(aHandle).iAttendees.add("" + (char) aRole + (char) aStatus + (char) (aRsvp ? 1 : 0) + aName);
        return 0;
    }

    static synchronized int _getPriority(Object aDb, int aHandle)
    {
        return entry(aHandle).iPriority;
    }

    static synchronized void _setPriority(Object aDb, int aHandle, int aPriority)
    {
        entry(aHandle).iPriority = aPriority;
    }

    static synchronized long _getDue(Object aDb, int aHandle)
    {
        return entry(aHandle).iDue;
    }

    static synchronized void _setDue(Object aDb, int aHandle, long aDue)
    {
        entry(aHandle).iDue = aDue;
    }

    static synchronized int _getDuration(Object aDb, int aHandle)
    {
        return entry(aHandle).iDuration;
    }

    static synchronized void _setDuration(Object aDb, int aHandle, int aDays)
    {
        entry(aHandle).iDuration = aDays;
    }

    static synchronized long _getDTStart(Object aDb, int aHandle)
    {
        return entry(aHandle).iStart;
    }

    static synchronized long _getDTEnd(Object aDb, int aHandle)
    {
        return entry(aHandle).iEnd;
    }

    static synchronized void _setDTStartAndDTEnd(Object aDb, int aHandle, long aStart, long aEnd)
    {
        Entry e = entry(aHandle);
        e.iStart = aStart;
        e.iEnd = (aEnd == 0) ? aStart : aEnd;
    }

    // Repeats: the repeat handle is the entry handle.

    static synchronized int _getRepeatHandle(Object aDb, int aHandle)
    {
        return (entry(aHandle).iRepeat == null) ? 0 : aHandle;
    }

    static synchronized int _setRepeatDef(Object aDb, int aHandle, int aType, int aInterval, int aCount,
        int[] aData, long aStart, long aEnd, long[] aExceptions)
    {
        Entry e = entry(aHandle);
        Calendar start = utc(aStart);
        Repeat r = new Repeat();
        r.iType = aType;
        r.iInterval = aInterval;
        r.iData = (aData != null) ? aData.clone()
            : (aType == 2) ? new int[] { epocDay(start) }
            : (aType == 3) ? new int[] { start.get(Calendar.DATE) - 1 } : new int[0];
        if (aExceptions != null) r.iExceptions = aExceptions.clone();
        e.iRepeat = r;
        r.iEnd = aEnd;
        if (aCount > 0 && aEnd == 0)
        {
            List<Long> dates = occurrences(e, LAST_TIME, aCount);
            r.iEnd = dates.get(dates.size() - 1).longValue();
        }
        return 0;
    }

    static synchronized int[] _getRepeatDef(Object aDb, int aRepeat)
    {
        Repeat r = entry(aRepeat).iRepeat;
        int[] data = r.iData;
        if (r.iType == 4)
        {
            data = new int[0];
            for (int v : r.iData)
            {
                int week = (v - 1) / 7 - 1;
                if (Arrays.stream(data).noneMatch(w -> w == week))
                {
                    data = Arrays.copyOf(data, data.length + 1);
                    data[data.length - 1] = week;
                }
            }
        }
        int[] def = new int[data.length + 2];
        def[0] = r.iInterval;
        def[1] = r.iType;
        System.arraycopy(data, 0, def, 2, data.length);
        return def;
    }

    static synchronized long[] _getRepeatDates(Object aDb, int aRepeat)
    {
        Repeat r = entry(aRepeat).iRepeat;
        long[] exceptions = (r.iExceptions == null) ? new long[0] : r.iExceptions;
        long[] dates = new long[exceptions.length + 1];
        dates[0] = r.iEnd;
        System.arraycopy(exceptions, 0, dates, 1, exceptions.length);
        return dates;
    }

    static synchronized int[] _getDaysInWeekOfMonth(Object aDb, int aRepeat, int aWeek)
    {
        return Arrays.stream(entry(aRepeat).iRepeat.iData).filter(v -> (v - 1) / 7 - 1 == aWeek)
            .map(v -> ((v - 1) % 7 + 6) % 7).toArray();
    }

    // Iterators and filters

    static synchronized int _getEntryIteratorHandle(Object aDb, int aCal, int aStatus, int aType)
    {
        return snapshot(aCal,
            e -> aStatus == 0 || (aStatus == 1 ? has(e, aType) : aType != 3 && !has(e, aType)));
    }

    static synchronized int _getEntryIteratorHandle(Object aDb, int aCal, int aType, String aValue)
    {
        return snapshot(aCal, e ->
        {
            switch (aType)
            {
                case 2: return e.iCategories.contains(aValue);
                case 3:
                    return Arrays.asList("PUBLIC", "PRIVATE", "CONFIDENTIAL").indexOf(aValue) == e.iClass;
                case 4: return aValue.equals(e.iDescription);
                case 5: return aValue.equals(e.iLocation);
                case 6: return e.iAttendees.stream().anyMatch(a -> a.substring(3).equals(aValue));
                default: return aValue.equals(e.iSummary);
            }
        });
    }

    static synchronized int _getEntryIteratorHandle(Object aDb, int aCal, int aType, long aValue)
    {
        return snapshot(aCal, e -> e.iCreated / 1000 == aValue / 1000);
    }

    static synchronized int[] _getFilteredUids(Object aDb, int aCal, int aType)
    {
        return ids(aCal, e -> (aType == 5) ? !e.iTodo || e.iDue == NULL_TIME
            : e.iTodo && (aType == 1 || (aType == 4) == (e.iDue != NULL_TIME)));
    }

    static synchronized int[] _getFilteredUids(Object aDb, int aCal, int aType, long aValue)
    {
        return ids(aCal, e ->
        {
            switch (aType)
            {
                case 3: return e.iTodo && e.iDue == aValue;
                case 6: return e.iTodo ? e.iDue != NULL_TIME && e.iDue - e.iDuration * DAY == aValue
                    : e.iStart == aValue;
                case 8: return !e.iTodo && e.iEnd == aValue;
                default: return e.iLastModified == aValue;
            }
        });
    }

    static synchronized int[] _getFilteredUids(Object aDb, int aCal, long aFrom, long aTo)
    {
        return ids(aCal, e -> e.iTodo ? e.iDue != NULL_TIME && e.iDue >= aFrom && e.iDue <= aTo
            : occursIn(e, aFrom, aTo));
    }

    static synchronized int[] _getFilteredUids(Object aDb, int aCal, int aType, int aPriority)
    {
        return ids(aCal, e -> e.iTodo && e.iPriority == aPriority);
    }

    // Served for EpocCalendarItemIterator and EpocCalendarFilteringItemIterator

    static synchronized boolean isTodo(int aHandle)
    {
        return entry(aHandle).iTodo;
    }

    static synchronized boolean hasNext(int aIterator)
    {
        Snapshot s = (Snapshot) object(aIterator);
        while (s.iPosition < s.iIds.length
            && !s.iAgenda.iEntries.containsKey(Integer.valueOf(s.iIds[s.iPosition])))
        {
            s.iPosition++;
        }
        return s.iPosition < s.iIds.length;
    }

    static synchronized int next(int aIterator)
    {
        if (!hasNext(aIterator)) return -1;
        Snapshot s = (Snapshot) object(aIterator);
        return newHandle(s.iAgenda.iEntries.get(Integer.valueOf(s.iIds[s.iPosition++])).copy());
    }
}
