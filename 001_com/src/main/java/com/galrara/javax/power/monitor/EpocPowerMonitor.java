package com.galrara.javax.power.monitor;

import javax.power.monitor.PowerMonitor;
import javax.power.monitor.PowerMonitorListener;
import javax.power.monitor.PowerWarningType;

/**
 * Acts as an interface between derivative classes and a derived abstract class 
 * PowerMonitor to provide implementation specific implications of the 
 * warnings dealt with by applications.
 * <p>
 * This is accomplished by making the derivative classes dispatch a particular
 * warning situation to the application/listener by having the callback these events
 * passed from the native system. 
 * </p>
 *
 */
public abstract class EpocPowerMonitor   
	extends PowerMonitor 
{
	static final int KErrNoMemory = -4; // out of memory
	private PowerWarningDispatcher iDispatcher;

	/**
	 *  Sets which class implements the dispatcher for the current EpocImpl implementation
	 *  to call when handling the warnings.
	 *  @param dispatcher The dispatcher to receive events from the native class   
	 */
	public void setPowerWarningDispatcher(PowerWarningDispatcher dispatcher)
	{
		iDispatcher=dispatcher;
	}
		
	/**
	 *  Dispatches the warning to the given listener, or to the dispatcher if there is none
	 *
	 *  @param batteryLevel  The battery level
	 *  @param eventType  The type of warning event
	 *  @param target     The listener to notify, may be null
	 */
	public void dispatchPowerMonitorWarning(int batteryLevel, PowerWarningType eventType, PowerMonitorListener target)
	{
		if(target!=null){
			target.powerWarning(batteryLevel,eventType);
		}else{	
			// With no target, a dispatcher must already have been set, or this throws
			// NullPointerException.
			iDispatcher.dispatchPowerMonitorWarning(batteryLevel,eventType);
		}
	}
	
	public void dispatchPowerMonitorWarning(int batteryLevel, PowerWarningType eventType)
	{
		dispatchPowerMonitorWarning(batteryLevel, eventType, null);
	}
	
	/**
 	 * postUrgentWarnings()
 	 */
	public abstract void postUrgentWarnings(PowerMonitorListener listener);
	
	/**
	 * Throws an exception according to the error code, if negative.
	 * @return The code passed in.
	 */
	protected int checkNativeResult(int result)
	{
		// Zero and positive results pass through unchanged, so callers can use them as handles.
		if (result < 0)
		{
			switch (result)
			{
			// KErrNoMemory (-4) becomes OutOfMemoryError; every other negative code becomes a
			// RuntimeException that carries the code.
			case KErrNoMemory: throw new OutOfMemoryError();
			default: throw new RuntimeException("A native power monitor error occurred: " +
				"error code " + result);
			}
		}
		return result;
	}
}
