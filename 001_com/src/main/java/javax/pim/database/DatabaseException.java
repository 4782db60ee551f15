package javax.pim.database;

/** Signals error while manipulating with an underlying database.
*/
public class DatabaseException extends Exception {

    /**
     * A default constructor
     */
    public DatabaseException() {
    }

    /** 
     * Construcs a DatabaseException with supplied string. 
     *
     * @param      description description of exception cause
     */ 
    public DatabaseException(String description) {
        // The description becomes the message returned by getMessage().
        super(description);
    }
}
