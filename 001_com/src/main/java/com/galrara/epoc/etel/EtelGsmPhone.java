package com.galrara.epoc.etel;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.epoc.events.EventServer;

/**
 * Access to GSM phone information and services.
 *
 * <p>Use {@link Etel#getPhone Etel.getPhone()} to create a phone
 * object, and {@link #close()} to free it.
 *
 * <p>Voice lines are obtained with {@link #getVoiceLines()}; calls are
 * made and received through the {@link EtelGsmLine} objects.
 *
 * <p>Signal strength and radio state are reported through an
 * {@link EtelGsmRadioListener}; network registration and the current
 * network through an {@link EtelGsmNetworkListener}.
 */
public final class EtelGsmPhone extends EtelObject
{
    /** Type of the synchronous request currently waiting, or NO_REQUEST. */
    private int listID = NO_REQUEST;
    /**
     * Serializes the synchronous requests, from starting the native request until its result is
     * read, so only one request registers listID at a time.
     */
    private final Object lock = new Object();

    private EtelGsmPhoneListener iPhoneListener;
    /**
     * Becomes true only through initialized(0). A failed initialization closes the phone and
     * leaves this false.
     */
    private boolean iInitialized = false;

    // The listener is told through phoneInitialized() when initialization completes
    EtelGsmPhone(EtelGsmPhoneListener aListener) throws EtelException
    {
        // The security check comes before the event server or native object is created, so a
        // denied caller allocates nothing.
        JavaPhoneConfig.checkSecurity();
        iPhoneListener = aListener;
        // A negative handle is an error code.
        int phone = _create(getServer());
        if(phone < 0)
        {
        	System.err.println("_create failed");
        }
        // setPeer throws EtelException for a negative handle, so the constructor does not
        // complete.
        setPeer(phone);
    }

    private native int _create(int aServer);

    /**
     * The event server is static, created on first use and shared by every phone.
     */
    private int getServer()
    {
        if (iServer == null)
        {
            iServer = new EventServer(JavaPhoneConfig.getEventServerName("etel"));
        }
        return iServer.getHandle();
    }

    private void handleError(int aError) throws EtelException
    {
        EtelException.handleError(aError);
    }

    /**
     * 0 marks the phone ready. Any other code disposes the peer, so later calls throw
     * IllegalStateException. The listener is told once and then dropped.
     */
    private void initialized(int aError)
    {
        if (aError == 0)
        {
            iInitialized = true;
        }
        else
        {
            close();
        }
        if (iPhoneListener != null)
        {
            iPhoneListener.phoneInitialized(aError);
            iPhoneListener = null;
        }
    }

    /**
     * Checks if the Etel phone is initialised.
     *
     * @return true if this phone has been initialised successfully.
     */
    public boolean isInitialized()
    {
        return iInitialized;
    }
/****************************************************************************/
    /**
     * Gets the voice lines for the current phone.
     *
     * @return the available EtelGsmLine objects, or null if none are found.
     */
    public EtelGsmLine[] getVoiceLines() throws EtelException
    {
        int manager = getPeer();
        int lines = _getLineCount(manager);
        // A negative count is an error code and always throws.
        if (lines < 0) handleError(lines);

        // Sized for every reported line; null names are skipped and count tracks the filled slots.
        // Example: 3 lines, one with a null name, give a 2-element result.
        String[] lineIds = new String[lines];
        int count = 0;
        for (int i = 0; i < lines; i++)
        {
            String lineId = _getVoiceLineName(manager, i);
            if (lineId != null) lineIds[count++] = lineId;
        }

        // Returns null rather than an empty array when no line has a name.
        if (count == 0) return null;
        EtelGsmLine[] result = new EtelGsmLine[count];
        // Each line is created against the phone's peer. If one fails, the exception propagates
        // and no lines are returned.
        for (int i = 0; i < count; i++) result[i] = new EtelGsmLine(manager, lineIds[i]);
        return result;
    }

    private native int _getLineCount(int aPeer);

    private native String _getVoiceLineName(int aPeer, int aIndex) throws EtelException;

/****************************************************************************/
    /**
     * Gets the phone identity (manufacturer, model, revision and serial
     * number).
     *
     * @return phone identity information.
     * @throws EtelException if the information could not be retrieved.
     */
    public EtelGsmPhoneId getPhoneId() throws EtelException
    {
        return EtelGsmPhoneId._new(getPeer());
    }

    /**
     * Gets the subscriber id.
     *
     * @return subscriber id.
     * @throws EtelException if the information could not be retrieved.
     */
    public String getSubscriptionId() throws EtelException
    {
        return _getSubscriptionId(getPeer());
    }

