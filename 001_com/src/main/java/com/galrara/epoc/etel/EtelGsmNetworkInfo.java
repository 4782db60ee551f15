package com.galrara.epoc.etel;

/**
 * Represents the status of a GSM network.
 */
public final class EtelGsmNetworkInfo
{
    // Keep these in sync with the native network status values

    /**
     * Network status unknown.
     */
    public static final int NET_UNKNOWN = 0;

    /**
     * Network available.
     */
    public static final int NET_AVAILABLE = 1;

    /**
     * Current network.
     */
    public static final int NET_CURRENT = 2;

    /**
     * Forbidden network.
     */
    public static final int NET_FORBIDDEN = 3;

    /**
     * The constructor is private and stores its values unchanged. status is one of the NET_
     * values, matching native numbering; setCurrentNetwork rejects a null code.
     */
    private EtelGsmNetworkInfo(int aStatus, String aCode, String aShortName, String aLongName)
    {
        status = aStatus;
        code = aCode;
        shortName = aShortName;
        longName = aLongName;
    }

    /** Network status. */
    public final int status;

    /** Network code. */
    public final String code;

    /** Short name of network. */
    public final String shortName;

    /** Long name of network. */
    public final String longName;
}
