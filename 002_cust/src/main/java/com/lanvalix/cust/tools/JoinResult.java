package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Result of a query using joins.
 *
 * @param <T> base bean type
 */
public class JoinResult<T extends X2BaseBean> {

    /**
     * Iterator over results from the initial query using joins.
     *
     * <p><strong>Must be closed to prevent resource leaks.</strong></p>
     *
     * <p>
     * Remove is unsupported.
     * </p>
     *
     * @param <T> type of rows
     */
    public static class JoinIterator<T extends X2BaseBean> implements Iterator<JoinResult<T>>, AutoCloseable {
        RowResult.Iterator<T> m_rowIterator;
        JoinResult<T> m_nextReturnValue;
        RowResult m_nextNextRowResult;

        /**
         * Constructor
         *
         * @param rowIterator rows from the table e.g. from executing
         *        SELECT ... JOIN statement
         *
         * @throws NullPointerException if argument is null
         */
        public JoinIterator(RowResult.Iterator<T> rowIterator) {
            if (rowIterator == null) {
                throw new NullPointerException();
            }

            m_rowIterator = rowIterator;

            queueNext();
        }

        private void queueNext() {
            if (m_nextNextRowResult == null) {
                // Is there a row ahead of us?
                m_nextNextRowResult = m_rowIterator.hasNext() ? m_rowIterator.next() : null;

                if (m_nextNextRowResult == null) {
                    // Then we are done here.
                    m_nextReturnValue = null;
                    return;
                }
            }

            List<RowResult<T>> relatedResults = new ArrayList<>();
            relatedResults.add(m_nextNextRowResult); // the read-ahead started here
            String oid = m_nextNextRowResult.getBaseBeanOid();
            m_nextNextRowResult = null;

            while (m_rowIterator.hasNext()) {
                RowResult t = m_rowIterator.next();
                if (oid.equals(t.getBaseBeanOid())) {
                    relatedResults.add(t);
                } else {
                    m_nextNextRowResult = t;
                    break;
                }
            }

            m_nextReturnValue = new JoinResult<>(relatedResults);
        }

        @Override
        public boolean hasNext() {
            if (m_nextReturnValue != null) {
                return true;
            }

            return false;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public JoinResult<T> next() {
            JoinResult nextNextRowResult = m_nextReturnValue;
            queueNext();
            return nextNextRowResult;
        }

        @Override
        public void close() throws Exception {
            m_rowIterator.close();
        }

        @Override
        protected void finalize() throws Exception {
            close();
        }
    }

    T m_baseBean;
    Map<BeanTablePath, Collection<X2BaseBean>> m_joinMap;
    Map<BeanColumnPath, Object> m_columnMap;

    /**
     * Constructor
     *
     * @param baseBean base bean
     * @param columnMap results for the bean
     * @param joinMap results for the beans joined to this bean
     *
     * @throws NullPointerException if any argument is null
     */
    public JoinResult(T baseBean, Map<BeanColumnPath, Object> columnMap, Map<BeanTablePath, Collection<X2BaseBean>> joinMap) {
        if (baseBean == null) {
            throw new NullPointerException();
        }
        if (joinMap == null) {
            throw new NullPointerException();
        }
        if (columnMap == null) {
            throw new NullPointerException();
        }
        m_columnMap = columnMap;
        m_baseBean = baseBean;
        m_joinMap = joinMap;
    }

    private JoinResult(List<RowResult<T>> relatedResults) {
        m_baseBean = relatedResults.get(0).getBaseBean();
        m_joinMap = new HashMap<>();
        m_columnMap = new HashMap<>();

        Collection<String> processedOids = new HashSet<>();
        processedOids.add(m_baseBean.getOid());

        Collection<BeanColumnPath> blacklistedColumns = new HashSet<>();

        for (RowResult result : relatedResults) {
            Map<BeanColumnPath, String> beanOids = result.getBeanOids();
            for (Map.Entry<BeanColumnPath, String> beanOid : beanOids.entrySet()) {
                if (beanOid.getValue() == null) {
                    continue;
                }
                if (processedOids.add(beanOid.getValue())) {
                    X2BaseBean other = result.getBean(beanOid.getKey().getParent());

                    Collection beans = m_joinMap.get(beanOid.getKey().getParent());
                    if (beans == null) {
                        beans = new LinkedList<>();
                        m_joinMap.put(beanOid.getKey().getParent(), beans);
                    }
                    beans.add(other);
                }
            }

            for (BeanColumnPath column : result.getKeys()) {
                if (blacklistedColumns.contains(column)) {
                    continue;
                }
                Object value = result.getValue(column);

                if (!m_columnMap.containsKey(column)) {
                    m_columnMap.put(column, value);
                } else {
                    Object oldValue = m_columnMap.get(column);
                    if (!Objects.equals(value, oldValue)) {
                        m_columnMap.remove(column);
                        blacklistedColumns.add(column);
                    }
                }
            }
        }
    }

    /**
     * The base bean.
     *
     * @return bean
     */
    public T getBaseBean() {
        return m_baseBean;
    }

    /**
     * Rows for this BaseBean joined to other tables.
     *
     * @return map where key is the table path and value is the collection of the related rows
     *      from that table
     */
    public Map<BeanTablePath, Collection<X2BaseBean>> getJoins() {
        return m_joinMap;
    }

    /**
     * Value for a single column in the join result.
     *
     * @param column column to retrieve value for
     * @return value from database
     */
    public Object getValue(BeanColumnPath<T, ?, ?> column) {
        return m_columnMap.get(column);
    }
}
