package javax.comm;

/**
 * No port is registered under the given name, or the given port is not open.
 */
public class NoSuchPortException extends Exception
{
	public NoSuchPortException()
	{
	  super();
	}
}