    private native String _getSubscriptionId(int aPeer) throws EtelException;
/****************************************************************************/
    /**
     * Gets the phone's own numbers.
     *
     * @return the phone numbers or null if none are found.
     * @throws EtelException if the number of phone numbers could not be
     * retrieved.
     */
    public String[] getOwnNumbers() throws EtelException
    {
        int manager = getPeer();
        int numbers = _getOwnNumberCount(manager);
        // A negative count throws. A zero count returns null before any number is read.
        if (numbers < 0) handleError(numbers);
        if (numbers == 0) return null;

        String[] numberTmp = new String[numbers];
        int count = 0;
        for (int i = 0; i < numbers; i++)
        {
            String number = _getOwnNumber(manager, i);
            if (number != null) numberTmp[count++] = number;
        }

        if (count == 0) return null;
        String[] result = new String[count];
        // Copies only the filled slots, so null numbers never appear in the result.
        for (int i = 0; i < count; i++) result[i] = numberTmp[i];
        return result;
    }

    private native int _getOwnNumberCount(int aPeer);

    private native String _getOwnNumber(int aPeer, int aIndex) throws EtelException;
/****************************************************************************/
    /** The maximum allowable GSM signal level. */
    public static final int MAX_GSM_SIGNAL = 31;

    /** Indicates that the signal level cannot be detected. */
    public static final int UNKNOWN_SIGNAL = 99;

    /**
     * Adds a signal strength listener.
     *
     * @param aListener Etel listener, unless null.
     * @throws NullPointerException if aListener is null.
     */
    public void addRadioListener(EtelGsmRadioListener aListener)
    {
        // Check if already exists
        EtelException.checkAddListener(iRadioListener, aListener);
        // Stored before the initial calls. The listener then receives the current signal strength,
        // followed by the radio state.
        iRadioListener = aListener;

        // Issue initial listener call
        aListener.signalStrengthChanged(_getSignalStrength(getPeer()));
        aListener.radioStateChanged(_getRadioState(getPeer()));
    }

    private native int _getSignalStrength(int aPeer);

    private native boolean _getRadioState(int aPeer);

    /**
     * Removes a previously added signal strength listener.
     *
     * @param aListener Etel listener.
     * @throws NullPointerException if aListener is null.
     * @throws IllegalStateException if a listener has not been added,
     * or aListener is not equal to that passed to addRadioListener().
     */
    public void removeRadioListener(EtelGsmRadioListener aListener)
    {
        EtelException.checkRemoveListener(iRadioListener, aListener);
        iRadioListener = null;
    }

    private void signalStrengthChanged(int aStrength)
    {
        if (iRadioListener != null) iRadioListener.signalStrengthChanged(aStrength);
    }

    private void radioStateChanged(boolean aState)
    {
        if (iRadioListener != null) iRadioListener.radioStateChanged(aState);
    }

    private EtelGsmRadioListener iRadioListener;
/****************************************************************************/
    // Keep these in sync with the native registration status values
    /** Not registered, not searching. */
    public static final int NOT_REGISTERED_NOT_SEARCHING = 0;

    /** Registered on home network. */
    public static final int REGISTERED_ON_HOME_NETWORK = 1;

    /** Not registered, but searching. */
    public static final int NOT_REGISTERED_SEARCHING = 2;

    /** Registration denied. */
    public static final int REGISTRATION_DENIED = 3;

    /** Registration status unknown. */
    public static final int REGISTRATION_UNKNOWN = 4;

    /** Registered roaming. */
    public static final int REGISTERED_ROAMING = 5;

    /**
     * Adds a network information listener.
     *
     * @param aListener Etel listener, unless null.
     * @throws NullPointerException if aListener is null.
     */
    public void addNetworkListener(EtelGsmNetworkListener aListener)
    {
        // Check if already exists
        EtelException.checkAddListener(iNetworkListener, aListener);
        iNetworkListener = aListener;

        // Issue initial listener call
        int peer = getPeer();
        // The initial registration status comes first, then the current network. A failure to read
        // the network is reported as networkChanged(null), not thrown.
        aListener.registrationChanged(_getRegistrationStatus(peer));
        EtelGsmNetworkInfo net;
        try
        {
            net = _getCurrentNetwork(peer);
        }
        catch (EtelException e)
        {
            net = null;
        }
        aListener.networkChanged(net);
    }

    private native int _getRegistrationStatus(int aPeer);

    private native EtelGsmNetworkInfo _getCurrentNetwork(int aPeer) throws EtelException;

    /**
     * Removes a previously added network information listener.
     *
     * @param aListener Etel listener.
     * @throws NullPointerException if aListener is null.
     * @throws IllegalStateException if a listener has not been added,
     * or aListener is not equal to that passed to addNetworkListener().
     */
    public void removeNetworkListener(EtelGsmNetworkListener aListener)
    {
        EtelException.checkRemoveListener(iNetworkListener, aListener);
        iNetworkListener = null;
    }

