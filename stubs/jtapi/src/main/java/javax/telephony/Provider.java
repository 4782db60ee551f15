/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

import javax.telephony.capabilities.AddressCapabilities;
import javax.telephony.capabilities.CallCapabilities;
import javax.telephony.capabilities.ConnectionCapabilities;
import javax.telephony.capabilities.ProviderCapabilities;
import javax.telephony.capabilities.TerminalCapabilities;
import javax.telephony.capabilities.TerminalConnectionCapabilities;

/** A telephony service: the source of Calls, Addresses and Terminals. */
public interface Provider {

    /** The Provider is available. */
    int IN_SERVICE = 16;

    /** The Provider is temporarily unavailable. */
    int OUT_OF_SERVICE = 17;

    /** The Provider is permanently unavailable. */
    int SHUTDOWN = 18;

    /** Returns the current state. */
    int getState();

    /** Returns the name of this Provider. */
    String getName();

    /** Returns the Calls of this Provider, or null. */
    Call[] getCalls() throws ResourceUnavailableException;

    /** Returns the Address with the given name. */
    Address getAddress(String number) throws InvalidArgumentException;

    /** Returns the Addresses of this Provider, or null. */
    Address[] getAddresses() throws ResourceUnavailableException;

    /** Returns the Terminals of this Provider, or null. */
    Terminal[] getTerminals() throws ResourceUnavailableException;

    /** Returns the Terminal with the given name. */
    Terminal getTerminal(String name) throws InvalidArgumentException;

    /** Shuts this Provider down. */
    void shutdown();

    /** Creates a new idle Call. */
    Call createCall() throws ResourceUnavailableException, InvalidStateException,
            PrivilegeViolationException, MethodNotSupportedException;

    /** Adds an observer. */
    void addObserver(ProviderObserver observer)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the observers, or null. */
    ProviderObserver[] getObservers();

    /** Removes an observer. */
    void removeObserver(ProviderObserver observer);

    /** Adds a listener. */
    void addProviderListener(ProviderListener listener)
            throws ResourceUnavailableException, MethodNotSupportedException;

    /** Returns the listeners, or null. */
    ProviderListener[] getProviderListeners();

    /** Removes a listener. */
    void removeProviderListener(ProviderListener listener);

    /** Returns the dynamic capabilities of this Provider. */
    ProviderCapabilities getCapabilities();

    /** Returns the static Provider capabilities. */
    ProviderCapabilities getProviderCapabilities();

    /** Returns the static Call capabilities. */
    CallCapabilities getCallCapabilities();

    /** Returns the static Address capabilities. */
    AddressCapabilities getAddressCapabilities();

    /** Returns the static Terminal capabilities. */
    TerminalCapabilities getTerminalCapabilities();

    /** Returns the static Connection capabilities. */
    ConnectionCapabilities getConnectionCapabilities();

    /** Returns the static TerminalConnection capabilities. */
    TerminalConnectionCapabilities getTerminalConnectionCapabilities();

    /** Returns the Provider capabilities seen from a Terminal. */
    ProviderCapabilities getProviderCapabilities(Terminal terminal)
            throws InvalidArgumentException, PlatformException;

    /** Returns the Call capabilities seen from a Terminal and Address. */
    CallCapabilities getCallCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException, PlatformException;

    /** Returns the Connection capabilities seen from a Terminal and Address. */
    ConnectionCapabilities getConnectionCapabilities(Terminal terminal, Address address)
            throws InvalidArgumentException, PlatformException;

    /** Returns the Address capabilities seen from a Terminal. */
    AddressCapabilities getAddressCapabilities(Terminal terminal)
            throws InvalidArgumentException, PlatformException;

    /** Returns the TerminalConnection capabilities seen from a Terminal. */
    TerminalConnectionCapabilities getTerminalConnectionCapabilities(Terminal terminal)
            throws InvalidArgumentException, PlatformException;

    /** Returns the Terminal capabilities seen from a Terminal. */
    TerminalCapabilities getTerminalCapabilities(Terminal terminal)
            throws InvalidArgumentException, PlatformException;
}
