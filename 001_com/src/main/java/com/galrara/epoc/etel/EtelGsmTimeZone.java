package com.galrara.epoc.etel;

import java.util.Date;

/**
 * Represents the time zone information for a GSM network.
 */
public final class EtelGsmTimeZone
{
    public final Date time;

    public final int timeZone;

    static native EtelGsmTimeZone _new(int aPeer) throws EtelException;

    private EtelGsmTimeZone(long aTime, int aZone)
    {
        // aTime is milliseconds since the epoch, as Date(long) expects.
        time = new Date(aTime);
        timeZone = aZone;
    }
}
