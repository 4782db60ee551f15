package javax.pim.database;

/** Signals error while manipulating with an underlying database.
*/
public class DatabaseUpdateException extends DatabaseException {

    /**
     * A default constructor
     */
    public DatabaseUpdateException() {
        super();
    }

    /** 
     * Construcs a DatabaseUpdateException with supplied string. 
     *
     * @param      description description of exception cause
     */ 
    public DatabaseUpdateException(String description) {
        // Description becomes the message; being a DatabaseException subclass, it is caught by
        // DatabaseException handlers.
        super(description);
    }
}
