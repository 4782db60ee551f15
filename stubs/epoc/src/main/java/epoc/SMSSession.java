/*
 * Stand-in for the EPOC device's SMS stack (library jdatagram): the device's SMS inbox and sent
 * log, kept in memory, and the natives of com.galrara.javax.net.datagram.SMSSession.
 */
package epoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SMS stack. A message sent to one of the phone's own numbers ({@link EtelGsmPhone#getOwnNumbers})
 * lands in the device's inbox, any other in its sent log; both are read through {@link #getInbox}
 * and {@link #getSentLog}.
 */
public final class SMSSession
{
    /** EPOC error codes. */
    private static final int KErrArgument = -6;
    private static final int KErrBadHandle = -8;

    /** One text message. */
    public static final class Message
    {
        /** The sender's number. */
        public final String iFrom;
        /** The number it was sent to, as written by the sender. */
        public final String iTo;
        /** The message's bytes. */
        public final byte[] iData;

        Message(String aFrom, String aTo, byte[] aData)
        {
            iFrom = aFrom;
            iTo = aTo;
            iData = aData;
        }
    }

    private static final List<Message> iInbox = new ArrayList<Message>();
    private static final List<Message> iSentLog = new ArrayList<Message>();
    private static final Set<Integer> iSessions = new HashSet<Integer>();
    private static int iLastSession;

    private SMSSession()
    {
    }

    /**
     * Returns the messages the device has received, oldest first.
     */
    public static synchronized List<Message> getInbox()
    {
        return new ArrayList<Message>(iInbox);
    }

    /**
     * Returns the messages the device has sent to other numbers, oldest first.
     */
    public static synchronized List<Message> getSentLog()
    {
        return new ArrayList<Message>(iSentLog);
    }

    /**
     * Empties the inbox and the sent log.
     */
    public static synchronized void clear()
    {
        iInbox.clear();
        iSentLog.clear();
    }

    /** Returns the number as digits with its leading '+', if any. */
    static String normalise(String aNumber)
    {
        String digits = aNumber.replaceAll("[^0-9]", "");
        return aNumber.trim().startsWith("+") ? "+" + digits : digits;
    }

    /** Returns whether the number is one of the phone's own numbers. */
    static boolean isOwnNumber(String aNumber)
    {
        for (String own : EtelGsmPhone.getOwnNumbers())
        {
            if (normalise(own).equals(normalise(aNumber))) return true;
        }
        return false;
    }

    /** Keeps a message to another number in the sent log. */
    static synchronized void logSent(String aTo, byte[] aData)
    {
        iSentLog.add(new Message(EtelGsmPhone.getOwnNumbers()[0], aTo, aData));
    }

    static synchronized int _createAndOpen(Object aSession)
    {
        iSessions.add(Integer.valueOf(++iLastSession));
        return iLastSession;
    }

    static synchronized int _sendTo(Object aSession, int aHandle, String aAddress, byte[] aPacket,
        int aOffset, int aLength)
    {
        if (!iSessions.contains(Integer.valueOf(aHandle))) return KErrBadHandle;
        if (!aAddress.matches("[+0-9 ]*[0-9][+0-9 ]*")) return KErrArgument;
        byte[] data = Arrays.copyOfRange(aPacket, aOffset, aOffset + aLength);
        if (isOwnNumber(aAddress))
        {
            iInbox.add(new Message(EtelGsmPhone.getOwnNumbers()[0], aAddress, data));
        }
        else
        {
            logSent(aAddress, data);
        }
        return 0;
    }

    static synchronized void _closeAndDestroy(Object aSession, int aHandle)
    {
        iSessions.remove(Integer.valueOf(aHandle));
    }
}