    private void networkChanged(EtelGsmNetworkInfo aInfo)
    {
        if (iNetworkListener != null)
        {
            iNetworkListener.networkChanged(aInfo);
        }
    }

    private void registrationChanged(int aStatus)
    {
        if (iNetworkListener != null)
        {
            iNetworkListener.registrationChanged(aStatus);
        }
    }

    private EtelGsmNetworkListener iNetworkListener;

/****************************************************************************/
    // Types of synchronous requests.
    /** Request is not active. */
    private static final int NO_REQUEST = -1;

    /** Detected (available) networks request. */
    private static final int DETECTED_NETWORKS = 0;

    /** Call waiting status request. */
    private static final int CALL_WAITING = 1;

    /** Error code indicating that a request has been cancelled. */
    private static final int KERRCANCEL = -3;

    /**
     * Get a list of the available (detected) network operators.
     *
     * @return the available networks or null if none are found.
     * @throws EtelException if the number of available networks could not
     * be retrieved or was cancelled via {@link #cancelGetDetectedNetworks}.
     *
     * @see #cancelGetDetectedNetworks
     */
    public EtelGsmNetworkInfo[] getDetectedNetworks() throws EtelException
    {
        int manager = getPeer();
        int count;
        synchronized (lock)
        {
            // this is held until the wait registers the request, so a cancel comes either before
            // the native request and is deferred, or after the registration and is done natively.
            synchronized (this)
            {
                // This count is only checked for an immediate error. The number of results comes
                // later from notifyMe through iNetworkCount. A deferred cancel starts no request.
                int networks = iDetectedNetworkListRetrievalCancel > 0
                    ? 0 : _getDetectedNetworkCount(manager);
                if (networks < 0) handleError(networks);

                // Blocks until notifyMe delivers the count, or returns at once with KERRCANCEL if
                // a deferred cancel is pending.
                waitForRetrieval(DETECTED_NETWORKS);
                count = iNetworkCount;
            }
        }
        // A negative result throws EtelException; KERRCANCEL matches EtelException.CANCELLED.
        if (count < 0) handleError(count);
        if (count == 0) return null;

        EtelGsmNetworkInfo[] result = new EtelGsmNetworkInfo[count];
        for (int i = 0; i < count; i++)
        {
            result[i] = _getDetectedNetwork(manager, i);
        }
        return result;
    }

    private native int _getDetectedNetworkCount(int aPeer);

    private native EtelGsmNetworkInfo _getDetectedNetwork(int aPeer, int aIndex) throws EtelException;

    private int iNetworkCount;
    private int iDetectedNetworkListRetrievalCancel;

    /**
     * Cancels the currently executed {@link #getDetectedNetworks} method.
     * Must be called from another thread. If there is no request active,
     * this request is cached and will be executed immediately before the
     * next {@link #getDetectedNetworks} request starts.
     *
     * @see #getDetectedNetworks
     */
    public synchronized void cancelGetDetectedNetworks()
    {
        // A registered detected-networks wait is cancelled in native code. Otherwise the cancel is
        // counted and consumed by a later getDetectedNetworks.
        if (listID == DETECTED_NETWORKS)
        {
            _cancelGetDetectedNetworks(getPeer());
        }
        else
        {
            // Each call counts once. Two cancels with no active request cancel the next two
            // requests.
            iDetectedNetworkListRetrievalCancel++;
        }
    }

    private native void _cancelGetDetectedNetworks(int aPeer);

    /**
     * Choose a network explicitly.
     *
     * @throws EtelException if the network could not be set.
     */
    public void setCurrentNetwork(EtelGsmNetworkInfo aInfo) throws EtelException
    {
        // A null aInfo or a null code throws NullPointerException before native code is reached.
        if (aInfo.code == null) throw new NullPointerException();
        int error = _setCurrentNetwork(getPeer(), aInfo.code);
        // Unlike the other setters, any nonzero result here is treated as an error.
        if (error != 0) handleError(error);
    }

    private native int _setCurrentNetwork(int aPeer, String aCode);
/****************************************************************************/
    /** Call waiting mode active. */
    public static final int CW_MODE_ACTIVE = 0;

    /** Call waiting mode not active. */
    public static final int CW_MODE_NOT_ACTIVE = 1;

    /** Call waiting mode not provisioned. */
    public static final int CW_MODE_NOT_PROVISIONED = 2;

    /** Call waiting mode not available. */
    public static final int CW_MODE_UNAVAILABLE = 3;

    /** Call waiting mode status unknown. */
    public static final int CW_MODE_UNKNOWN = 4;

    /** Call waiting location cached. */
    public static final int CW_LOCATION_CACHE = 0;

    /** Call waiting location cache preferred. */
    public static final int CW_LOCATION_CACHE_PREFERRED = 1;

