package com.galrara.javax.net.datagram;

import java.io.IOException;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.DatagramService;
import javax.net.datagram.DatagramServiceFactory;
import javax.net.datagram.MalformedAddressException;

/**
 * The abstract superclass of factories for WDP {@link
 * javax.net.datagram.DatagramService javax.net.datagram.DatagramService}s.
 */
abstract class WDPServiceFactory extends DatagramServiceFactory
{
    /**
     * Creates a new WDP service factory.
     */
    public WDPServiceFactory()
    {
    }

	/**
	 * {@inheritDoc}
	 *
	 * @returns <code>null</code> if aAddress is not a WDP address.
	 */
	public DatagramService open(Address aAddress)
		throws AddressNotSupportedException, IOException
	{
		// A null or non-WDP address yields null rather than an exception.
		WDPAddress address = checkedAddress(aAddress);
		if (address == null) {
			return null;
		} else {
			// The service is created with the given address, which sets its bearer.
			WDPService service = new WDPService(address);
			service.open();
			return service;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @returns <code>null</code> if aLocalAddress is not a WDP address.
	 */
	public DatagramService openServer(Address aLocalAddress)
		throws AddressNotSupportedException, IOException
	{
		WDPAddress address = checkedAddress(aLocalAddress);
		if (address == null)
		{
			return null;
		}
		else
		{
			WDPService service = new WDPService(address);
			// In server mode the same address also supplies the local port and bearer for the
			// native socket.
			service.openServer(address);
			return service;
		}
	}
 
    /**
     * {@inheritDoc}
     */
    public abstract Address parseAddress(String aUrlAddress) throws MalformedAddressException;
 
	/**
	 * Checks the given address is a {@link WDPAddress}, returning it as
	 * one, return <code>null</code> if address is <code>null</code> or if
	 * address is not a WDPAddress
	 */
	private WDPAddress checkedAddress(Address aAddress)
	{
		// Null and non-WDP addresses are treated the same way.
		if( aAddress == null || !(aAddress instanceof WDPAddress) )
		{
			return null;
		}
		else
		{
			return (WDPAddress)aAddress;
		}
	}    
    
}
