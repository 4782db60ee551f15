/*
 * Stand-in for the EPOC device's telephony server (library jetel): the natives of
 * com.galrara.epoc.etel.EtelGsmLine, the phone's one voice line.
 */
package epoc;

/**
 * An open line session gets every incoming call (see {@link EtelCall#ringIn}).
 */
final class EtelGsmLine
{
    private EtelGsmLine()
    {
    }

    static int _create(Object aSelf, int aPhone, String aName)
    {
        return EtelObject.open(aSelf, EtelObject.server(aPhone), null);
    }

    static int _getStatus(Object aSelf, int aPeer)
    {
        return EtelCall.lineStatus();
    }
}
