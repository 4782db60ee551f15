package com.galrara.javax.pim.calendar;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;
import com.galrara.javax.pim.database.DatabaseListenerManager;
import com.galrara.javax.pim.database.DateConverter;
import com.galrara.javax.pim.database.EmptyIterator;

import java.util.Date;

import javax.pim.calendar.CalendarDatabase;
import javax.pim.calendar.CalendarEntry;
import javax.pim.calendar.CalendarToDo;
import javax.pim.calendar.Repeat;
import javax.pim.calendar.RepeatRule;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseListener;
import javax.pim.database.DatabaseUpdateException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;
import javax.pim.database.Parameter;

final class EpocCalendarDatabase extends CalendarDatabase {
	
	static final int TYPE_TODO = 1;
	static final int TYPE_ENTRY = 2;
	static final int TYPE_BOTH = 3;
	
	/* Ways to get hold of the native database */
	private static final int CREATE_DATABASE = 1;
	private static final int OPEN_DATABASE = 2;
	private static final String DLL_NAME = "calendar"; 
	
	/* System property for default todo list name. */
	private static final String TODO_LIST_SYSTEM_PROPERTY = "com.galrara.javax.pim.calendar.todo";
	private static final String TODO_LIST_DEFAULT_NAME = "To Do";
	
	/* Prefix of messages for unsupported repeat parts. */
	private static final String REPEAT = "REPEAT: ";
	
	/* Entry class and attendee constants used in native code. */
	private static final int AGENDA_STATUS_OPEN = 0;
	private static final int AGENDA_STATUS_PRIVATE = 1;
	private static final int AGENDA_STATUS_RESTRICTED = 2;
	private static final int ATTENDEE_CHAR_POS_ROLE = 0;
	private static final int ATTENDEE_CHAR_POS_STATUS = 1;
	private static final int ATTENDEE_CHAR_POS_RSVP = 2;
	private static final int AGENDA_ATTENDEE_ROLE_ATTENDEE = 0;
	private static final int AGENDA_ATTENDEE_ROLE_ORGANIZER = 1;
	private static final int AGENDA_ATTENDEE_ROLE_OWNER = 2;
	private static final int AGENDA_ATTENDEE_ROLE_DELEGATE = 3;
	private static final int AGENDA_ATTENDEE_STATUS_ACCEPTED = 0;
	private static final int AGENDA_ATTENDEE_STATUS_NEEDS_ACTION = 1;
	private static final int AGENDA_ATTENDEE_STATUS_SENT = 2;
	private static final int AGENDA_ATTENDEE_STATUS_TENTATIVE = 3;
	private static final int AGENDA_ATTENDEE_STATUS_CONFIRMED = 4;
	private static final int AGENDA_ATTENDEE_STATUS_DECLINED = 5;
	private static final int AGENDA_ATTENDEE_STATUS_COMPLETED = 6;
	private static final int AGENDA_ATTENDEE_STATUS_DELEGATED = 7;
	private static final int AGENDA_ATTENDEE_STATUS_RECIEVED = 8;
	
	/* Constants used in native code. */
	private static final int AGENDA_REPEAT_DAILY = 1;
	private static final int AGENDA_REPEAT_WEEKLY = 2;
	private static final int AGENDA_REPEAT_MONTHLY_BY_DATES = 3;
	private static final int AGENDA_REPEAT_MONTHLY_BY_DAYS = 4;
	private static final int AGENDA_REPEAT_YEARLY_BY_DATE = 5;
	private static final int AGENDA_REPEAT_YEARLY_BY_DAY = 6;
	private static final int ATTENDEE_NAME_POS = 0;
	private static final int ATTENDEE_ROLE_POS = 1;
	private static final int ATTENDEE_PARTSTAT_POS = 2;
	private static final int ATTENDEE_RSVP_POS = 3;
	private static final int INTERVAL_POS = 0;
	private static final int FREQUENCY_POS = 1;
	private static final int REMAINING_DATA_POS = 2;
	private static final int END_DATE_POS = 0;
	private static final int AGENDA_REPEAT_YEARLY_BY_DAY__DAY_POS = 2;
	private static final int AGENDA_REPEAT_YEARLY_BY_DAY__WEEKINMONTH_POS = 3;
	private static final int AGENDA_REPEAT_YEARLY_BY_DAY__MONTH_POS = 4;
	private static final int CALENDAR_FIRST_DAY_OF_WEEK = 1;
	private static final int CALENDAR_LAST_DAY_OF_WEEK = 7;
	private static final int DAYS_IN_WEEK = 7;
	private static final int FIRST_DAY_OF_FIRST_WEEK = 8;
	private static final int LAST_DAY_OF_FOURTH_WEEK = 42;
	private static final int EXCEPT_RULE_DATE_GRANULARITY = 10;
	/**
	 * The filter and pre-filter values below are passed straight to the native iterator and uid
	 * calls, and must match the native side.
	 */
	private static final int FILTER_STATUS_NONE = 0;
	private static final int FILTER_STATUS_NAME_ONLY = 1;
	private static final int FILTER_STATUS_NAME_ONLY_NULL_VALUES = 2;
	private static final int FILTER_TYPE_NONE = 0;
	private static final int FILTER_TYPE_ENTRY = 1;
	private static final int FILTER_TYPE_CATEGORIES = 2;
	private static final int FILTER_TYPE_CLASS = 3;
	private static final int FILTER_TYPE_DESCRIPTION = 4;
	private static final int FILTER_TYPE_LOCATION = 5;
	private static final int FILTER_TYPE_ATTENDEE = 6;
	private static final int FILTER_TYPE_CREATED = 7;
	private static final int FILTER_TYPE_START_DATE = 8;
	private static final int FILTER_TYPE_SUMMARY = 9;
	private static final int PRE_FILTER_TYPE_TODO = 1;
	private static final int PRE_FILTER_TYPE_PRIORITY = 2;
	private static final int PRE_FILTER_TYPE_DUE_DATE = 3;
	private static final int PRE_FILTER_TYPE_DUE_DATE_EXISTS = 4;
	private static final int PRE_FILTER_TYPE_DUE_DATE_NOT_EXIST = 5; 
	private static final int PRE_FILTER_TYPE_START_DATE = 6; 
	private static final int PRE_FILTER_TYPE_START_DATE_NOT_EXIST = 7;
	private static final int PRE_FILTER_TYPE_END_DATE = 8;
	private static final int PRE_FILTER_TYPE_lAST_MODIFIED_DATE = 9;
	private static final int RPT_BYMONTH = 1;
	private static final int RPT_BYWEEKNO = 2;
	private static final int RPT_BYYEARDAY = 3;
	private static final int RPT_BYMONTHDAY = 4;
	private static final int RPT_BYDAY = 5;
	private static final int RPT_BYHOUR = 6;
	private static final int RPT_BYMINUTE = 7;
	private static final int RPT_BYSETPOS = 8;
	
	private static EventServer iServer;
	private int iNativeCalHandle; 
	/**
	 * Iterators keep the value this counter had when they were made. isIteratorValid compares it
	 * with the current value.
	 */
	private int iIteratorValidCount;
	private static Parameter iRoleDefaultParam = null, iRsvpFalseParam = null,
		iRsvpTrueParam = null;
	private DateConverter dateConverter = new DateConverter();
	private final DatabaseListenerManager iListenerManager = 
		new DatabaseListenerManager(true);


	private static final long TIME_FROM_EPOCH_TO_1980 = 315532800000L;
	private static final long TIME_FROM_EPOCH_TO_2100 = 4133894400000L;
	private static final long AGENDA_NULL_TTIME = 9161203780854775L;
	private static final long MILLISECONDS_IN_DAY = 1000L * 3600 * 24;
	private static final int KErrNoMemory = -4;
	private static final int KErrNotSupported = -5;
	private static final int KErrAbort = -39;
	private static final int KMaxFileName = 256;
	private static final String NAME_TOO_LONG = new StringBuffer("Name > ").
		append(KMaxFileName).toString();
	private static final String[] UNSUPPORTED_CATEGORIES_PARAMS = 
		{"LANGUAGE"};
	private static final String[] UNSUPPORTED_DESCRIPTION_SUMMARY_LOCATION_PARAMS = 
		{"ALTREP", "LANGUAGE"};
	private static final String[] UNSUPPORTED_DATE_PARAMS = 
		{"TZID"};
	private static final String[] UNSUPPORTED_ATTENDEE_PARAMS = 
		{"LANGUAGE", "CUTYPE", "MEMBER", "DELEGATED-FROM", "DELEGATED-TO",
		"SENT-BY", "CN", "DIR"};

	static {
	    // The native library must be loaded before any native method in this class is called.
	    JavaPhoneConfig.loadLibrary(DLL_NAME);
	}

	/**
	 * Create or open a calendar database with the specified path name,
	 * depending on the type of operation.
	 * <p/>
	 * iNativeCalHandle is assigned to represent the current opened
	 * calendar database.
	 *
	 * @param  name  path name of database
	 * @param  type  type of operation (create and open)
	 * @throws DatabaseException  if opening unsuccessful
	 */
	private EpocCalendarDatabase(String name, int type)
			throws DatabaseException {
		JavaPhoneConfig.checkSecurity();
		
		/* Name length must be below KMaxFileName. */
		if (name.length() >= KMaxFileName)
			throw new DatabaseException(NAME_TOO_LONG);
		
		/* Open database based on parameters. */
		int eventServerHandle = getServer();
		switch (type) {
		case CREATE_DATABASE:
			String todoListName = JavaPhoneConfig.getProperty(
					TODO_LIST_SYSTEM_PROPERTY);
			if (todoListName == null)
				todoListName = TODO_LIST_DEFAULT_NAME;
			iNativeCalHandle = _createNativeDB(eventServerHandle, name, 
					todoListName);
			break;
		case OPEN_DATABASE:
			iNativeCalHandle = _openNativeDB(eventServerHandle, name);
			break;
		default:
			// shouldn't reach here
		}
		// A failed native open or create leaves a non-positive handle here, and checkDbOpen turns
		// it into a DatabaseException carrying that code.
		checkDbOpen();
	}

