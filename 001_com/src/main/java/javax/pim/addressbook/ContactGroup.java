/*
 * Keeps a group's member cards in an array that is replaced by a copy one slot larger or smaller
 * on each change, so contactCount is the array length and null stands for an empty group. Both
 * addContact and removeContact throw on null and silently ignore ContactTemplate cards.
 */
package javax.pim.addressbook;

public class ContactGroup extends ContactCard {

	private static final String CONTACT_GROUP = "GROUP";
	
    private ContactCard[] iContacts;

    public void addContact(final ContactCard contact){
    	
    	if (contact == null){
    		throw new NullPointerException();
    	}
    	else if (contact instanceof ContactTemplate){
    		return;
    	}
    	
    	if (iContacts == null){
    		iContacts = new ContactCard[1];
    		iContacts[0] = contact;
    	}
    	else{    		
    	    boolean add = true;
    	    
	    	//check to make sure contact hasn't already been added
    	    for (int i=0;i<iContacts.length;++i){
    	    	// Duplicates are judged by equals, so a card equal to one already present is not
    	    	// added a second time.
    	    	if (iContacts[i].equals(contact)){
    	    		add = false;
    	    	}
    	    }
    	    
    	    //add contact if not already present
    	    if (add){
    	    	ContactCard[] newContacts = 
    	    		new ContactCard[iContacts.length + 1];
    	    	System.arraycopy(iContacts,0,newContacts,0,iContacts.length);
    	    	iContacts = newContacts;
    	    	iContacts[iContacts.length - 1] = contact;
    	    }
    	}
    }  

    public int contactCount(){
        return (iContacts != null)? iContacts.length : 0;
    }
    
    public ContactCard[] getContacts(){
    	return iContacts;
    }

    public void removeContact(final ContactCard contact){

    	if (contact == null){
    		throw new NullPointerException();
    	}
    	else if (contact instanceof ContactTemplate){
    		return;
    	}
    	
    	if (iContacts == null){
    		//nothing to remove; a missing contact is not an error
    		return;
    	}
    	else{
    		boolean removeContacts = false;
    		for (int i=0;i<iContacts.length;++i){
    			if (iContacts[i].equals(contact)){
    				if (iContacts.length - 1 > 0){
	    				ContactCard[] newContacts = 
	    					new ContactCard[iContacts.length - 1];

	    				System.arraycopy(iContacts,0,newContacts,0,i);
	    				// Copies the tail after i down one place; e.g. with three members and i =
	    				// 1, the new array has length 2, slot 0 comes from slot 0 and the single
	    				// element from slot 2 goes to slot 1.
	    				System.arraycopy(iContacts,i+1,newContacts,i,
	    						newContacts.length-i);
			    	
	    				iContacts = newContacts;
    				}
    				else{
    					// Removing the only remaining member leaves the group with a null array
    					// rather than an empty one.
    					removeContacts = true;
    				}
    			}
    		}
    		if (removeContacts){
    			iContacts = null;
    		}
    	}
    }

}
