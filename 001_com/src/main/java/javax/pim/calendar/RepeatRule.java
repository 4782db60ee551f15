package javax.pim.calendar;

import java.util.Date;

import javax.pim.database.Iterator;

/**
 * This class represent repeating rule set in appointment object.
 */
public class RepeatRule {
    /**
     * Values for constant fields.
     */
    public static final int SUNDAY = 1;
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;

    /**
     * Frequencies must stay a contiguous block for isFrequency. Weekdays run from SUNDAY = 1 to
     * SATURDAY = 7.
     */
    public static final int MINUTELY = 0;
    public static final int HOURLY = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 4;
    public static final int YEARLY = 5;

    /**
     * Accepts 1 to 7, the span from SUNDAY to SATURDAY.
     */
    private boolean isWeekday(int aDay) {
        switch(aDay) {
            case SUNDAY:
            case MONDAY:
            case TUESDAY:
            case WEDNESDAY:
            case THURSDAY:
            case FRIDAY:
            case SATURDAY:
                return true;
            default:
                return false;
        }

    }

    private boolean isFrequency(int aFrequency) {
        // This relies on the frequency constants being contiguous from MINUTELY (0) to YEARLY (5).
        // A new constant outside that span would be rejected.
        if(aFrequency < MINUTELY || aFrequency > YEARLY) {
            return false;
        }
        return true;
    }

    /**
     * The defaults are daily, an interval of 1, a count of 0, weeks starting on Monday, and all
     * position lists null.
     */
    private int     iFrequency = DAILY;
    private int     iInterval = 1;
    private int     iCount;
    private Date    iEndDate;
    private int		iWeekStart = MONDAY;

    private int     iMinutes[];
    private int     iHours[];
    private int     iWeekdays[];
    private int     iMonthdays[];
    private int     iYeardays[];
    private int     iWeeknums[];
    private int     iMonths[];
    private int     iSetPoss[];

    /**
     * Set the repeat frequency. Valid values are MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
     *
     * @param aFrequency frequency of repeat rule
     * @exception  IllegalArgumentException     if wrong frequency value is specified
     **/
    public void setFrequency(int aFrequency) {
        if(!isFrequency(aFrequency)) {
            throw new IllegalArgumentException("Invalid RepeatRule frequency: " + aFrequency);
        }
        // The field changes only after validation, so a rejected value leaves the previous setting
        // in place.
        iFrequency = aFrequency;
    }

    /**
     * Returns repeat rule frequency
     * @return repeat rule frequency
     */
    public int getFrequency() {
        return iFrequency;
    }

    /**
     * Sets the repeat interval.
     * @param aInterval  interval defines the delay between repetitions
     * @exception  IllegalArgumentException     if wrong interval value is specified
     **/
    public void setInterval(int aInterval) {
        if(aInterval <= 0) {
            throw new IllegalArgumentException("Invalid RepeatRule interval: " + aInterval);
        }
        iInterval = aInterval;
    }

    /**
     * Returns repeat rule interval
     * @return repeat rule interval
     */
    public int getInterval() {
        return iInterval;
    }

    /**
     * Sets repeat rule end date.
     * @param aDate repeat rule end date
     **/
    public void setEndDate(Date aDate) {
        iEndDate = aDate;
    }

    /**
     * Returns repeat rule end date.
     * @return repeat rule end date
     **/
    public Date getEndDate() {
        return iEndDate;
    }

    /**
     * Sets repeat rule count.
     * @param aCount  count defines repeat rule count.
     * @exception  IllegalArgumentException     if wrong count value is specified
     **/
    public void setCount(int aCount) {
        // Zero is accepted, and it is also the default.
        if(aCount < 0) {
            throw new IllegalArgumentException("Invalid RepeatRule count: " + aCount);
        }
        iCount = aCount;
    }

    /**
     * Returns repeat rule count
     * @return repeat rule count
     */
    public int getCount() {
        return iCount;
    }
    
