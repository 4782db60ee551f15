/*
 * Call event whose source may be any object. getCall casts that source to Call, so the subclasses
 * whose source is a connection override getCall to reach the call indirectly.
 */
package com.galrara.javax.telephony.events;

import com.galrara.javax.telephony.EpocEvent;

import javax.telephony.Call;
import javax.telephony.CallEvent;
import javax.telephony.MetaEvent;

public class EpocCallEvent extends EpocEvent implements CallEvent
{
    public EpocCallEvent(Object source, int id, int cause)
    {
        super(source, id, cause);
    }

    public EpocCallEvent(Object source, int id, int cause, MetaEvent metaEvent)
    {
        super(source, id, cause, metaEvent);
    }

    public Call getCall()
    {
        return (Call)iSource;
    }
}
