package com.galrara.epoc.etel;

/**
 * Supports disposal of EtelXxx objects.
 */
public class EtelObject
{
    /**
     * Used by subclasses to construct a subclass instance.
     */
    protected EtelObject()
    {
    }

    /**
     * Called by subclasses to initialize the peer.
     */
    protected void setPeer(int aPeer) throws EtelException
    {
        // A negative handle is an error code and throws, so iPeer keeps its previous value.
        if (aPeer < 0) EtelException.handleError(aPeer);
        iPeer = aPeer;
    }

    /**
     * Called by subclasses to obtain the peer.
     */
    protected int getPeer()
    {
        // A peer of 0 means the object is closed or was never set.
        if (iPeer == 0) throw new IllegalStateException("Object is closed");
        return iPeer;
    }

    /**
     * Cleans up this object.
     */
    protected void finalize()
    {
        close();
    }

    /**
     * Cleans up this object. Safe to call more than once.
     */
    public synchronized void close()
    {
        // Synchronization and zeroing after dispose ensure each native peer is disposed at most
        // once, even when finalize also calls close.
        if (iPeer != 0)
        {
            _dispose(iPeer);
            iPeer = 0;
        }
    }

    private native void _dispose(int aPeer);

    private int iPeer;
}
