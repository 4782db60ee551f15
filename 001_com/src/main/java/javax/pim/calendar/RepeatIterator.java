package javax.pim.calendar;

import com.galrara.javax.pim.database.EmptyIterator;

import java.util.Date;

import javax.pim.database.Iterator;

/**
 * Iterator over all repeat dates of a Repeat
 */
final class RepeatIterator extends EmptyIterator {

	private Date      iCurrentDate;            // accurrence date to return
	private Date      iToDate;
	private Iterator  iRepeatIterators[];      // array of repeat rule iterators
	private Iterator  iExceptIterators[];      // array of except rule iterators
	private Date      iCurrentRepeatRuleDates[];
	private Date      iCurrentExceptRuleDates[];
	private Date      iRepeatDates[];
	private Date      iExceptDates[];
	private int       iRepeatDateIndex;
	private int       iExceptDateIndex;

	/**
	 * Constructor
	 * @param aFromDate the iterator should return the next date on or after this date
	 * @param aStartDate the event is supposed to start on this date, any previous occurences should be ignored
	 * @param aEndDate dates after this date are not returned
	 * @param aRepeat the Repeat to get the occurences of
	 */
	public RepeatIterator(Date aFromDate, Date aStartDate, Date aEndDate, Repeat aRepeat) {

		Date      startingDate;

		// with an end date, the from date and a given start date must both be before it
		if(aFromDate == null || (aEndDate != null && (!aFromDate.before(aEndDate) ||
				(aStartDate != null && !aStartDate.before(aEndDate))))) {
			// iCurrentDate stays null, so hasNext returns false. A from date equal to the end date
			// also ends here.
			return; // no item accurrences within given dates
		}

		iToDate = aEndDate;

		// initialize repeat rule iterators
		RepeatRule[] repeatRules = aRepeat.getRepeatRules();
		if(repeatRules != null) {
			int ruleCount = repeatRules.length;
			iRepeatIterators = new Iterator[ruleCount];
			iCurrentRepeatRuleDates = new Date[ruleCount];
			initializeRules(repeatRules, iRepeatIterators, iCurrentRepeatRuleDates,
							aFromDate, aStartDate, aEndDate);
		}

		// initialize except rule iterators
		RepeatRule[] exceptRules = aRepeat.getExceptRules();
		if(exceptRules != null) {
			int ruleCount = exceptRules.length;
			iExceptIterators = new Iterator[ruleCount];
			iCurrentExceptRuleDates = new Date[ruleCount];
			initializeRules(exceptRules, iExceptIterators, iCurrentExceptRuleDates,
							aFromDate, aStartDate, aEndDate);
		}

		// starting date is the later of fromdate and startdate
		if(aStartDate != null && aStartDate.after(aFromDate)) {
			startingDate = aStartDate;
		} else {
			startingDate = aFromDate;
		}

		// updating repeat dates according to starting date
		iRepeatDates = aRepeat.getRepeatDates();
		if(iRepeatDates != null) {
			// Repeat keeps its dates sorted ascending, so skipping from the front drops exactly
			// those before the starting date.
			while(iRepeatDateIndex < iRepeatDates.length &&
				  iRepeatDates[iRepeatDateIndex].before(startingDate)) {
				iRepeatDateIndex++;
			}
		}

		// updating except dates according to from date
		iExceptDates = aRepeat.getExceptDates();
		// Except rules are aligned with the from date here. checkMatchesExceptDate moves them
		// further as candidates are checked.
		updateExceptDates(aFromDate);

		// the from date itself is the first accurrence if it is the starting date and not excepted
		if(startingDate.equals(aFromDate) && !checkMatchesExceptDate(aFromDate)) {
			iCurrentDate = aFromDate;
		} else {
			// iCurrentDate is still null here, so the duplicate check in calculateNextDate has
			// nothing to compare against.
			iCurrentDate = calculateNextDate();
		}
	}

