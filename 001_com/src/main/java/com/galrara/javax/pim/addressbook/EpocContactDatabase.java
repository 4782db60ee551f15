/*
 * Adapts the native contacts store, either the phone book or the SIM book chosen at construction,
 * to the ContactDatabase API. Writes go through a native item handle: a card is created or opened,
 * each Java field is pushed into it by parseField, and the handle is then added or committed and
 * released with _deleteEpocContactItem. Reads run the other way: addFields pulls native fields by
 * index, maps them back to ItemFields and merges address subfields into ADR aggregates. Negative
 * native results become exceptions through handleError. The integer in iNativeDbHandle is the
 * shared state that the database operations check first through checkDbOpen.
 */
package com.galrara.javax.pim.addressbook;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;
import com.galrara.javax.pim.database.DatabaseListenerManager;
import com.galrara.javax.pim.database.DateConverter;
import com.galrara.javax.pim.database.EmptyIterator;

import java.util.Date;

import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactDatabase;
import javax.pim.addressbook.ContactGroup;
import javax.pim.addressbook.ContactTemplate;
import javax.pim.database.AggregateField;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseListener;
import javax.pim.database.DatabaseUpdateException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;
import javax.pim.database.Parameter;

/**
 *
 * Concrete ContactDatabase implementation backed by the native Epoc
 * contacts database.
 *
 */
public final class EpocContactDatabase extends ContactDatabase {

    //
    // native field mapping ids
    //
    private static final int
    KIntContactFieldVCardMapADR                   = 0x1000401D,
    KIntContactFieldVCardMapPOSTOFFICE            = 0x10004DEA, // + address subfields
    KIntContactFieldVCardMapEXTENDEDADR           = 0x10004DEB, // |
    KIntContactFieldVCardMapLOCALITY              = 0x10004DEC, // |
    KIntContactFieldVCardMapREGION                = 0x10004DED, // |
    KIntContactFieldVCardMapPOSTCODE              = 0x10004DEE, // |
    KIntContactFieldVCardMapCOUNTRY               = 0x10004DEF,
    KIntContactFieldVCardMapAGENT                 = 0x1000401E,
    KIntContactFieldVCardMapBDAY                  = 0x1000401F,
    KIntContactFieldVCardMapEMAILINTERNET         = 0x10004020,
    KIntContactFieldVCardMapGEO                   = 0x10004021,
    KIntContactFieldVCardMapLABEL                 = 0x10004022,
    KIntContactFieldVCardMapLOGO                  = 0x10004023,
    KIntContactFieldVCardMapMAILER                = 0x10004024,
    KIntContactFieldVCardMapTZ                    = 0x10006519,
    KIntContactFieldVCardMapNOTE                  = 0x10004025,
    KIntContactFieldVCardMapORG                   = 0x10004026,
    KIntContactFieldVCardMapPHOTO                 = 0x10004027,
    KIntContactFieldVCardMapROLE                  = 0x10004028,
    KIntContactFieldVCardMapSOUND                 = 0x10004029,
    KIntContactFieldVCardMapTEL                   = 0x1000402A,
    KIntContactFieldVCardMapTELFAX                = 0x1000402B,
    KIntContactFieldVCardMapTITLE                 = 0x1000402C,
    KIntContactFieldVCardMapURL                   = 0x1000402D,
    KIntContactFieldVCardMapUnusedN               = 0x1000402E,
    KIntContactFieldVCardMapUnusedFN              = 0x1000402F,
    KIntContactFieldVCardMapUnknownXDash          = 0x10004031,
    KIntContactFieldVCardMapUID                   = 0x10004033,
    KIntContactFieldMapSIMSlot                    = 0x101F4E0F;

    /**
     * Item type ids. The native layer passes them to noteContactCardDeleted, and
     * EpocContactIterator receives them to choose which kind of entry is listed.
     */
    private static final int KUidContactCard = 0x10001309;
    private static final int KUidContactGroup = 0x1000130A;
    private static final int KUidContactCardTemplate = 0x10004FF1;

    /**
     * Native result codes. Any negative result is an error, and these particular values get
     * distinct handling in handleError, maybeHandleSpecialError, ownCard, findContactCardForId and
     * openNativeDB.
     */
    private static final int KErrNotFound = -1;
    private static final int KErrNoMemory = -4;
    private static final int KErrNotSupported = -5;
    private static final int KErrArgument = -6;
    private static final int KErrAbort = -39;

    /**
     * The static initializer uses this name to load the native library, and getServer uses it to
     * look up the event server name.
     */
    private static final String DLL_NAME = "addressbook";

    /**
     * Shared by every instance and created on first use in getServer; its handle is passed to
     * _openNativeDB.
     */
    private static EventServer iServer = null;

    /**
     * Zero means never opened or already closed, a positive value is an open native database, and
     * a negative value is the error code left by a failed open or a failed SIM sync. isOpen treats
     * zero and negative values alike as closed.
     */
    private int iNativeDbHandle = 0;

    /**
     * Fixed at construction. It selects the SIM book, which supports only FN, TEL and SIMSLOT, or
     * the phone book, which has the full vCard fields, groups and templates.
     */
    private boolean iOnSIM;
    /**
     * Static TYPE=WORK and TYPE=HOME parameters that addFields reuses across all instances. They
     * are built lazily and are reset to null in closeAndCleanup and at class load.
     */
    private static Parameter iWorkParam = null;
    private static Parameter iHomeParam = null;

    /**
     * Returns the handle of the shared event server, building the server on the first call so that
     * every database opened in this process uses the same one.
     */
    private int getServer() {
        if (iServer == null) {
            iServer = new EventServer(JavaPhoneConfig.getEventServerName(DLL_NAME));
        }

        return iServer.getHandle();

    }

    /**
     * The security check runs before the native open. A failed open reaches the caller from here
     * as DatabaseException or OutOfMemoryError.
     */
    EpocContactDatabase(boolean simOnly) throws DatabaseException {
        iOnSIM = simOnly;
        JavaPhoneConfig.checkSecurity();
        openNativeDB();
    }

