/*
 * Adapts the port's read calls to InputStream: single-byte reads go through the array read, and a
 * closed port's IllegalStateException is rethrown as IOException.
 */
package com.galrara.javax.comm;

import java.io.IOException;
import java.io.InputStream;

public final class EpocSerialPortInputStream extends InputStream {

    private EpocSerialPort port;
    
    public int available() { 
        return port.available();
    }

    public int read() throws IOException {
	byte buff[] = new byte[1];
	// A result of 0 or -1 both give -1; masking maps the signed byte to 0 to 255 so it cannot look
	// like -1.
	if (read(buff, 0, 1) > 0)
	    return buff[0] & 0xFF;
	return -1;
    }

    public int read(byte buff[], int offset, int length) throws IOException {
	try {
	    return port.read(buff, offset, length);
	} catch (IllegalStateException e) {
	    throw new IOException(port + " Not Open");
	}
    }

    EpocSerialPortInputStream(EpocSerialPort port) {
        this.port = port;
    }
}
