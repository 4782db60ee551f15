package javax.net.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * WDP over IP through DatagramService, on the stand-in WDP stack (UDP on 127.0.0.1).
 */
public class DatagramWdpTest
{
    /**
     * Every service opened through server or client in the current test, closed by closeAll; JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<DatagramService> iOpen = new ArrayList<DatagramService>();

    /** Returns a UDP port of 127.0.0.1 that is free now. */
    static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once, so the
        // port is only known to be free at this moment.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static String text(Datagram aDatagram)
    {
        // Reads only the received bytes, starting at the datagram's offset, so it works for
        // datagrams built with an offset, such as the reply in echo.
        return new String(aDatagram.getData(), aDatagram.getOffset(), aDatagram.getLength());
    }

    private DatagramService server(String aAddress) throws IOException
    {
        DatagramService service = DatagramService.getServerService(DatagramService.parseAddress(aAddress));
        iOpen.add(service);
        return service;
    }

    private DatagramService client(String aAddress) throws IOException
    {
        DatagramService service = DatagramService.getService(DatagramService.parseAddress(aAddress));
        iOpen.add(service);
        return service;
    }

    @After
    public void closeAll()
    {
        // An IOException on close is ignored, as a test such as closeEndsBlockedReceive may
        // already have closed the service.
        for (DatagramService service : iOpen)
        {
            try
            {
                service.close();
            }
            catch (IOException e)
            {
                // Closed by the test.
            }
        }
    }

    @Test
    public void echo() throws IOException
    {
        DatagramService server = server("wdpip://127.0.0.1:" + freePort());
        // The client is opened with the server's own printed address, so it targets the same host
        // and port.
        DatagramService client = client(server.getAddress().toString());
        client.send(new Datagram("ping".getBytes(), server.getAddress()));
        Datagram request = new Datagram(new byte[128]);
        server.receive(request);
        assertEquals("ping", text(request));
        // The server sees the client's local address as the sender, which is what lets it reply.
        assertEquals(client.getAddress(), request.getAddress());

        server.send(new Datagram("pong".getBytes(), request.getAddress()));
        // The reply goes to offset 2 with room for 100 bytes; text reads from that offset, so
        // "pong" is found there.
        Datagram reply = new Datagram(new byte[128], 2, 100, null);
        client.receive(reply, 5000);
        assertEquals("pong", text(reply));
        assertEquals(server.getAddress(), reply.getAddress());
    }

    @Test
    public void receiveTimesOutThenWorks() throws IOException
    {
        DatagramService server = server("wdpip://127.0.0.1:" + freePort());
        DatagramService client = client(server.getAddress().toString());
        Datagram request = new Datagram(new byte[128]);
        // A 300 ms timeout may end a little early on a coarse timer, so the elapsed time is only
        // required to be at least 250 ms.
        long start = System.currentTimeMillis();
        try
        {
            server.receive(request, 300);
            fail("received without data");
        }
        catch (InterruptedIOException e)
        {
            assertTrue(System.currentTimeMillis() - start >= 250);
        }
        // After a timeout the server is still usable: the next receive gets the datagram sent now.
        client.send(new Datagram("again".getBytes(), server.getAddress()));
        server.receive(request, 5000);
        assertEquals("again", text(request));
        assertEquals(client.getAddress(), request.getAddress());
    }

    @Test
    public void closeEndsBlockedReceive() throws Exception
    {
        final DatagramService server = server("wdpip://127.0.0.1:" + freePort());
        // Holds the single outcome of the receiver thread, whether the unexpected datagram or the
        // exception thrown.
        final BlockingQueue<Throwable> ended = new ArrayBlockingQueue<Throwable>(1);
        Thread receiver = new Thread()
        {
            public void run()
            {
                try
                {
                    server.receive(new Datagram(new byte[128]));
                    // Reaching this line means receive returned without data sent, which the test
                    // counts as a failure.
                    ended.add(new AssertionError("received"));
                }
                catch (Throwable e)
                {
                    ended.add(e);
                }
            }
        };
        receiver.start();
        // Waits up to 500 × 10 ms = 5 s for the receiver to block; if it never shows WAITING,
        // close is still called and the outcome is checked anyway.
        for (int i = 0; i < 500 && receiver.getState() != Thread.State.WAITING; i++)
        {
            Thread.sleep(10);
        }
        server.close();
        Throwable end = ended.poll(5, TimeUnit.SECONDS);
        // The ending must be a plain IOException: a timeout's InterruptedIOException, or null if
        // nothing arrived within 5 s, fails the test.
        assertTrue(String.valueOf(end), end instanceof IOException && !(end instanceof InterruptedIOException));
    }

    @Test
    public void udpClientReachesWdpServer() throws IOException
    {
        int port = freePort();
        DatagramService server = server("wdpip://127.0.0.1:" + port);
        // The udp client and the wdpip server share one port number; a datagram sent over UDP
        // reaches the WDP server.
        DatagramService client = client("udp://127.0.0.1:" + port);
        client.send(new Datagram("over udp".getBytes(), DatagramService.parseAddress("udp://127.0.0.1:" + port)));
        Datagram request = new Datagram(new byte[128]);
        server.receive(request, 5000);
        assertEquals("over udp", text(request));
        String local = client.getAddress().toString();
        assertEquals("wdpip://127.0.0.1" + local.substring(local.lastIndexOf(':')), request.getAddress().toString());
    }

    @Test
    public void lengthsAndLocalAddresses() throws IOException
    {
        int port = freePort();
        DatagramService udp = server("udp://127.0.0.1:" + port);
        assertEquals("udp://127.0.0.1:" + port, udp.getAddress().toString());
        // A udp service reports 8192 as nominal and 49152 as maximum datagram length.
        assertEquals(8192, udp.getNominalLength());
        assertEquals(49152, udp.getMaximumLength());
        DatagramService udpClient = client("udp://127.0.0.1:" + port);
        assertTrue(udpClient.getAddress().toString().matches("udp://.+:[0-9]+"));

        DatagramService sms = client("sms://+44 20 1234");
        assertEquals(160, sms.getNominalLength());
        // For sms the nominal and maximum lengths are both 160, matching the limit that
        // DatagramSmsTest checks.
        assertEquals(160, sms.getMaximumLength());
        // An sms service opened as a client has no local address.
        assertNull(sms.getAddress());

        port = freePort();
        DatagramService wdp = server("wdpip://127.0.0.1:" + port);
        assertEquals("wdpip://127.0.0.1:" + port, wdp.getAddress().toString());
        // A wdpip service reports 128 as nominal and 16384 as maximum length.
        assertEquals(128, wdp.getNominalLength());
        assertEquals(16384, wdp.getMaximumLength());
        DatagramService wdpClient = client("wdpip://127.0.0.1:" + port);
        assertTrue(wdpClient.getAddress().toString().matches("wdpip://127\\.0\\.0\\.1:[0-9]+"));
        // A wdpsms server address prints back exactly as given, number and port 5001.
        assertEquals("wdpsms://+447700900123:5001", server("wdpsms://+447700900123:5001").getAddress().toString());
    }
}
