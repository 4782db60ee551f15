/*
 * Callback that receives a battery level with the warning type that caused it.
 */
package javax.power.monitor;

import java.util.EventListener;

public interface PowerMonitorListener extends EventListener
{
    public void powerWarning(int batteryLevel, PowerWarningType powerWarningType);
}
