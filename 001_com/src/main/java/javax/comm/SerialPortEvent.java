/*
 * Carries one serial port change to a SerialPortEventListener: the source port, a type constant
 * and an old and a new boolean, all fixed at construction.
 */
package javax.comm;

import java.util.EventObject;

/**
 * A change on a serial port. Event types are numbered 1 to 10, so they can index arrays.
 */
public class SerialPortEvent extends EventObject
{
	public final static int DATA_AVAILABLE 		= 1;
	public final static int OUTPUT_BUFFER_EMPTY = 2;
	public final static int CTS 	= 3;
	public final static int DSR 	= 4;
	public final static int RI 		= 5;
	public final static int CD 		= 6;
	public final static int OE 		= 7;
	public final static int PE 		= 8;
	public final static int FE 		= 9;
	public final static int BI 		= 10;

	/**
	 * Stored as given; the constructor does not check that it lies in 1 to 10.
	 */
	private int eventType;
	private boolean oldValue;
	private boolean newValue;

	public SerialPortEvent( SerialPort srcport, int eventtype, boolean oldvalue, boolean newvalue )
	{
		// EventObject keeps the port as the source, which listeners read back with getSource().
		super(srcport);
		eventType = eventtype;
		oldValue = oldvalue;
		newValue = newvalue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getNewValue()
	{
		return newValue;
	}

	public boolean getOldValue()
	{
		return oldValue;
	}
}
