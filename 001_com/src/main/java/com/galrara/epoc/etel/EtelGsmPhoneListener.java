package com.galrara.epoc.etel;

/**
 * Listener associated with an {@link EtelGsmPhone}.
 */
public interface EtelGsmPhoneListener
{
    /**
     * Called when the associated phone has been initialized, successfully
     * or otherwise.
     *
     * @param aError 0 if OK, or an error code (e.g. no modem detected).
     */
    void phoneInitialized(int aError);
}
