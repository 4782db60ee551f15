/*
 * Part of this project's own javax.comm API (the package the first commit started;
 * no jar of it exists here).
 */
package javax.comm;

/**
 * The driver or the port does not support the requested operation or value.
 */
public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException()
	{
	  super();
	}

	public UnsupportedCommOperationException(String message)
	{
	  super(message);
	}
}
