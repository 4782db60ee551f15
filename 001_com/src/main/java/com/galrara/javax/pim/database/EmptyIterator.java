package com.galrara.javax.pim.database;

import java.util.NoSuchElementException;

import javax.pim.database.Iterator;

/**
 * An Iterator with no elements, and the base of the project's other iterators.
 */
public class EmptyIterator implements Iterator
{
    private static final EmptyIterator INSTANCE = new EmptyIterator();

    /**
     * Returns the shared empty iterator.
     */
    public static Iterator instance()
    {
        return INSTANCE;
    }

	/**
	 * Returns <tt>false</tt>: there are no elements.
	 */
	public boolean hasNext()
    {
        return false;
    }

	/**
	 * Throws NoSuchElementException: there are no more elements.
	 */
	public Object next()
    {
        throw new NoSuchElementException();
    }

	/**
	 * Throws UnsupportedOperationException: removal is not supported.
	 */
	public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws IllegalStateException, for a call made in the wrong state of the iteration.
     */
    protected final void badState()
    {
        throw new IllegalStateException();
    }
}
