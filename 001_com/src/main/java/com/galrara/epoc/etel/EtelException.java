package com.galrara.epoc.etel;

/**
 * Exception thrown by the Etel package, carrying an Etel error code.
 */
public final class EtelException extends Exception
{
    /**
     * No error occurred.
     */
    public static final int NO_ERROR = 0;

    /**
     * The specified item could not be found.
     */
    public static final int NOT_FOUND = -1;

    /**
     * The request has been cancelled.
     */
    public static final int CANCELLED = -3;

    /**
     * The operation failed due to lack of free memory. Reported as an
     * OutOfMemoryError.
     */
    public static final int NO_MEMORY = -4;

    /**
     * The requested functionality is not supported.
     */
    public static final int NOT_SUPPORTED = -5;

    /**
     * One or more of the arguments supplied to a function is invalid.
     */
    public static final int BAD_ARGUMENT = -6;

    /**
     * The resource or service is in use currently.
     */
    public static final int IN_USE = -14;

    /**
     * No modem was detected.
     */
    public static final int NO_MODEM_DETECTED = -2017;

    /**
     * A busy signal was detected.
     */
    public static final int BUSY_DETECTED = -2004;

    /**
     * Handles an error code sent from native code.
     */
    static void handleError(int aError) throws EtelException
    {
        // Always throws. NO_MEMORY becomes OutOfMemoryError, and every other code, including 0,
        // becomes an EtelException, so callers must test the result first.
        if (aError == NO_MEMORY) throw new OutOfMemoryError();
        throw new EtelException(aError);
    }

    /**
     * Creates an EtelException with a given error code.
     */
    EtelException(int aError)
    {
        // For example, code -14 gives the message "ETEL error -14".
        super("ETEL error " + aError);
        iError = aError;
    }

    /**
     * Returns the associated error code. See the constants of this class
     * for known values.
     */
    public int getError()
    {
        return iError;
    }

    /**
     * Checks if adding a listener is allowed.
     *
     * @throws NullPointerException if aListener is null.
     * @throws IllegalStateException if aCurrent is non-null.
     */
    static void checkAddListener(Object aCurrent, Object aListener)
    {
        // The null check comes first, so a null listener throws NullPointerException even when
        // another listener is attached.
        if (aListener == null)
        {
            throw new NullPointerException();
        }
        if (aCurrent != null)
        {
            throw new IllegalStateException("Multiple listeners not allowed");
        }
    }

    /**
     * Checks if removing a listener is allowed.
     *
     * @throws NullPointerException if aListener is null.
     * @throws IllegalStateException if aCurrent is not the same as aListener (this
     * also occurs if aCurrent is null).
     */
    static void checkRemoveListener(Object aCurrent, Object aListener)
    {
        if (aListener == null)
        {
            throw new NullPointerException();
        }
        // Uses identity, not equals(): a distinct but equal listener is rejected, as is any
        // removal when none is attached.
        if (aCurrent != aListener)
        {
            throw new IllegalStateException("Listener not listening");
        }
    }

    private final int iError;
}
