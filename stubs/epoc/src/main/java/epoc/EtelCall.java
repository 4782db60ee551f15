/*
 * Stand-in for the EPOC device's telephony server (library jetel): the voice calls, kept in
 * memory, and the natives of com.galrara.epoc.etel.EtelCall.
 */
package epoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The calls of the voice line, one in progress at a time. Each status change (0 unknown, 1 idle,
 * 2 dialling, 3 ringing, 4 answering, 5 connecting, 6 connected, 7 hanging up) is posted to every
 * session attached to the call. The far end is played by {@link #ringIn}, {@link #remoteAnswer},
 * {@link #remoteHangup} and {@link #setBusy}.
 */
public final class EtelCall
{
    /** Error: a bad number or tone. */
    static final int BAD_ARGUMENT = -6;
    /** Error: a call is already in progress, or the call is not in the right state. */
    static final int IN_USE = -14;
    /** Cause of a call that ends on a busy number. */
    static final int BUSY_DETECTED = -2004;

    /** One call: its name, status, remote number and attached sessions. */
    private static final class PhoneCall
    {
        String iName;
        int iStatus = 1;
        String iRemote;
        final List<Integer> iSessions = new ArrayList<Integer>();
    }

    private static PhoneCall iLive;
    private static int iLastName;
    private static final Set<String> iBusy = new HashSet<String>();

    private EtelCall()
    {
    }

    /**
     * A call rings in from a number: each open line is told of it.
     */
    public static synchronized void ringIn(String aNumber)
    {
        iLive = new PhoneCall();
        iLive.iName = "Call" + (++iLastName);
        iLive.iRemote = aNumber;
        iLive.iStatus = 3;
        for (Integer line : EtelObject.open("EtelGsmLine"))
        {
            EtelObject.post(line.intValue(), "incomingCall", iLive.iName);
        }
    }

    /**
     * The far end answers the dialled call.
     */
    public static synchronized void remoteAnswer()
    {
        if (iLive != null && iLive.iStatus == 5) change(iLive, 6, 0);
    }

    /**
     * The far end hangs up the call in progress.
     */
    public static synchronized void remoteHangup()
    {
        if (iLive != null) end(iLive, 0);
    }

    /**
     * Sets the numbers that are busy when dialled.
     */
    public static synchronized void setBusy(String... aNumbers)
    {
        iBusy.clear();
        iBusy.addAll(Arrays.asList(aNumbers));
    }

    /** Ends the call in progress without telling anyone, and clears the busy numbers. */
    static synchronized void reset()
    {
        iLive = null;
        iBusy.clear();
    }

    /** Returns true while a call is connected. */
    static synchronized boolean connected()
    {
        return iLive != null && iLive.iStatus == 6;
    }

    /** Returns the line's status: that of the call in progress, else idle. */
    static synchronized int lineStatus()
    {
        return (iLive == null) ? 1 : iLive.iStatus;
    }

    /** A session of the call is closed; closing the last one ends the call. */
    static synchronized void closed(int aHandle, Object aCall)
    {
        PhoneCall call = (PhoneCall) aCall;
        call.iSessions.remove(Integer.valueOf(aHandle));
        if (call.iSessions.isEmpty() && call.iStatus != 1) end(call, 0);
    }

    private static void change(PhoneCall aCall, int aStatus, int aCause)
    {
        aCall.iStatus = aStatus;
        for (Integer session : aCall.iSessions)
        {
            EtelObject.post(session.intValue(), "statusChange", Integer.valueOf(aStatus), Integer.valueOf(aCause));
        }
    }

    private static void end(PhoneCall aCall, int aCause)
    {
        if (aCause == 0) change(aCall, 7, 0);
        change(aCall, 1, aCause);
        if (iLive == aCall) iLive = null;
    }

    private static PhoneCall call(int aPeer)
    {
        return (PhoneCall) EtelObject.session(aPeer)[2];
    }

    static synchronized int _create(Object aSelf, int aLine, String aName)
    {
        PhoneCall call = new PhoneCall();
        if (aName != null)
        {
            if (iLive == null || !aName.equals(iLive.iName)) return -1;
            call = iLive;
        }
        int handle = EtelObject.open(aSelf, EtelObject.server(aLine), call);
        call.iSessions.add(Integer.valueOf(handle));
        return handle;
    }

    static synchronized int _dial(Object aSelf, int aPeer, String aNumber)
    {
        PhoneCall call = call(aPeer);
        if (!aNumber.matches("\\+?[0-9*#]+")) return BAD_ARGUMENT;
        if (iLive != null || call.iStatus != 1) return IN_USE;
        iLive = call;
        call.iRemote = aNumber;
        change(call, 2, 0);
        if (iBusy.contains(aNumber))
        {
            end(call, BUSY_DETECTED);
        }
        else
        {
            change(call, 5, 0);
        }
        return 0;
    }

    static synchronized int _answer(Object aSelf, int aPeer)
    {
        PhoneCall call = call(aPeer);
        if (call.iStatus != 3) return IN_USE;
        change(call, 4, 0);
        change(call, 6, 0);
        return 0;
    }

    static synchronized int _hangup(Object aSelf, int aPeer)
    {
        PhoneCall call = call(aPeer);
        if (call.iStatus != 1) end(call, 0);
        return 0;
    }

    static synchronized String _getCallerId(Object aSelf, int aPeer)
    {
        return call(aPeer).iRemote;
    }

    static synchronized int _getStatus(Object aSelf, int aPeer)
    {
        return call(aPeer).iStatus;
    }
}
