/*
 * Keeps a process-wide registry of communication ports and tracks which application owns each one.
 * On class load it prints a banner, creates the shared lock, and then creates and initializes the
 * configured driver. Identifiers form a singly linked list headed by masterIdList. New identifiers
 * are appended at the tail under lock, and lookups search the list by name or by CommPort
 * identity. open first fires PORT_OWNERSHIP_REQUESTED at any existing owner, then fetches the port
 * from the driver and records the new owner; internalClosePort undoes that and fires PORT_UNOWNED.
 */
package javax.comm;

import com.galrara.config.JavaPhoneConfig;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier 
{

	static 
	{
		 // logo
		System.err.println("****************************************************************************");
		System.err.println("Java Communications API - Early Access");
		System.err.println("Copyright (c) 1997 Sun Microsystems, Inc. All Rights Reserved.");
		System.err.println("****************************************************************************");
        String driverName = null;
        
        // The lock is created before the driver is initialized, so list methods that run during
        // initialize already find it in place.
        lock = new Object();

        // load and initialise the configured driver, falling back to the default one
        try {
            driverName = getDriverName();
            ((CommDriver)(Class.forName ( driverName ).newInstance())).initialize();
        } 
        catch (Throwable e) {
        System.err.println("Caught " + e + " while loading driver "+driverName);
        }
	}
	
  /**
   * Splits the stream into one token per line. Spaces and tabs are dropped anywhere, and
   * everything from '#' to the line end is ignored: for example, the line ' com 1 # note' followed
   * by a newline yields 'com1'. Returns null, not an empty array, when no token is found.
   */
  private static String[] parsePropsFile(InputStream istream) {

	int i;
	byte[] ibuffer=new byte[1024*4];
	int b;
	boolean comment = false;
	Vector keysList = new Vector();

	try {
		i = 0;
		while((b = istream.read()) != -1) {

			switch (b) {
			case ' ':
			case '\t':
				continue;
			case '#':
				comment = true;
				if (i > 0) {
					keysList.addElement(new String(ibuffer,0,i));
				}
				i = 0;
				break;
			case '\n':
			case '\r':
				if (i > 0) {
					keysList.addElement(new String(ibuffer,0,i));
				}
				i = 0;
				comment = false;
				break;
			default:
				if (!comment) {
					// Bytes past the 4096-byte buffer are dropped, so a longer token is cut short.
					if (i < ibuffer.length) {
						ibuffer[i++] = (byte) b;
					}
				}
			}
		}
	} catch (Throwable t) {
		System.err.println("Caught " + t + " parsing prop file." );
	}

	if (keysList.size() > 0) {
		String[] keys = new String[keysList.size()];
		for (i = 0; i < keysList.size(); i++) {
			keys[i] = (String)keysList.elementAt(i);
		}
		return keys;
	}
	return(null);
  }

	public static Enumeration getPortIdentifiers() 
	{
        JavaPhoneConfig.checkSecurity();

        return new CommPortEnumerator();
	}
	
    /**
     * Walks the list under lock and stops at the first exact name match, so with duplicate names
     * the earliest registration wins; no match throws.
     */
    public static CommPortIdentifier getPortIdentifier(
	    			String portName) 
    										throws NoSuchPortException 
    {
	CommPortIdentifier retval = null;

        JavaPhoneConfig.checkSecurity();
	synchronized (lock) {
	for (retval = masterIdList; retval != null; retval = retval.next) {
		if (retval.name.equals(portName)) break;
	}
	}

	if (retval != null) {
		return retval;
	}
		
	throw new NoSuchPortException();
	}

    /**
     * Matches by reference, not equals. An identifier carries a port only after addPort or a
     * successful open, until internalClosePort clears it.
     */
    public static CommPortIdentifier getPortIdentifier( CommPort port ) 
    										throws NoSuchPortException 
    {
	CommPortIdentifier retval = null;

        JavaPhoneConfig.checkSecurity();
	synchronized (lock)
	{
		for (retval = masterIdList; retval != null; retval = retval.next) 
		{
			if (retval.port == port) break;
		}
	}

	if (retval != null) 
	{
		return retval;
	}
	throw new NoSuchPortException();
	}


	/**
	 * Registers an already created port with no driver; appending at the tail keeps list order
	 * equal to registration order.
	 */
	private static void addPort(CommPort port, int portType) 
	{

        JavaPhoneConfig.checkSecurity();
	CommPortIdentifier cpi = new CommPortIdentifier(port.getName(),
								port,
								portType,
								null);

	CommPortIdentifier tmp, tmp2;
	tmp = masterIdList;
		
	synchronized (lock)
	{		
	for (tmp2 = tmp; tmp2 != null; tmp2 = tmp2.next) 
	{
		tmp = tmp2;
	}
	if (tmp != null) 
	{
		tmp.next = cpi;
	}
	else 
	{
		masterIdList = cpi;
	}
		}
	}
	
  /**
   * Registers a port name together with the driver that opens it, so that
   * the driver can be used when the port is opened.
   */
	public static void addPortName(String portName, 
                        		  int portType, 
                        		  CommDriver driver) 
    {
        JavaPhoneConfig.checkSecurity();
    	// The port stays null here; open later obtains it from the driver by name and type.
    	CommPortIdentifier cpi = new CommPortIdentifier(portName,
                                				null,
                                				portType,
                                				driver);
    
    	CommPortIdentifier tmp, tmp2;
    	tmp = masterIdList;
    	
    	synchronized (lock)
    	{
    		for (tmp2 = tmp; tmp2 != null; tmp2 = tmp2.next) 
    		{
    			tmp = tmp2;
    		}
    		if (tmp != null) 
    		{
    			tmp.next = cpi;
    		}
    		else 
    		{
    			masterIdList = cpi;
    		}
    	}
	}


	public String getName() 
	{
		return name;
	}

	public int getPortType() 
	{
		return portType;
	}

	public synchronized CommPort open(String TheOwner, int i)
							throws PortInUseException 
	{
		// maskOwnershipEvents is raised while the request is delivered, so if the owner releases
		// the port during that delivery, internalClosePort does not also fire PORT_UNOWNED. owned
		// is then checked again to see whether the port was freed.
		if (owned) 
		{
			maskOwnershipEvents = true;
			fireOwnershipEvent(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
			maskOwnershipEvents = false;
			if (owned) 
			{
				throw new PortInUseException( owner );
			}
		}
		port = driver.getCommPort(name, portType);
		
	// A null port from the driver is reported as in use, with a fixed owner text rather than a
	// real name.
	if (port == null ) {
		throw new PortInUseException("Unknown Application");
		}
		
		// Ownership is recorded only once a port was obtained, so a failed open leaves the
		// identifier unowned.
		owned = true;
		owner = TheOwner;
		fireOwnershipEvent(CommPortOwnershipListener.PORT_OWNED);
		return port;
	}

	public String getCurrentOwner() {
		return owned ? owner : null;
	}

	public boolean isCurrentlyOwned() {
		return owned ? true : false;
	}

	// the lists....
	CpoList cpoList = new CpoList();
	
	// the links...
	CommPortIdentifier next;
	
	// fields...
	String name;
	private int portType;
    /**
     * Set when registered through addPort or opened, and cleared by internalClosePort.
     */
    private CommPort port;
    private CommDriver driver;

    static Object lock;
	static String  propfilename;

    private static final String defaultDriverName = "com.galrara.javax.comm.EpocCommDriver";
    
  private static String getDriverName() {
		  return JavaPhoneConfig.getProperty(
                        "com.galrara.javax.comm.driverName",
                        defaultDriverName);
  }

	// the list head
	static CommPortIdentifier masterIdList;
	
	boolean owned;
	String owner;
	

	private boolean maskOwnershipEvents;
	/**
	 * Started by the first listener added and reused for later ones; removing listeners does not
	 * stop it.
	 */
	OwnershipEventThread oeThread;
	
	public void addPortOwnershipListener(CommPortOwnershipListener cpol) 
	{
		cpoList.add(cpol);
		if (oeThread == null) 
		{
			oeThread = new OwnershipEventThread(this);
			oeThread.start();
		}
	}
	
	public void removePortOwnershipListener(CommPortOwnershipListener cpol) 
	{
		cpoList.remove(cpol);
	}
	
	void ownershipThreadWaiter() {
	}

	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	/**
	 * Clears ownership and the stored port. The event is withheld while open is delivering an
	 * ownership request.
	 */
	synchronized void internalClosePort() 
	{
		owned = false;
		owner = null;
		port = null;
		if (!maskOwnershipEvents) 
		{
			fireOwnershipEvent(CommPortOwnershipListener.PORT_UNOWNED);
		}
	}

	CommPortIdentifier(String name, 
						CommPort port, 
						int portType, 
						CommDriver driver) 
	{
		this.name = name;
		this.port = port;
		this.portType = portType;
		next = null;
		this.driver = driver;
	}

	void fireOwnershipEvent(int eventType) 
	{
		CpoList clonedlist = cpoList.clonelist();
		
		clonedlist.fireOwnershipEvent(eventType);
	}	


  public CommPort open(FileDescriptor desc) throws UnsupportedCommOperationException
  {
    // Opening a port from a file descriptor is not supported.
    throw new UnsupportedCommOperationException();
  }

}
