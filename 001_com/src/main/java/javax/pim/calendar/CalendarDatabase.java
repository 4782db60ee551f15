/*
 * Defines the abstract calendar database: iCalendar property, parameter and value keywords, plus
 * abstract item, date-range and listener operations for implementations. Static methods open,
 * create, delete and list calendar databases through one shared DatabaseFactory. Each of them
 * calls initializeFactory first, which builds the factory from a configured class name only when
 * none is present, so a factory passed to setFactory before the first call takes precedence.
 * Databases returned by the factory are cast to CalendarDatabase, and a failed cast is reported as
 * a DatabaseException.
 */
package javax.pim.calendar;

import com.galrara.config.JavaPhoneConfig;

import java.util.Date;

import javax.pim.database.Database;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseFactory;
import javax.pim.database.DatabaseListener;
import javax.pim.database.DatabaseUpdateException;
import javax.pim.database.Item;
import javax.pim.database.Iterator;

/**
 * The CalendarDatabase is used to add additional
 * calendar methods onto the database.
 *
 * @see CalendarEntry
 * @see CalendarToDo
 */

public abstract class CalendarDatabase implements Database {

	//iCal transposition constants required
	public static final String ACCEPTED = "ACCEPTED";
    public static final String ALTREP = "ALTREP";
    public static final String ATTACH = "ATTACH";
    public static final String ATTENDEE = "ATTENDEE";    
    public static final String BINARY = "BINARY";
    public static final String CANCELLED = "CANCELLED";
    public static final String CATEGORIES = "CATEGORIES";
    public static final String CHAIR = "CHAIR";
    public static final String CHILD = "CHILD";
    public static final String CLASS = "CLASS";
    public static final String CN = "CN";
    public static final String COMMENT = "COMMENT";
    public static final String COMPLETED = "COMPLETED";
    public static final String CONFIDENTIAL = "CONFIDENTIAL";
    public static final String CONFIRMED = "CONFIRMED";
    public static final String CONTACT = "CONTACT";
    public static final String CREATED = "CREATED";
    public static final String CUTYPE = "CUTYPE";	
	public static final String DECLINED = "DECLINED";
	public static final String DELEGATED = "DELEGATED";
    public static final String DELEGATED_FROM = "DELEGATED-FROM";
    public static final String DELEGATED_TO = "DELEGATED-TO";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DIR = "DIR";
	public static final String DTEND = "DTEND";
	public static final String DTSTART = "DTSTART";
	public static final String DUE = "DUE";
	public static final String DURATION = "DURATION";
	public static final String ENCODING = "ENCODING";
    public static final String FALSE = "FALSE";
    public static final String FLOAT = "FLOAT";
    public static final String FMTYPE = "FMTYPE";
    
    public static final String GEO = "GEO";
    public static final String GROUP = "GROUP";
    
    public static final String IN_PROCESS = "IN-PROCESS";
    public static final String INDIVIDUAL = "INDIVIDUAL";
    public static final String INTEGER = "INTEGER";
    
    public static final String LANGUAGE = "LANGUAGE";
    public static final String LAST_MODIFIED = "LAST-MODIFIED";
    public static final String LOCATION = "LOCATION";
    
    public static final String MEMBER = "MEMBER";
    
	public static final String NON_PARTICIPANT = "NON-PARTICIPANT";
	public static final String NEEDS_ACTION = "NEEDS-ACTION";
    
    public static final String OPAQUE = "OPAQUE";
    public static final String OPT_PARTICIPANT = "OPT-PARTICIPANT";
	public static final String ORGANIZER = "ORGANIZER";
    
    public static final String PARENT = "PARENT";
	public static final String PARTSTAT = "PARTSTAT";
	public static final String PERCENT_COMPLETE = "PERCENT-COMPLETE";
	public static final String PRIORITY = "PRIORITY";
	public static final String PRIVATE = "PRIVATE";
	public static final String PUBLIC = "PUBLIC";
    
    public static final String RELATED_TO = "RELATED-TO";
	public static final String RELTYPE = "RELTYPE";
    public static final String REQ_PARTICIPANT = "REQ-PARTICIPANT";
    public static final String REQUEST_STATUS = "REQUEST-STATUS";
    public static final String RESOURCE = "RESOURCE";
    public static final String RESOURCES = "RESOURCES";
	public static final String ROLE = "ROLE";
	public static final String ROOM = "ROOM";
	public static final String RSVP = "RSVP";
    
	public static final String SENT_BY = "SENT-BY";
	public static final String SEQUENCE = "SEQUENCE";
	public static final String SIBLING = "SIBLING";
	public static final String STATUS = "STATUS";
    public static final String SUMMARY = "SUMMARY";
    
