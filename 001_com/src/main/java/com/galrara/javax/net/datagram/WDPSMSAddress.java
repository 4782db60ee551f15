package com.galrara.javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.etel.Etel;
import com.galrara.epoc.etel.EtelException;
import com.galrara.epoc.etel.EtelGsmPhone;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.net.datagram.IntermittentNetworkException;
import javax.net.datagram.MalformedAddressException;

/**
 * A {@link javax.net.datagram.Address Address} subclass usable with all of
 * the WDP/SMS datagram classes.
 *
 */
public final class WDPSMSAddress extends WDPAddress
{
    /**
     * The URL scheme prefix of WDP/SMS addresses.
     */
    private static final String TYPE_STRING = "wdpsms:";

    /**
     * Configuration property indicating the desired SMS bearer.
     */
    private static final String BEARER_PROPERTY="javax.net.datagram.wdpsms.bearer";

    /**
     * Native bearer value for ESMS7
     * @see #getNativeBearer
     */
    private static final int ESMS7 = 2;

    /**
     * Native bearer value for ESMS
     * @see #getNativeBearer
     */
    private static final int ESMS = 3;
    
    /**
     * Native bearer value for EWAPSMS7
     * @see #getNativeBearer
     */
    private static final int EWAPSMS7 = 4;

    /**
     * Native bearer value for EWAPSMS
     * @see #getNativeBearer
     */
    private static final int EWAPSMS = 5;

    /**
     * The SMS bearer in use, as configured by {@link #BEARER_PROPERTY}
     */
    public static final int SMS_BEARER = getBearer();

    /**
     * A port number meaning no port; this is the default when not specified
     */
    private static final int NO_PORT = -1;

    /**
     * Constructs an instance from an international format phone number and
     * a port.
     *
     * @param aPhoneString is the phone number, in an international format
     *
     * @param aPort WDP/SMS port, or  {@link #NO_PORT}
     */
    public WDPSMSAddress(String aPhoneString, int aPort)
    {
        // The port is stored as given, with no range check. parseAddress accepts any integer.
        iPhoneNumber = aPhoneString;
        iPort = aPort;
    }

    /**
     * Returns a String representation of the address in URL format, i.e.
     * {@link #TYPE_STRING} followed by the phone number and port.
     */
    public String toString()
    {
        return TYPE_STRING + "//" + iPhoneNumber + ":" + iPort;
    }

    /**
     * Parses a URL String representation of the address, returning null if not an
     * WDP/SMS URL
     *
     * @throws MalformedAddressException if aUrlAddress is a WDPSMS URL, but is Malformed
     */
    static WDPAddress parseAddress(String aUrlAddress) throws MalformedAddressException
    {
        WDPAddress address = null;

        // The prefix is matched without regard to case. Any other scheme returns null.
        if (aUrlAddress.regionMatches(true, 0, TYPE_STRING, 0, TYPE_STRING.length()))
        {
            try
            {
                // Splits on ':' and '/', so the number and port must be the only tokens after the
                // scheme. A leading '+' in the number is kept.
                StringTokenizer tokens = new StringTokenizer(aUrlAddress, ":/");
                tokens.nextToken();                          // The scheme
                String phoneString      = tokens.nextToken();	// The phone number
                String portString       = tokens.nextToken(); // The port

                if (tokens.hasMoreTokens())
                {
                    throw new IllegalArgumentException("Malformed");
                }

                int port = Integer.parseInt(portString);

                address = new WDPSMSAddress(phoneString, port);
            }
            catch (Exception e)
            {
                // A missing token, an extra token or a non-numeric port all become
                // MalformedAddressException.
                throw new MalformedAddressException("Malformed address: " + aUrlAddress);
            }
        }

        return address;
    }

    public int hashCode()
    {
        // Consistent with equals: equal number and port always give the same hash.
        return iPhoneNumber.hashCode() + iPort;
    }

    public boolean equals(Object obj)
    {
        boolean isEqual;

        if (obj instanceof WDPSMSAddress)
        {
            WDPSMSAddress other = (WDPSMSAddress)obj;

            if (iPhoneNumber.equals(other.iPhoneNumber) && iPort==other.iPort)
            {
                isEqual = true;
            }
            else
            {
                isEqual = false;
            }
        }
        else
        {
            isEqual = false;
        }

        return isEqual;
    }

    public WDPAddress newAddress(String aPhoneString, int aPort)
    {
        return new WDPSMSAddress(aPhoneString, aPort);
    }
	
	public int getNativeBearer()
	{
		// The same value for every instance. It is set once when the class initialises.
		return SMS_BEARER;
	}
   
	public byte[] getNativeAddress()
	{
		if (iNativePhoneNumber == null)
		{
			try
			{
				// Encoded once and cached. Later calls return the same array.
				iNativePhoneNumber = iPhoneNumber.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("Unexpected exception converting phone number to 8 bit: " + e);
			}
		}
		return iNativePhoneNumber;
	}
	
	public int getNativePort()
	{
		return iPort;
	}
	    
	/**
	 * Returns the first of the phone's own numbers.
	 */
	public String getLocalHost() throws IntermittentNetworkException
	{
		EtelGsmPhone phone = null;

		try
		{
			// The phone handle opened here is closed in finally, whether the lookup returns or
			// throws.
			phone = Etel.getPhone();
			
			String[] ownSMSNumbers = phone.getOwnNumbers();
			
			if (ownSMSNumbers == null)
			{
				// No configured own number is reported as a checked IntermittentNetworkException,
				// unlike Etel failures below.
				throw new IntermittentNetworkException("Failed to access the local telephone number. Ensure that the appropriate number has been entered in the phone's settings");
			}

			// When several own numbers are configured, only the first is used.
			return ownSMSNumbers[0];
		}
		catch (EtelException e)
		{
			// Etel failures are turned into an unchecked exception.
			throw new RuntimeException("Unexpected exception querying phone for own numbers: " + e);
		}
		finally
		{
			if (phone != null)
			{
				phone.close();
			}
		}
	}
	
	
	// An international phone number
	private String iPhoneNumber;
	
	// The port
	private int iPort = NO_PORT;
	
	/**
	 * Filled by getNativeAddress on its first call; null until then.
	 */
	private byte[] iNativePhoneNumber;
	
   /**
     * Returns the WDPSMS bearer that should be used, as configured by {@link
     * #BEARER_PROPERTY}, defaulting to ESMS.
     *
     * <P> ESMS7 will be used if {@link #BEARER_PROPERTY} is set to SMS7. ESMS is
     * used if {@link #BEARER_PROPERTY} is set to anything else, or is not set.
     *
     * @return <code>ESMS7</code> if the property {@link #BEARER_PROPERTY}
     * is set to SMS7. <code>ESMS</code> is the default.
     *
     * @see #getNativeBearer
     */
    private static int getBearer()
    {
        int bearer;

        // Runs once, while SMS_BEARER is initialised. Later changes to the property have no
        // effect.
        String bearerProperty = JavaPhoneConfig.getProperty(BEARER_PROPERTY);

        // Matching ignores case. An unset property or "SMS" selects ESMS.
        if (bearerProperty == null || bearerProperty.equalsIgnoreCase("SMS"))
        {
            bearer = ESMS;
        }
        else if (bearerProperty.equalsIgnoreCase("SMS7"))
        {
            bearer = ESMS7;
        }
        else
        {
            // An unrecognised value is logged and falls back to ESMS, so class initialisation
            // never fails on it.
            System.err.println("Ignoring unrecognised wdpsms bearer: " + bearerProperty);
            bearer = ESMS;
        }

        return bearer;
    }
}
