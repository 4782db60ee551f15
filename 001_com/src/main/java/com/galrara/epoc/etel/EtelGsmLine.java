package com.galrara.epoc.etel;

/**
 * Represents a specific voice line on the phone. Use
 * {@link #newCall newCall()} to create calls on this line and
 * {@link #addLineListener addLineListener()} to be notified of line
 * status changes and incoming calls.
 */
public final class EtelGsmLine extends EtelObject
{
    /**
     * aManager is the owning phone's peer handle.
     */
    EtelGsmLine(int aManager, String aId) throws EtelException
    {
        setPeer(_create(aManager, aId));
    }

    private native int _create(int aManager, String aId);

    /**
     * Creates a new call object for this voice line.
     */
    public EtelCall newCall() throws EtelException
    {
        // Passes this line's peer with a null id, which makes a fresh outgoing call.
        return new EtelCall(getPeer(), null);
    }

    /**
     * Adds a voice line listener. The current line status is sent
     * immediately using the statusChange() call.
     */
    public void addLineListener(EtelLineListener aListener)
    {
        // Check if already exists
        EtelException.checkAddListener(iListener, aListener);
        // One listener per line; a second add throws. The current status is sent at once.
        iListener = aListener;

        // Issue initial listener call
        aListener.statusChange(this, _getStatus(getPeer()));
    }

    private native int _getStatus(int aPeer);

    /**
     * Removes a previously added voice line listener.
     */
    public void removeLineListener(EtelLineListener aListener)
    {
        EtelException.checkRemoveListener(iListener, aListener);
        iListener = null;
    }

    private void statusChange(int aStatus)
    {
        if (iListener != null) iListener.statusChange(this, aStatus);
    }

    private void incomingCall(String aId) throws EtelException
    {
        // A call object is built only while a listener is attached; the new call has no listener
        // of its own.
        if (iListener != null) iListener.incomingCall(this, new EtelCall(getPeer(), aId));
    }

    private EtelLineListener iListener;
}
