/*
 * Exercises the javax.comm serial port API on the simulated device: port listing, ownership
 * hand-over, bytes and control lines between the paired ports, event notifications, receive
 * timeout and threshold, flow control, buffer sizes and breaks. Each test opens ports through
 * open(), which records them so that the @After method can close whatever a test leaves open.
 * Checks that depend on other threads use bounded polls or Future.get with a timeout, so a missing
 * event fails the test rather than hanging it.
 */
package javax.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * Serial ports through CommPortIdentifier, on the stand-in device: COM1 and COM2 are wired to
 * each other like a null-modem cable, IRCOM1 has nothing at its far end.
 */
public class SerialPortTest
{
    /**
     * Every port opened through open(), in opening order. closePorts walks this list after each
     * test.
     */
    private final List<CommPort> iOpened = new ArrayList<CommPort>();

    private SerialPort open(String aName, String aOwner) throws Exception
    {
        // Waits up to 1000 ms for ownership. The cast holds because every listed port reports
        // PORT_SERIAL, as listsTheDevicePorts checks.
        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(aName).open(aOwner, 1000);
        iOpened.add(port);
        return port;
    }

    private static long millisSince(long aStart)
    {
        // Milliseconds elapsed since an earlier System.nanoTime() reading; for example,
        // 300,000,000 ns gives 300. nanoTime is used because it is not affected by changes to the
        // wall clock.
        return (System.nanoTime() - aStart) / 1000000;
    }

    @After
    public void closePorts()
    {
        for (CommPort port : iOpened)
        {
            try
            {
                // A port the test has already closed can throw IllegalStateException here.
                // Ignoring it lets the loop still close the remaining ports.
                port.close();
            }
            catch (IllegalStateException alreadyClosed)
            {
            }
        }
    }

