/*
 * Presents one EtelGsmNetworkInfo record as a JTAPI MobileNetwork. Every method reads the stored
 * record afresh on each call. Each of the available, current and restricted flags comes from
 * comparing the record's status with a constant.
 */
package com.galrara.javax.telephony.mobile;

import com.galrara.epoc.etel.EtelGsmNetworkInfo;

import javax.telephony.mobile.MobileNetwork;

public class EpocGsmMobileNetwork
	implements MobileNetwork
{
	private EtelGsmNetworkInfo iNetworkInfo;
	private EpocGsmMobileProvider myProvider;

	public EpocGsmMobileNetwork(EpocGsmMobileProvider prov, EtelGsmNetworkInfo netInfo)
	{
		iNetworkInfo = netInfo;
		myProvider = prov;
	}

	public String getCode()
	{
		return iNetworkInfo.code;
	}

	public String[] getNames()
	{
		// Index 0 holds the short name and index 1 the long name; a new array is built on every
		// call.
		String[] names = new String[2];
		names[0] = iNetworkInfo.shortName;
		names[1] = iNetworkInfo.longName;

		return names;
	}

	public boolean isAvailable()
	{
		// Status 1 or 2 (the current network) counts as available
		if (iNetworkInfo.status == EtelGsmNetworkInfo.NET_AVAILABLE || 
		    iNetworkInfo.status == EtelGsmNetworkInfo.NET_CURRENT)
			return true;
		else
			return false;
	}

	public boolean isCurrent()
	{
		// A current network counts both as current here and as available in isAvailable.
		if (iNetworkInfo.status == EtelGsmNetworkInfo.NET_CURRENT)
			return true;
		else
			return false;
	}

	public boolean isRestricted()
	{
		if (iNetworkInfo.status == EtelGsmNetworkInfo.NET_FORBIDDEN)
			return true;
		else
			return false;
	}
}
