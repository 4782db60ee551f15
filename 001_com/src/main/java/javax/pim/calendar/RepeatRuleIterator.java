package javax.pim.calendar;

import com.galrara.javax.pim.database.EpocCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.pim.database.Iterator;

final class RepeatRuleIterator implements Iterator {

	// RepeatRule values
	private int iFrequency;
	private int iInterval;
	private int iCount;
	private long iEndDate = KNullDate;
	private int iWeekStart;
	private int iMinutes[];
	private int iHours[];
	private int iWeekdays[];
	private int iMonthdays[];
	private int iYeardays[];
	private int iWeeknums[];
	private int iMonths[];
	private int iSetPoss[];

	// Real start date
	private Calendar iStartCal;
	private long iStartDate = KNullDate;

	// Date window
	private long iFromDate = KNullDate;
	private long iToDate = KNullDate;

	// Smallest unit enumerated by the generator chain
	private int iMinUnit;

	// Dates returned so far (used for the RepeatRule COUNT value)
	private int iDatesGenerated;

	// Next date
	// Date to be returned the next time next() is called.
	// A value of null means the next date can't be calculated (i.e. the end of the iteration).
	private Date iNext;

	// Top of generator tree
	private Generator iGenerator;

	// Generator currently being advanced during iteration.
	private Generator iCurrentGenerator;

	// Reusable object used by mergeStartAndCheck().
	private Calendar iMergeCal = newCalendarInstance();

	// Buffer used for implementing SETPOS functionality.
	private Vector iSetPosBuffer;
	private int iSetPosBufferIndex;

	// This is -2^63.
	// Used to implement a "null" date for comparison purposes (as opposed to the "no" date represented by the Java value null).
	// KNullDate is used internally to represent both infinitely early and infinitely late dates - the context should be enough to distinguish this.
	private static final long KNullDate = Long.MIN_VALUE;

	// inner classes
	// =============

	/*
	 * This represents a point in the repetition rule
	 */
	private abstract class Generator {
		protected final RepeatRuleIterator iIterator;
		// The range of the generated value.
		protected long iRangeFrom;
		protected long iRangeTo;

		// The generator that created this one
		protected Generator iParentGenerator;
		// The generator created by this one
		protected Generator iChildGenerator;

		// Calendar holding this generator's current position
		protected Calendar iCal;

		public Generator(RepeatRuleIterator aIterator) {
			iIterator = aIterator;
			iCal = newCalendarInstance();
		}

		// Appends a generator to the end of the chain
		public void addGenerator(Generator aChildGenerator) {
			// The chain is linear: each generator has at most one child, and new generators go at
			// the end. Larger units are added before smaller ones, so each child works inside its
			// parent's range.
			Generator g = this;
			for (;;) {
				if (g.iChildGenerator == null) {
					g.iChildGenerator = aChildGenerator;
					aChildGenerator.iParentGenerator = g;
					break;
				}
				g = g.iChildGenerator;
			}
		}

		protected abstract boolean next();

		protected void init() {}

		public long getParentFrom() {
			return iParentGenerator.iRangeFrom;
		}

		public long getParentTo() {
			return iParentGenerator.iRangeTo;
		}

		// The value
		public Calendar getCalendar() {
			return iCal;
		}
	}

	/*
	 * This generates a single frequency unit.
	 * The ranges are:
	 * RepeatRule.MINUTELY - a minute
	 * RepeatRule.HOURLY - an hour
	 * RepeatRule.DAILY - a day
	 * RepeatRule.WEEKLY - a week
	 * RepeatRule.MONTHLY - a month
	 * RepeatRule.YEARLY - a year
	 * The starting value won't necessarily fall exactly on the RepeatRule.INTERVAL boundary, so the first value generated may be a partial period.
	 */
	private class FrequencyGenerator extends Generator {

		private int iFrequencyMultiplier = 1;
		private int iFrequencyUnit;

		protected FrequencyGenerator(RepeatRuleIterator aIterator, int aFrequencyUnit) {
			super(aIterator);
			iFrequencyUnit = aFrequencyUnit;
			// This ensures that the unspecified units will be zero.
			iCal.clear();
		}

		protected FrequencyGenerator(RepeatRuleIterator aIterator, int aFrequencyUnit, int aFrequencyMultiplier) {
			super(aIterator);
			iFrequencyUnit = aFrequencyUnit;
			iFrequencyMultiplier = aFrequencyMultiplier;
			// This ensures that the unspecified units will be zero.
			iCal.clear();
		}

