/*
 * Defines the abstract address-book database: vCard-style keyword strings and index constants
 * shared with the card classes, abstract item and listener operations that implementations must
 * supply, and static entry points that open, create, delete and list databases. Each static entry
 * point first makes sure the shared factory exists, then forwards to it. The factory is loaded
 * lazily from a configured class name unless setFactory installed one earlier. Results from open
 * and create are cast to ContactDatabase, so callers get the address-book type or a
 * DatabaseException.
 */
package javax.pim.addressbook;

import com.galrara.config.JavaPhoneConfig;

import javax.pim.database.Database;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseFactory;
import javax.pim.database.DatabaseListener;
import javax.pim.database.Item;
import javax.pim.database.Iterator;

public abstract class ContactDatabase implements Database {

	//constants used with getItems calls
    public static final String ADR = "ADR";
    public static final String AGENT = "AGENT";
    public static final String BBS = "BBS";
    public static final String BDAY = "BDAY";
    public static final String CAR = "CAR";
    public static final String CATEGORIES = "CATEGORIES";
    public static final String CELL = "CELL";
    public static final String CLASS = "CLASS";
    public static final String DEFAULT_ADDRESSBOOK = "DEFAULT-ADDRESSBOOK";
    public static final String DEFAULT_SIM = "DEFAULT-SIM";
    public static final String DOM = "DOM";
    public static final String EMAIL = "EMAIL";
    public static final String FAX = "FAX";
    /**
     * These strings serve as field and parameter keywords.
     */
    public static final String FN = "FN";
    public static final String GEO = "GEO";
    public static final String HOME = "HOME";
    public static final String INTERNET = "INTERNET";
    public static final String INTL = "INTL";
    public static final String ISDN = "ISDN";
    public static final String KEY = "KEY";
    public static final String LABEL = "LABEL";
    public static final String LOGO = "LOGO";
    public static final String MAILER = "MAILER";
    public static final String MODEM = "MODEM";
    public static final String MSG = "MSG";
    public static final String N = "N";
    public static final String NICKNAME = "NICKNAME";
    public static final String NOTE = "NOTE";
    public static final String ORG = "ORG";
    public static final String PAGER = "PAGER";
    public static final String PARCEL = "PARCEL";
    public static final String PCS = "PCS";
    public static final String PHOTO = "PHOTO";
    public static final String POSTAL = "POSTAL";
    public static final String PREF = "PREF";
    public static final String REV = "REV";
    public static final String ROLE = "ROLE";
    public static final String SIMSLOT = "SIMSLOT";
    public static final String SORT_STRING = "SORT-STRING";
    public static final String SOUND = "SOUND";
    public static final String TEL = "TEL";
    public static final String TITLE = "TITLE";
    public static final String TYPE = "TYPE";
    public static final String TZ = "TZ";
    public static final String UID = "UID";
    public static final String URL = "URL";
    public static final String VIDEO = "VIDEO";
    public static final String VOICE = "VOICE";
    public static final String WORK = "WORK";
    public static final String X400 = "X400";

    //contant for use with getting N field indexes
    public static final int FAMILY_NAME = 0;
    public static final int GIVEN_NAME = 1;
    public static final int ADDITIONAL_NAMES = 2;
    public static final int PREFIXES = 3;
    public static final int SUFFIXES = 4;

    //constants for use with getting ADR field indexes
    public static final int PO_BOX = 0;
    public static final int EXT_ADR = 1;
    public static final int STREET_ADR = 2;
    public static final int LOCALITY = 3;
    public static final int REGION = 4;
    public static final int POSTAL_CODE = 5;
    public static final int COUNTRY = 6;
    
	/**
	 * Configuration key whose value names the DatabaseFactory class to load; that class needs an
	 * accessible no-argument constructor because it is created with newInstance.
	 */
	private static final String ADDRESSBOOK_FACTORY_PROPERTY = "javax.pim.addressbook.factory";
    
    /**
     * Shared by every static method here and null until initializeFactory or setFactory fills it;
     * being package-visible, other classes in this package can read it too.
     */
    static DatabaseFactory iFactory;

    protected ContactDatabase(){
    }

    public abstract Iterator cardItems() throws DatabaseException;
    public abstract void close() throws DatabaseException;
    public abstract void deleteItem(final Item item) throws DatabaseException;
    public abstract boolean isSupported(final String keyword);
    public abstract void updateItem(final Item item) throws DatabaseException;
    public abstract void addDatabaseListener(final DatabaseListener listener);
    public abstract void removeDatabaseListener(final DatabaseListener listener);
    
    public abstract Item addItem(final Item item) throws DatabaseException;

    public abstract Iterator items() throws DatabaseException;
    public abstract Iterator items(final String keyword) throws DatabaseException;
    public abstract Iterator items(final String keyword, final Object value) throws DatabaseException;
    
	/**
	 * Open a default database.
	 * 
	 * @return database opended
	 */
	public final static ContactDatabase openDatabase()
	                                         throws DatabaseException {
		// Opens the database named DEFAULT-ADDRESSBOOK, exactly like
		// openDatabase(DEFAULT_ADDRESSBOOK).
		return openDatabase(ContactDatabase.DEFAULT_ADDRESSBOOK);
	}

	public final static ContactDatabase openDatabase(final String name)
                                              throws DatabaseException {
		// The factory is created only when this check finds it null, so a factory installed
		// earlier through setFactory is kept and used.
		if (iFactory == null) initializeFactory();
		// A null database from the factory passes through the cast in checkDatabaseType and is
		// returned as null.
		return checkDatabaseType(iFactory.openDatabase(name));
	}
	
	public final static ContactDatabase createDatabase(final String name)
	                                            throws DatabaseException {
		if (iFactory == null) initializeFactory();
		return checkDatabaseType(iFactory.createDatabase(name));
	}
	
	public final static void deleteDatabase(final String name)
                                     throws DatabaseException {
		if (iFactory == null) initializeFactory();
		iFactory.deleteDatabase(name);
	}
	
	public static Iterator getDatabaseNames() throws DatabaseException{
		if (iFactory == null) initializeFactory();
		return iFactory.getDatabaseNames();
	}
    
    public abstract Iterator groupItems() throws DatabaseException;
    

    public abstract Iterator templateItems() throws DatabaseException;
	
    /**
     * Replaces the shared factory for all later calls. The security check runs before the
     * assignment, so a caller it refuses leaves the previous factory in place.
     */
    static protected void setFactory(final DatabaseFactory factory) throws DatabaseException {
    	JavaPhoneConfig.checkSecurity();
    	iFactory = factory;
    }
	
	// Initialize system-provided factory
	private static void initializeFactory() throws DatabaseException {
		try {
			// A failed property lookup, an unknown class, a class without an accessible
			// no-argument constructor, or one that is not a DatabaseFactory is caught below. Each
			// is reported as one DatabaseException with the message No database factory, and
			// iFactory stays null so the next call tries again.
			final String factoryClassName = JavaPhoneConfig.getProperty(ADDRESSBOOK_FACTORY_PROPERTY);
			Class c = Class.forName(factoryClassName);
			iFactory = (DatabaseFactory) c.newInstance();
		}
		catch (final Exception ex) {
			throw new DatabaseException( "No database factory");
		}
	}

	private static ContactDatabase checkDatabaseType(Database db) throws DatabaseException{
		try {
			// Casting null succeeds in Java, so only a non-null database of another class reaches
			// the catch and becomes a DatabaseException.
			return (ContactDatabase)db;
		}
		catch (final ClassCastException ex) {
			throw new DatabaseException("Bad class cast");
		}
	}

}
