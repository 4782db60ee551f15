package javax.comm;

import java.util.EventListener;

/**
 * Receives the events enabled through the SerialPort notifyOn methods.
 */
public interface SerialPortEventListener extends EventListener
{
	public void serialEvent( SerialPortEvent ev );
}