		/**
		 * Yields one period starting at iCal, then skips INTERVAL-1 further periods. For MONTHLY
		 * with INTERVAL 2 starting at Jan 1 00:00, the range is Jan 1 00:00:00 to Jan 31 23:59:59,
		 * and iCal moves on to Mar 1.
		 */
		protected boolean next() {
			// Compute new range from
			// ----------------------
			long f = getTime(iCal);
			// A null to-date is KNullDate, so it is tested first; otherwise every period would
			// count as being after it.
			if (!nullDate(iToDate) && after(f, iIterator.iToDate)) {
				return false;
			}
			iRangeFrom = f;
			// Compute new range to
			// --------------------
			// Add one frequency period
			iCal.add(iFrequencyUnit, iFrequencyMultiplier);
			// Extract a time value for the end of the range
			iCal.add(Calendar.SECOND, -1);
			// Range ends are inclusive, so the end is one second before the next period starts.
			// The second is added back so iCal stays on the period boundary.
			iRangeTo = getTime(iCal);
			iCal.add(Calendar.SECOND, 1);
			// Increment for next iteration
			// ----------------------------
			// One period has already been added above, hence the -1
			iCal.add(iFrequencyUnit, (iInterval - 1) * iFrequencyMultiplier);
			return true;
		}
	}

	/*
	 * This implements a brute force approach to enumeration.
	 * The "test" value retrieved from the parent is generated in order from the starting point and compared to each value in the constraints array in turn.
	 * If they match, iRangeFrom and iRangeTo are set to span a single search unit.
	 */
	private class BruteForceEnumeration extends Generator {

		// Units to use when stepping through values
		private int iSearchUnit;
		private int iTestUnit;
		// This is the actual test array
		protected int[] iTestArray;
		// This is the array we use to test values against.
		// It is the same as iTestArray; negative values are handled by matchesEncoding().
		protected int[] iCanonicalTestArray;
		// Current index within the test array
		private int iIndex;

		/*
		 * @param aSearchUnit The unit in which to step through values to test for a match. The step is always 1 unit.
		 * @param aTestUnit The unit for which to test the iTestArray values 
		 */
		protected BruteForceEnumeration(RepeatRuleIterator aIterator, int aSearchUnit, int aTestUnit) {
			super(aIterator);
			iSearchUnit = aSearchUnit;
			iTestUnit = aTestUnit;
		}

		protected BruteForceEnumeration(RepeatRuleIterator aIterator, int aSearchUnit, int aTestUnit, int[] aTestArray) {
			super(aIterator);
			iSearchUnit = aSearchUnit;
			iTestUnit = aTestUnit;
			iTestArray = aTestArray;
		}


		protected void init() {
			iCanonicalTestArray = iTestArray;
			iIndex = 0;
			setTime(iCal, getParentFrom());
		}

		/**
		 * iIndex survives between calls, so after a match the same position is retried against the
		 * remaining test values before stepping one search unit.
		 */
		protected boolean next() {
			int ix;
			int n;
			while (true) {
				ix = iCal.get(iTestUnit);
				while (iIndex < iCanonicalTestArray.length) {
					n = iCanonicalTestArray[iIndex++];
					if (ix == n || matchesEncoding(ix, n)) {
						// lastly work out the ranges for return
						iRangeFrom = getTime(iCal);
						Calendar tempCal = (Calendar) iCal.clone();
						tempCal.add(iSearchUnit, 1);
						tempCal.add(Calendar.SECOND, -1);
						iRangeTo = getTime(tempCal);
						return true;
					}
				}
				iIndex = 0;
				iCal.add(iSearchUnit, 1);
				if (after(getTime(iCal), getParentTo())) {
					return false;
				}
			}
		}

		// Negative values count back from the end of the unit
		protected boolean matchesEncoding(int aCurrent, int aTestValue) {
			if (aTestValue < 0 && aTestValue == fromEnd(aCurrent)) {
				return true;
			} else {
				return false;
			}
		}

		// Compute a "from end" value
		protected int fromEnd(int aCurrentValue) {
			// Converts a value to a count from the end of its unit. In a 30-day month, day 30
			// gives -(30-30)-1 = -1 and day 29 gives -2.
			return -(getActualMaximum(iCal, iTestUnit) - aCurrentValue) - 1;
		}
	}

	/*
	 * This generates all the months as a brute force enumeration
	 */
	private class MonthsEnumeration extends BruteForceEnumeration {
		public MonthsEnumeration(RepeatRuleIterator aIterator) {
			super(aIterator, Calendar.MONTH, Calendar.MONTH);
			iTestArray = iMonths;
		}
	}

	/*
	 * This is a generator which doesn't run off a frequency
	 * it calculates values to satisfy the weeknums constraint
	 */
	private class WeeknumsEnumeration extends Generator {

		private int iIndex;

		public WeeknumsEnumeration(RepeatRuleIterator aIterator) {
			super(aIterator);
		}

		protected void init() {
			// Reset the iteration start point
			iIndex = 0;
			// Moving to the week start can land before the parent range, which is why ranges are
			// clamped below when there is a child.
			setTime(iCal, getParentFrom());
			// Start from beginning of week
			iCal.set(Calendar.DAY_OF_WEEK, iWeekStart);
		}

