/*
 * Input stream that passes every read to the HTTPS socket. The one-byte read goes through the
 * array read, masks the byte to 0–255 and passes -1 through.
 */
package com.galrara.net.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;

final class SimpleHttpsInputStream extends InputStream {
	private SimpleHttpsSocket socket;

	public int read() throws IOException {
		byte b[] = new byte[1];
		int cnt = read(b, 0, 1);
		if (cnt == -1) {
			return -1;
		} else {
			return b[0] & 0xff;
		}
	}

	public int read(byte b[], int offset, int length) throws IOException {
		return socket.read(b, offset, length);
	}

	SimpleHttpsInputStream(SimpleHttpsSocket s) {
		socket = s;
	}
}
