package javax.pim.database;

/**
 * <p>Allows to access all items within a database in a sequential fashion. Note,
 * that random access to an individual items of a database is _not_ supported
 * by this interface by default. On the other hand, the navigation through 
 * database items is designed as sequential, via the use of an 'Iterator'.
 * An iterator allows to walk through a collection of objects (databse items)
 * and to operate on the elements of this collection.</p>
 *
 * @see javax.pim.database.DatabaseFactory#getDatabaseNames
 * @see javax.pim.database.Database#items()
 */
public interface Iterator {

    /**
     * Returns true if the iteration has more elements.
     * (In other words, returns true if next would return an element 
     * rather than throwing an exception.)
     *
     * @return <code>true</code> if the iterator has more
     * elements in it's setup
     * @see javax.pim.database.Database#items()
     */
    boolean hasNext();

    /**
     * Returns the next element in the iterator.
     *
     * @return  elements in the iteration
     * @exception NoSuchElementException iterator has no more elements
     * @exception RuntimeException iteration has been corrupted 
     * due to a database failure etc. or thrown by runned internal 
     * environment.
     * @see javax.pim.database.DatabaseFactory#getDatabaseNames
     * @see javax.pim.database.Database#items()
     */
    Object next();

   /**
     * Removes an element from the collection (at the current iterator position)
     * if such an operation is supported.
     *
     * @exception UnsupportedOperationException if the remove element method
     *                                          is not supported by this
     *                                          iterator
     * @exception IllegalStateException if the next method has not yet been
     *                                  called, or the remove method has 
     *                                  already been called after the last
     *                                  call to the next method
     * @exception RuntimeException in case the iteration has been corrupted or
     *                             or thrown by runned internal 
     *                             environment.
     * @see javax.pim.database.Database#items()
     */
    void remove();
}
