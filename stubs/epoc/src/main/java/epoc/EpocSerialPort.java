/*
 * Stand-in for the EPOC device's serial ports (library jcomm): the ports COMM::0, COMM::1 and
 * IrCOMM::0, kept in memory, and the natives of com.galrara.javax.comm.EpocSerialPort.
 */
package epoc;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's serial ports. COMM::0 and COMM::1 are wired to each other like a null-modem
 * cable: bytes written on one are read on the other, RTS drives the other's CTS, DTR its DSR and
 * CD, and a break gives the other a break event. IrCOMM::0 has nothing at its far end.
 */
public final class EpocSerialPort
{
    /** The device's port names, in the order the driver registers them. */
    static final String[] NAMES = { "COMM::0", "COMM::1", "IrCOMM::0" };

    // Signal bits, as in com.galrara.javax.comm.Constants
    private static final int SIGNAL_CTS = 1;
    private static final int SIGNAL_DSR = 2;
    private static final int SIGNAL_RTS = 8;
    private static final int SIGNAL_DTR = 16;
    private static final int SIGNAL_CD = 32;

    // Event ids, as in javax.comm.SerialPortEvent
    private static final int OUTPUT_BUFFER_EMPTY = 2;
    private static final int CTS = 3;
    private static final int DSR = 4;
    private static final int CD = 6;
    private static final int BI = 10;
    private static final int MAX_EVENT_ID = 10;

    /** The result code of an unsupported operation, as in com.galrara.javax.comm.Constants. */
    private static final int OP_UNSUPPORTED = -2;

    /** An open port. Its state is guarded by the class, which is also the condition waited on. */
    private static final class Port
    {
        final String iName;
        boolean iClosed;
        int iBaudRate, iDataBits, iStopBits, iParity, iFlowControlMode;
        int iInputBufferSize = 1024;
        int iOutputBufferSize = 1024;
        boolean iRts, iDtr;
        /** Receive timeout in ms, -1 for none. */
        int iTimeout = -1;
        /** Receive threshold, 0 for none. */
        int iThreshold;
        final ArrayDeque<Byte> iReceived = new ArrayDeque<Byte>();
        final boolean[] iEnabled = new boolean[MAX_EVENT_ID + 1];
        final boolean[] iRaised = new boolean[MAX_EVENT_ID + 1];
        final int[] iValues = new int[MAX_EVENT_ID + 1];

        Port(String aName)
        {
            iName = aName;
        }
    }

    private static final Map<Integer, Port> iOpen = new HashMap<Integer, Port>();
    private static int iNextHandle = 1;

    private EpocSerialPort()
    {
    }

    /** Opens a device port; returns its handle, or 0 if it is unknown or already open. */
    static synchronized int open(String aName)
    {
        if (!Arrays.asList(NAMES).contains(aName) || find(aName) != null) return 0;
        iOpen.put(Integer.valueOf(iNextHandle), new Port(aName));
        return iNextHandle++;
    }

    private static Port find(String aName)
    {
        for (Port port : iOpen.values())
        {
            if (port.iName.equals(aName)) return port;
        }
        return null;
    }

    private static Port port(int aHandle)
    {
        return iOpen.get(Integer.valueOf(aHandle));
    }

    /** The open port at the far end of the cable, or null. */
    private static Port peer(Port aPort)
    {
        if (aPort.iName.equals(NAMES[0])) return find(NAMES[1]);
        if (aPort.iName.equals(NAMES[1])) return find(NAMES[0]);
        return null;
    }

    private static void raise(Port aPort, int aEvent, boolean aState)
    {
        if (aPort != null && aPort.iEnabled[aEvent])
        {
            aPort.iRaised[aEvent] = true;
            aPort.iValues[aEvent] = aState ? 1 : 0;
            EpocSerialPort.class.notifyAll();
        }
    }

    static synchronized void _close(Object aPort, int aHandle)
    {
        Port port = iOpen.remove(Integer.valueOf(aHandle));
        if (port != null)
        {
            port.iClosed = true;
            EpocSerialPort.class.notifyAll();
        }
    }

    static synchronized int _disableReceiveThreshold(Object aPort, int aHandle)
    {
        port(aHandle).iThreshold = 0;
        return 0;
    }

    static synchronized int _enableReceiveThreshold(Object aPort, int aHandle, int aThreshold)
    {
        port(aHandle).iThreshold = aThreshold;
        return 0;
    }

    static synchronized int _disableReceiveTimeout(Object aPort, int aHandle)
    {
        port(aHandle).iTimeout = -1;
        return 0;
    }

    static synchronized int _enableReceiveTimeout(Object aPort, int aHandle, int aMillis)
    {
        port(aHandle).iTimeout = aMillis;
        return 0;
    }

    static synchronized int _getInputBufferSize(Object aPort, int aHandle)
    {
        return port(aHandle).iInputBufferSize;
    }

    static synchronized int _setInputBufferSize(Object aPort, int aHandle, int aSize)
    {
        port(aHandle).iInputBufferSize = aSize;
        return 0;
    }

    static synchronized int _getOutputBufferSize(Object aPort, int aHandle)
    {
        return port(aHandle).iOutputBufferSize;
    }

    static synchronized int _setOutputBufferSize(Object aPort, int aHandle, int aSize)
    {
        port(aHandle).iOutputBufferSize = aSize;
        return 0;
    }

