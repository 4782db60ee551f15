/*
 * Checks what the JTAPI provider reports about the phone, its networks, radio and service state,
 * and how network scans interact with cancellation and with a concurrent call waiting query. Each
 * test opens a fresh provider, and after it the provider is shut down and the phone reset.
 * TelephonyCallTest's Recorder turns listener calls into text events. Helper threads, watched
 * through Thread.getState, let the test act while a scan is blocked inside the provider.
 */
package com.galrara.javax.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;
import javax.telephony.ProviderListener;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalConnectionListener;
import javax.telephony.mobile.MobileAddress;
import javax.telephony.mobile.MobileNetwork;
import javax.telephony.mobile.MobileProvider;
import javax.telephony.mobile.MobileProviderListener;
import javax.telephony.mobile.MobileRadio;
import javax.telephony.mobile.MobileRadioListener;
import javax.telephony.mobile.MobileTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import epoc.EtelCall;
import epoc.EtelGsmPhone;
import epoc.EtelGsmPhoneId;
import epoc.EtelGsmTimeZone;

/**
 * The provider, its terminal, the networks, radio and service state through JTAPI, on the
 * stand-in GSM phone.
 */
public class TelephonyProviderTest
{
    private MobileProvider iProvider;
    private Terminal iTerminal;
    private Address iAddress;
    /**
     * Events read as the method name, followed by a party when the event has a connection.
     */
    private final TelephonyCallTest.Recorder iRecorder = new TelephonyCallTest.Recorder();

    @Before
    public void openProvider() throws Exception
    {
        iProvider = (MobileProvider) JtapiPeerFactory.getJtapiPeer(null).getProvider(null);
        iTerminal = iProvider.getTerminals()[0];
        iAddress = iProvider.getAddresses()[0];
    }

    @After
    public void closeProvider()
    {
        iProvider.shutdown();
        EtelGsmPhone.reset();
    }

    @Test
    public void providerShowsThePhone() throws Exception
    {
        assertEquals(Provider.IN_SERVICE, iProvider.getState());
        assertEquals(1, iProvider.getAddresses().length);
        assertEquals(TelephonyCallTest.OWN, iAddress.getName());
        assertEquals(1, iProvider.getTerminals().length);
        MobileTerminal terminal = (MobileTerminal) iTerminal;
        assertEquals(EtelGsmPhoneId.MODEL, terminal.getName());
        assertEquals(EtelGsmPhoneId.SERIAL, terminal.getTerminalId());
        assertEquals(EtelGsmPhoneId.MANUFACTURER, terminal.getManufacturerName());

        MobileNetwork network = iProvider.getCurrentNetwork();
        assertEquals("23415", network.getCode());
        assertEquals(Arrays.asList("Home", "Home Network"), Arrays.asList(network.getNames()));
        assertTrue(network.isCurrent());
        // The provider object itself implements MobileRadio, so the same instance is cast.
        MobileRadio radio = (MobileRadio) iProvider;
        assertEquals(EtelGsmPhone.SIGNAL, radio.getSignalLevel());
        // The maximum is a fixed value, while the current level comes from EtelGsmPhone.SIGNAL,
        // which setSignal changes in radioSignalAndServiceState.
        assertEquals(31, radio.getMaxSignalLevel());
    }