	/**
	 * Create a calendar database with the specified path name.
	 * 
	 * @param  name  path name of database
	 * @throws DatabaseException  if database already exists or
	 * 		 could otherwise not be created
	 * @throws NullPointerException if path name is a null object
	 * reference 
	 */
	static EpocCalendarDatabase create(String name)
			throws DatabaseException {
		return new EpocCalendarDatabase(name, CREATE_DATABASE);
		
	}

	/**
	 * Open a calendar database with the specified path name if 
	 * the database already exists.
	 * 
	 * @param  name  path name of database
	 * @throws NullPointerException if path name is a null object
	 * reference 
	 * @throws DatabaseException  if unable to open database
	 */
	static EpocCalendarDatabase open(String name) throws DatabaseException {
		return new EpocCalendarDatabase(name, OPEN_DATABASE);
	}

	/**
	 * Close a calendar database.
	 */
	public synchronized void close() throws DatabaseException {
		checkDbOpen();
		closeAndCleanup();
	}

	/**
	 * Gives an iterator of all items in the database.
	 * 
	 * @return an iterator of items in the database.
	 */
	public synchronized Iterator items() throws DatabaseException{
		checkDbOpen();
		
		int entryHandle = _getEntryIteratorHandle(iNativeCalHandle, 0, 0);
		handleError(entryHandle);
		return new EpocCalendarFilteringItemIterator(this, entryHandle,
				iIteratorValidCount);
    }

