package com.galrara.epoc.etel;

/**
 * Listener used to get initialization information from getPhone(). This
 * is only used during the getPhone() method, that simply waits for the
 * phone to be initialized.
 */
class InitListener implements EtelGsmPhoneListener
{
    public int iError;

    /**
     * Synchronized so that notify runs under the monitor that getPhone waits on.
     */
    public synchronized void phoneInitialized(int aError)
    {
        iError = aError;
        notify();
    }
}
