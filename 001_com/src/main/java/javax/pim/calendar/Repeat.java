package javax.pim.calendar;

import java.util.Date;

import javax.pim.database.Iterator;

/**
 * This class represent repeating rule set in an Appointment.
 * @see Appointment
 */
public class Repeat {

    private Date[] iRepeatDates;
    private Date[] iExceptDates;

    private RepeatRule[] iRepeatRules;
    private RepeatRule[] iExceptRules;

    /**
     * Add the passed rule as a repeat rule to this Repeat.
     * @param aRepeatRule the rule to repeat on
     * @exception NullPointerException if the passed rule is <code>null</code>
     */
    public void addRepeatRule(RepeatRule aRepeatRule) {
        iRepeatRules = addToRules(iRepeatRules, aRepeatRule);
    }

    /**
     * Removes the passed rule from the repeat rules for this appointment
     * @param aRepeatRule the rule to remove
     * @exception NullPointerException if the passed rule is <code>null</code>
     */
    public void removeRepeatRule(RepeatRule aRepeatRule) {
        iRepeatRules = removeFromRules(iRepeatRules, aRepeatRule);
    }

    /**
     * Returns the list of repeat rules for this appointment
     * @return a <code>RepeatRule</code> arrray containing the repeat rules for this appointment
     */
    public RepeatRule[] getRepeatRules() {
        // This returns the stored array itself, or null when there are no rules.
        return iRepeatRules;
    }

    /**
     * Adds the passed date as a repeat date for this Repeat.
     * @param aRepeatDate the date to repeat on
     * @exception NullPointerException if the passed date is <code>null</code>
     */
    public void addRepeatDate(Date aRepeatDate) {
        iRepeatDates = addToDates(iRepeatDates, aRepeatDate);
    }

    /**
     * Removes the passed date from the repeat dates for this appointment
     * @param aRepeatDate the date to remove
     * @exception NullPointerException if the passed date is <code>null</code>
     */
    public void removeRepeatDate(Date aRepeatDate) {
        iRepeatDates = removeFromDates(iRepeatDates, aRepeatDate);
    }

    /**
     * Returns the list of repeat dates for this appointment
     * @return a <code>Date</code> arrray containing the repeat dates for this appointment
     */
    public Date[] getRepeatDates() {
        return iRepeatDates;
    }

    /**
     * Adds the passed rule as an except rule for this Repeat.
     * @param aExceptRule the rule to not repeat on
     * @exception NullPointerException if the passed rule is <code>null</code>
     */
    public void addExceptRule(RepeatRule aExceptRule) {
        iExceptRules = addToRules(iExceptRules, aExceptRule);
    }

    /**
     * Removes the passed rule from the except rules for this appointment
     * @param aExceptRule the rule to remove
     * @exception NullPointerException if the passed rule is <code>null</code>
     */
    public void removeExceptRule(RepeatRule aExceptRule) {
        iExceptRules = removeFromRules(iExceptRules, aExceptRule);
    }

    /**
     * Returns the list of except rules for this appointment
     * @return a <code>RepeatRule</code> arrray containing the rules to not repeat on for this appointment
     */
    public RepeatRule[] getExceptRules() {
        return iExceptRules;
    }


    /**
     * Adds the passed date as a date to not repeat on.
     * @param aExceptDate the date to not repeat on
     * @exception NullPointerException if the passed date is <code>null</code>
     */
    public void addExceptDate(Date aExceptDate) {
        iExceptDates = addToDates(iExceptDates, aExceptDate);
    }

    /**
     * Removes the passed date from the except dates for this Repeat
     *
     * @param aExceptDate the date to remove
     * @exception NullPointerException if the passed date is <code>null</code>
     */
    public void removeExceptDate(Date aExceptDate) {
        iExceptDates = removeFromDates(iExceptDates, aExceptDate);
    }

    /**
     * Returns the list of dates not to repeat on
     * @return a <code>Date</code> arrray containing the dates to not repeat on for this appointment
     */
    public Date[] getExceptDates() {
        return iExceptDates;
    }

    /**
     * Returns an Iterator over all the repeats of this item within the passed times.
     * @param aFromDate the iterator will start with the first repeating date which is on or after this date
     * @param aStartDate the start date of the item. Repeats before this date will be ignored
     * @param aEndDate repeating dates after this date will not be returned
     * @return an <code>Iterator</code> over all repeat dates for the item within the requested dates
     */
       public Iterator dates(Date aFromDate, Date aStartDate, Date aEndDate) {
               // An iterator that has already been returned does not see later add or remove
               // calls. It holds the arrays of that moment, and they are never changed in place.
               return new RepeatIterator(aFromDate, aStartDate, aEndDate, this);
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object aObj) {
        if((aObj == null) || !(aObj instanceof Repeat)) {
            return false;
        }

        Repeat repeat = (Repeat)aObj;
        // Each list is compared without regard to order, so Repeats built by adding the same rules
        // in a different order are equal.
        return (arraysEqual(repeat.getRepeatDates(), iRepeatDates) &&
                arraysEqual(repeat.getRepeatRules(), iRepeatRules) &&
                arraysEqual(repeat.getExceptDates(), iExceptDates) &&
                arraysEqual(repeat.getExceptRules(), iExceptRules));
    }

