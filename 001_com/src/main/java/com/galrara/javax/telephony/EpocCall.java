package com.galrara.javax.telephony;

import com.galrara.epoc.etel.EtelCall;
import com.galrara.epoc.etel.EtelCallListener;
import com.galrara.epoc.etel.EtelException;
import com.galrara.javax.telephony.capabilities.EpocCallCapabilities;
import com.galrara.javax.telephony.events.EpocCallEvent;
import com.galrara.javax.telephony.mobile.EpocGsmMobileProvider;
import com.galrara.javax.telephony.mobile.EpocGsmMobileTerminal;

import java.util.Vector;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.ConnectionListener;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PlatformException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnectionListener;
import javax.telephony.capabilities.CallCapabilities;

public class EpocCall implements Call
{
	/* Implementation objects */
	protected EtelCall iEtelCall;

	// Maps native call status changes onto the states of this call's connections
	private class etelCallListener implements EtelCallListener {
  		public void statusChange(EtelCall aEtelCall, int aNewCallStatus, int aCause) {
    			// These indexes rely on iConnections holding the toAddress connection first and
    			// the dialled-number connection second. With fewer entries, the dialling, connecting
    			// and connected branches throw ArrayIndexOutOfBoundsException; the idle branch checks
    			// first.
    			if(aNewCallStatus == EtelCall.STATUS_DIALLING) {
      				((EpocConnection)iConnections.elementAt(1)).setState(Connection.INPROGRESS);
    			} else if(aNewCallStatus == EtelCall.STATUS_CONNECTING) {
      				((EpocConnection)iConnections.elementAt(1)).setState(Connection.ALERTING);
    			} else if(aNewCallStatus == EtelCall.STATUS_CONNECTED) {
      				((EpocConnection)iConnections.elementAt(0)).setState(Connection.CONNECTED);
					((EpocConnection)iConnections.elementAt(1)).setState(Connection.CONNECTED);
    			} else if(aCause != 0) {
					// failed
      				((EpocConnection)iConnections.lastElement()).setState(Connection.FAILED);
    			} else if(aNewCallStatus == EtelCall.STATUS_IDLE) {
					// The local connection is disconnected only while the call is ACTIVE and still
					// holds it: disconnect() removes the connections before the call turns INVALID.
					if (iState == Call.ACTIVE && !iConnections.isEmpty()) {
      					((EpocConnection)iConnections.elementAt(0)).setState(Connection.DISCONNECTED);
					}
				}
  			}
	}  
	
	/* Event handling members */
	
	private int          						iState;
	/**
	 * Set once the native hangup succeeds, so hangup reaches native code at most once.
	 */
	private boolean      						iHungup;
	private Vector       						iConnections;
	private Vector	     						iListeners;      /* Combined Listener data member */
	private Vector       						iConnectionsListeners; /* ConnenctionListeners */
	private Vector       						iTerminalConnectionListeners; /* Terminal ConnenctionListeners */
	private EpocGsmMobileProvider				iProvider;       /* Provider isued to create Call */
	private etelCallListener iEtelCallListener;

	public EpocCall(EpocGsmMobileProvider provider) throws EtelException 
	{
		iHungup               = false;
		iConnections          = new Vector();
		iState                = Call.IDLE;
		iProvider             = provider;
		iEtelCallListener     = new etelCallListener();
		iListeners            = new Vector();
		iConnectionsListeners = new Vector();
		iTerminalConnectionListeners = new Vector();	    
	    
		// Uses the first voice line; an empty line array throws here.
		iEtelCall = iProvider.getVoiceLines()[0].newCall();
		iEtelCall.addCallListener(iEtelCallListener);
	}
	
	public EpocCall(EpocGsmMobileProvider provider, EtelCall etelCall)
	{
		iHungup               = false;
		iConnections          = new Vector();
		iState                = Call.IDLE;
		iProvider             = provider;
		iEtelCallListener     = new etelCallListener();
		
		iListeners            = new Vector();
		iConnectionsListeners = new Vector();
		iTerminalConnectionListeners = new Vector();	
	
		iEtelCall = etelCall;
		iEtelCall.addCallListener(iEtelCallListener);
	}

