package com.galrara.javax.pim.database;

/**
 * An Iterator over the elements of an array.
 *
 * <p>Supports forward traversal only through hasNext() and next().
 * When next() is called after the last element of the array has been
 * returned, it defers to the superclass implementation.
 */
public class ArrayIterator extends EmptyIterator
{
    private final Object[] iElements;
    private int iIndex;

    public ArrayIterator(Object[] elements)
    {
        // The array is kept, not copied, so later changes to it show through. A null array fails
        // on the first hasNext().
        iElements = elements;
    }

	/**
	 * Returns <tt>true</tt> if the iteration has more elements.
	 */
	public boolean hasNext()
    {
        if (iIndex >= iElements.length)
        {
            return false;
        }
        return true;
	}

	/**
	 * Returns the next element in the iteration.
	 */
	public Object next()
    {
        if (iIndex < iElements.length)
        {
            return iElements[iIndex++];
        }
        return super.next();
    }

    /**
     * Returns the element most recently returned by next().
     * Calls badState() if next() has not yet returned an element.
     */
    protected final Object previous()
    {
        // Valid only after next() has returned an element. For example, after the first next()
        // iIndex is 1 and this returns element 0.
        if ((iIndex == 0) || (iIndex > iElements.length))
        {
            badState();
        }
        return iElements[iIndex - 1];
    }
}
