package com.galrara.javax.pim.calendar;

import javax.pim.calendar.CalendarEntry;
import javax.pim.database.Item;

/**
 * An implementation of a calendar entry.
 *
 * @see CalendarEntry
 */
final class EpocCalendarEntry extends CalendarEntry
{
	private int iAgendaEventId;	// The Symbian id that corresponds to this entry.

	/**
	 * Constructor
	 * allow the entry to store the Symbian Entry id, so this
	 * entry always refers to the same id.
	 * @param iAgendaEventId The entry id to store.
	 */
	EpocCalendarEntry( int iAgendaEventId )
	{
		this.iAgendaEventId = iAgendaEventId;
	}


	/**
	 * Returns the Symbian entry id of this entry.
	 */
	int getEntryId()
	{
		return iAgendaEventId;
	}


	/**
	 * Returns whether o represents the same database object as this
	 * object.
	 */
	public boolean isSameItem( Item o )
	{
		// Items match by Symbian entry id, not by object identity, so two instances created for
		// the same entry count as the same item.
		if( this ==o ){ return true; }

		// Only another EpocCalendarEntry can match; a to-do with an equal id does not.
		if( o instanceof EpocCalendarEntry )
		{
			EpocCalendarEntry cal =(EpocCalendarEntry)o;

			if( cal.getEntryId()!=iAgendaEventId ){ return false; }
			return true;
		}
		return false;
	}
}
