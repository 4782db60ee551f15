/*
 * Thrown when a port cannot be opened; currentOwner repeats the message.
 */
package javax.comm;

public class PortInUseException extends Exception
{
	public String currentOwner;
	public PortInUseException(String owner)
	{
	  super(owner);
	  currentOwner = owner;
	}
}
