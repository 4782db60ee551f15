/*
 * Adapts a GSM phone from the Etel layer to the JTAPI MobileProvider and MobileRadio interfaces.
 * The constructor opens the phone, attaches two inner listeners, reads the voice lines and own
 * numbers, and builds one terminal that is linked to every address. Phone callbacks arrive in
 * NetworkListener and RadioListener. These update cached fields (current network, roaming flag,
 * radio state, signal level) and drive setState, and both setState and the listeners pass events
 * on to registered JTAPI listeners. Calls are tracked through createCall, addCall and removeCall,
 * and shutdown invalidates them, closes the lines and the phone, and ends event transmission.
 */
package com.galrara.javax.telephony.mobile;

import com.galrara.epoc.etel.Etel;
import com.galrara.epoc.etel.EtelException;
import com.galrara.epoc.etel.EtelGsmLine;
import com.galrara.epoc.etel.EtelGsmNetworkInfo;
import com.galrara.epoc.etel.EtelGsmNetworkListener;
import com.galrara.epoc.etel.EtelGsmPhone;
import com.galrara.epoc.etel.EtelGsmRadioListener;
import com.galrara.javax.telephony.EpocAddress;
import com.galrara.javax.telephony.EpocCall;
import com.galrara.javax.telephony.EpocConnection;
import com.galrara.javax.telephony.capabilities.EpocAddressCapabilities;
import com.galrara.javax.telephony.capabilities.EpocCallCapabilities;
import com.galrara.javax.telephony.capabilities.EpocConnectionCapabilities;
import com.galrara.javax.telephony.capabilities.EpocGsmProviderCapabilities;
import com.galrara.javax.telephony.capabilities.EpocTerminalCapabilities;
import com.galrara.javax.telephony.capabilities.EpocTerminalConnectionCapabilities;

import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PlatformException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ProviderEvent;
import javax.telephony.ProviderListener;
import javax.telephony.ProviderObserver;
import javax.telephony.ProviderUnavailableException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.capabilities.AddressCapabilities;
import javax.telephony.capabilities.CallCapabilities;
import javax.telephony.capabilities.ConnectionCapabilities;
import javax.telephony.capabilities.ProviderCapabilities;
import javax.telephony.capabilities.TerminalCapabilities;
import javax.telephony.capabilities.TerminalConnectionCapabilities;
import javax.telephony.mobile.MobileNetwork;
import javax.telephony.mobile.MobileProvider;
import javax.telephony.mobile.MobileProviderEvent;
import javax.telephony.mobile.MobileProviderListener;
import javax.telephony.mobile.MobileRadio;
import javax.telephony.mobile.MobileRadioListener;

public class EpocGsmMobileProvider implements MobileProvider, MobileRadio {
	/**
	 * Calls known to the provider: createCall and addCall add to it and removeCall drops from it.
	 * The network queries and createCall check it, and shutdown invalidates every entry.
	 */
	private Vector iCalls = new Vector();
	private Vector iAddresses = new Vector();
	private Vector iTerminals = new Vector();
	/**
	 * Cache of detected networks filled by getAvailableNetworks; its contents only count as a scan
	 * result while iNetworksChecked is true.
	 */
	private Vector iNetworks = new Vector();
	private Vector iProviderListeners = new Vector ();
	private Vector iRadioListeners = new Vector ();
	/**
	 * Voice lines copied from the phone at construction; shutdown closes each one and
	 * getVoiceLines hands out array copies.
	 */
	private Vector iEtelVoiceLines = new Vector();

	private NetworkListener iNetworkListener = new NetworkListener();
	private RadioListener iRadioListener = new RadioListener();
	/**
	 * Raw state as set by setState. It can hold 19, which getMobileState returns unchanged while
	 * getState reports it as IN_SERVICE.
	 */
	private int iState;
	private int iSignalLevel;
	/**
	 * Written only by the network listener: true after REGISTERED_ROAMING, false on the other
	 * handled registration codes and on network reports that fall outside the available, current
	 * and forbidden cases.
	 */
	private boolean iRoamingStatus = false;
	private boolean iRadioState;
	/**
	 * False until a scan succeeds, and reset when a scan fails, so that the next request scans
	 * again.
	 */
	private boolean iNetworksChecked = false;
	/**
	 * Open phone handle. It stays null if opening fails and is set back to null by shutdown, which
	 * uses that to run only once.
	 */
	private EtelGsmPhone iEtelPhone;
	/**
	 * Rebuilt on each available or current report from the network listener; cleared on any other
	 * report and on shutdown.
	 */
	private EpocGsmMobileNetwork iNetwork;