    static synchronized int _setFlowControlMode(Object aPort, int aHandle, int aMode)
    {
        // Only the RTS/CTS and XON/XOFF bits (1, 2, 4, 8) are known; other modes are unsupported.
        if ((aMode & ~15) != 0)
        {
            return OP_UNSUPPORTED;
        }
        port(aHandle).iFlowControlMode = aMode;
        return 0;
    }

    static synchronized int _getSignal(Object aPort, int aHandle, int aSignal)
    {
        Port port = port(aHandle);
        Port peer = peer(port);
        boolean state;
        switch (aSignal)
        {
        case SIGNAL_RTS:
            state = port.iRts;
            break;
        case SIGNAL_DTR:
            state = port.iDtr;
            break;
        case SIGNAL_CTS:
            state = peer != null && peer.iRts;
            break;
        case SIGNAL_DSR:
        case SIGNAL_CD:
            state = peer != null && peer.iDtr;
            break;
        default:
            state = false;
        }
        return state ? 1 : 0;
    }

    static synchronized int _setSignal(Object aPort, int aHandle, int aSignal, int aValue)
    {
        Port port = port(aHandle);
        Port peer = peer(port);
        boolean state = aValue != 0;
        if (aSignal == SIGNAL_RTS && port.iRts != state)
        {
            port.iRts = state;
            raise(peer, CTS, state);
        }
        else if (aSignal == SIGNAL_DTR && port.iDtr != state)
        {
            port.iDtr = state;
            raise(peer, DSR, state);
            raise(peer, CD, state);
        }
        return 0;
    }

    /** Gives the far end a break event, then lasts the given time. */
    static int _sendBreak(Object aPort, int aHandle, int aMillis) throws InterruptedException
    {
        synchronized (EpocSerialPort.class)
        {
            raise(peer(port(aHandle)), BI, true);
        }
        Thread.sleep(aMillis);
        return 0;
    }

    static synchronized int _setParams(Object aPort, int aHandle, int aBaudRate, int aDataBits, int aStopBits,
        int aParity)
    {
        Port port = port(aHandle);
        port.iBaudRate = aBaudRate;
        port.iDataBits = aDataBits;
        port.iStopBits = aStopBits;
        port.iParity = aParity;
        return 0;
    }

    static synchronized int _disableEvents(Object aPort, int aHandle)
    {
        Port port = port(aHandle);
        Arrays.fill(port.iEnabled, false);
        Arrays.fill(port.iRaised, false);
        return 0;
    }

    static synchronized int _disableEvent(Object aPort, int aHandle, int aEvent)
    {
        Port port = port(aHandle);
        port.iEnabled[aEvent] = false;
        port.iRaised[aEvent] = false;
        return 0;
    }

    static synchronized int _enableEvent(Object aPort, int aHandle, int aEvent)
    {
        port(aHandle).iEnabled[aEvent] = true;
        return 0;
    }

    /**
     * Waits for the threshold's bytes (at least one), or until the timeout; -1 once the port is
     * closed.
     */
    static synchronized int _read(Object aPort, int aHandle, byte[] aBuffer, int aOffset, int aLength)
        throws InterruptedException
    {
        Port port = port(aHandle);
        if (port == null) return -1;
        int wanted = Math.min(Math.max(port.iThreshold, 1), aLength);
        long deadline = System.currentTimeMillis() + port.iTimeout;
        while (!port.iClosed && port.iReceived.size() < wanted)
        {
            long left = deadline - System.currentTimeMillis();
            if (port.iTimeout < 0)
            {
                EpocSerialPort.class.wait();
            }
            else if (left > 0)
            {
                EpocSerialPort.class.wait(left);
            }
            else
            {
                break;
            }
        }
        if (port.iClosed) return -1;
        int count = Math.min(aLength, port.iReceived.size());
        for (int i = 0; i < count; i++)
        {
            aBuffer[aOffset + i] = port.iReceived.poll().byteValue();
        }
        return count;
    }

    /** Sends the bytes to the far end, after which the output buffer is empty. */
    static synchronized int _write(Object aPort, int aHandle, byte[] aBuffer, int aOffset, int aLength)
    {
        Port port = port(aHandle);
        Port peer = peer(port);
        if (peer != null)
        {
            for (int i = 0; i < aLength; i++)
            {
                peer.iReceived.add(Byte.valueOf(aBuffer[aOffset + i]));
            }
            EpocSerialPort.class.notifyAll();
        }
        raise(port, OUTPUT_BUFFER_EMPTY, true);
        return aLength;
    }

    /** Waits for enabled events and hands them over; 0 once the port is closed. */
    static synchronized int _getEvents(Object aPort, int aHandle, boolean[] aFlags, int[] aValues)
        throws InterruptedException
    {
        Port port = port(aHandle);
        while (port != null && !port.iClosed && !raised(port))
        {
            EpocSerialPort.class.wait();
        }
        if (port == null || port.iClosed) return 0;
        for (int i = 1; i <= MAX_EVENT_ID; i++)
        {
            if (port.iRaised[i])
            {
                aFlags[i] = true;
                aValues[i] = port.iValues[i];
                port.iRaised[i] = false;
            }
        }
        return 1;
    }

    private static boolean raised(Port aPort)
    {
        for (boolean raised : aPort.iRaised)
        {
            if (raised) return true;
        }
        return false;
    }
}
