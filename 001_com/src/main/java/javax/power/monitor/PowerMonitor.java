package javax.power.monitor;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.javax.power.monitor.EpocPowerMonitor;
import com.galrara.javax.power.monitor.PowerWarningDispatcher;

/**
 * The concrete subclass is named by a property. Its query methods throw unless that subclass
 * overrides them.
 */
public class PowerMonitor
{
    protected PowerMonitor()
    {
    }

    /**
     * Created lazily under the class lock, so at most one instance is ever stored.
     */
    public synchronized static PowerMonitor getInstance()
    {
        if (instance == null)
        {
            instance = newPowerMonitor();
        }

        return instance;
    }

    /**
     * Returns the battery level as a percentage of the device's maximum battery level.
     * 
     * @return the battery level percentage, shall always be between 0 and 100 inclusive.
     * A value of <code>-1</code> indicates that the battery level is not known, e.g. if the
     * the battery is not currently being used.
     */
    public int getBatteryLevel()
    {
        throw new RuntimeException("Method must be implemented by subclasses");
    }

    /**
     * Provides an estimate for how much time the number of seconds that the device 
     * will be operational from its battery power source. A value of 
     * <code>-1</code> indicates that the seconds remaining are unknown, e.g. if no battery
     * is in use, or the phone is currently charging.
     * 
     * @return amount of time, in seconds, the device will remain operational from its 
     * battery power source.
     */
    public int getEstimatedSecondsRemaining()
    {
        throw new RuntimeException("Method must be implemented by subclasses");
    }

    /**
     * Indicates whether or not the device is currently charging or using an external power source.
     * 
     * @return <code>true</code> if the device is currently charging or using an external power source,
     * otherwise <code>false</code>.
     */
    public boolean usingExternalPowerSource()
    {
        throw new RuntimeException("Method must be implemented by subclasses");
    }

    /**
     * The cast holds only for instances made by newPowerMonitor. A listener that is already
     * registered has its filter widened instead of getting a second entry, so it is still notified
     * once per warning.
     */
    public synchronized void addPowerMonitorListener(PowerMonitorListener listener)
    {
        ((EpocPowerMonitor)this).postUrgentWarnings(listener);
        iListeners = PowerMonitorListenerJoin.addForAllWarningTypes(iListeners, listener);
    }

    /**
     * Removes the listener for every type, whatever its mask. Removing an unknown listener changes
     * nothing.
     */
    public synchronized void removePowerMonitorListener(PowerMonitorListener listener)
    {
        iListeners = PowerMonitorListenerJoin.removeForAllWarningTypes(iListeners, listener);
    }

    public synchronized void addPowerMonitorListener(PowerMonitorListener listener, PowerWarningType warningType)
    {
        ((EpocPowerMonitor)this).postUrgentWarnings(listener);
        iListeners = PowerMonitorListenerJoin.addForWarningType(iListeners, listener, warningType);
    }

    /**
     * The listener is dropped entirely once none of its types remain.
     */
    public synchronized void removePowerMonitorListener(PowerMonitorListener listener, PowerWarningType warningType)
    {
        iListeners = PowerMonitorListenerJoin.removeForWarningType(iListeners, listener, warningType);
    }

    protected static PowerMonitor instance = null;
    /**
     * Null when there are no listeners. Otherwise it holds either a single filter or a tree of
     * joins over filters.
     */
    private PowerMonitorListener iListeners;

    private static PowerMonitor newPowerMonitor()
    {
        try
        {
            // If this fails, getInstance throws RuntimeException and instance stays null, so the
            // next call tries again.
            String implementationClassName = JavaPhoneConfig.getProperty(IMPLEMENTATION_PROPERTY);
            if (implementationClassName == null)
            {
                throw new Exception("PowerMonitor implementation class not specified in properties");
            }
            final EpocPowerMonitor localInstance = (EpocPowerMonitor)(Class.forName(implementationClassName).newInstance());
            // The dispatcher is bound to this same instance, so it reads this instance's listeners
            // and locks on the same object that guards them.
            localInstance.setPowerWarningDispatcher(localInstance.new Dispatcher(localInstance));
            return localInstance;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unexpected exception instantiating a concrete PowerMonitor: " + e);
        }
    }

    protected class Dispatcher implements PowerWarningDispatcher
    {
        public Dispatcher(PowerMonitor monitor)
        {
            iMonitor = monitor;
        }

        public void dispatchPowerMonitorWarning(int batteryLevel, PowerWarningType warningType)
        {
            PowerMonitorListener listeners;
            // The listener tree is read under the monitor's lock and called outside it. A listener
            // may therefore add or remove listeners without blocking, and such changes take effect
            // from the next warning.
            synchronized (iMonitor)
            {
                listeners = iListeners;
            }

            if (listeners != null)
            {
                // An exception thrown by one listener skips every listener after it in the tree.
                listeners.powerWarning(batteryLevel, warningType);
            }
        }

        private PowerMonitor iMonitor;
    }

    /** The name of the property that should be used to specify the name of the PowerMonitor
     * implementation that should be loaded at start-up. */
    private static final String IMPLEMENTATION_PROPERTY = "javax.power.monitor.implementation";

}
