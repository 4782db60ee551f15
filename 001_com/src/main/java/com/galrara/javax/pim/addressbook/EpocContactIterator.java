package com.galrara.javax.pim.addressbook;

import com.galrara.javax.pim.database.DateConverter;

import java.util.Date;
import java.util.NoSuchElementException;

import javax.pim.addressbook.ContactCard;
import javax.pim.database.DatabaseException;
import javax.pim.database.Item;
import javax.pim.database.Iterator;

/**
 * Iterator used to traverse contacts in specified database
 */
class EpocContactIterator implements Iterator {
    
    private int KNullHandle;

    /**
     * The database that the contacts are being iterated over
     */
    private EpocContactDatabase iDatabase;

    /**
     * Has the iterator got to the end yet?
     */
    private boolean iReachedEnd = false;

    /** Native int handle of the iterator on the contact cards. */
    private int iNativeIteratorHandle;

    /** Native int handle of the open native database. */
    private int iNativeDatabaseHandle;

    /** Next Item to return on call to next(). */
    private Item iNextItem;

    /** Previous Item returned, available as the target for remove() */
    private Item iPreviousItem;

    /**
     *  Create an iterator over the given database and initialise it
     *
     * @param aDatabase the ContactDatabase whose elements are being enumerated
     */
    EpocContactIterator(EpocContactDatabase aDatabase) {
		iDatabase = aDatabase;
        
		// create a native-peer Iterator
		iNativeDatabaseHandle = iDatabase.getNativeHandle();
		// Both handles are kept because every native call takes the database handle alongside the
		// iterator handle.
		iNativeIteratorHandle = _newIterator(iNativeDatabaseHandle);
	}

    /**
     * Create an iterator over the cards of the given type in the given database
     *
     * @param aDatabase the ContactDatabase whose elements are being enumerated
     */
    EpocContactIterator(EpocContactDatabase aDatabase, int cardType) {
		iDatabase = aDatabase;
		iNativeDatabaseHandle = iDatabase.getNativeHandle();
		iNativeIteratorHandle = _newCardTypeIterator(iNativeDatabaseHandle, cardType);
	}

    /**
     * Create a new iterator over the given field.
     */
    EpocContactIterator(EpocContactDatabase aDatabase, String aFieldName) {
		iDatabase = aDatabase;
		iNativeDatabaseHandle = iDatabase.getNativeHandle(); 
		iNativeIteratorHandle = _newFieldTypeIterator(iNativeDatabaseHandle, aFieldName);
	}

    /**
     * Create a new iterator over the given field with the given date value.
     */
    EpocContactIterator(EpocContactDatabase aDatabase, String aFieldName, Date aTime) {
		iDatabase = aDatabase;
		iNativeDatabaseHandle = iDatabase.getNativeHandle(); 
		// The dateConverter field is already set here, since field initializers run before any
		// constructor body. A null date throws NullPointerException.
		long aEpocTime = dateConverter.toEpocTime(aTime.getTime(), true);
		iNativeIteratorHandle = _newDateValueIterator(iNativeDatabaseHandle, aFieldName, aEpocTime);
	}

    /** deletes the native Iterator when this object is garbage collected */
	public void finalize() {
        // check for deletion
		int handle = iNativeIteratorHandle;
		// A handle of 0 means there is no native iterator. Zeroing it before the delete stops a
		// second finalize from deleting it twice.
		if (handle != 0){
			iNativeIteratorHandle = 0;
			_deleteIterator(iNativeDatabaseHandle, handle);
		}
	}

    /**
     * return true if there is another Item in this database
     */
    public boolean hasNext() {
        // short-circuit if we already knew we reached the end
        if (iReachedEnd)
            return false;
        // do we have a cached next item?
        if (iNextItem != null)
            return true;
        try {
          // The open check and the native calls run under the database's monitor, as one step for
          // any code that also locks the database.
          synchronized(iDatabase) {
            iDatabase.checkDbOpen();

            // scan for a next Item in this Database (skipping missing cards)
			ContactCard card;
			do {
			    int itemHandle = _nextIteratorItem(iNativeDatabaseHandle, iNativeIteratorHandle);
				// The raw native value is checked for errors before 0 is taken as the end of the
				// items.
				EpocContactDatabase.handleError(itemHandle, "Iteration invalidated");
				if (itemHandle == 0) {
					iReachedEnd = true;
					return false;
				}

				// A handle that imports to no card is skipped, and the native iterator moves on.
				card = iDatabase.importContactCardFromHandle(itemHandle);
			} while (card == null);
			iNextItem = card;
			return true;
          }
        } catch (DatabaseException e) {	
            // Iterator.hasNext() declares no checked exception, so the DatabaseException is
            // rethrown unchecked.
            throw new IllegalStateException("Illegal state during ContactDatabase iteration: " + e);
        }
    }


    /** return the next Item in this Database */
    public Object next() {
        if (hasNext()) {
            Item item = iNextItem;
            iNextItem = null;
            iPreviousItem = item;  // in case remove() is called
            return item;
        }
        throw new NoSuchElementException("No more items in ContactDatabase iteration");
    }


    /** remove() occurs on current item */
    public void remove() {
        Item item = iPreviousItem;
        // Cleared first, so remove() succeeds at most once per next(), even when the delete
        // throws.
        iPreviousItem = null;
        if (item == null)
            throw new IllegalStateException("No pending item to remove() in ContactDatabase iteration");
        try {
        	// delete the Item in the database
        	iDatabase.deleteItem(item);
        } catch (DatabaseException e) {
            // we cannot leave this Iterator in an invalid state
            throw new IllegalStateException("Unexpected exception during ContactDatabase iteration remove(): " + e);
        }
    }

    
    
	/**
	 * Creates the native peer for this Iterator, returning an int handle to
	 * the underlying iterator object on the native side. The native handle 
	 * is released later with _deleteIterator.
	 *
 	 * @param aNativeDbHandle the handle of the open database being iterated
	 *
	 * @return the handle to the new native iterator.
	 */
	private native int _newIterator(int aNativeDbHandle);

	private native int _newCardTypeIterator(int aNativeDbHandle, int aCardType);
	private native int _newFieldTypeIterator(int aNativeDbHandle, String aFieldLabel);
	private native int _newDateValueIterator(int aNativeDbHandle, String aFieldLabel, long aEpocTime);

	/**
     * Return a handle to the next item, or 0 if no items remaining.
	 *
 	 * @param aNativeDbHandle the handle of the open database being iterated
	 * @param aNativeHandle
     *   the handle of the native iterator
	 *
     * @return the handle of the next item, or 0 if there are no items remaining.
	 */
    private native int _nextIteratorItem(int aNativeDbHandle, int aNativeHandle);

	/**
	 * Delete a native handle to an iterator.
	 * After this call, the native object must be considered invalid.
	 *
 	 * @param aNativeDbHandle the handle of the open database being iterated
	 * @param aNativeHandle 
     *  the handle of the native iterator
	 */
	private native int _deleteIterator(int aNativeDbHandle, int aNativeHandle);

	private DateConverter dateConverter = new DateConverter();
	
}
