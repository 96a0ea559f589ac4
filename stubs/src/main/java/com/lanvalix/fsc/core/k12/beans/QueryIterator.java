/* Stand-in for the host's QueryIterator: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.ojb.broker.query.Query;

/**
 * Iterates over the beans a query selects from the district's beans. The query is run on the
 * first call to {@link #hasNext()} or {@link #next()}; {@link #close()} ends the iteration.
 */
public class QueryIterator implements Iterator, AutoCloseable {
    private final BeanManager m_beanManager;
    private final Query m_query;
    private List m_results;
    private int m_index;
    private boolean m_closed;

    /**
     * Creates an iterator over the results of a query.
     *
     * @param beanManager the manager of the district
     * @param query Query
     */
    public QueryIterator(BeanManager beanManager, Query query) {
        m_beanManager = beanManager;
        m_query = query;
    }

    /**
     * Runs the query: the selected beans.
     *
     * @param store the district's beans
     * @param query Query
     * @return List
     */
    List select(BeanStore store, Query query) {
        return store.select(query);
    }

    private List results() {
        if (m_results == null) {
            m_results = select(BeanStore.get(getPersistenceKey()), m_query);
        }
        return m_results;
    }

    /**
     * Ends the iteration.
     */
    @Override
    public void close() {
        m_closed = true;
    }

    /**
     * Returns the key of the district.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_beanManager.getPersistenceKey();
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return !m_closed && m_index < results().size();
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return results().get(m_index++);
    }

    /**
     * Removes the last element from the results (not from the district's beans).
     *
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        if (m_index == 0) {
            throw new IllegalStateException();
        }
        results().remove(--m_index);
    }
}
