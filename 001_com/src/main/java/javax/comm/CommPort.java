package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communications port, as returned by CommPortIdentifier.open. Ownership is kept by the
 * identifier; close hands it back.
 */
public abstract class CommPort
{
	/**
	 * The port name, set by the driver's subclass.
	 */
	protected String name;

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Releases ownership of the port, which fires PORT_UNOWNED to the identifier's listeners.
	 * Subclasses release their native resources and call this.
	 */
	public void close()
	{
		try
		{
			CommPortIdentifier.getPortIdentifier(this).internalClosePort();
		}
		catch (NoSuchPortException e)
		{
			// not owned through an identifier: nothing to release
		}
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveThreshold( int thresh )
							throws UnsupportedCommOperationException;

	public abstract void disableReceiveThreshold();

	public abstract boolean isReceiveThresholdEnabled();

	public abstract int getReceiveThreshold();

	public abstract void enableReceiveTimeout( int rcvTimeout )
							throws UnsupportedCommOperationException;

	public abstract void disableReceiveTimeout();

	public abstract boolean isReceiveTimeoutEnabled();

	public abstract int getReceiveTimeout();

	public abstract void enableReceiveFraming( int framingByte )
							throws UnsupportedCommOperationException;

	public abstract void disableReceiveFraming();

	public abstract boolean isReceiveFramingEnabled();

	public abstract int getReceiveFramingByte();

	public abstract void setInputBufferSize( int size );

	public abstract int getInputBufferSize();

	public abstract void setOutputBufferSize( int size );

	public abstract int getOutputBufferSize();
}