    /**
     * Synchronized so that wait() may be called: for the SIM book the thread blocks after the
     * native open until notifySynchedWithSIM calls notify(). An interrupt also ends the wait, and
     * the handle is then checked as it stands. A negative handle, whether it came from the open or
     * was stored by notifySynchedWithSIM, becomes OutOfMemoryError for KErrNoMemory and
     * DatabaseException for any other code.
     */
    private synchronized void openNativeDB() throws DatabaseException {
        iNativeDbHandle = _openNativeDB(getServer(), iOnSIM);
        if (iOnSIM) {
            try {
                wait();
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        if (iNativeDbHandle < 0) {
            if (iNativeDbHandle==KErrNoMemory)
                throw new OutOfMemoryError();
            throw new DatabaseException("Error opening database");
        }
    }

    /**
     * Ends the wait in openNativeDB for the SIM book. A negative status overwrites the handle so
     * that openNativeDB reports the sync failure. A non-negative status leaves the handle from
     * _openNativeDB in place. The method must hold the monitor to call notify(), hence
     * synchronized.
     */
    private synchronized void notifySynchedWithSIM(int status) {
        if (status < 0) {
            iNativeDbHandle = status;
        }
        notify();
    }

    /**
     * Returns an EpocContactIterator over this database with no field filter.
     */
    public synchronized
    Iterator items() throws DatabaseException {
        checkDbOpen();
        return new EpocContactIterator(this);
    }

    /**
     * An unsupported field name gives an empty iterator rather than an error. On the SIM book the
     * formatted name is written to and read from the native N field (see parseField and
     * addFields), so an FN query there is run against N instead.
     */
    public synchronized
    Iterator items(String fieldName) throws DatabaseException {
        checkDbOpen();
        if (!isSupported(fieldName)) return EmptyIterator.instance();
        if (isOnSIM() && fieldName.equals("FN")) {
            return new EpocContactIterator(this, "N");
        }
        return new EpocContactIterator(this, fieldName);
    }

    /**
     * Chooses the search by the runtime type of value. A String is matched natively and yields an
     * id list; for example ("TEL", "123") on the phone book calls _findString(handle, "TEL",
     * "123"). A Date goes to a date-filtered EpocContactIterator. An Integer with SIMSLOT on the
     * SIM book finds at most one entry. Any other combination, such as an Integer on the phone
     * book, throws DatabaseException.
     */
    public synchronized
    Iterator items(String fieldName, Object value)
        throws DatabaseException {
        checkDbOpen();
        if (!isSupported(fieldName)||(value==null)) return EmptyIterator.instance();

        if (value instanceof String) {
            int[] res = null;
            if (isOnSIM() && fieldName.equals("FN")) {
                // As in items(String), FN on the SIM book is searched as the native N field, while
                // the original fieldName and value are still handed to the iterator.
                res = _findString(iNativeDbHandle,"N",(String)value);
            } else {
                res = _findString(iNativeDbHandle,fieldName,(String)value);
            }
            // A null array is the native signal that the search itself failed, as distinct from an
            // empty match list.
            if(res == null)
                 throw new DatabaseException("Native contacts database string search failed");
            return new EpocContactIdIterator(this,res, fieldName, (String)value);
        }
        if (value instanceof Date) {
            return new EpocContactIterator(this, fieldName,
                                           (Date)value);
        }
        if ((value instanceof Integer) &&
            isOnSIM() && fieldName.equals("SIMSLOT") ) {
            int epocid = _findSIMItem(iNativeDbHandle,
                                      ((Integer)value).intValue());
            // Only a positive id counts as a hit; zero or any negative result gives an empty
            // iterator.
            if (epocid > 0) {
                int[] iids = new int[1];
                iids[0] = epocid;
                return new EpocContactIdIterator(this, iids);
            } else {
                return EmptyIterator.instance();
            }
        }

        // gets only reached if not handled by above ifs!
        throw new DatabaseException("Iterator field value type not supported");
    }

    /**
     * Because of checkDbOpen, closing twice throws DatabaseException instead of silently
     * succeeding.
     */
    public synchronized void close() throws DatabaseException {
        checkDbOpen();
        closeAndCleanup();
    }

    /**
     * Runs for any non-zero handle, so listeners are told about the close even when the handle
     * holds an error code. Only a positive handle is released natively and then reset to zero,
     * after which later calls do nothing. Clearing the static WORK and HOME parameters affects
     * every instance.
     */
    private void closeAndCleanup() {
        if (iNativeDbHandle != 0) {
            iWorkParam = null;
            iHomeParam = null;
            noteClosed();
            if (iNativeDbHandle > 0) {
                _closeNativeDB(iNativeDbHandle);  // this is the native one!
                iNativeDbHandle = 0;
            }
        }
    }

    /**
     * Guard used before database operations; a database that is closed or failed to open reports
     * "Database closed".
     */
    void checkDbOpen() throws DatabaseException {
        if (!isOpen()) throw new DatabaseException("Database closed");
    }

    private boolean isOpen() {
        if (iNativeDbHandle <= 0) return false;
        return true;
    }

    /**
     * Releases the native database if the object is collected while still open.
     */
    protected void finalize() {
        closeAndCleanup();
    }

    /**
     * Dispatches on the kind of item; groups and templates are rejected on the SIM book. The
     * returned item is rebuilt from the stored native entry, so it carries the native id and
     * last-modified time rather than being the caller's object.
     */
    public Item addItem(Item item) throws DatabaseException {
        checkDbOpen();
        int handle = 0, nameHandle = 0;
        ContactCard ci;
        if (item instanceof ContactGroup) {
            if (isOnSIM()) throw new UnsupportedOperationException("Item type not supported");
            ci = createContactGroup(addGroup((ContactGroup)item ));
        } else if (item instanceof ContactTemplate) {
            if (isOnSIM()) throw new UnsupportedOperationException("Item type not supported");
            // Template path: the fields go into a scratch card handle, _addEpocTemplate creates
            // the template from that handle and returns a second handle, and the template is read
            // back from the second one. The finally block releases both handles whichever step
            // fails.
            ItemField[] itemFields = item.getFields();
            if (itemFields==null) throw new DatabaseException("Database item has no fields");
            try {
                handle = _createEpocContactCard(iNativeDbHandle);
                handleError(handle, "Error adding template to database ");
                parseContactCardFields(itemFields, handle);
                nameHandle = _addEpocTemplate(iNativeDbHandle,handle);
                handleError(nameHandle, "Error adding template to database ");
                ci = createContactTemplate(nameHandle);
            } finally {
                if (handle>0)
                    _deleteEpocContactItem(handle);
                if (nameHandle>0)
                    _deleteEpocContactItem(nameHandle);
            }
        } else if (item instanceof ContactCard) {
        	// A card that belongs to the other book (SIM versus phone) cannot be added here.
        	if (item instanceof EpocContactCard) {
        		EpocContactCard epocItem = (EpocContactCard) item;
        		if (isOnSIM() != epocItem.isOnSIM()) {
        			throw new UnsupportedOperationException("Item type not supported");
        		}
        	}
            // addCardItem returns the handle of the stored card. The handle is converted to a Java
            // card and then released in finally, even if the conversion throws.
            handle = addCardItem(item);
            try {
                ci = createContactCard( handle );
            } finally {
                if (handle>0)
                    _deleteEpocContactItem( handle );
            }

        } else {
            throw new IllegalArgumentException("Invalid item class for ContactDatabase: " +
                                               item.getClass().getName());
        }
        return ci;
    }

    /**
     * Creates the native group with the FN value as its label, which is null when FN is absent,
     * and then adds the members. The result is the new native group id, which callers use as an id
     * rather than as a handle.
     */
    private int addGroup(ContactGroup group) throws DatabaseException
    {
        ItemField gName = group.getField("FN");
        String name = null;
        if (gName!=null)
            name=gName.getString();

        ContactCard[] members = group.getContacts();
        int epocGroupId = _createEpocContactGroup(iNativeDbHandle, name);
        handleError(epocGroupId, "Error adding group to database");
        parseGroupMembers( members, epocGroupId );
        return epocGroupId;
    }

    /**
     * Adds a card and returns only its native id, releasing the handle. parseGroupMembers uses it
     * for member cards that are not yet stored.
     */
    private int addCard(Item card) throws DatabaseException
    {
        int handle = addCardItem(card);
        int id = _getItemID(handle);
        _deleteEpocContactItem(handle);
        return id;
    }

    /**
     * Builds a scratch native card, pushes every field into it and stores it, returning the handle
     * of the stored card. On the SIM book a SIMSLOT field outside 0..99 throws
     * IllegalArgumentException. A valid SIMSLOT field is removed from the caller's item;
     * parseField never writes that name in any case.
     */
    private int addCardItem(Item item) throws DatabaseException
    {
        ItemField[] itemFields = item.getFields();
        if (itemFields==null) throw new DatabaseException("Database item has no fields");

        if (isOnSIM()) {
            ItemField f = item.getField("SIMSLOT");
            if (f!=null) {
                if (f.getInt()>99 || f.getInt() < 0) throw new IllegalArgumentException("invalid SIMSLOT number");
                item.removeField(f);
                f = null;
            }
        }

        int handle = _createEpocContactCard(iNativeDbHandle);
        handleError(handle, "Error adding card to database ");
        // A failure while filling or storing deletes the scratch handle and rethrows the original
        // exception.
        try {
            parseContactCardFields(itemFields, handle);
            handle = _addEpocContactItem(iNativeDbHandle,handle);
            handleError(handle, "Error adding card to database ");
        } catch(RuntimeException e) {
            //cleanup in error cases
            _deleteEpocContactItem(handle);
            throw e;
        } catch(DatabaseException e) {
            _deleteEpocContactItem(handle);
            throw e;
        } catch(OutOfMemoryError e) {
            _deleteEpocContactItem(handle);
            throw e;
        }
        return handle;
    }

    /**
     * Writes an item read from this database back to its native entry. The entry is opened with
     * the id and the last-modified time the item was read with, and a KErrAbort result becomes
     * DatabaseUpdateException through handleError. A ContactCard of a foreign class gives
     * DatabaseUpdateException, and any other class gives IllegalArgumentException.
     */
    public void updateItem(Item item) throws DatabaseException, DatabaseUpdateException {
        checkDbOpen();
        int id=0, handle=0;
        long lm=0;
        EpocContactCard info = null;
        EpocContactGroup cinf = null;
        EpocContactTemplate template = null;

        if (item instanceof EpocContactCard) {
            info = (EpocContactCard)item;
            id = info.getId();
            lm = info.getLastModified();
        } else if (item instanceof EpocContactGroup) {
            if (isOnSIM()) throw new DatabaseUpdateException("Invalid item for update");
            cinf = (EpocContactGroup)item;
            id = cinf.getId();
            lm = cinf.getLastModified();
        } else if (item instanceof EpocContactTemplate) {
            if (isOnSIM()) throw new DatabaseUpdateException("Invalid item for update");
            template = (EpocContactTemplate)item;
            id = template.getId();
            lm = template.getLastModified();
        }
    	else {
        	String msg = "Invalid item class for ContactDatabase: " +
            item.getClass().getName();
        	if (item instanceof ContactCard) {
        		throw new DatabaseUpdateException(msg);
        	}
    		throw new IllegalArgumentException(msg);
        }

        // Opens the native entry. The finally block at the end closes the entry with
        // _closeContactCard unless the commit succeeded, and it always releases this handle.
        handle = _openContactCard(iNativeDbHandle,id,lm);
        handleError(handle, iUpdateErrorMsg);
        boolean doDelete = true;
        try {
            // Groups: the label comes from FN, and the native member list is updated from the ids
            // in getEpocMembers. Members added to the Java group since it was read are then stored
            // and joined through parseGroupMembers.
            if (cinf!=null) {
                ItemField gName = cinf.getField("FN");
                String name = null;
                if (gName!=null)
                   name=gName.getString();

                handleError(_updateGroupLabel(handle, name), iUpdateErrorMsg);

                int[] members = null;
                // A missing member list shows up here as a NullPointerException and is reported as
                // the generic update failure.
                try {
                    members = cinf.getEpocMembers().getElements();
                } catch (NullPointerException e) {
                    throw new DatabaseException(iUpdateErrorMsg);
                }
                handleError(_updateGroupMembers(iNativeDbHandle,members,cinf.getId()), iUpdateErrorMsg);
                parseGroupMembers ( cinf.getNewMembers(), cinf.getId() );
            } else {
                // Cards and templates: the stored entry must belong to the same book as this
                // database.
                ItemField[] itemFields = item.getFields();
                if (itemFields==null) throw new DatabaseException();

                if (isOnSIM() != _isOnSIM( handle )) throw new DatabaseException("Invalid item for update");

                // On the SIM book the SIMSLOT value cannot change. It must equal the native slot,
                // which is checked before the 0..99 range, and the field is then removed from the
                // item. On the phone book _deleteCardData runs on the handle before the fields are
                // written again.
                if (isOnSIM()) {
                    ItemField f = item.getField("SIMSLOT");
                    if (f!=null) {
                        if (f.getInt()!=_getSIMSlot( handle )) throw new DatabaseUpdateException("invalid update to SIMSLOT field");
                        if (f.getInt()>99 || f.getInt() < 0) throw new IllegalArgumentException("invalid SIMSLOT number");
                        item.removeField(f);
                        f = null;
                    }
                } else _deleteCardData(handle);

                parseContactCardFields(itemFields, handle);
                // A template also gets its native label from FN; a null label is passed when FN is
                // absent.
                if (template!=null) {
                    ItemField f = item.getField("FN");
                    String name = null;
                    if (f!=null)
                        name = f.getString();
                    handleError(_updateTemplateLabel(handle, name), iUpdateErrorMsg);
                }
            }
            // The commit returns either the new last-modified time or a negative error code.
            // Narrowing to int keeps small negative codes unchanged for handleError.
            lm = _commitContactCard(iNativeDbHandle,handle);
            if (lm < 0) {
                handleError((int)lm,iUpdateErrorMsg);
            }
            // Cleared only after a successful commit so that the finally block skips
            // _closeContactCard. The new time is stored back into the item so that a later update
            // passes the change check.
            doDelete = false;
            if (info!=null) info.setLastModified(lm);
            else if (cinf!=null) cinf.setLastModified(lm);
            else template.setLastModified(lm);

        } finally {
           if (doDelete)
               _closeContactCard(iNativeDbHandle, id);
           _deleteEpocContactItem(handle);
        }
    }

    /**
     * Only this database's own item classes are accepted. Groups and templates fail on the SIM
     * book, and so does a card from the other book. Unlike in addItem, every rejection here is a
     * DatabaseException.
     */
    public void deleteItem(Item item) throws DatabaseException {
        checkDbOpen();
        int id = 0;
        if (item instanceof EpocContactGroup) {
            if (isOnSIM()) throw new DatabaseException("Invalid item for delete");
            EpocContactGroup eci = (EpocContactGroup)item;
            id = eci.getId();
        } else if (item instanceof EpocContactTemplate) {
            if (isOnSIM()) throw new DatabaseException("Invalid item for delete");
            EpocContactTemplate eci = (EpocContactTemplate)item;
            id = eci.getId();
        } else if (item instanceof EpocContactCard) {
            EpocContactCard eci = (EpocContactCard)item;
            if (isOnSIM() != eci.isOnSIM()) throw new DatabaseException("Invalid item for delete");
            id = eci.getId();
        }  else {
            throw new DatabaseException("Invalid item class for ContactDatabase: " +
                    item.getClass().getName());
        }
        handleError(_removeItemFromNativeDb(iNativeDbHandle,id), "Cannot remove item from database");
    }

    /**
     * Returns true if the given field is supported by this database.
     * The SIM addressbook supports only FN, TEL and SIMSLOT.
     *
     * @param fieldName the field to check.
     * @return true if the field is supported.
     */
    public boolean isSupported(String fieldName) {
        // Interning lets the names below be compared with == against the literals. A null name is
        // unsupported. Parameter values such as HOME, CELL or FAX are also accepted as names on
        // the phone book.
        if (fieldName!=null) {
            fieldName = fieldName.intern();
            if (isOnSIM()) {
                if ((fieldName == "FN") ||
                    (fieldName == "TEL") ||
                    (fieldName == "SIMSLOT") )
                    return true;
                else
                    return false;
            } else if ((fieldName == "N") ||
                       (fieldName == "FN") ||
                       (fieldName == "ORG") ||
                       (fieldName == "TITLE") ||
                       (fieldName == "ADR") ||
                       (fieldName == "LABEL") ||
                       (fieldName == "BDAY") ||
                       (fieldName == "TEL") ||
                       (fieldName == "EMAIL") ||
                       (fieldName == "MAILER") ||
                       (fieldName == "TZ") ||
                       (fieldName == "GEO") ||
                       (fieldName == "ROLE") ||
                       (fieldName == "NOTE") ||
                       (fieldName == "URL") ||
                       (fieldName == "UID") ||
                       (fieldName == "TYPE") ||
                       (fieldName == "DOM") ||
                       (fieldName == "INTL") ||
                       (fieldName == "POSTAL") ||
                       (fieldName == "PARCEL") ||
                       (fieldName == "HOME") ||
                       (fieldName == "WORK") ||
                       (fieldName == "PREF") ||
                       (fieldName == "VOICE") ||
                       (fieldName == "FAX") ||
                       (fieldName == "MSG") ||
                       (fieldName == "CELL") ||
                       (fieldName == "PAGER") ||
                       (fieldName == "BBS") ||
                       (fieldName == "MODEM") ||
                       (fieldName == "CAR") ||
                       (fieldName == "ISDN") ||
                       (fieldName == "VIDEO") ||
                       (fieldName == "INTERNET") ) {
                      return true;
            }
        }
        return false;
    }

    /**
     * Native event notification starts only when the listener manager returns true and the
     * database is open. A native failure becomes a RuntimeException, or one of the special
     * exceptions for the codes that maybeHandleSpecialError knows.
     */
    public synchronized void addDatabaseListener(DatabaseListener listener) {
        if (iListenerManager.addDatabaseListener(listener)) {
            if (isOpen()) {
                // enable native event notification
                handleRuntimeError(_startListening(iNativeDbHandle),
                                   "Error instigating event notification");
            }
        }
    }

    /**
     * Mirrors addDatabaseListener: native notification stops only when the manager returns true
     * for the removal and the database is open.
     */
    public synchronized void removeDatabaseListener(DatabaseListener listener) {
        if (iListenerManager.removeDatabaseListener(listener)) {
            if (isOpen()) {
                // disable native event notification
                _stopListening(iNativeDbHandle);
            }
        }
    }

    /**
     * Re-reads the native entry by id. Listeners hear of it only when findContactCardForId returns
     * a card, that is, when the database is open, the entry exists and it belongs to this book.
     */
    public void noteContactCardAdded(int epocId)
	    throws DatabaseException {
        ContactCard c = findContactCardForId(epocId);
        if (c!=null)
            iListenerManager.noteItemAdded(this, c);
    }

    /**
     * Same as noteContactCardAdded, but reported to listeners as an update.
     */
    public void noteContactCardUpdated(int epocId)
	    throws DatabaseException {
        ContactCard c = findContactCardForId(epocId);
        if (c!=null)
            iListenerManager.noteItemUpdated(this, c);
    }

    /**
     * A placeholder of the matching class is built from the id and type alone, without reading
     * native data. An unrecognised type leaves item null, and null is then passed to the listener
     * manager.
     */
    public void noteContactCardDeleted(int epocId, int epocType) {
    	ContactCard item = null;
    	switch (epocType) {
    	case KUidContactGroup:
    		item = new EpocContactGroup(epocId, this);
    		break;
    	case KUidContactCard:
    		item = new EpocContactCard(epocId, this);
    		break;
    	case KUidContactCardTemplate:
    		item = new EpocContactTemplate(epocId);
    		break;
    	}
        iListenerManager.noteItemDeleted(this, item);
    }

    private void noteClosed() {
            iListenerManager.noteClosed(this);
    }

    /**
     * On the SIM book every item is returned through items(); the phone book filters by the card
     * type id.
     */
    public
    Iterator cardItems() throws DatabaseException {
        checkDbOpen();
        Iterator it;
        if (isOnSIM()) {
            it = items();
        } else {
            it = new EpocContactIterator(this, KUidContactCard);
        }
        return it;
    }

    /**
     * The SIM book has no groups, so it gets an empty iterator.
     */
    public
    Iterator groupItems() throws DatabaseException {
        checkDbOpen();
        Iterator it;
        if (isOnSIM()) {
            it = EmptyIterator.instance();
        } else {
            it = new EpocContactIterator(this, KUidContactGroup);
        }
        return it;
    }

    /**
     * Templates likewise exist only on the phone book.
     */
    public
    Iterator templateItems() throws DatabaseException {
        checkDbOpen();
        Iterator it;
        if (isOnSIM()) {
            it = EmptyIterator.instance();
        } else {
            it = new EpocContactIterator(this, KUidContactCardTemplate);
        }
        return it;
    }

    /**
     * Convenience form with an empty message, so the exception text is the bare code.
     */
    static void handleError(int err) throws DatabaseException {
        handleError(err, "");
    }

    /**
     * Non-negative values pass through untouched, which lets callers feed handles and ids straight
     * in. KErrAbort gives DatabaseUpdateException, the special codes give their own exceptions,
     * and any other negative code gives DatabaseException with the code appended. For example,
     * (-1, "Error adding card to database ") gives "Error adding card to database -1".
     */
    static void handleError(int err, String errorMessage) throws DatabaseException {
        if (err < 0) {
            if(err==KErrAbort) throw new DatabaseUpdateException("Entry changed since retrieved");
            maybeHandleSpecialError(err, errorMessage);
            throw new DatabaseException(errorMessage + err);
        }
    }

    /**
     * Same mapping for callers that cannot throw DatabaseException, ending in RuntimeException;
     * KErrAbort gets no special case here.
     */
    static void handleRuntimeError(int err, String errorMessage) {
        if (err < 0) {
            maybeHandleSpecialError(err, errorMessage);
            throw new RuntimeException(errorMessage + err);
        }
    }

    /**
     * Throws for the three codes it knows and returns normally for any other code, leaving the
     * caller to throw its generic exception.
     */
    private static void maybeHandleSpecialError(int err, String errorMessage) {
        switch (err)
        {
        case KErrNoMemory:
            throw new OutOfMemoryError();
        case KErrNotSupported:
            throw new UnsupportedOperationException(errorMessage);
        case KErrArgument:
            throw new IllegalArgumentException(errorMessage);
        }

    }

    /**
     * Native methods. The int results are handles, ids or counts when non-negative and error codes
     * when negative. Each handle the Java code obtains from _createEpocContactCard,
     * _openContactCard, _getEpocContactCard, _addEpocContactItem, _addEpocTemplate or
     * _createOwnCard is released with _deleteEpocContactItem.
     */
    private native int _openNativeDB(int lThreadHandle, boolean iOnSIM);

    private native void _closeNativeDB(int lDbHandle);

    private native int _getItemID( int itemHandle );

    /**
     * The last-modified time is passed so that a change since the item was read can be reported,
     * which handleError turns into DatabaseUpdateException for KErrAbort.
     */
    private native int _openContactCard(int lDbHandle, int lHandle, long lLastModified );

    private native void _deleteCardData(int lAddItemHandle);

    /**
     * Returns the entry's new last-modified time, or a negative error code.
     */
    private native long _commitContactCard(int lDbHandle, int lItemHandle);

    private native int _addEpocContactItem(int lDbHandle, int lAddItemHandle);

    private native int _addEpocTemplate(int lDbHandle, int lNameItemHandle);

    private native int _createEpocContactCard( int lDbHandle );

    private native int _createEpocContactGroup( int lDbHandle, String name );

    private native int _updateGroupMembers(int lDbHandle, int[] members, int gId);

    private native int _getEpocContactCard(int lDbHandle, int lHandle);

    private native void _deleteEpocContactItem(int lItemHandle);

    private native void _closeContactCard(int lDbHandle, int lHandle);

    private native int _addEpocCardsToEpocGroup(int lDbHandle, int lGroupHandle, int[] cardIds);

    private native int[] _getEpocGroupMembers(int lDbHandle, int lGroupHandle);

    private native int[] _getGroupsJoined(int lDbHandle, int lCardHandle);

    private native boolean _isGroup(int ciHandle);

    private native boolean _isCard(int ciHandle);

    private native boolean _isOnSIM(int ciHandle);

    private native int _removeItemFromNativeDb( int lDbHandle, int lItemHandle );

    private native int _getEpocFieldCount(int itemHandle, boolean simOnly);

    private native int _getFieldMapping( int index_field, int itemHandle, boolean isSIMFS );

    private native String _getString( int index_field, int itemHandle);

    private native String [] _getStringArray( int lDbHandle, int index_field, int itemHandle);

    private native long _getDate( int index_field, int itemHandle);

    private native String [] _getParameters( int index_field, int lDbHandle, int itemHandle);

    private native int _setFN(int contactHandle, String fn);

    private native String _getXDashName( int index_field, int itemHandle );

    private native String _getGroupLabel( int itemHandle );

    private native String _getTemplateLabel( int itemHandle );

    private native long _getLastModified( int itemHandle );

    private native int _getSIMSlot( int itemHandle );

    private native int _updateTemplateLabel(int epocContactHandle, String label);

    private native int _updateGroupLabel(int epocContactHandle, String label);

    private native int _setItemNote(int epocContactItemHandle, String note);

    private native int _setUrl(int epocContactHandle, String note);

    private native int _setTitle(int epocContactHandle, String title);

    /**
     * For the setters that take TYPE values, a positive result is the 1-based index of the value
     * the native side rejected, and parseField maps it back into the types array.
     */
    private native int _setLabel(int epocContactHandle, String label, String[] types);

    private native int _setTel(int epocContactHandle, String tel, String[] types);

    private native int _setICCTel(int epocContactHandle, String tel);

    private native int _setEmail(int epocContactHandle, String email, String[] types);

    private native int _setMailer(int epocContactHandle, String mailer);

    private native int _setTz(int epocContactHandle, String tz);

    private native int _setGeo(int epocContactHandle, String geo);

    private native int _setRole(int epocContactHandle, String role);

    private native int _setN(int epocContactHandle, String[] N);

    private native int _setICCN(int epocContactHandle, String N);

    private native int _setAdr(int epocContactHandle, String[] adr, String[] types);

    private native int _setOrg(int epocContactHandle, String[] org);

    private native int _setBday(int epocContactHandle, long bday);

    private native int _setUid(int lDbHandle,int epocContactHandle, byte[] uid);

    private native byte[] _getUid(int lDbHandle,int epocContactHandle);

    private native int _setXDash(int epocContactHandle, String tag, String value, String[] params);

   private native int _getOwnCardId(int lDbHandle);

    private native int _createOwnCard(int lDbHandle);

    private native int[] _findString(int lDbHandle, String field, String findstring);

    private native int _findSIMItem(int lDbHandle, int slot);

    private native int _startListening(int lDbHandle);

    private native void _stopListening(int lDbHandle);

    /**
     * Converts between Java milliseconds and native time values; BDAY uses it in both directions
     * with the same flag.
     */
    private DateConverter  dateConverter = new DateConverter();

    /**
     * Message shared by the update steps; handleError appends the native code to it.
     */
    private static final String iUpdateErrorMsg = "Error updating item";

    /**
     * Holds the listeners; the note methods and closeAndCleanup send their notifications through
     * it.
     */
    private final DatabaseListenerManager iListenerManager =
        new DatabaseListenerManager(false);

    static {
        // Loads the native library when the class is loaded, before any native method can be
        // called.
        JavaPhoneConfig.loadLibrary(DLL_NAME);
        iWorkParam = null;
        iHomeParam = null;
    }

    /**
	 * @return Returns whether this is the SIM addressbook.
	 */
    boolean isOnSIM() {
        return iOnSIM;
    }

	/**
	 * Opens a separate phone-book instance, reads its own card and returns a new ContactCard
	 * holding that card's fields. It returns null when there is no own card or the card has no
	 * fields. The instance is closed in finally, so the returned card is not an item of any
	 * database.
	 */
	public static ContactCard getOwnCard()
    	throws DatabaseException {
    	ContactCard card = null;
    	EpocContactDatabase db;
    	try {
    		db = new EpocContactDatabase(false);
    	} catch (DatabaseException e) {
    		db = null;
			throw e;
    	}
    	try {
    		card = db.ownCard();
    		//copy the fields into a new ContactCard for public return!
    		//return null if the own card has no fields
    		if (card!=null) {
	    		ItemField[] fields = card.getFields();
	    		if (fields!=null) {
	    			card = new ContactCard();
	    			for (int i=0; i<fields.length;i++)
	    				card.addField(fields[i]);
	    		} else card=null;
    		}
    	} finally {
    		db.close();
    	}

    	return card;
    }

	/**
	 * Replaces the fields of the phone book's own card with those of aCard, or deletes the own
	 * card when aCard is null. A missing own card is created first. Existing fields are removed
	 * from the last to the first before the new ones are added, and updateItem then writes the
	 * result with the usual change check.
	 */
	public static void setOwnCard(ContactCard aCard)
    	throws DatabaseException {
    	EpocContactDatabase db;
    	try {
    		db = new EpocContactDatabase(false);
    	} catch (DatabaseException e) {
    		db = null;
			throw e;
    	}
    	try {
    		ContactCard ownCard = db.ownCard();
    		if (aCard==null) {
    			if (ownCard != null) {
    				db.deleteItem(ownCard);
    			}
    		} else {
    			if (ownCard==null) ownCard = db.createOwnCard();
                ItemField[] fields = ownCard.getFields();
                if (fields!=null) {
                   // Remove fields separately
                   for (int i = fields.length; --i >= 0; ) {
                       ownCard.removeField(fields[i]);
                   }
               }
               fields = aCard.getFields();
               if (fields!=null)
                   for (int i=0; i<fields.length;i++)
            	   ownCard.addField(fields[i]);
               db.updateItem(ownCard);
    		}
    	} finally {
    		db.close();
    	}
    }

	//returns null if there is no own card
    private ContactCard ownCard()
    	throws DatabaseException {
    	// KErrNotFound means there is no own card and gives null. Any other negative code throws.
    	// A valid id is read back through findContactCardForId, which can itself give null.
    	int id = _getOwnCardId(iNativeDbHandle);
    	if (id == KErrNotFound) return null; //no own card!
    	if (id < 0) handleError(id, "cannot retrieve OwnCardId");
    	return findContactCardForId(id);
    }

    private ContactCard createOwnCard()
    	throws DatabaseException {
    	// The native call creates the own card and returns a handle to it. The handle is converted
    	// and then released even if the conversion fails.
    	int itemHandle = _createOwnCard( iNativeDbHandle );
    	handleError(itemHandle, "create own card");
    	try {
    		return createContactCard(itemHandle);
    	} finally {
    		_deleteEpocContactItem(itemHandle);
    	}
    }

    /**
     * Set the Fn field in the internal abstraction ContactGroup
     * to be the Group Label of the Native db ContactGroup
     */
    private void setFnFieldToEpocGroupLabel(ContactGroup cinf,
    										int contactHandle)
            throws DatabaseException {
        // The group name is read from the native label rather than from a field, so FN is built
        // from that label; a null label still adds an FN field.
        String label = _getGroupLabel( contactHandle );
        cinf.addField(new ItemField("FN",label));
    }

    /**
     * Set the Fn field in the internal abstraction ContactTemplate
     * to be the Card template Label of the Native db Contact
     */
	private void setFnFieldToEpocTemplateLabel(ContactTemplate item,
			int contactHandle) throws DatabaseException {
		// Unlike the group case, a null template label leaves FN untouched, and an existing FN is
		// overwritten rather than duplicated.
		String label = _getTemplateLabel(contactHandle);
		if (label == null)
			return;
		ItemField f = item.getField("FN");
		if (f == null)
			item.addField(new ItemField("FN", label));
		else
			f.setString(label);
	}

    /**
     * Create an abstract representation of this group.
     */
    private ContactGroup createContactGroup(int itemId)
            throws DatabaseException {
        // Builds a group from its native id. The entry is fetched only to read its label and
        // last-modified time, and the fetched handle is released in finally.
        EpocContactGroup cinf;
        int groupHandle = 0;
        try {
            cinf = new EpocContactGroup(itemId, this);
            groupHandle = _getEpocContactCard(iNativeDbHandle, itemId);
            if (groupHandle<0) handleError(groupHandle);
            setFnFieldToEpocGroupLabel(cinf, groupHandle);
            cinf.setLastModified(_getLastModified(groupHandle));
        } finally {
            _deleteEpocContactItem(groupHandle);
        }
        return cinf;
    }

    /**
     * Find the ContactCard object with this Epoc id.
     * If there is no such ContactCard, or it does not belong to this
     * (SIM or phone) database, then return null.
     */
    synchronized ContactCard findContactCardForId(int id) throws DatabaseException {
    	// Returns null rather than throwing when the database is closed, the id is unknown
    	// (KErrNotFound) or the entry belongs to the other book. Any other native error throws.
    	if (!isOpen()) return null;
        int contactHandle = _getEpocContactCard(iNativeDbHandle, id);
        if (contactHandle==KErrNotFound) return null;
        handleError(contactHandle, "error retrieving card by EPOC id");
        if (isOnSIM() != _isOnSIM( contactHandle )) return null;
        return importContactCard(contactHandle, id);
    }

    /**
     * For callers that hold only a handle. The id is read from the handle, and importContactCard
     * then consumes the handle.
     */
    synchronized ContactCard importContactCardFromHandle(int contactHandle)
    		throws DatabaseException {
        int id = _getItemID( contactHandle );
        return importContactCard(contactHandle, id);
    }

    /**
     * Takes ownership of contactHandle and releases it in finally on every path, including the
     * early null returns. On the SIM book, groups and templates give null, and so does a card from
     * the other book. Anything that is neither a group nor a card is treated as a template: its
     * BDAY date is cleared and its FN is taken from the native template label.
     */
    synchronized ContactCard importContactCard(int contactHandle, int id)
		throws DatabaseException {

    	ContactCard item = null;
        try {
            long lm = _getLastModified( contactHandle );
            if (_isGroup( contactHandle )) {
                if (isOnSIM()) return null;
                EpocContactGroup cinf=new EpocContactGroup(id, this);
                setFnFieldToEpocGroupLabel( cinf, contactHandle );
                cinf.setLastModified(lm);
                item = cinf;
            } else if (_isCard( contactHandle )) {
                if (isOnSIM() != _isOnSIM( contactHandle )) return null;
            	EpocContactCard eci = new EpocContactCard(id, this);
                eci.setLastModified(lm);
                addFields(eci, contactHandle, id);
                item = eci;
            } else {
                if (isOnSIM()) return null;
                EpocContactTemplate eci = new EpocContactTemplate(id);
                eci.setLastModified(lm);
                addFields(eci, contactHandle, id);
                ItemField field = eci.getField("BDAY");
                if(field != null)
					field.setDate(null);
                setFnFieldToEpocTemplateLabel( eci, contactHandle );
                item = eci;
            }
        } finally {
            _deleteEpocContactItem(contactHandle);
        }
        return item;
    }

    /**
     * Builds a card from a handle without releasing it; the callers release the handle. The id and
     * last-modified time come from the handle, so the card matches the stored entry.
     */
    private
    ContactCard createContactCard(int handle) throws DatabaseException {
        long lm = _getLastModified( handle );
        int id = _getItemID( handle );
        EpocContactCard eci = new EpocContactCard( id, this );
        eci.setLastModified( lm );
        addFields(eci, handle, id);
        return eci;
    }

    /**
     * Template counterpart of createContactCard, with the same BDAY clearing and label-to-FN step
     * as importContactCard.
     */
    private
    ContactTemplate createContactTemplate(int handle) throws DatabaseException {
    	long lm = _getLastModified( handle );
        int id = _getItemID( handle );
        EpocContactTemplate eci = new EpocContactTemplate( id  );
        eci.setLastModified( lm );
        addFields(eci, handle, id);
        ItemField field = eci.getField("BDAY");
        if(field != null)
			field.setDate(null);
    	setFnFieldToEpocTemplateLabel(eci, handle);
        return eci;
    }

    /**
     * Reads each native field of the entry by index and appends the matching ItemFields to eci.
     * The native mapping id picks the vCard name, and simple text fields are skipped when the
     * native string is null. Address subfields only set idx and are merged after the switch, and
     * the TYPE parameters gathered in params are attached at the end of each pass. On the phone
     * book the UID is added first, outside the loop.
     */
    private void addFields(Item eci, int handle, int id)
           throws DatabaseException {

    	checkDbOpen();
        // isOnSIM is passed so that the native side counts and maps the fields for the right book.
        int noFields = _getEpocFieldCount( handle, isOnSIM() );
        String str = null;
        ItemField field = null;
        String[] NVs = null, params = null;

        boolean hasName = true;

        if (!isOnSIM()) {
            byte[] uid = _getUid(iNativeDbHandle, handle);
            eci.addField(new ItemField("UID",uid));
        }

        // field, NVs and params are reset on each pass so that values from a previous index never
        // attach to the current field.
        for ( int i=0; i < noFields; ++i ) {
        	field=null;
        	NVs=null;
        	params=null;
        	int idx = -1;

            switch ( _getFieldMapping( i, handle, isOnSIM() ) ) {
            case KIntContactFieldVCardMapEMAILINTERNET:
                str = _getString( i, handle );
                if (str!=null) {
                    field = new ItemField("EMAIL", str);
                    params = _getParameters( i, iNativeDbHandle, handle );
                } break;

            case KIntContactFieldVCardMapBDAY:
            	// The native date is converted to Java milliseconds. There is no null check here,
            	// unlike the text cases, so this mapping always produces a BDAY field.
            	long bday = _getDate( i, handle );
                bday = dateConverter.toJavaTime(bday, true);
                java.util.Date date = new java.util.Date(bday);
                field = new ItemField("BDAY", date);
                break;

            // On the SIM book TEL carries no TYPE parameters, matching parseField, which rejects
            // parameters there.
            case KIntContactFieldVCardMapTEL:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("TEL", str);
                    if (!isOnSIM()) {
                       params = _getParameters( i, iNativeDbHandle, handle );
                    }
                } break;

            case KIntContactFieldVCardMapMAILER:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("MAILER", str);
                } break;

            case KIntContactFieldVCardMapTZ:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("TZ",str);
                } break;

            case KIntContactFieldVCardMapGEO:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("GEO",str);
                } break;

            case KIntContactFieldVCardMapROLE:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("ROLE",str);
                } break;

