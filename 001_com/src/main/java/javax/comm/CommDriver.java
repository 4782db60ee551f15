package javax.comm;

/**
 * A driver registers its port names with CommPortIdentifier.addPortName and opens the ports on
 * request. CommPortIdentifier loads the configured driver by name and calls initialize once.
 */
public interface CommDriver
{
	/**
	 * Opens the named port. Returns null when the port cannot be opened.
	 */
	public CommPort getCommPort( String portName, int portType );

	/**
	 * Called once after the driver is loaded; registers the driver's ports.
	 */
	public void initialize();
}
