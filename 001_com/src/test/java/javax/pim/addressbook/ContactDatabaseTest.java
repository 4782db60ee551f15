/*
 * Tests the default phone book: listing and creating databases, closing, adding, reading back,
 * updating, deleting, searching, groups, templates, listener events and field comparison. Each
 * test clears the contact store before opening the database and again after closing it, so no test
 * sees another's items. The static helpers build cards and fields and turn items into sorted text
 * lines, so a card before adding and the item read back can be compared without the
 * database-assigned UID; ContactDatabaseSimTest uses them too.
 */
package javax.pim.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.pim.database.AggregateField;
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

import epoc.EpocContactDatabase;

/**
 * The phone book through ContactDatabase.openDatabase(), on the stand-in contacts engine.
 */
public class ContactDatabaseTest
{
    /**
     * A fixed birthday in milliseconds since the epoch, used both to store BDAY and to search by
     * it.
     */
    static final Date BDAY = new Date(327_400_123_456L);

    /**
     * The phone book opened for the current test; a test may close it itself, which closePhoneBook
     * allows for.
     */
    private ContactDatabase iDb;

    @Before
    public void openPhoneBook() throws DatabaseException
    {
        EpocContactDatabase.clear();
        iDb = ContactDatabase.openDatabase();
    }

    @After
    public void closePhoneBook()
    {
        try
        {
            // A test may already have closed the database, in which case a second close throws
            // DatabaseException and it is ignored here.
            iDb.close();
        }
        catch (DatabaseException e)
        {
            // closed by the test
        }
        EpocContactDatabase.clear();
    }

    /** A field with TYPE parameters. */
    static ItemField typed(ItemField aField, String... aTypes)
    {
        for (String type : aTypes)
        {
            aField.addParameter(new Parameter(ContactDatabase.TYPE, type));
        }
        return aField;
    }

    /**
     * Each part becomes a sub-field carrying the aggregate's own name; an empty string keeps an
     * empty part in its position.
     */
    static AggregateField aggregate(String aName, String... aParts)
    {
        AggregateField field = new AggregateField(aName);
        for (String part : aParts)
        {
            field.addField(new ItemField(aName, part));
        }
        return field;
    }

    /**
     * Sets the formatted name first, then adds the fields in the order given; with no fields the
     * card holds only FN.
     */
    static ContactCard card(String aName, ItemField... aFields)
    {
        ContactCard card = new ContactCard();
        card.setFormattedName(aName);
        for (ItemField field : aFields)
        {
            card.addField(field);
        }
        return card;
    }

    /** The fields of an item but its UID, as sorted "NAME=value[TYPES]" lines. */
    static List<String> text(Item aItem)
    {
        List<String> lines = new ArrayList<String>();
        for (ItemField field : aItem.getFields())
        {
            if (!field.getFieldName().equals(ContactDatabase.UID)) lines.add(text(field));
        }
        Collections.sort(lines);
        return lines;
    }

    /**
     * An aggregate prints its parts joined by ';', a date its milliseconds, an int its number, and
     * anything else its string; TYPE values follow in brackets. For example, an ADR with parts "",
     * "", "Dock 5", "Turku", "", "", "" and type WORK gives "ADR=;;Dock 5;Turku;;;[WORK]".
     */
    private static String text(ItemField aField)
    {
        StringBuilder text = new StringBuilder(aField.getFieldName()).append('=');
        switch (aField.getValueType())
        {
        case ItemField.AGGREGATE:
            AggregateField aggregate = (AggregateField) aField;
            for (int i = 0; i < aggregate.size(); i++)
            {
                text.append(i == 0 ? "" : ";").append(aggregate.getField(i).getString());
            }
            break;
        case ItemField.DATE:
            text.append(aField.getDate().getTime());
            break;
        case ItemField.INT:
            text.append(aField.getInt());
            break;
        default:
            text.append(aField.getString());
        }
        String[] types = aField.getParameterValues(ContactDatabase.TYPE);
        // A field without a TYPE parameter gives null here, and then no bracketed part is added.
        return text.append(types == null ? "" : Arrays.toString(types)).toString();
    }

