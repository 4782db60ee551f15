/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.ConnectionCapabilities;

/** The link between an Address and a Call. */
public interface Connection {

    /** The Connection is new. */
    int IDLE = 48;

    /** The Connection is being set up. */
    int INPROGRESS = 49;

    /** The Address is being notified of the Call. */
    int ALERTING = 50;

    /** The Address takes part in the Call. */
    int CONNECTED = 51;

    /** The Address has left the Call. */
    int DISCONNECTED = 52;

    /** The Connection failed. */
    int FAILED = 53;

    /** The state is not known. */
    int UNKNOWN = 54;

    /** Returns the current state. */
    int getState();

    /** Returns the Call of this Connection. */
    Call getCall();

    /** Returns the Address of this Connection. */
    Address getAddress();

    /** Returns the TerminalConnections, or null. */
    TerminalConnection[] getTerminalConnections();

    /** Removes the Address from the Call. */
    void disconnect() throws PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException, InvalidStateException;

    /** Returns the dynamic capabilities. */
    ConnectionCapabilities getCapabilities();

    /** Returns the capabilities seen from a Terminal and Address. */
    ConnectionCapabilities getConnectionCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException, PlatformException;
}
