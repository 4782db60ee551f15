package com.galrara.javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.Datagram;
import javax.net.datagram.DatagramService;
import javax.net.datagram.IntermittentNetworkException;

/**
 * UDP implementation of the {@link javax.net.datagram.DatagramService}
 * interface.
 */
final class UDPService extends DatagramService
{
    /**
     * The absolute maximum length for a UDP datagram,
     * used to size buffers in the implementation.
     */
    private final int UDP_MESSAGE_MAX_BYTES = 49152;
    
    /**
     * Default/nominal length for a UDP datagram,
     * used to size buffers by clients.
     */
    private final int UDP_MESSAGE_NOMINAL_BYTES = 8192;
    
    /**
     * The local address of this UDP service
     */
    private UDPAddress iLocalAddress;
    
    /**
     * Runs the JavaPhone security check before storing anything. A null address is allowed here:
     * open() replaces it, but openServer() reads its host and port.
     */
    public UDPService(UDPAddress aLocalAddress)
    {
    	JavaPhoneConfig.checkSecurity();
        iLocalAddress = aLocalAddress;
    }
    
    /**
     * Creates a new UDP messaging service without a local address; the
     * address is assigned when the service is opened in client mode.
     */
    public UDPService()
    {
    	this((UDPAddress)null);
    }

    /**
     * Opens the UDP messaging service in client mode.
     * @throws IOException if the service is open or the socket cannot be opened
     */
    void open() throws IOException
    {
        checkClosed();
        // Binds to any free local port, which is read back below to build the local address.
        iSocket = new DatagramSocket();
        InetAddress hostAddress = InetAddress.getLocalHost();
        int port = iSocket.getLocalPort();
        String host = hostAddress.getHostAddress();
        // Replaces any address given to the constructor with this host's address and the port the
        // system chose.
        iLocalAddress = new UDPAddress(host, port);
        // Set last, so an exception in any step above leaves the service marked closed.
        iIsOpen = true;
    } 
    
