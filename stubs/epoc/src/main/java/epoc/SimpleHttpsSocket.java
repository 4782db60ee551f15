/*
 * Stand-in for the EPOC device's secure sockets (library jhttps): TCP sockets with the SSL/TLS
 * layer, played by the JVM's own TLS sockets, and the natives of
 * com.galrara.net.www.protocol.https.SimpleHttpsSocket.
 */
package epoc;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Secure sockets by handle. Each connect, read and write completes by posting notify(status) to
 * the socket's event server; failures and end of stream are negative EPOC error codes.
 */
public final class SimpleHttpsSocket
{
    /** EPOC's end of file. */
    private static final int KErrEof = -25;
    /** EPOC's could not connect. */
    private static final int KErrCouldNotConnect = -34;
    /** EPOC's disconnected. */
    private static final int KErrDisconnected = -36;

    /** Event server handles, by socket handle. */
    private static final Map<Integer, Integer> iServers = new HashMap<Integer, Integer>();
    /** Connected TLS sockets, by socket handle. */
    private static final Map<Integer, SSLSocket> iSockets = new HashMap<Integer, SSLSocket>();
    private static int iLastHandle;

    private SimpleHttpsSocket()
    {
    }

    static synchronized int _open(Object aSocket, int aServerHandle)
    {
        iServers.put(Integer.valueOf(++iLastHandle), Integer.valueOf(aServerHandle));
        return iLastHandle;
    }

    static int _connect(Object aSocket, int aHandle, int aAddress, int aPort)
    {
        byte[] address = { (byte) (aAddress >>> 24), (byte) (aAddress >>> 16), (byte) (aAddress >>> 8),
            (byte) aAddress };
        int status = 0;
        try
        {
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault()
                .createSocket(InetAddress.getByAddress(address), aPort);
            socket.startHandshake();
            synchronized (SimpleHttpsSocket.class)
            {
                iSockets.put(Integer.valueOf(aHandle), socket);
            }
        }
        catch (IOException e)
        {
            status = KErrCouldNotConnect;
        }
        return complete(aSocket, aHandle, status);
    }

    static int _read(Object aSocket, int aHandle, byte[] aBuf, int aOffset, int aLength)
    {
        int status;
        try
        {
            status = socket(aHandle).getInputStream().read(aBuf, aOffset, aLength);
            if (status < 0)
            {
                status = KErrEof;
            }
        }
        catch (IOException e)
        {
            status = KErrDisconnected;
        }
        return complete(aSocket, aHandle, status);
    }

    static int _write(Object aSocket, int aHandle, byte[] aBuf, int aOffset, int aLength)
    {
        int status = 0;
        try
        {
            SSLSocket socket = socket(aHandle);
            socket.getOutputStream().write(aBuf, aOffset, aLength);
            socket.getOutputStream().flush();
        }
        catch (IOException e)
        {
            status = KErrDisconnected;
        }
        return complete(aSocket, aHandle, status);
    }

    static int _close(Object aSocket, int aHandle)
    {
        SSLSocket socket;
        synchronized (SimpleHttpsSocket.class)
        {
            iServers.remove(Integer.valueOf(aHandle));
            socket = iSockets.remove(Integer.valueOf(aHandle));
        }
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            // Closed as far as the caller is concerned.
        }
        return 0;
    }

    private static synchronized SSLSocket socket(int aHandle) throws IOException
    {
        SSLSocket socket = iSockets.get(Integer.valueOf(aHandle));
        if (socket == null) throw new IOException("not connected");
        return socket;
    }

    /** Posts the completion of a request to the socket's event server, and returns its status. */
    private static int complete(Object aSocket, int aHandle, int aStatus)
    {
        Integer server;
        synchronized (SimpleHttpsSocket.class)
        {
            server = iServers.get(Integer.valueOf(aHandle));
        }
        EventServer.post(server.intValue(), aSocket, "notify", Integer.valueOf(aStatus));
        return aStatus;
    }
}
