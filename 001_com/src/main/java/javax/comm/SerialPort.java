/*
 * Declares the line settings, modem lines and event interface of a serial port, on top of
 * CommPort's streams and receive options; a driver subclass implements every method. The four line
 * parameters are set together through setSerialPortParams and read back one by one. Events reach
 * the single listener given to addEventListener, and each kind must also be switched on with its
 * own notifyOn call.
 */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * An RS-232 port. The constants are passed unchanged to the native driver; the flow control
 * values are bits that may be or-ed together.
 */
public abstract class SerialPort extends CommPort
{
	public final static int DATABITS_5 = 5;
	public final static int DATABITS_6 = 6;
	public final static int DATABITS_7 = 7;
	public final static int DATABITS_8 = 8;

	public final static int STOPBITS_1 	= 1;
	public final static int STOPBITS_2 	= 2;
	/**
	 * One and a half stop bits is given the int value 3, so code must compare against the constant
	 * and never compute it from a bit count.
	 */
	public final static int STOPBITS_1_5 = 3;

	public final static int PARITY_NONE 	= 0;
	public final static int PARITY_ODD 	= 1;
	public final static int PARITY_EVEN 	= 2;
	public final static int PARITY_MARK 	= 3;
	public final static int PARITY_SPACE 	= 4;

	/**
	 * Each value other than NONE is a single bit, so both RTS/CTS directions together are 1 | 2 =
	 * 3, and all four modes are 15.
	 */
	public final static int FLOWCONTROL_NONE 		= 0;
	public final static int FLOWCONTROL_RTSCTS_IN 	= 1;
	public final static int FLOWCONTROL_RTSCTS_OUT 	= 2;
	public final static int FLOWCONTROL_XONXOFF_IN 	= 4;
	public final static int FLOWCONTROL_XONXOFF_OUT = 8;

	public abstract int getBaudRate();

	public abstract int getDataBits();

	public abstract int getStopBits();

	public abstract int getParity();

	public abstract void sendBreak( int millis );

	public abstract void setFlowControlMode( int flowcontrol )
							throws UnsupportedCommOperationException;

	public abstract int getFlowControlMode();

	public abstract void setRcvFifoTrigger( int trigger );

	/**
	 * Sets all four parameters at once; an unsupported combination leaves them unchanged.
	 */
	public abstract void setSerialPortParams( int baudrate, int dataBits, int stopBits, int parity )
							throws UnsupportedCommOperationException;

	/**
	 * DTR and RTS can be set and read back; the lines below have getters only.
	 */
	public abstract void setDTR( boolean dtr );

	public abstract boolean isDTR();

	public abstract void setRTS( boolean rts );

	public abstract boolean isRTS();

	public abstract boolean isCTS();

	public abstract boolean isDSR();

	public abstract boolean isRI();

	public abstract boolean isCD();

	/**
	 * A port has at most one listener; a second one is refused.
	 */
	public abstract void addEventListener( SerialPortEventListener lsnr )
							throws TooManyListenersException;

	/**
	 * Takes no argument, since a port has at most one listener.
	 */
	public abstract void removeEventListener();

	public abstract void notifyOnDataAvailable( boolean enable );

	public abstract void notifyOnOutputEmpty( boolean enable );

	public abstract void notifyOnCTS( boolean enable );

	public abstract void notifyOnDSR( boolean enable );

	public abstract void notifyOnRingIndicator( boolean enable );

	public abstract void notifyOnCarrierDetect( boolean enable );

	public abstract void notifyOnOverrunError( boolean enable );

	public abstract void notifyOnParityError( boolean enable );

	public abstract void notifyOnFramingError( boolean enable );

	public abstract void notifyOnBreakInterrupt( boolean enable );
}
