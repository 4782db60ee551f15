/*
 * Tests the SIM phonebook opened by name: cards it can hold, the SIMSLOT field it assigns on add,
 * searches by slot and by name, updates, and what it refuses. The contact store is cleared before
 * the SIM database opens and again after it closes, so each test starts empty. The helpers card,
 * typed, text, names and all come from ContactDatabaseTest.
 */
package javax.pim.addressbook;

import static javax.pim.addressbook.ContactDatabaseTest.all;
import static javax.pim.addressbook.ContactDatabaseTest.card;
import static javax.pim.addressbook.ContactDatabaseTest.names;
import static javax.pim.addressbook.ContactDatabaseTest.text;
import static javax.pim.addressbook.ContactDatabaseTest.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseUpdateException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import epoc.EpocContactDatabase;

/**
 * The SIM phonebook through ContactDatabase.openDatabase("SIM"), on the stand-in contacts engine.
 */
public class ContactDatabaseSimTest
{
    /**
     * The open SIM database for the current test, closed by closeSim.
     */
    private ContactDatabase iSim;

    @Before
    public void openSim() throws DatabaseException
    {
        // The store is cleared before opening, so the database does not start from items left by
        // an earlier test.
        EpocContactDatabase.clear();
        iSim = ContactDatabase.openDatabase("SIM");
    }

    @After
    public void closeSim() throws DatabaseException
    {
        iSim.close();
        EpocContactDatabase.clear();
    }

    /**
     * Passes only when addItem throws UnsupportedOperationException; a DatabaseException fails
     * with its own text, and a successful add fails naming the fields added.
     */
    private void expectRefused(Item aItem)
    {
        try
        {
            iSim.addItem(aItem);
            fail("added " + text(aItem));
        }
        catch (UnsupportedOperationException e)
        {
            // expected
        }
        catch (DatabaseException e)
        {
            fail(e.toString());
        }
    }

    @Test
    public void simEntriesHoldNameNumberAndSlot() throws DatabaseException
    {
        Item joe = iSim.addItem(card("Joe", new ItemField("TEL", "0401")));
        // SIMSLOT is not on the card before adding; the database assigns it, and the expected
        // lines below are built from the slot read here.
        int slot = joe.getField("SIMSLOT").getInt();
        assertEquals(List.of("FN=Joe", "SIMSLOT=" + slot, "TEL=0401"), text(joe));
        // A slot search matches the exact int: this slot finds the entry and slot + 1 finds
        // nothing.
        assertEquals(Collections.singletonList("Joe"), names(iSim.items("SIMSLOT", Integer.valueOf(slot))));
        // The name search "jo" matches regardless of case, at the start of the name.
        assertEquals(Collections.singletonList("Joe"), names(iSim.items("FN", "jo")));
        assertTrue(all(iSim.items("SIMSLOT", Integer.valueOf(slot + 1))).isEmpty());

        joe.getField("TEL").setString("0402");
        // An update may change the number while the slot stays the same.
        iSim.updateItem(joe);
        Item read = (Item) iSim.items().next();
        assertEquals(List.of("FN=Joe", "SIMSLOT=" + slot, "TEL=0402"), text(read));

        // SIM entries are kept apart from the phone book, which stays empty.
        ContactDatabase phone = ContactDatabase.openDatabase();
        try
        {
            assertTrue(all(phone.items()).isEmpty());
        }
        finally
        {
            phone.close();
        }
    }

    @Test
    public void simRefusesWhatItCannotHold() throws DatabaseException
    {
        // The SIM refuses a TEL with a TYPE, an EMAIL, an N name, and a group; only formatted
        // name, untyped number and slot fit.
        expectRefused(card("Joe", typed(new ItemField("TEL", "0401"), "CELL")));
        expectRefused(card("Joe", new ItemField("EMAIL", "joe@ex.com")));
        expectRefused(card("Joe", ContactDatabaseTest.aggregate("N", "Joe")));
        ContactGroup group = new ContactGroup();
        group.setFormattedName("Friends");
        expectRefused(group);
        // Each refusal leaves nothing stored.
        assertTrue(all(iSim.items()).isEmpty());

        Item joe = iSim.addItem(card("Joe", new ItemField("TEL", "0401")));
        // Moving an entry to another slot through an update is refused with
        // DatabaseUpdateException.
        joe.getField("SIMSLOT").setInt(joe.getField("SIMSLOT").getInt() + 1);
        try
        {
            iSim.updateItem(joe);
            fail();
        }
        catch (DatabaseUpdateException e)
        {
            // expected
        }
        assertTrue(all(iSim.groupItems()).isEmpty());
    }

    @Test
    public void simSupportsNameNumberAndSlotOnly()
    {
        // isSupported agrees with what addItem accepts: FN, TEL and SIMSLOT, but not N or EMAIL.
        assertTrue(iSim.isSupported("FN"));
        assertTrue(iSim.isSupported("TEL"));
        assertTrue(iSim.isSupported("SIMSLOT"));
        assertFalse(iSim.isSupported("N"));
        assertFalse(iSim.isSupported("EMAIL"));
    }
}
