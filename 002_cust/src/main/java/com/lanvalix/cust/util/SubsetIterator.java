/*
 * Iterates over only those elements of a collection that are instances of at least one of the
 * given types. The wrapped iterator is read one accepted element ahead into current, and queued
 * records whether that lookahead has happened since the last next(), so hasNext, next and remove
 * all share that state.
 */
package com.lanvalix.cust.util;

import java.util.Collection;
import java.util.Iterator;

public class SubsetIterator<T> implements Iterator<T> {

    Collection<T> collection;
    Iterator<T> iter;
    Class<?>[] types;

    T current, last;
    boolean queued;

    public SubsetIterator(Collection<T> collection, Class<?>... types) {
        this.collection = collection;
        this.types = types;
        this.iter = collection.iterator();
        queueCurrent();
        queued = true;
    }

    private void queueCurrent() {
        do {
            if (iter.hasNext()) {
                T o = iter.next();
                if (accepts(types, o)) {
                    current = o;
                    return;
                }
            } else {
                break;
            }
        } while (true);
        // A null current marks the end, and null elements never pass accepts because
        // isInstance(null) is false.
        current = null;
    }

    public static boolean accepts(Class<?>[] types, Object obj) {
        for (Class<?> type : types) {
            if (type.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        if (!queued) {
            queueCurrent();
            queued = true;
        }
        if (current != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T next() {
        hasNext();
        T returnValue = current;
        last = current;
        queued = false;
        return returnValue;
    }

    @Override
    public void remove() {
        // Once hasNext has queued a lookahead, the wrapped iterator has moved past last, so its
        // remove would drop the wrong element.
        if (last == null || queued) {
            throw new IllegalStateException();
        }

        iter.remove();
        last = null;
    }

}
