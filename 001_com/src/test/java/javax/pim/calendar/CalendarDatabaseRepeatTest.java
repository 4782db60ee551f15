package javax.pim.calendar;

import static javax.pim.calendar.CalendarDatabaseTest.date;
import static javax.pim.calendar.CalendarDatabaseTest.entry;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.pim.database.DatabaseException;
import javax.pim.database.Item;
import javax.pim.database.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Repeating appointments: their round trip through the default calendar on the stand-in agenda
 * engine, and the dates they give.
 */
public class CalendarDatabaseRepeatTest
{
    private CalendarDatabase iDb;
    private TimeZone iZone;

    private static RepeatRule rule(int aFrequency, int aInterval, Date aEnd, int... aWeekdays)
    {
        RepeatRule rule = new RepeatRule();
        rule.setFrequency(aFrequency);
        rule.setInterval(aInterval);
        if (aEnd != null) rule.setEndDate(aEnd);
        for (int weekday : aWeekdays) rule.addWeekday(weekday);
        return rule;
    }

    private static CalendarEntry repeating(Date aStart, RepeatRule aRule, Date... aExceptions)
    {
        CalendarEntry entry = entry("r", aStart);
        Repeat repeat = new Repeat();
        repeat.addRepeatRule(aRule);
        for (Date exception : aExceptions) repeat.addExceptDate(exception);
        entry.setRepeat(repeat);
        return entry;
    }

    /** The dates an entry gives in a window, as yyMMdd HH. */
    private static String dates(CalendarEntry aEntry, Date aFrom, Date aTo)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd HH");
        StringBuilder dates = new StringBuilder();
        for (Iterator i = aEntry.getDates(aFrom, aTo); i.hasNext();)
        {
            dates.append(',').append(format.format((Date) i.next()));
        }
        return dates.substring(1);
    }

    /** The weekly repeat: from Wednesday Jan 10, every other week on Monday and Wednesday, but
     *  not on Jan 22. */
    private static CalendarEntry weekly()
    {
        return repeating(date(2024, 1, 10, 10, 0),
            rule(RepeatRule.WEEKLY, 2, date(2024, 2, 20, 0, 0), RepeatRule.MONDAY, RepeatRule.WEDNESDAY),
            date(2024, 1, 22, 10, 0));
    }

    @Before
    public void open() throws DatabaseException
    {
        iDb = CalendarDatabase.openDatabase();
        iZone = TimeZone.getDefault();
    }

    @After
    public void empty() throws DatabaseException
    {
        for (Iterator items = iDb.items(); items.hasNext();)
        {
            items.next();
            items.remove();
        }
        iDb.close();
        TimeZone.setDefault(iZone);
    }

    @Test
    public void repeatsSurviveTheRoundTrip() throws DatabaseException
    {
        // East of UTC, where Epoc times lie ahead of Java times.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        CalendarEntry[] entries = {
            weekly(),
            repeating(date(2024, 1, 8, 10, 0), rule(RepeatRule.MONTHLY, 1, date(2024, 12, 31, 0, 0), 16)),
            repeating(date(2024, 11, 28, 18, 0), rule(RepeatRule.YEARLY, 1, null, 33)),
            // Its end, a day and an hour after its start, still lets it repeat.
            repeating(date(2024, 1, 10, 10, 0), rule(RepeatRule.DAILY, 1, date(2024, 1, 11, 11, 0))),
        };
        entries[2].getRepeat().getRepeatRules()[0].addMonth(10);
        for (CalendarEntry entry : entries)
        {
            Item added = iDb.addItem(entry);
            assertEquals(entry.getRepeat(), ((CalendarEntry) added).getRepeat());
        }
        Iterator items = iDb.items();
        for (CalendarEntry entry : entries)
        {
            assertEquals(entry.getRepeat(), ((CalendarEntry) items.next()).getRepeat());
        }
    }

    @Test
    public void givesTheOccurrencesInAWindow() throws DatabaseException
    {
        iDb.addItem(weekly());
        CalendarEntry read = (CalendarEntry) iDb.items().next();
        assertEquals("240110 10,240124 10,240205 10,240207 10,240219 10",
            dates(read, date(2024, 1, 1, 0, 0), date(2024, 3, 31, 0, 0)));
        assertEquals("240124 10,240205 10",
            dates(read, date(2024, 1, 11, 0, 0), date(2024, 2, 6, 0, 0)));
    }

    @Test
    public void repeatRuleDatesFollowTheStartAndTheEnd()
    {
        Date jan10 = date(2024, 1, 10, 10, 0);
        RepeatRule daily = rule(RepeatRule.DAILY, 1, date(2024, 1, 12, 10, 0));
        // The rule's end date holds within a window that ends later.
        assertEquals("240110 10,240111 10,240112 10",
            dates(repeating(jan10, daily), date(2024, 1, 10, 0, 0), date(2024, 1, 16, 0, 0)));
        // Nothing before the start, though its week has a Monday.
        assertEquals("240110 10,240115 10", dates(repeating(jan10,
            rule(RepeatRule.WEEKLY, 1, null, RepeatRule.MONDAY, RepeatRule.WEDNESDAY)),
            date(2024, 1, 1, 0, 0), date(2024, 1, 16, 0, 0)));
        // The count is counted from the start, not from the window.
        RepeatRule three = rule(RepeatRule.DAILY, 1, null);
        three.setCount(3);
        assertEquals("240111 10,240112 10",
            dates(repeating(jan10, three), date(2024, 1, 11, 0, 0), date(2024, 1, 31, 0, 0)));
        // The interval is counted from the start's week, not the window's.
        assertEquals("240124 10,240207 10", dates(repeating(jan10, rule(RepeatRule.WEEKLY, 2, null)),
            date(2024, 1, 15, 0, 0), date(2024, 2, 10, 0, 0)));
        // A window with no start still gives the later dates.
        assertEquals("240110 10,250110 10,260110 10",
            dates(repeating(jan10, rule(RepeatRule.YEARLY, 1, null)), null, date(2026, 6, 1, 0, 0)));
        // The first and the last weekday of each month, after a Sunday start.
        RepeatRule ends = rule(RepeatRule.MONTHLY, 1, null, RepeatRule.MONDAY, RepeatRule.TUESDAY,
            RepeatRule.WEDNESDAY, RepeatRule.THURSDAY, RepeatRule.FRIDAY);
        ends.addSetPos(1);
        ends.addSetPos(-1);
        assertEquals("231231 10,240101 10,240131 10,240201 10,240229 10", dates(repeating(
            date(2023, 12, 31, 10, 0), ends), date(2023, 12, 1, 0, 0), date(2024, 3, 1, 0, 0)));
    }
}