		protected boolean next() {
			int ix;
			int n;
			while (true) {
				ix = iCal.get(Calendar.WEEK_OF_YEAR);
				while (iIndex < iWeeknums.length) {
					n = iWeeknums[iIndex++];
					if (ix == n || (n < 0 && n == fromEnd(ix))) {
						// lastly work out the ranges for return
						iRangeFrom = getTime(iCal);
						// Range to is 1 second before the end of the 7th day
						Calendar tempCal = (Calendar) iCal.clone();
						tempCal.add(Calendar.DAY_OF_YEAR, 7);
						tempCal.add(Calendar.SECOND, -1);
						iRangeTo = getTime(tempCal);
						// With no children, the week is only returned if the start date's day of week falls inside the parent range;
						// otherwise the range is clamped to the parent range.
						if (iChildGenerator == null) {
							// iRangeFrom already holds the week start. iCal moves to the start
							// date's weekday only to test whether that day falls in the parent
							// range.
							iCal.set(Calendar.DAY_OF_WEEK, iStartCal.get(Calendar.DAY_OF_WEEK));
							long tempTime = getTime(iCal);
							if (!before(tempTime, getParentFrom()) && !after(tempTime, getParentTo())) {
								return true;
							}
						} else {
							if (before(iRangeFrom, getParentFrom())) {
								iRangeFrom = getParentFrom();
							}
							if (after(iRangeTo, getParentTo())) {
								iRangeTo = getParentTo();
							}
							return true;
						}
					}
				}
				iIndex = 0;
				iCal.add(Calendar.WEEK_OF_YEAR, 1);
				if (after(getTime(iCal), getParentTo())) {
					return false;
				}
			}
		}

		protected int fromEnd(int aCurrentValue) {
			return -(getActualMaximum(iCal, Calendar.WEEK_OF_YEAR) - aCurrentValue) - 1;
		}
	}

	/*
	 * This generates all the weekdays as a brute force enumeration
	 */
	private class WeekdaysEnumeration extends BruteForceEnumeration {
		/**
		 * Supplies the range that encoded weekday occurrences are counted within.
		 */
		private Generator iBoundingGenerator;

		public WeekdaysEnumeration(RepeatRuleIterator aIterator, Generator aBoundingGenerator) {
			super(aIterator, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_WEEK);
			iTestArray = iWeekdays;
			iBoundingGenerator = aBoundingGenerator;
		}

		// Values above 7 encode the nth occurrence of a weekday counted from the start of the bounding range,
		// negative values the nth occurrence counted from its end.
		protected boolean matchesEncoding(int aCurrent, int aTestValue) {
			// Negative values count from the end of the bounding range. -2 means the last weekday
			// 2, and -9 means the second-to-last weekday 2. A day matches only if exactly
			// targetCounter occurrences, itself included, lie between it and the range end.
			if (aTestValue < 0) {
				int absoluteTestVal = Math.abs(aTestValue);
				int curDow = (absoluteTestVal - 1) % 7 + 1;
				int targetCounter = (absoluteTestVal - 1) / 7 + 1;
				if (iCal.get(Calendar.DAY_OF_WEEK) != curDow) { // Not a matching day
					return false;
				}
				Calendar tempCal = (Calendar) iCal.clone();
				int counter = 1;
				// Count later occurrences of the same weekday until we pass the end of the bounding range
				while (true) {
					tempCal.add(Calendar.DAY_OF_YEAR, 7);
					if (after(getTime(tempCal), iBoundingGenerator.iRangeTo)) {
						break;
					}
					++counter;
					if (counter > targetCounter) { // Too many occurrences follow this day
						return false;
					}
				}
				if (counter == targetCounter) { // It's an exact match
					return true;
				}
				return false;
			} else if (aTestValue > 7) {
				// absoluteTestValue = aTestVal - 7
				int absoluteTestVal = aTestValue - 7;
				// Values above 7 encode occurrence and weekday. For example, 9 gives weekday 2,
				// first occurrence, and 16 gives weekday 2, second occurrence. Values 1..7 never
				// reach here because they match by plain equality.
				int curDow = (absoluteTestVal - 1) % 7 + 1;
				int targetCounter = (absoluteTestVal - 1) / 7 + 1;
				if (iCal.get(Calendar.DAY_OF_WEEK) != curDow) { // Not a matching day
					return false;
				}
				Calendar tempCal = (Calendar) iCal.clone();
				int counter = 1;
				// Count previous occurrences of the same weekday until we hit the start of the bounding range
				while (true) {
					tempCal.add(Calendar.DAY_OF_YEAR, -7);
					if (before(getTime(tempCal), iBoundingGenerator.iRangeFrom)) {
						break;
					}
					++counter;
					if (counter > targetCounter) { // Too many occurrences precede this day
						return false;
					}
				}
				if (counter == targetCounter) { // It's an exact match
					return true;
				}
				return false;
			}
			return false;
		}
	}

	/*
	 * This constraint fires once per parent range, passing the parent range through if its start satisfies the test values.
	 */
	private class SimpleConstraint extends Generator {

		protected int[] iTestArray;
		private boolean iFired;
		private int iUnit;

