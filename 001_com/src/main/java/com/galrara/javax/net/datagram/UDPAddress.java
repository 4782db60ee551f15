package com.galrara.javax.net.datagram;

import java.util.StringTokenizer;

import javax.net.datagram.Address;
import javax.net.datagram.MalformedAddressException;

/**
 * An address that specifies the host and port.  The address type prefix
 * "udp:" stands for User Datagram Protocol.  The address format is:
 * <pre>
 * udp://<b>&lt;host&gt;</b>:<b>&lt;port&gt;</b>
 * </pre>
 * where <b>&lt;host&gt;</b> is an IP address or DNS name and <b>&lt;port&gt;</b>
 * is an unsigned integer representing a UDP port number.
 * 
 * <p>This class can also be used to create an address object 
 * without an explicit host;  this can be used either to create a server or 
 * to create a client connection to a known server.</p>  
 */
public final class UDPAddress
	implements Address
{
	/**
	 * Create a new address pointing to the given host and port.
	 * The host string may be either an IP address or an alias.
	 */
	public UDPAddress(String host, int port)
	{
		iHost = host;
		iPort = port;
	}
	
	/**
	 * Create a new address with no host and no port;
	 * this address can be used to create servers or client datagram
	 * connections when the server address is not known in advance or is to
	 * be explicitly specified when constructing a packet.
	 */
	public UDPAddress()
	{
		// No host (null) and NO_PORT.
		this(null, NO_PORT);
	}
	
	public String toString()
	{
		return TYPE_STRING+"//"+iHost+":"+iPort;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof UDPAddress) {
			UDPAddress a = (UDPAddress)obj;
			// The host comparison is null-safe and case-sensitive.
			return (iHost == null ? a.iHost == null : iHost.equals(a.iHost)) && iPort == a.iPort;
		} else {
			return false;
		}
	}
	
	public int hashCode()
	{
		// Uses the same fields as equals, so equal addresses hash alike.
		return (iHost == null ? 0 : iHost.hashCode()) + iPort;
	}

	public String getHost()
	{
		return iHost;
	}

	public int getPort()
	{
		return iPort;
	}
	
	/**
	 * A constant for "no port specified".
	 */
	public static final int NO_PORT = -1;

	/**
	 * The URI type prefix
	 */
	public static final String TYPE_STRING = "udp:";
		
	// For internal use
	static UDPAddress parseAddress(String addr) throws MalformedAddressException
	{
		// The prefix check ignores case; null means "not a UDP address", so another parser can
		// try.
		if (!addr.regionMatches(true, 0, TYPE_STRING, 0, TYPE_STRING.length()))
			return null;
		StringTokenizer st = new StringTokenizer(addr, ":/");
		try {
			st.nextToken();
			String host = st.nextToken();
			String portString = st.nextToken();
			if (st.hasMoreTokens())
				throw new IllegalArgumentException("Malformed");
			// A port that is not a number, or a missing token, ends in MalformedAddressException.
			int port = Integer.parseInt(portString);
			return new UDPAddress(host, port);
		} catch (Exception e) {
			throw new MalformedAddressException("Malformed address: "+addr);
		}
	}
	
	private String iHost;
	private int iPort = NO_PORT;
}
