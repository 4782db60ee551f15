package javax.comm;

import java.util.Vector;

/**
 * The ownership listeners of one identifier, in registration order. Events are fired on a copy,
 * so listeners may add or remove listeners while being called.
 */
class CpoList
{
	private Vector listeners = new Vector();

	synchronized void add(CommPortOwnershipListener cpol)
	{
		listeners.addElement(cpol);
	}

	synchronized void remove(CommPortOwnershipListener cpol)
	{
		listeners.removeElement(cpol);
	}

	synchronized CpoList clonelist()
	{
		CpoList copy = new CpoList();
		copy.listeners.addAll(listeners);
		return copy;
	}

	/**
	 * Calls each listener on the calling thread, in registration order.
	 */
	void fireOwnershipEvent(int type)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((CommPortOwnershipListener) listeners.elementAt(i)).ownershipChange(type);
		}
	}
}
