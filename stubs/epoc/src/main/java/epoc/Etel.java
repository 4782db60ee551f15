/*
 * Stand-in for the EPOC device's telephony server (library jetel): the native of
 * com.galrara.epoc.etel.Etel.
 */
package epoc;

/**
 * The telephony server's version.
 */
final class Etel
{
    private Etel()
    {
    }

    static String getVersion()
    {
        return "1.0";
    }
}
