package com.galrara.javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.Datagram;
import javax.net.datagram.DatagramService;

/**
 * WDP implementation of the {@link javax.net.datagram.DatagramService
 * javax.net.datagram.DatagramService} interface.
 */
final class WDPService extends DatagramService
{

    /**
     * The package name used for getting the event server name.
     */
    private static final String PACKAGE_NAME = "datagram";
	
	/**
	 * The maximum datagram length supported.
	 */
	private final static int WDP_MESSAGE_MAX_BYTES = 16384;
	
	/**
	 * The nominal datagram length.
	 */
	private final static int WDP_MESSAGE_NOMINAL_BYTES = 128;
	
	/*
	 * Native result code for the cancel of a receive having
	 * succesfully completed.
	 */ 
	private final static int KErrCancel = -3;
	
	/**
	 * Native out-of-memory result code, mapped to an OutOfMemoryError.
	 */
	private final static int KErrOutOfMemory = -4;
    
    /**
     * Address this Datagram service was instantiated with originally
     */
    private WDPAddress iCreationAddress;
    
    /** 
     * The local address of this service; set when opened as a server,
     * otherwise looked up on first request.
     */
    private WDPAddress iLocalAddress;
    
    /**
     * WDPService constructor
     * 
     * @param aAddress Address this datagram service instance
     * is associated with.
     */
    WDPService(Address aAddress)
    {
    	JavaPhoneConfig.checkSecurity();
        // The factories pass only WDPAddress instances. This address sets the bearer and address
        // kind for the whole life of the service.
        iCreationAddress = (WDPAddress)aAddress;
    }
	
	/**
	 * The native WDP session handle if there is one, <code>NO_SESSION</code> if
	 * not.
	 */
	private int iNativeSession =  NO_SESSION;

	/**
	 * The native WDP socket handle if there is one, <code>NO_SOCKET</code> if
	 * not.
	 */
	private int iNativeSocket =  NO_SOCKET;

	/**
	 * Opens the datagram service in client mode.
	 *
	 * @throws IOException if the native open fails
	 */
	void open() throws IOException
	{
        // Get the current session
		iNativeSession = getSession(iCreationAddress);
        
		// Create, bind and activate the socket.
		iNativeSocket = checkNativeResult( 
            _createAndOpen(iNativeSession, 0, iCreationAddress.getNativeBearer()) );
	}

	/**
	 * A native method to open the WDP service in client mode and return the result code.
	 *
	 * @param aSession The native WDP session, opened by the caller
	 */
	private native int _createAndOpen(int aSession, int aPort, int aBearer);
    
	/**
	 * Opens the datagram service in server mode.
	 *
	 * @throws IOException if the native open fails
	 */
	void openServer(WDPAddress aAddress) throws IOException
	{
        // Stored first, so getAddress() returns it instead of asking the native layer.
        iLocalAddress = aAddress;
        
        // Get the current session
        iNativeSession = getSession(iCreationAddress);
        
		// Create, bind and activate the socket.
		iNativeSocket = checkNativeResult( 
            _createAndOpenServer(iNativeSession, aAddress.getNativePort(), aAddress.getNativeBearer()) );
	}
    
	/**
	 * A native method to open the WDP service in server mode and return the
	 * result code.
	 *
	 * @param aSession The native WDP session, opened by the caller
	 */
	private native int _createAndOpenServer(int aSession, int aPort, int aBearer);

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
	public void send(Datagram aDatagram) throws IOException
	{
        // sCloseLock is static, so sends, closes and receive requests are serialised across all
        // WDPService instances.
        synchronized(sCloseLock)
        {
            // Do not allow concurrent close()
            checkOpen();
    		// All check exceptions are thrown now, so that side-effect-free
    		// failure is guaranteed.

    		WDPAddress wdpAddress = checkedAddress(aDatagram.getAddress());
    		// The address is checked and converted before any native call, so a bad address fails
    		// with no side effects.
    		byte[] address        = wdpAddress.getNativeAddress();
    		int port              = wdpAddress.getNativePort();
    		int bearer            = wdpAddress.getNativeBearer();

    		byte[] data           = aDatagram.getData();
    		int offset            = aDatagram.getOffset();
    		int length            = aDatagram.getLength();

    		// If there is a mismatch between datagram.getData() and the other
    		// parameters, there's no way we can know what the user's intent was.
    		if (offset + length > data.length)
    		{
    			// For example, offset 10 and length 120 on a 128-byte array need 130 bytes, so the
    			// datagram is rejected.
    			throw new IOException("Datagram parameters inconsistent");
    		}
    		else if (length > WDP_MESSAGE_MAX_BYTES)
    		{
    			throw new IOException("Datagram longer than maximal length");
    		}

    		// Send
    		checkNativeResult( _sendTo(iNativeSocket, address, port, bearer, data, offset, length) );
        }
	}

