/*
 * Stand-in for the EPOC device's telephony server (library jetel): the native of
 * com.galrara.epoc.etel.EtelGsmTimeZone, the network's time and time zone.
 */
package epoc;

import java.util.TimeZone;

/**
 * The network's time is the host's clock; its zone, in quarter hours east of GMT, is the host's
 * until {@link #setZone} sets another.
 */
public final class EtelGsmTimeZone
{
    private static int iZone = hostZone();

    private EtelGsmTimeZone()
    {
    }

    /**
     * Sets the zone the network reports, in quarter hours east of GMT (negative for west).
     */
    public static synchronized void setZone(int aQuarterHours)
    {
        iZone = aQuarterHours;
    }

    /**
     * Returns the host's zone in quarter hours east of GMT.
     */
    public static int hostZone()
    {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
    }

    static synchronized Object _new(int aPeer)
    {
        return EtelObject.make("EtelGsmTimeZone", Long.valueOf(System.currentTimeMillis()), Integer.valueOf(iZone));
    }
}
