package com.galrara.javax.pim.calendar;

import javax.pim.calendar.CalendarToDo;
import javax.pim.database.Item;

/**
 * An implementation of a calendar To-Do entry.
 *
 * @see CalendarToDo
 */
final class EpocCalendarToDo extends CalendarToDo
{
	private int iAgendaTodoId;	// The Symbian id that corresponds to this entry.

	/**
	 * Constructor
	 * allow the entry to store the Symbian entry ID, so this
	 * entry always refers to the same ID.
	 * @param iAgendaTodoId The entry id to store.
	 */
	EpocCalendarToDo( int iAgendaTodoId )
	{
		this.iAgendaTodoId = iAgendaTodoId;
	}

	/**
	 * Returns the Symbian entry id of this entry.
	 */
	int getTodoId()
	{
		return iAgendaTodoId;
	}

	/**
	 * Returns whether the argument represents the same database object as this
	 * object.
	 */
	public boolean isSameItem( Item o )
	{
		// Matches by Symbian to-do id, not object identity, so two instances for the same to-do
		// are the same item.
		if( this ==o ){ return true; }

		// Only another EpocCalendarToDo can match; an event entry with an equal id does not.
		if( o instanceof EpocCalendarToDo )
		{
			EpocCalendarToDo cal =(EpocCalendarToDo)o;

			if( cal.getTodoId() != iAgendaTodoId ){ return false; }
			return true;
		}
		return false;
	}
}
