/*
 * Drives calls through the JTAPI provider and checks the exact listener events they produce, using
 * a recorder proxy that turns each listener call into a line of text on a queue. Each test opens a
 * fresh provider, and after it the provider is shut down and the phone reset. The helpers dial,
 * connected and ringIn bring a call to a known state and consume its setup events, so later reads
 * see only the events of a test's own steps. EtelCall methods play the far end: answering, hanging
 * up, ringing in or being busy.
 */
package com.galrara.javax.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.ConnectionEvent;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalConnectionEvent;
import javax.telephony.TerminalConnectionListener;
import javax.telephony.mobile.MobileProvider;
import javax.telephony.mobile.MobileTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import epoc.EtelCall;
import epoc.EtelGsmPhone;

/**
 * Placing, receiving and ending calls through JTAPI, on the stand-in GSM phone and its far end.
 */
public class TelephonyCallTest
{
    /** The phone's own number. */
    static final String OWN = "+447700900123";

    /**
     * Records the listener calls it is given, as "method party", party being the address of the
     * event's connection; one recorder can act as any listener.
     */
    static class Recorder implements InvocationHandler
    {
        /**
         * Listener threads add and the test thread polls, so a blocking queue hands events over
         * and lets the test wait with a timeout.
         */
        final BlockingQueue<String> iEvents = new LinkedBlockingQueue<String>();

        Object as(Class<?>... aTypes)
        {
            // One proxy implements every interface given, all routed to invoke, so a single
            // recorder can be registered as several listener types at once.
            return Proxy.newProxyInstance(getClass().getClassLoader(), aTypes, this);
        }

        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
        {
            String name = aMethod.getName();
            // Object methods are answered by identity and not recorded, so the proxy works in
            // listener collections that compare or hash it, as removeCallListener needs.
            if (name.equals("equals")) return Boolean.valueOf(aProxy == aArgs[0]);
            if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(aProxy));
            if (name.equals("toString")) return "recorder";
            // Any other method is treated as a callback whose first argument is the event;
            // call-level events such as callActive have no connection and record the bare method
            // name.
            Connection connection = null;
            if (aArgs[0] instanceof ConnectionEvent) connection = ((ConnectionEvent) aArgs[0]).getConnection();
            // A terminal connection event names its party through its connection, so both kinds
            // record the same form, e.g. "terminalConnectionRinging 5551234".
            if (aArgs[0] instanceof TerminalConnectionEvent)
            {
                connection = ((TerminalConnectionEvent) aArgs[0]).getTerminalConnection().getConnection();
            }
            iEvents.add(connection == null ? name : name + " " + connection.getAddress().getName());
            return null;
        }