		public SimpleConstraint(RepeatRuleIterator aIterator, int aUnit, int[] aTestValues) {
			super(aIterator);
			iUnit = aUnit;
			iTestArray = aTestValues;
		}

		protected void init() {
			iFired = false;
		}

		/**
		 * Fires at most once per init(), passing the parent range through unchanged or rejecting
		 * it.
		 */
		protected boolean next() {
			// If this has already fired once it stops firing.
			if (iFired) {
				return false;
			}
			iFired = true;
			long aLongFrom = getParentFrom();
			// Now compute the iRangeFrom value.
			setTime(iCal, aLongFrom);

			// Find out if the test will succeed
			int curValue = iCal.get(iUnit);
			for (int ix = 0; ix < iTestArray.length; ix++) {
				int intVal = iTestArray[ix];
				if (curValue == intVal || (intVal < 0 && intVal == fromEnd(curValue))) {
					// From parent generator value
					iRangeFrom = aLongFrom;
					// To parent generator value
					iRangeTo = getParentTo();
					return true;
				}
			}

			return false;
		}

		// Compute a "from end" value
		protected int fromEnd(int aCurrentValue) {
			return -(getActualMaximum(iCal, iUnit) - aCurrentValue) - 1;
		}
	}


	// inner class end
	/*
	 * Iterates the dates of aRule from aStart, limited to the window aFrom..aTo.
	 * The start date itself is returned first if it lies inside the window.
	 */
	public RepeatRuleIterator(RepeatRule aRule, Date aStart, Date aFrom, Date aTo) {

		// Copy values for rule
		iFrequency = aRule.getFrequency();
		iInterval = aRule.getInterval();
		iCount = aRule.getCount();
		iEndDate = getDate(aRule.getEndDate());
		iWeekStart = aRule.getWeekStart();
		iMinutes = aRule.getMinute();
		iHours = aRule.getHour();
		iWeekdays = aRule.getWeekday();
		iMonthdays = aRule.getMonthDay();
		iYeardays = aRule.getYearDay();
		iWeeknums = aRule.getWeeknum();
		iMonths = aRule.getMonth();
		iSetPoss = aRule.getSetPos();

		// Set up start
		iStartDate = getDate(aStart);
		iStartCal = newCalendarInstance();
		setTime(iStartCal, iStartDate);

		// Set up from date
		// If aFrom is null, there is no lower bound
		iFromDate = getDate(aFrom);

		// Set up to date
		// The earlier of aTo and the END date; either may be null
		iToDate = (aTo != null && (nullDate(iEndDate) || aTo.getTime() < iEndDate)) ? getDate(aTo) : iEndDate;

		initDateBuffer();

		// Check start date
		// If it's after the window it is not yielded; before the window, hasNext() skips it.
		if (!nullDate(iToDate) && after(iStartDate, iToDate)) {
			// iNext is already null.
		} else {
			// The start date bypasses the SETPOS buffer and counts toward COUNT.
			yieldDate(aStart);
		}

		iGenerator = computeGenerator();
	}

