package javax.pim.database;

/**
 * Storage contract for items. The returned Iterator is this package's Iterator, not java.util's.
 * addItem returns the item carrying its unique id, so callers need the returned instance. Per the
 * contract, items(fieldName, value) may throw when given an aggregate field. Because
 * DatabaseUpdateException extends DatabaseException, a catch for the update case has to come
 * before a catch for DatabaseException, or it is never reached. Listeners added here receive
 * DatabaseEvent objects, and DATABASE_CLOSED corresponds to close().
 */
public interface Database {

    /** 
     * Gives the shallow copy of all items currently held in database. The
     * implementation may decide to use deffered loading of items, minimal
     * item preloading or full item preloading etc.
     *
     * @return     An iterator to all items in this Database
     * @exception  DatabaseException An abstract in-database problem
     */
    Iterator items() throws DatabaseException;
    
    /** 
     * Operates similar to <code>items()</code> method, but returns only the
     * items that have a single instance of the field type supplied.
     *
     * @param      fieldName The item field type
     * @return     An iterator to all items with single field type
     * @exception  DatabaseException An abstract in-database problem
     * @see        Database#items()
     */
    Iterator items(String fieldName) throws DatabaseException;
    
    /** 
     * Method to retrieve items matching a certain value of a field type.
     * If this feature is not supported item-to-item compare should take place.
     * This method should operate over all primitive <code>ItemFields</code>,
     * but may be lead to exception if an aggregate
     * <code>ItemFields</code> is given. Method should return a collection
     * of all items that contain at least one of fields matching.
     *
     * @param      fieldName The item field type
     * @param      value The item field value
     * @return     An iterator to all items that have matching field
     * @exception  DatabaseException An abstract in-database problem
     * @see        Database#items()
     */
    Iterator items(String fieldName, Object value) throws DatabaseException;

    /** 
     * Closes this database and its resources. After successful invocation
     * of this method a new invocation may or may not have any effect.
     *
     * @exception  DatabaseException An abstract in-database problem
     */
    void close() throws DatabaseException;

    /** 
     * Creates a new item and stores it to the database. This method adds
     * the unique item id to the item which will be returned.
     * @param item The item to be added to the database
     * @return     An item which bears a reference to itself
     * @exception  DatabaseException Thrown _if_ item cannot be stored
     */
    Item addItem(Item item) throws DatabaseException;

    /** 
     * Updates a supplied existing item. If one does not exists a  
     * <code>DatabaseUpdateException</code> will be thrown.
     *
     * @param item The item to be updated
     * @exception  DatabaseException An abstract in-database problem
     * @exception  DatabaseUpdateException Thrown _if_ the item to be updated
     * does not exist
     */
    void updateItem(Item item) throws DatabaseException,
                                      DatabaseUpdateException;

    /** 
     * Deletes a supplied item.
     *
     * @param      item The item to be deleted
     * @exception  DatabaseException An abstract in-database problem
     */
    void deleteItem(Item item) throws DatabaseException;

    /** 
     * Allows clients to validate whether a certain functionality is
     * supported by this database object.
     *
     * @param      feature The feature to check
     * @return     <code>true</code> if the feature is supported, <code>
     *             false</code> otherwise
     */
    boolean isSupported(String feature); 

    /** 
     * Adds <code>DatabaseListener</code> to a specific database.
     *
     * @param      listener The listener to add
     */
    void addDatabaseListener(DatabaseListener listener);

    /** 
     * Removes <code>DatabaseListener</code> to a specific database.
     *
     * @param      listener The listener to remove
     */
    void removeDatabaseListener(DatabaseListener listener);
}
