/*
 * Adapts the socket's write to an OutputStream: each write goes straight to the socket, and a
 * single-byte write is sent as a one-element array.
 */
package com.galrara.net.www.protocol.https;

import java.io.IOException;
import java.io.OutputStream;

final class SimpleHttpsOutputStream extends OutputStream {
	private SimpleHttpsSocket socket;

	public void write(int b) throws IOException {
		byte buf[] = new byte[1];
		buf[0] = (byte) b;
		write(buf, 0, 1);
	}

	public void write(byte b[], int offset, int length) throws IOException {
		socket.write(b, offset, length);
	}

	SimpleHttpsOutputStream(SimpleHttpsSocket s) {
		socket = s;
	}
}