	/*
	 * This method gets called by the constructor.
	 * It produces a chain of "Generator" objects capable of generating all the appropriate values.
	 * @return the top level object of the iteration chain
	 */
	Generator computeGenerator() {

		Generator result = null;
		FrequencyGenerator frequencyGenerator = null;

		// Unit codes here are the frequency codes 0..5, not Calendar fields. After the checks
		// below, iMinUnit holds the smallest enumerated unit, which mergeStartAndCheck uses.
		iMinUnit = iFrequency;

		// Calculate frequencyGenerator 
		switch (iFrequency) {
		case RepeatRule.MINUTELY:
			result = newMinutelyGenerator(this);
			break;
		case RepeatRule.HOURLY:
			result = newHourlyGenerator(this);
			break;
		case RepeatRule.DAILY:
			result = newDailyGenerator(this);
			break;
		case RepeatRule.WEEKLY:
			result = newWeeklyGenerator(this);
			break;
		case RepeatRule.MONTHLY:
			result = newMonthlyGenerator(this);
			// Only monthly and yearly roots are kept as the bounding range for encoded weekday
			// values. For other frequencies frequencyGenerator stays null.
			frequencyGenerator = (FrequencyGenerator) result;
			break;
		case RepeatRule.YEARLY:
			result = newYearlyGenerator(this);
			frequencyGenerator = (FrequencyGenerator) result;
			break;
		}

		// ** Months **
		// BYMONTHS value is set
		if (iMonths != null) {
			// Units at or above the frequency filter each frequency period. Smaller units are
			// enumerated inside it. MONTHLY with BYDAY enumerates the days of each month, while
			// DAILY with BYMONTH filters each day by its month.
			if (isConstrainingUnit(RepeatRule.MONTHLY)) { // Constrains frequency level
				// Add constraint
				result.addGenerator(newMonthsConstraint(this));
			} else { // Doesn't constrain
				// Add enumeration
				result.addGenerator(new MonthsEnumeration(this));
				iMinUnit = RepeatRule.MONTHLY;
			}
		}



		// ** Weeknums **
		// BYWEEKNOS value is set
		if (iWeeknums != null) {
			if (isConstrainingUnit(RepeatRule.WEEKLY)) { // Constrains frequency level
				result.addGenerator(newWeeknumsConstraint(this));
			} else { // Doesn't constrain
				// Add enumeration
				result.addGenerator(new WeeknumsEnumeration(this));
				iMinUnit = RepeatRule.WEEKLY;
			}
		}

		// ** Yeardays **
		// BYYEARDAYS value is set
		if (iYeardays != null) {
			if (isConstrainingUnit(RepeatRule.DAILY)) {
				// Add constraint
				result.addGenerator(newYeardaysConstraint(this));
			} else {
				// Add enumeration
				result.addGenerator(newYeardaysEnumeration(this));
				iMinUnit = RepeatRule.DAILY;
			}
		}

		// ** Monthdays **
		if (iMonthdays != null) { // BYMONTHDAYS value is set
			if (isConstrainingUnit(RepeatRule.DAILY)) {
				// Add constraint
				result.addGenerator(newMonthdaysConstraint(this));
			} else {
				// Add enumeration
				result.addGenerator(newMonthdaysEnumeration(this));
				iMinUnit = RepeatRule.DAILY;
			}
		}

		// ** Weekdays **
		if (iWeekdays != null) { // BYDAYS value is set
			if (isConstrainingUnit(RepeatRule.DAILY)) {
				// Add constraint
				result.addGenerator(newWeekdaysConstraint(this));
			} else {
				// Add enumeration
				result.addGenerator(new WeekdaysEnumeration(this, frequencyGenerator));
				iMinUnit = RepeatRule.DAILY;
			}
		}

		// ** Hours **
		if (iHours != null) { // BYHOURS value is set
			if (isConstrainingUnit(RepeatRule.HOURLY)) {
				// Add constraint
				result.addGenerator(newHoursConstraint(this));
			} else {
				result.addGenerator(newHoursEnumeration(this));
				iMinUnit = RepeatRule.HOURLY;
			}
		}

		// ** Minutes **
		if (iMinutes != null) {
			if (isConstrainingUnit(RepeatRule.MINUTELY)) {
				result.addGenerator(newMinutesConstraint(this));
			} else {
				// Add enumeration
				result.addGenerator(newMinutesEnumeration(this));
				iMinUnit = RepeatRule.MINUTELY;
			}
		}

		return result;
	}

	// This uses iMinUnit after the above computeGenerator() returns.
	// It returns the generated date with the lower order fields taken from the start date,
	// or null if that date is invalid, is not after the start date or lies after the window.
	private Date mergeStartAndCheck(long aMillis) { 

		// The leaf range start carries fields only down to iMinUnit. All finer fields are copied
		// from the start date.
		Calendar tempCal = iMergeCal;
		setTime(tempCal, aMillis);

		// Copy the lower order fields and intercept invalid dates
		switch (iMinUnit) {
		case RepeatRule.MINUTELY:
			// Don't have to do anything.
			break;
		case RepeatRule.HOURLY:
			tempCal.set(Calendar.MINUTE, iStartCal.get(Calendar.MINUTE));
			break;
		case RepeatRule.DAILY:
			tempCal.set(Calendar.HOUR_OF_DAY, iStartCal.get(Calendar.HOUR_OF_DAY));
			tempCal.set(Calendar.MINUTE, iStartCal.get(Calendar.MINUTE));
			break;
		case RepeatRule.MONTHLY:
			int monthday = iStartCal.get(Calendar.DAY_OF_MONTH);
			tempCal.set(Calendar.DAY_OF_MONTH, monthday);
			// The calendar is lenient, so a missing day rolls over instead of throwing. A Jan 31
			// start merged into February 2023 becomes Mar 3, the day read back is 3, not 31, and
			// the date is skipped.
			if (tempCal.get(Calendar.DAY_OF_MONTH) != monthday) {
				// Catches invalid dates like 31Feb, 31Apr, 31Jun, 31Sep and 31Nov.
				return null;
			}
			tempCal.set(Calendar.HOUR_OF_DAY, iStartCal.get(Calendar.HOUR_OF_DAY));
			tempCal.set(Calendar.MINUTE, iStartCal.get(Calendar.MINUTE));
			break;
		case RepeatRule.YEARLY:
			tempCal.set(Calendar.MONTH, iStartCal.get(Calendar.MONTH));
			monthday = iStartCal.get(Calendar.DAY_OF_MONTH);
			tempCal.set(Calendar.DAY_OF_MONTH, monthday);
			// A Feb 29 start in a non-leap year rolls to Mar 1 and is skipped the same way.
			if (tempCal.get(Calendar.DAY_OF_MONTH) != monthday) {
				// Catches invalid dates like 29Feb, 31Apr, 31Jun, 31Sep and 31Nov.
				return null;
			}
			tempCal.set(Calendar.HOUR_OF_DAY, iStartCal.get(Calendar.HOUR_OF_DAY));
			tempCal.set(Calendar.MINUTE, iStartCal.get(Calendar.MINUTE));
			break;
		case RepeatRule.WEEKLY:
			setDAY_OF_WEEK(tempCal, iStartCal.get(Calendar.DAY_OF_WEEK));
			tempCal.set(Calendar.HOUR_OF_DAY, iStartCal.get(Calendar.HOUR_OF_DAY));
			tempCal.set(Calendar.MINUTE, iStartCal.get(Calendar.MINUTE));

		}

		// The start date is already yielded by the constructor, so it and earlier dates are
		// never produced here.
		long tempTime = getTime(tempCal);
		if (!after(tempTime, iStartDate)) {
			return null;
		}

		// Check that the resulting date is not after the window; hasNext() skips those before it
		if (!nullDate(iToDate) && after(tempTime, iToDate)) {
			return null;
		}

		return newDate(tempTime);
	}

