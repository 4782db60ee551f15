/*
 * Models a calendar entry whose start, end and description are stored as fields of the underlying
 * item, while its repeat rule is held in a separate member of this object. getDates combines the
 * two: with a repeat rule it hands occurrence generation to that rule, otherwise it treats the
 * entry as a single occurrence at its start date. Each setter rejects null, then either updates
 * the existing field or adds a new one.
 */
package javax.pim.calendar;

import com.galrara.javax.pim.database.ArrayIterator;
import com.galrara.javax.pim.database.EmptyIterator;

import java.util.Date;

import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;

public class CalendarEntry extends Item{

    /**
     * Null means the entry does not repeat; setRepeat(null) turns a repeating entry back into a
     * single occurrence for getDates.
     */
    private Repeat iRepeatInfo;

    public ItemField[] getAttendees(){
        return getFields(CalendarDatabase.ATTENDEE);        
    }


    public Iterator getDates(Date start, Date end){ 
        // With no DTSTART field and no repeat rule, execution falls through to the empty iterator.
        Date startDate = getStartDate();
    	
        // The repeat rule receives the stored start date plus the caller's bounds, which may be
        // null; how it uses them is up to Repeat.
        if (iRepeatInfo != null){
    		//repeating entry
    		return iRepeatInfo.dates(startDate, start, end);
    	}
        else if (startDate != null){
        	//there's no repeat info, which means it's a one off event
        	//if the time falls within our range, return one date
        	//and an iterator - otherwise return an empty iterator
        	long startTime = startDate.getTime();
        	// Both bounds are inclusive and a null bound is open; e.g. an entry starting at 10:00
        	// is still returned for a range that ends exactly at 10:00.
        	if (((start != null && startTime >= start.getTime()) ||
        		start == null) && ((end != null && startTime <= end.getTime()) ||
        				end == null)){
        		//put singular date in array an mke iterator
        		Date[] singularDate = new Date[1];
        		singularDate[0] = startDate;
        		return new ArrayIterator(singularDate);
        	}
        }
        //if we're here, the thing falls outside the date range, so return
        return EmptyIterator.instance();       
    }

    public Date getStartDate(){
        ItemField startField = this.getField(CalendarDatabase.DTSTART);
        if (startField != null){
            return startField.getDate();
        }
        return null;
    } 

    public void setStartDate(Date date){
    	
        if (date == null){
        	throw new NullPointerException();
        	}
    	
        ItemField startField = this.getField(CalendarDatabase.DTSTART);
        
        // An existing DTSTART field is changed in place, so setting a new start does not add a
        // second field.
        if (startField != null){
        	startField.setDate(date);
        }else{
        	this.addField(new ItemField(CalendarDatabase.DTSTART, date));
        }
    }

    public Date getEndDate(){
        ItemField endField = this.getField(CalendarDatabase.DTEND);
        
        if (endField != null){
            return endField.getDate();
        }        
        return null;
    } 

    public void setEndDate (Date date){
    	
        if (date == null){
        	throw new NullPointerException();
        	}
    	
        ItemField endField = this.getField(CalendarDatabase.DTEND);
        
        if (endField != null){
        	endField.setDate(date);
        }else{
        	this.addField(new ItemField(CalendarDatabase.DTEND, date));
        }
    }

    public String getDescription(){
        ItemField descField = this.getField(CalendarDatabase.DESCRIPTION);
        
        if (descField != null){
            return descField.getString();
        }
        
        return null;
    }

    public void setDescription(String description){
    	
    	if (description == null){
    		throw new NullPointerException();
    	}
    	
    	ItemField descField = this.getField(CalendarDatabase.DESCRIPTION);
    	if (descField != null){
    		descField.setString(description);
    	}
    	else{
    		this.addField(new ItemField(CalendarDatabase.DESCRIPTION, description));
    		}
    	}

    public Repeat getRepeat(){
    	return iRepeatInfo;
    }
    
    public void setRepeat(Repeat repeatInfo){
    	iRepeatInfo = repeatInfo;
    }
}
