package com.lanvalix.cust.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * An iterator over a collection that enforces a subclass filter
 * on the elements in the underlying collection. 
 */
public class SubsetIterator<T> implements Iterator<T> {
    Collection<T> collection;
    Iterator<T> iter;
    Class<?>[] types;

    T current;
    T last;
    int consumed;

    /**
     * Null elements can never be yielded, because isInstance(null) is false, so a null current
     * safely means the iteration is exhausted.
     */
    public SubsetIterator(Collection<T> collection, Class<?>... types) {
        this.collection = collection;
        this.types = types;
        iter = collection.iterator();
        queueCurrent();
    }

    private void queueCurrent() {
        while (iter.hasNext()) {
            T candidate = iter.next();
            // This counts every element taken from the underlying iterator, including rejected
            // ones and the queued current. remove() relies on it to reposition a fresh iterator.
            consumed++;
            if (accepts(types, candidate)) {
                this.current = candidate;
                return;
            }
        }
        this.current = null;
    }

    /**
     * Returns true if <code>obj</code> is accepted by any of the
     * <code>types</code>.
     *
     * @param types
     * @param obj
     */
    public static boolean accepts(Class<?>[] types, Object obj) {
        for (Class<?> type : types) {
            if (type.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return current != null;
    }

    /**
     *
     * @see java.util.Iterator#next()
     */
    @Override
    public T next() {
        T returnValue = current;
        last = current;
        queueCurrent();
        return returnValue;
    }

    /**
     *
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        if (last == null) {
            throw new IllegalStateException();
        }
        // The queued current has already been consumed. Decrementing after a successful removal
        // makes the replay loop below stop just past current again.
        if (collection.remove(last)) {
            consumed--;
        }
        last = null;
        // The collection was modified, so the old iterator cannot continue. A new one is advanced
        // by the same count instead.
        iter = collection.iterator();
        for (int i = 0; i < consumed && iter.hasNext(); i++) {
            iter.next();
        }
    }
    
}
