package javax.pim.addressbook;

/**
 * A contact card that serves as a template for new cards. A template is kept apart from
 * the ordinary cards of a database and is never a member of a group.
 */
public class ContactTemplate extends ContactCard {
}