	/** connections
	  *	A snapshot of the current set of Connections of the Call at
	  * the time the method getConnections is called. If the Call is not
	  * active or has no Connections, this method will return null.
	  */
	public Connection[] getConnections() 
	{
		Connection[] connectionList = null;
		if(iState == Call.ACTIVE)
		{
			int count = iConnections.size();
			if (count > 0)
			{
				connectionList = new Connection[count];
				iConnections.copyInto(connectionList);
			}
		}
		return connectionList;
	}

	/** provider
	  * The Provider from which the Call was created.
	  */
	public Provider getProvider() {return iProvider;}

	/** state
	  * The current state of the Call.
	  */	
	public int getState() {return iState;}

	public void setState(int state) 
	{
		setState(state, 0);
	}

	// Change the state and notify the call listeners
	public void setState(int state, int cause)
	{	
		// Check if state has changed
		int oldState;
		// Reading and replacing the state under one lock means only one of two concurrent callers
		// setting the same state sees a change and notifies. Notifications run outside the lock.
		synchronized (this) {
			oldState = iState;
			iState = state;
		}
		// Setting the current state again sends no events.
		if (oldState == state) return;
	
		// Do notifications
		if(state == Call.ACTIVE)	{
			EpocCallEvent event = new EpocCallEvent(this, 101, 100);
			CallListener[] listeners = getCallListeners();
			if (listeners != null){
				for (int i = 0; i < listeners.length; i++) {
		  			listeners[i].callActive(event);
				}
			}
	    } else if(state == Call.INVALID)	{
			// The call is removed from the provider and the native call closed before listeners
			// hear of it, so listeners see an already closed call.
			iProvider.removeCall(this);
			iEtelCall.close();
			CallListener[] listeners = getCallListeners();
			if (listeners != null){
		  		EpocCallEvent event = new EpocCallEvent(this, 102, 100);
		  		for (int i = 0; i < listeners.length; i++){
					listeners[i].callInvalid(event);
					// Each listener is removed right after callInvalid, so it also receives
					// callEventTransmissionEnded and hears nothing more.
					removeCallListener(listeners[i]);
		  		}
			}
		}
	}		      