        /** Returns the next events, joined by ", " (fewer if they do not come within 5 s). */
        String next(int aCount) throws InterruptedException
        {
            StringBuilder events = new StringBuilder();
            for (int i = 0; i < aCount; i++)
            {
                // Each event waits up to 5 s on its own; a missing event ends the string early, so
                // the caller's assert fails on the shortened text.
                String event = iEvents.poll(5, TimeUnit.SECONDS);
                if (event == null) break;
                events.append(i == 0 ? "" : ", ").append(event);
            }
            return events.toString();
        }
    }

    private MobileProvider iProvider;
    private Terminal iTerminal;
    private Address iAddress;
    private final Recorder iRecorder = new Recorder();
    /**
     * The proxy implements TerminalConnectionListener, which JTAPI derives from CallListener, so
     * it receives call, connection and terminal connection events.
     */
    private final CallListener iListener = (CallListener) iRecorder.as(TerminalConnectionListener.class);

    @Before
    public void openProvider() throws Exception
    {
        // Index 0 is safe because providerShowsThePhone asserts exactly one terminal and one
        // address.
        iProvider = (MobileProvider) JtapiPeerFactory.getJtapiPeer(null).getProvider(null);
        iTerminal = iProvider.getTerminals()[0];
        iAddress = iProvider.getAddresses()[0];
    }

    @After
    public void closeProvider()
    {
        // Runs after every test, a failed one too, so the next test starts from a closed provider
        // and a reset phone.
        iProvider.shutdown();
        EtelGsmPhone.reset();
    }

    /** Dials a number with the recorder on the call, and waits until it alerts. */
    private Call dial(String aNumber) throws Exception
    {
        Call call = iProvider.createCall();
        call.addCallListener(iListener);
        // Eight events are expected in order: the call goes active, the own side's connection and
        // terminal connection appear, then the far side's, which goes in progress, alerting and
        // ringing.
        call.connect(iTerminal, iAddress, aNumber);
        assertEquals("callActive, connectionCreated " + OWN + ", terminalConnectionCreated " + OWN
            + ", connectionCreated " + aNumber + ", terminalConnectionCreated " + aNumber
            + ", connectionInProgress " + aNumber + ", connectionAlerting " + aNumber
            + ", terminalConnectionRinging " + aNumber, iRecorder.next(8));
        return call;
    }

    /** Dials a number that answers, and waits until the call is connected. */
    private Call connected(String aNumber) throws Exception
    {
        Call call = dial(aNumber);
        // The far end picks up; each side then reports connected and active, the own address
        // first.
        EtelCall.remoteAnswer();
        assertEquals("connectionConnected " + OWN + ", terminalConnectionActive " + OWN + ", connectionConnected "
            + aNumber + ", terminalConnectionActive " + aNumber, iRecorder.next(4));
        return call;
    }

    /** Rings in from a number with the recorder on the own address, and waits until it rings. */
    private void ringIn(String aNumber) throws Exception
    {
        iAddress.addCallListener(iListener);
        // Unlike dial, there is no callActive and the alerting and ringing are on the own address
        // rather than the caller's number.
        EtelCall.ringIn(aNumber);
        assertEquals("connectionCreated " + OWN + ", terminalConnectionCreated " + OWN + ", connectionCreated "
            + aNumber + ", terminalConnectionCreated " + aNumber + ", connectionAlerting " + OWN
            + ", terminalConnectionRinging " + OWN, iRecorder.next(6));
    }

    /**
     * Waits until the provider has no call left: a call's end may be completed on the event
     * thread, by the phone's report of the hang-up.
     */
    private void awaitNoCalls() throws Exception
    {
        // Polls every 10 ms for at most 500 rounds, about 5 s; no calls shows as getCalls
        // returning null, which the final assert requires.
        for (int i = 0; i < 500 && iProvider.getCalls() != null; i++)
        {
            Thread.sleep(10);
        }
        assertNull(iProvider.getCalls());
    }

    @Test
    public void placeACallAndHangUp() throws Exception
    {
        // Disconnecting one connection ends the whole two-party call: both sides disconnect and
        // drop, then the call goes invalid and its event transmission ends.
        Connection[] connections = connected("5551234").getConnections();
        connections[0].disconnect();
        assertEquals("connectionDisconnected " + OWN + ", terminalConnectionDropped " + OWN
            + ", connectionDisconnected 5551234, terminalConnectionDropped 5551234, callInvalid,"
            + " callEventTransmissionEnded", iRecorder.next(6));
        // Checked without waiting, unlike awaitNoCalls, so a local disconnect must remove the call
        // before it returns.
        assertNull(iProvider.getCalls());
    }

    @Test
    public void farEndHangsUp() throws Exception
    {
        Call call = connected("5551234");
        // The connections are taken before the hang-up, while the call still lists them, so their
        // states can be checked after it.
        Connection[] connections = call.getConnections();
        EtelCall.remoteHangup();
        // Only the tail of the six events is fixed, since the order of the disconnect events after
        // a far-end hang-up is not asserted.
        assertTrue(iRecorder.next(6).endsWith("callInvalid, callEventTransmissionEnded"));
        assertEquals(Call.INVALID, call.getState());
        assertEquals(Connection.DISCONNECTED, connections[0].getState());
        assertEquals(Connection.DISCONNECTED, connections[1].getState());
    }

    /** Dials a busy number, waits for the given number of events, and ends the failed call. */
    private void endBusyCall(int aEvents) throws Exception
    {
        // Clears earlier events, as busyNumberFailsAndIsEnded runs this twice with the same
        // recorder.
        iRecorder.iEvents.clear();
        Call call = iProvider.createCall();
        // No listener goes on the call here; events come only from the address or terminal the
        // test registered the recorder on.
        call.connect(iTerminal, iAddress, "5550000");
        // Only the tail is fixed: the count is 7 with the recorder on the address and 6 on the
        // terminal, while the last three events match.
        assertTrue(iRecorder.next(aEvents).endsWith(
            "connectionInProgress 5550000, connectionFailed 5550000, terminalConnectionDropped 5550000"));
        // A failed far connection leaves the call ACTIVE; disconnecting connection 1 then makes it
        // INVALID and removes it from the provider at once.
        assertEquals(Call.ACTIVE, call.getState());

        call.getConnections()[1].disconnect();
        assertEquals(Call.INVALID, call.getState());
        assertNull(iProvider.getCalls());
    }

    @Test
    public void busyNumberFailsAndIsEnded() throws Exception
    {
        // Set once for both runs, which dial the same number.
        EtelCall.setBusy("5550000");
        iAddress.addCallListener(iListener);
        endBusyCall(7);
        // The same with the listener on the terminal instead.
        iAddress.removeCallListener(iListener);
        iTerminal.addCallListener(iListener);
        endBusyCall(6);
    }

    @Test
    public void answerAnIncomingCall() throws Exception
    {
        ringIn("+447700900999");
        // Answering is done on the own terminal connection; both connections are CONNECTED right
        // after, with no wait.
        TerminalConnection ringing = iTerminal.getTerminalConnections()[0];
        ringing.answer();
        Call call = iProvider.getCalls()[0];
        assertEquals(Connection.CONNECTED, call.getConnections()[0].getState());
        assertEquals(Connection.CONNECTED, call.getConnections()[1].getState());

        // The far end's hang-up may complete on the event thread, so awaitNoCalls polls instead of
        // asserting at once.
        EtelCall.remoteHangup();
        awaitNoCalls();
        assertEquals(Call.INVALID, call.getState());
    }

    @Test
    public void rejectAnIncomingCall() throws Exception
    {
        ringIn("+447700900999");
        Call call = iProvider.getCalls()[0];
        // Disconnecting the own address's connection while it rings rejects the call.
        iAddress.getConnections()[0].disconnect();
        awaitNoCalls();
        assertEquals(Call.INVALID, call.getState());
    }

    @Test
    public void dtmfDuringACall() throws Exception
    {
        MobileTerminal terminal = (MobileTerminal) iTerminal;
        // With no call connected, generateDTMF returns false.
        assertFalse(terminal.generateDTMF("1"));
        connected("5551234");
        // Characters that are not tones are dropped: of "12a#" only "12#" reaches the phone,
        // startDTMF('5') adds 5 and 'x' is refused, giving "12#5".
        assertTrue(terminal.generateDTMF("12a#"));
        assertTrue(terminal.startDTMF('5'));
        terminal.stopDTMF();
        assertFalse(terminal.startDTMF('x'));
        assertEquals("12#5", EtelGsmPhone.getDtmfTones());
    }
}
