/*
 * Stand-in for the EPOC device's battery and charger (library jpower): the device state, kept in
 * memory, and the natives of com.galrara.javax.power.monitor.EpocHalPowerMonitor.
 */
package epoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery: a level from 0 to 100 and an external power source. Its far side is played by
 * {@link #setLevel} and {@link #setExternalPower}; each change of band (normal, low, critical)
 * or of external power is posted as a warning to every monitor's event server.
 */
public final class EpocHalPowerMonitor
{
    /** Levels below this are low. */
    public static final int LOW_LEVEL = 20;
    /** Levels below this are critical. */
    public static final int CRITICAL_LEVEL = 5;
    /** Seconds that one percent of charge lasts. */
    private static final int SECONDS_PER_PERCENT = 360;

    private static int iLevel = 80;
    private static boolean iExternalPower;
    /** Monitor objects and their event server handles, by monitor handle. */
    private static final List<Object[]> iMonitors = new ArrayList<Object[]>();

    private EpocHalPowerMonitor()
    {
    }

    /**
     * Sets the battery level; crossing into another band posts its warning.
     */
    public static synchronized void setLevel(int aLevel)
    {
        String before = band(iLevel);
        iLevel = aLevel;
        if (!band(aLevel).equals(before))
        {
            broadcast(band(aLevel));
        }
    }

    /**
     * Plugs in (true) or unplugs (false) the external power source, posting the change.
     */
    public static synchronized void setExternalPower(boolean aPlugged)
    {
        if (aPlugged != iExternalPower)
        {
            iExternalPower = aPlugged;
            broadcast("ExternalPowerSourceChange");
        }
    }

    private static String band(int aLevel)
    {
        if (aLevel >= 0 && aLevel < CRITICAL_LEVEL) return "BatteryCritical";
        if (aLevel >= 0 && aLevel < LOW_LEVEL) return "BatteryLow";
        return "BatteryNormal";
    }

    private static void broadcast(String aType)
    {
        for (Object[] monitor : iMonitors)
        {
            EventServer.post(((Integer) monitor[1]).intValue(), monitor[0], "dispatchPowerMonitorWarning",
                Integer.valueOf(iLevel), type(aType));
        }
    }

    private static Object type(String aName)
    {
        try
        {
            return Class.forName("javax.power.monitor.PowerWarningType").getField(aName).get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static synchronized int _startEventServer(Object aMonitor, Object aObj, int aServerHandle)
    {
        iMonitors.add(new Object[] { aObj, Integer.valueOf(aServerHandle) });
        return iMonitors.size() - 1;
    }

    static synchronized int _getBatteryLevel(Object aMonitor)
    {
        return iLevel;
    }

    static synchronized int _getEstimatedSecondsRemaining(Object aMonitor)
    {
        return (iExternalPower || iLevel < 0) ? -1 : iLevel * SECONDS_PER_PERCENT;
    }

    static synchronized boolean _usingExternalPowerSource(Object aMonitor)
    {
        return iExternalPower;
    }

    /** Posts the current urgent warning, if any, to the new listener alone. */
    static synchronized int _postUrgentWarnings(Object aMonitor, int aNativeMonitor, Object aListener)
    {
        if (aNativeMonitor < 0 || aNativeMonitor >= iMonitors.size()) return -1;
        String band = band(iLevel);
        if (!band.equals("BatteryNormal"))
        {
            Object[] monitor = iMonitors.get(aNativeMonitor);
            EventServer.post(((Integer) monitor[1]).intValue(), monitor[0], "dispatchPowerMonitorWarning",
                Integer.valueOf(iLevel), type(band), aListener);
        }
        return 0;
    }
}
