package com.galrara.javax.power.monitor;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;

import javax.power.monitor.PowerMonitorListener;

/**
 * EpocHalPowerMonitor
 * Connects to Epoc via JNI and provides monitoring of battery levels and details according to Epoc
 * API specifications. The class also provides means to start postUrgentWarnings(). 
 */

public class EpocHalPowerMonitor extends EpocPowerMonitor{	
	private static final String PACKAGE_NAME = "power";
	private EventServer iEventServer;
	private int iNativeMonitor;
	
	/**
	 * The native power library must be loaded before any native method runs, including the one the
	 * constructor calls.
	 */
	static
	{
		JavaPhoneConfig.loadLibrary(PACKAGE_NAME);
	}
	
	public EpocHalPowerMonitor()
	{
		// get event server, create/find it if necessary
		startEventServer();
	}
	
	/**
	 * startEventServer
	 */
	public void startEventServer()
	{
		String serverName = JavaPhoneConfig.getEventServerName(PACKAGE_NAME);
		iEventServer = new EventServer(serverName);
		// A negative native result throws instead of being stored. A non-negative result is kept
		// as the monitor handle that postUrgentWarnings passes back to native code.
		iNativeMonitor = checkNativeResult(
			_startEventServer(this, iEventServer.getHandle()));
	}

	/**
	 * getBatteryLevel
	 * Gets the phone battery level from the native side.
	 *
	 * @return int The battery level reported by the device.
	 */
	public int getBatteryLevel(){return _getBatteryLevel();}
	
	/**
	 * getEstimatedSecondsRemaining
	 * Gives an estimate for the amount of time remaining until the battery needs recharging. 
	 *
	 * @return int     Estimated seconds remaining
	 */
	public int getEstimatedSecondsRemaining(){return _getEstimatedSecondsRemaining();}
		
	/**
	 * usingExternalPowerSource
	 * Confirms if the phone is connected to an external power source
	 *
	 * @return boolean
	 */
	public boolean usingExternalPowerSource(){return _usingExternalPowerSource();}
		
	/**
 	 * postUrgentWarnings()
 	 * Start the device checking for power monitor warnings with the highest priority.
 	 * @param listener  The listener to dispatch the warnings to.
 	 * @see EpocPowerMonitor
 	 */
	public void postUrgentWarnings(PowerMonitorListener listener)
	{
		// Only the error check matters here; the non-negative result is discarded.
		checkNativeResult(_postUrgentWarnings(iNativeMonitor, listener));
	}
	
	/**
	 * JNI functions
	 */ 
	private native int _startEventServer(Object monitor, int serverHandle);
	private native int _getBatteryLevel();
	private native int _getEstimatedSecondsRemaining();
	private native boolean _usingExternalPowerSource();
	private native int _postUrgentWarnings(
		int nativeMonitor, PowerMonitorListener listener);

}