    /**
     * Sets repeat rule start of week.
     * @param aWeekStart  aWeekStart defines repeat rule start of week.
     * @exception  IllegalArgumentException     if wrong week start value is specified
     **/
    public void setWeekStart(int aWeekStart) {
        if(!isWeekday(aWeekStart)) {
        	throw new IllegalArgumentException("Invalid RepeatRule week start: " + aWeekStart);
        }
        iWeekStart = aWeekStart;
    }
    
    public int getWeekStart() {
    	return iWeekStart;
    }

    /**
     * Defines minute position in each hour which the event should occur
     * @exception  IllegalArgumentException     if wrong minute value is specified
     */
    public void addMinute(int aMinute) {
        checkRange("minute", 0, 59, aMinute);
        iMinutes = addEntryToRepeatArray(iMinutes, aMinute);
    }

    /**
     * Defines minute position to remove in each hour which the event should occur
     */
    public void removeMinute(int aMinute) {
        iMinutes = removeEntryFromRepeatArray(iMinutes, aMinute);
    }

    /**
     * Returns all minute positions in each hour which the event should occur
     * @return minute positions
     */
    public int[] getMinute() {
        return copyRepeatArray(iMinutes);
    }

    /**
     * Defines hour position in each day which the event should occur
     * @exception  IllegalArgumentException     if wrong hour value is specified
     */
    public void addHour(int aHour) {
        checkRange("hour", 0, 23, aHour);
        iHours = addEntryToRepeatArray(iHours, aHour);
    }

    /**
     * Defines hour position to be removed from each day which the event should occur
     */
    public void removeHour(int aHour) {
        iHours = removeEntryFromRepeatArray(iHours, aHour);
    }

    /**
     * Returns all hour positions in each day which the event should occur
     * @return hour positions
     */
    public int[] getHour() {
        return copyRepeatArray(iHours);
    }

    /**
     * Defines weekday position which the event should occur.
     * Valid values are SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
     * @exception  IllegalArgumentException     if wrong weekday value is specified
     */
    public void addWeekday(int aWeekday) {

        if(aWeekday == 0) {
            throw new IllegalArgumentException("Invalid RepeatRule weekday: " + aWeekday);
        }

        iWeekdays = addEntryToRepeatArray(iWeekdays, aWeekday);
    }

    /**
     * Defines weekday position to be removed which the event should occur.
     * Valid values are SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
     */
    public void removeWeekday(int aWeekday) {
        iWeekdays = removeEntryFromRepeatArray(iWeekdays, aWeekday);
    }

    /**
     * Returns all weekday position which the event should occur.
     * @return weekday positions
     */
    public int[] getWeekday() {
        return copyRepeatArray(iWeekdays);
    }

    /**
     * Defines month day position which the event should occur.
     * @exception  IllegalArgumentException     if wrong month day value is specified
     */
    public void addMonthDay(int aMonthday) {
        checkRange("month day", -31, -1, 1, 31, aMonthday);
        iMonthdays = addEntryToRepeatArray(iMonthdays, aMonthday);
    }

    /**
     * Defines month day position to be removed which the event should occur.
     */
    public void removeMonthDay(int aMonthday) {
        iMonthdays = removeEntryFromRepeatArray(iMonthdays, aMonthday);
    }

    /**
     * Returns all month day positions which the event should occur.
     * @return all month day positions
     */
    public int[] getMonthDay() {
        return copyRepeatArray(iMonthdays);
    }

    /**
     * Defines year day position which the event should occur.
     * @exception  IllegalArgumentException     if wrong year day value is specified
     */
    public void addYearDay(int aYearday) {
        // Year days accept -366..-1 and 1..366; zero is rejected.
        checkRange("year day", -366, -1, 1, 366, aYearday);
        iYeardays = addEntryToRepeatArray(iYeardays, aYearday);
    }

    /**
     * Defines year day position to be removed which the event should occur.
     */
    public void removeYearDay(int aYearday) {
        iYeardays = removeEntryFromRepeatArray(iYeardays, aYearday);
    }

    /**
     * Returns all year day positions which the event should occur.
     * @return all year day positions
     */
    public int[] getYearDay() {
        return copyRepeatArray(iYeardays);
    }

