package com.galrara.epoc.etel;

/**
 * Listener for GSM radio status.
 */
public interface EtelGsmRadioListener
{
    /**
     * Called when the signal strength changes.
     *
     * @param aStrength the signal strength. Value is
     * EtelGsmPhone.UNKNOWN_SIGNAL if it cannot be detected.
     */
    void signalStrengthChanged(int aStrength);

    /**
     * Called when the radio state changes.
     *
     * @param aOn true if the radio is on, false if off.
     */
    void radioStateChanged(boolean aOn);
}
