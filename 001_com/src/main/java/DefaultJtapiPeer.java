/*
 * Implements JtapiPeer by passing each call unchanged to an EpocJtapiPeer that this object
 * creates.
 */
import com.galrara.javax.telephony.EpocJtapiPeer;

import javax.telephony.JtapiPeer;
import javax.telephony.Provider;
import javax.telephony.ProviderUnavailableException;

public final class DefaultJtapiPeer implements JtapiPeer
{
    private final JtapiPeer iPeer = new EpocJtapiPeer();

    public String getName()
    {
        return iPeer.getName();
    }

    public String[] getServices()
    {
        return iPeer.getServices();
    }

    public Provider getProvider(String aService)
        throws ProviderUnavailableException
    {
        // Any ProviderUnavailableException comes from the delegate, unchanged.
        return iPeer.getProvider(aService);
    }
}
