package javax.pim.userprofile;

import javax.pim.addressbook.ContactCard;

/**
 * UserProfileImpl provides access to a card describing the owner of the device. It is
 * instantiated by an <code>UserProfile</code> object. <code>UserProfile's</code>
 * methods are implemented by forwarding the calls to this class. 
 */
public interface UserProfileImpl
{
    /**
     * The card representing the owner of the device. The contents of the card depend on the UPDS. 
     * 
     * @throws SecurityException if the application does not have permission
     *    to read user profile information
     * @return the card representing the owner of the device.
     */
    public ContactCard getCurrentUser();

    /**
     * Sets the card representing the owner of the device. The 
     * contents of the card depend on the UPDS. This does not write the card to the UPDS. 
     * It merely sets the card of the current user for the current runtime instance. 
     * 
     * @param card the card representing the owner of the device or <code>null</code>
     * to disassociate the owner of this device.
     * 
     * @throws SecurityException if the application does not have permission
     *    to write user profile information
     */
    public void setCurrentUser(ContactCard card);

}