    @Test
    public void listsTheDevicePorts() throws Exception
    {
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();)
        {
            // The raw Enumeration gives Objects, so each element is cast.
            CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
            assertEquals(CommPortIdentifier.PORT_SERIAL, id.getPortType());
            names.add(id.getName());
        }
        // List equality also checks order, so this pins the order in which the device lists its
        // ports.
        assertEquals(Arrays.asList("COM1", "COM2", "IRCOM1"), names);
        try
        {
            // An unknown name must throw NoSuchPortException; fail() runs only if it does not.
            CommPortIdentifier.getPortIdentifier("COM9");
            fail();
        }
        catch (NoSuchPortException expected)
        {
        }
    }

    @Test
    public void bytesWrittenOnOnePortAreReadOnTheOther() throws Exception
    {
        SerialPort com1 = open("COM1", "appA");
        // The same owner name may hold both ports at once.
        SerialPort com2 = open("COM2", "appA");
        CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
        assertEquals("appA", id.getCurrentOwner());
        com1.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        com2.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        assertEquals(115200, com1.getBaudRate());
        try
        {
            // Nine data bits is rejected with this exact message. The check after the catch shows
            // that the failed call left the earlier 115200 baud setting unchanged.
            com1.setSerialPortParams(9600, 9, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            fail();
        }
        catch (UnsupportedCommOperationException expected)
        {
            assertEquals("Invalid data bits value: 9", expected.getMessage());
        }
        assertEquals(115200, com1.getBaudRate());

        com1.getOutputStream().write("AT\r\n".getBytes());
        byte[] received = new byte[4];
        // readFully loops until all four bytes have arrived, because a single read may return
        // fewer.
        new DataInputStream(com2.getInputStream()).readFully(received);
        assertEquals("AT\r\n", new String(received));

        // The stream is taken before close. Afterwards, reading from it must throw IOException,
        // and the port has no owner.
        InputStream in = com1.getInputStream();
        com1.close();
        assertNull(id.getCurrentOwner());
        try
        {
            in.read();
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void ownerIsAskedToGiveThePortUp() throws Exception
    {
        final SerialPort first = open("COM1", "appA");
        CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        // Records each ownership event and never gives the port up.
        CommPortOwnershipListener keeping = type -> events.add(type);
        id.addPortOwnershipListener(keeping);
        try
        {
            // appB's request reaches appA's listener, but nothing closes the port, so the open
            // fails after waiting up to 1000 ms. The exception names the owner that kept the port.
            id.open("appB", 1000);
            fail();
        }
        catch (PortInUseException expected)
        {
            assertEquals("appA", expected.currentOwner);
        }
        id.removePortOwnershipListener(keeping);

        CommPortOwnershipListener yielding = type ->
        {
            events.add(type);
            // Closing the first port from inside the callback frees it while appB's open is still
            // waiting, so that open succeeds.
            if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) first.close();
        };
        id.addPortOwnershipListener(yielding);
        CommPort second = id.open("appB", 1000);
        assertEquals("appB", id.getCurrentOwner());
        second.close();
        id.removePortOwnershipListener(yielding);
        // Both listeners add to one queue. The first REQUESTED comes from the refused open, and
        // the second from the open that succeeds. PORT_OWNED marks appB taking the port, and
        // PORT_UNOWNED is heard because the yielding listener is still registered when
        // second.close() runs.
        assertEquals(Arrays.asList(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED,
            CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED, CommPortOwnershipListener.PORT_OWNED,
            CommPortOwnershipListener.PORT_UNOWNED),
            new ArrayList<Integer>(events));
    }

    @Test
    public void listenerHearsTheOtherEnd() throws Exception
    {
        SerialPort com1 = open("COM1", "appA");
        SerialPort com2 = open("COM2", "appB");
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // Each event is recorded as its type, a space and its new value.
        com1.addEventListener(event -> events.add(event.getEventType() + " " + event.getNewValue()));
        com1.notifyOnDataAvailable(true);
        com1.notifyOnCTS(true);
        com1.notifyOnDSR(true);
        com1.notifyOnOutputEmpty(true);

        com2.getOutputStream().write('x');
        // One byte written on COM2 shows up on COM1 as DATA_AVAILABLE with new value true.
        assertEquals(SerialPortEvent.DATA_AVAILABLE + " true", events.poll(5, TimeUnit.SECONDS));
        assertEquals('x', com1.getInputStream().read());
        // With the notification off again, the bytes the input thread takes can still be read.
        com1.notifyOnDataAvailable(false);
        com2.getOutputStream().write("ab".getBytes());
        long start = System.nanoTime();
        // No event will announce these bytes now, so the test polls available() for up to five
        // seconds.
        while (com1.getInputStream().available() < 2 && millisSince(start) < 5000)
        {
            Thread.sleep(10);
        }
        assertEquals(2, com1.getInputStream().available());
        // Reads 'a' and leaves 'b' unread, which the close at the end of this test relies on.
        assertEquals('a', com1.getInputStream().read());
        com2.setRTS(true);
        // RTS raised on COM2 is seen as CTS on COM1, and DTR as DSR. This matches
        // controlLinesReachTheOtherEnd.
        assertEquals(SerialPortEvent.CTS + " true", events.poll(5, TimeUnit.SECONDS));
        com2.setRTS(false);
        assertEquals(SerialPortEvent.CTS + " false", events.poll(5, TimeUnit.SECONDS));
        com2.setDTR(true);
        assertEquals(SerialPortEvent.DSR + " true", events.poll(5, TimeUnit.SECONDS));
        com1.getOutputStream().write('y');
        assertEquals(SerialPortEvent.OUTPUT_BUFFER_EMPTY + " true", events.poll(5, TimeUnit.SECONDS));

        // A read made as soon as the input thread starts gets the waiting byte; close ends a blocked read.
        com2.notifyOnDataAvailable(true);
        final InputStream in = com2.getInputStream();
        // The read runs on its own thread through a FutureTask, so a read that never returns is
        // bounded by get's timeout.
        FutureTask<Integer> read = new FutureTask<Integer>(() -> in.read());
        new Thread(read).start();
        assertEquals('y', read.get(5, TimeUnit.SECONDS).intValue());
        FutureTask<Integer> blocked = new FutureTask<Integer>(() -> in.read());
        Thread reader = new Thread(blocked);
        reader.start();
        // WAITING shows the reader is blocked inside read, so the close below tests ending a
        // blocked read rather than one not yet started.
        while (reader.getState() != Thread.State.WAITING)
        {
            Thread.sleep(10);
        }
        com2.close();
        // The blocked read returns -1 on close instead of throwing.
        assertEquals(-1, blocked.get(2, TimeUnit.SECONDS).intValue());

        // Closing ends the input thread, also one that waits for its buffer ('b' unread) to drain.
        com1.close();
        // Input threads are found by their class-name suffix. Each is joined for up to two seconds
        // and must then have ended.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getClass().getName().endsWith("$InputThread"))
            {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void controlLinesReachTheOtherEnd() throws Exception
    {
        SerialPort com1 = open("COM1", "appA");
        SerialPort com2 = open("COM2", "appA");
        // DTR on COM1 drives both DSR and CD on COM2, and RTS drives CTS.
        com1.setDTR(true);
        com1.setRTS(false);
        assertTrue(com1.isDTR());
        assertFalse(com1.isRTS());
        assertTrue(com2.isDSR());
        assertTrue(com2.isCD());
        assertFalse(com2.isCTS());
        com1.setDTR(false);
        com1.setRTS(true);
        assertFalse(com2.isDSR());
        assertFalse(com2.isCD());
        assertTrue(com2.isCTS());
    }

    @Test
    public void readsWaitForTheTimeoutOrTheThreshold() throws Exception
    {
        SerialPort com1 = open("COM1", "appA");
        SerialPort com2 = open("COM2", "appA");
        final InputStream in = com2.getInputStream();
        OutputStream out = com1.getOutputStream();
        com2.enableReceiveTimeout(300);
        long start = System.nanoTime();
        // With a 300 ms receive timeout and no data, read gives -1. The 250 to 2000 ms window
        // allows for timer slack on both sides.
        assertEquals(-1, in.read());
        assertTrue(millisSince(start) >= 250 && millisSince(start) < 2000);

        com2.disableReceiveTimeout();
        com2.enableReceiveThreshold(4);
        // With a threshold of 4, a read into an 8-byte buffer waits for at least four bytes. After
        // "ab" it is still waiting when the 200 ms get times out, and after "cd" it returns 4.
        FutureTask<Integer> read = new FutureTask<Integer>(() -> in.read(new byte[8]));
        new Thread(read).start();
        out.write("ab".getBytes());
        try
        {
            read.get(200, TimeUnit.MILLISECONDS);
            fail();
        }
        catch (TimeoutException expected)
        {
        }
        out.write("cd".getBytes());
        assertEquals(4, read.get(5, TimeUnit.SECONDS).intValue());

        com2.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
        // The assertion pins the OR of the two RTS/CTS flags at 3.
        assertEquals(3, com2.getFlowControlMode());
        try
        {
            // Mode 16 is rejected with this exact message, and the earlier mode 3 is kept.
            com2.setFlowControlMode(16);
            fail();
        }
        catch (UnsupportedCommOperationException expected)
        {
            assertEquals("Flow Control Mode 16 Not Supported", expected.getMessage());
        }
        assertEquals(3, com2.getFlowControlMode());
    }

    @Test
    public void buffersAndBreak() throws Exception
    {
        SerialPort com1 = open("COM1", "appA");
        SerialPort com2 = open("COM2", "appA");
        com1.setInputBufferSize(4096);
        com1.setOutputBufferSize(512);
        assertEquals(4096, com1.getInputBufferSize());
        assertEquals(512, com1.getOutputBufferSize());
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        com2.addEventListener(event -> events.add(event.getEventType()));
        com2.notifyOnBreakInterrupt(true);
        // A 100 ms break sent on COM1 arrives at COM2 as a BI event.
        com1.sendBreak(100);
        assertEquals(SerialPortEvent.BI, events.poll(5, TimeUnit.SECONDS).intValue());

        // A break with no listener is dropped, and a listener added later hears the next one.
        com2.removeEventListener();
        com2.notifyOnBreakInterrupt(true);
        // This break is sent while COM2 has no listener. The BI that the poll below expects comes
        // from the break sent after the listener is added again.
        com1.sendBreak(100);
        com2.addEventListener(event -> events.add(event.getEventType()));
        com1.sendBreak(100);
        assertEquals(SerialPortEvent.BI, events.poll(5, TimeUnit.SECONDS).intValue());
    }
}
