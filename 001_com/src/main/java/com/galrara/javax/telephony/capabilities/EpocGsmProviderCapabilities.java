/*
 * Reports whether a GSM provider can be observed: always when no provider was given, otherwise
 * only until the provider reaches SHUTDOWN.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.mobile.EpocGsmMobileProvider;

import javax.telephony.Provider;
import javax.telephony.capabilities.ProviderCapabilities;

public class EpocGsmProviderCapabilities implements ProviderCapabilities
{
    private EpocGsmMobileProvider iProvider;

    public EpocGsmProviderCapabilities()
    {
        iProvider = null;
    }

    public EpocGsmProviderCapabilities(EpocGsmMobileProvider provider)
    {
        iProvider = provider;
    }

    public boolean isObservable()
    {
        // True if not shutdown
        if(iProvider == null)
            return true;
        else if(iProvider.getState() == Provider.SHUTDOWN)
            return false;
        else
            return true;
    } 
}
