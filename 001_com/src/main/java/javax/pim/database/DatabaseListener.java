package javax.pim.database;

import java.util.EventListener;

/** 
 * Interface which enables its implementation classes to listen for changes
 * of content of a database. All changes made to a database through a
 * DatabaseListener, are to be propagated with its calls. There can be
 * multiple DatabaseListener objects listening to different types of changes
 * on a single database.

 * @see        DatabaseEvent
 */
public interface DatabaseListener extends EventListener {
    /** Sent when a database is closed.
        @param event a database event embedding the appropriate information about an accident
    */
    void databaseClosed(DatabaseEvent event);
    
    /** Sent when an item is deleted from a database.
        @param event a database event embedding the appropriate information about a system major event
    */
    void databaseItemDeleted(DatabaseEvent event);
    
    /** Sent when an item is added to a database.
        @param event a database event embedding the appropriate information about a system acknowledge
    */
    void databaseItemAdded(DatabaseEvent event);
    
    /** Sent when an item is updated.
        @param event a database event embedding the appropriate information about a system major event
    */
    void databaseItemUpdated(DatabaseEvent event);
}
