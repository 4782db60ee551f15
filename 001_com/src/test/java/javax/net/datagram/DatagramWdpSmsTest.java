/*
 * Sends a WDP datagram over SMS from a client to a server bound to the phone's own number, port
 * 5000, and sends a reply back. The first own number from EtelGsmPhone gives the server address.
 * The test checks the client's local address, that the request carries the client address as
 * sender, and that the reply carries the server address.
 */
package javax.net.datagram;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import epoc.EtelGsmPhone;

/**
 * WDP over SMS to the phone's own number, on the stand-in WDP stack and phone.
 */
public class DatagramWdpSmsTest
{
    @Test
    public void toOwnNumberAndBack() throws IOException
    {
        // Taking element 0 assumes the phone reports at least one own number.
        String own = EtelGsmPhone.getOwnNumbers()[0];
        Address serverAddress = DatagramService.parseAddress("wdpsms://" + own + ":5000");
        DatagramService server = DatagramService.getServerService(serverAddress);
        DatagramService client = DatagramService.getService(serverAddress);
        try
        {
            // With the server on port 5000, the client gets port 49152, the first port of the
            // standard dynamic range.
            assertEquals("wdpsms://" + own + ":49152", client.getAddress().toString());
            client.send(new Datagram("hi me".getBytes(), serverAddress));
            Datagram request = new Datagram(new byte[128]);
            server.receive(request, 5000);
            assertEquals("hi me", DatagramWdpTest.text(request));
            // Addresses are compared with equals, so a received address must equal the client's
            // own address object in value.
            assertEquals(client.getAddress(), request.getAddress());

            server.send(new Datagram("hi back".getBytes(), request.getAddress()));
            Datagram reply = new Datagram(new byte[128]);
            client.receive(reply, 5000);
            assertEquals("hi back", DatagramWdpTest.text(reply));
            // The reply's sender address equals the server address the test parsed, port 5000
            // included.
            assertEquals(serverAddress, reply.getAddress());
        }
        finally
        {
            client.close();
            server.close();
        }
    }
}
