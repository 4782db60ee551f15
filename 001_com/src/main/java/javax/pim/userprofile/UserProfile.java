package javax.pim.userprofile;

import com.galrara.config.JavaPhoneConfig;

import javax.pim.addressbook.ContactCard;

/**
 * UserProfile provides access to a card describing the owner of the device. 
 */
public class UserProfile
{
	// Disallow instances of this class.
	private UserProfile() {}

    /**
     * Specify the UserProfileImpl that will be used at runtime. When this method is called,
     * no implementation must be installed. Since a UserProfileImpl can only be set once per 
     * virtual machine instance, this method should only be called by a class that is 
     * responsible for establishing this link - which will most likely be a singleton class.
     * 
     * @param implementation  The UserProfileImpl to use. This must not be <code>null</code>.
     * @throws IllegalStateException
     *             If an implementation is already specified.
     */
	public synchronized static void setImplementation( UserProfileImpl implementation )
	{
		// The check and the assignment both run under the class lock, so two concurrent callers
		// cannot both install an implementation. A null argument is stored as is, which leaves the
		// class without an implementation.
		checkNoImplementation();
		cImplementation = implementation;
	}

	/**
	 * The card representing the owner of the device. The contents of the card depend on the UPDS. 
	 * 
     * @throws SecurityException
     *  	if the application does not have permission to read user profile information
	 * @return the card representing the owner of the device.
	 */
	public synchronized static ContactCard getCurrentUser() 
	{
		// Throws IllegalStateException when nothing is installed, for example when the property
		// was absent or loading failed at start-up.
		checkImplementation();
		return cImplementation.getCurrentUser();
	}

	/**
	 * Sets the card representing the owner of the device. The 
	 * contents of the card depend on the UPDS. This does not write the card to the UPDS. 
	 * 
	 * @param card the card representing the owner of the device or <code>null</code>
	 * to disassociate the owner of this device.
	 * 
     * @throws SecurityException
     *  	if the application does not have permission to write user profile information
	 * 
	 * @see #UserProfile.getCurrentUser
	 */
	public synchronized static void setCurrentUser(ContactCard card) 
	{
		checkImplementation();
		cImplementation.setCurrentUser(card);	
	}

	//
	//	Private methods and data
	//
	
    private static void checkNoImplementation()
    {
        if (cImplementation != null)
            throw new IllegalStateException( "UserProfile implementation already installed" );
    }
    
    private static void checkImplementation()
    {
        if (cImplementation == null)
            throw new IllegalStateException( "No UserProfile implementation installed" );
    }
    
    /**
     * Stays null until an implementation is installed. After that, setImplementation always
     * throws.
     */
    private static UserProfileImpl cImplementation = null;    
    
    /** The name of the property that should be used to specify the name of the UserProfile 
     * implementation that should be loaded at start-up. */
    private static final String IMPLEMENTATION_PROPERTY = "javax.pim.userprofile.implementation";
    
    /** Load the implementation specified in the properties file, if any, at start-up. */
    static
    {
        // Runs once, when the class is first used. An implementation installed here makes any
        // later explicit setImplementation call throw IllegalStateException.
        String implementationClass = JavaPhoneConfig.getProperty(IMPLEMENTATION_PROPERTY);
        if (implementationClass != null)
        {
            try
            {
                final Class cls = Class.forName(implementationClass);
                // A named class that does not implement UserProfileImpl throws ClassCastException.
                // That exception is not caught, so it escapes class initialization.
                final UserProfileImpl impl = (UserProfileImpl)(cls.newInstance());
                setImplementation(impl);
            }
            catch (ClassNotFoundException cnfe)
            {
                // Load failures are only logged. The class remains usable, but every getter and
                // setter throws until an implementation is installed.
                System.err.println("Failed to load UserProfile implementation: " + cnfe);
            }
            catch (IllegalAccessException iae)
            {
                System.err.println("Failed to access UserProfile implementation: " + iae);
            }
            catch (InstantiationException ie)
            {
                System.err.println("Failed to instantiate UserProfile implementation: " + ie);
            }
        }
    }
}
