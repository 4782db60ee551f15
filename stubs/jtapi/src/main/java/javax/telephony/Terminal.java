/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.TerminalCapabilities;

/** A physical device such as a telephone. */
public interface Terminal {

    /** Returns the name of this Terminal. */
    String getName();

    /** Returns the Provider of this Terminal. */
    Provider getProvider();

    /** Returns the Addresses of this Terminal. */
    Address[] getAddresses();

    /** Returns the TerminalConnections, or null. */
    TerminalConnection[] getTerminalConnections();

    /** Adds a listener. */
    void addTerminalListener(TerminalListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the listeners, or null. */
    TerminalListener[] getTerminalListeners();

    /** Removes a listener. */
    void removeTerminalListener(TerminalListener listener);

    /** Adds an observer. */
    void addObserver(TerminalObserver observer)
            throws MethodNotSupportedException, ResourceUnavailableException;

    /** Returns the observers, or null. */
    TerminalObserver[] getObservers();

    /** Removes an observer. */
    void removeObserver(TerminalObserver observer);

    /** Adds a listener to the Calls at this Terminal. */
    void addCallListener(CallListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the call listeners, or null. */
    CallListener[] getCallListeners();

    /** Removes a call listener. */
    void removeCallListener(CallListener listener);

    /** Adds an observer to the Calls at this Terminal. */
    void addCallObserver(CallObserver observer)
            throws MethodNotSupportedException, ResourceUnavailableException;

    /** Returns the call observers, or null. */
    CallObserver[] getCallObservers();

    /** Removes a call observer. */
    void removeCallObserver(CallObserver observer);

    /** Returns the dynamic capabilities. */
    TerminalCapabilities getCapabilities();

    /** Returns the capabilities seen from a Terminal and Address. */
    TerminalCapabilities getTerminalCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException, PlatformException;
}