	/** 	connect
	  *	 Connect an Address to a Call. Creates a Connection between the
	  * Call and <code>toAddress</code> and a Connection to the dialled
	  * destination, then dials the destination.
	  * <code>fromTerminal</code> must be one of the Terminals of
	  * <code>toAddress</code>, and <code>toAddress</code> one of the
	  * Addresses of <code>fromTerminal</code>.
	  * @param fromTerminal The Terminal at which this address connection is
	  *         to be initiated; MUST NOT be null.
	  * @param toAddress    The Address that is to be connected to the Call;
	  *         MUST NOT be null.
	  * @param destAddress  The destination address to be dialled (for 
	  *         outgoing calls.
	  * @return An array of the Connections of the Call.
	  * @exception ResourceUnavailableException Cannot allocate other needed resources.
	  * @exception InvalidPartyException Bad fromTerminal or toAddress.
	  * @exception PrivilegeViolationException Insufficient permissions.
	  * @exception InvalidArgumentException Invalid arguments.
	  * @exception InvalidStateException Provider is not in service or Call is not IDLE.
	  * @exception MethodNotSupportedException When a Call link is not
	  *     supported between the Address pair.
	  */
	public Connection[] connect(Terminal fromTerminal, Address toAddress,
										String destAddress) throws ResourceUnavailableException, 
										PrivilegeViolationException, InvalidPartyException, InvalidArgumentException, InvalidStateException, 
										MethodNotSupportedException
    {
		// A null destAddress throws NullPointerException; an empty one is rejected.
		if (destAddress.length() == 0)
	  		throw new InvalidArgumentException();

	  	if (getProvider().getState() != Provider.IN_SERVICE)
	  		throw new InvalidStateException(getProvider(), InvalidStateException.PROVIDER_OBJECT, 
	                                             getProvider().getState());

	  	// Only an IDLE call may connect.
	  	if (getState() != Call.IDLE)
	  		throw new InvalidStateException(this, InvalidStateException.CALL_OBJECT, iState);

	  	EpocAddress destAddr =  new EpocAddress(iProvider, destAddress);
 
		Address[] terminalAddresses = null;
	  	Terminal[] addressTerminals = null;
	  	boolean fromAddrExists = false;
	  	boolean toTermExists = false;
	  	terminalAddresses = fromTerminal.getAddresses();
	  	addressTerminals = toAddress.getTerminals();
	  	
	  	// A null terminal list is treated as empty, so the membership check below then fails with
	  	// InvalidArgumentException.
	  	if (addressTerminals == null)
	  		addressTerminals = new Terminal[0];

	  	for (int i=0;i<terminalAddresses.length;i++){ 
		// Both membership checks compare by identity, not equals.
		if (terminalAddresses[i] == toAddress) {
				fromAddrExists = true;
		}
	  	}
	  	for (int i=0; i<addressTerminals.length; i++) {
			if (addressTerminals[i] == fromTerminal){
				toTermExists = true;
			}
	  	}

	  	if (!fromAddrExists || !toTermExists)
	  		throw new InvalidArgumentException();

		// Set new state
	  	setState(Call.ACTIVE);

		// create destination connection
		EpocConnection destEpocCon = new EpocConnection(iProvider, (EpocAddress)toAddress, this);
		// create destination terminal connection, with EpocGsmMobileTerminal to get call methods
		new EpocTerminalConnection(iProvider, destEpocCon, (EpocGsmMobileTerminal)fromTerminal);

      	// create originating connection
		EpocConnection sourceConnection = new EpocConnection(iProvider, destAddr, this);

		// Create a temp terminal for the originating terminal connection
		EpocGsmMobileTerminal tempTerminal = new EpocGsmMobileTerminal(destAddr, iProvider);
		// Gives the dialled address a terminal of its own, which the originating terminal
		// connection needs.
		destAddr.addTerminal(tempTerminal);
		new EpocTerminalConnection(iProvider, sourceConnection, tempTerminal);

		// dial
	  	try {
			// Dialling happens only after both connections exist, so status callbacks that index
			// iConnections can find them.
			iEtelCall.dial(destAddress);
		}
		catch (Exception excep) {
			// Any dial failure marks the dialled connection FAILED. Only
			// ResourceUnavailableException of type 6 or 7 is rethrown. Other failures are
			// swallowed, and connect still returns the connections.
			sourceConnection.setState(Connection.FAILED);
			if (excep instanceof ResourceUnavailableException) {
				ResourceUnavailableException resExcep = (ResourceUnavailableException) excep;
				if (resExcep.getType() == 6) {
					throw new ResourceUnavailableException(6);
				} else if (resExcep.getType() == 7) {
					throw new ResourceUnavailableException(7);
				}
			}
		}

		// Returns every connection of the call, not just the two created here.
		EpocConnection[] retConnections = new EpocConnection[iConnections.size()];
		iConnections.copyInto(retConnections);
		return retConnections;
    }  

	/**
	  * Adds a call listener. If the call is already ACTIVE or INVALID the
	  * listener is sent the matching event at once.
	  * @param newListener the listener to add
	  */
	public void addCallListener(CallListener newListener) 
	throws ResourceUnavailableException, MethodNotSupportedException 
	{
		synchronized (iListeners) {
			// no duplicates please...
			if (iListeners.contains(newListener))
				return;

			// The catch-up event below is sent outside the lock and only for a newly added
			// listener. An IDLE call sends nothing.
			iListeners.addElement(newListener);
		}
		
		// If the call already is ACTIVE or INVALID the CallEvent should be sent instantly
		switch (iState) {
		case Call.ACTIVE:
			newListener.callActive(new EpocCallEvent(this, 101,
			                                      110));
			break;
		case Call.INVALID:
			newListener.callInvalid(new EpocCallEvent(this, 102,
		                                           110));
			break;
		}
	}

	
	/**
	* Adds each of the given listeners that is not already listening, without
	* sending any events.
	* @param listeners the listeners to add, may be null
	*/
	void addCallListeners(CallListener[] listeners) {
		if (listeners != null){
			synchronized(iListeners){ 
				// Walks the array backwards, so new listeners are appended in reverse order, and
				// no events are sent.
				for (int i=listeners.length - 1; i>=0; --i) {
		  			CallListener listener = listeners[i];
		  			if (!iListeners.contains(listener)) {
						iListeners.addElement(listener);
		  			}
				}
				return;
			}
		}
	}

