package javax.comm;

/**
 * Started with an identifier's first ownership listener. Ownership events are fired
 * synchronously by the identifier, so this thread only calls ownershipThreadWaiter once and ends.
 */
class OwnershipEventThread extends Thread
{
	private CommPortIdentifier cpi;

	OwnershipEventThread(CommPortIdentifier cpi)
	{
		this.cpi = cpi;
		setDaemon(true);
	}

	public void run()
	{
		cpi.ownershipThreadWaiter();
	}
}
