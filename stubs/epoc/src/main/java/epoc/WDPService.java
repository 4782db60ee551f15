/*
 * Stand-in for the EPOC device's WAP stack, its WDP part (library jdatagram): WDP sessions and
 * sockets, and the natives of com.galrara.javax.net.datagram.WDPService. WDP over IP (bearer 1)
 * runs on real UDP sockets bound to 127.0.0.1; WDP over SMS (bearers 2 and 3) through a port table
 * kept in memory.
 */
package epoc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The WDP sockets. A datagram over SMS to one of the phone's own numbers goes to the socket bound
 * to its bearer and port, from the main own number and the sender's port; one to another number
 * goes to the SMS sent log ({@link SMSSession#getSentLog}). Each completed receive is posted to the
 * event server of the socket's session as a call of <code>completeReceive</code>.
 */
public final class WDPService
{
    /** The WDP over IP bearer. */
    private static final int EIP = 1;
    /** The first port given to an SMS socket opened on port 0. */
    private static final int FIRST_FREE_PORT = 49152;
    /** EPOC error codes. */
    private static final int KErrNotFound = -1;
    private static final int KErrCancel = -3;
    private static final int KErrBadHandle = -8;
    private static final int KErrInUse = -14;

    /** One WDP socket and its receive in progress, if any. */
    private static final class Socket
    {
        int iServer;
        int iBearer;
        int iPort;
        DatagramSocket iUdp;
        /** Datagrams not yet received, as {host, port, bytes}. */
        final LinkedList<Object[]> iQueue = new LinkedList<Object[]>();
        /** The receive in progress, -1 if none. */
        int iRequest = -1;
        Object iService;
        byte[] iBuffer;
        int iOffset;
        int iLength;
    }

    /** Event server handles, by session handle. */
    private static final Map<Integer, Integer> iSessions = new HashMap<Integer, Integer>();
    private static final Map<Integer, Socket> iSockets = new HashMap<Integer, Socket>();
    /** SMS sockets, by "bearer:port". */
    private static final Map<String, Socket> iSmsPorts = new HashMap<String, Socket>();
    private static int iLastHandle;
    private static int iLastRequest;

    private WDPService()
    {
    }

    static synchronized int _createAndOpenSession(int aEventServer)
    {
        iSessions.put(Integer.valueOf(++iLastHandle), Integer.valueOf(aEventServer));
        return iLastHandle;
    }

    static synchronized int _closeAndDestroySession(int aSession)
    {
        return (iSessions.remove(Integer.valueOf(aSession)) == null) ? KErrBadHandle : 0;
    }

    static int _createAndOpen(Object aService, int aSession, int aPort, int aBearer)
    {
        return open(aSession, aPort, aBearer);
    }

    static int _createAndOpenServer(Object aService, int aSession, int aPort, int aBearer)
    {
        return open(aSession, aPort, aBearer);
    }

    private static synchronized int open(int aSession, int aPort, int aBearer)
    {
        Integer server = iSessions.get(Integer.valueOf(aSession));
        if (server == null) return KErrBadHandle;
        final Socket socket = new Socket();
        socket.iServer = server.intValue();
        socket.iBearer = aBearer;
        socket.iPort = aPort;
        if (aBearer == EIP)
        {
            try
            {
                socket.iUdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", aPort));
            }
            catch (IOException e)
            {
                return KErrInUse;
            }
            socket.iPort = socket.iUdp.getLocalPort();
            Thread reader = new Thread("WDP/IP " + socket.iPort)
            {
                public void run()
                {
                    read(socket);
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
        else
        {
            if (aPort == 0)
            {
                socket.iPort = FIRST_FREE_PORT;
                while (iSmsPorts.containsKey(aBearer + ":" + socket.iPort)) socket.iPort++;
            }
            if (iSmsPorts.containsKey(aBearer + ":" + socket.iPort)) return KErrInUse;
            iSmsPorts.put(aBearer + ":" + socket.iPort, socket);
        }
        iSockets.put(Integer.valueOf(++iLastHandle), socket);
        return iLastHandle;
    }

    /** Queues each UDP datagram the socket receives, until it is closed. */
    private static void read(Socket aSocket)
    {
        byte[] buffer = new byte[65536];
        try
        {
            while (true)
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                aSocket.iUdp.receive(packet);
                arrive(aSocket, packet.getAddress().getHostAddress(), packet.getPort(),
                    Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        }
        catch (IOException e)
        {
            // Closed.
        }
    }

    private static synchronized void arrive(Socket aSocket, String aHost, int aPort, byte[] aData)
    {
        aSocket.iQueue.add(new Object[] { aHost, Integer.valueOf(aPort), aData });
        deliver(aSocket);
    }

    /** Completes the receive in progress with the first queued datagram, if both exist. */
    private static void deliver(Socket aSocket)
    {
        if (aSocket.iRequest < 0 || aSocket.iQueue.isEmpty()) return;
        Object[] datagram = aSocket.iQueue.removeFirst();
        byte[] data = (byte[]) datagram[2];
        int length = Math.min(data.length, aSocket.iLength);
        System.arraycopy(data, 0, aSocket.iBuffer, aSocket.iOffset, length);
        complete(aSocket, 0, (String) datagram[0], ((Integer) datagram[1]).intValue(), length);
    }

    /** Posts the completion of the receive in progress and clears it. */
    private static void complete(Socket aSocket, int aStatus, String aHost, int aPort, int aLength)
    {
        EventServer.post(aSocket.iServer, aSocket.iService, "completeReceive", Integer.valueOf(aStatus),
            aHost, Integer.valueOf(aPort), Integer.valueOf(aLength));
        aSocket.iRequest = -1;
        aSocket.iService = null;
        aSocket.iBuffer = null;
    }

    static synchronized int _sendTo(Object aService, int aSocket, byte[] aAddress, int aPort, int aBearer,
        byte[] aData, int aOffset, int aCount)
    {
        Socket socket = iSockets.get(Integer.valueOf(aSocket));
        if (socket == null) return KErrBadHandle;
        String host = new String(aAddress, StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOfRange(aData, aOffset, aOffset + aCount);
        if (aBearer == EIP)
        {
            try
            {
                socket.iUdp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), aPort));
            }
            catch (IOException e)
            {
                return KErrNotFound;
            }
        }
        else if (SMSSession.isOwnNumber(host))
        {
            Socket target = iSmsPorts.get(aBearer + ":" + aPort);
            if (target != null)
            {
                target.iQueue.add(new Object[] { EtelGsmPhone.getOwnNumbers()[0], Integer.valueOf(socket.iPort), data });
                deliver(target);
            }
        }
        else
        {
            SMSSession.logSent(host, data);
        }
        return 0;
    }

    static synchronized int _receive(Object aService, int aSocket, byte[] aData, int aOffset, int aLength)
    {
        Socket socket = iSockets.get(Integer.valueOf(aSocket));
        if (socket == null) return KErrBadHandle;
        if (socket.iRequest >= 0) return KErrInUse;
        int request = iLastRequest++;
        socket.iRequest = request;
        socket.iService = aService;
        socket.iBuffer = aData;
        socket.iOffset = aOffset;
        socket.iLength = aLength;
        deliver(socket);
        return request;
    }

    static synchronized int _cancelReceive(Object aService, int aSocket, int aRequest)
    {
        Socket socket = iSockets.get(Integer.valueOf(aSocket));
        if (socket != null && socket.iRequest >= 0 && socket.iRequest == aRequest)
        {
            complete(socket, KErrCancel, null, 0, 0);
        }
        return 0;
    }

    static synchronized int _getLocalPort(Object aService, int aSocket)
    {
        Socket socket = iSockets.get(Integer.valueOf(aSocket));
        return (socket == null) ? KErrBadHandle : socket.iPort;
    }

    static synchronized void _closeAndDestroy(Object aService, int aSocket)
    {
        Socket socket = iSockets.remove(Integer.valueOf(aSocket));
        if (socket == null) return;
        if (socket.iUdp != null)
        {
            socket.iUdp.close();
        }
        else
        {
            iSmsPorts.remove(socket.iBearer + ":" + socket.iPort);
        }
        if (socket.iRequest >= 0)
        {
            complete(socket, KErrCancel, null, 0, 0);
        }
    }
}
