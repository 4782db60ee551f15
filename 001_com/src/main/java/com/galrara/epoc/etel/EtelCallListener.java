package com.galrara.epoc.etel;

/**
 * Listener for voice calls.
 */
public interface EtelCallListener
{
    /**
     * Called when the call status changes.
     *
     * @param aCall the call whose status changed.
     * @param aStatus call status, one of the STATUS_ values.
     * @param aCause cause of the status change, or zero if there is
     * no information.
     */
    void statusChange(EtelCall aCall, int aStatus, int aCause);
}
