/*
 * Checks that UserProfile keeps a single current-user card: there is none at first, each
 * setCurrentUser replaces it, and setCurrentUser(null) removes it. forgetOwner clears
 * EpocContactDatabase after each test, so the next test starts with no owner card.
 */
package javax.pim.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.pim.addressbook.ContactCard;
import javax.pim.database.ItemField;
import javax.pim.database.Parameter;

import org.junit.After;
import org.junit.Test;

import epoc.EpocContactDatabase;

/**
 * The owner's card through UserProfile, kept as the own card of the stand-in contacts engine.
 */
public class UserProfileTest
{
    @After
    public void forgetOwner()
    {
        EpocContactDatabase.clear();
    }

    private static ContactCard owner(String aName)
    {
        ContactCard card = new ContactCard();
        card.setFormattedName(aName);
        ItemField tel = new ItemField("TEL", "+358401111111");
        tel.addParameter(new Parameter("TYPE", "CELL"));
        card.addField(tel);
        card.addField(new ItemField("X-DATAGRAM-UDP", "10.0.0.9:5000"));
        return card;
    }

    private static String text(ContactCard aCard)
    {
        // Reads the name, the first CELL phone number and the X-DATAGRAM-UDP value into one
        // string, so a single comparison checks all three fields.
        return aCard.getName() + " " + aCard.getPhoneNumbers("CELL")[0] + " "
            + aCard.getField("X-DATAGRAM-UDP").getString();
    }

    @Test
    public void currentUserIsTheOwnCard()
    {
        assertNull(UserProfile.getCurrentUser());
        UserProfile.setCurrentUser(owner("Olli Owner"));
        assertEquals("Olli Owner +358401111111 10.0.0.9:5000", text(UserProfile.getCurrentUser()));
        // The second card replaces the first instead of being added beside it.
        UserProfile.setCurrentUser(owner("Nina New"));
        assertEquals("Nina New +358401111111 10.0.0.9:5000", text(UserProfile.getCurrentUser()));
        UserProfile.setCurrentUser(null);
        assertNull(UserProfile.getCurrentUser());
    }
}
