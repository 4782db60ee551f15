/*
 * Answers call capability queries for a call, optionally tied to a terminal and an address. Built
 * with no call, it reports the static capabilities, so both queries return true. Built with a
 * call, the answers follow the live states of the call and its provider.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.EpocAddress;
import com.galrara.javax.telephony.EpocCall;
import com.galrara.javax.telephony.mobile.EpocGsmMobileTerminal;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Provider;
import javax.telephony.Terminal;
import javax.telephony.capabilities.CallCapabilities;

public class EpocCallCapabilities implements CallCapabilities
{
    private EpocCall iCall;
    private EpocGsmMobileTerminal iTerminal;
    private EpocAddress iAddress;
    
    public EpocCallCapabilities()
    {
        iCall = null;
        iTerminal = null;
        iAddress = null;
    }

    /**
     * Each argument is cast to its Epoc type, so another implementation fails here with
     * ClassCastException.
     */
    public EpocCallCapabilities(Call call, Terminal terminal, Address address)
    {
        iCall = (EpocCall)call;
        iTerminal = (EpocGsmMobileTerminal)terminal;
        iAddress = (EpocAddress)address;
    }
    
    public boolean canConnect()
    {
        // Connecting needs an IDLE call on an IN_SERVICE provider; a present call in any other
        // state gives false.
        if(iCall != null && iCall.getState() == Call.IDLE && 
           iCall.getProvider().getState() == Provider.IN_SERVICE)
        {    
            boolean terminalFound = false;
            // Membership is checked both ways by identity (==), not equals. The terminal must be
            // among the address's terminals, and the address must be among the terminal's
            // addresses. iAddress must be non-null once a call is given.
            Terminal[] terminals = iAddress.getTerminals();
            for(int i = terminals.length - 1; i >= 0; i--)
            {
                if(terminals[i] == iTerminal)
                {
                    terminalFound = true;
                    break;
                }   
            }
            if(terminalFound == false)
                return false;
            else
            {
                boolean addressFound = false;
                Address[] addresses = iTerminal.getAddresses();
                for(int i = addresses.length - 1; i >= 0; i--)
                {
                    if(addresses[i] == iAddress)
                    {
                        addressFound = true;
                        break;
                    }
                }
                return addressFound;
            }
        }
        else if(iCall != null)
        {
            return false;
        }
        else
        {
            // No call given: report the static capability
            return true;
        }
    }

    public boolean isObservable()
    {
        // True unless the call has become INVALID.
        if(iCall == null || iCall.getState() != Call.INVALID)
            return true;
        else
            return false;
    }
}
