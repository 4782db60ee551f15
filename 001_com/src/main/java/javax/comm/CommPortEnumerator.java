package javax.comm;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the identifier list from its head in registration order. The list only grows at its
 * tail, so identifiers registered during the walk are seen too.
 */
class CommPortEnumerator implements Enumeration
{
	// the identifier returned last, null before the first nextElement
	private CommPortIdentifier last;

	private CommPortIdentifier following()
	{
		return (last == null) ? CommPortIdentifier.masterIdList : last.next;
	}

	public boolean hasMoreElements()
	{
		synchronized (CommPortIdentifier.lock)
		{
			return following() != null;
		}
	}

	public Object nextElement()
	{
		synchronized (CommPortIdentifier.lock)
		{
			CommPortIdentifier cpi = following();
			if (cpi == null)
			{
				throw new NoSuchElementException();
			}
			last = cpi;
			return cpi;
		}
	}
}
