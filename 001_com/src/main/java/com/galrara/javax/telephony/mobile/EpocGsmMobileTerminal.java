/*
 * Presents the GSM handset as a JTAPI mobile terminal, backed by the provider's phone and voice
 * lines. The full constructor reads the phone identity, which feeds the id, manufacturer, approval
 * and name getters, and registers one inner listener on every voice line. The single-address
 * constructor does neither of these. When a line reports an incoming call, the listener builds an
 * active call with one connection on this terminal's first address and a second connection for a
 * caller address and terminal. The terminal-connection list changes only through addTC and
 * removeTC. Call listeners are also pushed onto the calls of the terminal connections held when
 * they are added.
 */
package com.galrara.javax.telephony.mobile;

import com.galrara.epoc.etel.EtelCall;
import com.galrara.epoc.etel.EtelException;
import com.galrara.epoc.etel.EtelGsmLine;
import com.galrara.epoc.etel.EtelGsmPhoneId;
import com.galrara.epoc.etel.EtelLineListener;
import com.galrara.javax.telephony.EpocAddress;
import com.galrara.javax.telephony.EpocCall;
import com.galrara.javax.telephony.EpocConnection;
import com.galrara.javax.telephony.EpocTerminalConnection;
import com.galrara.javax.telephony.capabilities.EpocTerminalCapabilities;
import com.galrara.javax.telephony.events.EpocTerminalEvent;

import java.util.Vector;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PlatformException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalListener;
import javax.telephony.TerminalObserver;
import javax.telephony.capabilities.TerminalCapabilities;
import javax.telephony.mobile.MobileTerminal;

public class EpocGsmMobileTerminal implements MobileTerminal {

	private EpocGsmMobileProvider iProvider;
	/**
	 * Addresses are kept in the order given. The incoming-call path reads element 0, so a terminal
	 * that listens to lines needs at least one address.
	 */
	private Vector iAddresses = new Vector();
	/**
	 * Changed only by addTC and removeTC. addCallListener walks this list to reach each current
	 * call.
	 */
	private Vector iTermConnections = new Vector();
	private Vector iCallListeners = new Vector();
	private Vector iTerminalListeners = new Vector();

	/**
	 * Acts only on incoming calls; status changes are ignored.
	 */
	private class LineListener implements EtelLineListener {

		public void incomingCall(EtelGsmLine line, EtelCall call) {
			// The call is marked ACTIVE and registered with the provider before any connection to
			// it is created.
			EpocCall epocCall = new EpocCall(iProvider, call);
			epocCall.setState(Call.ACTIVE);
			iProvider.addCall(epocCall);
			// Create and initialize connection.
			EpocConnection conn = new EpocConnection(iProvider, (EpocAddress) iAddresses.elementAt(0), epocCall);
			// Create and initialize terminal connection.
			new EpocTerminalConnection(iProvider, conn, EpocGsmMobileTerminal.this);

			// A missing caller id becomes an empty number, so an address can still be built for
			// the remote party.
			String number = call.getCallerId();
			if (number == null)
				number = "";

			EpocAddress callerAddress = new EpocAddress(iProvider,number);

			// The remote party gets its own terminal from the single-address constructor, so it
			// has no phone identity and no line listener.
			EpocGsmMobileTerminal callerTerminal = new EpocGsmMobileTerminal(callerAddress, iProvider);
			EpocConnection conn2 = new EpocConnection(iProvider, callerAddress, epocCall);
			new EpocTerminalConnection(iProvider,
					conn2, callerTerminal);
			// Only the local connection is set to ALERTING. The caller's connection keeps whatever
			// state its constructor gave it.
			conn.setState(Connection.ALERTING);
		}

		public void statusChange(EtelGsmLine line, int status) {
		}
	}

	private EtelGsmPhoneId iEtelPhoneId;
	private LineListener iListener = new LineListener();