	// Yield date as next()
	private void yieldDate(Date aDate) {
		iNext = aDate;
		++iDatesGenerated;
	}

	private void initDateBuffer() {
		if (iSetPoss != null) {
			iSetPosBuffer = new Vector();
		}
	}

	// Save an otherwise valid date
	// Returns true if the date was buffered, false if it was yielded immediately
	private boolean yieldOrBufferDate(Date aDate) {
		if (iSetPosBuffer == null) {
			yieldDate(aDate);
			return false;
		} else {
			bufferDate(aDate);
			return true;
		}
	}

	private void bufferDate(Date aDate) {
		iSetPosBuffer.addElement(aDate);
	}

	// Return the next date if applicable; return null otherwise
	private Date nextFromBuffer() {

		if (iSetPosBuffer == null) {
			return null;
		}

		int k = iSetPosBuffer.size();

		// Once the period's last date was returned, the index is k and the buffer is emptied below.
		if (k == 0) {
			return null;
		}

		while (iSetPosBufferIndex < k) {
			for (int i = 0; i < iSetPoss.length; i++) { // For each setpos
				int p = iSetPoss[i];
				// SETPOS positions are 1-based from the front and negative from the back. With k =
				// 4 buffered dates, SETPOS {1, -1} gives indices 0 and 3, the first and last date
				// of the period. A value of 0 gives index k, which never matches.
				int index = (p > 0) ? (p - 1) : k + p; // Convert to canonical index
				if (index == iSetPosBufferIndex) { // Yes it is in the list of setpos
					// Return the date
					return (Date) iSetPosBuffer.elementAt(iSetPosBufferIndex++);
				}
			}
			// Each call returns at most one date, in buffer order. A repeated SETPOS value still
			// returns its date only once, because the index has already moved past it.
			iSetPosBufferIndex++; // Not currently pointing at a date satisfying the setpos rules - try the next one
		}

		// All dates in this period processed
		iSetPosBuffer.setSize(0);
		// The buffer is emptied here, ready for the next period.
		iSetPosBufferIndex = 0;
		return null;
	}

	// override of iterator methods
	public boolean hasNext() {
		// Dates before the window count toward COUNT but are not returned.
		while (hasNextDate()) {
			if (!before(iNext.getTime(), iFromDate)) {
				return true;
			}
			iNext = null;
		}
		return false;
	}

	private boolean hasNextDate() {

		// Check if there's an existing date to return immediately.
		if (iNext != null) {
			return true;
		}

		// No existing date to return, so try to calculate a new one.
		// Check COUNT is satisfied
		if (iCount > 0 && iDatesGenerated >= iCount) {
			// iDatesGenerated includes the start date when the constructor yielded it. A COUNT of
			// zero or less imposes no limit.
			return false;
		}

		// Try the buffer (for setpos)
		Date possibleNext = nextFromBuffer();
		if (possibleNext != null) {
			yieldDate(possibleNext);
			return true;
		}

		// Current generator is initially the root
		if (iCurrentGenerator == null) {
			iCurrentGenerator = iGenerator;
		}

		// Main iteration loop
		while (true) {
			// Depth-first walk down the chain. A generator that succeeds hands its range to its
			// child, which is re-initialised. Only a generator with no child yields candidate
			// dates. A generator that fails returns control to its parent.
			if (iCurrentGenerator.next()) {
				if (iCurrentGenerator.iChildGenerator != null) {
					// Initialize child's range values
					iCurrentGenerator = iCurrentGenerator.iChildGenerator;
					iCurrentGenerator.init();
					continue;
				}
				// Found a candidate date
				Date candidateNext = mergeStartAndCheck(iCurrentGenerator.iRangeFrom);
				// A buffered date is held until its period ends, so the search continues as if
				// nothing had been found.
				if (candidateNext == null || yieldOrBufferDate(candidateNext)) {
					continue;
				}
				// Quit the loop with a new date value
				break;
			}

			if (iCurrentGenerator.iParentGenerator != null) {
				iCurrentGenerator = iCurrentGenerator.iParentGenerator; // Pull out
				// Popping back to the root means a whole top-level period is finished, so the
				// SETPOS buffer is flushed before the root advances to the next period.
				if (iCurrentGenerator.iParentGenerator == null) {
					Date nextDate = nextFromBuffer();
					if (nextDate != null) {
						yieldDate(nextDate);
						// Return immediately, without trying to generate a new rule date
						return true;
					}
				}
				continue;
			}

			// Special case to indicate the iteration is complete.
			iNext = null;
			break;
		}

		if (iNext == null) {
			return false;
		} else {
			// There is a date to return
			return true;
		}
	}

