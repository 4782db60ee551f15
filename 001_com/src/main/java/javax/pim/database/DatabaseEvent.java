package javax.pim.database;

import java.util.EventObject;

/** The class defining a database event

    @see DatabaseListener 
*/
public class DatabaseEvent extends EventObject {
    /** Identifies an item deletion. */
    public static final int DATABASE_ITEM_DELETED = 0;

    /** Identifies an item addition. */
    public static final int DATABASE_ITEM_ADDED = 1;

    /** Identifies an item update. */
    public static final int DATABASE_ITEM_UPDATED = 2;

    /** Identifies the database closed (closing). */
    public static final int DATABASE_CLOSED = 3;
    
    /** Identifies an item that participated in an event */
    private Item iItem;

    /** Identifies the type of an event */
    private int iType;
    
    /** This default constructor accepts a database and event type, creating
        an event of a given type without strict reference to an item involved.

        @param database Identifies a database which caused the event
        @param type Type of an event
        @see DatabaseEvent(Database, int, Item)
     */
    public DatabaseEvent(Database database, int type) {
        // The database becomes the event source returned by getSource(); EventObject throws
        // IllegalArgumentException for a null source.
        super(database);        
        // This form carries no item, so getItem() returns null, as it does for DATABASE_CLOSED
        // events.
        iItem = null;
        iType = type;
    }

    /** This constructor accepts a database, item involved and type in order to
        initialize all class attributes. Attributes are initiated either with
        valid reference or a <code>null</code> reference.

        @param database Identifies a database which caused the event
        @param type Type of an event
        @param item Identifies the item affected
     */
    public DatabaseEvent(Database database, int type, Item item) {
        super(database);
        // The type is not validated; an unknown value is stored and later ignored by dispatch.
        iType = type;
        iItem = item;
    }

    /** Gets the event type identification.
        @return Valid identification of the event type
    */
    public int getType() {
        return iType;
    }

    /** Gets the item that raised the event.
        @return The item related to the event
    */
    public Item getItem() {
        return iItem;
    }

    /** Dispatch the event to the supplied database listener.
        @param listener The database listener to dispatch to
    */
    public void dispatch(DatabaseListener listener) {
        // Routes each type constant (0 to 3) to the matching listener callback.
        switch (iType) {
            case DATABASE_ITEM_ADDED:
                listener.databaseItemAdded(this);
                break;

            case DATABASE_ITEM_UPDATED:
                listener.databaseItemUpdated(this);
                break;

            case DATABASE_ITEM_DELETED:
                listener.databaseItemDeleted(this);
                break;

            case DATABASE_CLOSED:
                listener.databaseClosed(this);
                break;
            // An unknown type calls no listener method and throws nothing.
            default:
                // non-fatal fall through
        }
    }
}
