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