    /**
     * The passed array is never changed. Adding creates a new array, so an array already handed
     * out by a getter keeps its contents.
     */
    private RepeatRule[] addToRules(RepeatRule[] aExisting, RepeatRule aNewObj){
	    if(aNewObj==null){
		    throw new NullPointerException();
	    }

	    RepeatRule[] newArray = null;

	    if(aExisting!=null){
		    boolean addObject = true;
		    for (int i = 0; i < aExisting.length; i++) {
			    // Rules match by RepeatRule.equals, so a second rule with the same settings is not
			    // added. Rules keep insertion order and are not sorted.
			    if(aExisting[i].equals(aNewObj)){
				    // already in existing array
				    addObject = false;
				    newArray = aExisting;
			    }
		    }
		    if(addObject){
			    newArray = extendRuleArray(aExisting);
			    newArray[newArray.length-1] = aNewObj;
		    }
	    }else{
		    newArray = new RepeatRule[1];
		    newArray[0] = aNewObj;
	    }

	    return newArray;
    }

    private Date[] addToDates(Date[] aExisting, Date aNewObj){
	    if(aNewObj==null){
		    throw new NullPointerException();
	    }

	    Date[] newArray = null;

	    if(aExisting!=null){
		    boolean addObject = true;
		    for (int i = 0; i < aExisting.length; i++) {
			    // Dates match by equals, that is by exact instant. A duplicate leaves the existing
			    // array in place and returns it unchanged.
			    if(aExisting[i].equals(aNewObj)){
				    // already in existing array
				    addObject = false;
				    newArray = aExisting;
			    }
		    }
		    if(addObject){
			    newArray = extendDateArray(aExisting);
			    int position = 0;
			    boolean done = false;
			    while(!done){
				    // Dates are kept in ascending order. The new date goes in front of the first
				    // entry that is not before it. The slot added by extendDateArray is null, so
				    // the scan stops at the end at the latest. Example: adding 2 to [1, 3] gives
				    // [1, 3, null] and stops at position 1. The shift makes [1, 3, 3], then the
				    // write makes [1, 2, 3].
				    if(newArray[position] == null || !newArray[position].before(aNewObj)){
					    // new date should go here
					    if(newArray[position] != null){
						    // shift stuff to next position
						    System.arraycopy(newArray, position,
										     newArray, position+1, (newArray.length-position-1));
					    }
					    newArray[position] = aNewObj;
					    done = true;
				    } else {
					    // check next position
					    position++;
				    }
			    }
		    }
	    }else{
		    newArray = new Date[1];
		    newArray[0] = aNewObj;
	    }

	    return newArray;
    }

    private RepeatRule[] removeFromRules(RepeatRule[] aExisting, RepeatRule aOldObj){
	    if(aOldObj==null){
		    throw new NullPointerException();
	    }

	    RepeatRule[] newArray = aExisting;

	    if(aExisting!=null){
		    for (int i = 0; i < aExisting.length; i++) {
			    if(aExisting[i].equals(aOldObj)){
				    // found object to remove
				    // create array with length one less than existing array
				    int newLength = aExisting.length - 1;
				    // Removing the only entry yields null, not an empty array. Getters return null
				    // both before any add and after the last remove.
				    if(newLength>0){
					    newArray = new RepeatRule[newLength];

					    // copy before and after parts of array
					    System.arraycopy(aExisting, 0, newArray, 0, i);
					    System.arraycopy(aExisting, i+1, newArray, i, newLength-i);
				    } else {
					    newArray = null;
				    }
			    }
		    }
	    }
	    return newArray;
    }

    private Date[] removeFromDates(Date[] aExisting, Date aOldObj){
	    if(aOldObj==null){
		    throw new NullPointerException();
	    }

	    Date[] newArray = aExisting;

	    if(aExisting!=null){
		    for (int i = 0; i < aExisting.length; i++) {
			    if(aExisting[i].equals(aOldObj)){
				    // found object to remove
				    // create array with length one less than existing array
				    int newLength = aExisting.length - 1;
				    // As with rules, an emptied date list becomes null. A date that is not present
				    // leaves the array unchanged.
				    if(newLength>0){
					    newArray = new Date[newLength];

					    // copy before and after parts of array
					    System.arraycopy(aExisting, 0, newArray, 0, i);
					    System.arraycopy(aExisting, i+1, newArray, i, newLength-i);
				    } else {
					    newArray = null;
				    }
			    }
		    }
	    }
	    return newArray;
    }

    private RepeatRule[] extendRuleArray(RepeatRule[] aArray){
	    RepeatRule[] newArray = new RepeatRule[aArray.length+1];
	    System.arraycopy(aArray, 0, newArray, 0, aArray.length);
	    return newArray;
    }

    private Date[] extendDateArray(Date[] aArray){
	    Date[] newArray = new Date[aArray.length+1];
	    System.arraycopy(aArray, 0, newArray, 0, aArray.length);
	    return newArray;
    }

    /**
     * The comparison ignores order: the lengths must match and every element of the first array
     * must be found in the second. The add methods never store a duplicate, so this amounts to set
     * equality.
     */
    private boolean arraysEqual(Object[] aArray1, Object[] aArray2){
	    if(aArray1==null || aArray2==null || aArray1.length!=aArray2.length){
		    if(aArray1==null && aArray2==null){
			    return true;
		    } else {
			    return false;
		    }
	    }

	    for (int i = 0; i < aArray1.length; i++) {
		    boolean equalsFound = false;
		    for (int j = 0; j < aArray2.length; j++) {
			    if(aArray1[i].equals(aArray2[j])){
				    equalsFound = true;
			    }
		    }
		    if(!equalsFound){
			    // this element was not found in second array
			    return false;
			    }
	    }

	    return true;
    }
    
}
