/*
 * Reports address capabilities: isObservable returns true in every case, whether the object was
 * built with an address or with none.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.EpocAddress;

import javax.telephony.capabilities.AddressCapabilities;

public class EpocAddressCapabilities implements AddressCapabilities
{
    private EpocAddress iAddress;

    public EpocAddressCapabilities()
    {
        iAddress = null;
    }

    public EpocAddressCapabilities(EpocAddress address)
    {
        iAddress = address;
    }

    public boolean isObservable()
    {
        return true;
    }
}
