/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.TerminalConnectionCapabilities;

/** The link between a Terminal and a Connection. */
public interface TerminalConnection {

    /** The TerminalConnection is new. */
    int IDLE = 64;

    /** The Terminal is ringing. */
    int RINGING = 65;

    /** The Terminal takes part in the Call passively. */
    int PASSIVE = 66;

    /** The Terminal takes part in the Call. */
    int ACTIVE = 67;

    /** The Terminal has left the Call. */
    int DROPPED = 68;

    /** The state is not known. */
    int UNKNOWN = 69;

    /** Returns the current state. */
    int getState();

    /** Returns the Terminal of this TerminalConnection. */
    Terminal getTerminal();

    /** Returns the Connection of this TerminalConnection. */
    Connection getConnection();

    /** Answers an incoming call at this Terminal. */
    void answer() throws PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException, InvalidStateException;

    /** Returns the dynamic capabilities. */
    TerminalConnectionCapabilities getCapabilities();

    /** Returns the capabilities seen from a Terminal and Address. */
    TerminalConnectionCapabilities getTerminalConnectionCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException, PlatformException;
}
