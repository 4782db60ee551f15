/*
 * Exchanges a request and a response over UDP on 127.0.0.1. A server service is bound to a free
 * port, a client service is opened toward it, the server reads the request into a buffer at an
 * offset and replies to the sender address it received, and the client reads the reply. A last
 * receive with a short timeout checks that waiting with no data ends in InterruptedIOException.
 */
package javax.net.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.junit.Test;

/**
 * UDP request and response on 127.0.0.1 through DatagramService.
 */
public class DatagramUdpTest
{
    @Test
    public void requestAndResponseOnLoopback() throws IOException
    {
        // freePort only finds a port that is free at the moment of the call; the server binds it
        // right afterwards.
        Address serverAddress = DatagramService.parseAddress("udp://127.0.0.1:" + DatagramWdpTest.freePort());
        DatagramService server = DatagramService.getServerService(serverAddress);
        // Opened with the server's address, the client gets its own local address, which is read
        // below to compare ports.
        DatagramService client = DatagramService.getService(serverAddress);
        try
        {
            String local = client.getAddress().toString();
            client.send(new Datagram("hello".getBytes(), serverAddress));
            byte[] buffer = new byte[64];
            // The datagram uses bytes 4 to 63 of the buffer: offset 4, length 60. After receive,
            // getLength holds the received byte count, 5 for "hello", and the offset stays 4.
            Datagram request = new Datagram(buffer, 4, 60, null);
            server.receive(request, 5000);
            assertEquals("hello", new String(buffer, 4, request.getLength()));
            assertEquals(4, request.getOffset());
            String sender = request.getAddress().toString();
            assertTrue(sender, sender.startsWith("udp://") && sender.endsWith(local.substring(local.lastIndexOf(':'))));

            // Replying to the address taken from the request is what routes "pong" back to the
            // client's port.
            server.send(new Datagram("pong".getBytes(), request.getAddress()));
            Datagram response = new Datagram(new byte[64]);
            client.receive(response, 5000);
            assertEquals("pong", new String(response.getData(), 0, response.getLength()));

            try
            {
                // 200 ms with nothing sent must end in InterruptedIOException, which marks a
                // timeout; any other IOException fails the test.
                client.receive(new Datagram(new byte[64]), 200);
                fail("received without data");
            }
            catch (InterruptedIOException e)
            {
                // Timed out.
            }
        }
        finally
        {
            // The client is closed before the server, and both are closed even when an assertion
            // fails.
            client.close();
            server.close();
        }
    }
}
