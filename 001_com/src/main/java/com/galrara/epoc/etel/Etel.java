package com.galrara.epoc.etel;

import com.galrara.config.JavaPhoneConfig;

/**
 * Provides access to the Etel API.
 */
public final class Etel
{
    static
    {
        JavaPhoneConfig.loadLibrary("etel");
    }

    Etel()
    {
    }

    /**
     * Returns the current Etel version number.
     */
    public static native String getVersion();

    /**
     * Returns a new EtelGsmPhone object whose phoneInitialized
     * method has been called. Does not return until the phone
     * has been initialized successfully, or initialization has
     * failed. Should not be called from the event listener thread.
     */
    public static EtelGsmPhone getPhone() throws EtelException
    {
        InitListener listener = new InitListener();
        EtelGsmPhone phone;
        // The listener's monitor is held from construction until wait() releases it.
        // phoneInitialized is synchronized on the same monitor, so its notify cannot run before
        // this thread waits.
        synchronized (listener)
        {
            // Create phone object
            phone = new EtelGsmPhone(listener);

            // Wait for initialization; an early wake or an interrupt waits again, and the
            // interrupt is kept for the caller.
            boolean interrupted = false;
            while (!phone.isInitialized() && listener.iError == 0)
            {
                try
                {
                    listener.wait();
                }
                catch (InterruptedException e) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }

        // Check if failed
        if (listener.iError != 0) EtelException.handleError(listener.iError);

        return phone;
    }

    /**
     * Returns a new EtelGsmPhone object. Returns immediately;
     * phoneInitialized() will be called later when initialization
     * has completed.
     *
     * @param aListener Etel listener, may be null.
     */
    public static EtelGsmPhone getPhone(EtelGsmPhoneListener aListener) throws EtelException
    {
        return new EtelGsmPhone(aListener);
    }
}
