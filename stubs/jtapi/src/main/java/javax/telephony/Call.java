/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.CallCapabilities;

/** A telephone call: a set of Connections. */
public interface Call {

    /** The Call has no Connections yet. */
    int IDLE = 32;

    /** The Call is in progress. */
    int ACTIVE = 33;

    /** The Call has ended. */
    int INVALID = 34;

    /** Returns the current state. */
    int getState();

    /** Returns the Connections, or null. */
    Connection[] getConnections();

    /** Returns the Provider of this Call. */
    Provider getProvider();

    /** Places a call from an originating Terminal and Address to a destination. */
    Connection[] connect(Terminal origterm, Address origaddr, String dialedDigits)
            throws ResourceUnavailableException, PrivilegeViolationException,
            InvalidPartyException, InvalidArgumentException, InvalidStateException,
            MethodNotSupportedException;

    /** Adds a listener. */
    void addCallListener(CallListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the listeners, or null. */
    CallListener[] getCallListeners();

    /** Removes a listener. */
    void removeCallListener(CallListener listener);

    /** Adds an observer. */
    void addObserver(CallObserver observer) throws MethodNotSupportedException;

    /** Returns the observers, or null. */
    CallObserver[] getObservers();

    /** Removes an observer. */
    void removeObserver(CallObserver observer);

    /** Returns the dynamic capabilities for a Terminal and Address. */
    CallCapabilities getCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException;

    /** Returns the capabilities seen from a Terminal and Address. */
    CallCapabilities getCallCapabilities(Terminal term, Address addr)
            throws InvalidArgumentException, PlatformException;
}