    /**
     * Defines week number position which the event should occur.
     * @exception  IllegalArgumentException     if wrong week number value is specified
     */
    public void addWeeknum(int aWeeknum) {
        // Week numbers accept -53..-1 and 1..53; zero is rejected.
        checkRange("week number", -53, -1, 1, 53, aWeeknum);
        iWeeknums = addEntryToRepeatArray(iWeeknums, aWeeknum);
    }

    /**
     * Defines week number position to be removed which the event should occur.
     */
    public void removeWeeknum(int aWeeknum) {
        iWeeknums = removeEntryFromRepeatArray(iWeeknums, aWeeknum);
    }

    /**
     * Returns all week number positions which the event should occur.
     * @return all week number positions
     */
    public int[] getWeeknum() {
        return copyRepeatArray(iWeeknums);
    }

    /**
     * Defines month number position which the event should occur.
     * @exception  IllegalArgumentException     if wrong month value is specified
     */
    public void addMonth(int aMonth) {
        // Months are numbered 0 to 11.
        checkRange("month", 0, 11, aMonth);
        iMonths = addEntryToRepeatArray(iMonths, aMonth);
    }

    /**
     * Defines month number position to be removed which the event should occur.
     */
    public void removeMonth(int aMonth) {
        iMonths = removeEntryFromRepeatArray(iMonths, aMonth);
    }

    /**
     * Returns all month positions which the event should occur.
     * @return all month positions
     */
    public int[] getMonth() {
        return copyRepeatArray(iMonths);
    }

    /**
     * Defines setpos number position which the event should occur.
     * @exception  IllegalArgumentException     if wrong setpos value is specified
     */
    public void addSetPos(int aSetpos) {
        // Set positions use the same ranges as year days.
        checkRange("setpos", -366, -1, 1, 366, aSetpos);
        iSetPoss = addEntryToRepeatArray(iSetPoss, aSetpos);
    }

    /**
     * Defines setpos number position to be removed which the event should occur.
     */
    public void removeSetPos(int aSetpos) {
        iSetPoss = removeEntryFromRepeatArray(iSetPoss, aSetpos);
    }

    /**
     * Returns all setpos positions which the event should occur.
     * @return all setpos positions
     */
    public int[] getSetPos() {
        return copyRepeatArray(iSetPoss);
    }

    // -------------------- iterator to get repeat as array --------------------
    /**
     * Returns an Iterator over all the repeats of this item within the passed times.
     * @param aFromDate the iterator will start with the first repeating date which is on or after this date
     * @param aStartDate the start date of the item. Repeats before this date will be ignored
     * @param aEndDate the end of the requested period
     * @return an <code>Iterator</code> over all repeat dates for the item within the requested dates
     */
	public Iterator dates(Date aFromDate, Date aStartDate, Date aEndDate) {
		return new RepeatRuleIterator(this, aFromDate, aStartDate, aEndDate);
    }

    /**
     * Returns true if the rule parameters match to this object
     * @param aObj Object to be compared to this object
     * @return true if the rule parameters match to this object
     */
    public boolean equals(Object aObj) {
        if((aObj == null) || !(aObj instanceof RepeatRule)) {
            return false;
        }

        RepeatRule repeatrule = (RepeatRule)aObj;
        if(iFrequency != repeatrule.iFrequency ||
            iInterval != repeatrule.iInterval ||
            iCount != repeatrule.iCount ||
            iWeekStart != repeatrule.iWeekStart ||
            (iEndDate == null ? repeatrule.iEndDate != null : !iEndDate.equals(repeatrule.iEndDate)) ||
            !arraysEqual(iMinutes,repeatrule.iMinutes) ||
            !arraysEqual(iHours, repeatrule.iHours) ||
            !arraysEqual(iWeekdays, repeatrule.iWeekdays) ||
            !arraysEqual(iMonthdays, repeatrule.iMonthdays) ||
            !arraysEqual(iYeardays, repeatrule.iYeardays) ||
            !arraysEqual(iWeeknums, repeatrule.iWeeknums) ||
            !arraysEqual(iMonths, repeatrule.iMonths) ||
            !arraysEqual(iSetPoss, repeatrule.iSetPoss)) {
            return false;
        }
        return true;
    }


