/*
 * Shared integer codes for the serial port: one power-of-two value per modem control line, passed
 * singly to the native signal calls, and the native result codes callers compare against.
 */
package com.galrara.javax.comm;

interface Constants {

    public final static int SIGNAL_CTS = 1;
    public final static int SIGNAL_DSR = 2;
    public final static int SIGNAL_RI = 4;
    public final static int SIGNAL_RTS = 8;
    public final static int SIGNAL_DTR = 16;
    public final static int SIGNAL_CD = 32;

    /* return codes of the native calls */
    public final static int OP_UNSUPPORTED = -2;
   
    public final static int OP_ERROR = -1;
    public final static int OP_OK = 0;

    public final static int PORT_CLOSED_EVENT = 255;
}
