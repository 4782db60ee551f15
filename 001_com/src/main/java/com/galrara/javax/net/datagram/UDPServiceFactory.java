package com.galrara.javax.net.datagram;

import java.io.IOException;
import java.net.BindException;

import javax.net.datagram.Address;
import javax.net.datagram.DatagramService;
import javax.net.datagram.DatagramServiceFactory;
import javax.net.datagram.MalformedAddressException;

/**
 * A factory for UDP implementations of the
 * {@link javax.net.datagram.DatagramService
 * javax.net.datagram.DatagramService} interface.
 */
public final class UDPServiceFactory extends DatagramServiceFactory
{
    
    /**
     * {@inheritDoc}
     *
     * @returns <code>null</code> if aAddress is not a UDP address.
     *
     * @throws IOException as DatagramServiceFactory.open
     */
    public DatagramService open(Address aAddress) throws IOException
    {
        // A null or non-UDP address yields null rather than an exception.
        UDPAddress address = checkedAddress(aAddress);
        if (address == null)
        {
        	return null;
        }
        else
        {
        	// The address only selects this factory. The client service is not given it and gets
        	// its own local address when opened.
        	UDPService service = new UDPService();
        	service.open();
        	return service;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @returns <code>null</code> if aLocalAddress is not a UDP address.
     *
     * @throws BindException as javax.net.DatagramServiceFactory.openServer
     */
    public DatagramService openServer(Address aLocalAddress) throws BindException, IOException
    {
        UDPAddress address = checkedAddress(aLocalAddress);
        if (address == null)
        {
        	return null;
        }
        else
        {
    		// In server mode the given address is the local address the socket binds to.
    		UDPService service = new UDPService(address);
    		service.openServer();
    		return service;
        }
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Note that the String is actually parsed by a {@link UDPAddress}.
     */
  
    public Address parseAddress(String aUrlAddress) throws MalformedAddressException
    {
        return UDPAddress.parseAddress(aUrlAddress);
    }
    
  




    // Check the given address is a UDPAddress, returning it as one
    // Returns null if address is null or if address is not a UDPAddress
    private UDPAddress checkedAddress(Address aAddress)
    {
        // Null and non-UDP addresses are treated the same way.
        if( aAddress == null || !(aAddress instanceof UDPAddress) )
        {
        	return null;
        }
        else
        {
        	return (UDPAddress)aAddress;
        }
    }

}
