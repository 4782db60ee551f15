package com.galrara.javax.net.datagram;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.net.datagram.MalformedAddressException;

/**
 * A {@link javax.net.datagram.Address Address} subclass usable with all of
 * the WDPIP datagram classes.
 *
 */
public final class WDPIPAddress extends WDPAddress
{
	/**
	 * Scheme prefix, matched without regard to case by parseAddress.
	 */
	public static final String TYPE_STRING   = "wdpip:";
	
	/**
	 * A port number meaning no port; this is the default when not specified.
	 */
	public static final int    NO_PORT = -1;
	
	/**
	 * Enumeration value for EIP.
	 * @see #getNativeBearer
	 */
	public static final int    EIP = 1;
	
	/**
	 * Construct from a host and a port.
	 *
	 * @param aHost is the host name
	 *
	 * @param aPort WDPIP datagram port, or  {@link #NO_PORT}
	 */
	public WDPIPAddress(String aHost, int aPort)
	{
		iHost = aHost;
		iPort = aPort;
	}

	/**
	 * Returns a String representation of the address in URL format, i.e.
	 * {@link #TYPE_STRING} followed by the host and port
	 */
	public String toString()
	{
		return TYPE_STRING + "//" + iHost + ":" + iPort;
	}

	/**
	 * Parses a URL String representation of the address, returning null if not an
	 * WDPIP URL
	 *
	 * @throws MalformedAddressException if aUrlAddress is a WDPIP URL, but is Malformed
	 */
	static WDPAddress parseAddress(String aUrlAddress) throws MalformedAddressException
	{
		WDPAddress address = null;

		// A string without the wdpip: prefix returns null here instead of throwing.
		if (aUrlAddress.regionMatches(true, 0, TYPE_STRING, 0, TYPE_STRING.length()))
		{
			try
			{
				StringTokenizer tokens = new StringTokenizer(aUrlAddress, ":/");
				tokens.nextToken();                     // The scheme
				String host     = tokens.nextToken(); // The host
				String portString   = tokens.nextToken();      // The port

				if (tokens.hasMoreTokens())
				{
					throw new IllegalArgumentException("Malformed");
				}

				int port = Integer.parseInt(portString);

				address = new WDPIPAddress(host, port);
			}
			catch (Exception e)
			{
				// Any failure becomes MalformedAddressException: a missing token, an extra token
				// or a non-numeric port.
				throw new MalformedAddressException("Malformed address: " + aUrlAddress);
			}
	    }

	    return address;
	}

	/**
	 * A hashcode based on host and port
	 */
	public int hashCode()
	{
		// Consistent with equals: equal host and port always give the same hash.
		return iHost.hashCode() + iPort;
	}

	/**
	 * Returns true if host and port of the given address match this one
	 */
	public boolean equals(Object obj)
	{
		boolean isEqual;
		
		if (obj instanceof WDPIPAddress)
		{
			WDPIPAddress other = (WDPIPAddress)obj;

            if (iHost.equals(other.iHost) && iPort==other.iPort)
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

	public WDPAddress newAddress(String aHost, int aPort)
	{
		return new WDPIPAddress(aHost, aPort);
	}
	
	public int getNativeBearer()
	{
		// Currently only support EIP.
		return EIP;
	}
	
	/**
	 * Returns the host as UTF-8 bytes, cached after the first call.
	 */
	public byte[] getNativeAddress()
	{
		if (iNativeHost == null)
		{
			try
			{
				// Encoded once and cached. Later calls return the same array.
				iNativeHost = iHost.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("Unexpected exception converting phone number to 8 bit: " + e);
			}
		}
		return iNativeHost;
	}

	public int getNativePort()
	{
		return iPort;
	}

	/**
	 * Always the loopback address; no lookup is made.
	 */
	public String getLocalHost()
	{
		// Specific to WDPIP.
		return "127.0.0.1";
	}
	
	// The WDPIP datagram host
	private String iHost;
	// The WDPIP datagram port, or NO_PORT
	private int    iPort = NO_PORT;
	
	/**
	 * Filled by getNativeAddress on its first call; null until then.
	 */
	private byte[] iNativeHost;
}
