/*
 * Decides whether a call can be answered at a terminal. Without a terminal connection it reports
 * the static capability, true; otherwise it consults the live states of the provider and the
 * terminal connection.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.EpocTerminalConnection;

import javax.telephony.Provider;
import javax.telephony.TerminalConnection;
import javax.telephony.capabilities.TerminalConnectionCapabilities;

public class EpocTerminalConnectionCapabilities implements TerminalConnectionCapabilities
{
    private EpocTerminalConnection iTerminalConn;

    public EpocTerminalConnectionCapabilities()
    {
        iTerminalConn = null;
    }

    public EpocTerminalConnectionCapabilities(TerminalConnection terminalConn)
    {
        // A non-Epoc terminal connection fails this cast.
        iTerminalConn = (EpocTerminalConnection)terminalConn;
    }

    public boolean canAnswer()
    {
        if(iTerminalConn == null)
        {
            return true;
        }
        else
        {
            Provider provider = iTerminalConn.getTerminal().getProvider();
            int providerState = provider.getState();
            int terminalConnState = iTerminalConn.getState();
            // The provider is reached through the terminal. For example, a RINGING terminal
            // connection on an OUT_OF_SERVICE provider still gives false.
            if(providerState == Provider.IN_SERVICE && terminalConnState == TerminalConnection.RINGING)
                return true;
            else
                return false;
        }
    }
}