	// -------------------- implemented Iterator interface functions --------------------
	/**
	 * @return   true if there is next accurrence date
	 */
	public boolean hasNext() {
		if(iCurrentDate != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * @return   next accurrence date for item
	 */
	public Object next() {

		Date returnDate;

		if(iCurrentDate != null) {
			returnDate = iCurrentDate;
			iCurrentDate = calculateNextDate();
			// References are dropped once no dates remain. Later calls to next go to the
			// superclass.
			if(iCurrentDate == null) {
				cleanup(); // freeing resources
			}
			return returnDate;
		} else {
			return super.next();
		}
	}

	// -------------------- private functions --------------------

	/**
	 * Creates an iterator for each rule and reads its first date.
	 */
	private void initializeRules(RepeatRule[] aRules,Iterator[] aIterators, Date[] aDates,
								 Date aFromDate, Date aStartDate, Date aEndDate) {
		int i;
		for(i = 0;i<aRules.length;i++) {
			aIterators[i] = aRules[i].dates(aFromDate, aStartDate, aEndDate);
			if(aIterators[i].hasNext()) {
				aDates[i] = (Date)aIterators[i].next();
			}
		}
	}

	/**
	 *
	 * @return accurrence date
	 */
	private Date calculateNextDate() {
		Date  returnDate = getNextRepeatDate();

		while(returnDate != null) {
			// The check against the last returned date drops repeats of the same instant. Examples
			// are a repeat date that a rule also produces, or two rules that hit the same time.
			if(!checkMatchesExceptDate(returnDate) && !returnDate.equals(iCurrentDate)) {
				return returnDate;
			}
			returnDate = getNextRepeatDate();
		}
		return null;
	}

	/**
	 *
	 * @return next accurrence date according to repeat dates and rules
	 */
	private Date getNextRepeatDate() {
		Date  repeatDate = null;
		Date  currentMinDate = null;
		int   currentMinDateIndex = 0;
		boolean repeatRuleAdvanced = false; // is used for advancing repeatrule iterators
		Date  returnDate;
		int i;

		if(iRepeatDates != null && iRepeatDateIndex < iRepeatDates.length) {
			repeatDate = iRepeatDates[iRepeatDateIndex];
		}

		// search minimun date from current repeat dates
		if(iCurrentRepeatRuleDates != null) {
			int currentDatesLength = iCurrentRepeatRuleDates.length;
			i = 0;
			// Start from the first pending rule date; slots of exhausted rules hold null. If every
			// slot is null, the index is never used, because no rule date is taken.
			while((currentMinDate == null && i < currentDatesLength)) {
				currentMinDate = iCurrentRepeatRuleDates[i];
				i++;
			}
			currentMinDateIndex = i-1; // currentdateindex is i-1

			if(currentMinDate != null) {
				for(i=0;i<currentDatesLength;i++) {
					// The strict before keeps the lowest index among equal dates.
					if(iCurrentRepeatRuleDates[i] != null &&
					   iCurrentRepeatRuleDates[i].before(currentMinDate)) {
						currentMinDate = iCurrentRepeatRuleDates[i];
						currentMinDateIndex = i;
					}
				}
			}
		}

		// take the earlier of the repeat date and the rule date
		if(repeatDate == null && currentMinDate == null) {
			returnDate = null;
		} else if(repeatDate == null) {
			returnDate = currentMinDate;
			repeatRuleAdvanced = true;
		} else if(currentMinDate == null) {
			returnDate = repeatDate;
			iRepeatDateIndex++; // date was used from repeat dates
		} else if(currentMinDate.before(repeatDate)) {
			returnDate = currentMinDate;
			repeatRuleAdvanced = true;
		} else {
			returnDate = repeatDate;
			iRepeatDateIndex++;   // date was used from repeat dates
		}

		// date was used from a repeat rule, so the next date of that rule must be read
		if(repeatRuleAdvanced) {
			if(iRepeatIterators[currentMinDateIndex].hasNext()) {
				iCurrentRepeatRuleDates[currentMinDateIndex] = (Date)iRepeatIterators[currentMinDateIndex].next();
			} else {  // no date was found
				iCurrentRepeatRuleDates[currentMinDateIndex] = null;
			}
		}

		// finally check that the date found to return is not after todate
		if(returnDate != null && iToDate != null && returnDate.after(iToDate)) {
			returnDate = null;
		}

		return returnDate;
	}

	/**
	 * moves the except rule dates forward to the first ones on or after the passed date
	 */
	private void updateExceptDates(Date aNewStartDate) {

		if(iCurrentExceptRuleDates != null) {
			int exceptDatesLength = iCurrentExceptRuleDates.length;

			for(int i=0;i<exceptDatesLength;i++) {
				// update exceptdates
				while(iCurrentExceptRuleDates[i] != null && iCurrentExceptRuleDates[i].before(aNewStartDate)) {
					if(iExceptIterators[i].hasNext()) {
						iCurrentExceptRuleDates[i] = (Date)iExceptIterators[i].next();
					} else { // no dates anymore
						iCurrentExceptRuleDates[i] = null;
					}
				}
			}
		}
	}

	/**
	 * returns false if date does not match to any except date or except rule
	 */
	private boolean checkMatchesExceptDate(Date aCalculatedDate) {
		updateExceptDates(aCalculatedDate);

		if(iExceptDates != null) {
			int exceptDatesLength = iExceptDates.length;
			for(int i=0;i<exceptDatesLength;i++) {
				if(iExceptDates[i].equals(aCalculatedDate)) {
					return true;
				}
			}
		}

		if(iCurrentExceptRuleDates != null) {
			int exceptDatesLength = iCurrentExceptRuleDates.length;
			for(int i=0;i<exceptDatesLength;i++) {
				if(iCurrentExceptRuleDates[i] != null && iCurrentExceptRuleDates[i].equals(aCalculatedDate)) {
					return true;
				}

			}
		} else {
			return false;
		}

		return false;
	}

	private void cleanup() {
		iToDate = null;
		iRepeatIterators = null;
		iExceptIterators = null;
		iCurrentRepeatRuleDates = null;
		iCurrentExceptRuleDates = null;
		iRepeatDates = null;
		iExceptDates = null;
	}
}
