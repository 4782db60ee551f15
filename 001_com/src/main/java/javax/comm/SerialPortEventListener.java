/*
 * Part of this project's own javax.comm API (the package the first commit started;
 * no jar of it exists here).
 */
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events enabled through the SerialPort notifyOn methods.
 */
public interface SerialPortEventListener extends EventListener
{
	public void serialEvent( SerialPortEvent ev );
}
