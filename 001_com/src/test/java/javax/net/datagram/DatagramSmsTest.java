package javax.net.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import epoc.SMSSession;

/**
 * Text messages sent through an sms:// service, on the stand-in SMS stack.
 */
public class DatagramSmsTest
{
    @After
    public void clearMessages()
    {
        // The inbox and sent log are static, so without clearing them messages from this test
        // would add to the counts of the next one.
        SMSSession.clear();
    }

    @Test
    public void ownNumberLandsInInboxOthersInSentLog() throws IOException
    {
        // The service address only opens the service; each datagram carries its own destination.
        DatagramService sms = DatagramService.getService(DatagramService.parseAddress("sms://+44 20 1234"));
        try
        {
            // The expected results show this is the phone's own number: the message appears in the
            // inbox, not in the sent log.
            sms.send(new Datagram("to me".getBytes(), DatagramService.parseAddress("sms://+44 7700 900123")));
            sms.send(new Datagram("to you".getBytes(), DatagramService.parseAddress("sms:+44 20 1234")));
            try
            {
                // 161 bytes is one more than the 160-byte maximum length of an sms service, so
                // send must throw IOException before anything is stored.
                sms.send(new Datagram(new byte[161], DatagramService.parseAddress("sms:+4420")));
                fail("161 bytes sent");
            }
            catch (IOException e)
            {
                // Too long.
            }
        }
        finally
        {
            sms.close();
        }
        List<SMSSession.Message> inbox = SMSSession.getInbox();
        assertEquals(1, inbox.size());
        assertEquals("to me", new String(inbox.get(0).iData));
        List<SMSSession.Message> sent = SMSSession.getSentLog();
        assertEquals(1, sent.size());
        // The recipient keeps the spaced form given in the address, "+44 20 1234", not a
        // normalised one.
        assertEquals("+44 20 1234", sent.get(0).iTo);
        assertEquals("to you", new String(sent.get(0).iData));
    }
}