	/**
	 * Copies the addresses, then reads the phone id. If that read fails,
	 * ResourceUnavailableException is thrown before any line listener is registered. On success,
	 * the one shared listener is added to each voice line the provider returns.
	 */
	public EpocGsmMobileTerminal(EpocMobileAddress[] addresses,
			EpocGsmMobileProvider prov) throws ResourceUnavailableException {
		iProvider = prov;
		for (int i = 0; i < addresses.length; i++)
			iAddresses.addElement(addresses[i]);
		
		try {
			iEtelPhoneId = iProvider.getPhone().getPhoneId();
		} catch (EtelException ex) {
			throw new ResourceUnavailableException(ResourceUnavailableException.UNKNOWN,
					"Terminal can not been initialized");
		}
		EtelGsmLine[] lines = iProvider.getVoiceLines();
		for (int i = 0; i < lines.length; i++)
			lines[i].addLineListener(iListener);

	}

	/**
	 * Builds a terminal with one address, no phone identity and no line listeners. Its id,
	 * manufacturer and approval getters return null, and its name is empty.
	 */
	public EpocGsmMobileTerminal(EpocAddress address, EpocGsmMobileProvider prov) {
		iProvider = prov;
		iAddresses.addElement(address);
		
	}

	/**
	 * The id, manufacturer, type approval and name getters all read the identity fetched at
	 * construction, guarded against its absence.
	 */
	public String getTerminalId() {
		return iEtelPhoneId != null ? iEtelPhoneId.serialNumber : null;
	}

	public String getManufacturerName() {
		return iEtelPhoneId != null ? iEtelPhoneId.manufacturerId : null;
	}

	public String getSoftwareVersion() {
		return null;
	}

	public String getTypeApproval() {
		return iEtelPhoneId != null ? iEtelPhoneId.revisionId : null;
	}

	/**
	 * Accepts only the digits, # and *, and A to D. Any other character returns false without
	 * touching the phone, and so does a phone error. For example, '5' starts a tone and returns
	 * true, while 'E' returns false.
	 */
	public boolean startDTMF(char c) throws MethodNotSupportedException {
		if ("1234567890#*ABCD".indexOf(c) == -1)
			return false;
		try {
			iProvider.getPhone().startDTMFTone(c);
			return true;
		} catch (EtelException ex) {
			return false;
		}
	}

	/**
	 * Any phone error is swallowed, so the caller gets no sign of failure.
	 */
	public void stopDTMF() {
		try {
			iProvider.getPhone().stopDTMFTone();
		} catch (EtelException ex) {
		}
	}