	/**
	 * A native method to send a WDP message over the WDP service and return a
	 * status code.
	 */
	private native int _sendTo(int aServiceHandle, byte[] aAddress, int aPort, int aBearer, byte[] aData, int aOffset, int aCount);


	/**
	 * Blocks until a datagram is received.
	 *
	 * @see javax.net.datagram.DatagramService#receive
	 */
	public void receive(Datagram aDatagram)
		throws AddressNotSupportedException, IOException
	{
		// A timeout of 0 makes completion.wait() wait until notified.
		receiveWithTimeout(aDatagram, 0);
	}

	/**
	 * Blocks until either a datagram is received, or the given timeout
	 * elapses
	 *
	 * @see javax.net.datagram.DatagramService#receive
	 */
	public void receive(Datagram aDatagram, int aTimeout)
		throws AddressNotSupportedException, IOException
	{
		if (aTimeout < 0)
		{
			throw new IllegalArgumentException("Invalid timeout " + aTimeout + " given");
		}
		else
		{
			int timeout = aTimeout;
		
            // A timeout of 0 is passed on as 1, since 0 means an
            // indefinite wait below
			if (timeout==0)
			{
				timeout = 1;
			}

			receiveWithTimeout(aDatagram, timeout);
		}
	}
 	
	// Monitor serialising receive operations
	private Object iReceiveLock = new Object();

	// The status
	private static final int INCOMPLETE = 1;

	// What is passed to us on completion
	private class ReceiveCompletion
	{
		ReceiveCompletion()
		{
		}
		/**
		 * Written by completeReceive while it holds this object's monitor, and read by the waiting
		 * receiver.
		 */
		public int iStatus;
		public String iRemoteHost;
		public int iRemotePort;
		public int iLength;
	}

	/**
	 * Reused across receives. completeReceive writes into whichever object this field holds.
	 */
	private ReceiveCompletion iCurrentCompletion;

	// Code common to receive(Datagram) and receive(Datagram, int),
	// aTimeout of 0 meaning indefinite
	private void receiveWithTimeout(Datagram aDatagram, int aTimeout)
		throws AddressNotSupportedException, IOException
	{
		// Only one receive runs at a time on each service.
		synchronized (iReceiveLock)
		{
			// Get the current session					
			int session = getSession(iCreationAddress);

			// A session reference is held for the whole receive and always released, even on
			// timeout or error.
			try
			{
				doReceiveWithTimeout(aDatagram, aTimeout);
			}
			finally
			{
				releaseSession(session);
			}
		}
	}

	// Assumes the monitor iReceiveLock is held
	private void doReceiveWithTimeout(Datagram aDatagram, int aTimeout)
		throws AddressNotSupportedException, IOException
	{
		if (iCurrentCompletion == null)
		{
			iCurrentCompletion = new ReceiveCompletion();
		}

		ReceiveCompletion completion = iCurrentCompletion;
		// INCOMPLETE marks that no completion has arrived for this request yet.
		iCurrentCompletion.iStatus = INCOMPLETE;

		// The completion's monitor is held from issuing the request until wait() releases it.
		// completeReceive must take the same monitor, so it cannot notify before this thread is
		// waiting.
		synchronized (completion)
		{
            // Issue the receive request to the native layer. Note
            // this call succeeds if the request is pending,
            // and throws an IOException otherwise.
			int result;
            
            synchronized(sCloseLock) {
                // Do not allow concurrent close()
                checkOpen();
                // The non-negative result is kept because it is passed to _cancelReceive if the
                // wait times out.
                result = _receive(iNativeSocket, aDatagram.getData(), aDatagram.getOffset(), aDatagram.getLength());
                checkNativeResult(result);
            }

			// Wait for completion of the receive request. Interruptions
			// are ignored.
			try
			{
				iCurrentCompletion = completion;
				// Waits at most aTimeout ms, or without limit for 0. An interrupt or early wakeup
				// is treated as a timeout if iStatus is still INCOMPLETE.
				completion.wait(aTimeout);
			}
			catch (InterruptedException e)
			{
			}
            
			if (completion.iStatus == INCOMPLETE)
			{
				// Cancel
				_cancelReceive(iNativeSocket, result);
                
   				try
   				{
    				// The cancelled request still completes through completeReceive. Waiting for
    				// it here stops that completion from landing in a later receive, which reuses
    				// the same object.
    				completion.wait();
   				}
   				catch (InterruptedException e)
   				{
   				}
                
                int status = completion.iStatus;
                // 0 means the receive finished before the cancel took effect, and KErrCancel means
                // the cancel took effect. Either way a timeout is reported.
                if (status != 0 && status != KErrCancel)
                {
                    throw new RuntimeException("Cancel completed with non-cancel error status " + status);
                }
                
				throw new InterruptedIOException("Datagram service receive() timed out");
			}
            else
            {
                // A negative completion status becomes an IOException before the datagram is
                // updated.
                checkNativeResult(completion.iStatus);
                
                // Update the datagram's length and address from the completion
                WDPAddress remoteAddress = iCreationAddress.newAddress(completion.iRemoteHost, completion.iRemotePort);
                // Length becomes the number of bytes the native layer reported as received.
                aDatagram.setLength(completion.iLength);
                aDatagram.setAddress(remoteAddress);
            }
		}
	}

