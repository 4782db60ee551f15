package com.galrara.epoc.etel;

/**
 * Listener for voice lines.
 */
public interface EtelLineListener
{
    /**
     * Called when the line status changes.
     *
     * @param aLine line object whose state has changed.
     * @param aStatus line status.
     */
    void statusChange(EtelGsmLine aLine, int aStatus);

    /**
     * Called when a new incoming call is available on this line.
     * The call argument has no attached listener.
     *
     * @param aLine line object.
     * @param aCall incoming call object.
     */
    void incomingCall(EtelGsmLine aLine, EtelCall aCall);
}
