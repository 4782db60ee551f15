package com.galrara.javax.net.datagram;

import java.io.IOException;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.Datagram;
import javax.net.datagram.DatagramService;

/**
 * A send-only datagram service over the shared SMSSession; it must be opened before send or close.
 */
final class SMSService
	extends DatagramService
{
	SMSService()
    {
    }

	void open()
			throws IOException
	{
		// Each open takes one reference on the shared session, and close gives it back.
		iSession = SMSSession.getSession();
	}

	/**
     * Sends a datagram constructed from this packet, to its
     * address.
     * 
     * @param packet The packet to send.
	 *
     */
    public synchronized void send(Datagram packet)
            throws IOException
    {
        // Open state and length are both checked before anything reaches the native session.
        checkOpen();
        checkLength(packet);
	    iSession.send(packet);
    }

	/**
	 * <em>Not implemented</em>: SMS services do not support datagram 
	 * receipt.
     * 
     * @param packet A Datagram to receive this packet into. The
	 *               packet should be long enough that the
	 *               received data does not exceed the length of
	 *               the packet.
	 *
      * @exception	AddressNotSupportedException
	 *				In all cases.
	 */
	public void receive(Datagram packet)
	        throws AddressNotSupportedException
	{
	    throw new AddressNotSupportedException(
	            "This SMS datagram service supports sending only"
	            );
	}

    /**
     * <em>Not implemented</em>: SMS services do not support datagram 
     * receipt.
     * 
     * @param packet A Datagram to receive this packet into. The
     *               packet should be long enough that the
     *               received data does not exceed the length of
     *               the packet.
     *
     * @param	msWaitLimit
     *          The maximum time the receive should take.
     *
     * @exception	AddressNotSupportedException
     *				In all cases.
     */
    public void receive(Datagram packet, int msWaitLimit)
            throws AddressNotSupportedException
    {
        throw new AddressNotSupportedException(
                "This SMS datagram service supports sending only"
                );
    }

	/**
     * Returns the suggested maximum length for datagrams sent over
     * this service.
	 *
	 * Currently the limit for SMS is 160 bytes.
	 *
     * @return the maxmium length in bytes.
     */
    public int getNominalLength()
    {
        // The suggested length is the same as the hard limit.
        return getMaximumLength();
    }

    /**
     * Returns the maximum length for datagrams sent over
     * this service.
	 *
	 * @return the maximum length in bytes
     */
    public int getMaximumLength()
    {
        return SMS_MESSAGE_MAX_BYTES;
    }

    /**
     * Closes the SMSService.
     */
	public synchronized void close()
			throws IOException
    {
	    // Closing a service that is not open throws, so a second close cannot release the shared
	    // session twice.
	    checkOpen();
	    iSession.releaseSession();
	    // Cleared so later calls fail in checkOpen.
	    iSession = null;
    }
    
    /**
     * Returns the local address that the SMS service is open on, so
     * servers can know where client is connecting to.  
     * <p>
     * SMS servers are not supported.
     * 
     * @return Always null.
     */
    public Address getAddress()
    {
    	return null;
    }

	
	private void checkOpen()
	        throws IOException
	{
	    if (iSession == null) {
	        throw new IOException("SMSService "+this+" not open");
	    }
	}
	
	private void checkLength(Datagram packet)
	        throws IOException
	{
	    // Uses the packet's length, not its buffer size; exactly 160 bytes is allowed.
	    if (packet.getLength() > getMaximumLength()) {
	        throw new IOException(
	                "This SMS datagram service supports datagrams of up to "+getMaximumLength()+"bytes only"
	                );
	    }
	}
	    
	private SMSSession iSession;
	private final int SMS_MESSAGE_MAX_BYTES = 160;
}
