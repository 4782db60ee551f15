/*
 * Adapts the port's write call to OutputStream; a single-byte write keeps only the low eight bits
 * via the byte cast, and closed-port errors are rethrown as IOException.
 */
package com.galrara.javax.comm;

import java.io.IOException;
import java.io.OutputStream;

public final class EpocSerialPortOutputStream extends OutputStream {

    private EpocSerialPort port;
    
    public void write(int b) throws IOException {
        byte buffer[] = {(byte)b};
        write(buffer, 0, 1);
    }

    public void write(byte buff[], int offset, int length) throws IOException {
    try {
        port.write(buff, offset, length);
    } catch (IllegalStateException e) {
        throw new IOException(port + " Not Open");
    }
    }

    EpocSerialPortOutputStream(EpocSerialPort port) {
        this.port = port;
    }
}