    /** Call waiting location network. */
    public static final int CW_LOCATION_NETWORK = 2;

    /**
     * Get call waiting mode on voice calls.
     *
     * @param aLocation one of the CW_LOCATION values.
     * @return one of the CW_MODE values.
     * @throws EtelException if the call waiting mode could not be
     * retrieved.
     */
    public int getCallWaitingMode(int aLocation) throws EtelException
    {
        int mode;
        synchronized (lock)
        {
            // This native call only starts the request; the mode arrives through notifyMe.
            _getCallWaitingMode(getPeer(), aLocation);
            waitForRetrieval(CALL_WAITING);
            mode = iCallWaitingMode;
        }
        // A negative mode is an error code; otherwise the mode is one of the CW_MODE values.
        if (mode < 0) handleError(mode);
        return mode;
    }

    private native void _getCallWaitingMode(int aPeer, int aLocation);

    private int iCallWaitingMode;

    /**
     * Enable or disable call waiting.
     *
     * @throws EtelException if call waiting could not be turned on/off.
     */
    public void setCallWaitingMode(boolean aOn) throws EtelException
    {
        int error = _setCallWaitingMode(getPeer(), aOn);
        if (error < 0) handleError(error);
    }

    private native int _setCallWaitingMode(int aPeer, boolean aOn);
/****************************************************************************/
    /**
     * Sends DTMF tones to the GSM network.
     *
     * @exception EtelException if an invalid character was passed to the
     * method or another problem has occurred.
     */
    public void sendDTMFTones(String aTones) throws EtelException
    {
        int error = _sendDTMFTones(getPeer(), aTones);
        if (error < 0) handleError(error);
    }

    private native int _sendDTMFTones(int aPeer, String aTones);

/****************************************************************************/
    /**
     * Starts sending a DTMF tone to the GSM network. Must be followed by
     * stopDTMFTone.
     *
     * @exception EtelException if an invalid character was passed to the
     * method or another problem has occurred.
     */
    public void startDTMFTone(char aTone) throws EtelException
    {
        int error = _startDTMFTone(getPeer(), aTone);
        if (error < 0) handleError(error);
    }

    private native int _startDTMFTone(int aPeer, char aTone);

/****************************************************************************/
    /**
     * Stops sending of DTMF tones to the GSM network.
     *
     * @exception EtelException if a problem has occurred.
     */
    public void stopDTMFTone() throws EtelException
    {
        int error = _stopDTMFTone(getPeer());
        if (error < 0) handleError(error);
    }

    private native int _stopDTMFTone(int aPeer);
/****************************************************************************/
    /**
     * Gets information about the operator's current time zone.
     *
     * @return the current time zone
     * @throws EtelException if the time zone could not be retrieved because
     * of error
     */
    public EtelGsmTimeZone getNetworkTimeZone() throws EtelException
    {
        return EtelGsmTimeZone._new(getPeer());
    }

/****************************************************************************/
    private static EventServer iServer;

 /****************************************************************************/
    /**
     * Wait for the synchronous operation to finish.
     *
     * @param aListID  the type of synchronous operation.
     */
    private void waitForRetrieval(int aListID)
    {
        // lock is held for the whole wait, so a second retrieval blocks until the first completes.
        synchronized (lock)
        {
            // Perform deferred cancel if required
            if (aListID == DETECTED_NETWORKS && iDetectedNetworkListRetrievalCancel > 0)
            {
                // Returns without waiting and consumes one pending cancel, so the caller throws a
                // cancelled error.
                iNetworkCount = KERRCANCEL;
                iDetectedNetworkListRetrievalCancel--;
                return;
            }

            // Wait for completion
            synchronized (this)
            {
                // listID is set while this thread holds the monitor, and wait() releases it.
                // notifyMe can then see the request type and wake this thread.
                listID = aListID;
                // notifyMe resets listID, so an early wake or an interrupt waits again; the
                // interrupt is kept for the caller.
                boolean interrupted = false;
                while (listID == aListID)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Method to set the notification of finishing synchronous
     * operation.
     * @param aResult the result of the operation.
     */
    private synchronized void notifyMe(int aResult)
    {
        boolean result = false;

        // Loops until a waiter has registered. wait(10) releases the monitor every 10 ms so
        // waitForRetrieval can enter and set listID.
        while (!result)
        {
            switch (listID)
            {
            case DETECTED_NETWORKS:
                result = true;
                iNetworkCount = aResult;
                break;
            case CALL_WAITING:
                result = true;
                iCallWaitingMode = aResult;
                break;
            default:
                // Waiting thread has not registered its request yet
                try
                {
                    wait(10);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // listID is reset before notify, so a later result must wait for a new registration and
        // cancels are counted again.
        listID = NO_REQUEST;
        notify();
    }
/****************************************************************************/
}