    @Test
    public void availableNetworksAndCancelledScan() throws Exception
    {
        StringBuilder networks = new StringBuilder();
        // Each network is written as code, names joined by "/" and its flags, so one string
        // compare checks the order, names and flags of all three.
        for (MobileNetwork network : iProvider.getAvailableNetworks(true))
        {
            networks.append(network.getCode()).append(' ').append(String.join("/", network.getNames()))
                .append(network.isAvailable() ? " available" : "").append(network.isCurrent() ? " current" : "")
                .append(network.isRestricted() ? " restricted" : "").append("; ");
        }
        assertEquals("23415 Home/Home Network available current; 23410 Other/Other Network available; "
            + "23420 Barred/Barred Network restricted; ", networks.toString());

        // A cancel with no scan running cancels the next scan, which leaves no answer behind.
        iProvider.cancelAvailableNetworkRequest();
        // fail() runs only if the scan returns, so reaching the catch is the pass.
        try
        {
            iProvider.getAvailableNetworks(true);
            fail();
        }
        catch (ResourceUnavailableException e)
        {
        }
        // A query right after the cancelled scan still gets true, the same answer as in
        // callWaitingAndSubscription.
        assertTrue(((MobileAddress) iAddress).getCallWaiting());

        // With scans held, the scanner thread blocks inside getAvailableNetworks until it is
        // cancelled or the hold is lifted.
        EtelGsmPhone.holdScans(true);
        // A one-element array lets the lambda hand back its exception, since captured locals must
        // be effectively final.
        final Exception[] thrown = new Exception[1];
        Thread scanner = new Thread(() ->
        {
            try
            {
                iProvider.getAvailableNetworks(true);
            }
            catch (Exception e)
            {
                thrown[0] = e;
            }
        });
        scanner.start();
        // Waits up to about 5 s for the scanner to reach WAITING, so the cancel lands during the
        // scan; a cancel before it would hit the next scan instead, as shown above.
        for (int i = 0; i < 500 && scanner.getState() != Thread.State.WAITING; i++)
        {
            Thread.sleep(10);
        }
        iProvider.cancelAvailableNetworkRequest();
        // If the scanner never ends, thrown[0] stays null and the instanceof assert fails.
        scanner.join(5000);
        assertTrue(thrown[0] instanceof ResourceUnavailableException);

        // A call waiting query during a scan gets its own answer, and the scan its own.
        final Object[] results = new Object[2];
        scanner = new Thread(() ->
        {
            try
            {
                results[0] = Integer.valueOf(iProvider.getAvailableNetworks(true).length);
            }
            catch (Exception e)
            {
                results[0] = e;
            }
        });
        scanner.start();
        for (int i = 0; i < 500 && scanner.getState() != Thread.State.WAITING; i++)
        {
            Thread.sleep(10);
        }
        Thread query = new Thread(() ->
        {
            try
            {
                results[1] = Boolean.valueOf(((MobileAddress) iAddress).getCallWaiting());
            }
            catch (Exception e)
            {
                results[1] = e;
            }
        });
        query.start();
        // BLOCKED on a lock or WAITING for the phone both show that the query has started while
        // the scan is still held.
        for (int i = 0; i < 500 && query.getState() != Thread.State.BLOCKED
            && query.getState() != Thread.State.WAITING; i++)
        {
            Thread.sleep(10);
        }
        // Lifting the hold lets both finish; results of 3 networks and true show that neither
        // request got the other's answer.
        EtelGsmPhone.holdScans(false);
        scanner.join(5000);
        query.join(5000);
        assertEquals(Arrays.asList(Integer.valueOf(3), Boolean.TRUE), Arrays.asList(results));
    }

    @Test
    public void networkTimeAndZone() throws Exception
    {
        // Network time is checked only to within 5 s of the local clock.
        assertTrue(Math.abs(iProvider.getNetworkTime().getTime() - System.currentTimeMillis()) < 5000);
        // The two settings give a positive offset with a half-hour part and a negative whole-hour
        // one, so both the sign and the minutes of the id are checked.
        EtelGsmTimeZone.setZone(22);
        assertEquals("GMT+05:30", iProvider.getNetworkTimeZone().getID());
        EtelGsmTimeZone.setZone(-20);
        assertEquals("GMT-05:00", iProvider.getNetworkTimeZone().getID());
    }

    @Test
    public void callWaitingAndSubscription() throws Exception
    {
        MobileAddress address = (MobileAddress) iAddress;
        assertTrue(address.getCallWaiting());
        address.setCallWaiting(false);
        assertFalse(address.getCallWaiting());
        assertEquals(EtelGsmPhone.IMSI, address.getSubscriptionId());
    }