	/**
	 * Characters outside the DTMF set are dropped rather than rejected, and the rest is sent as
	 * one sequence. For example, "12x#" sends "12#", while "xyz" leaves nothing and returns false.
	 * A null string throws NullPointerException at the length call.
	 */
	public boolean generateDTMF(String str) throws MethodNotSupportedException {
		String legalCharset = new String("0123456789ABCD*#");
		StringBuffer newStr = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			if (legalCharset.indexOf(str.charAt(i)) != -1)
				newStr.append(str.charAt(i));
		}
		if (newStr.length() == 0)
			return false;
		try {
			iProvider.getPhone().sendDTMFTones(new String(newStr));
			return true;
		} catch (EtelException ex) {
			// No way to report errors like PARAMETER_ERROR
			return false;
		}
	}

	public String getName() {
		return iEtelPhoneId != null ? iEtelPhoneId.modelId : "";
	}

	public Provider getProvider() {
		return iProvider;
	}

	/**
	 * Each call returns a fresh array, so changing it does not change the terminal's address list.
	 */
	public Address[] getAddresses() {
		Address[] arr = new Address[iAddresses.size()];
		iAddresses.copyInto(arr);
		return arr;
	}

	/**
	 * Adding a listener that is already present does nothing, so each listener is held once.
	 */
	public void addTerminalListener(TerminalListener listener)
			throws ResourceUnavailableException,
			MethodNotSupportedException {
	    synchronized(iTerminalListeners){
    	    if(iTerminalListeners.contains(listener))		  
	    	    return;
    	    iTerminalListeners.addElement(listener);
	    }
	}

	/**
	 * Returns null, not an empty array, when no listener is registered.
	 */
	public TerminalListener[] getTerminalListeners() {
	    synchronized(iTerminalListeners) {
    		int sz = iTerminalListeners.size();
	    	if (sz == 0)
			    return null;
    		TerminalListener[] arr = new TerminalListener[sz];
    		iTerminalListeners.copyInto(arr);
    		return arr;
	    }
	}

	/**
	 * Only a listener that was actually registered receives terminalListenerEnded. Removing an
	 * unknown listener does nothing.
	 */
	public void removeTerminalListener(TerminalListener listener) {
		if (iTerminalListeners.removeElement(listener)) {
		    // Tell the removed listener that it gets no more events.
		    EpocTerminalEvent te = new EpocTerminalEvent(this, 
		        121, 100);
		    listener.terminalListenerEnded(te); 
		}
	}

	/**
	 * Besides recording the listener, this adds it to the call of every terminal connection held
	 * right now, under the listener lock. Calls that reach this terminal later are not updated by
	 * this method.
	 */
	public void addCallListener(CallListener listener)
			throws ResourceUnavailableException,
			MethodNotSupportedException {
	    
	    synchronized(iCallListeners) {
		    if (iCallListeners.contains(listener))
			    return;
		    iCallListeners.addElement(listener);
			for ( int i = 0; i < iTermConnections.size(); i++ ) {
				TerminalConnection tc = 
					(TerminalConnection) iTermConnections.elementAt(i);
				tc.getConnection().getCall().addCallListener(listener);
			}
	    }
	}

	/**
	 * Returns null when empty, like getTerminalListeners.
	 */
	public CallListener[] getCallListeners() {
       	synchronized(iCallListeners){
    		int sz = iCallListeners.size();
	    	if (sz == 0)
			    return null;
		    CallListener[] arr = new CallListener[sz];
		    iCallListeners.copyInto(arr);
		    return arr;
	    }
	}

	public void removeCallListener(CallListener listener) {
		iCallListeners.removeElement(listener);
	}

	/**
	 * Terminal observers are not supported: adding throws, getting returns null and removing does
	 * nothing.
	 */
	public void addObserver(TerminalObserver observer)
			throws MethodNotSupportedException,
			ResourceUnavailableException {
		throw new MethodNotSupportedException();
	}

	public TerminalObserver[] getObservers() {
		return null;
	}

	public void removeObserver(TerminalObserver observer) {
	}

	/**
	 * Call observers are handled the same way as terminal observers.
	 */
	public void addCallObserver(CallObserver observer)
			throws MethodNotSupportedException,
			ResourceUnavailableException {
		throw new MethodNotSupportedException();
	}

	public CallObserver[] getCallObservers() {
		return null;
	}

	public void removeCallObserver(CallObserver observer) {
	}

	/**
	 * Each call builds a new capabilities object for this terminal.
	 */
	public TerminalCapabilities getCapabilities() {
		return new EpocTerminalCapabilities(this);
	}

	public TerminalCapabilities getTerminalCapabilities(Terminal terminal,Address address)
			throws InvalidArgumentException, PlatformException {
		return null;
	}

	/**
	 * Returns null when no terminal connection is held; otherwise it returns a snapshot array.
	 */
	public TerminalConnection[] getTerminalConnections() {
		int sz = iTermConnections.size();
		if (sz == 0) 
			return null;
		TerminalConnection[] arr = new TerminalConnection[sz];
		iTermConnections.copyInto(arr);
		return arr;
	}

	/**
	 * There is no duplicate check, so adding the same terminal connection twice holds it twice.
	 * removeTC then removes only the first occurrence.
	 */
	public final void addTC(TerminalConnection tc) {
		iTermConnections.addElement(tc);
	}
	
	public final void removeTC(TerminalConnection tc) { 
	    iTermConnections.removeElement(tc); 
	}
}
