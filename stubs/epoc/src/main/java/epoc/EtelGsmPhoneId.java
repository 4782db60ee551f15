/*
 * Stand-in for the EPOC device's telephony server (library jetel): the native of
 * com.galrara.epoc.etel.EtelGsmPhoneId, the phone's identity.
 */
package epoc;

/**
 * The simulated phone's identity.
 */
public final class EtelGsmPhoneId
{
    /** The phone's manufacturer. */
    public static final String MANUFACTURER = "Galrara";
    /** The phone's model, which names its terminal. */
    public static final String MODEL = "GP100";
    /** The phone's revision. */
    public static final String REVISION = "1.0";
    /** The phone's serial number (IMEI). */
    public static final String SERIAL = "490154203237518";

    private EtelGsmPhoneId()
    {
    }

    static Object _new(int aPeer)
    {
        return EtelObject.make("EtelGsmPhoneId", MANUFACTURER, MODEL, REVISION, SERIAL);
    }
}
