package com.galrara.epoc.etel;

/**
 * Listener for GSM network updates.
 */
public interface EtelGsmNetworkListener
{
    /**
     * Called when a network has been chosen or changed.
     *
     * @param aInfo network information, or null if no network is known.
     */
    void networkChanged(EtelGsmNetworkInfo aInfo);

    /**
     * Called when the cell network registration status changes.
     *
     * @param aStatus registration status, one of the EtelGsmPhone
     * registration values.
     */
    void registrationChanged(int aStatus);
}
