package com.galrara.epoc.etel;

/**
 * Represents identity information about the GSM phone.
 */
public final class EtelGsmPhoneId
{
    // Created by native code only
    static native EtelGsmPhoneId _new(int aManager) throws EtelException;

    /**
     * The constructor is private; instances come from the native _new factory, which throws
     * EtelException when the identity cannot be read.
     */
    private EtelGsmPhoneId(String aManufacturer, String aModelId, String aRevisionId,
                           String aSerial)
    {
        manufacturerId = aManufacturer;
        modelId = aModelId;
        revisionId = aRevisionId;
        serialNumber = aSerial;
    }

    /** Manufacturer identification string. */
    public final String manufacturerId;

    /** Model identification string. */
    public final String modelId;

    /** The revision identification string. */
    public final String revisionId;

    /** The phone's serial number. */
    public final String serialNumber;
}
