/*
 * Shares one native SMS session among callers through a static reference count. getSession creates
 * and connects the session on first use and counts each caller; releaseSession closes the native
 * handle when the count returns to zero. Any negative native result closes the handle and throws,
 * and send reconnects before each use.
 */
package com.galrara.javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;

import java.io.IOException;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.Datagram;

class SMSSession
{
	
    static {
        // Loaded once with the class, before any native method can be called.
        System.loadLibrary("jdatagram");
    }
	
	private SMSSession()
	{
        JavaPhoneConfig.checkSecurity();
    }
	
	static synchronized SMSSession getSession()
			throws java.io.IOException
	{
		if (cSession == null) {
			cSession = new SMSSession();
			cSession.ensureConnected();
		}
		// Counts every caller, including the first; each getSession needs exactly one matching
		// releaseSession.
		++iRefCount;
		return cSession;
	}
	
	static synchronized void releaseSession()
	{
		--iRefCount;
		if (iRefCount == 0) {
			cSession.ensureClosed();
			cSession = null;
		}
	}
	
	
	private synchronized void ensureConnected()
			throws java.io.IOException
	{
		// Zero means no open native handle, so ensureConnected and ensureClosed can each be called
		// repeatedly.
		if (iNativeSession == 0) {
			iNativeSession = checkNativeResult(_createAndOpen());
		}
	}
	
	private synchronized void ensureClosed()
	{
		if (iNativeSession != 0) {
			_closeAndDestroy(iNativeSession);
			iNativeSession = 0;
		}
	}
	
	synchronized void send(Datagram packet)
			throws java.io.IOException
	{
		// Reopens the handle if an earlier native error closed it.
		ensureConnected();
		javax.net.datagram.Address addr = packet.getAddress(); 
		if (addr == null || !(addr instanceof SMSAddress)) {
			throw new AddressNotSupportedException("SMS addresses only");
		}
		SMSAddress sms = (SMSAddress)addr;
		checkNativeResult(_sendTo(iNativeSession, sms.getPhoneNumber(), packet.getData(), packet.getOffset(), packet.getLength()));
	}
	
	private int checkNativeResult(int result)
			throws java.io.IOException
	{
		if (result >= 0)
			return result;
		ensureClosed();
		// KErrOutOfMemory (-4) maps to OutOfMemoryError; any other negative code becomes an
		// IOException carrying the code.
		switch (result) {
			
		case KErrOutOfMemory: 
			throw new OutOfMemoryError();
		default:
			throw new java.io.IOException("A native SMS service error occurred: error code "+result);

		}

	}

    //
    // Native methods
    //
    private native int _createAndOpen();
    private native int _sendTo(int handle, String address, byte[] packet, int offset, int length);
    private native void _closeAndDestroy(int handle);
    
    private static SMSSession cSession;
    private static int iRefCount;
    private static int iNativeSession;
    
    // Native error code for out of memory
    private static final int KErrOutOfMemory = -4;
}