	/**
	  * @return the current CallListeners, or null if there are none
	  */
	public CallListener[] getCallListeners() {
		synchronized(iListeners) {
			int count = iListeners.size();
			if (count != 0) {
				CallListener[] list = new CallListener[count];
				iListeners.copyInto(list);
				return list;
			}
			else
				return null;
		}		
	}

	/**
	*  This method will remove the given listener from the current
	*  list of listeners and notify it that event transmission has ended.
	*  @param listener the listener to remove.
	*/
	public void removeCallListener(CallListener listener) {
		// Only a listener that was present is sent callEventTransmissionEnded.
		if (iListeners.removeElement(listener)) {
			listener.callEventTransmissionEnded(new EpocCallEvent(
                                this, 103,
                                100));
		}
		
	}

	/**
	 * This method will always throw a MethodNotSupportedException
	 * because the CallObserver interface is not implemented.
	* @param observer the remote Observer to add.
	*/
	public void addObserver(CallObserver observer) 
			throws MethodNotSupportedException 
	{
		throw new MethodNotSupportedException();
	}
	
	/**
	  * This method will always return null.
	  */
	public CallObserver[] getObservers() 
	{
		return null;
	}
	
	/**
	* This method does not do anything.
 	* @param observer the Observer to remove.
	*/
	public void removeObserver(CallObserver observer) {}

	/**   
	  * @param listener the ConnectionListener to add
	  */
	public void addConnectionListener(ConnectionListener listener) {
		synchronized (iConnectionsListeners) {
			if (!iConnectionsListeners.contains(listener)) {
				iConnectionsListeners.addElement(listener);
			}
		}
	} 

	public ConnectionListener[] getConnectionListeners() {
		synchronized(iConnectionsListeners) {
			// Unlike getCallListeners, this returns an empty array rather than null when there are
			// no listeners.
			ConnectionListener list[] = new ConnectionListener[iConnectionsListeners.size()];
			iConnectionsListeners.copyInto(list);
			return list;
		}
	}
	
	
	/**
	  *	This method will remove the input listener from the
	  * list of connection listeners.
	  * @param listener the listener to remove.
	  */
	public void removeConnectionListener(ConnectionListener listener) {
		iConnectionsListeners.removeElement(listener);
	}

	public TerminalConnectionListener[] getTerminalConnectionListeners() {
		synchronized(iTerminalConnectionListeners) {
			// Returns an empty array rather than null when there are no listeners.
			TerminalConnectionListener list[] =
				new TerminalConnectionListener[iTerminalConnectionListeners.size()];

			iTerminalConnectionListeners.copyInto(list);
			return list;
		}
	}
	
	/**
	  * @param listener the TerminalConnectionListener to add
	  */
	public void addTerminalConnectionListener(TerminalConnectionListener listener) {
		synchronized (iTerminalConnectionListeners) {
			if (!iTerminalConnectionListeners.contains(listener)) {
				iTerminalConnectionListeners.addElement(listener);
			}
		}
	}

	/**
	  * @param listener the TerminalConnectionListener to remove
	  */
	public void removeTerminalConnectionListener(TerminalConnectionListener listener) {
		iTerminalConnectionListeners.removeElement(listener);
	}
	
	/* Capabilities accessors */
	public CallCapabilities getCapabilities(Terminal terminal, Address address) throws InvalidArgumentException
	{
		try
		{
	  		// A ClassCastException raised while building the capabilities is reported as the
	  		// InvalidArgumentException this method declares.
	  		return new EpocCallCapabilities(this, terminal, address);
		}
		catch (ClassCastException exception)
		{
			throw new InvalidArgumentException(exception.toString());
		}
	}
	
	/**
	  * Always returns null.
	  * @param terminal
	  * @param address
	  */
	public CallCapabilities getCallCapabilities(Terminal terminal, Address address)
			throws InvalidArgumentException, PlatformException {
		return null;
	}

	
	/* These methods are for use from EpocConnection etc. to keep connection lists up to date */
	final void addConnection(EpocConnection connection)
	{
		iConnections.addElement(connection); 
	}
	final void removeConnection(EpocConnection connection)
	{ 
		iConnections.removeElement(connection); 
	}


	synchronized void hangup() throws EtelException
	{
		// Repeated hangups do nothing. The flag is set only after the native hangup returns, so a
		// hangup that throws can be retried.
		if(!iHungup)
		{
			iEtelCall.hangup();
			iHungup = true; 
		}
	}

}
