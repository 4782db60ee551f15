package com.galrara.epoc.etel;

/**
 * Supports voice calls.
 */
public final class EtelCall extends EtelObject
{
    /**
     * Prevents concurrent starting of new actions (dial, answer, hangup).
     */
    private Object iActionMutex = new Object();

    // Keep these in sync with the native call status values

    /**
     * Unknown call status.
     */
    public static final int STATUS_UNKNOWN = 0;

    /**
     * Idle call status.
     */
    public static final int STATUS_IDLE = 1;

    /**
     * Dialling out.
     */
    public static final int STATUS_DIALLING = 2;

    /**
     * Ringing.
     */
    public static final int STATUS_RINGING = 3;

    /**
     * Answering.
     */
    public static final int STATUS_ANSWERING = 4;

    /**
     * Waiting for a connection.
     */
    public static final int STATUS_CONNECTING = 5;

    /**
     * Call is in progress.
     */
    public static final int STATUS_CONNECTED = 6;

    /**
     * Hanging up.
     */
    public static final int STATUS_HANGING_UP = 7;

    /**
     * aLine is the owning line's peer handle. aId is null for a new outgoing call, or the incoming
     * call's id.
     */
    EtelCall(int aLine, String aId) throws EtelException
    {
        setPeer(_create(aLine, aId));
    }

    private native int _create(int aLine, String aId);

    /**
     * Makes a new call.
     */
    public void dial(String aNumber) throws EtelException
    {
        // Serializes dial, answer and hangup on this call. getCallerId and the listener methods do
        // not take this mutex.
        synchronized (iActionMutex)
        {
            int error = _dial(getPeer(), aNumber);
            // Negative results are error codes. Zero or positive counts as success.
            if (error < 0) EtelException.handleError(error);
        }
    }

    private native int _dial(int aPeer, String aNumber);

    /**
     * Answers a currently ringing call.
     */
    public void answer() throws EtelException
    {
        synchronized (iActionMutex)
        {
            int error = _answer(getPeer());
            if (error < 0) EtelException.handleError(error);
        }
    }

    private native int _answer(int aPeer);

    /**
     * Hangs up the call.
     */
    public void hangup() throws EtelException
    {
        synchronized (iActionMutex)
        {
            int error = _hangup(getPeer());
            if (error < 0) EtelException.handleError(error);
        }
    }

    private native int _hangup(int aPeer);

    /**
     * Returns the caller id.
     */
    public String getCallerId()
    {
        return _getCallerId(getPeer());
    }

    private native String _getCallerId(int aPeer);

    /**
     * Adds a voice call listener. The current call status is sent
     * immediately using the statusChange() call.
     */
    public void addCallListener(EtelCallListener aListener)
    {
        // Check if already exists
        EtelException.checkAddListener(iListener, aListener);
        // Only one listener is allowed, and a second add throws IllegalStateException. The
        // listener is stored first, then receives the current status with cause 0.
        iListener = aListener;

        // Issue initial listener call
        aListener.statusChange(this, _getStatus(getPeer()), 0);
    }

    private native int _getStatus(int aPeer);

    /**
     * Removes a voice call listener.
     */
    public void removeCallListener(EtelCallListener aListener)
    {
        EtelException.checkRemoveListener(iListener, aListener);
        // Cleared only after checkRemoveListener confirms that the same listener is attached.
        iListener = null;
    }

    private void statusChange(int aStatus, int aCause)
    {
        // With no listener attached, the change is dropped.
        if (iListener != null) iListener.statusChange(this, aStatus, aCause);
    }

    private EtelCallListener iListener;
}
