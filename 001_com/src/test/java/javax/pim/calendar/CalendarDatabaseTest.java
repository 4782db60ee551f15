/*
 * Runs calendar jobs end to end: open gets the default calendar before each test, the test works
 * through addItem, the item queries, updateItem, deleteItem and listeners, and empty then removes
 * every item through a new handle and closes the test's own handle. The static date and entry
 * helpers build the fixtures and are also imported by the repeat tests in this package. summaries
 * turns an iterator into one space-separated string of SUMMARY values, so order and filtering are
 * checked with a single comparison. Failures are checked through the DatabaseException message,
 * which carries a numeric code such as -1 or -11.
 */
package javax.pim.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.pim.database.DatabaseEvent;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseListener;
import javax.pim.database.DatabaseUpdateException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;
import javax.pim.database.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calendar jobs through CalendarDatabase's static entry points, on the stand-in agenda engine.
 */
public class CalendarDatabaseTest
{
    /** Collects the events a listener is given, by type name. */
    private static class Recorder implements DatabaseListener
    {
        /**
         * A blocking queue lets next wait for events that come after the call that caused them,
         * and it keeps them in the order they were added.
         */
        final BlockingQueue<String> iEvents = new LinkedBlockingQueue<String>();

        public void databaseClosed(DatabaseEvent aEvent)
        {
            iEvents.add("closed");
        }

        public void databaseItemDeleted(DatabaseEvent aEvent)
        {
            iEvents.add("deleted");
        }

        public void databaseItemAdded(DatabaseEvent aEvent)
        {
            iEvents.add("added");
        }

        public void databaseItemUpdated(DatabaseEvent aEvent)
        {
            iEvents.add("updated");
        }

        /**
         * Waits at most five seconds and returns null on timeout, so a missing event shows up as
         * "null" in the joined string instead of hanging the test.
         */
        String next() throws InterruptedException
        {
            return iEvents.poll(5, TimeUnit.SECONDS);
        }
    }

    private CalendarDatabase iDb;

    /**
     * Months here run from 1 to 12 and are shifted to GregorianCalendar's zero-based month, in the
     * default time zone; date(2024, 3, 4, 10, 0) is 4 March 2024 10:00 local time, with seconds
     * and milliseconds at zero.
     */
    static Date date(int aYear, int aMonth, int aDay, int aHour, int aMinute)
    {
        return new GregorianCalendar(aYear, aMonth - 1, aDay, aHour, aMinute).getTime();
    }

    /**
     * Gives an appointment with only a SUMMARY field and a start date; tests add any other fields
     * on top of it.
     */
    static CalendarEntry entry(String aSummary, Date aStart)
    {
        CalendarEntry entry = new CalendarEntry();
        entry.addField(new ItemField("SUMMARY", aSummary));
        entry.setStartDate(aStart);
        return entry;
    }

    /** The summaries of the items an iterator gives, in order. */
    private static String summaries(Iterator aItems)
    {
        StringBuilder summaries = new StringBuilder();
        while (aItems.hasNext())
        {
            summaries.append(' ').append(((Item) aItems.next()).getField("SUMMARY").getString());
        }
        // trim removes the leading space put before the first summary; an empty iterator gives an
        // empty string.
        return summaries.toString().trim();
    }

    @Before
    public void open() throws DatabaseException
    {
        iDb = CalendarDatabase.openDatabase();
    }

    @After
    public void empty() throws DatabaseException
    {
        // A separate handle is used because some tests have already closed iDb; removing through
        // the iterator empties the default calendar, so the next test starts with no items.
        CalendarDatabase db = CalendarDatabase.openDatabase();
        for (Iterator items = db.items(); items.hasNext();)
        {
            items.next();
            items.remove();
        }
        db.close();
        try
        {
            // Closing iDb fails when the test has already closed it, and that failure is ignored.
            iDb.close();
        }
        catch (DatabaseException e)
        {
            // Closed by the test.
        }
    }

    @Test
    public void opensTheDefaultCalendar() throws DatabaseException
    {
        assertNotNull(iDb);
        assertFalse(iDb.items().hasNext());
    }

