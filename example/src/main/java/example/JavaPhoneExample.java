/*
 * Demonstration program that goes once through telephony, address book, calendar, serial ports,
 * power and datagrams, printing what each returns. The call section places a call, makes the far
 * end answer with epoc.EtelCall.remoteAnswer, and uses waitFor to poll connection states, because
 * they change after the calls that cause them have returned. Each database or service is closed or
 * shut down before the next section, and System.exit(0) ends the JVM at the end even if other
 * threads are still running.
 */
package example;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.comm.CommPortIdentifier;
import javax.net.datagram.Datagram;
import javax.net.datagram.DatagramService;
import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactDatabase;
import javax.pim.calendar.CalendarDatabase;
import javax.pim.calendar.CalendarEntry;
import javax.pim.database.Item;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;
import javax.power.monitor.PowerMonitor;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;

/**
 * Goes once through each API's entry point on the EPOC device stand-in, printing what comes back.
 */
public class JavaPhoneExample
{
    public static void main(String[] aArgs) throws Exception
    {
        // Telephony: place a call that the stand-in's far end answers, then hang up
        Provider provider = JtapiPeerFactory.getJtapiPeer(null).getProvider(null);
        System.out.println("Provider " + provider.getName() + ", own number " + provider.getAddresses()[0].getName());
        Call call = provider.createCall();
        // Index 1 is the far end, whose address is printed as the call target. Index 0 is the
        // local side, which is disconnected to hang up.
        Connection[] connections = call.connect(provider.getTerminals()[0], provider.getAddresses()[0], "5551234");
        // The answer is made only after the far end is alerting; then the program waits again
        // until the call is connected.
        waitFor(connections[1], Connection.ALERTING);
        epoc.EtelCall.remoteAnswer();
        waitFor(connections[1], Connection.CONNECTED);
        System.out.println("Call to " + connections[1].getAddress().getName() + " connected");
        connections[0].disconnect();
        System.out.println("Hung up");
        provider.shutdown();

        // Address book: add a card and find it by name
        ContactDatabase contacts = ContactDatabase.openDatabase();
        ContactCard card = new ContactCard();
        card.setFormattedName("Ann Smith");
        card.addField(new ItemField("EMAIL", "ann@example.com"));
        contacts.addItem(card);
        // Searches on the FN field; getField("FN") reads back the name that setFormattedName
        // stored.
        for (Iterator found = contacts.items("FN", "Ann"); found.hasNext();)
        {
            Item item = (Item) found.next();
            System.out.println("Found " + item.getField("FN").getString() + ", " + item.getField("EMAIL").getString());
        }
        contacts.close();

        // Calendar: add an appointment and list today's items
        CalendarDatabase calendar = CalendarDatabase.openDatabase();
        CalendarEntry entry = new CalendarEntry();
        entry.addField(new ItemField("SUMMARY", "Lunch"));
        entry.setStartDate(new Date());
        calendar.addItem(entry);
        Calendar day = new GregorianCalendar();
        // Keeps today's date and zeroes the hour, minute and second, giving the start of the
        // current day.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date midnight = day.getTime();
        // The range runs from that midnight to the next one, so it covers the entry whose start
        // was set to now.
        day.add(Calendar.DAY_OF_MONTH, 1);
        for (Iterator today = calendar.items(midnight, day.getTime()); today.hasNext();)
        {
            System.out.println("Today: " + ((Item) today.next()).getField("SUMMARY").getString());
        }
        calendar.close();

        // Serial ports
        for (Enumeration ports = CommPortIdentifier.getPortIdentifiers(); ports.hasMoreElements();)
        {
            System.out.println("Serial port " + ((CommPortIdentifier) ports.nextElement()).getName());
        }

        // Power
        System.out.println("Battery level " + PowerMonitor.getInstance().getBatteryLevel() + "%");

        // Datagrams: a UDP datagram to itself on 127.0.0.1
        DatagramService udp = DatagramService.getServerService(DatagramService.parseAddress("udp://127.0.0.1:9099"));
        udp.send(new Datagram("hello".getBytes(), udp.getAddress()));
        Datagram received = new Datagram(new byte[64]);
        udp.receive(received, 5000);
        // Only getLength bytes of the 64-byte buffer hold received data, so the string is built
        // from that many bytes.
        System.out.println("Received \"" + new String(received.getData(), 0, received.getLength()) + "\" from "
            + received.getAddress());
        udp.close();
        System.exit(0);
    }

    /** Waits up to five seconds for a connection to reach a state, and fails if it does not. */
    private static void waitFor(Connection aConnection, int aState) throws InterruptedException
    {
        // Up to 100 checks 50 ms apart, a wait of at most five seconds.
        for (int i = 0; i < 100 && aConnection.getState() != aState; i++)
        {
            Thread.sleep(50);
        }
        // The check is repeated after the loop to tell reaching the state apart from running out
        // of tries.
        if (aConnection.getState() != aState)
        {
            throw new IllegalStateException("Connection state " + aConnection.getState() + ", expected " + aState);
        }
    }
}
