package com.galrara.javax.pim.addressbook;

import java.util.NoSuchElementException;

import javax.pim.addressbook.ContactCard;
import javax.pim.database.AggregateField;
import javax.pim.database.DatabaseException;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;

/**
 * Iterator used to traverse contacts in specified database
 */
class EpocContactIdIterator implements Iterator {
    
    /**
     * The database that the contacts are being iterated over
     */
    private EpocContactDatabase iDatabase;

    /**
     * The set of contact ids that are being iterated.
     */
    private int[] iIds;

    /**
     * Next id in the iterator that will be processed
     */
    private int iIdIndex;

    /**
     * If non-null, this is the key for a String-based search on item fields
     */
    private String iFieldName;
    
    /**
     * If non-null, this is the search string on which to filter.
     */
    private String iFilterString;

    /** Next Item to return on call to next(). */
    private Item iNextItem;

    /** Previous Item returned, available as the target for remove() */
    private Item iPreviousItem;

    /**
     *  Create an iterator over the contact ids provided and initialise it
     *
     * @param aIds array of contact ids
     */
    EpocContactIdIterator(EpocContactDatabase aDatabase, int[] aIds) {
    	iDatabase=aDatabase;
    	iIds = aIds;
	}

    /**
     * Create an iterator over the given field with the given filter string.
     */
    EpocContactIdIterator(EpocContactDatabase aDatabase, int[] aIds, String aFieldName, String aFilterString) {
    	iDatabase=aDatabase;
    	iIds = aIds;
    	iFieldName=aFieldName;
    	iFilterString = aFilterString;
	}


    /**
     * return true if there is another Item in this database
     */
    public boolean hasNext() {
        // The cached lookahead keeps repeated hasNext() calls from advancing past an item.
        if (iNextItem != null)
            return true;
        try  {
            // scan for a next item in this Database (skipping missing or non-matching cards)
			ContactCard card;
			do {
			    if (iIdIndex>=iIds.length)
			    	return false;
			    
			    // The index advances before the lookup, so an id with no card is skipped and never
			    // retried.
			    card = iDatabase.findContactCardForId(iIds[iIdIndex++]);
				// Inside do-while(true), continue jumps straight to the next id.
				if (card==null)
					continue;
				// Without a filter string every existing card is accepted, and iFieldName is never
				// consulted.
				if (iFilterString==null || matches(card)) {
				    iNextItem = card;
				    return true;
				}
		    } while (true);
        } catch (DatabaseException e) {	
            // Iterator.hasNext() declares no checked exception, so the DatabaseException is
            // rethrown unchecked.
            throw new IllegalStateException("Unexpected exception during ContactDatabase iteration: " + e);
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
        // The pending item is cleared before the delete, so a second remove() without next()
        // throws even if the delete failed.
        Item item = iPreviousItem;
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
     * return true if the Item  overall matches 
     * this represents a search based on a particular text string in a particular field 
     *
     * @return true if there is an overall match
     */
    private boolean matches(Item item) {
        // A card with a SIMSLOT field counts as a SIM entry. Cards stored in a different place
        // from this database are rejected.
        boolean itemOnSim = (item.getField("SIMSLOT")!=null);
        if (iDatabase.isOnSIM()!=itemOnSim) {
        	System.out.println("sim mismatch");
        	return false;
        }
        ItemField[] fields = item.getFields(iFieldName);
        if (fields == null) {
        	System.out.println("no field of type "+iFieldName);
        	return false;
        }
        // One matching field of the requested name is enough.
        for (int index=0; index<fields.length; index++) {
            if (matches(fields[index]))
                return true;
        }
    	System.out.println("no matching field");
        return false;
    }

    /**
     * return true if the ItemField matches the current search,
     * this represents a search based on a particular text string in a particular field 
     *
     * @return true if there is an overall match
     */
    private boolean matches(ItemField field) {
        byte valuetype = field.getValueType();
        // string value
        if (valuetype== ItemField.STRING ) {
	    return matchesFilterString(field.getString());
        }
        
        // aggregate value
        if (valuetype== ItemField.AGGREGATE ) {
        	System.out.println("aggregate field type : " + field);
            AggregateField aggfield = (AggregateField) field;
            // loop over the sub-fields to find a match
            int count = aggfield.size();
            for (int j=0; j<count; j++) {
                // recurse over this field's underlying (aggregate) fields
                if (matches(aggfield.getField(j))) {
                    return true;
                }
            }
            return false;
        }
    	// Any other value type never matches.
    	System.out.println("wrong field content type");
        return false;
    }


    /**
     * Determines if a given String matches the search pattern:
     * some word in the test string must begin with the filter string
     * (ignoring case)
     *
     * @param sample the string to be tested for a match
     * @return true if there's a match, false if not
     */
    private boolean matchesFilterString(String sample) {
		if (sample==null)
		    return false;
		
		int len = sample.length();
		if (len == 0)
		    return false;

		// For example, with sample "van der Berg" and filter "BE", words start at 0, 4 and 8, and
		// "Berg" matches ignoring case. An empty filter matches any sample that has a letter or
		// digit.
		int optlen = iFilterString.length();
		int index = 0;

		// The loop ends because each pass either returns or moves index past at least one letter
		// or digit.
		do {
			// scan forward for the next 'word' beginning
			while (index < len &&
					!Character.isLetterOrDigit(sample.charAt(index)))
				index++;

			// don't bother trying to match an empty word!
			if (index >= len) {
				System.out.println("ran out");
			    return false;
			}

			// test for a possible match
			if (sample.regionMatches(true, index, iFilterString, 0, optlen) )
			    return true;
			
			// progress to the next word
			while (index < len &&
					Character.isLetterOrDigit(sample.charAt(index)))
				index++;
		} while (true);
    }
}