    /**
     * The provider starts OUT_OF_SERVICE and only changes state when the network, registration or
     * radio listeners report. Failing to open the phone or read its voice lines aborts
     * construction; once the phone is open, it is shut down first.
     */
    public EpocGsmMobileProvider () throws ProviderUnavailableException {
        super();
        iState = MobileProvider.OUT_OF_SERVICE;
		try 
		{
		    iEtelPhone = Etel.getPhone();
		    }
		catch (EtelException e)
		{
		    // Nothing has been opened yet, so no cleanup is needed before failing.
		    throw new ProviderUnavailableException(e.getMessage());
		}
        // Listeners are attached before the voice lines are read, so each later failure must call
        // shutdown to close the phone again.
        iEtelPhone.addNetworkListener(iNetworkListener);
		iEtelPhone.addRadioListener(iRadioListener);
        try {
            EtelGsmLine[] voiceLines = iEtelPhone.getVoiceLines();
            for (int i = 0; i < voiceLines.length; i++) {
                iEtelVoiceLines.addElement(voiceLines[i]);
            }
        } catch (EtelException e) {
            // No provider listener can be registered before the constructor returns, so the
            // SHUTDOWN and transmission-ended events that shutdown sends reach no one.
            shutdown();
		    throw new ProviderUnavailableException(e.getMessage());
        }
		String[] ownNumbers = null;
		// A failure here is not fatal: ownNumbers stays null and the else branch creates one
		// address without a number.
		try {
			ownNumbers = iEtelPhone.getOwnNumbers();
		} catch (EtelException e) {

		}
		// An empty array, unlike null, creates no addresses at all, so the terminal is then built
		// with an empty list.
		if (ownNumbers != null) {
			for (int i = 0; i < ownNumbers.length; i++) {
				iAddresses.addElement(new EpocMobileAddress(this, ownNumbers[i]));
			}
		} else {
			iAddresses.addElement(new EpocMobileAddress(this));
		}
		// The terminal receives an array snapshot of the addresses, and each address is then
		// linked back to that same terminal, so the two sides reference each other.
		EpocMobileAddress[] addressList = new EpocMobileAddress[iAddresses.size()];
		iAddresses.copyInto(addressList);
		try {
            EpocGsmMobileTerminal term = new EpocGsmMobileTerminal(addressList, this);
            iTerminals.addElement(term);
            for (int i = 0; i < iAddresses.size(); i++) {
                EpocAddress address = ((EpocAddress) iAddresses.elementAt(i));
                address.addTerminal(term);
            }
        } catch (ResourceUnavailableException e) {
            // Closes the lines and the phone opened above before reporting the provider as
            // unavailable; the resource error's message is not carried over.
            shutdown();
            throw new ProviderUnavailableException();
        }
    }
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getMobileState()
	 */
	public int getMobileState() {
		// Unlike getState, this method does not map state 19 to IN_SERVICE.
		return iState;
	}
    /**
     * @param state
     * @param cause
     */
    private void setState(int state, int cause) {
        // Only the compare and assign are locked, so two callers racing to the same state produce
        // one event; the event is built and sent outside the lock. A repeated state sends nothing,
        // so two home-network registrations in a row give a single providerInService.
        synchronized (this) {
            if (iState == state) {
                return;
            }
            iState = state;
        }
        int eventId;
        // Maps the new state to an event ID: OUT_OF_SERVICE and SHUTDOWN go to their provider
        // events, 19 goes to 257, and any other state goes to PROVIDER_IN_SERVICE. notifyListeners
        // later turns 257 into providerInService plus serviceRestricted.
        switch (state) {
            case MobileProvider.OUT_OF_SERVICE :
                eventId = ProviderEvent.PROVIDER_OUT_OF_SERVICE;
                break;
            case MobileProvider.SHUTDOWN :
                eventId = ProviderEvent.PROVIDER_SHUTDOWN;
                break;
            case 19 : // restricted service
                eventId = 257;
                break;
            default :
                eventId = ProviderEvent.PROVIDER_IN_SERVICE;
                break;
        }
        EpocGsmMobileProviderEvent event = new EpocGsmMobileProviderEvent(this, eventId, cause);
        notifyListeners(event);
    }
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getName()
	 */
	public String getName() {
		return "EpocGsmMobileProvider";
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getHomeNetwork()
	 */
	public MobileNetwork getHomeNetwork()
		throws MethodNotSupportedException, ResourceUnavailableException
	{
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getCurrentNetwork()
	 */
	public MobileNetwork getCurrentNetwork() {
		// Null whenever the last network report was not available or current, and after shutdown.
		return iNetwork;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#setNetwork(javax.telephony.mobile.MobileNetwork)
	 */
	public void setNetwork(MobileNetwork network)
		throws
			MethodNotSupportedException,
			InvalidStateException,
			ResourceUnavailableException
	{
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#cancelAvailableNetworkRequest()
	 */
	public void cancelAvailableNetworkRequest()
		throws MethodNotSupportedException, InvalidStateException
	{
		// The preconditions match getAvailableNetworks: the raw state must be IN_SERVICE, so state
		// 19 is rejected here even though getState reports it as in service, and no tracked call
		// may be ACTIVE.
		if (iState != IN_SERVICE)
		{
			throw new InvalidStateException (this, InvalidStateException.PROVIDER_OBJECT, iState);
		}
		if (iCalls != null) {
			for (int i = 0; i < iCalls.size(); i++) {
				EpocCall call = (EpocCall)iCalls.elementAt(i);
				if (call.getState() == Call.ACTIVE) {
					throw new InvalidStateException (this, InvalidStateException.CALL_OBJECT, Call.ACTIVE);
				}
			}
		}
		iEtelPhone.cancelGetDetectedNetworks();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getAvailableNetworks(boolean)
	 */
	public MobileNetwork[] getAvailableNetworks(boolean rescan)
		throws
			MethodNotSupportedException,
			InvalidStateException,
			ResourceUnavailableException
	{
		EpocGsmMobileNetwork[] gsmNetworks;

		if (iState != IN_SERVICE)
		{
			throw new InvalidStateException (this, InvalidStateException.PROVIDER_OBJECT, iState);
		}
		if (iCalls != null) {
			for (int i = 0; i < iCalls.size(); i++) {
				EpocCall call = (EpocCall)iCalls.elementAt(i);
				if (call.getState() == Call.ACTIVE) {
					throw new InvalidStateException (this, InvalidStateException.CALL_OBJECT, Call.ACTIVE);
				}
			}
		}
		// Scans when asked, or when no successful scan is cached; otherwise the cached networks
		// are returned without asking the phone.
		if (rescan || (iNetworksChecked == false)) {
			// The cache is emptied before the scan, so a failed scan leaves no stale entries
			// behind.
			iNetworks.removeAllElements();
			EtelGsmNetworkInfo[] networks;
			try {
				networks = iEtelPhone.getDetectedNetworks();
			} catch (EtelException e) {
				// The emptied cache is not kept: the next call scans again.
				iNetworksChecked = false;
				throw new ResourceUnavailableException(ResourceUnavailableException.UNKNOWN);
			}
			// null means no network was detected
			for (int i = 0; networks != null && i < networks.length; i++) {
				iNetworks.addElement(new EpocGsmMobileNetwork(this, networks[i]));
			}
			gsmNetworks = new EpocGsmMobileNetwork[iNetworks.size()];
			iNetworks.copyInto(gsmNetworks);
			// Set only after a successful scan, even one that found no networks, so an empty
			// result is cached too.
			iNetworksChecked = true;
			return gsmNetworks;
		} else {
			// Callers get a fresh array each time, so changing it does not touch the cache.
			gsmNetworks = new EpocGsmMobileNetwork[iNetworks.size()];
			iNetworks.copyInto(gsmNetworks);
			return gsmNetworks;
		}
	}

	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getNetworkTime()
	 */
	public Date getNetworkTime() throws MethodNotSupportedException {
		try {
			// Errors from the phone surface as the method not being supported.
			return iEtelPhone.getNetworkTimeZone().time;
		} catch (EtelException e) {
			throw new MethodNotSupportedException();
		}
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getNetworkTimeZone()
	 */
	public TimeZone getNetworkTimeZone() throws MethodNotSupportedException {
		int timezoneVal;
		try {
			timezoneVal = iEtelPhone.getNetworkTimeZone().timeZone;
		} catch (EtelException e) {
			throw new MethodNotSupportedException();
		}
		// the network reports the offset in quarter hours
		int hours = Math.abs(timezoneVal) / 4;
		int miniutes = Math.abs(timezoneVal) % 4;
		// Example: a value of -22 gives hours 5 and remainder 2, which becomes 30 minutes, so the
		// ID is GMT-05:30. A value of 8 gives GMT+02:00 through the "00" branch, and 40 gives
		// GMT+10:00 through the two-digit hour branch.
		String time = "";
		if (hours < 10) {
			time = new StringBuffer("0").append(hours).append(":").toString();
		} else {
			time = new StringBuffer().append(hours).append(":").toString();
		}
		if (miniutes == 0) {
			time = new StringBuffer("").append(time).append("00").toString();
		} else {
			miniutes *= 15;
			time = new StringBuffer("").append(time).append(miniutes).toString();
		}
		// The sign comes from the original value, because hours and minutes were both built from
		// its absolute value.
		time = new StringBuffer(timezoneVal < 0 ? "GMT-" : "GMT+").append(time).toString();
		// TimeZone.getTimeZone accepts custom IDs of the form GMT+hh:mm and returns the fixed
		// offset they describe.
		return TimeZone.getTimeZone(time);
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#getType()
	 */
	public String getType() {
		return new String("GSM");
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileProvider#isRoaming()
	 */
	public boolean isRoaming()
		throws MethodNotSupportedException, InvalidStateException
	{
		// Returns the flag cached from registration and network reports; the phone is not queried.
		return iRoamingStatus;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getCalls()
	 */
	public Call[] getCalls() throws ResourceUnavailableException
	{
		// Returns null rather than an empty array when there are no calls; shutdown checks for
		// that null.
		if (iCalls.size() == 0)
		{
			return null;
		} else {
			Call[] calls = new Call[iCalls.size()];
			iCalls.copyInto(calls);
			return calls;
		}
	}
    /**
     * @param call
     */
    public void removeCall(EpocCall call) {
        // Vector.removeElement matches by equals, and a call that is not present is ignored.
        iCalls.removeElement(call);
    }
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getAddress(java.lang.String)
	 */
	public Address getAddress(String name)
		throws InvalidArgumentException
	{
		// Linear search by exact, case-sensitive name; a name with no match throws
		// InvalidArgumentException instead of returning null.
		for (int i = 0; i < iAddresses.size(); i++) {
			if (((EpocAddress)iAddresses.elementAt(i)).getName().equals(name)) {
				return (Address)iAddresses.elementAt(i);
			}
		}
		throw new InvalidArgumentException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getAddresses()
	 */
	public Address[] getAddresses() throws ResourceUnavailableException {
		// Null, not an empty array, when there are no addresses; this can happen when the phone
		// reported an empty list of own numbers.
		if (iAddresses.size() == 0)
		{
			return null;
		} else {
			Address[] addresses = new Address[iAddresses.size()];
			iAddresses.copyInto(addresses);
			return addresses;
		}
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getTerminals()
	 */
	public Terminal[] getTerminals() throws ResourceUnavailableException {
		if (iTerminals.size() == 0)
		{
			return null;
		} else {
			Terminal[] terms = new Terminal[iTerminals.size()];
			iTerminals.copyInto(terms);
			return terms;
		}
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getTerminal(java.lang.String)
	 */
	public Terminal getTerminal(String name) throws InvalidArgumentException {
		// Same exact-name search as getAddress, over the single terminal built in the constructor.
		for (int i = 0; i < iTerminals.size(); i++) {
			if (((Terminal)iTerminals.elementAt(i)).getName().equals(name)) {
				return (Terminal)iTerminals.elementAt(i);
			}
		}
		throw new InvalidArgumentException();
	}
	/**
	 * Runs only while the phone handle is set, so a second call returns at once. Each stage
	 * swallows its own exceptions, so a failure while invalidating calls still lets the lines and
	 * the phone be closed and the final events be sent.
	 */
	public synchronized void shutdown() {
		if (iEtelPhone == null) {
			return;
		}
        try {
            Call[] calls = getCalls();
            if (calls != null) {
                for (int i = 0; i < calls.length; i++) {
                    EpocCall call = (EpocCall) calls[i];
                    // Only the first connection of an ACTIVE call is marked DISCONNECTED; every
                    // call, active or not, then becomes INVALID.
                    if (call.getState() == Call.ACTIVE) {
                        Connection[] connections = call.getConnections();
                        if (connections != null) {
                            EpocConnection con = ((EpocConnection) connections[0]);
                            con.setState(Connection.DISCONNECTED);
                        }
                    }
                    call.setState(Call.INVALID);
                }
            }
        } catch (Exception e) {
        }

        try {
            if (iEtelVoiceLines != null) {
                for (int i=0; i<iEtelVoiceLines.size(); i++) {
                    EtelGsmLine line = (EtelGsmLine) iEtelVoiceLines.elementAt(i);
                    line.close();
                }
            }
		} catch (Exception e) {
		}

		// The handle is cleared right after close, which is what makes any later shutdown return
		// early.
		try {
			if (iEtelPhone != null) {
				iEtelPhone.close();
				iEtelPhone = null;
			}
		} catch (Exception e) {
		}
		iNetwork = null;
		// SHUTDOWN is announced before transmission-ended, and listeners are dropped only after
		// both events are sent, so each registered listener sees both.
		setState(SHUTDOWN, 0);
		EpocGsmMobileProviderEvent event = new EpocGsmMobileProviderEvent(this, EpocGsmMobileProviderEvent.PROVIDER_EVENT_TRANSMISSION_ENDED, 0);
		notifyListeners(event);
		iProviderListeners.removeAllElements();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#createCall()
	 */
	public Call createCall()
		throws ResourceUnavailableException,
			InvalidStateException,
			PrivilegeViolationException,
			MethodNotSupportedException
	{
		// Checks the raw state, so state 19 also refuses new calls.
		if (iState != IN_SERVICE) {
			throw new InvalidStateException (this, InvalidStateException.PROVIDER_OBJECT, iState);
		}
		EpocCall call = null;
		try {
			call = new EpocCall(this);
		} catch (EtelException e) {
			throw new ResourceUnavailableException (ResourceUnavailableException.UNKNOWN, e.getMessage());
		}
		// The new call is tracked here; addCall would ignore it as a duplicate, and removeCall
		// drops it.
		iCalls.addElement(call);
		return call;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#addObserver(javax.telephony.ProviderObserver)
	 */
	public void addObserver(ProviderObserver observer)
		throws ResourceUnavailableException, MethodNotSupportedException
	{
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#getObservers()
	 */
	public ProviderObserver[] getObservers() {
	    return null;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#removeObserver(javax.telephony.ProviderObserver)
	 */
	public void removeObserver(ProviderObserver observer) {
	    // observers are not supported, so there is nothing to remove
	}
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getProviderCapabilities()
     */
    public ProviderCapabilities getProviderCapabilities() {
        // The capability getters without arguments build fresh objects with no link to this
        // provider.
        return new EpocGsmProviderCapabilities();
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getCallCapabilities()
     */
    public CallCapabilities getCallCapabilities() {
        return new EpocCallCapabilities();
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getAddressCapabilities()
     */
    public AddressCapabilities getAddressCapabilities() {
        return new EpocAddressCapabilities();
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getTerminalCapabilities()
     */
    public TerminalCapabilities getTerminalCapabilities() {
        return new EpocTerminalCapabilities();
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getConnectionCapabilities()
     */
    public ConnectionCapabilities getConnectionCapabilities() {
        return new EpocConnectionCapabilities();
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getTerminalConnectionCapabilities()
     */
    public TerminalConnectionCapabilities getTerminalConnectionCapabilities() {
        return new EpocTerminalConnectionCapabilities();
    }
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.telephony.capabilities.Capabilities#getCapabilities()
	 */
    public ProviderCapabilities getCapabilities() {
        // Unlike getProviderCapabilities(), this object is built with the provider passed in.
        return new EpocGsmProviderCapabilities(this);
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getProviderCapabilities(javax.telephony.Terminal)
     */
    public ProviderCapabilities getProviderCapabilities(Terminal terminal)
        throws InvalidArgumentException, PlatformException
    {
        // Every per-terminal and per-address capability query returns null.
        return null;
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getCallCapabilities(javax.telephony.Terminal, javax.telephony.Address)
     */
    public CallCapabilities getCallCapabilities(
        Terminal terminal,
        Address address)
        throws InvalidArgumentException, PlatformException
        {
        return null;
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getConnectionCapabilities(javax.telephony.Terminal, javax.telephony.Address)
     */
    public ConnectionCapabilities getConnectionCapabilities(
        Terminal terminal,
        Address address)
        throws InvalidArgumentException, PlatformException
        {
        return null;
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getAddressCapabilities(javax.telephony.Terminal)
     */
    public AddressCapabilities getAddressCapabilities(Terminal terminal)
        throws InvalidArgumentException, PlatformException
        {
        return null;
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getTerminalConnectionCapabilities(javax.telephony.Terminal)
     */
    public TerminalConnectionCapabilities getTerminalConnectionCapabilities(
        Terminal terminal)
        throws InvalidArgumentException, PlatformException
        {
        return null;
    }
    /* (non-Javadoc)
     * @see javax.telephony.Provider#getTerminalCapabilities(javax.telephony.Terminal)
     */
    public TerminalCapabilities getTerminalCapabilities(Terminal terminal)
        throws InvalidArgumentException, PlatformException
        {
        return null;
    }
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#addProviderListener(javax.telephony.ProviderListener)
	 */
	public void addProviderListener(ProviderListener listener)
		throws ResourceUnavailableException, MethodNotSupportedException
	{
		// A duplicate registration is ignored. The list is locked so that the snapshots taken by
		// getProviderListeners stay consistent.
		synchronized (iProviderListeners) {
			if (iProviderListeners.contains(listener) == false) {
				iProviderListeners.addElement(listener);
			}
		}
	}
	
	/**
	 * Returns a snapshot array, or null when empty. notifyListeners iterates that snapshot, so a
	 * listener can add or remove listeners while it is being notified.
	 */
	public ProviderListener[] getProviderListeners() {
		synchronized (iProviderListeners) {
			int size = iProviderListeners.size();
			if (size != 0) {
				ProviderListener[] listeners = new ProviderListener[size];
				iProviderListeners.copyInto (listeners);
				return listeners;
			} 
			return null;
		}
	}
	/* (non-Javadoc)
	 * @see javax.telephony.Provider#removeProviderListener(javax.telephony.ProviderListener)
	 */
	public void removeProviderListener(ProviderListener listener) {
		// Only a listener that was really registered gets the final transmission-ended event.
		if (iProviderListeners.removeElement(listener)) {
			listener.providerEventTransmissionEnded(new EpocGsmMobileProviderEvent(this, EpocGsmMobileProviderEvent.PROVIDER_EVENT_TRANSMISSION_ENDED, 0));
		}
	}

	/**
	 * createCall and the network queries check the raw state instead, so they can refuse while
	 * this method reports IN_SERVICE.
	 */
	public int getState() {
		// restricted service is reported as in service
		if (iState == 19)
			return IN_SERVICE;
		return iState;
	}

	/**
	 * Returns null after shutdown.
	 */
	public EtelGsmPhone getPhone() {
		return iEtelPhone;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#getRadioState()
	 */
	public boolean getRadioState() {
		return iRadioState;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#setRadioState(boolean)
	 */
	public void setRadioState(boolean state) throws MethodNotSupportedException {
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#getRadioStartState()
	 */
	public boolean getRadioStartState() throws MethodNotSupportedException {
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#setRadioStartState(boolean)
	 */
	public void setRadioStartState(boolean start) throws MethodNotSupportedException {
		throw new MethodNotSupportedException();
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#getSignalLevel()
	 */
	public synchronized int getSignalLevel() {
		return iSignalLevel;
	}
	/* (non-Javadoc)
	 * @see javax.telephony.mobile.MobileRadio#getMaxSignalLevel()
	 */
	public int getMaxSignalLevel() {
		return EtelGsmPhone.MAX_GSM_SIGNAL;
	}

	/**
	 * A duplicate registration is ignored, as with provider listeners.
	 */
	public void addRadioListener(MobileRadioListener listener) throws MethodNotSupportedException {
		synchronized (iRadioListeners) {
			if (iRadioListeners.contains(listener) == false) {
				iRadioListeners.addElement(listener);
			}
		}
	}
	
	private MobileRadioListener[] getRadioListeners() {
		synchronized (iRadioListeners) {
			int size = iRadioListeners.size();
			if (size != 0) {
				MobileRadioListener[] listeners = new MobileRadioListener[size];
				iRadioListeners.copyInto (listeners);
				return listeners;
			} 
			return null;
		}
	}

	public void removeRadioListener(MobileRadioListener listener) {
		// No final event is sent here, unlike in removeProviderListener.
		iRadioListeners.removeElement(listener);
	}

	/**
	 * Dispatches by event ID. IDs 3 and 8 reach only MobileProviderListener instances, through
	 * networkChanged. The provider-state IDs reach every listener, and unknown IDs are dropped.
	 */
	private void notifyListeners (MobileProviderEvent event) {
		ProviderListener[] listeners = getProviderListeners();
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			ProviderListener listener = listeners[i];
			switch (event.getID()) {
				case 3 : // network changed
				case 8 : // network availability changed
					if (listener instanceof MobileProviderListener) {
						((MobileProviderListener)listener).networkChanged(event);
					}
					break;
				case ProviderEvent.PROVIDER_IN_SERVICE	:
					listener.providerInService(event);
					break;
				case ProviderEvent.PROVIDER_EVENT_TRANSMISSION_ENDED :
					listener.providerEventTransmissionEnded(event);
					break;
				case ProviderEvent.PROVIDER_OUT_OF_SERVICE :
					listener.providerOutOfService(event);
					break;
				case ProviderEvent.PROVIDER_SHUTDOWN :
					listener.providerShutdown(event);
					break;
				case 257 : // service restricted
					// For 257, each listener first gets a separate PROVIDER_IN_SERVICE event with
					// cause 0. A MobileProviderListener then also gets serviceRestricted with the
					// original event and its cause.
					listener.providerInService(new EpocGsmMobileProviderEvent((EpocGsmMobileProvider)event.getProvider(), EpocGsmMobileProviderEvent.PROVIDER_IN_SERVICE, 0));
					if (listener instanceof MobileProviderListener) {
						((MobileProviderListener)listener).serviceRestricted(event);
					}
					break;
				default :
					break;
			}
		}
	}

    /**
     * @return a copy of the phone's voice lines
     */
    public EtelGsmLine[] getVoiceLines() {
        // A new array is made on each call, but the line objects in it are shared with the
        // provider.
        EtelGsmLine[] lines = new EtelGsmLine[iEtelVoiceLines.size()];
        iEtelVoiceLines.copyInto(lines);
        return lines;
    }
    /**
     * @param call
     */
    public void addCall(EpocCall call) {
        // Adds a call only once, so a call created by createCall and then passed here is not
        // listed twice.
        if (iCalls.contains(call) == false) {
            iCalls.addElement(call);
        }
    }

	private class NetworkListener implements EtelGsmNetworkListener {
		public void networkChanged(EtelGsmNetworkInfo networkInfo) {
			// Any non-null report replaces or clears iNetwork, sends event 3, and then moves to
			// the state chosen below.
			if (networkInfo != null) {
				int state, cause;
				switch (networkInfo.status) {
					case EtelGsmNetworkInfo.NET_AVAILABLE :
					case EtelGsmNetworkInfo.NET_CURRENT :
						// Both available and current reports make the reported network current and
						// the provider IN_SERVICE.
						iNetwork = new EpocGsmMobileNetwork(EpocGsmMobileProvider.this, networkInfo);
						state = MobileProvider.IN_SERVICE;
						cause = 0;
						break;
					case EtelGsmNetworkInfo.NET_FORBIDDEN :
						iNetwork = null;
						state = 19; // restricted service
						cause = 1;
						break;
					default :
						// Roaming is cleared only in this fallback; a forbidden report leaves the
						// previous flag as it was.
						iRoamingStatus = false;
						iNetwork = null;
						state = MobileProvider.OUT_OF_SERVICE;
						cause = 153;
						break;
				}
				// Event 3 goes out before setState, so listeners see the network change first and
				// then a state event. When the state is unchanged, only event 3 is sent.
				EpocGsmMobileProviderEvent event = new EpocGsmMobileProviderEvent (EpocGsmMobileProvider.this, 3, cause);
				notifyListeners(event);
				setState(state, cause);
			} else {
				// A null report clears the network, sends event 8 with cause 7, and moves to state
				// 19.
				iNetwork = null;
				EpocGsmMobileProviderEvent event = new EpocGsmMobileProviderEvent (EpocGsmMobileProvider.this, 8, 7);
				notifyListeners(event);
				setState(19, 7);
			}
		}

		public void registrationChanged(int registration) {
			// Unknown registration codes are ignored and leave both the state and the roaming flag
			// untouched.
			switch (registration) {
				case EtelGsmPhone.NOT_REGISTERED_NOT_SEARCHING :
				case EtelGsmPhone.NOT_REGISTERED_SEARCHING :
					iRoamingStatus = false;
					// Both not-registered codes and REGISTRATION_DENIED lead to state 19; they
					// differ only in the cause passed along.
					setState(19, 6);
					break;
				case EtelGsmPhone.REGISTERED_ON_HOME_NETWORK :
					iRoamingStatus = false;
					setState(IN_SERVICE, 0);
					break;
				case EtelGsmPhone.REGISTRATION_DENIED :
					iRoamingStatus = false;
					setState(19, 3);
					break;
				case EtelGsmPhone.REGISTERED_ROAMING :
					iRoamingStatus = true;
					setState(IN_SERVICE, 0);
					break;
				default :
					break;
			}
		}
	}
	
	private class RadioListener implements EtelGsmRadioListener {

		/**
		 * The state is stored before listeners are notified, so a listener calling getRadioState
		 * sees the new value.
		 */
		public void radioStateChanged(boolean state) {
			iRadioState = state;
			MobileRadioListener[] listeners = getRadioListeners();
			// Switching the radio on only notifies radio listeners with event 8 and leaves the
			// provider state to later network and registration reports.
			if (iRadioState == true) {
				if (listeners != null) {
					EpocMobileRadioEvent event = new EpocMobileRadioEvent(EpocGsmMobileProvider.this, 8);
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].radioOn(event);
					}
				}
			} else {
				if (listeners != null) {
					EpocMobileRadioEvent event = new EpocMobileRadioEvent(EpocGsmMobileProvider.this, 9);
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].radioOff(event);
					}
				}
				// Switching off also moves the provider to OUT_OF_SERVICE with cause 4, after the
				// radio listeners have been told.
				setState(OUT_OF_SERVICE, 4);
			}
		}

		public void signalStrengthChanged(int signalStrength) {
			// Stored as reported, with no range check against getMaxSignalLevel; every radio
			// listener then gets event 2.
			iSignalLevel = signalStrength;
			MobileRadioListener[] listeners = getRadioListeners();
			if (listeners != null) {
				EpocMobileRadioEvent event = new EpocMobileRadioEvent(EpocGsmMobileProvider.this, 2);
				for (int i = 0; i < listeners.length; i++) {
					listeners[i].signalLevelChanged(event);
				}
			}
		}
	}
}
