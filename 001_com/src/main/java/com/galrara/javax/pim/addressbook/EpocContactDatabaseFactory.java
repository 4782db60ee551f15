package com.galrara.javax.pim.addressbook;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.javax.pim.database.ArrayIterator;

import javax.pim.database.Database;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseFactory;
import javax.pim.database.Iterator;

/**
 * A factory used to open/create contact databases
 * after the open or create they should be used to
 * create groups/contacts/templates etc.
 */
public final class EpocContactDatabaseFactory implements DatabaseFactory {

    /** Name for Contact Database */
    private final static String CONTACTS_NAME = "Contacts";
    /** Name for SIM Database */
    private final static String SIM_NAME = "SIM";
    /** Array of Supported Database Names */
    private static final String[] KNames = new String[] {CONTACTS_NAME, SIM_NAME};

    /**
     * Opens a contact database with the given logical name
     *
     * @param aName - the logical name of the database to open
     * @return opened database instance
     * @exception DatabaseException thrown if the name is not recognised
     */
    public Database openDatabase(String aName)
        throws DatabaseException {
        // Interning lets the == tests below match the interned literals and constants. A null name
        // throws NullPointerException here.
        aName = aName.intern();
        
	// Each database accepts two names. The constructor flag is false for the contacts database and
	// true for the SIM one.
	if (aName == "DEFAULT-ADDRESSBOOK" || aName == CONTACTS_NAME)
	    return new EpocContactDatabase(false);

	if (aName == "DEFAULT-SIM" || aName == SIM_NAME)
	    return new EpocContactDatabase(true);

	throw new DatabaseException("Unrecognised database");
    }

    /**
     * Creates a contact database with the given logical name. Not Supported
     *
     * @param aName - the logical name of the database to create
     * @exception DatabaseException always thrown, as creation is not supported
     */
    public Database createDatabase(String aName)
        throws DatabaseException {
    	// The security check runs before the unsupported error is raised.
    	JavaPhoneConfig.checkSecurity();
	    throw new DatabaseException("Not supported");
    }

    /**
     * Deletes a database with the given name Not Supported
     * 
     * @param aName - the name of the database to delete
     * @exception DatabaseException always thrown, as deletion is not supported
     */
    public void deleteDatabase(String aName)
        throws DatabaseException {
	    JavaPhoneConfig.checkSecurity();
	    throw new DatabaseException("Not supported");
    }

    /**
     * Return an Iterator of the String names of all known databases.
     * @return an Iterator instance.
     */
    public Iterator getDatabaseNames() {
		JavaPhoneConfig.checkSecurity();
	    // Only the primary names are listed, not the DEFAULT- aliases that openDatabase also
	    // accepts.
	    return new ArrayIterator(KNames);
    }

}
