/*
 * Stand-in for the EPOC device's GSM phone (library jetel): the phone's state, kept in memory.
 */
package epoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated GSM phone. Its own numbers are shared with the SMS and WDP stand-ins.
 */
public final class EtelGsmPhone
{
    private static final List<String> iOwnNumbers = new ArrayList<String>();

    static
    {
        iOwnNumbers.add("+447700900123");
    }

    private EtelGsmPhone()
    {
    }

    /**
     * Returns the phone's own numbers, the first being the main one.
     */
    public static synchronized String[] getOwnNumbers()
    {
        return iOwnNumbers.toArray(new String[iOwnNumbers.size()]);
    }
}
