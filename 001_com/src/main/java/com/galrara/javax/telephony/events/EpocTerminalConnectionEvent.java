/*
 * Terminal connection event whose source is the terminal connection. Like the connection event, it
 * overrides getCall, here walking two steps: from the terminal connection to its connection, then
 * to that connection's call.
 */
package com.galrara.javax.telephony.events;

import com.galrara.javax.telephony.EpocTerminalConnection;

import javax.telephony.Call;
import javax.telephony.MetaEvent;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalConnectionEvent;

public class EpocTerminalConnectionEvent extends EpocCallEvent implements TerminalConnectionEvent
{
    public EpocTerminalConnectionEvent(EpocTerminalConnection source, int id, int cause)
    {
        super(source, id, cause);
    }

    public EpocTerminalConnectionEvent(EpocTerminalConnection source, int id, int cause, MetaEvent metaEvent)
    {
        super(source, id, cause, metaEvent);
    }

    public TerminalConnection getTerminalConnection()
    {
        return (TerminalConnection)iSource;
    }

    public Call getCall()
    {
        // A null result from getConnection would throw NullPointerException here.
        return ((TerminalConnection)iSource).getConnection().getCall();
    }
}
