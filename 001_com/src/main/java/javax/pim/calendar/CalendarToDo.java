/*
 * Wraps a to-do item whose description, due date and priority are stored as item fields; each
 * reads back as null or zero when its field is absent. The setters reject invalid input before
 * touching the item, then update the found field in place or add a new one.
 */
package javax.pim.calendar;

import java.util.Date;

import javax.pim.database.Item;
import javax.pim.database.ItemField;

public class CalendarToDo extends Item{

    public String getDescription(){
        ItemField descField = this.getField(CalendarDatabase.DESCRIPTION);
        
        if (descField != null){
            return descField.getString();
        }
        return null;
    }

    /**
     * Sets the description of a to-do.
     *
     * @param description
     * @throws NullPointerException iff specified description is null.
     */
    public void setDescription(String description){
        
	    // The check comes first, so a null description never reaches the item's fields.
	    if (description == null){
	        throw new NullPointerException();
	    }
	    ItemField descField = this.getField(CalendarDatabase.DESCRIPTION);
	    if (descField == null){
	        descField = new ItemField(CalendarDatabase.DESCRIPTION, description);
	        this.addField(descField);
	    }
	    else {
	        descField.setString(description);
	    }
    }

    public Date getDueDate(){
        ItemField dueField = this.getField(CalendarDatabase.DUE);
        
        if (dueField != null){
            return dueField.getDate();
        }
        return null;
    }

    public void setDueDate (Date date){
        
	    if (date == null){
	        throw new NullPointerException();
	    }
	    ItemField dueField = this.getField(CalendarDatabase.DUE);
	    if (dueField == null){
	        dueField = new ItemField(CalendarDatabase.DUE, date);
	        this.addField(dueField);
	    }
	    else {
	        dueField.setDate(date);
	    }
    }

    public int getPriority(){
        ItemField priorField = this.getField(CalendarDatabase.PRIORITY);
        
        if (priorField != null){
            return priorField.getInt();
        }
        // An absent PRIORITY field reads as 0, the same as a stored priority of 0, so callers
        // cannot tell the two apart.
        return 0;
    }

    public void setPriority (int priority){
    	
        // Accepts 0 through 9 inclusive; e.g. 9 is stored, but 10 or -1 throws before any field is
        // created or changed.
        if (priority < 0 || priority > 9) {
            throw new IllegalArgumentException();
        }
        
        ItemField priorField = this.getField(CalendarDatabase.PRIORITY);
	    if (priorField == null){
	        priorField = new ItemField(CalendarDatabase.PRIORITY, priority);
	        this.addField(priorField);
	    }
	    else {
	        priorField.setInt(priority);
	    }
    }   
}
