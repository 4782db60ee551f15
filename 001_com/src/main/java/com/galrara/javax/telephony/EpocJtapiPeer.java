package com.galrara.javax.telephony;

import com.galrara.javax.telephony.mobile.EpocGsmMobileProvider;

/**
 * Peer for the Epoc Jtapi implementation.
 *
 */

public class EpocJtapiPeer implements javax.telephony.JtapiPeer
{
	public EpocJtapiPeer()
	{
		super();
	}

	/**
	 * Get the name of this implementation
	 * @return The fully-qualified name of this peer class
	 */
	public String getName()
	{
		return(this.getClass().getName());
	}

	/**
	 * Get a list of the services (Gateways) provided by this implementation
	 * @return A list of strings indicating the Provider Gateway names
	 */
	public String[] getServices()
	{
		// This one name is the only non-null name getProvider accepts.
		String[] names = new String[1];
		names[0] = "EpocGsmMobileProvider";
		return(names);
	}

	/**
	 * Get a specified Provider
	 * @param name The name of the Gateway
	 * @return An instance of the Provider requested.
	 */
	public javax.telephony.Provider getProvider(String name)
		throws javax.telephony.ProviderUnavailableException
	{
		javax.telephony.Provider provider=null;
		
		// A null name selects the default provider. Any other unknown name leaves provider null
		// and ends in the exception below.
		if (name==null)
		{
			try
			{
				// Each call builds a new provider.
				provider = new EpocGsmMobileProvider();
			}				
			catch(javax.telephony.ProviderUnavailableException ex)
			{
				// A new exception with a fixed message replaces the one the provider threw.
				throw(new javax.telephony.ProviderUnavailableException("Provider not available"));
			}
		}
		else
		{
			if(name.equals("EpocGsmMobileProvider"))
			{
				try
				{
					provider = new EpocGsmMobileProvider();
				}				
				catch(javax.telephony.ProviderUnavailableException ex)
				{
					throw(new javax.telephony.ProviderUnavailableException("Provider not available"));
				}
			}
		}

		if(provider==null)
			throw(new javax.telephony.ProviderUnavailableException("Provider not available."));
		
		return(provider);	
	}	
}
