package com.galrara.javax.net.datagram;

import java.io.IOException;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.DatagramService;
import javax.net.datagram.DatagramServiceFactory;
import javax.net.datagram.MalformedAddressException;

/**
 * Creates SMS services for SMSAddress destinations and parses "sms:" address strings.
 */
public final class SMSServiceFactory
	extends DatagramServiceFactory
{
	
	public SMSServiceFactory()
 	{
 	}
 	
 	/**
	 * Returns a connectionless packet writer for the address, or null
	 * if the address is not an SMSAddress.
	 */
	public DatagramService open(Address destination)
		throws AddressNotSupportedException, IOException
	{
		// Null for other address types lets another factory handle them.
		SMSAddress smsAddress = checkedAddress(destination);
		if (smsAddress == null)
			return null;
		SMSService service = new SMSService();
		// If opening the native session fails, the IOException propagates and no service is
		// returned.
		service.open();
		return service;
	}
	
	
	/**
	 * Server connections are not supported.  This method always throws 
	 * an AddressNotSupportedException (or returns null if the address
	 * is not an SMSAddress).
	 */
	public DatagramService openServer(Address local) 
			throws AddressNotSupportedException, IOException
	{
		SMSAddress smsAddress = checkedAddress(local);
		if (smsAddress == null)
			return null;
			
		// Only an SMS address reaches here, so SMS addresses always throw.
		throw new AddressNotSupportedException("SMSServiceFactory does not support server services");
	}

	
	public Address parseAddress(String addrString)
		throws MalformedAddressException
	{
		return SMSAddress.parseAddress(addrString);
	}
	
	private SMSAddress checkedAddress(Address addr)
	{
		if (addr == null || !(addr instanceof SMSAddress))
			return null;
		return (SMSAddress)addr;
	}

}
