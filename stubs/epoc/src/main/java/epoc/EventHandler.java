/*
 * Stand-in for the EPOC device's event servers (library jnievents): the loop of one server.
 */
package epoc;

import java.util.concurrent.BlockingQueue;

/**
 * Serves the native of com.galrara.epoc.events.EventHandler.
 */
final class EventHandler
{
    private EventHandler()
    {
    }

    /** Runs the callbacks queued for a server, forever; one that throws does not end the loop. */
    static void _run(Object aHandler, int aServer) throws InterruptedException
    {
        BlockingQueue<Runnable> queue = EventServer.queue(aServer);
        while (true)
        {
            Runnable callback = queue.take();
            try
            {
                callback.run();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }
}
