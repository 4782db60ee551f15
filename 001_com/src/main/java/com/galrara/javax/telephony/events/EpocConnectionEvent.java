/*
 * Connection event that stores the connection as its source. It overrides getCall because the
 * inherited version would cast the connection to Call; this version asks the connection for its
 * call.
 */
package com.galrara.javax.telephony.events;

import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.ConnectionEvent;
import javax.telephony.MetaEvent;

public final class EpocConnectionEvent extends EpocCallEvent implements ConnectionEvent
{
    public EpocConnectionEvent(Connection source, int id, int cause)
    {
        super(source, id, cause);
    }

    public EpocConnectionEvent(Connection source, int id, int cause, MetaEvent metaEvent)
    {
        super(source, id, cause, metaEvent);
    }

    public Connection getConnection()
    {
        return (Connection)iSource;
    }

    public Call getCall()
    {
        return ((Connection)iSource).getCall();
    }
}