    public static final String TENTATIVE = "TENTATIVE";
    public static final String TEXT = "TEXT";
	public static final String TRANSP = "TRANSP";
    public static final String TRANSPARENT = "TRANSPARENT";
    public static final String TRUE = "TRUE";
    public static final String TZID = "TZID";
    
    public static final String UID = "UID";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String URI = "URI";
    public static final String URL = "URL";
    
    public static final String VALUE = "VALUE";
    
    //other constants
    public static final String DEFAULT_CALENDAR = "DEFAULT-CALENDAR";
    
    
	/**
	 * Configuration key naming the DatabaseFactory class to load; the class needs an accessible
	 * no-argument constructor because it is created with newInstance.
	 */
	private static final String CALENDAR_FACTORY_PROPERTY = "javax.pim.calendar.factory";
    /**
     * Shared by all static methods and left null until initializeFactory or setFactory assigns it.
     */
    static DatabaseFactory iFactory;
	
    protected CalendarDatabase(){		
    }

    /**
     * Opens the database named DEFAULT-CALENDAR, the same as openDatabase(DEFAULT_CALENDAR).
     */
    public static final CalendarDatabase openDatabase() throws DatabaseException {
    	return openDatabase(CalendarDatabase.DEFAULT_CALENDAR);
    }

    public static final CalendarDatabase openDatabase(String keyword) throws DatabaseException {
    	// Must run before iFactory is used; it returns at once when a factory already exists.
    	initializeFactory();
    	// A null result from the factory passes the cast unchanged, so callers may still receive
    	// null.
    	return convertDatabaseType(iFactory.openDatabase(keyword));
    }

    public static final CalendarDatabase createDatabase(final String name) throws DatabaseException {
    	initializeFactory();
		return convertDatabaseType(iFactory.createDatabase(name));
    }

    public static final void deleteDatabase(final String name)  throws DatabaseException {
		initializeFactory();
		// Unlike open and create, no type check applies here; deletion goes straight to the
		// factory.
		iFactory.deleteDatabase(name);
    }
    
	public static Iterator getDatabaseNames() throws DatabaseException{
		initializeFactory();
		return iFactory.getDatabaseNames();
	}
	    
    public abstract Iterator entryItems() throws DatabaseException;
    
    public abstract Iterator toDoItems() throws DatabaseException;
    
    public abstract Iterator items(final Date start, final Date end) throws DatabaseException;

    /**
     * Installs a replacement factory used by every later static call. The security check runs
     * first, so when it throws, the previous factory is kept.
     */
    static protected void setFactory(final DatabaseFactory factory) throws DatabaseException {
    	// Check for permission
    	JavaPhoneConfig.checkSecurity();

    	// Remember a factory
    	iFactory = factory;
    }
    	
	// Initialize system-provided factory
	private static void initializeFactory() throws DatabaseException {
		// The null check lives here rather than at each caller, so every static method can call
		// this unconditionally.
		if (iFactory == null) {
					try {
						// Any exception from reading the property, loading the class, creating it
						// or casting it to DatabaseFactory is caught below. It becomes a
						// DatabaseException without a message, and iFactory stays null so the next
						// call retries.
						final String factoryClassName = JavaPhoneConfig.getProperty(CALENDAR_FACTORY_PROPERTY);
						Class c = Class.forName(factoryClassName);
						iFactory = (DatabaseFactory) c.newInstance();
					}
					catch (final Exception ex) {
						throw new DatabaseException();
					}
		}
	}

	
	private static CalendarDatabase convertDatabaseType(final Database db) throws DatabaseException{
		try {
			// Only a non-null object of another class throws ClassCastException here; null is
			// returned as is.
			return (CalendarDatabase)db;
		}
		catch (final ClassCastException ex) {
			throw new DatabaseException();
		}
	}

    public abstract Iterator items() throws DatabaseException;

    public abstract Iterator items(final String keyword) throws DatabaseException;

    public abstract Iterator items(final String keyword, final Object value) throws DatabaseException;

    public abstract void close() throws DatabaseException;

    public abstract Item addItem(final Item item) throws DatabaseException;

    /**
     * Implementations may declare update problems with DatabaseUpdateException as well as
     * DatabaseException.
     */
    public abstract void updateItem(final Item item) throws DatabaseException, DatabaseUpdateException;

    public abstract void deleteItem(final Item item) throws DatabaseException;

    public abstract boolean isSupported(final String keyword);

    public abstract void addDatabaseListener(final DatabaseListener listener);

    public abstract void removeDatabaseListener(final DatabaseListener listener);
}
