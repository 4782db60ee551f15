/*
 * Parses wdpsms URLs; opening is inherited from WDPServiceFactory, which builds a WDPService.
 */
package com.galrara.javax.net.datagram;

import javax.net.datagram.Address;
import javax.net.datagram.MalformedAddressException;

 /**
 * A factory for WDP/SMS {@link javax.net.datagram.DatagramService
 * DatagramService}s.
 */
public final class WDPSMSServiceFactory extends WDPServiceFactory
{
  
    /**
     * {@inheritDoc}
     */
    public Address parseAddress(String aUrlAddress) throws MalformedAddressException
    {
        // Null without a case-insensitive "wdpsms:" prefix; a bad port or an extra token throws.
        return WDPSMSAddress.parseAddress(aUrlAddress);
    }
 
}
