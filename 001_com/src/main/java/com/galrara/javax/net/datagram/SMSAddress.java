package com.galrara.javax.net.datagram;

import java.util.StringTokenizer;

import javax.net.datagram.Address;
import javax.net.datagram.MalformedAddressException;

/**
 * An address that specifies a destination for an SMS packet.
 * The address is a URL that specifies an SMSC out-of-band port.  
 * The address format is:
 * <pre>
 * sms:<b>&lt;smsc_phone_number&gt;</b>
 * </pre>
 */
public final class SMSAddress
	implements Address
{
	/**
	 * @param serverNumber	The phone number.
	 */
	public SMSAddress(String serverNumber)
	{
		iPhoneNumber = serverNumber;
	}
	
	public String toString()
	{
		return (PREFIX+iPhoneNumber);
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof SMSAddress) {
			SMSAddress a = (SMSAddress)obj;
			return iPhoneNumber.equals(a.iPhoneNumber);
		} else {
			return false;
		}
	}
	
	public int hashCode()
	{
		return iPhoneNumber.hashCode();
	}

	public String getPhoneNumber()
	{
		return iPhoneNumber;
	}
	
	/**
	 * The URI type prefix
	 */
	public static final String TYPE_STRING = "sms:";
	
	// For internal use
	static SMSAddress parseAddress(String addr) throws MalformedAddressException
	{
		// The prefix check ignores case; null means "not an SMS address", so another parser can
		// try.
		if (!addr.regionMatches(true, 0, TYPE_STRING, 0, TYPE_STRING.length()))
			return null;
		StringTokenizer st = new StringTokenizer(addr, ":/");
		try {
			st.nextToken();
			String number = st.nextToken();
			if (st.hasMoreTokens())
				throw new IllegalArgumentException("Malformed");
			return new SMSAddress(number);
		} catch (Exception e) {
			// A missing number and an extra token both end here.
			throw new MalformedAddressException("Malformed address: "+addr);
		}
	}
	
	private String iPhoneNumber;
	private static final String PREFIX = TYPE_STRING+"//";
}
