package javax.pim.database;

/**
 * Lookup of databases by name. openDatabase never creates a database, and createDatabase fails if
 * the name already exists, so callers choose between them explicitly. deleteDatabase fails while
 * the database is open, and the database stays open. getDatabaseNames returns a snapshot that is
 * not updated by later creates or deletes. Every failure, including a missing name and lack of
 * permission, is reported as a DatabaseException, so the cause has to be read from the exception
 * itself.
 */
public interface DatabaseFactory {
    /**
     * Opens a database with the specified name. A database is 
     * represented by an instance of <code>Database</code>
     * interface. If a database with specified name does not
     * exist it wouldn't be created.
     * @param name of database to open
     * @return       An open database
     * @exception    DatabaseException Thrown _if_ database can't be opened 
     * for one of the below reasons
     * <ul>
     *  <li> if a database with supplied name does not exist </li>
     *  <li> because of security not enough permission to
     *       access a database exist </li>
     *  <li> because of security not rights to create a database exist </li>
     * </ul>
     * @see Database
     */        
    public Database openDatabase(String name) throws DatabaseException;
    


    /**
     * Creates a database with the specified name. A database is represented 
     * by an instance of <code>Database</code> interface. If a database with
     * the specified name exists it wouldn't be created.
     * @param name of database to open
     * @return       An open database
     * @exception    DatabaseException Thrown _if_ database can't be opened for
     * one of the below reasons
     * <ul>
     *  <li> if a database with supplied name exists</li>
     *  <li> because of security not rights to create a database exist </li>
     * </ul>
     * @see Database
     */ 
    public Database createDatabase(String name)
        throws DatabaseException;

    /**
     * Deletes a database with the specified name.
     * A database is represented by an instance of
     * <code>Database</code> interface. If a database with specified name does
     * not exist it wouldn't be deleted. If a databaase is opened at the
     * moment of deletion an exception is thrown and the database to be
     * deleted stays open.  Note that any subsequent attempts to do any
     * operation with a database to be deleted are undefined. The behavior
     * differs betwen implementations.
     * @param name of database to delete
     * @exception    DatabaseException Thrown _if_ database can't be deleted for
     * one of the below reasons
     * <ul>
     *  <li> if a database with supplied name does not exist</li>
     *  <li> because of security not enough permission
     *  to access a database exist</li>
     *  <li> because there is an open database with the same name
     *  at the moment exists</li>
     * </ul>
     * @see Database
     */ 
    void deleteDatabase(String name) throws DatabaseException;


    /**
     * <p> Returns an iterator of all database names currently accessible to
     * current system. The returned set is a shallow copy of all database items.
     * The shallow copy can be kept for a windows period but it is not updated
     * to reflect the changes made in the future and the cursor can enter one
     * of two states: always pointing to a legal database name, or always
     * points to an empty space </p>
     * 
     * @return names  An iterator to all accessible databases
     */
    Iterator getDatabaseNames() throws DatabaseException; 
 }
