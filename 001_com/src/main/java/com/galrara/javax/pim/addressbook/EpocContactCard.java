package com.galrara.javax.pim.addressbook;

import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactGroup;
import javax.pim.database.DatabaseException;
import javax.pim.database.Item;

/**
 * A card is identified only by its database id. Field contents play no part in isSameItem.
 */
final class EpocContactCard extends ContactCard {

	private int iContactId;
	private EpocContactDatabase iDatabase;
	private long iLastModified;

	EpocContactCard(int aContactId, EpocContactDatabase aDatabase) {
		super();
		iContactId = aContactId;
		iDatabase = aDatabase;
	}

	/**
	 * 
	 * Get the id for this contact card
	 * Package-scoped
	 *
	 */
	int getId() {
	    return iContactId;
	}

	/**
	 * 
	 * Get the last modified time for this contact card
	 * Package-scoped
	 *
	 */
	long getLastModified() {
		return iLastModified;
	}

	/**
	 * 
	 * Sets the last modified time for this contact card
	  * Package-scoped
	 *
	 */
	void setLastModified(long aTime) {
		iLastModified = aTime;
	}

	
	boolean isOnSIM() {
		return iDatabase.isOnSIM();
	}

	/**
	 * Return true if the given Item represents the same Item
	 * - only implementations of the same class may be considered the same.
	 * Return false if the object does not represent an item.
	 */
	public boolean isSameItem(Item aItem) {
		if (this == aItem)
			return true;

		if ( aItem instanceof EpocContactCard) {					
			// Two separate card objects with the same id count as the same item.
			if ( ((EpocContactCard)aItem).getId()!= iContactId)
				return false;
			return true;
		} 
		return false;		
	}
	
	/**
	 * Returns an array of groups that the contact belongs to
	 */
	public ContactGroup[] getGroups() {
	    ContactGroup[] groups = null;
	    
	    try {
			groups = iDatabase.getCardGroups(iContactId);
		} catch (DatabaseException de) {
			// A database failure gives null rather than an empty array, so callers must handle
			// null.
			groups = null;
		}

	    return groups;
	}
}