    /**
     * Opens the UDP messaging service in server mode.
     * @throws IOException if the service is already open or the socket cannot be opened
     */
    void openServer() throws IOException
    {
        checkClosed();
        // Needs the address given to the constructor; the socket is bound to exactly that host and
        // port.
        String host     = iLocalAddress.getHost();
        int port       = iLocalAddress.getPort();
        InetAddress hostAddress = InetAddress.getByName(host);
        iSocket = new DatagramSocket(port, hostAddress);
        iIsOpen = true;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public synchronized void close() throws IOException
    {
        checkOpen();
        
        iSocket.close();
        iIsOpen = false;
    }
    
    /**
     * {@inheritDoc}
     */
    public Address getAddress()
    {
        return iLocalAddress;
    }

    /**
     * Sends a datagram.
     *
     * @throws IOException As {@link javax.net.datagram.DatagramService#send
     * DatagramService.send(Datagram)}, plus
     *
     * <UL>
     *
     * <LI> if the datagram's length is greater than {@link #getMaximumLength
     * getMaximumLength()}
     *
     * </UL>
     */
    public void send(Datagram aDatagram)
        throws IOException, AddressNotSupportedException, IntermittentNetworkException
    {
    	UDPAddress udpAddress = checkedAddress(aDatagram.getAddress());
        String host         = udpAddress.getHost();
        int port           = udpAddress.getPort();

        byte[] buffer       = aDatagram.getData();
        int offset          = aDatagram.getOffset();
        int length          = aDatagram.getLength();

        // Only the length is checked against the maximum. For example, a 49153-byte datagram is
        // rejected before any copy or send.
        if (length > UDP_MESSAGE_MAX_BYTES)
        {
            throw new IOException("Datagram longer than maximal length");
        }
        else if (offset != 0)
        {
            // Copy the data to send into a buffer starting at index 0
    		byte[] data = new byte[length];  
            // Copies the payload so it starts at index 0. For example, offset 10 and length 5 copy
            // bytes 10 to 14 into a new 5-byte array.
            System.arraycopy(buffer, offset, data, 0, length);
            buffer = data;
        }

        // Send
        DatagramPacket packet = new DatagramPacket(buffer, length,
        		InetAddress.getByName(host), port);
        iSocket.send(packet);
    }

    /**
     * Blocks until a datagram is received.
     *
     * @see javax.net.datagram.DatagramService#receive
     */
    public void receive(Datagram aDatagram) throws IOException, IntermittentNetworkException
    {
        // A socket timeout of 0 means wait without limit.
        receiveWithTimeout(aDatagram, 0);
    }

    /**
     * Blocks until either a datagram is received, or the given timeout
     * elapses
     *
     * @see javax.net.datagram.DatagramService#receive
     */
    public void receive(Datagram aDatagram, int aTimeoutMillis)
        throws IOException, IntermittentNetworkException
    {
        if (aTimeoutMillis < 0)
        {
            throw new IllegalArgumentException("Invalid timeout " + aTimeoutMillis + " given");
        }
        else
        {
            int timeout = aTimeoutMillis;
            if (timeout==0)
            {
                // A caller's 0 becomes 1 ms, because 0 on the socket would mean an indefinite
                // wait.
                timeout = 1;
            }
            receiveWithTimeout(aDatagram, timeout);
        }
    }

    // Code common to receive(Datagram) and receive(Datagram, int),
    // aTimeoutMillis of 0 meaning indefinite
    private void receiveWithTimeout(Datagram aDatagram, int aTimeoutMillis)
        throws IOException, IntermittentNetworkException
    {
        byte[] buffer = aDatagram.getData();
        int offset    = aDatagram.getOffset();
        int length    = aDatagram.getLength();

        // Receive directly into the user-supplied buffer when there is no
        // offset, otherwise into a temporary buffer copied back afterwards
        byte[] data;
        if (offset == 0)
        {
            data = buffer;
        }
        else
        {
            // Temporary buffer of exactly length bytes, copied back to the caller's offset once a
            // packet arrives.
            data = new byte[length];
        }

        DatagramPacket packet = new DatagramPacket(data, length);
        // Serialises receives on this socket, so one caller's timeout is not replaced while
        // another caller waits.
        synchronized (iSocket)
        {
            int oldTimeout = iSocket.getSoTimeout();
            try
            {
                iSocket.setSoTimeout(aTimeoutMillis);
                iSocket.receive(packet);
            }
            finally
            {
                // Restored even when the receive times out or throws, so the socket keeps its
                // earlier timeout.
                iSocket.setSoTimeout(oldTimeout);
            }
        }

        // Overwrites the datagram's address with the sender's host name and port.
        UDPAddress remoteAddress = new UDPAddress(packet.getAddress().getHostName(), packet.getPort());
        aDatagram.setAddress(remoteAddress);

        if (offset != 0)
        {
            // Copies the temporary buffer into the caller's array, starting at the caller's
            // offset.
            for (int b=0, i=offset; b<length; b++, i++)
            {
                buffer[i] = data[b];
            }
        }
        // The datagram length becomes the number of bytes actually received, which can be less
        // than the buffer length.
        aDatagram.setLength(packet.getLength());
    }

    /**
     * {@inheritDoc}
     *
     * <P> The implementation returns 8192.
     */
    public int getNominalLength()
    {
        return UDP_MESSAGE_NOMINAL_BYTES;
    }

    /**
     * {@inheritDoc}
     *
     * <P> This implementation returns 49152.
     */
    public int getMaximumLength()
    {
        return UDP_MESSAGE_MAX_BYTES;
    }

    /**
     * Returns the argument cast to a UDPAddress, or throws an exception
     *
     * @throws AddressNotSupportedException if the given address is not a
     * valid  UDPAddress
     */
    private UDPAddress checkedAddress(Address aUDPAddress) throws AddressNotSupportedException
    {
        // Both null and non-UDP addresses fail with AddressNotSupportedException.
        if (aUDPAddress == null || !(aUDPAddress instanceof UDPAddress))
        {
            throw new AddressNotSupportedException("UDP addresses only");
        }
        else
        {
        	return (UDPAddress)aUDPAddress;
        }
    }

    
    
    // Whether socket is open or not, maintained at the Java level
	private boolean iIsOpen = false;
	
	/**
	 * Created by open() or openServer(); null until one of them runs.
	 */
	private DatagramSocket iSocket;

    // Checks whether this service is open, throwing an IOException if not
    private void checkOpen() throws IOException
    {
        if (!iIsOpen)
        {
            throw new IOException("UDPService " + this + " not open");
        }
    }

    // Whether this service is closed, throwing an IOException if not
    private void checkClosed() throws IOException
    {
        if (iIsOpen)
        {
            throw new IOException("UDPService " + this + " already open");
        }
    }
   
}
