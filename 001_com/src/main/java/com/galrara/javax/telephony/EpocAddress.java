package com.galrara.javax.telephony;

import com.galrara.javax.telephony.capabilities.EpocAddressCapabilities;
import com.galrara.javax.telephony.events.EpocAddressEvent;
import com.galrara.javax.telephony.mobile.EpocGsmMobileProvider;
import com.galrara.javax.telephony.mobile.EpocGsmMobileTerminal;

import java.util.Vector;

import javax.telephony.Address;
import javax.telephony.AddressListener;
import javax.telephony.AddressObserver;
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
import javax.telephony.capabilities.AddressCapabilities;

/** Class EpocAddress
 */

public class EpocAddress implements Address 
{
	protected EpocGsmMobileProvider iProvider;
	private Vector iAddressListeners = new Vector();
	private Vector iCallListeners = new Vector();
	
	protected Vector iConnections = new Vector();
	protected Vector iTerminals = new Vector(); // Terminals associated with this addr
	
	/**
	 * The name is empty unless a constructor supplies one.
	 */
	private String iName = new String("");
	
	/** Constructor
	  */
	public EpocAddress(EpocGsmMobileProvider provider)
	{
		iProvider = provider;
	}

	public EpocAddress(EpocGsmMobileProvider provider, String name)
	{
		iProvider = provider;
		iName = name;
	}

	public EpocAddress(EpocGsmMobileProvider provider, String name, EpocGsmMobileTerminal[] terminals)
	{
		this(provider,name);
		// Terminals go through addTerminals, so duplicates in the array are dropped.
		addTerminals(terminals);
	}
	
	/** name
	  *	A String uniquely describing the Address.
	  */
	public String getName() { return iName; }

	/** provider
	  * The Provider with which Address is associated.
	  */
	public Provider getProvider() { return iProvider; }	

	/** getTerminals
	  * The Terminals that can access the Address. A Terminal must
	  * have access to an Address to place a new call or join a call 
	  * to the Address. This method will return null
	  * if no terminals are associated with the address.
	  */
	public Terminal[] getTerminals()
	{
		int count = iTerminals.size();
		if (count > 0)
		{
			Terminal[] terminalList = new Terminal[count];
			// A copy is returned, so changing the array does not alter this address's terminals.
			iTerminals.copyInto(terminalList);
			return terminalList;
		}
		// Returns null rather than a zero-length array when there are no terminals.
		return null;
	}

	/** getConnections
	  * The Connections at the Address. This method will return null
	  * if no connections are associated with the address.
	  */
	public Connection[] getConnections()
	{
		int count = iConnections.size();
		if (count > 0)
		{
			Connection[] connList = new Connection[count];
			iConnections.copyInto(connList);
			return connList;
		}
		// Returns null rather than a zero-length array when there are no connections.
		return null;
	}

	/* These methods are for use from EpocConnection/Call etc. to keep connection lists up to date */
	final void addConnection(EpocConnection connection) 
	{
		iConnections.addElement(connection); 
	}
	final void removeConnection(EpocConnection connection) 
	{ 
		iConnections.removeElement(connection); 
	}

	/* Notification */

	/**
	* Adds the listener to the Address.
	* Calling it again has no effect.
	* @exception  ResourceUnavailableException when the Address is in use by a
	* higher priority application and an address event cannot be fired.
 	* @exception  MethodNotSupportedException when this feature is not supported
	* on this Address.
	*/
	public void addAddressListener(AddressListener listener) throws ResourceUnavailableException,
     MethodNotSupportedException 
	{
		synchronized(iAddressListeners) {
			// contains compares with equals, so a listener equal to one already held is not added.
			if (!iAddressListeners.contains(listener))
				iAddressListeners.addElement(listener);
		}
	}

	/**
	* This method is always disallowed.
	* Throws MethodNotSupportedException.
	* @exception  MethodNotSupportedException always thrown since listening to a peer
	* is not supported.
	*/
	public void addObserver(AddressObserver remote) 
			throws MethodNotSupportedException 
	{
		throw new MethodNotSupportedException();
	}
	
	/**
	* Returns all listeners to the address. If there are no
	* listeners, null is returned.
	* @return the current AddressListeners for this address.
	*/
	public AddressListener[] getAddressListeners() 
	{
		synchronized(iAddressListeners) {
			int count = iAddressListeners.size();
			if (count != 0) {
				AddressListener[] list = new AddressListener[count];
				iAddressListeners.copyInto(list);
				return list;
			}
			else
				return null;
		}
	}
	
