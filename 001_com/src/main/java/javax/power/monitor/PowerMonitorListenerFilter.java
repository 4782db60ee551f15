/*
 * Wraps one listener with a bit mask of warning types, and its powerWarning calls that listener
 * only for types whose bit is set. The join code changes the mask in place and unlinks the wrapper
 * once isEmpty reports a zero mask.
 */
package javax.power.monitor;

// Proxy for a PowerMonitorListener that does not pass down to the proxied listener
// any PowerWarningEvents for PowerWarningTypes that are not included in that
// listener's specified mask.
 
final class PowerMonitorListenerFilter implements PowerMonitorListener
{
    PowerMonitorListenerFilter(PowerMonitorListener listener, boolean all)
    {
        iFiltered = listener;
        // With all false the mask starts at zero, so isEmpty stays true until a type is added.
        iMask = (all ? PowerWarningType.getAllMask() : 0);
    }

    PowerMonitorListenerFilter(PowerMonitorListener listener, PowerWarningType warningType)
    {
        iFiltered = listener;
        iMask = warningType.getBitMask();
    }

    public void powerWarning(int batteryLevel, PowerWarningType powerWarningType)
    {
        if (maskIncludesType(powerWarningType))
        {
            iFiltered.powerWarning(batteryLevel, powerWarningType);
        }
    }

    PowerMonitorListener getFiltered()
    {
        return iFiltered;
    }

    boolean isEmpty()
    {
        return (iMask == 0);
    }

    void addAllWarningTypes()
    {
        iMask = PowerWarningType.getAllMask();
    }

    void addWarningType(PowerWarningType warningType)
    {
        iMask |= warningType.getBitMask();
    }

    void removeWarningType(PowerWarningType warningType)
    {
        // Clearing the last set bit makes isEmpty true, which removeForWarningType uses to decide
        // whether to unlink this filter.
        iMask &= ~(warningType.getBitMask());
    }

    private boolean maskIncludesType(PowerWarningType powerWarningType)
    {
        // Example: BatteryCritical has bit 4, so with a mask of 5 the result 4 & 5 = 4 passes the
        // warning on, while a mask of 3 gives 0 and drops it.
        return (powerWarningType.getBitMask() & iMask) != 0;
    }

    private final PowerMonitorListener iFiltered;

    private int iMask;

}