    /**
     * Drains the iterator into a list; it can't be read again afterwards.
     */
    static List<Item> all(Iterator aItems)
    {
        List<Item> items = new ArrayList<Item>();
        while (aItems.hasNext())
        {
            items.add((Item) aItems.next());
        }
        return items;
    }

    static List<String> names(Iterator aItems)
    {
        List<String> names = new ArrayList<String>();
        for (Item item : all(aItems))
        {
            // The cast means this helper is only for iterators of cards, not of groups or
            // templates.
            names.add(((ContactCard) item).getName());
        }
        return names;
    }

    /**
     * A sample card with one field of each kind the phone book supports: the N and ADR aggregates,
     * typed TEL and EMAIL, ORG, a BDAY date, NOTE and an X-DATAGRAM-UDP field.
     */
    static ContactCard annSmith()
    {
        return card("Ann Smith",
            aggregate("N", "Smith", "Ann", "", "", ""),
            typed(new ItemField("TEL", "+358401234567"), "CELL", "PREF"),
            typed(new ItemField("TEL", "+35891234"), "FAX", "WORK"),
            typed(new ItemField("EMAIL", "ann@ex.com"), "INTERNET"),
            typed(aggregate("ADR", "", "", "Main St 1", "Helsinki", "", "00100", "Finland"), "HOME"),
            aggregate("ORG", "Acme", "R&D"),
            new ItemField("BDAY", BDAY),
            new ItemField("NOTE", "met at the fair"),
            new ItemField("X-DATAGRAM-UDP", "10.0.0.7:5000"));
    }

    /**
     * Passes only when addItem throws exactly aType, no subclass, with exactly aMessage as its
     * message.
     */
    private void expectRefused(Class<? extends Exception> aType, String aMessage, ContactCard aCard)
    {
        try
        {
            iDb.addItem(aCard);
            fail("added " + text(aCard));
        }
        catch (Exception e)
        {
            assertEquals(aType, e.getClass());
            assertEquals(aMessage, e.getMessage());
        }
    }

