/*
 * Reports terminal capabilities; isObservable returns true unconditionally, so the terminal passed
 * to the second constructor does not change the answer.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.mobile.EpocGsmMobileTerminal;

import javax.telephony.capabilities.TerminalCapabilities;

public class EpocTerminalCapabilities implements TerminalCapabilities
{
    private EpocGsmMobileTerminal iTerminal;

    public EpocTerminalCapabilities()
    {
        iTerminal = null;
    }

    public EpocTerminalCapabilities(EpocGsmMobileTerminal terminal)
    {
        iTerminal = terminal;
    }
    
    public boolean isObservable()
    {
        return true;
    }
}
