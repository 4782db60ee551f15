/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.AddressCapabilities;

/** A telephone number. */
public interface Address {

    /** Returns the name of this Address. */
    String getName();

    /** Returns the Provider of this Address. */
    Provider getProvider();

    /** Returns the Terminals of this Address, or null. */
    Terminal[] getTerminals();

    /** Returns the Connections of this Address, or null. */
    Connection[] getConnections();

    /** Adds a listener. */
    void addAddressListener(AddressListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the listeners, or null. */
    AddressListener[] getAddressListeners();

    /** Removes a listener. */
    void removeAddressListener(AddressListener listener);

    /** Adds an observer. */
    void addObserver(AddressObserver observer) throws MethodNotSupportedException;

    /** Returns the observers, or null. */
    AddressObserver[] getObservers();

    /** Removes an observer. */
    void removeObserver(AddressObserver observer);

    /** Adds a listener to the Calls at this Address. */
    void addCallListener(CallListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the call listeners, or null. */
    CallListener[] getCallListeners();

    /** Removes a call listener. */
    void removeCallListener(CallListener listener);

    /** Adds an observer to the Calls at this Address. */
    void addCallObserver(CallObserver observer) throws MethodNotSupportedException;

    /** Returns the call observers, or null. */
    CallObserver[] getCallObservers();

    /** Removes a call observer. */
    void removeCallObserver(CallObserver observer);

    /** Returns the dynamic capabilities. */
    AddressCapabilities getCapabilities();

    /** Returns the capabilities seen from a Terminal. */
    AddressCapabilities getAddressCapabilities(Terminal terminal)
            throws InvalidArgumentException, PlatformException;
}
