/*
 * Part of this project's own javax.comm API (the package the first commit started;
 * no jar of it exists here).
 */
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
