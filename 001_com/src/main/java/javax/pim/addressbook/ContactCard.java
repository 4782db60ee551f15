package javax.pim.addressbook;

import javax.pim.database.AggregateField;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Parameter;

public class ContactCard extends Item {

    public ContactGroup[] getGroups(){
        return null;
    }
    
    /**
     * Returns FN when it holds a non-empty string; otherwise the N components joined by single
     * spaces; null when neither field exists.
     */
    public String getName(){
    	String name = null;
        ItemField fn = this.getField(ContactDatabase.FN);
        if (fn != null && fn.getString() != null && !fn.getString().equals("")){
        	name = fn.getString();
        }
        else if (this.getField(ContactDatabase.N) != null) {
        	// The cast assumes N is always stored as an AggregateField; any other ItemField type
        	// throws ClassCastException here.
        	name = ((AggregateField)(this.getField(ContactDatabase.N)))
        			.toString(" ");
        }
        return name;
    }

    public void setFormattedName(String name){
        
	    if (name == null){
	        throw new NullPointerException();
	    }
	    ItemField nameField = this.getField(ContactDatabase.FN);
	    if (nameField == null){
	        nameField = new ItemField(ContactDatabase.FN, name);
	        this.addField(nameField);
	    }
	    else {
	       nameField.setString(name);
	    }
	}
    
    /**
     * Never returns null: an empty array when there is no TEL field or nothing matches. The first
     * pass only counts, and the second pass fills an array of exactly that size. Both passes must
     * use the same conditions, or the fill overruns the array or leaves null slots. A TEL field
     * with no parameters counts only as VOICE, and fields with empty strings are skipped.
     */
    public String[] getPhoneNumbers(String phoneNumberType){
    	
        //first get all TEL fields
    	ItemField[] phoneFields = getFields(ContactDatabase.TEL);
    	
    	//if there are none, return an empty String array
    	String[] phoneNumbers = new String[0];
    	if (phoneFields == null){    		
    		return phoneNumbers;
    	}
    	
    	//count all the fields that match the type
    	int count = 0;
    	for (int i=0;i<phoneFields.length;++i){
    		Parameter[] params = phoneFields[i].getParameters();    		
    		if (params != null){
    			for (int j=0;j<params.length;++j){
    				// A field that repeats the matching TYPE value is listed once per repeat.
    				if (params[j].getValue().equals(phoneNumberType) && 
    						ContactDatabase.TYPE.equals(params[j].getName()) &&
    						!phoneFields[i].getString().equals("")){
    					++count;
    				}
    			}
    		}
    		else{
    			//if no parameters, is it supposed to be a phone number
    			if (phoneNumberType.equals(ContactDatabase.VOICE) &&
    					!phoneFields[i].getString().equals("")){
    				++count;
    			}
    		}
    	}
    	
    	//create an array of String objects to store phone numbers and
    	//add all phone number strings to array, if any
    	if (count > 0){
    	    int phoneNumberI = 0;
    		phoneNumbers = new String[count];
		    for (int i=0;i<phoneFields.length;++i){
	    		Parameter[] params = phoneFields[i].getParameters();
	    		if (params != null){
	    			for (int j=0;j<params.length;++j){
	    				if (params[j].getValue().equals(phoneNumberType) && 
	    						ContactDatabase.TYPE.equals(params[j].getName()) &&
	    						!phoneFields[i].getString().equals("")){
	    				    phoneNumbers[phoneNumberI++] = phoneFields[i].getString();
	    				}
	    			}
	    		}
    			else{
    				//if no parameter then of course its a phone number, 
    				//unless its supposed to be a fax number
    				if (phoneNumberType.equals(ContactDatabase.VOICE)&&
							!phoneFields[i].getString().equals("")){
	    				phoneNumbers[phoneNumberI++] = phoneFields[i].getString();
	    			}
	    		}
		    }
    	}
    	return phoneNumbers;
    }

    /**
     * Considers only TEL fields that carry TYPE=PREF. If none of these match phoneNumberType, it
     * falls back to all numbers of that type from getPhoneNumbers. With no TEL field at all, it
     * returns an empty array and does not fall back.
     */
    public String[] getPreferredPhoneNumbers(String phoneNumberType){
    	//string array for phone numbers
    	String[] phoneNumbers = new String[0];
    	
    	//try and get all phone fields
    	ItemField[] phoneFields = this.getFields(ContactDatabase.TEL);
    	if (phoneFields != null){
	    	//first count how many implement the specified phone number type
	    	int count = 0;    	
	        for (int i=0;i<phoneFields.length;++i){
				boolean isPref = false;
			    Parameter[] params = phoneFields[i].getParameters();
	    		if (params != null){
	    			for (int j=0;j<params.length;++j){
	    				if (params[j].getValue().equals(
	    						ContactDatabase.PREF) &&
	    						ContactDatabase.TYPE.equals(params[j].getName()) &&
	    						!phoneFields[i].getString().equals("")){
	    				    isPref = true;
	    				}
	    			}
					if (isPref){
						// A length of 1 means PREF is the only parameter, and such a field counts
						// as VOICE. Otherwise any parameter whose value matches is counted,
						// whatever its name.
						if (params.length == 1 && 
							phoneNumberType.equals(ContactDatabase.VOICE) &&
							!phoneFields[i].getString().equals("")){
							++count;
						}
			    		else{
		    				for (int j=0;j<params.length;++j){
		    					if (params[j].getValue().equals(phoneNumberType) &&
		    						!phoneFields[i].getString().equals("")){
		    						++count;
		    					}
		    				}
		    			}
					}	    					    		
	    		}
		    }
	        
	        //create an array of String objects to store phone numbers and
	    	//add all phone number strings to array, if any
	    	if (count >  0){
	    	    // This pass must mirror the counting pass above exactly, because the array was
	    	    // sized from that count.
	    	    phoneNumbers = new String[count];
	    	    int phoneNumberI = 0;
			    for (int i=0;i<phoneFields.length;++i){
    				boolean isPref = false;
    			    Parameter[] params = phoneFields[i].getParameters();
    	    		if (params != null){
    	    			for (int j=0;j<params.length;++j){
    	    				if (params[j].getValue().equals(
    	    						ContactDatabase.PREF) &&
    	    						ContactDatabase.TYPE.equals(params[j].getName()) &&
    	    						!phoneFields[i].getString().equals("")){
    	    				    isPref = true;
    	    				}
    	    			}
    					if (isPref){
    						if (params.length == 1 && 
    							phoneNumberType.equals(ContactDatabase.VOICE) &&
    							!phoneFields[i].getString().equals("")){
    							phoneNumbers[phoneNumberI++] = phoneFields[i].getString();
    						}
    			    		else{
    		    				for (int j=0;j<params.length;++j){
    		    					if (params[j].getValue().equals(phoneNumberType) &&
    		    						!phoneFields[i].getString().equals("")){
    		    						phoneNumbers[phoneNumberI++] = phoneFields[i].getString();
    		    					}
    		    				}
    		    			}
    					}	    					    		
    	    		}
    		    }
	    	}
	    	else{
	    		phoneNumbers = getPhoneNumbers(phoneNumberType);
	        
			}
    	}
    	return phoneNumbers;
    }        
    
    /**
     * Assumes ORG is stored as an AggregateField and joins its parts with spaces; returns null
     * when there is no ORG field.
     */
    public String getOrganization(){
    	String foundOrg = null;
    	
    	ItemField field = this.getField(ContactDatabase.ORG);    	
    	if (field != null){
    		foundOrg = ((AggregateField)field).toString(" ");
    	}
    	return foundOrg;
    }

}