	/**
	 * Called from native code when a pending receive completes.
	 */
	private void completeReceive(int aStatus, String aHost, int aPort, int aLength)
	{
		// iCurrentCompletion was set before the request was issued, so it is the object the
		// receiver is waiting on.
		ReceiveCompletion completion = iCurrentCompletion;
		synchronized (completion)
		{
			completion.iStatus = aStatus;
			completion.iRemoteHost = aHost;
			completion.iRemotePort = aPort;
			completion.iLength = aLength;

			// notify() is enough, because only the receiver holding iReceiveLock waits on this
			// object.
			completion.notify();
		}
	}
	
	/**
	 * A native method to issue a receive of a datagram from the WDP service and
	 * return a status code representing the immediate status of the
	 * request.
	 */
	private native int _receive(int aSocket, byte[] aData, int aOffset, int aLength);

	private native int _cancelReceive(int aSocket, int aRequest);
	
	/**
	 * {@inheritDoc}
	 *
	 * <P>This implementation returns 128.
	 */
	public int getNominalLength()
	{
		return WDP_MESSAGE_NOMINAL_BYTES;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <P>This implementation returns 16384.
	 */
	public int getMaximumLength()
	{
		return WDP_MESSAGE_MAX_BYTES;
	}
  
    public void close() throws IOException
    {
        // Do not allow concurrent send/receive
        // to be outstanding
        synchronized(sCloseLock)
        {
            // Closing twice fails here, because doClose resets the socket handle.
            checkOpen();
            doClose();
        }
    }
 
	/**
	 * Finalizes the datagram service.
     * @throws IOException 
	 */
	public void finalize() throws IOException
	{
        // Closes only if still open, so finalising a service that was already closed does nothing.
        if(isOpen()) {
            doClose();
        }
	}
    
    /**
     * Lock around close(), send() and issuing a receive.
     */
    private static Object sCloseLock = new Object();
    
	/**
	 * <code>NO_SESSION</code> is the value used to indicate that no session
	 * has been gotten.
	 */
 	private static final int NO_SESSION = -1;
	
	/**
	 * <code>NO_SOCKET</code> is the value used to indicate that no socket
	 * has been created and opened.
	 */
	private static final int NO_SOCKET  = -1;
    
    /**
     * A private method to common up finalize() and close().
     * Should be called only on a datagram service instance
     * that is open.
     * @throws IOException 
     */
    private void doClose() throws IOException {
        // Close the socket
		_closeAndDestroy(iNativeSocket);
		// Resetting the handle is what makes isOpen() report closed.
		iNativeSocket = NO_SOCKET;
        
		// Release the current session
        releaseSession(iNativeSession);
		// Each open service holds one session reference, which is released here.
		iNativeSession = NO_SESSION;
    }

	/**
	 * Returns the local address of this service, looking it up on the
	 * first call if the service was not opened as a server.
	 *
	 * @throws IOException As {@link javax.net.datagram.DatagramService#getAddress
	 * javax.net.datagram.DatagramService.getAddress}
	 */
	public Address getAddress() throws IOException
	{
		// Looked up on first use. The port comes from the native socket; the host comes from the
		// address kind: loopback for WDPIP, the phone's first own number for SMS.
		if (iLocalAddress==null)
		{
			String host = iCreationAddress.getLocalHost();
			int port    = _getLocalPort(iNativeSocket);
			
			iLocalAddress = iCreationAddress.newAddress(host, port);
		}
		
	    return iLocalAddress;
	}
	
	/**
	 * Returns the shared native session, opening it if necessary, and takes
	 * a reference on it.
	 */
	private static synchronized int getSession(WDPAddress aAddress) throws IOException
	{
        // If this is the first socket opened and a session is required
		if (sNativeSession == NO_SESSION)
		{
            String eventServerName = JavaPhoneConfig.getEventServerName(PACKAGE_NAME);
            // The first reference opens the shared native session against this package's event
            // server.
            sNativeSession = checkNativeResult(_createAndOpenSession((new EventServer(eventServerName)).getHandle()));
		}
        
        // Take a reference on the session
        sNativeSessionRefCount++;
            
        return sNativeSession;
	}

	/**
	 * Drops a reference on the session, closing it when none remain.
	 */
	private static synchronized void releaseSession(int aNativeSession) throws IOException
	{
        // Each getSession call must be matched by exactly one release. The release that brings the
        // count to 0 closes the session.
        sNativeSessionRefCount--;
        if (sNativeSessionRefCount == 0) {
            checkNativeResult(_closeAndDestroySession(aNativeSession));
            // Reset so the next getSession opens a new session.
            sNativeSession = NO_SESSION;
        }
	}
	
	/**
	 * The session handle.
	 */
	private static int sNativeSession = NO_SESSION;
    
    /**
     * The number of references on the current session.
     */
    private static int sNativeSessionRefCount = 0;
	
	/**
	 * A native method to return the local port on a socket as an int.
	 */
	private native int _getLocalPort(int aHandle);

	/**
	 * A native method to close and destroy a socket.
	 */
	private native void _closeAndDestroy(int aHandle);

	/**
	 * A native method to open a session on the WDP service.
	 *
	 * @return The session, or an error code if it could not be opened
	 */
	private static native int _createAndOpenSession(int aEventServer);

	/**
	 * A native method to close and destroy a session.
	 */
	private static native int _closeAndDestroySession(int aSession);

    /**
     * Shared loading of the jdatagram library
     */
	static
	{
		// Loaded when the class initialises, before any native method can be called.
		System.loadLibrary("jdatagram");
	}

    /**
     * Returns the value as given only if nonnegative, throwing an exception
     * otherwise
     *
     * @returns aNativeResult
     *
     * @throws IOException if aNativeResult is negative
     * @throws OutOfMemoryError if aNativeResult is KErrOutOfMemory
     */
    private static int checkNativeResult(int aNativeResult) throws IOException
    {
        // Non-negative results are handles or counts and are returned unchanged. For example, 5
        // returns 5, -4 throws OutOfMemoryError, and -3 throws IOException.
        if (aNativeResult < 0)
        {
            switch(aNativeResult) {
                case KErrOutOfMemory:
                    throw new OutOfMemoryError();
                default:
                    throw new IOException("A native WDP service error occurred: error code " + aNativeResult);
            }
        }
        return aNativeResult;
    }

	/**
	 * Returns the argument cast to a WDPAddress, or throws an exception
	 *
	 * @throws AddressNotSupportedException if the given address is not a
	 * valid WDP address
	 */
	private WDPAddress checkedAddress(Address aWDPAddress) throws AddressNotSupportedException
	{
		if (aWDPAddress == null || !(aWDPAddress instanceof WDPAddress))
		{
			throw new AddressNotSupportedException("This WDP datagram service supports WDP addresses only");
		}
		else if (((WDPAddress)aWDPAddress).getNativeBearer()!=iCreationAddress.getNativeBearer())
		{
			// A WDP address on a different bearer from the creation address is rejected, even
			// though it is a WDPAddress.
			throw new AddressNotSupportedException("This WDP datagram service does not support the given WDP bearer");
		}
		else
		{
			return (WDPAddress)aWDPAddress;
		}
	}
    
    /**
     * Returns whether this service is open
     */
    private boolean isOpen()
    {
        // Whether the service is open depends only on the native socket handle; there is no
        // separate flag.
        if(iNativeSocket == NO_SOCKET) {
            return false;
        } else {
            return true;
        }
    }

	
	
	/**
	 * Checks whether this service is open, throwing an IOException if not
	 */
	private void checkOpen() throws IOException
	{
		if (!isOpen())
		{
			throw new IOException("WDPService " + this + " not open");
		}
	}	
}