	public Object next() {
		if (iNext == null && !hasNext())
			throw new NoSuchElementException("No more items in RepeatRule iteration");
		Date returnedValue = iNext;
		// Clearing iNext makes the following hasNext() compute a fresh date. Until then, repeated
		// hasNext() calls return the pending one.
		iNext = null;
		return returnedValue;
	}

	public void remove() {
		throw new UnsupportedOperationException("RepeatRule iteration does not support remove()");
	}

	// Generator creation functions
	// ============================
	private FrequencyGenerator newYearlyGenerator(RepeatRuleIterator aIterator) {
		// The first period is the one containing the start date; INTERVAL steps are counted from
		// there. The calendar was cleared, so the period begins at Jan 1 00:00.
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.YEAR);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		return generator;
	}


	private FrequencyGenerator newMonthlyGenerator(RepeatRuleIterator aIterator) {
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.MONTH);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		tempCal.set(Calendar.MONTH, localCal.get(Calendar.MONTH));
		return generator;
	}

	private FrequencyGenerator newWeeklyGenerator(RepeatRuleIterator aIterator) {
		// Weekly periods begin on the calendar's first day of week. The loop below steps back from
		// the start date's day to reach it.
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.WEEK_OF_YEAR, 1);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		tempCal.set(Calendar.MONTH, localCal.get(Calendar.MONTH));
		tempCal.set(Calendar.DAY_OF_MONTH, localCal.get(Calendar.DAY_OF_MONTH));
		// Simply find the start of week for the day.
		int beginningofweek = tempCal.getFirstDayOfWeek();
		while (tempCal.get(Calendar.DAY_OF_WEEK) != beginningofweek) {
			tempCal.add(Calendar.DAY_OF_YEAR, -1);
		}
		return generator;
	}


	private FrequencyGenerator newDailyGenerator(RepeatRuleIterator aIterator) {
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.DAY_OF_YEAR);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		tempCal.set(Calendar.DAY_OF_YEAR, localCal.get(Calendar.DAY_OF_YEAR));
		return generator;
	}


	private FrequencyGenerator newHourlyGenerator(RepeatRuleIterator aIterator) {
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.HOUR_OF_DAY);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		tempCal.set(Calendar.DAY_OF_YEAR, localCal.get(Calendar.DAY_OF_YEAR));
		tempCal.set(Calendar.HOUR_OF_DAY, localCal.get(Calendar.HOUR_OF_DAY));
		return generator;
	}


	private FrequencyGenerator newMinutelyGenerator(RepeatRuleIterator aIterator) {
		FrequencyGenerator generator = new FrequencyGenerator(aIterator, Calendar.MINUTE);
		Calendar tempCal = generator.getCalendar();
		Calendar localCal = newCalendarInstance();
		setTime(localCal, aIterator.iStartDate);
		tempCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
		tempCal.set(Calendar.DAY_OF_YEAR, localCal.get(Calendar.DAY_OF_YEAR));
		tempCal.set(Calendar.HOUR_OF_DAY, localCal.get(Calendar.HOUR_OF_DAY));
		tempCal.set(Calendar.MINUTE, localCal.get(Calendar.MINUTE));
		return generator;
	}

	// Enumeration functions
	// =====================

	private BruteForceEnumeration newYeardaysEnumeration(RepeatRuleIterator aIterator) {
		return new BruteForceEnumeration(aIterator, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_YEAR, iYeardays);
	}

	private BruteForceEnumeration newMonthdaysEnumeration(RepeatRuleIterator aIterator) {
		return new BruteForceEnumeration(aIterator, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_MONTH, iMonthdays);
	}

	private BruteForceEnumeration newHoursEnumeration(RepeatRuleIterator aIterator) {
		return new BruteForceEnumeration(aIterator, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, iHours);
	}

	private BruteForceEnumeration newMinutesEnumeration(RepeatRuleIterator aIterator) {
		return new BruteForceEnumeration(aIterator, Calendar.MINUTE, Calendar.MINUTE, iMinutes);
	}


	// constraint generators
	// =====================

	private SimpleConstraint newMonthsConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.MONTH, iMonths);
	}


	private SimpleConstraint newWeeknumsConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.WEEK_OF_YEAR, iWeeknums);
	}


	private SimpleConstraint newYeardaysConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.DAY_OF_YEAR, iYeardays);
	}


	private SimpleConstraint newMonthdaysConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.DAY_OF_MONTH, iMonthdays);
	}


	private SimpleConstraint newWeekdaysConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.DAY_OF_WEEK, iWeekdays);
	}


	private SimpleConstraint newHoursConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.HOUR_OF_DAY, iHours);
	}


	private SimpleConstraint newMinutesConstraint(RepeatRuleIterator aIterator) {
		return new SimpleConstraint(aIterator, Calendar.MINUTE, iMinutes);
	}

	// Other routines
	// ==============

	// This is used to determine whether constraints must be applied to each unit value generated by a generator, or whether the unit must be enumerated instead (units smaller than the frequency).
	private boolean isConstrainingUnit(int aUnit) {
		if (aUnit < iFrequency) {
			return false;
		} else {
			return true;
		}
	}

	private Calendar newCalendarInstance() {
		Calendar tempCal = new EpocCalendar();
		tempCal.setFirstDayOfWeek(iWeekStart);
		// Week 1 is the first week with at least four days in the new year, which affects
		// WEEK_OF_YEAR and the week numbers matched against it.
		tempCal.setMinimalDaysInFirstWeek(4);
		// Leniency lets out-of-range sets roll over, which the invalid-date checks in
		// mergeStartAndCheck depend on.
		tempCal.setLenient(true);
		return tempCal;
	}

	// this matches the null dates used internally - it should not be exposed
	private boolean nullDate(long aDate) {
		if (aDate != KNullDate) {
			return false;
		} else {
			return true;
		}
	}

	// Convert a java date to a (long) value used internally
	private long getDate(Date aDate) {
		if (aDate == null) {
			return KNullDate;
		} else {
			return aDate.getTime();
		}
	}

	// Convert a (long) value used internally to a java date
	private Date newDate(long aDate) {
		return new Date(aDate);
	}

	private long getTime(Calendar aCal) {
		return ((EpocCalendar) aCal).getTimeInMillis();
	}

	private void setTime(Calendar aCal, long aDate) {
		((EpocCalendar) aCal).setTimeInMillis(aDate);
	}

	/**
	 * A null bound is KNullDate, the smallest long. No date is before it, so a null from-date
	 * means no lower bound. Almost every date is after it, which is why callers test nullDate() on
	 * the to-date before calling after().
	 */
	private boolean before(long aDate1, long aDate2) {
		if (aDate1 >= aDate2) {
			return false;
		} else {
			return true;
		}
	}

	private boolean after(long aDate1, long aDate2) {
		if (aDate1 <= aDate2) {
			return false;
		} else {
			return true;
		}
	}

	private boolean equals(long aDate1, long aDate2) {
		if (aDate1 != aDate2) {
			return false;
		} else {
			return true;
		}
	}

	private int getActualMaximum(Calendar aCal, int aField) {

		switch (aField) {
		case Calendar.DAY_OF_MONTH: {
			// Steps forward a day at a time until the month changes, then back one, giving the
			// last day of the month.
			Calendar tempCal = (Calendar) aCal.clone();
			int newMonth = tempCal.get(Calendar.MONTH);
			while (tempCal.get(Calendar.MONTH) == newMonth) {
				tempCal.add(Calendar.DAY_OF_YEAR, 1);
			}
			// Roll back again
			tempCal.add(Calendar.DAY_OF_YEAR, -1);
			return tempCal.get(Calendar.DAY_OF_MONTH);
		}
		case Calendar.DAY_OF_YEAR: {
			Calendar tempCal = (Calendar) aCal.clone();
			// The day of year of Dec 31 is 365 or 366.
			tempCal.set(Calendar.MONTH, Calendar.DECEMBER);
			tempCal.set(Calendar.DAY_OF_MONTH, 31);
			return tempCal.get(Calendar.DAY_OF_YEAR);
		}
		case Calendar.WEEK_OF_YEAR: {
			// With at least four days required in week 1, Dec 31 can belong to week 1 of the next
			// year. Stepping back finds the last week that is still numbered in this year.
			Calendar tempCal = (Calendar) aCal.clone();
			tempCal.set(Calendar.MONTH, Calendar.DECEMBER);
			tempCal.set(Calendar.DAY_OF_MONTH, 31);
			// Find out if the day is in the last week of this year or in the first week of the next year - and roll back appropriately
			while (tempCal.get(Calendar.WEEK_OF_YEAR) == 1) {
				tempCal.add(Calendar.DAY_OF_YEAR, -1);
			}
			return tempCal.get(Calendar.WEEK_OF_YEAR);
		}
		default:
			// Only day of month, day of year and week of year are supported. Any other field
			// throws.
			throw new RuntimeException("getActualMaximum NYI for this field");
		}
	}

	private void setDAY_OF_WEEK(Calendar aCal, int aDayOfWeek) { // Only 1-7 values
		// aDayOfWeek must be 1..7, since no other value can ever match. roll changes the
		// day-of-week field without carrying into larger fields.
		while (aCal.get(Calendar.DAY_OF_WEEK) != aDayOfWeek) {
			aCal.roll(Calendar.DAY_OF_WEEK, true);
		}
	}
}