	/**
	* This method always returns null because this method cannot be
	* used to listen to peer applications.
	* @return Always null.
	*/
	public AddressObserver[] getObservers() 
	{
		return null;
	}
	
	/**
	* Removes a previously added listener from the Address.
	* A removed listener is notified by AddressListener.addressListenerEnded.
	* If the listener is not associated with the Address, this has no effect.
	* @param listener the listener to remove
	*/
	public void removeAddressListener(AddressListener listener) 
	{
		// The ended event is sent only if the listener was present, so removing an unknown
		// listener notifies nothing.
		if (iAddressListeners.removeElement(listener))
			listener.addressListenerEnded(new EpocAddressEvent(this,
			                                                100,
			                                                100));
	}
	
	/**
	* Has no effect because observers are unsupported.
	* @param observer the observer to remove.
	*/
	public void removeObserver(AddressObserver observer) { }

	/* Call Listeners at the address level */
	/**
	 * Add a call listener to this Address. If the same listener is already
	 * listening to the Address, then this method has no effect.
	 * @param  listener the listener that is to be notified of CallEvents
	 * @exception   ResourceUnavailableException   thrown when the Address fails to
	 *                       add the CallListener
	 * @exception   MethodNotSupportedException  thrown if the method is not
	 *                       supported.
	 */

	public void addCallListener(CallListener listener) throws ResourceUnavailableException, MethodNotSupportedException {
		synchronized(iCallListeners){
			if(iCallListeners.contains(listener)){
				return;
			}
		
			// Calls of the connections present now also get the listener. Connections added later
			// do not get it from here.
			iCallListeners.addElement(listener);
			
			// pass this on down to the calls of all connections at this address
			int size = iConnections.size();
			int i;
			// Runs under the listener lock, so listeners cannot change while existing calls are
			// being updated.
			for(i = 0; i < size; i++){
	  			Call call = ((EpocConnection)iConnections.elementAt(i)).getCall();
	  			call.addCallListener(listener);
			}
		}
 	}

	/**
	* This method is always disallowed.
	* Throws MethodNotSupportedException.
	*/
	public void addCallObserver(CallObserver observer) throws MethodNotSupportedException 
	{
		throw new MethodNotSupportedException();
	}

	/**
	* Returns all call listeners to the address. If there are no
	* listeners, null is returned.
	* @return the current CallListeners for this address.
	*/
	public CallListener[] getCallListeners() 
	{
		synchronized(iCallListeners) {
			int count = iCallListeners.size();
			if (count != 0) {
				CallListener[] list = new CallListener[count];
				iCallListeners.copyInto(list);
				return list;
			}
			else
				return null;
		}		
	}
	
	/**
	* This method always returns null because this method cannot be
	* used to listen to peer applications.
	* @return Always null.
	*/
	public CallObserver[] getCallObservers() 
	{
		return null;
	}
	
	/**
	* Removes a previously added call listener from the Address.
	* If the listener is not associated with the Address, this has no effect.
	* @param listener the listener to remove
	*/

	public void removeCallListener(CallListener listener) {
		// Removal is not passed on to the calls of existing connections, unlike addCallListener.
		iCallListeners.removeElement(listener);	
	}
	
	/**
	* Has no effect because observers are unsupported.
	* @param observer the observer to remove.
	*/
	public void removeCallObserver(CallObserver observer) { }

	/**
	 * The Capabilities for the Address.
	 * @return capabilities of this Address.
	 */
	public  AddressCapabilities getCapabilities() 
	{
		// A new capabilities object is built on every call.
		return new EpocAddressCapabilities(this);
	}

	/**
	 * Always returns null.
	 * @param   terminal
	 *          determines the present context of the call.
	 * @return null.
	 */
	public AddressCapabilities getAddressCapabilities(Terminal terminal) 
	 throws InvalidArgumentException, PlatformException 
	{
		return null;
	}
	
	/** Add a group of Terminals to this Address
	  *	@param terminals The fixed array of Terminals to be added to this Address.
	  */
	public void addTerminals(EpocGsmMobileTerminal[] terminals)
	{
		// A null array throws NullPointerException here.
		int size = terminals.length;
		// Reserves room for the case where none of the terminals is a duplicate.
		iTerminals.ensureCapacity( iTerminals.size() + size );
		for (int i = 0; i < size; ++i)
		{
			// no duplicates please...
			if (!iTerminals.contains(terminals[i]))
				iTerminals.addElement(terminals[i]);
		}
	}

	public void addTerminal(EpocGsmMobileTerminal terminal)
	{
		// contains compares with equals, so an equal terminal is not added twice.
		if (!iTerminals.contains(terminal))
			iTerminals.addElement(terminal);
	}
}