            case KIntContactFieldVCardMapNOTE:
                str = _getString( i, handle);
                if (str!=null) {
                   field = new ItemField("NOTE",str);
                } break;

            case KIntContactFieldVCardMapURL:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("URL",str);
                } break;

            case KIntContactFieldVCardMapTITLE:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("TITLE",str);
                } break;

            case KIntContactFieldVCardMapLABEL:
                str = _getString( i, handle);
                if (str!=null) {
                    field = new ItemField("LABEL",str);
                    params = _getParameters( i, iNativeDbHandle, handle );
                } break;


            case KIntContactFieldVCardMapUnusedFN:
                str = _getString( i, handle);
                if (str!=null) {
                   field = new ItemField("FN",str);
                } break;

            // Only the first non-null name is used; later ones skip the whole pass through
            // continue, including the parameter and add steps. The phone book gets a five-part N
            // aggregate in slots 0 to 4, while the SIM book takes part 0 as FN, mirroring how
            // parseField writes FN there with _setICCN.
            case KIntContactFieldVCardMapUnusedN:
                // only the first name field found is used
                if (!hasName) continue;
                NVs = _getStringArray( iNativeDbHandle, i, handle );
                if (NVs!=null) {
                	if (isOnSIM()) {
                		field = new ItemField("FN",NVs[0]);
                	} else {
                        AggregateField n = new AggregateField("N");
                        n.insertField(new ItemField("N",NVs[0]),0);
                        n.insertField(new ItemField("N",NVs[1]),1);
                        n.insertField(new ItemField("N",NVs[2]),2);
                        n.insertField(new ItemField("N",NVs[3]),3);
                        n.insertField(new ItemField("N",NVs[4]),4);
                        field = n;
                	}
                	hasName = false;
                }
                break;

            // Each organisation part becomes one slot of the ORG aggregate, in native order.
            case KIntContactFieldVCardMapORG:
                NVs = _getStringArray( iNativeDbHandle, i, handle );
                if (NVs!=null) {
                    AggregateField aipf = new AggregateField("ORG");
                    for (int j=0; j < NVs.length; j++) {
                        aipf.insertField(new ItemField("ORG", NVs[j]),j);
                    }
                    field = aipf;
                } break;

            // Address parts: idx selects a slot of the seven-part ADR aggregate, and the value and
            // parameters are read after the switch.
            case KIntContactFieldVCardMapADR:

                idx = STREET_ADR;
                break;

            // Custom X- fields take their name from the native entry, upper-cased and interned so
            // that it matches names compared with == elsewhere.
            case KIntContactFieldVCardMapUnknownXDash:
                // name is given by the field id
                String xName =
                    canonicalizeFieldName(_getXDashName( i, handle ));
                str = _getString( i, handle );
                // ignore fields with null value
                if (str!=null) {
                    field = new ItemField(xName,str);
                    params = _getParameters( i, iNativeDbHandle, handle );
                } break;

            case KIntContactFieldVCardMapPOSTOFFICE:
                idx = PO_BOX;
                break;

            case KIntContactFieldVCardMapEXTENDEDADR:
                idx = EXT_ADR;
                break;

            case KIntContactFieldVCardMapLOCALITY:
                idx = LOCALITY;
                break;

            case KIntContactFieldVCardMapREGION:
                idx = REGION;
                break;

            case KIntContactFieldVCardMapPOSTCODE:
                idx = POSTAL_CODE;
                break;

            case KIntContactFieldVCardMapCOUNTRY:
                idx = COUNTRY;
                break;

            // The slot number is read from the entry as a whole, not from field index i.
            case KIntContactFieldMapSIMSlot:
            	int simslot = _getSIMSlot( handle );
				field = new ItemField("SIMSLOT",simslot);
            	break;

            // Agent, logo, photo, sound and UID mappings produce no field here; on the phone book
            // the UID was added before the loop.
            case KIntContactFieldVCardMapAGENT:
            case KIntContactFieldVCardMapLOGO:
            case KIntContactFieldVCardMapPHOTO:
            case KIntContactFieldVCardMapSOUND:
			case KIntContactFieldVCardMapUID:
		    	// not imported here; the UID field is added before the loop
					break;

            // report all unmapped/unknown fields
            default:
            	// Unrecognised mappings are reported on standard output and otherwise skipped.
            	System.out.println("fieldmapping=unknown");
            	break;
            }

            // Each address subfield is merged into an existing ADR aggregate when that aggregate's
            // TYPE values equal this subfield's parameters in the same order, or when both have
            // none; the value then goes into slot idx. Otherwise a new aggregate of seven empty
            // strings is made, with the value at idx and the parameters as TYPE values. Example: a
            // street with [HOME] and then a locality with [HOME] fill one aggregate, while a later
            // street with [WORK] starts a second.
            if (idx!=-1) {
                str = _getString( i, handle);
                NVs = _getParameters( i, iNativeDbHandle, handle );
                // get ADR properties - concatenating duplicates & params
	            ItemField[] duplicateFields = eci.getFields("ADR");
	            boolean add = true;
                if (duplicateFields!=null) {
                   // Check whether this is a duplicate field
                   for (int j=0; j<duplicateFields.length; j++) {
                            // Check whether the field is duplicate of
                            // previous AggregateField
                       if (add) {
                           Parameter[] duplicateParams =
                               duplicateFields[j].getParameters();
                           // When one side has parameters and the other has none, they never
                           // match, so add stays true for that candidate.
                           if ((NVs!=null) && (duplicateParams!=null)) {
                               if (duplicateParams.length==NVs.length) {
                                   add=false;
                                   for (int k=0;k<duplicateParams.length;k++) {
                                       if (
                                           !duplicateParams[k].getValue().
                                           equals(NVs[k])) {
                                           add = true;
                                       }
                                   }
                               }
                           } else if ((NVs==null) &&(duplicateParams==null))
                               add = false;
                       }
                       // The first matching aggregate is updated in place and the search stops.
                       // field stays null, so nothing new is added on this pass.
                       if (!add) {
                           ((AggregateField)duplicateFields[j]).
                               setField(new ItemField("ADR",str),idx);
                           break;
                       }
                   }
                }
			    if (add) {
			    	AggregateField aipf = new AggregateField("ADR");
			    	aipf.insertField(new ItemField("ADR",""),0);
			    	aipf.insertField(new ItemField("ADR",""),1);
			    	aipf.insertField(new ItemField("ADR",""),2);
			    	aipf.insertField(new ItemField("ADR",""),3);
			    	aipf.insertField(new ItemField("ADR",""),4);
			    	aipf.insertField(new ItemField("ADR",""),5);
			    	aipf.insertField(new ItemField("ADR",""),6);
			        aipf.setField(new ItemField("ADR",str),idx);
			        if (NVs!=null) {
			            for (int j=0; j<NVs.length; j++) {
			                aipf.addParameter(new Parameter("TYPE",NVs[j]));
			            }
			        }
			        field=aipf;
			    }
            }

            // Native parameter values are compared by reference with the WORK and HOME literals. A
            // match reuses the shared static parameter, and any other value gets a new TYPE
            // parameter with the same value.
            if (params!=null) {
				for (int j=0; j<params.length; j++) {
				    // Reuse the shared WORK and HOME Parameters
				    // iWorkParam and iHomeParam; use new Parameter
				    // only for other parameters
					if (params[j]=="WORK") {
					    if (iWorkParam==null)
					        iWorkParam=new Parameter("TYPE","WORK");
					    field.addParameter(iWorkParam);
					}
					else if (params[j]=="HOME") {
					    if (iHomeParam==null)
					        iHomeParam=new Parameter("TYPE","HOME");
					    field.addParameter(iHomeParam);
					}
					else field.addParameter(new Parameter("TYPE",params[j]));
			    }
			}

			    // field is null when the native value was null, when an address part was merged,
			    // or when the mapping produces nothing.
			    if (field!=null)
					eci.addField( field );
        }

    }


    /**
     * Resolves each member to a native id and joins them all in one native call. Stored Epoc
     * groups and cards contribute their existing id. Other groups and cards are first added
     * through addGroup or addCard, so new nested groups are stored recursively. Null or empty
     * input returns before the open check.
     */
    private void parseGroupMembers(javax.pim.addressbook.ContactCard[] members,
                                   int epocGroupId)
        throws DatabaseException {
    	if ((members == null) || (members.length == 0)) return;
        checkDbOpen();

        int[] member_ids = new int[members.length];

        for ( int i=0; i<members.length; i++) {
            ContactCard item = members[i];
            if (item instanceof EpocContactGroup) {
                EpocContactGroup itemgroup = (EpocContactGroup)item;
                member_ids[i]=itemgroup.getId();
            } else if (item instanceof ContactGroup) {
                member_ids[i]=addGroup((ContactGroup)item);
            } else if (item instanceof EpocContactCard) {
                EpocContactCard itemcard = (EpocContactCard)item;
                member_ids[i]=itemcard.getId();
            } else {
                member_ids[i]=addCard(item);
            }
        }

        int err = _addEpocCardsToEpocGroup( iNativeDbHandle,
                                         epocGroupId,member_ids );
        handleError(err, "Error adding cards to group");
    }

    /**
     * Pushes each field into the native item in array order. An IllegalStateException from any
     * step is rethrown as IllegalArgumentException naming the field being processed, for example
     * "TEL".
     */
    private void parseContactCardFields(ItemField[] fields,
                                              int itemHandle)
        throws DatabaseException {
        String name = null; // just for error report to user
        try {
            for (int i= 0; i < fields.length ; i++)
            {
                ItemField field = fields[i];
                name = field.getFieldName();
                // Interned so that parseField can compare names with ==.
                name = name.intern();
                parseField(field, itemHandle, name);
            }
        } catch(IllegalStateException ise) {
            throw new IllegalArgumentException( name );
        }
    }


    /**
     * Writes one field into the native item, choosing the setter by name. Most vCard fields are
     * phone-book only and throw UnsupportedOperationException on the SIM book. A name not listed
     * here must start with X- to be stored as a custom field. For setters that take TYPE values, a
     * positive native result is the 1-based index of the rejected value, which becomes
     * IllegalArgumentException naming that value.
     */
    private void parseField(ItemField field,
                                  int itemHandle,
                                  String name)
        throws DatabaseException {
        int err;

        // SIMSLOT is never written here; addCardItem and updateItem validate it and remove it
        // themselves.
        if (name == "SIMSLOT") {
        	//ignore - cannot do anything with this
        } else
        if (name == "N") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	AggregateField aipf = (AggregateField)field;
            // An empty aggregate is skipped. The parts are copied into a five-element array padded
            // with empty strings; for example, two parts a and b give {a, b, "", "", ""}.
            if (aipf.size() == 0) return;
            String[] str = new String[5];
            int i;
            for (i = 0; i < aipf.size(); ++i)
                str[i] = aipf.getField(i).getString();
            if (aipf.size() < 5)
                for (i = aipf.size(); i < 5; ++i)
                    str[i] = "";
            err = _setN(itemHandle, str );
            handleError(err, "N");
        }
        else if (name == "FN") {
            String str = field.getString();
            // The SIM book writes FN through its native name setter, and addFields reads it back
            // as FN.
            if (isOnSIM()) {
            	err = _setICCN(itemHandle, str);
                handleError(err, "N");
            } else {
	            err = _setFN(itemHandle, str);
	            handleError(err, "FN");
            }
        }
        //ORG: Organizational Names
        else if (name == "ORG") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	AggregateField aipf = (AggregateField)field;
            if (aipf.size() == 0) return;
            String[] str = new String[aipf.size()];
            for (int i = 0; i < aipf.size(); i++)
                str[i] = aipf.getField(i).getString();
            err = _setOrg(itemHandle, str);
            handleError(err, "N");
        }
        //BDAY: Date of birth
        else if (name == "BDAY") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	java.util.Date date = field.getDate();
            // A null date writes nothing. Otherwise the Java time is converted with the same flag
            // that addFields uses when reading.
            if (date==null) {
                //nothing, leave it null
            } else {
                long longDate = date.getTime();
                longDate = dateConverter.toEpocTime(longDate, true);
                err = _setBday(itemHandle, longDate);
                handleError(err, "BDAY");
            }
        }
        //TITLE: Title
        else if (name == "TITLE") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setTitle(itemHandle, value);
            handleError(err, "TITLE");
        }
        //NOTE: Note / "Memo"
        else if (name == "NOTE") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setItemNote(itemHandle, value);
            handleError(err, "NOTE");
        }
        //URL: URL
        else if (name == "URL") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setUrl(itemHandle, value);
            handleError(err, "URL");
        }
        //LABEL: Address label
        else if (name == "LABEL") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            String[] types = extractParameterValues(field);
            err = _setLabel(itemHandle, value, types);
            // Zero is success, and a negative code goes straight to handleError. A positive value
            // n names types[n-1]; for example, types {"HOME", "XYZ"} with result 2 gives
            // IllegalArgumentException("XYZ").
            if (err!=0) {
                String param = "LABEL";
                if (err>0) {
                    int j=err-1;
                    err=KErrArgument;
                    param=types[j];
                }
                handleError(err, param);
            }
        }
        //ROLE: Business Role
        else if (name == "ROLE") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setRole(itemHandle, value);
            handleError(err, "ROLE");
        }
        //TEL: Telephone Numbers
        else if (name == "TEL") {
            String str = field.getString();
            String[] types = extractParameterValues(field);
            // The SIM book accepts only a bare number, so any parameters on the field throw before
            // the native call.
            if (isOnSIM()) {
                if (types!=null) {
                    throw new UnsupportedOperationException("try to add TEL with parameters on SIM");
                }
                err = _setICCTel(itemHandle, str);
            } else {
                err = _setTel(itemHandle, str, types);
            }
            if (err!=0) {
                String param="TEL";
                // A rejected PCS type is reported as unsupported rather than invalid; every other
                // rejected type becomes KErrArgument.
                if (err>0) {
                    param=types[err-1];
                    if(param.equals("PCS")) {
                        throw new UnsupportedOperationException(param);
                    }
                    err=KErrArgument;
                }
                handleError(err, param);
            }
        }
        //EMAIL: Email addresses
        else if (name == "EMAIL") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            String[] types = extractParameterValues(field);
            err = _setEmail(itemHandle, value, types);
            if (err!=0) {
                String param = "EMAIL";
                if (err>0) {
                    param = types[err-1];
                    // Likewise, X400 is the one rejected email type that is reported as
                    // unsupported.
                    if (param.equals("X400"))
                        throw new UnsupportedOperationException(param);
                    err=KErrArgument;
                }
                handleError(err, param);
            }
        }
        //ADR: Addresses
        else if (name == "ADR") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	AggregateField aipf = (AggregateField)field;
            if (aipf.size() == 0) return;
            // Seven address parts are sent, padded with empty strings when fewer are given,
            // matching the seven slots that addFields builds.
            String[] str = new String[7];
            int i;
            for ( i = 0; i < aipf.size(); ++i) str[i] = aipf.getField(i).getString();
            if (aipf.size() < 7) for (i = aipf.size(); i < 7; ++i) str[i] = "";
            String[] types = extractParameterValues(field);
            err = _setAdr(itemHandle, str, types);
            if (err!=0) {
                String param = "ADR";
                if (err>0) {
                    int j=err-1;
                    err=KErrArgument;
                    param = types[j];
                }
                handleError(err, param);
            }
        }
        //MAILER: Email Program
        else if (name == "MAILER") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setMailer(itemHandle, value);
            handleError(err, "MAILER");
        }
        //TZ: Time Zone
        else if (name == "TZ") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setTz(itemHandle, value);
            handleError(err, "TZ");
        }
        //GEO: Geographic Position
        else if (name == "GEO") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
            err = _setGeo(itemHandle, value);
            handleError(err,"GEO");
        }
        //UID:
        else if  (name == "UID") {
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
			// The UID setter receives the database handle as well as the item handle.
			byte[] uid = field.getByteArray();
			err = _setUid(iNativeDbHandle,itemHandle,uid);
			handleError(err, "UID");
        }
        else //X-XXX
        {
        	// The prefix test is case-sensitive, so "x-foo" is unsupported, while "X-Foo" is
        	// stored under the upper-cased name "X-FOO".
        	if (!name.startsWith("X-")) throw new UnsupportedOperationException(name);
        	if (isOnSIM()) throw new UnsupportedOperationException(name);
        	String value = field.getString();
        	String[] types = extractParameterValues(field);
            err = _setXDash(itemHandle, canonicalizeFieldName(name), value, types);
            if (err!=0) {
                String param = "X-";
                if (err>0) {
                    param = types[err-1];
                    err=KErrArgument;
                }
                handleError(err, param);
            }
        }
    }

    /**
     * Returns the values of the field's TYPE parameters, or null if the
     * field has no parameters.
     */
    private String[] extractParameterValues(ItemField field) {
    	// Every parameter must be named TYPE; any other name throws IllegalArgumentException with
    	// that name. Values keep the parameter order, so index i of the result matches parameter
    	// i, which the positive error index from the setters relies on.
    	String[] vals = null;
    	Parameter[] types = field.getParameters();
    	if (types==null) return null;
    	vals = new String[types.length];
    	for (int i=types.length-1; i>=0; i--) {
    		String name = types[i].getName();
    		if (name.equals("TYPE"))
    			vals[i]	= types[i].getValue();
    		else throw new IllegalArgumentException(name);
    	}
    	return vals;
    }

    /**
     * Returns null when the native lookup gives no array. Otherwise each group id is turned into a
     * group carrying its label and last-modified time.
     */
    ContactGroup[] getCardGroups(int id)
        throws DatabaseException {
        checkDbOpen();
        int[] groupIds = _getGroupsJoined(iNativeDbHandle,id);
        ContactGroup[] groups = null;
        if (groupIds!=null)
            {
                groups = new ContactGroup[groupIds.length];
                for (int i=0;i<groupIds.length;i++)
                    groups[i]=createContactGroup(groupIds[i]);
            }
        return groups;
    }

    /**
     * Returns the raw native member ids, which createGroupItems turns into cards.
     */
    int[] getGroupMembers(int groupId)
        throws DatabaseException {
        checkDbOpen();
        return _getEpocGroupMembers(iNativeDbHandle,groupId);
    }

    /**
     * Null input gives null. An entry can be null wherever findContactCardForId finds no entry of
     * this book.
     */
    ContactCard[] createGroupItems(int[] epocids)
        throws DatabaseException {
        ContactCard[] members = null;
        if (epocids==null) return null;
        members = new ContactCard[epocids.length];
        for (int i=0;i<epocids.length;i++)
            members[i]=findContactCardForId( epocids[i] );
        return members;
    }

    /**
     * Convert the supplied name into an upper case intern'd name as
     * used by internal structures.
     */
    private String canonicalizeFieldName(String name) {
        // Upper-casing and then interning makes names from native data and from callers comparable
        // with ==.
        return name.toUpperCase().intern();
    }


    /**
	 * Returns the iNativeDbHandle.
	 * @return int
	 */
	int getNativeHandle()
	{
		// Exposes the raw handle to package code, including zero or a negative error code.
		return iNativeDbHandle;
	}

}
