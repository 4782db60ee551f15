package com.galrara.javax.power.monitor;

import javax.power.monitor.PowerWarningType;

/** 
 * The implementing class is the one which dispatches the events received to the
 * current PowerMonitorListener
 */

public interface PowerWarningDispatcher
	{
	  /**
	   * Receives the warnings that arrive without a target listener.
	   */
	  public void dispatchPowerMonitorWarning(int batteryLevel, PowerWarningType eventType);
	}
