package com.galrara.javax.net.datagram;

import javax.net.datagram.Address;
import javax.net.datagram.IntermittentNetworkException;

/**
 * A {@link javax.net.datagram.Address Address} subclass usable with all of
 * the WDP datagram classes.
 *
 */
public abstract class WDPAddress implements Address
{
	
	/**
	 * Makes an address of the same concrete kind. WDPService uses it to build remote and local
	 * addresses from the host and port values the native layer reports.
	 */
	public abstract WDPAddress newAddress(String host, int port);
	
	/**
	 * Gets the bearer.
	 */
	public abstract int getNativeBearer();

	/**
	 * Gets the address in the form passed to the native layer.
	 */
	public abstract byte[] getNativeAddress();
	
	/**
	 * Gets the port in the form passed to the native layer.
	 */
	public abstract int getNativePort();
	
	/**
	 * Gets the local host for this kind of address.
	 */
	public abstract String getLocalHost() throws IntermittentNetworkException;
}