    @Test
    public void createsOpensAndDeletesANamedCalendar() throws DatabaseException
    {
        String name = "C:\\System\\Data\\Trips";
        CalendarDatabase db = CalendarDatabase.createDatabase(name);
        try
        {
            // Creating a name that already exists must fail with code -11, and deleting must be
            // refused while db is still open.
            CalendarDatabase.createDatabase(name);
            fail();
        }
        catch (DatabaseException e)
        {
            assertEquals("-11", e.getMessage());
        }
        try
        {
            CalendarDatabase.deleteDatabase(name);
            fail();
        }
        catch (DatabaseException e)
        {
            // Still open.
        }
        db.close();
        // Once closed, the calendar can be opened and closed again and then deleted; after that,
        // opening the name fails with code -1.
        CalendarDatabase.openDatabase(name).close();
        CalendarDatabase.deleteDatabase(name);
        try
        {
            CalendarDatabase.openDatabase(name);
            fail();
        }
        catch (DatabaseException e)
        {
            assertEquals("-1", e.getMessage());
        }
    }

    @Test
    public void addsAnAppointmentAndReadsItBack() throws DatabaseException
    {
        CalendarEntry entry = entry("Review", date(2024, 3, 4, 10, 0));
        entry.setEndDate(date(2024, 3, 4, 11, 30));
        entry.setDescription("Quarterly review");
        entry.addField(new ItemField("LOCATION", "Room 2"));
        entry.addField(new ItemField("CLASS", "PRIVATE"));
        entry.addField(new ItemField("CATEGORIES", "Work"));
        entry.addField(new ItemField("CATEGORIES", "Planning"));
        ItemField attendee = new ItemField("ATTENDEE", "ann@example.com");
        attendee.addParameter(new Parameter("ROLE", "CHAIR"));
        attendee.addParameter(new Parameter("PARTSTAT", "ACCEPTED"));
        attendee.addParameter(new Parameter("RSVP", "TRUE"));
        entry.addField(attendee);
        // Rounds the current time down to a whole second, so a CREATED or LAST-MODIFIED stamp kept
        // only to the second still counts as no earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;

        Item added = iDb.addItem(entry);
        CalendarDatabase again = CalendarDatabase.openDatabase();
        Iterator items = again.items();
        // Checks both the item returned by addItem and the one read back through a second handle,
        // so both must carry the same fields.
        for (Item item : new Item[] { added, (Item) items.next() })
        {
            assertTrue(item instanceof CalendarEntry);
            // The two extra fields match the CREATED and LAST-MODIFIED stamps checked below; every
            // field set on entry, including both CATEGORIES values and the ATTENDEE parameters,
            // must still be present.
            assertEquals(entry.size() + 2, item.size());
            assertTrue(Arrays.asList(item.getFields()).containsAll(Arrays.asList(entry.getFields())));
            for (String stamp : new String[] { "CREATED", "LAST-MODIFIED" })
            {
                long time = item.getField(stamp).getDate().getTime();
                assertTrue(stamp, time >= before && time <= System.currentTimeMillis());
            }
        }
        assertFalse(items.hasNext());
        again.close();
    }

    @Test
    public void addsAToDoAndReadsItBack() throws DatabaseException
    {
        CalendarToDo todo = new CalendarToDo();
        todo.setDescription("Send the report");
        todo.setPriority(3);
        todo.setDueDate(date(2024, 3, 8, 17, 0));

        iDb.addItem(todo);
        CalendarToDo read = (CalendarToDo) iDb.toDoItems().next();
        assertEquals("Send the report", read.getDescription());
        assertEquals(3, read.getPriority());
        assertEquals(date(2024, 3, 8, 17, 0), read.getDueDate());
    }

    @Test
    public void findsItemsByQuery() throws DatabaseException
    {
        CalendarEntry a = entry("a", date(2024, 3, 4, 10, 0));
        a.addField(new ItemField("CATEGORIES", "Work"));
        iDb.addItem(a);
        CalendarEntry b = entry("b", date(2024, 3, 5, 9, 0));
        RepeatRule weekly = new RepeatRule();
        weekly.setFrequency(RepeatRule.WEEKLY);
        Repeat repeat = new Repeat();
        repeat.addRepeatRule(weekly);
        b.setRepeat(repeat);
        iDb.addItem(b);
        CalendarToDo t = new CalendarToDo();
        t.addField(new ItemField("SUMMARY", "t"));
        t.setPriority(2);
        t.setDueDate(date(2024, 3, 10, 12, 0));
        iDb.addItem(t);

        assertEquals("a b t", summaries(iDb.items()));
        assertEquals("a b", summaries(iDb.entryItems()));
        assertEquals("t", summaries(iDb.toDoItems()));
        // In the window from 10 to 12 March, a's single start on 4 March falls outside, b's weekly
        // repeat from 5 March falls on 12 March at 09:00, and t's due date of 10 March falls
        // inside.
        assertEquals("b t", summaries(iDb.items(date(2024, 3, 10, 0, 0), date(2024, 3, 12, 23, 0))));
        assertEquals("a", summaries(iDb.items("SUMMARY", "a")));
        // A field name alone matches items that have that field; null as the value matches items
        // without it, which are b and t here.
        assertEquals("a", summaries(iDb.items("CATEGORIES")));
        assertEquals("b t", summaries(iDb.items("CATEGORIES", null)));
        // PRIORITY is matched by its Integer value.
        assertEquals("t", summaries(iDb.items("PRIORITY", Integer.valueOf(2))));
        // A to-do with no fields is added; a's start, stored first, still matches after its read-back.
        iDb.addItem(new CalendarToDo());
        assertEquals("a", summaries(iDb.items("DTSTART", date(2024, 3, 4, 10, 0))));
    }