	/**
	 * Gives an iterator of the items in the database that may have a
	 * field with the specified name.  An empty iterator is returned for
	 * unknown field names.
	 * 
	 * @return an iterator of items in the database.
	 */
	public synchronized Iterator items(String fieldName)
	    throws DatabaseException
    {
		checkDbOpen();
		
		Iterator iterator = null;
		// Interning lets the == comparisons below match the string literals. A null name throws
		// NullPointerException.
		fieldName = fieldName.intern();
		// Every item always gets CLASS, CREATED and LAST-MODIFIED from addGenericFields, so all
		// items match.
		if (fieldName == "CLASS" ||
				fieldName == "CREATED" ||
				fieldName == "LAST-MODIFIED")
		    iterator = items();
		else if (fieldName == "DTSTART")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
			    	FILTER_TYPE_START_DATE);
		else if (fieldName == "DTEND")
		    iterator = entryItems();
		else if (fieldName == "PRIORITY")
		    iterator = createFilteredIterator(PRE_FILTER_TYPE_TODO, 
			    	TYPE_TODO);
		else if (fieldName == "DUE")
		    iterator = createFilteredIterator(PRE_FILTER_TYPE_DUE_DATE_EXISTS, 
			    	TYPE_TODO);
		else if (fieldName == "CATEGORIES")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
		    		FILTER_TYPE_CATEGORIES);
		else if (fieldName == "DESCRIPTION")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
		    		FILTER_TYPE_DESCRIPTION);
		else if (fieldName == "LOCATION")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
		    		FILTER_TYPE_LOCATION);
		else if (fieldName == "ATTENDEE")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
		    		FILTER_TYPE_ATTENDEE);
		else if (fieldName == "SUMMARY")
		    iterator = createFilteringIterator(FILTER_TYPE_ENTRY, 
		    		FILTER_TYPE_SUMMARY);
		else
			iterator = EmptyIterator.instance();
		return iterator;
    }

	/**
	 * Gives an iterator of all items in the database that have a 
	 * field with the specified field name and value.  The field value
	 * object must be of the correct type as listed below if the
	 * field value is not null:
	 * <ul>
	 *     <li>String - CATEGORIES, CLASS, DESCRIPTION, LOCATION,
	 *                ATTENDEE, and SUMMARY fields</li>
	 *     <li>Date - DUE, LAST_MODIFIED, CREATED, DTSTART, 
	 *            DTEND fields</li>
	 *     <li>Integer - PRIORITY field</li>
	 * </ul>
	 * <p/>
	 * An empty iterator is returned for unknown field names.
	 *
	 * @param fieldName name of the field
	 * @param fieldValue value of the field, or null
	 * @return an iterator of items in the database
	 * @throws NullPointerException if fieldName is null
	 * @throws DatabaseException if the value has a type not supported
	 * 		for the field
	 */
	public synchronized Iterator items(String fieldName, Object fieldValue)
	    throws DatabaseException{
		checkDbOpen();
	
		Iterator iterator = null;
		fieldName = fieldName.intern();
		if (fieldName == "DTSTART") {
			if (fieldValue instanceof Date) {
			    iterator = this.createDateFilteredIterator(
			    		PRE_FILTER_TYPE_START_DATE, TYPE_BOTH, 
			    		(Date)fieldValue);
			} else if (fieldValue == null) {
			    iterator = createFilteredIterator(PRE_FILTER_TYPE_START_DATE_NOT_EXIST, 
			    		TYPE_TODO);
			}
		} else if (fieldName == "DTEND") {
		    if (fieldValue instanceof Date) {
			iterator = this.createDateFilteredIterator(
				    PRE_FILTER_TYPE_END_DATE, TYPE_ENTRY,
				    (Date)fieldValue);
		    } else if (fieldValue == null) {
			// A null DTEND selects to-dos, since only entries have DTEND.
			iterator = toDoItems();
		    }
		} else if (fieldName == "LAST-MODIFIED") {
		    if (fieldValue instanceof Date) {
			long time = ((Date)fieldValue).getTime();
			int[] filteredUids = this._getFilteredUids(iNativeCalHandle, 
					PRE_FILTER_TYPE_lAST_MODIFIED_DATE, time);
			if (filteredUids != null) {
			    iterator = new EpocCalendarFilteredItemIterator(
					this, filteredUids, TYPE_BOTH);
			} else {
			    iterator = EmptyIterator.instance();
			}
		    } else if (fieldValue == null) {
			iterator = EmptyIterator.instance();
		    }
		} else if (fieldName == "DUE") {
		    if (fieldValue instanceof Date) {
			iterator = this.createDateFilteredIterator(PRE_FILTER_TYPE_DUE_DATE, 
					TYPE_TODO, (Date)fieldValue);
		    } else if (fieldValue == null) {
			iterator = this.createFilteredIterator(
					PRE_FILTER_TYPE_DUE_DATE_NOT_EXIST, TYPE_BOTH);
		    }
		} else if (fieldName == "CREATED") {
		    if (fieldValue instanceof Date) {
			long time = ((Date)fieldValue).getTime();
			long timeInEpoc = dateConverter.toEpocTime(time);
			int entryHandle = _getEntryIteratorHandle(iNativeCalHandle,
					FILTER_TYPE_CREATED, timeInEpoc);
			handleError(entryHandle);
			iterator = new EpocCalendarFilteringItemIterator(
					this, entryHandle, iIteratorValidCount);
		    } else if (fieldValue == null) {
			iterator = EmptyIterator.instance();
		    } 
		} else if (fieldName == "PRIORITY") {
		    
		    if (fieldValue instanceof Integer) {
			int priority = ((Integer)fieldValue).intValue();
			int[] filteredUids = 
			    this._getFilteredUids(iNativeCalHandle, 
				    PRE_FILTER_TYPE_PRIORITY, priority);
			if (filteredUids != null) {
			    iterator = new EpocCalendarFilteredItemIterator(
				    this, filteredUids, TYPE_TODO);
			} else {
			    iterator = EmptyIterator.instance();
			}
		    } else if (fieldValue == null) {
			// A null PRIORITY selects entries, since only to-dos have a priority.
			iterator = entryItems();
		    } 
		} else if (fieldName == "CATEGORIES") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_CATEGORIES, fieldValue);
		} else if (fieldName == "CLASS") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_CLASS, fieldValue);
		} else if (fieldName == "DESCRIPTION") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_DESCRIPTION, fieldValue);
		} else if (fieldName == "LOCATION") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_LOCATION, fieldValue);
		} else if (fieldName == "ATTENDEE") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_ATTENDEE, fieldValue);
		} else if (fieldName == "SUMMARY") {
		    iterator = createStringFilteringIterator(
		    		FILTER_TYPE_SUMMARY, fieldValue);
		} else {
		    iterator = EmptyIterator.instance();
		}
		// The iterator is still null only when the value's type does not fit the field, for
		// example a String for DTSTART.
		if (iterator == null) {
		    throw new DatabaseException();
		} else {
		    return iterator;
		}
    }

	/**
	 * Returns an iterator of all entries in the calendar database.
	 * 
	 * @return iterator of all calendar entries
	 * @throws DatabaseException  if unable to create iterator of entries
	 */
	public synchronized Iterator entryItems() throws DatabaseException {
		checkDbOpen();
		
		int entryHandle = _getEntryIteratorHandle(iNativeCalHandle, PRE_FILTER_TYPE_TODO, 
				PRE_FILTER_TYPE_TODO);
		handleError(entryHandle);
		return new EpocCalendarFilteringItemIterator(this, entryHandle,
				iIteratorValidCount);
	}

	/**
	 * Returns an iterator of all to do's in the calendar database.
	 * 
	 * @return iterator of all to do's.
	 * @throws DatabaseException  if unable to create iterator of entries
	 */
    public synchronized Iterator toDoItems() throws DatabaseException {
		checkDbOpen();
		
		int[] filteredUids = this._getFilteredUids(iNativeCalHandle, 
				PRE_FILTER_TYPE_TODO);
		if (filteredUids != null) {
		    return new EpocCalendarFilteredItemIterator(this, 
		    		filteredUids, TYPE_TODO);
		} else {
		    return EmptyIterator.instance();
		}
	
    }

	/**
	 * Returns an iterator of all entries that have event dates within
	 * the specified interval of dates in the calendar database.
	 * @return iterator of entries.
	 * @throws DatabaseException  if unable to create iterator of entries
	 */
	public synchronized Iterator items(Date startDate, Date endDate)
	    throws DatabaseException {
		checkDbOpen();
		
		long startTime = startDate.getTime();
		long epocStartTime = dateConverter.toEpocTime(startTime);
		long endTime = endDate.getTime();
		
		long epocEndTime = dateConverter.toEpocTime(endTime);
		// check that end time is after or equal to start time.
		if (epocEndTime >= epocStartTime && 
			epocEndTime >= TIME_FROM_EPOCH_TO_1980 &&
			epocStartTime <= TIME_FROM_EPOCH_TO_2100) {
		    int[] filteredUids = this._getFilteredUids(iNativeCalHandle,
			    epocStartTime, epocEndTime);
		    if (filteredUids != null) {
			return new EpocCalendarFilteredItemIterator(this, filteredUids, TYPE_BOTH);
		    }
		}
		return EmptyIterator.instance();
	}

	/**
	 * Adds an entry or TODO to the database with the specified properties  
	 * and returns an Item to the added CalendarEntry.  
	 * 
	 * @return Item added to the database
	 * @throws DatabaseException  if item not added
	 * @throws NullPointerException if item is a null reference 
	 * @throws IllegalArgumentException if item is not CalendarEntry
	 * 		or CalendarTodo. 
	 * @throws UnsupportedOperationException when trying to add a field
	 * 		that is unsupported for calendar fields
	 */
	public synchronized Item addItem(Item item) throws DatabaseException {
		checkDbOpen();

		Item addedItem = null;
		
		int entryHandle = 0;
		try {
			if (item instanceof CalendarEntry) {
				CalendarEntry entry = (CalendarEntry)item;
				entryHandle = _createAgendaEntry(iNativeCalHandle);
				handleError(entryHandle);
				parseCalendarEntry(entry, entryHandle);
				// The returned value replaces the working handle, so the finally block frees
				// whatever handle is current at that point.
				entryHandle = _addCalendarEntry(iNativeCalHandle, entryHandle);
				handleError(entryHandle);
				
				addedItem = createCalendarEntry(entryHandle);
			} else if (item instanceof CalendarToDo) {
				entryHandle = _createAgendaTodo(iNativeCalHandle);
				handleError(entryHandle);
				parseCalendarTodoFields(item, entryHandle);
		
				entryHandle = _addCalendarToDo(iNativeCalHandle, entryHandle);
				handleError(entryHandle);
				addedItem = createCalendarTodo(entryHandle);
			} else {
				throw new IllegalArgumentException(
						item.getClass().getName());
			}
		} finally {
		    // The native working entry is freed whether the add succeeded or threw. Only positive
		    // values are handles; negative values are error codes and 0 means nothing was
		    // allocated.
		    if (entryHandle > 0) {
		        _deleteAgendaEntry(entryHandle);
		    }
		}
		
		// Listeners hear about the item only after the add succeeded and the native entry was
		// released.
		noteCalendarItemAdded(addedItem);
		return addedItem;
	}

	/**
	 * Updates an entry or TODO in the database with the properties of
	 * the specified item.  
	 * 
	 * @throws DatabaseException  if item not updated
	 * @throws NullPointerException if item is a null reference 
	 * @throws IllegalArgumentException if item is not a CalendarEntry
	 * 		or CalendarToDo. 
	 * @throws UnsupportedOperationException when trying to add a field
	 * 		that is unsupported for calendar fields
	 * @throws DatabaseUpdateException if the item was last modified by
	 * 		something else since the time stored in the Item, or if it
	 * 		was not retrieved from this database
	 * @throws DatabaseException if database is closed
	 */
	public synchronized void updateItem(Item item) throws DatabaseException,
		DatabaseUpdateException {
		checkDbOpen();
		
		ItemField lastModField;
		long lastModTime;
		int entryHandle = 0;
		lastModField = item.getField("LAST-MODIFIED");
		try {
			// Only items that came from this database carry a native id. Other CalendarEntry and
			// CalendarToDo objects are refused with DatabaseUpdateException.
			if (item instanceof EpocCalendarEntry) {
				EpocCalendarEntry epocCalEntry = (EpocCalendarEntry)item;
				int entryID = epocCalEntry.getEntryId();
				entryHandle = _getEntryHandleFromUid(iNativeCalHandle, entryID);
				
				handleError(entryHandle);
				
				lastModTime = lastModField.getDate().getTime();
				// Optimistic locking. The native side compares the stored last-modified time with
				// the one the item carries, and returns KErrAbort if they differ. handleError
				// turns that into DatabaseUpdateException.
				handleError(_prepareEntryForUpdate(entryHandle, lastModTime));
		
				parseCalendarEntry(epocCalEntry, entryHandle);
			} else if (item instanceof EpocCalendarToDo) { 
				EpocCalendarToDo epocToDo = (EpocCalendarToDo)item;
				int todoID = epocToDo.getTodoId();
				entryHandle = _getEntryHandleFromUid(iNativeCalHandle, todoID);
				handleError(entryHandle);
				
				lastModTime = lastModField.getDate().getTime();
				handleError(_prepareEntryForUpdate(entryHandle, lastModTime));
		
				parseCalendarTodoFields(item, entryHandle);
			} else if (item instanceof CalendarEntry || 
					item instanceof CalendarToDo) {
				throw new DatabaseUpdateException(
						item.getClass().getName());
			} else {
				throw new IllegalArgumentException(
						item.getClass().getName());
			}
			
			long result = _updateAgendaEntry(iNativeCalHandle, entryHandle);
			if (result < 0) {
				handleError((int)result);
			}

			// We have to modify time in ItemField to be what is stored 
			//		in database.
			Date d = lastModField.getDate();
			// The Date inside the item's own field is changed in place to the stamp the database
			// stored. A later updateItem on the same item then passes the prepare check instead of
			// failing with KErrAbort.
			d.setTime(result);
		} finally {
		    if (entryHandle > 0) {
			_deleteAgendaEntry(entryHandle);
		    }
		}
		noteCalendarItemUpdated(item);
	}

	/**
	 * Deletes the item from the database.
	 * 
	 * @throws DatabaseException if item is not an EpocCalendarEntry
	 * 		or EpocCalendarTodo, or if database is closed
	 */
	public synchronized void deleteItem(Item item) throws DatabaseException {
		checkDbOpen();
		
		int itemID;
		if (item instanceof EpocCalendarEntry) {
			EpocCalendarEntry epocCalEntry = (EpocCalendarEntry)item;
			itemID = epocCalEntry.getEntryId();
		} else if (item instanceof EpocCalendarToDo) {
			EpocCalendarToDo calToDo = (EpocCalendarToDo)item;
			itemID = calToDo.getTodoId();
		} else {
			// Items that did not come from this database have no native id to delete.
			throw new DatabaseException(item.getClass().getName());
		}
		handleError(_deleteEntryFromAgendaDb(iNativeCalHandle, itemID));
		noteCalendarItemDeleted(item);
		// Each delete bumps the counter, so iterators created earlier report themselves invalid.
		// Only delete and close bump it; add and update do not.
		iIteratorValidCount++; 
	}

	/**
	 * Determines whether a calendar field is supported by this database by
	 *	fieldName.
	 * @return <code>true</code> if support exists for field
	 */
	public boolean isSupported(String fieldName)
	{
		// The list mixes field names with parameter names and values. A null name gives false.
		if (fieldName != null) {
		    fieldName = fieldName.intern();
			if (fieldName == "ACCEPTED" ||
			fieldName == "ATTENDEE" ||
			fieldName == "CATEGORIES" ||
			fieldName == "CHAIR" ||
			fieldName == "CLASS" ||
			fieldName == "COMPLETED" ||
			fieldName == "CONFIDENTIAL" ||
			fieldName == "CREATED" ||
			fieldName == "DESCRIPTION" ||
			fieldName == "SUMMARY" ||
			fieldName == "DECLINED" ||
			fieldName == "DELEGATED" ||
			fieldName == "DUE" ||
			fieldName == "DTSTART" ||
			fieldName == "DTEND" ||
			fieldName == "FALSE" ||
			fieldName == "LAST-MODIFIED" ||
			fieldName == "LOCATION" ||
			fieldName == "NEEDS-ACTION" ||
			fieldName == "PARTSTAT" ||
			fieldName == "PRIORITY" ||
			fieldName == "PRIVATE" ||
			fieldName == "PUBLIC" ||
			fieldName == "REQ-PARTICIPANT" ||
			fieldName == "ROLE" ||
			fieldName == "RSVP" ||
			fieldName == "TENTATIVE" ||
			fieldName == "TEXT" ||
			fieldName == "TRUE" ||
			fieldName == "VALUE" ||
			fieldName == "DEFAULT-CALENDAR") {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds DatabaseListener listener to list of listeners.
	 */
	public void addDatabaseListener(DatabaseListener listener) {
		iListenerManager.addDatabaseListener(listener);
	}

	/**
	 * Removes DatabaseListener listener from list of listeners.
	 */
	public void removeDatabaseListener(DatabaseListener listener) {
		iListenerManager.removeDatabaseListener(listener);
	}
	
	/*
	 * Get an Item of the appropriate type for the supplied native handle.
	 * The handle should be an entry handle.
	 */
	Item createCalendarTodo(int entryHandle) throws DatabaseException {
		checkDbOpen();
		
		int agendaId = _getAgnEntryID(entryHandle);
		Item itemToDo = new EpocCalendarToDo(agendaId);
		
		addGenericFields(itemToDo, entryHandle, agendaId);
		
		// Add PRIORITY field.
		int priority = _getPriority(entryHandle);
		itemToDo.addField(new ItemField("PRIORITY",
			priority));
		
		// Add (optional) DUE and DTSTART fields
		long dueDate = _getDue(entryHandle);
	
		// This value is the native marker for a to-do with no due date. In that case neither DUE
		// nor DTSTART is added.
		if (dueDate != AGENDA_NULL_TTIME) {
			// Start date is the due date less the duration in days.
			int duration = _getDuration(entryHandle);
			// The to-do keeps only a due date and a duration in days, so DTSTART is rebuilt here.
			// With a duration of 3, the start is 3 * 86,400,000 ms before the due date. The long
			// constant keeps the product in long arithmetic.
			long startDate = dueDate - duration * 
				(MILLISECONDS_IN_DAY);
			long startDateInGregorianTime = dateConverter.
					toJavaTime(startDate);
			Date startDateDate = new Date(startDateInGregorianTime);
			itemToDo.addField(new ItemField("DTSTART", 
				startDateDate));
			
			// Add Due -- optional field.
			long dueDateInGregorianTime = dateConverter.toJavaTime(dueDate);
			Date thisDueDate = new Date(dueDateInGregorianTime);
			itemToDo.addField(new ItemField("DUE", 
				thisDueDate));
		}
		return itemToDo; 
	}

	/*
	 * Get an Item of the appropriate type for the supplied native handle.
	 * The handle should be an entry handle.
	 */
	Item createCalendarEntry(int entryHandle)
	    throws DatabaseException {

		int agendaId = _getAgnEntryID(entryHandle);
		EpocCalendarEntry itemEntry = new EpocCalendarEntry(agendaId);
		
		addGenericFields(itemEntry, entryHandle, agendaId);
	
		// Add DTSTART field required in entry.
		long epocTime = _getDTStart(entryHandle);
		long gregorianTime = dateConverter.toJavaTime(epocTime);
		Date thisDate = new Date(gregorianTime);
		itemEntry.addField(new ItemField("DTSTART", 
			thisDate));
			
		// Add DTEND field required in entry.
		epocTime = _getDTEnd(entryHandle);
		gregorianTime = dateConverter.toJavaTime(epocTime);
		thisDate = new Date(gregorianTime);
		itemEntry.addField(new ItemField("DTEND", 
			thisDate));
	
		// Add the repeat definition contained in entry (optional).
		int repeatHnd = _getRepeatHandle(entryHandle);
		handleError(repeatHnd);
		if (repeatHnd > 0) {
		    itemEntry.setRepeat(createRepeat(repeatHnd));
		}
		return itemEntry;
	}
	
	/*
	 * Return the handle for an Entry Item with the specified entryId.
	 * @param entryId the database identifier for an entry.
	 * @return the handle of the entry with the specified entryId.
	 */
	int getEntryHandleFromUid(int entryId) {
	    return _getEntryHandleFromUid(iNativeCalHandle, entryId);
	}
		
	/**
	 * Throws a DatabaseException if an error code is set.
	 * @param errorCode The error code to be checked.    
	 * @exception DatabaseException if errorCode is not ok
	 *         on some errors message will be appended to the error code
	 */
	static void handleError(int errorCode, String errorMessage)
	    throws DatabaseException {
	    // Zero and positive values are handles or results, not errors. Out-of-memory and update
	    // conflicts get their own exception types, and every other code becomes its number as the
	    // message.
	    if (errorCode < 0) {
	        switch (errorCode) {
	            case KErrNoMemory:
	                throw new OutOfMemoryError();
	            case KErrNotSupported:
	                throw new IllegalArgumentException(errorMessage);
	            case KErrAbort:
	                throw new DatabaseUpdateException("Entry changed since retrieved");
	            default:
	                throw new DatabaseException(Integer.toString(errorCode));
	        }
	    }
	}

	/**
	 * Throws a DatabaseException if an error code is set.
	 * @param errorCode The error code to be checked.
	 * @exception DatabaseException if errorCode is not ok
	 */
	static void handleError(int errorCode) throws DatabaseException {
	    handleError(errorCode, "");
	}

	/*
	 * Returns whether iterator is valid. Number is valid until database
	 * is modified or closed.
	 */
	boolean isIteratorValid(int iteratorCount) {
		if(iteratorCount != iIteratorValidCount)
			return false;
		return true;
	}
	
	/**
	 * Closes database and releases native resources.  
	 */
	protected void finalize() throws Throwable {
		closeAndCleanup();
		super.finalize();
	}

	private void noteCalendarItemAdded(Item item) {
		iListenerManager.noteItemAdded(this, item);
	}
	private void noteCalendarItemUpdated(Item item) {
		iListenerManager.noteItemUpdated(this, item);
	}
	private void noteCalendarItemDeleted(Item item) {
		iListenerManager.noteItemDeleted(this, item);
	}
	private void noteCalendarClosed() {
		iListenerManager.noteClosed(this);
	}

    private void parseCalendarTodoFields(Item item, int entryHandle)
        throws DatabaseException {    
    	// Set the fields of the ToDo on the native entry.
    	long dueDate = 0; // The date & time by which the To-Do is to be completed.
    	long startDate = 0;
    	ItemField[] fields;
        
        fields = item.getFields();
        String fieldName = null;
        
        try {
            for (int k=0, size=(fields == null) ? 0 : fields.length; k<size; k++) {
        	ItemField field = fields[k];
        	fieldName = field.getFieldName();
        	fieldName = fieldName.intern();
    
    		if (parseGenericField(item, field, entryHandle, fieldName)) {
    		    /* Field was supported generic field; move on to next field. */
    		} else if (fieldName == "PRIORITY") {
                    
    			int priority = field.getInt();
    			// Priority must be 0 to 9.
    			if (priority < 0 || priority > 9) {
    			    throw new IllegalArgumentException(
    			    		"PRIORITY");
    			}
    			_setPriority(entryHandle,priority);
    		} else if (fieldName == "DTSTART") {
    		    checkNoParams(field);
    			startDate = extractDateNum(field);
    		} else if (fieldName == "DUE") {
    		    checkNoParams(field);
    			dueDate = extractDateNum(field);
    		} else {
    			throw new UnsupportedOperationException(fieldName);
    		}
        }
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException(fieldName);
        }
		// Calculate the duration of the task, only if both dates are defined.
		if (dueDate > 0) {
		    if (startDate > 0) {
			if (dueDate > startDate) {
			    // Duration is stored in whole days, rounded down. A due date 36 hours after the
			    // start gives 1, so createCalendarTodo reads the start back 24 hours before the
			    // due date.
			    int duration = (int)((dueDate - startDate) / MILLISECONDS_IN_DAY);
			    _setDuration(entryHandle, duration);
			}
		    }
			_setDue(entryHandle, dueDate);
		} else if (startDate > 0) {
			_setDue(entryHandle, startDate);
		}	
    }
    /**
     * Adds fields to the entryHandle.
     */
    private void parseCalendarEntry(CalendarEntry entry, int entryHandle)
	throws DatabaseException {
		
		long startDate = 0;
		long endDate = 0;
		ItemField[] fields; 
		
		fields = entry.getFields();
		String fieldName = null;
		
		try {
			for (int k=0, size=(fields == null) ? 0 : fields.length; k<size; k++) {
				ItemField field = fields[k];
				fieldName = field.getFieldName();
				fieldName = fieldName.intern();
		
				if (parseGenericField(entry, field, entryHandle, fieldName)) {
					/* Field was supported generic field; move on to next field. */
				} else if (fieldName == "DTSTART") {
				    checkNoParams(field);
					startDate = extractDateNum(field);
				} else if (fieldName == "DTEND") {
				    checkNoParams(field);
					endDate = extractDateNum(field);
				} else {
				    throw new UnsupportedOperationException(fieldName);
				}
			}
		} catch (IllegalStateException e) {
            throw new IllegalArgumentException(fieldName);
        }
		// DTSTART is required. A missing DTEND is allowed, but if DTEND is present it must not be
		// before DTSTART. The repeat is set only after the dates, and it is anchored on the start
		// date.
		if (startDate > 0 && (endDate == 0 || endDate >= startDate)) {
		    _setDTStartAndDTEnd(entryHandle, startDate, endDate);
		    
		    Repeat repeat = entry.getRepeat();
		    if (repeat != null)
			parseRepeat(repeat, startDate, entryHandle);	
		} else {
		    throw new IllegalArgumentException("DTSTART");
		}
    }
    
    /**
	 * Returns <code>true</code> if field based on fieldName was
	 * generic field and it was added to the entryHandle.
     * Generic fields are CLASS, DESCRIPTION, SUMMARY, CREATED,
     * LAST-MODIFIED, LOCATION, ATTENDEE and CATEGORIES.
     * 
     * @param item is the item where the field is (really) present.
     * @param field is the field being added to entryHandle.
     * @param entryHandle is the handle for the entry being created.
     * @param fieldName is the name of the field being added
	 * @return <code>true</code> if field added was a generic field.
	 * @throws DatabaseException if generic field had errors 
     */
    private boolean parseGenericField(Item item, ItemField field, int entryHandle, 
		String fieldName) throws DatabaseException {
    
		if (fieldName == "CLASS") {
			int classValue;
			// Using .intern then == so this is more efficient.
			String access = field.getString();
			// Interned so the == comparisons with the CLASS literals below hold.
			access = access.intern();
			if (access == "PUBLIC") {                
			    classValue = AGENDA_STATUS_OPEN;
			} else if (access == "CONFIDENTIAL") {
			    classValue = AGENDA_STATUS_RESTRICTED; 
			} else if (access == "PRIVATE") {
			    classValue = AGENDA_STATUS_PRIVATE;
			} else {
			    throw new UnsupportedOperationException(access);
			}
			_setClass(entryHandle, classValue);
		} else if (fieldName == "DESCRIPTION") {
		    checkNoParams(field);
			handleError(_setDescription(entryHandle,
				field.getString()), "DESCRIPTION");
		} else if (fieldName == "SUMMARY") {
		    checkNoParams(field);
			handleError(_setSummary(entryHandle,field.getString()),
				"SUMMARY");
		} else if (fieldName == "CREATED" ||
			fieldName == "LAST-MODIFIED") {
			// Maintained by the database; ignored here.
		} else if (fieldName == "LOCATION") {
		    checkNoParams(field);
			handleError(_setLocation(entryHandle, field.getString()),
				"LOCATION");
		} else if (fieldName == "ATTENDEE") {
			String name = field.getString();
			// Defaults apply when the parameter is absent: an ordinary attendee, NEEDS-ACTION and
			// no RSVP.
			int role = AGENDA_ATTENDEE_ROLE_ATTENDEE;
			int partstat = AGENDA_ATTENDEE_STATUS_NEEDS_ACTION;
			boolean rsvp = false;
			
			Parameter[] params = field.getParameters();
			if( params != null) {
    			for (int k=0, isize=params.length; k<isize; k++) {
    				Parameter param = params[k];
    				
    				String pName = param.getName();
    				String pValue = param.getValue();
    				pName = pName.intern();
    				// Interned so the == comparisons with the parameter name and value literals
    				// below hold.
    				pValue = pValue.intern();
    				   
    				if (pName == "ROLE") {
    					// Ignore REQ_PARTICIPANT, OPT_PARTICIPANT and
    				    //	NON_PARTICIPANT
    					if (pValue == "CHAIR") {
    						role = AGENDA_ATTENDEE_ROLE_ORGANIZER;
    					} else if (pValue != "REQ-PARTICIPANT" &&
						pValue != "OPT-PARTICIPANT" &&
						pValue != "NON-PARTICIPANT") {
    					    /* Unparsable role value */
    					    throw new IllegalArgumentException(pValue);
    					}
    				} else if (pName == "PARTSTAT") {
    					partstat = parsePartstat(item, pValue);
    				} else if (pName == "RSVP") {
    					if (pValue == "TRUE") {
    						rsvp = true;
    					} else if (pValue != "FALSE") {
    					    throw new IllegalArgumentException(pValue);
    					}
    				} else {
    					// Any other attendee parameter always throws.
    					checkParam(field, pName, 
    							UNSUPPORTED_ATTENDEE_PARAMS);
    				}
    			}
		    	}
		    	handleError(_addAttendee(entryHandle, name, role, partstat, rsvp),
		    		"ATTENDEE");
		}  else if (fieldName == "CATEGORIES") {
			checkNoParams(field);
			handleError(_addCategory(entryHandle, field.getString()),
				"CATEGORIES");
		} else {
			return false;
		}
	    return true;
    }
    
    private static void checkNoParams(ItemField field) {
		Parameter[] params = field.getParameters();
		if (params != null) {
		    String[] unsupportedParams = UNSUPPORTED_DATE_PARAMS;
		    String name = field.getFieldName();
		    if (name.equals("DESCRIPTION") ||
			    name.equals("SUMMARY") ||
			    name.equals("LOCATION")) {
			unsupportedParams = UNSUPPORTED_DESCRIPTION_SUMMARY_LOCATION_PARAMS;
		    } else if (name.equals("CATEGORIES")) {
			unsupportedParams = UNSUPPORTED_CATEGORIES_PARAMS;
		    }
		    // Any parameter on the field makes this throw. Only the first parameter's name decides
		    // which exception: UnsupportedOperationException if it is in the list for this field,
		    // IllegalArgumentException otherwise.
		    String paramName = params[0].getName();
		    checkParam(field, paramName, unsupportedParams);
		}
    }

    private static void checkParam(ItemField field, String paramName,
    		String[] unsupportedParams) {
		int paramCount = unsupportedParams.length;
		// This never returns normally. A listed name is reported as unsupported, and every other
		// name as invalid.
		for (int j = paramCount - 1; j >= 0; j--) {
		    if (paramName.equals(unsupportedParams[j])) {
			throw new UnsupportedOperationException(paramName);
		    }
		}
		throw new IllegalArgumentException(paramName);
    }

    private static int parsePartstat(Item item, String pValue) {
		/* pValue is interned before this call */
		if (pValue == "ACCEPTED"){
			return AGENDA_ATTENDEE_STATUS_ACCEPTED;
		} else if (pValue == "NEEDS-ACTION") {
			return AGENDA_ATTENDEE_STATUS_NEEDS_ACTION;
		} else if (pValue == "DECLINED") {
			return AGENDA_ATTENDEE_STATUS_DECLINED;
		} else if (pValue == "TENTATIVE") {
			return AGENDA_ATTENDEE_STATUS_TENTATIVE;
		} else if (pValue == "DELEGATED") {
			return AGENDA_ATTENDEE_STATUS_DELEGATED;
		} else if (item instanceof CalendarToDo) {
			if (pValue == "COMPLETED") {
				return AGENDA_ATTENDEE_STATUS_COMPLETED; 
			} else if (pValue == "IN-PROCESS"){
				return AGENDA_ATTENDEE_STATUS_NEEDS_ACTION;
			}
		}
		throw new IllegalArgumentException(pValue);
    }
    
    /**
     * Sets the native repeat definition of an entry from its Repeat.
     * Only a single repeat rule is supported; repeat dates and except
     * rules are not.  The repeat is only set when the end date is at
     * least a day after the start, or when there is no end date and the
     * count is not 1.
     * 
     * @param repeat the repeat of the entry
     * @param startDateInEpocTime start date of the entry
     * @param entryHandle handle of the native entry
     * @throws DatabaseException if the native repeat could not be set
     */
        private void parseRepeat(Repeat repeat, long startDateInEpocTime, int entryHandle) throws DatabaseException {
		RepeatRule[] rrules;
		int i;
		int[] payLoad = null;
		int repeatType = -1;
		int frequency, interval, count;
		long endDateInEpocTime = 0;
        
		// Explicit repeat dates cannot be stored natively.
		if (repeat.getRepeatDates() != null)
	    	throw new UnsupportedOperationException(REPEAT + "RDATE");
        
		// Parse RRULE property.
		rrules = repeat.getRepeatRules();
		// Exactly one RRULE is accepted; a missing RRULE is rejected the same as several.
		if (rrules == null || rrules.length > 1) {
	    	throw new UnsupportedOperationException(REPEAT + "RRULE");
		} else {
    		RepeatRule rule = rrules[0];
			
    		// Unsupported extra items.
    		checkRuleFieldAbsent(rule, RPT_BYWEEKNO);
    		checkRuleFieldAbsent(rule, RPT_BYHOUR);
    		checkRuleFieldAbsent(rule, RPT_BYMINUTE);
    		checkRuleFieldAbsent(rule, RPT_BYSETPOS);

    		frequency = rule.getFrequency();
    		interval = rule.getInterval();
    		count = rule.getCount();
    		
    		Date endDate = rule.getEndDate();
    		if (endDate != null) {
    		    endDateInEpocTime = dateConverter.toEpocTime(endDate.getTime());
    		    if (endDateInEpocTime < startDateInEpocTime) {
    		        throw new IllegalArgumentException(REPEAT);
    		    }
    		    if (endDateInEpocTime > TIME_FROM_EPOCH_TO_2100) {
    		        endDateInEpocTime = TIME_FROM_EPOCH_TO_2100;
    		    }
    		}
    
    		// A repeat is written only when the end is at least one whole day after the start, or
    		// when there is no end date and the count is not 1. Otherwise the entry is saved with
    		// no repeat and no exception is thrown.
    		if ((endDateInEpocTime >= startDateInEpocTime + MILLISECONDS_IN_DAY) || 
    		        (endDateInEpocTime == 0 && count != 1)) {
	
    		    switch (frequency) 
    		    {
    		    	// Frequencies 0 and 1 are rejected. 2 to 5 are daily, weekly, monthly and
    		    	// yearly.
    		    	case RepeatRule.MINUTELY:
    		    	case RepeatRule.HOURLY:
    		    	    throw new UnsupportedOperationException(REPEAT + "FREQ");
    		    	case RepeatRule.DAILY:
    		    		repeatType = AGENDA_REPEAT_DAILY;
    		    		checkRuleFieldAbsent(rule, RPT_BYMONTH);
    		    		checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
    		    		checkRuleFieldAbsent(rule, RPT_BYMONTHDAY);
    		    		checkRuleFieldAbsent(rule, RPT_BYDAY);
    		    	    break;
    	    		case RepeatRule.WEEKLY:
	    		    	  	repeatType = AGENDA_REPEAT_WEEKLY;
    	    		    	checkRuleFieldAbsent(rule, RPT_BYMONTH);
    	    		    	checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
    	    		    	checkRuleFieldAbsent(rule, RPT_BYMONTHDAY);
                       		payLoad = rule.getWeekday();
    	    		    	// Translate to the Epoc constants
    	    		    	if (payLoad != null) {
    	    		    		int byDaysPayloadLength = payLoad.length;
    	    		    		for (i = 0; i < byDaysPayloadLength; i++) {
        	    		    	    int day = payLoad[i];
        	    		    	    if (day < CALENDAR_FIRST_DAY_OF_WEEK || day > CALENDAR_LAST_DAY_OF_WEEK ) {
        	    		    	       	throw new UnsupportedOperationException(REPEAT + "BYDAY" + ' ' + day);
        	    		    	    }
     	    		    	        // The weekday values are rewritten in place in the array
     	    		    	        // returned by getWeekday, from calendar numbering 1 to 7 into
     	    		    	        // Epoc numbering.
     	    		    	        payLoad[i] = calendarToEpocDay(day);
    	    		    		}
    	    		    	}
    	    		    	break;
    		    	case RepeatRule.MONTHLY: {
    		    		int[] monthDayPayload = rule.getMonthDay();
    		    		int[] weekdayPayload = rule.getWeekday();
    		    	    if (monthDayPayload != null) {
    		    	    	repeatType = AGENDA_REPEAT_MONTHLY_BY_DATES;
    		    	    	checkRuleFieldAbsent(rule, RPT_BYMONTH);
    		    	    	checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
    		    	    	checkRuleFieldAbsent(rule, RPT_BYDAY);
				// Epoc month days start at 0
    		    	    	payLoad = monthDayPayload;
    		    	    	int byMonthDayLen = payLoad.length;
    		    	    	for (i = 0; i < byMonthDayLen; i++) {
    		    	    	    int day = payLoad[i];
    		    	    	    if (day < 0) {
    		    	    		throw new UnsupportedOperationException(REPEAT + "BYMONTHDAY" +
    		    	    			' ' + day);
    		    	    	    }
    		    	    	    // Epoc month days start at 0, so day 1 is sent as 0. createRepeat
    		    	    	    // adds 1 back.
    		    	    	    payLoad[i] = day - 1;
    		    	    	}
    		    	    }  else if (weekdayPayload != null) {
					repeatType = AGENDA_REPEAT_MONTHLY_BY_DAYS;
					checkRuleFieldAbsent(rule, RPT_BYMONTH);
					checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
					checkRuleFieldAbsent(rule, RPT_BYMONTHDAY);
					int byDaysPayloadLength = weekdayPayload.length;
					for (i = 0; i < byDaysPayloadLength; i++) {
					    int day = weekdayPayload[i];
					    // Monthly-by-day values are range checked against 1 to 42 and passed on
					    // unconverted.
					    if (day <  CALENDAR_FIRST_DAY_OF_WEEK ||
						    day >  LAST_DAY_OF_FOURTH_WEEK) {
						throw new UnsupportedOperationException(REPEAT + "BYDAY" + ' ' + day);						
					    }
					}
					payLoad = weekdayPayload;
    		    	    } else {
				    repeatType = AGENDA_REPEAT_MONTHLY_BY_DATES;
				    checkRuleFieldAbsent(rule, RPT_BYMONTH);
				    checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
				    checkRuleFieldAbsent(rule, RPT_BYMONTHDAY);
				    checkRuleFieldAbsent(rule, RPT_BYDAY);
				}
    		    	    break;
    		    	}
    	    		case RepeatRule.YEARLY: {
    	    			    checkRuleFieldAbsent(rule, RPT_BYYEARDAY);
    	    			    checkRuleFieldAbsent(rule, RPT_BYMONTHDAY);
    	    			    int[] byMonthPayload = rule.getMonth();
    	    			    int[] weekdayPayload = rule.getWeekday(); 
    	    	    	    if (byMonthPayload != null && byMonthPayload.length == 1 &&
    	    	    	    	    weekdayPayload != null && weekdayPayload.length == 1 &&
    	    	    			weekdayPayload[0] >= FIRST_DAY_OF_FIRST_WEEK &&
    	    	    			weekdayPayload[0] <= LAST_DAY_OF_FOURTH_WEEK) {				

    	    	    	        repeatType = AGENDA_REPEAT_YEARLY_BY_DAY;
    	    	    	        // Payload is day of week, week in month and month.
    	    	    	        payLoad = new int[3];
    	    	    			int dayOfWeek = weekdayPayload[0] % DAYS_IN_WEEK;
    	    	    			if(dayOfWeek == 0) {
    	    	    				dayOfWeek = CALENDAR_LAST_DAY_OF_WEEK;
    	    	    			}
    	    	    			int day = calendarToEpocDay(dayOfWeek);
    	    					// Weekday values 8 to 42 encode (week in month + 1) * 7 + calendar
    	    					// day. For 16: day 16 % 7 = 2 (Monday, Epoc 0), week (16 - 1) / 7
    	    					// - 1 = 1. For 14: 14 % 7 = 0 becomes 7 (Saturday), week 0.
    	    					// createRepeat rebuilds the same numbers, so both sides must
    	    					// change together.
    	    					int weekInMonth = (weekdayPayload[0] - 1) / DAYS_IN_WEEK;
    	    					weekInMonth--;
    	    	    			payLoad[0] = day;
    	    	    			payLoad[1] = weekInMonth;
    	    	    			payLoad[2] = byMonthPayload[0];
    	    	    	    } else {
				// This branch covers every yearly rule that is not exactly one month plus one
				// weekday in the 8 to 42 range. Such a rule may carry neither BYMONTH nor BYDAY.
				repeatType = AGENDA_REPEAT_YEARLY_BY_DATE;
				checkRuleFieldAbsent(rule, RPT_BYMONTH);
				checkRuleFieldAbsent(rule, RPT_BYDAY);
	    	    	}
    	    	    break;
    	    		}
    		    }// end switch

				handleError(_setRepeatDef(entryHandle,
						repeatType,
						interval, count, payLoad,
						startDateInEpocTime,
						endDateInEpocTime,
						getRepeatExceptionDates(repeat)));
		    }
		}
	}
    
	  	// Check that a ruleField is not present, throws 
		// UnsupportedOperationException if it is.
	    private static void checkRuleFieldAbsent(RepeatRule rule, int ruleField) {
	        int[] ruleValue = null;

			switch(ruleField)
			{
				case RPT_BYMONTH:
					ruleValue = rule.getMonth();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYMONTH");
					break;
				case RPT_BYWEEKNO:
					ruleValue = rule.getWeeknum(); 
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYWEEKNO");
					break;
				case RPT_BYYEARDAY:
					ruleValue = rule.getYearDay();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYYEARDAY");
					break;
				case RPT_BYMONTHDAY:
					ruleValue = rule.getMonthDay();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYMONTHDAY");
					break;
				case RPT_BYDAY:
					ruleValue = rule.getWeekday();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYDAY");
					break;
				case RPT_BYHOUR:
					ruleValue = rule.getHour();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYHOUR");
					break;
				case RPT_BYMINUTE:
					ruleValue = rule.getMinute();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYMINUTE");
					break;
				case RPT_BYSETPOS:
					ruleValue = rule.getSetPos();
					if (ruleValue != null)
			    		throw new UnsupportedOperationException(REPEAT + "BYSETPOS");
					break;
			}
		
	    }
	    
		/*
		 * Retrieves the times of the exception Dates of the repeat,
		 * or null if there are none.
		 */
    	private long[] getRepeatExceptionDates(Repeat repeat)
	    {
    		Date[] exdates;
			Date date;
			int i;
    		
			// Except rules are rejected. Only explicit except dates are passed on.
			if (repeat.getExceptRules() != null) {
			    throw new UnsupportedOperationException(REPEAT +
				    "EXRULE");
			}
		    
			exdates = repeat.getExceptDates();
		
			if (exdates != null) {
				// Exception dates are passed as Epoc times, in the same order as in the Repeat.
				long[] exportList = new long[exdates.length];
			    for (i = exdates.length - 1; i >= 0; i--) {
			        date = exdates[i];
			        exportList[i] = dateConverter.toEpocTime(date.getTime());
			    }
			    return exportList;
			}
			return null;
	    }
	    
	    private void addGenericFields(Item item, int entryHandle, int agendaId) throws DatabaseException {
		String value = null;
		
		// Add CATEGORIES property (optional).
		int categoriesCount = _getCategoryCount(entryHandle);
		for (int j = 0; j<categoriesCount; j++)
		{
			value = _getCategory(entryHandle, j);
			item.addField(new ItemField("CATEGORIES", value));
		}
		
		// Add CLASS property (optional), default PUBLIC.
		String access = "PUBLIC";
		
		switch (_getClass(entryHandle))
		{
			case AGENDA_STATUS_PRIVATE:
			    access = "PRIVATE";
			    break;
			case AGENDA_STATUS_RESTRICTED:
			    access = "CONFIDENTIAL";
			    break;
			case AGENDA_STATUS_OPEN:
		    // Any unknown native class value is reported as PUBLIC.
		    default:
			access = "PUBLIC";
		}
		item.addField(new ItemField("CLASS", access));
		
		// Add DESCRIPTION property (optional).
		value = _getDescription(entryHandle);
		if (value != null) {
		    item.addField(new ItemField("DESCRIPTION",
			    value));
		}
				
		// Add SUMMARY property (optional).
		value = _getSummary(entryHandle);
		if (value != null) {
		    item.addField(new ItemField("SUMMARY",
			    value));
		}
		// Add LOCATION property (optional).
		value = _getLocation(entryHandle);
		if (value != null) {
		    item.addField(new ItemField("LOCATION",
				value));
		}
		
		// Add ATTENDEE property
		String attendeeValue = null;
		int attendeeCount = _getAttendeeCount(entryHandle);
		for (int attendeeIndex = 0; attendeeIndex < attendeeCount;
			attendeeIndex++){
		    // The first three chars hold role, status and rsvp; the name follows.
		    attendeeValue = _getAttendee(entryHandle, attendeeIndex);
		    
		    // The first three chars hold role, status and RSVP as small char codes, not digits,
		    // and the name starts at index 3. The switch cases below compare those chars against
		    // the int constants directly.
		    value = attendeeValue.substring(3);
		    ItemField attendeeField = new ItemField("ATTENDEE", value);
	   
		    switch (attendeeValue.charAt(ATTENDEE_CHAR_POS_ROLE)) {
		    case AGENDA_ATTENDEE_ROLE_ORGANIZER:
		    	attendeeField.addParameter(new Parameter("ROLE", "CHAIR"));
		    	break;
		    case AGENDA_ATTENDEE_ROLE_ATTENDEE:
		    default:
			if (iRoleDefaultParam == null) {
			    iRoleDefaultParam = new Parameter("ROLE", "REQ-PARTICIPANT");
			}
			attendeeField.addParameter(iRoleDefaultParam);
		    }
		    
		    addPartstatParam(item, attendeeField, 
		    		attendeeValue.charAt(ATTENDEE_CHAR_POS_STATUS));

		    if (attendeeValue.charAt(ATTENDEE_CHAR_POS_RSVP) != 0) {
			if (iRsvpTrueParam == null) {
			    iRsvpTrueParam = new Parameter("RSVP", "TRUE");
			}
			attendeeField.addParameter(iRsvpTrueParam);
		    } else {
			if (iRsvpFalseParam == null) {
			    iRsvpFalseParam = new Parameter("RSVP", "FALSE");
			}
			attendeeField.addParameter(iRsvpFalseParam);
		    }
		    

			item.addField(attendeeField);
		}
		
		// Add CREATED field and LAST-MODIFED field (optional for writing),
		// required for reading.
		long date = _getCreated(entryHandle);
		long gregorianTime = dateConverter.toJavaTime(date);
		Date thisDate = new Date(gregorianTime);
		item.addField(new ItemField("CREATED", thisDate));
		
		date = _getLastModified(entryHandle);
		// LAST-MODIFIED is kept exactly as the native side returns it, without DateConverter.
		// updateItem passes it back to _prepareEntryForUpdate in the same form, so the two must
		// stay in step.
		thisDate = new Date(date);
		item.addField(new ItemField("LAST-MODIFIED", thisDate));
	    }
		
		private static void addPartstatParam(Item item, 
				ItemField attendeeField, char partstat) {
			String paramValue;
		    switch (partstat) {
		    // CONFIRMED reads back as ACCEPTED. COMPLETED becomes ACCEPTED on entries. Unknown
		    // codes, including SENT, become NEEDS-ACTION.
		    case AGENDA_ATTENDEE_STATUS_ACCEPTED: 
		    case AGENDA_ATTENDEE_STATUS_CONFIRMED:
		    	paramValue = "ACCEPTED";
		    	break;
		    case AGENDA_ATTENDEE_STATUS_NEEDS_ACTION:
		    	paramValue = "NEEDS-ACTION";
		    	break;
		    case AGENDA_ATTENDEE_STATUS_DECLINED:
		    	paramValue = "DECLINED";
		    	break;
		    case AGENDA_ATTENDEE_STATUS_TENTATIVE:
		    	paramValue = "TENTATIVE";
		    	break;
		    case AGENDA_ATTENDEE_STATUS_COMPLETED:
		    	if (item instanceof CalendarToDo) {
		    		paramValue = "COMPLETED";
		    	} else {
		    		paramValue = "ACCEPTED";
		    	}
		    	break;
		    case AGENDA_ATTENDEE_STATUS_DELEGATED:
		    	paramValue = "DELEGATED";
		    	break;
		    default:
		    	paramValue = "NEEDS-ACTION";
		    }
		    attendeeField.addParameter(new Parameter("PARTSTAT", paramValue));
		}

		// Build a Repeat from the native repeat definition.
	    private Repeat createRepeat(int repeatHnd) {
	        RepeatRule rrule;
	        Repeat repeat;
	        Date date;
	        
    	    // Layout: [interval, native repeat type, type-specific data from REMAINING_DATA_POS
    	    // on].
    	    int[] def = _getRepeatDef(repeatHnd);
    	    rrule = new RepeatRule();
    	    rrule.setInterval(def[INTERVAL_POS]);
	        switch(def[FREQUENCY_POS]) {
			 	case AGENDA_REPEAT_DAILY:
			 	   	rrule.setFrequency(RepeatRule.DAILY);
	        		break;
			    case AGENDA_REPEAT_WEEKLY:			    
			    	rrule.setFrequency(RepeatRule.WEEKLY);
			    	for(int weekdayArrayIndex = REMAINING_DATA_POS;
			    	weekdayArrayIndex < def.length;
			    	weekdayArrayIndex++) {
			    		rrule.addWeekday(epocToCalendarDay(def[weekdayArrayIndex]));
			    	}
	        		break;
			    case AGENDA_REPEAT_MONTHLY_BY_DATES:
			    	
			    	int monthDayArrayIndex = REMAINING_DATA_POS;
			    	rrule.setFrequency(RepeatRule.MONTHLY);
			    	for(monthDayArrayIndex = REMAINING_DATA_POS;
			    			monthDayArrayIndex < def.length; monthDayArrayIndex++) {
				    	// Epoc month days start at 0, so add 1.
			    		rrule.addMonthDay(def[monthDayArrayIndex] + 1);
			    	}
	        		break;
			    case AGENDA_REPEAT_MONTHLY_BY_DAYS:
			    	int weekdayIndex = REMAINING_DATA_POS;
			    	rrule.setFrequency(RepeatRule.MONTHLY);
			    	int weekdayPosIndex = REMAINING_DATA_POS;
			    	for (weekdayIndex = REMAINING_DATA_POS; 
			    	weekdayIndex < def.length; weekdayIndex++) {
	    	    		int weekInMonth = def[weekdayIndex];
	    	    		// For monthly-by-day repeats the data entries are week-in-month numbers,
	    	    		// and the days in each week are fetched separately.
	    	    		int[] daysOfWeek = _getDaysInWeekOfMonth(
					repeatHnd, weekInMonth);
		    	    	for (weekdayPosIndex = 0; weekdayPosIndex < daysOfWeek.length; 
		    	    	weekdayPosIndex++) {
			    	    	int dayOfWeek = epocToCalendarDay(
					daysOfWeek[weekdayPosIndex]);
			    	    	// This is the inverse of the encoding in parseRepeat. Week 0 Monday
			    	    	// gives (0 + 1) * 7 + 2 = 9; week 3 Saturday gives 4 * 7 + 7 = 35.
			    	    	int calendarDay = (weekInMonth + 1) * DAYS_IN_WEEK + dayOfWeek;
			    	    	rrule.addWeekday(calendarDay);
		    	    	}
			    	}
	        		break;
			    case AGENDA_REPEAT_YEARLY_BY_DATE:
	        		rrule.setFrequency(RepeatRule.YEARLY);
	        		break;
			    case AGENDA_REPEAT_YEARLY_BY_DAY:

			    	rrule.setFrequency(RepeatRule.YEARLY);
			    	int dayOfWeek = epocToCalendarDay(
			    			def[AGENDA_REPEAT_YEARLY_BY_DAY__DAY_POS]);
			    	rrule.addWeekday((def[AGENDA_REPEAT_YEARLY_BY_DAY__WEEKINMONTH_POS] + 1)
			    			* DAYS_IN_WEEK + dayOfWeek);
			    	rrule.addMonth(def[AGENDA_REPEAT_YEARLY_BY_DAY__MONTH_POS]);
	        		break;
	        }
   	        // Check if endDate -- If this is supported it will be same as count.
     		long[] repeatDates = _getRepeatDates(repeatHnd);
     		// Index 0 of the native array holds the end date, and it is used only when positive.
     		// The remaining entries are exception dates.
     		long endDate = repeatDates[END_DATE_POS];
	        if (endDate > 0) {
	        	date = new Date(dateConverter.toJavaTime(endDate));
	        	rrule.setEndDate(date);
	        }
		 	    
		 	    // Rule is completed.
	        repeat = new Repeat();
	        repeat.addRepeatRule(rrule);
        
		    // exception types EXDATE.
		    for (int dateIndex = 1, length = repeatDates.length; 
		    			dateIndex < length; dateIndex++) {
				long exceptionDate = repeatDates[dateIndex];
				long exceptionDateInGregorianTitme 
					= dateConverter.toJavaTime(exceptionDate);
				date = new Date(exceptionDateInGregorianTitme);
		    	repeat.addExceptDate(date);
		    }
	        return repeat;
	    }

    /**
     * Filtering iterator based on field values.
     */
	private Iterator createFilteringIterator(int type, int filter) 
			throws DatabaseException {
		int entryHandle;
		entryHandle = _getEntryIteratorHandle(iNativeCalHandle, type, filter);
		handleError(entryHandle);
		return new EpocCalendarFilteringItemIterator(
				this, entryHandle, iIteratorValidCount);
	}
	
    /**
     * Filtering iterator based on CLASS, CATEGORIES,  DESCRIPTION, LOCATION,
     * ATTENDEE, and SUMMARY fields.
     * @param  fieldValue  value of field, if null filter on existence of field.
     */
	private Iterator createStringFilteringIterator(int filterType, 
			Object fieldValue) throws DatabaseException {
		int entryHandle;
		if (fieldValue instanceof String) {
		    String filterTypeString = (String)fieldValue;
			entryHandle = _getEntryIteratorHandle(iNativeCalHandle, filterType, 
					filterTypeString);
		} else if (fieldValue == null) {
		    // With no value, the filter is on whether the field exists at all.
		    entryHandle = _getEntryIteratorHandle(iNativeCalHandle, FILTER_STATUS_NAME_ONLY_NULL_VALUES, 
		    		filterType);
		} else {
		    // Values other than String or null are rejected for these text fields.
		    throw new DatabaseException();
		}
		handleError(entryHandle);
		return new EpocCalendarFilteringItemIterator(
				this, entryHandle, iIteratorValidCount);
	}

	/**
	 * Return an iterator of the items with the uids given by the native
	 * pre-filter, restricted to the specified item type.
	 * @return an iterator of Items filtered on a specific uid range.
	 */
	private Iterator createFilteredIterator(int preFilterType, int prefilterFilterType) 
			throws DatabaseException {
		int[] filteredUids = _getFilteredUids(iNativeCalHandle, 
				preFilterType);
		if (filteredUids != null) {
		    return new EpocCalendarFilteredItemIterator(this, 
		    		filteredUids, prefilterFilterType);
		} else {
		    return EmptyIterator.instance();
		}
	}
	
	private Iterator createDateFilteredIterator(int preFilterType, 
			int postFilterType, Date date) throws DatabaseException {
		long time = date.getTime();
		long timeInEpoc = dateConverter.toEpocTime(time);
		int[] filteredUids = _getFilteredUids(iNativeCalHandle, 
				preFilterType, timeInEpoc);
		if (filteredUids != null) {
		    return new EpocCalendarFilteredItemIterator(this, 
		    		filteredUids, postFilterType);
		} else {
		    return EmptyIterator.instance();
		}
	}

	/**
     * Repeat rule days of week values:
	 *   epoc day value			Calendar value
	 *     6					1 (Sunday)
	 *     0	 				2 (Monday)
	 *     1 					3 (Tuesday)
	 *     2 					4 (Wednesday)
	 *     3 					5 (Thursday)
	 *     4 					6 (Friday)
	 *     5 					7 (Saturday)
     */
    private static int epocToCalendarDay(int epocDay) {
    	// Epoc numbering starts with Monday at 0 and calendar numbering with Sunday at 1. Epoc 6
    	// gives 8, which wraps to 1.
    	int calendarDay = epocDay + 2;
    	if(calendarDay == FIRST_DAY_OF_FIRST_WEEK) {
    		calendarDay -= DAYS_IN_WEEK;
    	}
    	return calendarDay;
	 }
	 
	 private static int calendarToEpocDay(int calendarDay) {
		// This is the inverse of epocToCalendarDay. Calendar 1 (Sunday) gives -1, which wraps to
		// Epoc 6.
		int epocDay = calendarDay - 2;
		if(epocDay == -1) {
			epocDay += DAYS_IN_WEEK;
		}
		return epocDay;
	 }
	
	boolean isDbOpen() {
	    // Native open and create return a positive handle on success. A negative value is an error
	    // code, and 0 means closed.
	    if (iNativeCalHandle <= 0)
	        return false;
	    return true;
	}

    private void checkDbOpen() throws DatabaseException {
        if (!isDbOpen())
            throw new DatabaseException(Integer.toString(iNativeCalHandle));
    }
    
	private void closeAndCleanup() {
		/*
		 * iNativeCalHandle is not positive if the database was never
		 * opened or is already closed.
		 */
        if (iNativeCalHandle > 0) {
    	    // The cached ROLE and RSVP parameters are static and shared by every attendee field
    	    // read. They are dropped here so later reads build new ones.
    	    iRoleDefaultParam = null;
    	    iRsvpFalseParam = null;
    	    iRsvpTrueParam = null;

			// Listeners are told before the native database is closed and the handle is cleared.
			noteCalendarClosed();
			if (iNativeCalHandle > 0) {
			    // The counter is bumped so that iterators still held by callers become invalid
			    // once the database is closed.
			    iIteratorValidCount++;
			    _closeNativeDB(iNativeCalHandle);
			    // Zeroing the handle makes closeAndCleanup safe to call twice, for example from
			    // close and then finalize. Every later checkDbOpen call then fails.
			    iNativeCalHandle = 0;
			}
		}
	}
	
	private long extractDateNum(ItemField field) throws DatabaseException {

	    	long dateLong = field.getDate().getTime();
		// The bounds are inclusive. The check is done on Java time, before conversion to Epoc
		// time.
		if (dateLong < TIME_FROM_EPOCH_TO_1980 || 
				dateLong > TIME_FROM_EPOCH_TO_2100) {
            throw new IllegalArgumentException(field.getFieldName());
		}
		return dateConverter.toEpocTime(dateLong);
	}

	private int getServer() {
		// One EventServer is shared by every database instance and is created on first use.
		if (iServer == null) {
			iServer = new EventServer(JavaPhoneConfig.
					getEventServerName(DLL_NAME));
		}
		return iServer.getHandle();
	}

	private native int _createNativeDB(int iEventServer, 
			String jpathName, String name);
	private native int _openNativeDB(int iEventServer, String jpathName);
	static native int _deleteDatabase(String jpathName);
	private native void _closeNativeDB(int entryHandle);

	private native int _addCalendarEntry(int entryHandle, int item);
	private native int _addCalendarToDo(int entryHandle, int item);
	private native int _createAgendaEntry(int entryHandle);
	private native int _createAgendaTodo(int entryHandle);
	private native int _deleteEntryFromAgendaDb(int entryHandle, int item);
	private native void _deleteAgendaEntry(int iHandle);
	private native int _prepareEntryForUpdate(int item, long lastModDate);
	private native long _updateAgendaEntry(int entryHandle, int item);	
	private native int _getEntryHandleFromUid(int entryHandle, int id);
	private native int _getCategoryCount(int iHandle);
	private native String _getCategory(int entryHandle, int index);
	private native int _addCategory(int entryHandle, String text);
	private native int _getClass(int entryHandle);
	private native void _setClass(int entryHandle, int itemClass);
	private native String _getDescription(int entryHandle);
	private native int _setDescription(int entryHandle, String description);
	private native String _getSummary(int entryHandle);
	private native int _setSummary(int entryHandle, String summary);
	private native String _getLocation(int entryHandle);
	private native int _setLocation(int entryHandle, String location);
	private native int _getAttendeeCount(int entryHandle);
	private native String _getAttendee(int entryHandle, int index);
	private native int _addAttendee(int entryHandle, String id, int role, int status, boolean rsvp);
	private native int _getAgnEntryID(int entryHandle);
	private native long _getCreated(int entryHandle);
	private native long _getLastModified(int entryHandle);
	private native int _getPriority(int entryHandle);
	private native void _setPriority(int entryHandle, int priority);
	private native long _getDue(int entryHandle);
	private native void _setDue(int entryHandle, long dueDate);
	private native int _getDuration(int entryHandle);
	private native void _setDuration(int entryHandle, int duration);
	private native long _getDTStart(int entryHandle);
	private native long _getDTEnd(int entryHandle);
	private native void _setDTStartAndDTEnd(int entryHandle, long dtStart, long dtEnd);
	private native int _getRepeatHandle(int entryHandle);
	private native int[] _getRepeatDef(int repeatHnd);
	private native int _setRepeatDef(int entryHandle,
		int type,
		int intervalForMultiRepeats,
		int count,
		int[] recurTypeData,
		long startDate,
		long endDate,
		long[] exceptionDates);
	private native long[] _getRepeatDates(int repeatHnd);
	private native int[] _getDaysInWeekOfMonth(int entryHandle, int weekInMonth);

	private native int _getEntryIteratorHandle(int iHandle, int type, int index);
	private native int _getEntryIteratorHandle(int iHandle, int type, String index);
	private native int _getEntryIteratorHandle(int iHandle, int type, long index);
	private native int[] _getFilteredUids(int iHandle, int type);
	private native int[] _getFilteredUids(int iHandle, int type, long index);
	private native int[] _getFilteredUids(int iHandle, long index, 
			long index2);
	private native int[] _getFilteredUids(int iHandle, int index, int filter);
}
