package com.galrara.javax.pim.addressbook;

import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactGroup;
import javax.pim.addressbook.ContactTemplate;
import javax.pim.database.DatabaseException;
import javax.pim.database.Item;

/**
 * Members are held in two places. Epoc cards and groups are held as ids in iMembers, which is
 * loaded lazily from the database. Other ContactCard implementations, and cards added while those
 * ids can't be read, are held in the superclass list.
 */
final class EpocContactGroup extends ContactGroup {

	private int iContactId;
	private ContactIdArray iMembers;
	private EpocContactDatabase iDatabase;
	private long iLastModified;

	EpocContactGroup(int aContactId, EpocContactDatabase aDatabase) {
		super();
		iContactId = aContactId;
		iDatabase=aDatabase;
	}

	/**
	 * 
	 * Get the id for this contact group
	 * Package-scoped
	 *
	 */
	int getId() {
	    return iContactId;
	}

	/**
	 * 
	 * Get the last modified time for this contact group
	 * Package-scoped
	 *
	 */
	long getLastModified() {
		return iLastModified;
	}

	/**
	 * 
	 * Sets the last modified time for this contact group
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

		if ( aItem instanceof EpocContactGroup) {					
			if ( ((EpocContactGroup)aItem).getId()!= iContactId)
				return false;
			return true;
		} 
		return false;		
	}
	
	/** Returns the full set of contacts in this group, including both new and old members
	 * 
	 * @return the set of group contacts
	 */
	public ContactCard[] getContacts() {
		ContactCard[] groupItems = null;
		
		// Locate the list of Contacts added to the group in the database (old members)
		ContactIdArray old = getEpocMembers();
		
		// Locate the list of Contacts added to the group in this session (new members)
		ContactCard[] newMembers = null;
		
		// With no stored ids, or if they could not be read, only the superclass list is returned.
		if (old == null || old.size() == 0) 
			return super.getContacts();

		try {
			// If the stored ids can't be turned into items, the result falls back to the
			// superclass members alone.
			groupItems = iDatabase.createGroupItems(old.getElements());
		} catch (DatabaseException de) {
			return super.getContacts();
		}
		
		if (groupItems == null)
			return super.getContacts();
						
		newMembers = super.getContacts();
		if (newMembers == null) 
			return groupItems;

		// Concatenate new and old members
		ContactCard[] cards = new ContactCard[groupItems.length + newMembers.length];
		System.arraycopy(groupItems, 0, cards, 0, groupItems.length);
		System.arraycopy(newMembers, 0, cards, groupItems.length, newMembers.length);
		return cards;
	}

	
	/** Return the number of contacts in this group, including both new and old members
	 * 
	 * @return the total number of contacts in this group
	 */	
	public int contactCount() {
		ContactIdArray old = getEpocMembers();
		return super.contactCount() + (old == null ? 0 : old.size());
	}

	/** Add a contact to the group
	 * 
	 * @param aCard the card to be added
	 */
	public void addContact (ContactCard aCard) {
		// Templates are never added as members.
		if (aCard instanceof ContactTemplate)
			return;
		ContactIdArray members = getEpocMembers();
		// Epoc cards and groups are recorded by id, and insert() ignores an id that is already
		// present. Any other card, or any card while the stored ids can't be read, goes to the
		// superclass list.
		if (members != null && aCard instanceof EpocContactCard ) {
			members.insert(((EpocContactCard)aCard).getId());
		} else if (members != null && aCard instanceof EpocContactGroup ) {
			members.insert(((EpocContactGroup)aCard).getId());
		} else {
			super.addContact(aCard);
		}
		
	}

	/** Remove a contact from the group
	 * 
	 * @param aCard the card to be removed
	 */
	 public void removeContact (ContactCard aCard) {
		if (aCard instanceof ContactTemplate)
			return;
	 	
	 	ContactIdArray members = getEpocMembers();
		if (members != null && aCard instanceof EpocContactCard) {
			members.remove(((EpocContactCard)aCard).getId());
		} else if (members != null && aCard instanceof EpocContactGroup) {
			members.remove(((EpocContactGroup)aCard).getId());
		} else {
			super.removeContact(aCard);
		}		
	}

	/**
	 * Returns this contacts group memberships
	 * 
	 * @return array of ContactGroup containing this contact
	 */
	public ContactGroup[] getGroups() {
	    ContactGroup[] groups = null;
	    
	    try {
			groups = iDatabase.getCardGroups(iContactId);
		} catch (DatabaseException de) {
			groups = null;
		}

	    return groups;
	}

	/** Returns the list of contacts added to the group in the database (old members)
	 * 
	 * @return old the set of group contacts
	 */
	ContactIdArray getEpocMembers() {
		// The stored ids are read once and cached. After a failed read iMembers stays null, so the
		// next call tries again.
		if (iMembers == null) {
			try {
				int[] oldMembers = iDatabase.getGroupMembers(iContactId);
				// ContactIdArray sorts the returned id array in place.
				iMembers = new ContactIdArray(oldMembers);
			} catch (DatabaseException de) {
				iMembers = null;
			}
		} 
		return iMembers;
	}

	/** Returns the list of contacts added to the group in this session (new members)
	 * 
	 * @return newMembers the set of group contacts
	 */
	 ContactCard[] getNewMembers() {
		// This holds cards added without an Epoc id. Epoc cards and groups live in iMembers
		// instead, unless the stored ids could not be read.
		return super.getContacts();
	}

}
