/*
 * Wraps a native HTTPS socket whose operations complete asynchronously. Connect, read and write
 * each start a native call while holding this object's lock, then wait until notify(int) stores
 * the completion status in iStatus. One event server, shared and created on first use, is passed
 * to the native open. The handle is zero when closed, and read and write refuse to run then. Close
 * does nothing on a zero handle and also runs on finalization.
 */
package com.galrara.net.www.protocol.https;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

final class SimpleHttpsSocket {
	private static final String EVENT_SERVER_NAME = "https-event-server";

	/**
	 * One instance is shared by every socket and created on the first getServer call.
	 */
	private static EventServer iServer;

	private int handle;

	private int iStatus;

	private static final int DEFAULT_PORT = 443;

	static {
		// The native methods below come from the jhttps library, which is loaded once when the
		// class initializes.
		System.loadLibrary("jhttps");
	}

	private int getServer() {
		if (iServer == null) {
			iServer = new EventServer(EVENT_SERVER_NAME);
		}

		return iServer.getHandle();
	}

	public void finalize() {
		close();
	}

	void connect(URL url) throws IOException, SecurityException,
			UnknownHostException {
		int socketHandle = 0;
		int rc = 0;

		JavaPhoneConfig.checkSecurity();
		
		System.out.println("open socket");
		socketHandle = _open(getServer());
		handle = socketHandle;
		// A negative value from the native open means no socket was created.
		if (socketHandle < 0) {
			throw new IOException("can't create https socket");
		}

		InetAddress addr = InetAddress.getByName(url.getHost());
		int port = url.getPort();
		// -1 means the URL named no port, so the HTTPS default of 443 is used.
		if (port == -1)
			port = DEFAULT_PORT;

		byte[] bytes = addr.getAddress();

		int fourByteAddr = 0;
		if (bytes.length == 4) {
			for (int i = 0; i < 4; i++) {
				fourByteAddr = (fourByteAddr << 8) | (bytes[i] & 0xff);
			}
		} else {
			throw new IOException("SimpleHttpsSocket Unexpected Address " + addr);
		}

		// The native connect starts while the lock is held, and notify(int) is synchronized. So
		// the completion cannot be delivered until wait() releases the lock, and it is not missed.
		synchronized (this) {
			System.out.println("connect socket");
			rc = _connect(handle, fourByteAddr, port);
			// the native side reports completion through notify(int)
			try {
				wait();
			} catch (InterruptedException ex) {
				// For now do nothing
			}
		}

		// Fails if either the start call or the reported completion status is negative.
		if (rc < 0 || iStatus < 0) {
			throw new IOException("SimpleHttpsSocket Could not connect to " + url);
		}
	}

	/**
	 * Records the completion status and wakes the thread waiting in connect, read or write.
	 */
	private synchronized void notify(int aStatus) {
		iStatus = aStatus;
		notify();
	}

	void close() {
		if (handle != 0) {
			System.out.println("close socket");
			_close(handle);
			handle = 0;
		}
	}

	InputStream getInputStream() throws IOException {
		return new SimpleHttpsInputStream(this);
	}

	OutputStream getOutputStream() throws IOException {
		return new SimpleHttpsOutputStream(this);
	}

	/*
	 * Returns as soon as the native read completes, which may be fewer bytes
	 * than requested. A negative completion status yields -1.
	 */
	int read(byte[] buf, int offset, int len) throws IOException {
		if (handle == 0) {
			throw new IOException("SimpleHttpsSocket is not open");
		}

		int actual = 0;
		synchronized (this) {
			actual = _read(handle, buf, offset, len);

			try {
				wait();
			} catch (InterruptedException ex) {
				// For now do nothing
			}

		}

		// The byte count comes from the value returned when the read started. iStatus only decides
		// whether -1 is returned instead.
		if (iStatus < 0)
			return -1;
		else
			return actual;
	}

	/**
	 * Returns once completion is signalled, whatever status was stored.
	 */
	void write(byte[] buf, int offset, int len) throws IOException {
		if (handle == 0) {
			throw new IOException("SimpleHttpsSocket is not open");
		}

		synchronized (this) {
			_write(handle, buf, offset, len);

			try {
				wait();
			} catch (InterruptedException ex) {
				// For now do nothing
			}

		}
	}

	private native int _open(int serverHandle);

	private native int _close(int handle);

	private native int _connect(int handle, int address, int port);

	private native int _read(int handle, byte[] buf, int offset, int len);

	private native int _write(int handle, byte[] buf, int offset, int len);

}
