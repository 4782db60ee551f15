/*
 * Stand-in for the EPOC device's event servers (library jnievents): named servers, each with a
 * queue of callbacks that its EventHandler thread runs.
 */
package epoc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serves the natives of com.galrara.epoc.events.EventServer, and lets the other stand-ins post
 * the callbacks that the device's native side made.
 */
public final class EventServer
{
    private static final Map<String, Integer> iHandles = new HashMap<String, Integer>();
    private static final Map<Integer, BlockingQueue<Runnable>> iQueues =
        new HashMap<Integer, BlockingQueue<Runnable>>();

    private EventServer()
    {
    }

    static synchronized int _findServer(Object aServer, String aUserName)
    {
        Integer handle = iHandles.get(aUserName);
        return (handle == null) ? -1 : handle.intValue();
    }

    static synchronized int _createServer(Object aServer, String aUserName)
    {
        int handle = iQueues.size() + 1;
        iHandles.put(aUserName, Integer.valueOf(handle));
        iQueues.put(Integer.valueOf(handle), new LinkedBlockingQueue<Runnable>());
        return handle;
    }

    /**
     * Queues a callback on the server with the given handle; its handler thread runs it.
     */
    public static void post(int aServerHandle, Runnable aCallback)
    {
        queue(aServerHandle).add(aCallback);
    }

    /**
     * Queues a call of a (private) method of a project object on the server with the given handle.
     */
    public static void post(int aServerHandle, final Object aTarget, final String aMethod, final Object... aArgs)
    {
        post(aServerHandle, new Runnable()
        {
            public void run()
            {
                Host.call(aTarget, aMethod, aArgs);
            }
        });
    }

    static synchronized BlockingQueue<Runnable> queue(int aServerHandle)
    {
        return iQueues.get(Integer.valueOf(aServerHandle));
    }
}