    @Test
    public void radioSignalAndServiceState() throws Exception
    {
        // One proxy is both a provider and a radio listener, so all events land in one queue in
        // delivery order.
        Object listener = iRecorder.as(MobileProviderListener.class, MobileRadioListener.class);
        iProvider.addProviderListener((ProviderListener) listener);
        MobileRadio radio = (MobileRadio) iProvider;
        radio.addRadioListener((MobileRadioListener) listener);

        // A signal change fires only signalLevelChanged, and the new level can be read at once.
        EtelGsmPhone.setSignal(5);
        assertEquals("signalLevelChanged", iRecorder.next(1));
        assertEquals(5, radio.getSignalLevel());

        // Registration 2 fires providerInService then serviceRestricted; the state stays
        // IN_SERVICE and getMobileState then reads 19.
        EtelGsmPhone.setRegistration(2);
        assertEquals("providerInService, serviceRestricted", iRecorder.next(2));
        assertEquals(Provider.IN_SERVICE, iProvider.getState());
        assertEquals(19, iProvider.getMobileState());

        // Registration 5 fires a single providerInService and turns roaming on.
        EtelGsmPhone.setRegistration(5);
        assertEquals("providerInService", iRecorder.next(1));
        assertTrue(iProvider.isRoaming());

        // Radio off fires radioOff before providerOutOfService and takes the provider out of
        // service.
        EtelGsmPhone.setRadio(false);
        assertEquals("radioOff, providerOutOfService", iRecorder.next(2));
        assertEquals(Provider.OUT_OF_SERVICE, iProvider.getState());
        assertFalse(radio.getRadioState());

        // Both changes come before the read: radio on and registration 1 together give radioOn,
        // providerInService, and roaming is off again.
        EtelGsmPhone.setRadio(true);
        EtelGsmPhone.setRegistration(1);
        assertEquals("radioOn, providerInService", iRecorder.next(2));
        assertEquals(Provider.IN_SERVICE, iProvider.getState());
        assertFalse(iProvider.isRoaming());
    }

    @Test
    public void capabilities() throws Exception
    {
        // A new idle call can connect, while the ringing call, which already has connections,
        // cannot.
        assertTrue(iProvider.getCapabilities().isObservable());
        Call call = iProvider.createCall();
        assertTrue(call.getCapabilities(iTerminal, iAddress).canConnect());

        // The six ringIn events are awaited before taking the terminal connection, so it exists
        // and is ringing.
        iAddress.addCallListener((CallListener) iRecorder.as(TerminalConnectionListener.class));
        EtelCall.ringIn("+447700900999");
        assertTrue(iRecorder.next(6).endsWith("terminalConnectionRinging " + TelephonyCallTest.OWN));
        TerminalConnection ringing = iTerminal.getTerminalConnections()[0];
        assertTrue(ringing.getCapabilities().canAnswer());
        assertTrue(ringing.getConnection().getCapabilities().canDisconnect());
        assertFalse(ringing.getConnection().getCall().getCapabilities(iTerminal, iAddress).canConnect());
    }

    /** Dials with the recorder on the call, and waits until the far end alerts. */
    private Call dialWithRecorder() throws Exception
    {
        Call call = iProvider.createCall();
        call.addCallListener((CallListener) iRecorder.as(TerminalConnectionListener.class));
        call.connect(iTerminal, iAddress, "5551234");
        // The same eight events as TelephonyCallTest.dial; only the last one is checked.
        assertTrue(iRecorder.next(8).endsWith("terminalConnectionRinging 5551234"));
        return call;
    }

    @Test
    public void shutdownAndReopen() throws Exception
    {
        // A call is left ringing so that shutdown has a live call to end.
        Call call = dialWithRecorder();
        iProvider.addProviderListener((ProviderListener) iRecorder.as(ProviderListener.class));

        // The call is INVALID right after shutdown returns, and the recorder sees the call's end
        // before the provider's.
        iProvider.shutdown();
        assertEquals(Call.INVALID, call.getState());
        assertTrue(iRecorder.next(8).endsWith("callInvalid, callEventTransmissionEnded, providerShutdown,"
            + " providerEventTransmissionEnded"));
        assertEquals(Provider.SHUTDOWN, iProvider.getState());

        // The ended call no longer holds the line: the new provider can dial.
        openProvider();
        // The openProvider call above replaced iProvider with a new provider, which is in service;
        // the @After shuts down this second one.
        assertEquals(Provider.IN_SERVICE, iProvider.getState());
        dialWithRecorder();
    }
}
