/*
 * Checks that the address parser turns known scheme texts into addresses that print back
 * unchanged, and throws the right exception class for bad or unknown ones. It then registers a
 * test factory and a test name service at run time, checks that parsing and lookup change while
 * they are registered, and removes them again. The factory and name service registries are static,
 * so each registration is undone before the test ends, which keeps later tests unaffected.
 */
package javax.net.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Address parsing, and the registration of factories and name services at run time.
 */
public class DatagramAddressTest
{
    /** A factory for "loop:" addresses that opens nothing. */
    private static class LoopFactory extends DatagramServiceFactory
    {
        /**
         * Returns null for every address; the tests here only parse loop: addresses and never open
         * a service on one.
         */
        protected DatagramService open(Address aAddress)
        {
            return null;
        }

        protected DatagramService openServer(Address aAddress)
        {
            return null;
        }

        /**
         * Returns null for any text not starting with "loop:". For a match, the address holds the
         * whole text, prefix included, so toString gives back exactly what was parsed: "loop:1"
         * prints as "loop:1".
         */
        protected Address parseAddress(final String aAddress)
        {
            if (!aAddress.startsWith("loop:")) return null;
            return new Address()
            {
                public String toString()
                {
                    return aAddress;
                }
            };
        }
    }

    /** A name service that knows one name. */
    private static class OneName extends DatagramNameService
    {
        protected Address lookupService(String aName, String aService)
            throws AddressNotSupportedException, MalformedAddressException
        {
            // Only the name "Loop Back" is known, whatever service is asked for; the answer is
            // built by the global parser, so it is a real udp address.
            return aName.equals("Loop Back") ? DatagramService.parseAddress("udp://127.0.0.1:9000") : null;
        }

        /**
         * Wraps the single answer in a one-element array, or gives null rather than an empty array
         * when the name is unknown.
         */
        protected Address[] lookupAllServices(String aName, String aService)
            throws AddressNotSupportedException, MalformedAddressException
        {
            Address address = lookupService(aName, aService);
            return (address == null) ? null : new Address[] { address };
        }
    }

    /**
     * Passes only when parsing throws exactly the given class: getClass() is compared with
     * assertEquals, so a subclass of the expected exception fails the test.
     */
    private static void assertNotParsed(String aAddress, Class<? extends IOException> aExpected)
    {
        try
        {
            DatagramService.parseAddress(aAddress);
            fail(aAddress + " parsed");
        }
        catch (IOException e)
        {
            assertEquals(aAddress, aExpected, e.getClass());
        }
    }

    @Test
    public void addressesPrintBackTheSame() throws IOException
    {
        for (String address : new String[] { "udp://127.0.0.1:9000", "sms://+44 20 1234",
            "wdpip://127.0.0.1:9200", "wdpsms://+447700900123:9200" })
        {
            assertEquals(address, DatagramService.parseAddress(address).toString());
        }
        assertEquals("sms://+4420", DatagramService.parseAddress("SMS:+4420").toString());
        // A udp or wdpip address without a port is malformed rather than unsupported.
        assertNotParsed("udp://127.0.0.1", MalformedAddressException.class);
        assertNotParsed("wdpip://127.0.0.1", MalformedAddressException.class);
        assertNotParsed("wdpsms://+447700900123:x", MalformedAddressException.class);
        // An unknown scheme is reported as AddressNotSupportedException, not as a malformed
        // address.
        assertNotParsed("foo://x:1", AddressNotSupportedException.class);
    }

    @Test
    public void registrationChangesWhatParsesAndIsLookedUp() throws IOException
    {
        LoopFactory factory = new LoopFactory();
        // Before registration no factory accepts "loop:", and after removal the same text is
        // refused again, so removal really undoes addService.
        assertNotParsed("loop:1", AddressNotSupportedException.class);
        DatagramServiceFactory.addService(factory);
        assertEquals("loop:1", DatagramService.parseAddress("loop:1").toString());
        DatagramServiceFactory.removeService(factory);
        assertNotParsed("loop:1", AddressNotSupportedException.class);

        OneName names = new OneName();
        assertNull(DatagramNameService.lookup("Loop Back", "udp"));
        DatagramNameService.addNameService(names);
        // The finally block removes the name service even if an assertion fails, so the static
        // registry does not leak it into other tests.
        try
        {
            assertEquals("udp://127.0.0.1:9000", DatagramNameService.lookup("Loop Back", "udp").toString());
            assertEquals(1, DatagramNameService.lookupAll("Loop Back", "udp").length);
        }
        finally
        {
            DatagramNameService.removeNameService(names);
        }
        // With the service removed, lookupAll returns null rather than an empty array.
        assertNull(DatagramNameService.lookupAll("Loop Back", "udp"));
    }
}
