/*
 * Stand-in for the EPOC device's GSM phone (library jetel): the phone's state, kept in memory, and
 * the natives of com.galrara.epoc.etel.EtelGsmPhone.
 */
package epoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated GSM phone: radio, signal level, registration, the detected networks and the
 * current one, own numbers, IMSI, call waiting and one voice line. Its own numbers are shared
 * with the SMS and WDP stand-ins. The network side is played by {@link #setSignal},
 * {@link #setRadio}, {@link #setRegistration} and {@link #changeNetwork}; each change is posted
 * to every open phone session.
 */
public final class EtelGsmPhone
{
    /** The detected networks: code, short name, long name. The first is the home network. */
    public static final String[][] NETWORKS = {
        { "23415", "Home", "Home Network" },
        { "23410", "Other", "Other Network" },
        { "23420", "Barred", "Barred Network" },
    };
    /** The subscriber's id (IMSI). */
    public static final String IMSI = "234150123456789";
    /** The name of the voice line. */
    public static final String VOICE_LINE = "Voice1";
    /** The signal level after {@link #reset}. */
    public static final int SIGNAL = 20;
    /** Error: no call is connected. */
    private static final int NOT_READY = -18;

    private static final List<String> iOwnNumbers = new ArrayList<String>();
    private static boolean iRadio;
    private static int iSignal;
    private static int iRegistration;
    /** Status of each network of NETWORKS: 1 available, 2 current, 3 forbidden. */
    private static int[] iStatuses;
    private static boolean iCallWaiting;
    private static boolean iScansHeld;
    /** Phone sessions whose scan has not completed. */
    private static final List<Integer> iScans = new ArrayList<Integer>();
    private static final StringBuilder iTones = new StringBuilder();

    static
    {
        iOwnNumbers.add("+447700900123");
        reset();
    }

    private EtelGsmPhone()
    {
    }

    /**
     * Returns the phone's own numbers, the first being the main one.
     */
    public static synchronized String[] getOwnNumbers()
    {
        return iOwnNumbers.toArray(new String[iOwnNumbers.size()]);
    }

    /**
     * Sets the signal level (0 to 31, 99 unknown).
     */
    public static synchronized void setSignal(int aLevel)
    {
        iSignal = aLevel;
        broadcast("signalStrengthChanged", Integer.valueOf(aLevel));
    }

    /**
     * Turns the radio on or off.
     */
    public static synchronized void setRadio(boolean aOn)
    {
        iRadio = aOn;
        broadcast("radioStateChanged", Boolean.valueOf(aOn));
    }

    /**
     * Sets the registration: 0 not registered, 1 home, 2 searching, 3 denied, 4 unknown,
     * 5 roaming.
     */
    public static synchronized void setRegistration(int aStatus)
    {
        iRegistration = aStatus;
        broadcast("registrationChanged", Integer.valueOf(aStatus));
    }

    /**
     * Moves the phone to the network with this code (a forbidden one stays forbidden).
     */
    public static synchronized void changeNetwork(String aCode)
    {
        int index = index(aCode);
        for (int i = 0; i < iStatuses.length; i++)
        {
            if (iStatuses[i] == 2) iStatuses[i] = 1;
        }
        if (iStatuses[index] != 3) iStatuses[index] = 2;
        broadcast("networkChanged", info(index));
    }

    /**
     * Holds network scans (true) so that they can be cancelled, or completes them (false).
     */
    public static synchronized void holdScans(boolean aHeld)
    {
        iScansHeld = aHeld;
        if (!aHeld)
        {
            for (Integer phone : iScans)
            {
                EtelObject.post(phone.intValue(), "notifyMe", Integer.valueOf(NETWORKS.length));
            }
            iScans.clear();
        }
    }

    /**
     * Returns the DTMF tones sent so far.
     */
    public static synchronized String getDtmfTones()
    {
        return iTones.toString();
    }

    /**
     * Puts the phone, its network, time zone and calls back as they start, telling no one.
     */
    public static synchronized void reset()
    {
        iRadio = true;
        iSignal = SIGNAL;
        iRegistration = 1;
        iStatuses = new int[] { 2, 1, 3 };
        iCallWaiting = true;
        iScansHeld = false;
        iScans.clear();
        iTones.setLength(0);
        EtelCall.reset();
        EtelGsmTimeZone.setZone(EtelGsmTimeZone.hostZone());
    }

    private static int index(String aCode)
    {
        for (int i = 0; i < NETWORKS.length; i++)
        {
            if (NETWORKS[i][0].equals(aCode)) return i;
        }
        return -1;
    }

    private static Object info(int aIndex)
    {
        String[] network = NETWORKS[aIndex];
        return EtelObject.make("EtelGsmNetworkInfo", Integer.valueOf(iStatuses[aIndex]), network[0], network[1],
            network[2]);
    }

    private static void broadcast(String aMethod, Object aArg)
    {
        for (Integer phone : EtelObject.open("EtelGsmPhone"))
        {
            EtelObject.post(phone.intValue(), aMethod, aArg);
        }
    }

    private static int sendTones(String aTones)
    {
        if (!EtelCall.connected()) return NOT_READY;
        if (!aTones.matches("[0-9A-D*#]+")) return EtelCall.BAD_ARGUMENT;
        iTones.append(aTones);
        return 0;
    }

    static int _create(Object aSelf, int aServer)
    {
        int phone = EtelObject.open(aSelf, aServer, null);
        EtelObject.post(phone, "initialized", Integer.valueOf(0));
        return phone;
    }

    static int _getLineCount(Object aSelf, int aPeer)
    {
        return 1;
    }

    static String _getVoiceLineName(Object aSelf, int aPeer, int aIndex)
    {
        return VOICE_LINE;
    }

    static String _getSubscriptionId(Object aSelf, int aPeer)
    {
        return IMSI;
    }

    static synchronized int _getOwnNumberCount(Object aSelf, int aPeer)
    {
        return iOwnNumbers.size();
    }

    static synchronized String _getOwnNumber(Object aSelf, int aPeer, int aIndex)
    {
        return iOwnNumbers.get(aIndex);
    }

    static synchronized int _getSignalStrength(Object aSelf, int aPeer)
    {
        return iSignal;
    }

    static synchronized boolean _getRadioState(Object aSelf, int aPeer)
    {
        return iRadio;
    }

    static synchronized int _getRegistrationStatus(Object aSelf, int aPeer)
    {
        return iRegistration;
    }

    static synchronized Object _getCurrentNetwork(Object aSelf, int aPeer) throws Exception
    {
        for (int i = 0; i < iStatuses.length; i++)
        {
            if (iStatuses[i] == 2) return info(i);
        }
        throw (Exception) EtelObject.make("EtelException", Integer.valueOf(-1));
    }

    static synchronized int _getDetectedNetworkCount(Object aSelf, int aPeer)
    {
        iScans.add(Integer.valueOf(aPeer));
        if (!iScansHeld) holdScans(false);
        return 0;
    }

    static synchronized Object _getDetectedNetwork(Object aSelf, int aPeer, int aIndex)
    {
        return info(aIndex);
    }

    static synchronized void _cancelGetDetectedNetworks(Object aSelf, int aPeer)
    {
        if (iScans.remove(Integer.valueOf(aPeer))) EtelObject.post(aPeer, "notifyMe", Integer.valueOf(-3));
    }

    static synchronized int _setCurrentNetwork(Object aSelf, int aPeer, String aCode)
    {
        int index = index(aCode);
        if (index < 0 || iStatuses[index] == 3) return -1;
        changeNetwork(aCode);
        return 0;
    }

    static synchronized void _getCallWaitingMode(Object aSelf, int aPeer, int aLocation)
    {
        EtelObject.post(aPeer, "notifyMe", Integer.valueOf(iCallWaiting ? 0 : 1));
    }

    static synchronized int _setCallWaitingMode(Object aSelf, int aPeer, boolean aOn)
    {
        iCallWaiting = aOn;
        return 0;
    }

    static synchronized int _sendDTMFTones(Object aSelf, int aPeer, String aTones)
    {
        return sendTones(aTones);
    }

    static synchronized int _startDTMFTone(Object aSelf, int aPeer, char aTone)
    {
        return sendTones(String.valueOf(aTone));
    }

    static int _stopDTMFTone(Object aSelf, int aPeer)
    {
        return EtelCall.connected() ? 0 : NOT_READY;
    }
}
