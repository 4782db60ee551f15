/*
 * Stand-in for the EPOC device's telephony server (library jetel): the open phone, line and call
 * sessions, and the native of com.galrara.epoc.etel.EtelObject.
 */
package epoc;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sessions of the telephony server, by handle: each holds its Java receiver, the handle of
 * the event server its callbacks go to, and, for a call, the call it is attached to.
 */
final class EtelObject
{
    private static final Map<Integer, Object[]> iSessions = new ConcurrentHashMap<Integer, Object[]>();
    private static final AtomicInteger iLastHandle = new AtomicInteger();

    private EtelObject()
    {
    }

    /** Opens a session and returns its handle (> 0). */
    static int open(Object aReceiver, int aServer, Object aCall)
    {
        int handle = iLastHandle.incrementAndGet();
        iSessions.put(Integer.valueOf(handle), new Object[] { aReceiver, Integer.valueOf(aServer), aCall });
        return handle;
    }

    /** Returns the session with this handle, or null once it is closed. */
    static Object[] session(int aHandle)
    {
        return iSessions.get(Integer.valueOf(aHandle));
    }

    /** Returns the event server of the session with this handle. */
    static int server(int aHandle)
    {
        return ((Integer) session(aHandle)[1]).intValue();
    }

    /** Returns the handles of the open sessions whose receiver is of the named class. */
    static List<Integer> open(String aType)
    {
        List<Integer> handles = new ArrayList<Integer>();
        for (Map.Entry<Integer, Object[]> entry : iSessions.entrySet())
        {
            if (entry.getValue()[0].getClass().getSimpleName().equals(aType)) handles.add(entry.getKey());
        }
        return handles;
    }

    /** Posts a callback to a session's receiver; it is dropped if the session is closed by then. */
    static void post(final int aHandle, final String aMethod, final Object... aArgs)
    {
        Object[] open = session(aHandle);
        if (open == null) return;
        EventServer.post(((Integer) open[1]).intValue(), new Runnable()
        {
            public void run()
            {
                Object[] session = session(aHandle);
                if (session != null) Host.call(session[0], aMethod, aArgs);
            }
        });
    }

    /** Creates a com.galrara.epoc.etel object through its (private) constructor. */
    static Object make(String aClass, Object... aArgs)
    {
        try
        {
            for (Constructor<?> c : Class.forName("com.galrara.epoc.etel." + aClass).getDeclaredConstructors())
            {
                if (c.getParameterCount() == aArgs.length)
                {
                    c.setAccessible(true);
                    return c.newInstance(aArgs);
                }
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(aClass);
    }

    /** Closes a phone, line or call session; closing a call's last session ends the call. */
    static void _dispose(Object aSelf, int aPeer)
    {
        Object[] session = iSessions.remove(Integer.valueOf(aPeer));
        if (session != null && session[2] != null) EtelCall.closed(aPeer, session[2]);
    }
}