    @Test
    public void listsContactsAndSimOnly() throws DatabaseException
    {
        Iterator names = ContactDatabase.getDatabaseNames();
        // The database names come in a fixed order, "Contacts" then "SIM", and next past the end
        // throws NoSuchElementException.
        assertEquals("Contacts", names.next());
        assertEquals("SIM", names.next());
        assertFalse(names.hasNext());
        try
        {
            names.next();
            fail();
        }
        catch (NoSuchElementException e)
        {
            // expected
        }
        // No new database can be created, and the SIM database can't be deleted.
        try
        {
            ContactDatabase.createDatabase("Work");
            fail();
        }
        catch (DatabaseException e)
        {
            // expected
        }
        try
        {
            ContactDatabase.deleteDatabase("SIM");
            fail();
        }
        catch (DatabaseException e)
        {
            // expected
        }
        // Every permission check of this manager passes, so the SecurityException expected from
        // setFactory(null) must come from a check of its own; the finally block removes the
        // manager again so later tests run without one.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission aPermission)
            {
                // only javaphone.security refuses
            }
        });
        try
        {
            ContactDatabase.setFactory(null);
            fail();
        }
        catch (SecurityException e)
        {
            // expected
        }
        finally
        {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void closedPhoneBookRefusesCalls() throws DatabaseException
    {
        assertTrue(all(iDb.items()).isEmpty());
        iDb.close();
        try
        {
            // A closed database refuses items() with the message "Database closed", and a second
            // close is refused too.
            iDb.items();
            fail();
        }
        catch (DatabaseException e)
        {
            assertEquals("Database closed", e.getMessage());
        }
        try
        {
            iDb.close();
            fail();
        }
        catch (DatabaseException e)
        {
            // expected
        }
    }

    @Test
    public void addedCardReadsBackTheSame() throws DatabaseException
    {
        ContactCard ann = annSmith();
        ContactCard added = (ContactCard) iDb.addItem(ann);
        assertEquals(text(ann), text(added));
        // The stored copy gains a UID holding a byte array, which text leaves out.
        assertNotNull(added.getField("UID").getByteArray());
        assertEquals("Ann Smith", added.getName());
        assertArrayEquals(new String[] { "+358401234567" }, added.getPhoneNumbers("CELL"));
        // getPreferredPhoneNumbers keeps only the CELL numbers that also have PREF.
        assertArrayEquals(new String[] { "+358401234567" }, added.getPreferredPhoneNumbers("CELL"));
        assertArrayEquals(new String[] { "+35891234" }, added.getPhoneNumbers("FAX"));
        // getOrganization joins the ORG parts with a space.
        assertEquals("Acme R&D", added.getOrganization());
        assertEquals(BDAY, added.getField("BDAY").getDate());
        // TYPE names read from text are other String instances than the constant.
        ItemField pref = new ItemField("TEL", "+358501");
        pref.addParameter(new Parameter("TYPE=CELL".split("=")[0], "CELL"));
        pref.addParameter(new Parameter("TYPE=PREF".split("=")[0], "PREF"));
        ItemField cell = new ItemField("TEL", "+358502");
        cell.addParameter(new Parameter("TYPE=CELL".split("=")[0], "CELL"));
        ContactCard al = card("Al", pref, cell);
        assertArrayEquals(new String[] { "+358501", "+358502" }, al.getPhoneNumbers("CELL"));
        assertArrayEquals(new String[] { "+358501" }, al.getPreferredPhoneNumbers("CELL"));

        List<Item> items = all(iDb.items());
        assertEquals(1, items.size());
        assertEquals(text(ann), text(items.get(0)));
        // The item read back is another object, yet isSameItem tells that it is the same stored
        // item.
        assertTrue(added.isSameItem(items.get(0)));
        assertEquals(text(ann), text(all(iDb.cardItems()).get(0)));
    }

    @Test
    public void cardsWithUnsupportedContentAreRefused()
    {
        // A recognised but unsupported type such as PCS gives UnsupportedOperationException, an
        // unknown type such as FOO gives IllegalArgumentException, and in both cases the message
        // is the offending value.
        expectRefused(UnsupportedOperationException.class, "PCS",
            card("Al", typed(new ItemField("TEL", "1"), "PREF", "PCS")));
        expectRefused(IllegalArgumentException.class, "FOO",
            card("Al", typed(new ItemField("TEL", "1"), "CELL", "FOO")));
        expectRefused(UnsupportedOperationException.class, "NICKNAME",
            card("Al", new ItemField("NICKNAME", "Al")));
        // A card with no fields at all, not even FN, is refused with a DatabaseException.
        expectRefused(DatabaseException.class, "Database item has no fields", new ContactCard());
    }

    @Test
    public void addressesKeepTheirOwnParts() throws DatabaseException
    {
        ContactCard card = card("Ann", typed(aggregate("ADR", "", "", "Main St 1", "Helsinki", "", "", ""), "HOME"),
            typed(aggregate("ADR", "", "", "Dock 5", "Turku", "", "", ""), "WORK"),
            typed(aggregate("ADR", "", "", "Lake Rd", "Espoo", "", "", ""), "HOME"));
        // The parts of the second HOME address join the first one, not the WORK one.
        ItemField[] addresses = iDb.addItem(card).getFields("ADR");
        // The WORK address, second in the result, keeps its own parts.
        assertEquals("ADR=;;Dock 5;Turku;;;[WORK]", text(addresses[1]));
        // Aggregates compare part by part, so two ADR fields that differ only in their second part
        // are not equal.
        assertFalse(aggregate("ADR", "Espoo", "Turku").equals(aggregate("ADR", "Espoo", "Espoo")));
    }

    @Test
    public void updateShowsAndStaleCopyIsRefused() throws DatabaseException
    {
        iDb.addItem(annSmith());
        // Two separate copies of the same stored card, read before either is changed.
        ContactCard first = (ContactCard) iDb.items().next();
        ContactCard second = (ContactCard) iDb.items().next();
        first.getField("NOTE").setString("moved");
        iDb.updateItem(first);
        assertEquals("moved", ((Item) iDb.items().next()).getField("NOTE").getString());

        second.getField("NOTE").setString("stale");
        try
        {
            // The second copy was read before the first update, so it is stale and its update is
            // refused, leaving the stored NOTE as "moved".
            iDb.updateItem(second);
            fail();
        }
        catch (DatabaseUpdateException e)
        {
            // expected
        }
        assertEquals("moved", ((Item) iDb.items().next()).getField("NOTE").getString());
    }

    @Test
    public void deletedCardIsGone() throws DatabaseException
    {
        Item ann = iDb.addItem(annSmith());
        iDb.addItem(card("Bob"));
        iDb.deleteItem(ann);
        assertEquals(Collections.singletonList("Bob"), names(iDb.items()));
        try
        {
            // Deleting an item that is already gone throws DatabaseException.
            iDb.deleteItem(ann);
            fail();
        }
        catch (DatabaseException e)
        {
            // expected
        }
    }

    @Test
    public void findsByTextFieldAndDate() throws DatabaseException
    {
        iDb.addItem(annSmith());
        iDb.addItem(card("Bob Mitchell", new ItemField("NOTE", "no phone")));
        // A FN search matches regardless of case at the start of a word: "smi" and "MIT" each find
        // a card, while "ith", from the middle of a word, finds none.
        assertEquals(Collections.singletonList("Ann Smith"), names(iDb.items("FN", "smi")));
        assertEquals(Collections.singletonList("Bob Mitchell"), names(iDb.items("FN", "MIT")));
        assertTrue(names(iDb.items("FN", "ith")).isEmpty());
        // Text searches also look inside aggregate parts, such as the given name in N and the city
        // in ADR.
        assertEquals(Collections.singletonList("Ann Smith"), names(iDb.items("N", "ann")));
        assertEquals(Collections.singletonList("Ann Smith"), names(iDb.items("ADR", "hel")));
        // A search by field name alone finds every card that has that field; the second card has
        // no TEL.
        assertEquals(Collections.singletonList("Ann Smith"), names(iDb.items("TEL")));
        // A date search matches the exact date, and one day later, 86 400 000 ms, matches nothing.
        assertEquals(Collections.singletonList("Ann Smith"), names(iDb.items("BDAY", BDAY)));
        assertTrue(names(iDb.items("BDAY", new Date(BDAY.getTime() + 86_400_000L))).isEmpty());
        // Searching an unsupported field gives an empty result rather than an exception.
        assertTrue(names(iDb.items("NICKNAME", "Ann")).isEmpty());
    }

    @Test
    public void groupsKeepTheirMembers() throws DatabaseException
    {
        ContactCard ann = (ContactCard) iDb.addItem(annSmith());
        ContactGroup friends = new ContactGroup();
        friends.setFormattedName("Friends");
        // A group may hold a stored card and a card never added to the database.
        friends.addContact(ann);
        friends.addContact(card("Bob"));
        iDb.addItem(friends);

        ContactGroup group = (ContactGroup) iDb.groupItems().next();
        assertEquals("Friends", group.getName());
        assertEquals(2, group.contactCount());
        List<String> members = new ArrayList<String>();
        for (ContactCard member : group.getContacts())
        {
            members.add(member.getName());
        }
        // Members come back in the order they were added.
        assertEquals(List.of("Ann Smith", "Bob"), members);
        // A card learns of its group through getGroups once the group is stored.
        assertEquals("Friends", ann.getGroups()[0].getName());

        group.removeContact(ann);
        group.setFormattedName("Pals");
        // The update stores both the removal and the new name, and the removed card no longer
        // lists the group.
        iDb.updateItem(group);
        group = (ContactGroup) iDb.groupItems().next();
        assertEquals("Pals", group.getName());
        assertEquals("Bob", group.getContacts()[0].getName());
        assertEquals(1, group.contactCount());
        assertEquals(0, ann.getGroups().length);

        // Read before the delete and never asked for its members, for the checks after close.
        ContactGroup unread = (ContactGroup) iDb.groupItems().next();
        iDb.deleteItem(group);
        assertTrue(all(iDb.groupItems()).isEmpty());
        // Deleting a group leaves its member cards in the database.
        assertEquals(List.of("Ann Smith", "Bob"), names(iDb.cardItems()));

        // Once the database is closed, the stored members can't be read.
        iDb.close();
        assertEquals(0, unread.contactCount());
        // Members added in memory after close are still kept and counted.
        unread.addContact(ann);
        assertEquals(ann, unread.getContacts()[0]);
        unread.removeContact(ann);
        assertEquals(0, unread.contactCount());
    }

    @Test
    public void templatesAreKeptApart() throws DatabaseException
    {
        ContactTemplate business = new ContactTemplate();
        business.setFormattedName("Business");
        business.addField(typed(new ItemField("TEL", ""), "WORK"));
        business.addField(new ItemField("EMAIL", ""));
        Item added = iDb.addItem(business);
        // A stored template comes back as a ContactTemplate, and template items are not listed
        // among cards.
        assertTrue(added instanceof ContactTemplate);
        assertEquals(text(business), text(added));
        assertTrue(all(iDb.cardItems()).isEmpty());

        ContactTemplate template = (ContactTemplate) iDb.templateItems().next();
        template.setFormattedName("Office");
        iDb.updateItem(template);
        assertEquals(Collections.singletonList("Office"), names(iDb.templateItems()));

        iDb.deleteItem(template);
        assertTrue(all(iDb.templateItems()).isEmpty());
    }

    @Test
    public void listenersHearOfChanges() throws DatabaseException, InterruptedException
    {
        final BlockingQueue<DatabaseEvent> events = new LinkedBlockingQueue<DatabaseEvent>();
        // Each kind of event goes into the same queue, so the test sees them in the order they
        // were delivered.
        iDb.addDatabaseListener(new DatabaseListener()
        {
            public void databaseClosed(DatabaseEvent aEvent)
            {
                events.add(aEvent);
            }

            public void databaseItemDeleted(DatabaseEvent aEvent)
            {
                events.add(aEvent);
            }

            public void databaseItemAdded(DatabaseEvent aEvent)
            {
                events.add(aEvent);
            }

            public void databaseItemUpdated(DatabaseEvent aEvent)
            {
                events.add(aEvent);
            }
        });
        ContactCard ann = (ContactCard) iDb.addItem(annSmith());
        // Polling with a 5 s timeout lets events be delivered on another thread.
        DatabaseEvent event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(DatabaseEvent.DATABASE_ITEM_ADDED, event.getType());
        assertEquals(text(ann), text(event.getItem()));
        ann.getField("NOTE").setString("moved");
        iDb.updateItem(ann);
        event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(DatabaseEvent.DATABASE_ITEM_UPDATED, event.getType());
        assertEquals("moved", event.getItem().getField("NOTE").getString());
        iDb.deleteItem(ann);
        event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(DatabaseEvent.DATABASE_ITEM_DELETED, event.getType());
        // The deleted event's item is the same stored item as the card that was deleted.
        assertTrue(ann.isSameItem(event.getItem()));
        iDb.close();
        // Closing sends a closed event, and the 200 ms poll after it checks that nothing else
        // follows.
        assertEquals(DatabaseEvent.DATABASE_CLOSED, events.poll(5, TimeUnit.SECONDS).getType());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void fieldsCompareByValue()
    {
        // Comparing Integer.MAX_VALUE with -1 must give a positive result; comparing by
        // subtraction would overflow, as MAX_VALUE - (-1) wraps to a negative number.
        assertTrue(new ItemField("X", Integer.MAX_VALUE).compareTo(new ItemField("X", -1)) > 0);
        assertTrue(new ItemField("X", "a").compareTo(new ItemField("X", "b")) < 0);
        assertTrue(new ItemField("X", 1.0).compareTo(new ItemField("X", 2.0)) < 0);
        assertTrue(new ItemField("X", false).compareTo(new ItemField("X", true)) < 0);
        assertTrue(new ItemField("BDAY", BDAY).compareTo(new ItemField("BDAY", new Date())) < 0);
        // Fields holding different cards are not equal.
        assertFalse(new ItemField("X", card("Al")).equals(new ItemField("X", card("Bo"))));
    }

    @Test
    public void phoneBookSupportsItsFields()
    {
        for (String name : new String[] { "FN", "N", "ADR", "TEL", "EMAIL", "BDAY", "ORG", "NOTE", "UID" })
        {
            assertTrue(name, iDb.isSupported(name));
        }
        assertFalse(iDb.isSupported("NICKNAME"));
        assertFalse(iDb.isSupported("SIMSLOT"));
        // A null field name gives false rather than an exception.
        assertFalse(iDb.isSupported(null));
    }
}