    @Test
    public void updatesAnItemWithOptimisticLocking() throws DatabaseException
    {
        CalendarEntry entry = entry("Lunch", date(2024, 3, 4, 12, 0));
        entry.addField(new ItemField("CATEGORIES", "Food"));
        iDb.addItem(entry);
        Item mine = (Item) iDb.items().next();
        // Two separate reads of the same item: after mine is updated, stale still holds the old
        // LAST-MODIFIED stamp, so updating stale must raise DatabaseUpdateException.
        Item stale = (Item) iDb.items().next();
        long stamp = mine.getField("LAST-MODIFIED").getDate().getTime();

        mine.getField("SUMMARY").setString("Long lunch");
        iDb.updateItem(mine);
        Item read = (Item) iDb.items().next();
        assertEquals("Long lunch", read.getField("SUMMARY").getString());
        // The update must not duplicate the unchanged CATEGORIES field.
        assertEquals(1, read.getFields("CATEGORIES").length);
        // The stamp must move strictly forward on each update.
        assertTrue(read.getField("LAST-MODIFIED").getDate().getTime() > stamp);
        try
        {
            iDb.updateItem(stale);
            fail();
        }
        catch (DatabaseUpdateException e)
        {
            // Changed since it was read.
        }
    }

    @Test
    public void deletesAnItem() throws DatabaseException
    {
        iDb.addItem(entry("a", date(2024, 3, 4, 10, 0)));
        CalendarToDo todo = new CalendarToDo();
        todo.addField(new ItemField("SUMMARY", "t"));
        iDb.addItem(todo);
        CalendarToDo other = new CalendarToDo();
        other.addField(new ItemField("SUMMARY", "u"));
        Item u = iDb.addItem(other);
        Iterator open = iDb.items();
        Iterator todos = iDb.toDoItems();

        iDb.deleteItem(u);
        assertEquals("a t", summaries(iDb.items()));
        try
        {
            open.hasNext();
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("Invalid iterator", e.getMessage());
        }
        // Its last uid is gone, so it ends after t.
        assertEquals("t", summaries(todos));
        try
        {
            // Deleting an item that is already gone fails with code -1, the same code as opening a
            // deleted calendar.
            iDb.deleteItem(u);
            fail();
        }
        catch (DatabaseException e)
        {
            assertEquals("-1", e.getMessage());
        }
    }

    @Test
    public void listenersHearChangesAndClose() throws Exception
    {
        Recorder recorder = new Recorder();
        iDb.addDatabaseListener(recorder);
        // Each change gives one event, and close gives a closed event, read back below in the
        // order they came.
        Item item = iDb.addItem(entry("a", date(2024, 3, 4, 10, 0)));
        iDb.updateItem(item);
        iDb.deleteItem(item);
        iDb.close();
        assertEquals("added updated deleted closed",
            recorder.next() + " " + recorder.next() + " " + recorder.next() + " " + recorder.next());
        try
        {
            iDb.items();
            fail();
        }
        catch (DatabaseException e)
        {
            // After close, queries fail with code 0.
            assertEquals("0", e.getMessage());
        }
        try
        {
            iDb.addItem(entry("b", date(2024, 3, 4, 10, 0)));
            fail();
        }
        catch (DatabaseException e)
        {
            // Closed.
        }
    }

    @Test
    public void supportsTheCalendarFields()
    {
        // Every listed calendar field must be supported, while GEO and a null name must not be.
        for (String field : new String[] { "ATTENDEE", "CATEGORIES", "CLASS", "CREATED", "DESCRIPTION",
            "DTEND", "DTSTART", "DUE", "LAST-MODIFIED", "LOCATION", "PRIORITY", "SUMMARY" })
        {
            assertTrue(field, iDb.isSupported(field));
        }
        assertFalse(iDb.isSupported("GEO"));
        assertFalse(iDb.isSupported(null));
    }
}
