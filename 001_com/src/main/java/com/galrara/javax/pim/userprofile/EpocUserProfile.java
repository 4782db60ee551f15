package com.galrara.javax.pim.userprofile;

import com.galrara.javax.pim.addressbook.EpocContactDatabase;

import javax.pim.addressbook.ContactCard;
import javax.pim.database.DatabaseException;
import javax.pim.userprofile.UserProfileImpl;

/** 
 * Implements impl.UserProfileImpl interface - associates the addresscard details with current user
 *
 * This class is an implementation class and should not be used by a user
 */
public class EpocUserProfile implements UserProfileImpl{
	

	/**
	* Get the card details associated with the current user  
	*/
    public ContactCard getCurrentUser(){
    	// Any database failure is reported to the caller only as a null card.
    	try{
    		return EpocContactDatabase.getOwnCard();
    	}catch(DatabaseException ex){
    		return null;
    	}	
	}

 /**
  *	Associate the current user with the passed-in card
  */
  public void setCurrentUser(ContactCard user){
  	try{
    	EpocContactDatabase.setOwnCard(user);
    }catch(DatabaseException ex){
    	throw new RuntimeException(ex.getMessage());
    }
  }
}
