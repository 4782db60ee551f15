/*
 * Part of this project's own javax.comm API (the package the first commit started;
 * no jar of it exists here).
 */
package javax.comm;

import java.util.Vector;

/**
 * The ownership listeners of one identifier, in registration order. Events are fired on a copy,
 * so listeners may add or remove listeners while being called.
 */
class CpoList
{
	private Vector<CommPortOwnershipListener> listeners = new Vector<CommPortOwnershipListener>();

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
			listeners.elementAt(i).ownershipChange(type);
		}
	}
}
