/*
 * Terminal event that stores the terminal as the event source through EpocEvent, with or without a
 * MetaEvent, and returns it from getTerminal by casting the source back.
 */
package com.galrara.javax.telephony.events;

import com.galrara.javax.telephony.EpocEvent;

import javax.telephony.MetaEvent;
import javax.telephony.Terminal;
import javax.telephony.TerminalEvent;

public class EpocTerminalEvent extends EpocEvent implements TerminalEvent
{
    public EpocTerminalEvent(Terminal term, int id, int cause)
    {
        super(term, id, cause);
    }

    public EpocTerminalEvent(Terminal term, int id, int cause, MetaEvent metaEvent)
    {
        super(term, id, cause, metaEvent);
    }

    public Terminal getTerminal()
    {
        return (Terminal)iSource;
    }
}
