/*
 * Groups a stream of joined rows into one result per base bean. The iterator reads rows from a row
 * iterator and collects consecutive rows that share a base bean oid. It passes each group to the
 * private constructor, which adds each related bean once by oid under its table path and drops any
 * column whose values differ between the group's rows. Grouping needs rows for the same base bean
 * to arrive next to each other, since a repeat after another oid starts a new result. The iterator
 * reads one row ahead, and closing it closes the underlying row iterator.
 */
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
 * This represents the result of a join statement over an arbitrary number of base table and other related tables.
 *
 * @param <T>
 */
public class JoinResult<T extends X2BaseBean> {

    /**
     * This will be a cursored iterator over JoinResult objects.
     *
     * @param <T> - the Base Bean Type
     */
    public static class JoinIterator<T extends X2BaseBean> implements Iterator<JoinResult<T>>, AutoCloseable {

        RowResult.Iterator<T> m_rowIterator;
        JoinResult<T> m_nextReturnValue;
        /**
         * First row of the following group, read while scanning the current group and held until
         * the next queueNext call.
         */
        RowResult m_nextNextRowResult;

        public JoinIterator(RowResult.Iterator<T> rowIterator) {
            if (rowIterator == null) {
                throw new NullPointerException();
            }
            m_rowIterator = rowIterator;
            // Preparing the first group here makes hasNext correct before the first next call.
            queueNext();
        }

        private void queueNext() {
            // With no look-ahead row held, one is pulled; if the source is empty, clearing
            // m_nextReturnValue ends iteration.
            if (m_nextNextRowResult == null) {
                m_nextNextRowResult = m_rowIterator.hasNext() ? m_rowIterator.next() : null;
                if (m_nextNextRowResult == null) {
                    m_nextReturnValue = null;
                    return;
                }
            }

            // We have at least one RowResult with a base bean oid.
            List<RowResult<T>> relatedResults = new ArrayList<>();
            relatedResults.add(m_nextNextRowResult);
            String oid = m_nextNextRowResult.getBaseBeanOid();
            m_nextNextRowResult = null;
            // Example: rows with oids A, A, B give one group of the two A rows, and the B row is
            // kept as look-ahead for the next group.
            while (m_rowIterator.hasNext()) {
                RowResult row = m_rowIterator.next();

                if (oid.equals(row.getBaseBeanOid())) {
                    relatedResults.add(row);
                } else {
                    m_nextNextRowResult = row;
                    break;
                }
            }

            m_nextReturnValue = new JoinResult<T>(relatedResults);
        }

        @Override
        public boolean hasNext() {
            return m_nextReturnValue != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public JoinResult<T> next() {
            // The prepared group is captured before queueNext overwrites it; once iteration has
            // ended, this returns null rather than throwing.
            JoinResult returnValue = m_nextReturnValue;
            queueNext();
            return returnValue;
        }

        @Override
        public void close() throws Exception {
            m_rowIterator.close();
        }

        @Override
        protected void finalize() throws Exception {
            // Closes the row iterator if the caller never called close.
            close();
        }
    }


    T m_baseBean;
    Map<BeanTablePath, Collection<X2BaseBean>> m_joinMap;
    Map<BeanColumnPath, Object> m_columnMap;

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

    /**
     * @param relatedResults - a sequence of RowResults that are associated via the base bean.
     */
    private JoinResult(List<RowResult<T>> relatedResults) {
        m_baseBean = relatedResults.get(0).getBaseBean();
        m_joinMap = new HashMap<>();
        m_columnMap = new HashMap<>();

        Collection<String> processedOids = new HashSet<>();
        // Seeding the set with the base bean's oid keeps the base bean itself out of the join map.
        processedOids.add(m_baseBean.getOid());
        Collection<BeanColumnPath> blacklistedColumns = new HashSet<>();

        for (RowResult result : relatedResults) {
            Map<BeanColumnPath, String> beanOids = result.getBeanOids();

            for (Map.Entry<BeanColumnPath, String> beanOid : beanOids.entrySet()) {
                // Set.add returns false for an oid already seen, so a related bean repeated across
                // rows is added once, under the parent table of its oid column.
                if (beanOid.getValue() != null && processedOids.add(beanOid.getValue())) {
                    X2BaseBean other = result.getBean(beanOid.getKey().getParent());
                    Collection joins = m_joinMap.get(beanOid.getKey().getParent());
                    if (joins == null) {
                        joins = new LinkedList<>();
                        m_joinMap.put(beanOid.getKey().getParent(), joins);
                    }
                    joins.add(other);
                }
            }

            for (BeanColumnPath column : result.getKeys()) {
                if (!blacklistedColumns.contains(column)) {
                    Object value = result.getValue(column);
                    if (!m_columnMap.containsKey(column)) {
                        m_columnMap.put(column, value);
                    } else {
                        Object oldValue = m_columnMap.get(column);
                        // Example: a column read as 5 in one row and 7 in another is removed and
                        // blacklisted, so later rows cannot add it back and getValue returns null
                        // for it.
                        if (!Objects.equals(value, oldValue)) {
                            m_columnMap.remove(column);
                            blacklistedColumns.add(column);
                        }
                    }
                }
            }
        }
    }

    public T getBaseBean() {
        return m_baseBean;
    }

    public Map<BeanTablePath, Collection<X2BaseBean>> getJoins() {
        return m_joinMap;
    }

    /**
     * Returns null both for a column never read and for one dropped because its values conflicted.
     */
    public Object getValue(BeanColumnPath<T, ?, ?> column) {
        return m_columnMap.get(column);
    }
}
