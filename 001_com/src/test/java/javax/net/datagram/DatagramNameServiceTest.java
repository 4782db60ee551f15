/*
 * Looks up a contact's datagram addresses by formatted name. Before each test one contact card
 * with phone numbers and X-DATAGRAM-UDP fields is stored in the default contact database, and
 * after each test it is deleted again. The test then checks which addresses are built from the
 * card for the sms and udp services, in what order, and that an unknown name gives null from both
 * lookup methods.
 */
package javax.net.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactDatabase;
import javax.pim.database.AggregateField;
import javax.pim.database.DatabaseException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Name lookup through DatagramNameService, on a contact in the stand-in address book.
 */
public class DatagramNameServiceTest
{
    /**
     * The stored contact, kept so that deleteContact removes exactly the item that addContact
     * added.
     */
    private Item iContact;

    /**
     * Adds one TYPE parameter for each type given, in the order given; with no types the field has
     * no TYPE parameter at all.
     */
    private static ItemField typed(String aName, String aValue, String... aTypes)
    {
        ItemField field = new ItemField(aName, aValue);
        for (String type : aTypes)
        {
            field.addParameter(new Parameter("TYPE", type));
        }
        return field;
    }

    @Before
    public void addContact() throws DatabaseException
    {
        ContactCard card = new ContactCard();
        card.setFormattedName("Ann Smithson");
        AggregateField name = new AggregateField("N");
        // The five N parts run family name, given name, an empty part, prefix, empty part.
        for (String part : new String[] { "Smithson", "Ann", "", "Dr", "" })
        {
            name.addField(new ItemField("N", part));
        }
        card.addField(name);
        card.addField(typed("TEL", "+44 (0) 20-7946 0001", "CELL"));
        // The WORK number never appears in the expected sms results, so only CELL numbers feed the
        // sms service.
        card.addField(typed("TEL", "+44 20 7946 0009", "WORK"));
        // PREF puts this number first: lookup gives it alone and lookupAll lists it ahead of the
        // other CELL number, although it was added last.
        card.addField(typed("TEL", "+44 20 7946 0002", "PREF", "CELL"));
        // An address with an unknown scheme, which the udp results leave out.
        card.addField(typed("X-DATAGRAM-UDP", "foo://bar"));
        card.addField(typed("X-DATAGRAM-UDP", "udp://127.0.0.1:9000"));
        card.addField(typed("X-DATAGRAM-UDP", "udp://127.0.0.1:9001", "PREF"));
        // The database is closed right after adding, so the lookups open it on their own.
        ContactDatabase book = ContactDatabase.openDatabase();
        iContact = book.addItem(card);
        book.close();
    }

    @After
    public void deleteContact() throws DatabaseException
    {
        ContactDatabase book = ContactDatabase.openDatabase();
        book.deleteItem(iContact);
        book.close();
    }

    @Test
    public void contactNameGivesItsAddresses() throws Exception
    {
        assertEquals("sms://+442079460002", DatagramNameService.lookup("Ann Smithson", "sms").toString());
        assertEquals("[sms://+442079460002, sms://+442079460001]",
            Arrays.toString(DatagramNameService.lookupAll("Ann Smithson", "sms")));
        assertEquals("[udp://127.0.0.1:9001, udp://127.0.0.1:9000]",
            Arrays.toString(DatagramNameService.lookupAll("Ann Smithson", "udp")));
        // An unknown name gives null from both methods, not an exception or an empty array.
        assertNull(DatagramNameService.lookup("Nobody Known", "sms"));
        assertNull(DatagramNameService.lookupAll("Nobody Known", "udp"));
    }
}