    // -------------------- internal functions --------------------
    private void checkRange(String aName, int aMin, int aMax, int aValue) {
        if(aValue < aMin || aValue > aMax) {
            throw new IllegalArgumentException("Invalid RepeatRule " + aName + ": " + aValue);
        }
    }

    /**
     * A value passes if it lies in either of two inclusive ranges. For month day, -31..-1 and
     * 1..31 pass, while 0 and 32 throw.
     */
    private void checkRange(String aName, int aMin1, int aMax1, int aMin2, int aMax2, int aValue) {
        if(!((aValue >= aMin1 && aValue <= aMax1) ||
             (aValue >= aMin2 && aValue <= aMax2))) {
            throw new IllegalArgumentException("Invalid RepeatRule " + aName + ": " + aValue);
        }
    }

    // -------------------- internal functions --------------------
    // These functions are used for adding new entries to existing array
    // They maintain the order of the array sorted in ascending order

    private int[] addEntryToRepeatArray(int[] aExisting, int aNewObj){

	    int[] newArray = null;

	    if(aExisting!=null){
		    boolean addObject = true;
		    for (int i = 0; i < aExisting.length; i++) {
			    // A value that is already present returns the same array. Each array therefore
			    // holds distinct values in ascending order.
			    if(aExisting[i]==aNewObj){
				    // already in existing array
				    addObject = false;
				    newArray = aExisting;
			    }
		    }
		    if(addObject){
			    newArray = extendRepeatArray(aExisting);
			    int position = 0;
			    boolean done = false;
			    while(!done){
				    // The slot appended by extendRepeatArray holds 0, which is a valid value, so
				    // the end is found by index and not by content. Example: adding 3 to [2, 5]
				    // gives [2, 5, 0] and stops at position 1. The shift makes [2, 5, 5], then the
				    // write makes [2, 3, 5]. Adding 7 instead reaches the last position and gives
				    // [2, 5, 7].
				    if(position == newArray.length-1 || newArray[position] >= aNewObj){
					    // new entry should go here
					    if(position < newArray.length-1){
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
		    newArray = new int[1];
		    newArray[0] = aNewObj;
	    }

	    return newArray;
    }

    private int[] removeEntryFromRepeatArray(int[] aExisting, int aOldObj){

	    int[] newArray = aExisting;

	    if(aExisting!=null){
		    for (int i = 0; i < aExisting.length; i++) {
			    if(aExisting[i]==aOldObj){
				    // found object to remove
				    // create array with length one less than existing array
				    int newLength = aExisting.length - 1;
				    // Removing the last value leaves null. Removing an absent value returns the
				    // array unchanged. The remove methods do no range check.
				    if(newLength>0){
					    newArray = new int[newLength];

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

    private int[] extendRepeatArray(int[] aArray){
	    // The new trailing slot holds 0 until the caller fills it.
	    int[] newArray = new int[aArray.length+1];
	    System.arraycopy(aArray, 0, newArray, 0, aArray.length);
	    return newArray;
    }

    /**
     * Getters hand out copies, so callers cannot change the stored arrays. An empty list comes
     * back as null.
     */
    private int[] copyRepeatArray(int[] aArray){

	    int[] newArray = null;
	    if(aArray!=null){
		    int length = aArray.length;
		    newArray = new int[length];
		    System.arraycopy(aArray, 0, newArray, 0, length);
	    }
	    return newArray;
    }

    /**
     * Both arrays hold distinct values (see addEntryToRepeatArray). So equal length plus every
     * element being found means the same set of values.
     */
    private boolean arraysEqual(int[] aArray1, int[] aArray2){
	    if(aArray1==null || aArray2==null || aArray1.length!=aArray2.length){
		    if(aArray1==null && aArray2==null){
			    return true;
		    } else {
			    return false;
		    }
	    }

	    for (int i = 0; i < aArray1.length; i++) {
		    boolean equalsFound = false;
		    for (int j = 0; j < aArray1.length; j++) {
			    if(aArray1[i]==aArray2[j]){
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
