/*
 * Parses wdpip URLs; opening is inherited from WDPServiceFactory, which builds a WDPService.
 */
package com.galrara.javax.net.datagram;

import javax.net.datagram.Address;
import javax.net.datagram.MalformedAddressException;

/**
 * A factory for WDPIP {@link javax.net.datagram.DatagramService
 * DatagramService}s.
 */
public final class WDPIPServiceFactory extends WDPServiceFactory
{
    /**
     * {@inheritDoc}
     */
    public Address parseAddress(String aUrlAddress) throws MalformedAddressException
    {
        // Null without a case-insensitive "wdpip:" prefix; a bad port or an extra token throws.
        return WDPIPAddress.parseAddress(aUrlAddress);
    }
}
