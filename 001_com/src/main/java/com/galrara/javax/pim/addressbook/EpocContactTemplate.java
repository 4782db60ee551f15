package com.galrara.javax.pim.addressbook;

import javax.pim.addressbook.ContactTemplate;
import javax.pim.database.Item;

/**
 * A template is identified only by its database id. It has no database reference, unlike cards and
 * groups.
 */
final class EpocContactTemplate extends ContactTemplate {

	private int iContactId;
	private long iLastModified;

	EpocContactTemplate(int aContactId) {
		super();
		iContactId = aContactId;
	}

	/**
	 * 
	 * Get the id for this contact template
	 * Package-scoped
	 *
	 */
	int getId() {
	    return iContactId;
	}

	/**
	 * 
	 * Get the last modified time for this contact template
	 * Package-scoped
	 *
	 */
	long getLastModified() {
		return iLastModified;
	}

	/**
	 * 
	 * Sets the last modified time for this contact template
	  * Package-scoped
	 *
	 */
	 void setLastModified(long aTime) {
		iLastModified = aTime;
	}

	/**
	 * Return true if the given Item represents the same Item
	 * - only implementations of the same class may be considered the same.
	 * Return false if the object does not represent an item.
	 */
	public boolean isSameItem(Item aItem) {
		
		if (this == aItem)
			return true;

		// A template never equals a card or group with the same id, and another template is equal
		// exactly when the ids match.
		if ( aItem instanceof EpocContactTemplate) {					
			if ( ((EpocContactTemplate)aItem).getId()!= iContactId)
				return false;
			return true;
		} 
		return false;		
	}
	
}
