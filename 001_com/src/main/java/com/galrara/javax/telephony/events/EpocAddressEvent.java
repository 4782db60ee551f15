/*
 * Address event that stores its address as the event source through EpocEvent, with or without a
 * MetaEvent. getAddress returns that source by casting it back to Address.
 */
package com.galrara.javax.telephony.events;

import com.galrara.javax.telephony.EpocAddress;
import com.galrara.javax.telephony.EpocEvent;

import javax.telephony.Address;
import javax.telephony.AddressEvent;
import javax.telephony.MetaEvent;

public class EpocAddressEvent extends EpocEvent implements AddressEvent
{
    public EpocAddressEvent(EpocAddress address, int id, int cause)
    {
        super(address, id, cause);
    }

    public EpocAddressEvent(EpocAddress address, int id, int cause, MetaEvent metaEvent)
    {
        super(address, id, cause, metaEvent);
    }

    public Address getAddress()
    {
        return (Address)iSource;
    }
}
