package com.galrara.javax.comm;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * This is a device driver based on native methods. It uses Epoc ports
 * such as COMM::0 for serial communications.
 * 
 */
public class EpocCommDriver implements CommDriver {

	/**
	 * Zero means no native driver; getCommPort returns null until initialize stores a nonzero
	 * handle.
	 */
	private int handle;

	// we need to map epoc:COMM::0 to COM1
	private static final String[][] portNameMap = { { "COMM::0", "COM1" },
			{ "COMM::1", "COM2" }, { "IrCOMM::0", "IRCOM1" } };

	//
	// public method implementation
	//

	// Creation of CommPort.
	// Receives the comm port name eg "COM1" and opens it through the native
	// driver. Only serial ports are supported; other types give null.
	public CommPort getCommPort(String name, int type) {
		
		if (handle == 0) return null;  // driver not initialized
		
    	EpocSerialPort nativePort = null;
        int portHandle = 0;
        
		try {
			
			switch(type) {
        	case CommPortIdentifier.PORT_SERIAL:
    			portHandle = _openSerialPort(handle, name + ":");  // appending ":" to portname
    			if (portHandle != 0) nativePort = new EpocSerialPort(name, portHandle);
    			
    			break;
			}
		} catch (Exception e) {
			// The exception is printed and not rethrown, so the caller receives null.
			e.printStackTrace();
		}
		return nativePort;
	}
	
	// Initialization method. Obtains the handle of the native driver;
	// a handle of 0 leaves the driver unusable.
	public void initialize() {
        handle = _init();
	}
	
	//
	// registers a native serial port under its jcomm name
	//
	private void addSerialPort(String name) {
    	CommPortIdentifier.addPortName(mapNativePortName(name),
    			CommPortIdentifier.PORT_SERIAL, this);
	}

	//
	// maps epoc port names to jcomm port names
	//
	private String mapNativePortName(String name) {
		
		for (int i = 0, length = portNameMap.length; i < length; i++) {
			// Unlisted names pass through unchanged, e.g. "COMM::1" becomes "COM2" but "COMM::5"
			// stays "COMM::5".
			if (name.equals(portNameMap[i][0])) return portNameMap[i][1]; 
		}
		return name;
	}

	//
	// maps jcomm port names to epoc port names
	//
	private String mapPortName(String name) {
		
		for (int i = 0, length = portNameMap.length; i < length; i++) {
			if (name.equals(portNameMap[i][1])) return portNameMap[i][0]; 
		}
		return name;
	}

	//
	// Interface to the native code
	//
	private native int _init();
	private native int _openSerialPort(int handle, String portName);


	// load the dll
	static {
		// Runs when the class is initialized; if the library cannot be found, loadLibrary throws
		// UnsatisfiedLinkError and no native method can be called.
		System.loadLibrary("jcomm");
	}
	
}
