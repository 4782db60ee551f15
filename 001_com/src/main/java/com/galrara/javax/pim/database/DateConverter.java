package com.galrara.javax.pim.database;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts between Java times and Epoc local times.
 *
 *<p>An Epoc time holds the local wall-clock fields of the system's
 * current default TimeZone, as determined by {@link TimeZone#getDefault()}
 * at each conversion, stored as if they were UTC fields.
 */
public class DateConverter
{
    public DateConverter()
    {
        // iUTCCal is fixed to UTC, so its fields read and write the stored Epoc value directly.
        TimeZone tz = TimeZone.getTimeZone("UTC");
		iUTCCal.setTimeZone(tz);
    }

	/**
	 * Each conversion mutates both calendars, so one instance must not be used by several threads
	 * at once.
	 */
	EpocCalendar iUTCCal             = new EpocCalendar();
	EpocCalendar iLocalCal           = new EpocCalendar();

    // Convert from java time (UTC) to the local time fields of the default
    // timezone, expressed as UTC. Milliseconds are copied only if isTimed.
    public long toEpocTime(long utcTime)
    {
        return toEpocTime(utcTime, false);
    }

    /**
     * Example: with the default zone at UTC+2, 10:00 UTC becomes local 12:00 and is returned as
     * 12:00 UTC, two hours later. toJavaTime reverses this.
     */
    public long toEpocTime(long utcTime, boolean isTimed)
    {
        // The default zone is read on every call, so a zone change takes effect on the next
        // conversion.
        TimeZone tz =TimeZone.getDefault();

        iLocalCal.setTimeZone(tz);
        iLocalCal.setTimeInMillis(utcTime);

        iUTCCal.set(iLocalCal.get(Calendar.YEAR),
                    iLocalCal.get(Calendar.MONTH),
                    iLocalCal.get(Calendar.DATE),
                    iLocalCal.get(Calendar.HOUR_OF_DAY),
                    iLocalCal.get(Calendar.MINUTE),
                    iLocalCal.get(Calendar.SECOND));
        if (isTimed)
        {
            iUTCCal.set(Calendar.MILLISECOND, iLocalCal.get(Calendar.MILLISECOND));
        }
        else
        {
            iUTCCal.set(Calendar.MILLISECOND, 0);
        }
        return iUTCCal.getTimeInMillis();
    }

    public long toJavaTime(long localEpocTime)
    {
        return toJavaTime(localEpocTime, false);
    }

    public long toJavaTime(long localEpocTime, boolean isTimed)
    {
        TimeZone tz =TimeZone.getDefault();

        iLocalCal.setTimeZone(tz);
        iUTCCal.setTimeInMillis(localEpocTime);

        iLocalCal.set(iUTCCal.get(Calendar.YEAR),
                      iUTCCal.get(Calendar.MONTH),
                      iUTCCal.get(Calendar.DATE),
                      iUTCCal.get(Calendar.HOUR_OF_DAY),
                      iUTCCal.get(Calendar.MINUTE),
                      iUTCCal.get(Calendar.SECOND));
        if (isTimed)
        {
            iLocalCal.set(Calendar.MILLISECOND, iUTCCal.get(Calendar.MILLISECOND));
        }
        else
        {
            iLocalCal.set(Calendar.MILLISECOND, 0);
        }
        return iLocalCal.getTimeInMillis();
    }
}
