/*
 * Holds one row of query results as a map from BeanColumnPath to raw value, where every path
 * starts at the same bean type, and converts values or builds beans from them only when asked. The
 * nested iterators produce these rows. BasicIterator runs one ColumnQuery over all requested paths
 * and wraps each result array. OptimizedUnorderedIterator reads base-table rows in oid-ordered
 * clusters of up to 1000, then runs one oid-bounded query per related table and merges those
 * values into the cluster's rows. IteratorBuilder checks requested columns against the persistence
 * metadata, adds each table's oid, and picks the unordered iterator when no order-by was given.
 */
package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.framework.persistence.ColumnQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.x2dev.utils.types.PlainDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.metadata.ClassDescriptor;
import org.apache.ojb.broker.metadata.FieldDescriptor;
import org.apache.ojb.broker.metadata.FieldHelper;
import org.apache.ojb.broker.query.Criteria;

/**
 * Allows access to beans populated lazily.
 *
 * @param <T> X2BaseBean
 */
public class RowResult<T extends X2BaseBean> implements Serializable {
    /**
     * An abstract wrapper iterator to eliminate some code duplication.
     *
     * @param <T> X2BaseBean
     */
    public abstract static class Iterator<T extends X2BaseBean> implements java.util.Iterator<RowResult<T>>,
            AutoCloseable {
        /**
         * Broker used for counting and for opening the report query; the constructor rejects null.
         */
        private final X2Broker m_broker;
        /**
         * Requested paths, already checked by validate to be non-empty, non-null and rooted at one
         * bean type.
         */
        private final BeanColumnPath<T, ?, ?>[] m_columns;
        private final Criteria m_criteria;
        /**
         * The row already read ahead, which next() will return; null once the rows run out or
         * after close().
         */
        private RowResult<T> m_current;
        /**
         * Never null, because the constructor replaces a null order-by with an empty list.
         */
        private final List<FieldHelper> m_orderBy;
        /**
         * Starts at 0 after the read-ahead row. With three rows it becomes 1 and then 2 after the
         * first two next() calls, and stays 2 after the last call because no further row is
         * queued.
         */
        private int m_pos;

        /**
         * Instantiates a new iterator.
         *
         * @param broker X2Broker
         * @param criteria Criteria
         * @param orderBy List<FieldHelper>
         * @param beanColumnPaths BeanColumnPath<T,?,?>[]
         */
        public Iterator(X2Broker broker,
                Criteria criteria,
                List<FieldHelper> orderBy,
                BeanColumnPath<T, ?, ?>[] beanColumnPaths) {
            // Checks run before queueNext() because the first doQueueNext() call below reads the
            // broker, criteria and column paths.
            if (broker == null) {
                throw new NullPointerException();
            }

            if (orderBy == null) {
                orderBy = new ArrayList<FieldHelper>();
            }

            validate(beanColumnPaths);

            m_broker = broker;
            m_criteria = criteria;
            m_columns = beanColumnPaths;
            m_orderBy = orderBy;

            // Reads one row ahead so that hasNext() only has to test m_current. This calls the
            // subclass doQueueNext() before the subclass constructor body and field initializers
            // run, so subclass state it sets up must not be overwritten by field initializers.
            queueNext();
            // Undoes the increment that the read-ahead row caused in queueNext().
            m_pos = 0;
        }

        /**
         * Gets the order by.
         *
         * @return List<FieldHelper>
         */
        public List<FieldHelper> getOrderBy() {
            // Returns a copy so callers cannot change the stored order-by list.
            return new ArrayList<FieldHelper>(m_orderBy);
        }

        /**
         * Gets the broker.
         *
         * @return X2Broker
         */
        public X2Broker getBroker() {
            return m_broker;
        }

        /**
         * Gets the column paths.
         *
         * @return Bean column path<? extends
         *         com.lanvalix.fsc.core.k12.beans.X2BaseBean>[]
         */
        public BeanColumnPath<T, ?, ?>[] getColumnPaths() {
            // Returns a copy of the array so callers cannot reorder or replace the iterator's
            // columns.
            return Arrays.copyOf(m_columns, m_columns.length);
        }

        /**
         * Gets the criteria.
         *
         * @return Criteria
         */
        public Criteria getCriteria() {
            return m_criteria;
        }

        /**
         * Gets the position.
         *
         * @return int
         */
        public int getPosition() {
            return m_pos;
        }

        /**
         * Returns the row that the next call to next() will return, or null if the
         * iterator has no more values.
         * hasNext() == (current() != null)
         *
         * @return RowResult
         */
        public RowResult<T> current() {
            return m_current;
        }

        /**
         * @see java.lang.Object#finalize()
         */
        @Override
        protected void finalize() throws Throwable {
            // Drops the queued row when the object is collected; subclasses also release their
            // query resources through their close() overrides.
            close();
        }

        /**
         * Close.
         */
        @Override
        public void close() {
            // Clearing the read-ahead row makes hasNext() return false from now on.
            m_current = null;
        }

        /**
         * Gets the count.
         *
         * @return int
         */
        public abstract int getCount();

        /**
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            if (current() != null) {
                return true;
            }
            return false;
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
        public RowResult<T> next() {
            // Takes the queued row before reading the next one. When nothing is queued it returns
            // null instead of throwing.
            RowResult<T> returnValue = current();
            queueNext();
            return returnValue;
        }

        /**
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }


        /**
         * Returns a group of RowResults such that their breakAttr values are all equal.
         *
         * @param breakAttr the break attribute
         * @return List
         */
        public List<RowResult<T>> next(BeanColumnPath<T, ?, ?> breakAttr) {
            // Collects the queued row and the consecutive rows after it that have an equal
            // breakAttr value. With values A, A, B, the call returns the two A rows and leaves the
            // B row queued for the next call.
            List<RowResult<T>> returnValue = new ArrayList<RowResult<T>>();
            RowResult<T> currentResult = current();
            if (currentResult != null) {
                returnValue.add(currentResult);
                // Values are compared after getValue's type conversion, and Objects.equals treats
                // two nulls as one group.
                Object breakValue = currentResult.getValue(breakAttr);
                // The loop ends on the first differing row or when input runs out, and the
                // differing row stays as current().
                while (queueNext()) {
                    Object newBreakValue = current().getValue(breakAttr);
                    if (!Objects.equals(breakValue, newBreakValue)) {
                        break;
                    }
                    returnValue.add(current());
                }
            }
            return returnValue;
        }

        /**
         * Queue.
         *
         * @return true, if successful
         */
        protected final boolean queueNext() {
            // Increments the position only when a row was actually read, so a finished iterator
            // keeps its last position.
            RowResult<T> result = doQueueNext();
            if (result != null) {
                m_pos++;
            }

            m_current = result;
            if (result != null) {
                return true;
            }
            return false;
        }

        /**
         * Do queue.
         *
         * @return RowResult
         */
        protected abstract RowResult<T> doQueueNext();

        /**
         * Validate.
         *
         * @param beanColumnPaths BeanColumnPath[]
         */
        @SuppressWarnings({"rawtypes"})
        public static void validate(BeanColumnPath[] beanColumnPaths) {
            // A null array throws NullPointerException, and an empty array throws
            // IllegalArgumentException.
            if (beanColumnPaths == null) {
                throw new NullPointerException();
            }
            if (beanColumnPaths.length == 0) {
                throw new IllegalArgumentException();
            }

            // Null elements are reported with their index in the message.
            for (int i = 0; i < beanColumnPaths.length; i++) {
                if (beanColumnPaths[i] == null) {
                    throw new NullPointerException("a = " + i);
                }
            }

            // Every path must share the first path's bean type, so all of them can be resolved
            // from one base table.
            Class baseTable = beanColumnPaths[0].getBeanType();
            for (int i = 1; i < beanColumnPaths.length; i++) {
                if (!baseTable.equals(beanColumnPaths[i].getBeanType())) {
                    throw new IllegalArgumentException("a = " + i + ", type1 = " + baseTable.getName() + ", type2 = "
                            + beanColumnPaths[i].getBeanType().getName());
                }
            }
        }
    }

    /**
     * An iterator without a guaranteed order that reads the base table in clusters
     * and loads the related tables for each cluster by oid range.
     *
     * @param <T> X2BaseBean
     *
     * @see #CLUSTER_SIZE
     */
    public static class OptimizedUnorderedIterator<T extends X2BaseBean> extends Iterator<T> {
        /**
         * The maximum number of objects that this iterator will maintain while
         * processing parents/children.
         */
        static final int CLUSTER_SIZE = 1000;

        /**
         * Base-table iterator ordered by ascending oid; it is created on the first doQueueNext()
         * call.
         */
        private BasicIterator m_primaryIterator;

        /**
         * Rows of the current cluster keyed by base oid; it holds at most CLUSTER_SIZE entries and
         * is drained before the next cluster is read.
         */
        private Map<String, RowResult<T>> m_cluster;

        /**
         * Requested columns grouped by their parent table path. The key without a parent is the
         * base table.
         */
        private Map<BeanTablePath, List<BeanColumnPath>> m_tableMap;

        /**
         * The base table's oid column, used both as the cluster key and as the join key for
         * related tables.
         */
        private BeanColumnPath m_primaryOid;

        /**
         * Ascending oid order shared by the primary query and every related-table query.
         */
        private List<FieldHelper> m_fieldHelpers;

        /**
         * Cached count of base rows; it stays null until getCount() is first called.
         */
        private Integer m_count;

        private static BeanColumnPath[] convertList(List<BeanColumnPath> list) {
            return list.toArray(new BeanColumnPath[list.size()]);
        }

        /**
         * Instantiates a new optimized unordered iterator.
         *
         * @param broker X2Broker
         * @param criteria Criteria
         * @param beanColumnPaths BeanColumnPath<T,?,?>[]
         */
        public OptimizedUnorderedIterator(X2Broker broker,
                Criteria criteria,
                BeanColumnPath<T, ?, ?>[] beanColumnPaths) {
            super(broker, criteria, new ArrayList<FieldHelper>(), beanColumnPaths);
        }

        /**
         * Close.
         */
        @Override
        public void close() {
            // m_primaryIterator exists after construction because the constructor's read-ahead
            // creates it.
            m_primaryIterator.close();
            m_primaryIterator = null;
            m_cluster.clear();
            super.close();
        }

        /**
         * Gets the count.
         *
         * @return int
         */
        @Override
        public int getCount() {
            if (m_count == null) {
                // Counts the rows of the base-table query only, since related tables add no rows
                // to this iterator.
                m_count = getBroker().getCount(m_primaryIterator.getQuery());
            }
            return m_count;
        }

        /**
         * Do queue.
         *
         * @return RowResult
         */
        @Override
        protected RowResult<T> doQueueNext() {
            // One-time setup. It runs from the read-ahead in the superclass constructor, so these
            // fields must have no initializers.
            if (m_cluster == null) {
                m_cluster = new HashMap<String, RowResult<T>>();
                m_tableMap = new HashMap<BeanTablePath, List<BeanColumnPath>>();
                BeanTablePath primaryTablePath = null;

                for (BeanColumnPath path : getColumnPaths()) {
                    BeanTablePath tablePath = path.getParent();
                    if (!m_tableMap.containsKey(tablePath)) {
                        m_tableMap.put(tablePath, new ArrayList<BeanColumnPath>());
                    }
                    m_tableMap.get(tablePath).add(path);
                    // A path whose table has no parent belongs to the base table.
                    if (tablePath.getParent() == null) {
                        primaryTablePath = tablePath;
                    }
                }
                // When no base-table column was requested, the base table is found by walking up
                // from the first column's table. Its oid is then added so the primary query still
                // returns a key for each row.
                if (primaryTablePath == null) {
                    primaryTablePath = getColumnPaths()[0].getParent();
                    while (primaryTablePath.getParent() != null) {
                        primaryTablePath = primaryTablePath.getParent();
                    }
                    m_tableMap.put(primaryTablePath, new ArrayList<BeanColumnPath>());
                    m_tableMap.get(primaryTablePath).add(primaryTablePath.getColumn("oid"));
                }

                m_primaryOid = primaryTablePath.getColumn("oid");
                m_fieldHelpers = new ArrayList<FieldHelper>();
                m_fieldHelpers.add(new FieldHelper("oid", true));
                m_primaryIterator = new BasicIterator(getBroker(), getCriteria(), m_fieldHelpers,
                        convertList(m_tableMap.get(primaryTablePath)));
            }

            // Rows left in the cluster are returned first, in HashMap key order, so rows within a
            // cluster have no defined order.
            if (m_cluster != null && m_cluster.size() > 0) {
                String oid = m_cluster.keySet().iterator().next();
                RowResult<T> returnValue = m_cluster.remove(oid);
                return returnValue;
            } else if (m_primaryIterator != null && m_primaryIterator.hasNext()) {
                String minOid = null;
                String maxOid = null;

                // Because the primary query is sorted by ascending oid, the first row read gives
                // minOid and the last row read gives maxOid. For example, 1000 rows give the oid
                // range of exactly those 1000 base rows.
                while (m_primaryIterator.hasNext() && m_cluster.size() < CLUSTER_SIZE) {
                    RowResult<T> result = m_primaryIterator.next();
                    m_cluster.put((String) result.getValue(m_primaryOid), result);
                    if (minOid == null) {
                        minOid = (String) result.getValue(m_primaryOid);
                    }
                    maxOid = (String) result.getValue(m_primaryOid);
                }

                for (Map.Entry<BeanTablePath, List<BeanColumnPath>> entry : m_tableMap.entrySet()) {
                    // Only related tables are queried here, because base-table values already came
                    // from the primary iterator.
                    if (entry.getKey().getParent() != null) {
                        List<BeanColumnPath> columns = new ArrayList<BeanColumnPath>(entry.getValue());
                        // Adds the base oid so each related-table row can be matched back to its
                        // cluster entry.
                        columns.add(m_primaryOid);

                        // Works on a copy so the oid bounds are not added to the caller's
                        // criteria, or stacked up across clusters.
                        Criteria boundedCriteria = getCriteria() == null
                                ? new X2Criteria()
                                : getCriteria().copy(false, false, false);
                        // The bounds limit the related-table query to base rows between the first
                        // and last oid of this cluster.
                        boundedCriteria.addGreaterOrEqualThan("oid", minOid);
                        boundedCriteria.addLessOrEqualThan("oid", maxOid);

                        // try-with-resources closes each related-table iterator, and its report
                        // query, once that table is merged.
                        try (BasicIterator iter = new BasicIterator(getBroker(), boundedCriteria, m_fieldHelpers,
                                convertList(columns));) {
                            while (iter.hasNext()) {
                                RowResult<T> result = iter.next();
                                String oid = (String) result.getValue(m_primaryOid);
                                RowResult<T> existingResult = m_cluster.get(oid);
                                RowResult<T> sum;
                                // A related row whose base oid is not in the cluster is stored as
                                // it is.
                                if (existingResult == null) {
                                    sum = result;
                                } else {
                                    // The combining constructor applies the maps in argument
                                    // order, so values already in the cluster win for shared keys.
                                    // If a table returns several rows for one base oid, the first
                                    // row read keeps its values.
                                    sum = new RowResult<T>(result, existingResult);
                                }
                                m_cluster.put(oid, sum);
                            }
                        }
                    }
                }

                // Returns the lowest-oid row of the new cluster. minOid is non-null here because
                // hasNext() was true, so at least one row was read.
                RowResult<T> returnValue = m_cluster.remove(minOid);
                return returnValue;
            } else {
                return null;
            }
        }
    }

    /**
     * An iterator over a given table.
     *
     * @param <T> X2BaseBean
     */
    public static class BasicIterator<T extends X2BaseBean> extends Iterator<T> {
        /**
         * Query.
         */
        protected ColumnQuery m_columnQuery;
        /**
         * The unqualified base oid column, or null when it was not requested or when this is read
         * during the superclass constructor.
         */
        private BeanColumnPath<T, ?, String> m_baseBeanOidColumn;
        /**
         * Paths ending in ".oid", meaning related-table oids, passed to each row so they are not
         * rederived.
         */
        private Collection<BeanColumnPath<T, ?, String>> m_beanOidColumnPaths;
        /**
         * -1 means the count has not been queried yet.
         */
        private int m_count = -1;
        /**
         * Opened lazily on the first read, and closed by close().
         */
        private ReportQueryIterator m_reportQueryIterator;

        /**
         * Instantiates a new basic iterator.
         *
         * @param broker X2Broker
         * @param criteria Criteria
         * @param orderBy List<FieldHelper>
         * @param beanColumnPaths BeanColumnPath<T,?,?>[]
         */
        public BasicIterator(X2Broker broker,
                Criteria criteria,
                List<FieldHelper> orderBy,
                BeanColumnPath<T, ?, ?>... beanColumnPaths) {
            // The superclass constructor already reads the first row, so that row is created
            // before the two assignments below. It derives its oid columns lazily instead.
            super(broker, criteria, orderBy, beanColumnPaths);
            m_baseBeanOidColumn = getBaseBeanOidColumn(Arrays.asList(beanColumnPaths));
            m_beanOidColumnPaths = getBeanOidPaths(Arrays.asList(beanColumnPaths));
        }


        /**
         * Close.
         */
        @Override
        public synchronized void close() {
            // Also opens the report query if it was never opened, so that it can be closed.
            getReportQueryIterator().close();
            super.close();
        }

        /**
         * Gets the count.
         *
         * @return int
         */
        @Override
        public int getCount() {
            if (m_count < 0) {
                // Counts with the same ColumnQuery, so criteria and outer joins match the rows
                // that are iterated.
                m_count = getBroker().getCount(getQuery());
            }
            return m_count;
        }

        /**
         * Gets the query.
         *
         * @return Column query
         */
        public ColumnQuery getQuery() {
            return m_columnQuery;
        }

        /**
         * Creates the column query.
         *
         * @param criteria Criteria
         * @param orderBy List<FieldHelper>
         * @return Column query
         */
        protected ColumnQuery createColumnQuery(Criteria criteria, List<FieldHelper> orderBy) {
            // A null criteria means no filtering, so an empty X2Criteria is used instead.
            if (criteria == null) {
                criteria = new X2Criteria();
            }

            BeanColumnPath[] columnPaths = getColumnPaths();
            String[] columns = new String[columnPaths.length];
            // The query's column order is the getColumnPaths() order, and doQueueNext relies on
            // this to map result array positions back to paths.
            for (int i = 0; i < columns.length; i++) {
                columns[i] = columnPaths[i].toString();
            }
            ColumnQuery returnValue = new ColumnQuery(columnPaths[0].getBeanType(), columns, criteria);
            Collection<String> outerJoins = new TreeSet<String>();
            for (BeanColumnPath column : columnPaths) {
                // Walks up from each column's table to the root, collecting every ancestor path.
                // For example, a column three tables deep adds its table and each table above it.
                // The TreeSet removes the duplicates shared between columns.
                for (BeanTablePath parent = column.getParent(); parent != null; parent = parent.getParent()) {
                    outerJoins.add(parent.toString());
                }
            }
            for (String outerJoin : outerJoins) {
                returnValue.setPathOuterJoin(outerJoin);
            }
            if (orderBy != null) {
                for (FieldHelper fieldHelper : orderBy) {
                    // Order-by entries are applied in list order, so the first entry is the
                    // primary sort key.
                    returnValue.addOrderBy(fieldHelper.name, fieldHelper.isAscending);
                }
            }
            return returnValue;
        }

        /**
         * Do queue.
         *
         * @return RowResult
         */
        @Override
        protected RowResult<T> doQueueNext() {
            // Built on the first read. At that point the constructor has already stored the
            // criteria and order-by.
            if (m_columnQuery == null) {
                m_columnQuery = createColumnQuery(getCriteria(), getOrderBy());
            }

            if (!getReportQueryIterator().hasNext()) {
                return null;
            }

            // Each result is an array aligned with getColumnPaths(). Element i is the raw value of
            // column i.
            Object[] array = (Object[]) getReportQueryIterator().next();
            BeanColumnPath[] columns = getColumnPaths();
            // A LinkedHashMap keeps query column order, so getKeys() and toString() list values in
            // that order.
            LinkedHashMap<BeanColumnPath<T, ?, ?>, Object> returnValue =
                    new LinkedHashMap<BeanColumnPath<T, ?, ?>, Object>();
            for (int i = 0; i < array.length; i++) {
                returnValue.put((columns[i]), array[i]);
            }
            return new RowResult<T>(m_baseBeanOidColumn, m_beanOidColumnPaths, returnValue, getBroker()
                    .getPersistenceKey());
        }

        /**
         * Gets the report query iterator.
         *
         * @return Report query iterator
         */
        protected synchronized ReportQueryIterator getReportQueryIterator() {
            // Opened from getQuery(), so it requires that doQueueNext() has already built
            // m_columnQuery.
            if (m_reportQueryIterator == null) {
                m_reportQueryIterator = getBroker().getReportQueryIteratorByQuery(getQuery());
            }
            return m_reportQueryIterator;
        }
    }

    /**
     * Facilitates the building of an iterator.
     *
     * @param <T> X2BaseBean
     */
    public static class IteratorBuilder<T extends X2BaseBean> implements Serializable {
        /**
         * Order by.
         */
        protected List<FieldHelper> m_orderBy = new ArrayList<FieldHelper>();

        /**
         * Persistence key.
         */
        protected final PersistenceKey m_persistenceKey;

        /**
         * Requested columns.
         */
        protected LinkedHashSet<BeanColumnPath<T, ?, ?>> m_requestedColumns =
                new LinkedHashSet<BeanColumnPath<T, ?, ?>>();

        /**
         * Table.
         */
        protected final BeanTablePath m_table;

        /**
         * Instantiates a new iterator builder.
         *
         * @param persistenceKey PersistenceKey
         * @param baseBeanType Class
         */
        public IteratorBuilder(PersistenceKey persistenceKey, Class<T> baseBeanType) {
            // Both arguments are required, because the persistence key is needed to look up
            // supported fields and the bean type fixes the base table.
            if (persistenceKey == null) {
                throw new NullPointerException();
            }
            if (baseBeanType == null) {
                throw new NullPointerException();
            }

            m_persistenceKey = persistenceKey;
            m_table = BeanTablePath.getTable(baseBeanType);
        }

        /**
         * Adds an order by clause, either ascending or descending. There is no check
         * as to whether this will make sense, though we do at least validate the field
         * is from the base table.
         *
         * @param field BeanColumnPath
         * @param sortAscending boolean
         */
        public void addOrderBy(BeanColumnPath field, boolean sortAscending) {
            // Only checks that the path starts at the builder's bean type. It does not check that
            // the column is requested or that sorting on it makes sense.
            if (!field.getBeanType().equals(m_table.getBeanType())) {
                throw new IllegalArgumentException("The field \"" + field.toString() +
                        "\" relates to a " + field.getBeanType().getName() + ", not a " +
                        m_table.getBeanType().getName());
            }
            // Stores the path string, which createColumnQuery passes to addOrderBy unchanged.
            m_orderBy.add(new FieldHelper(field.toString(), sortAscending));
        }

        /**
         * Add an ascending order by clause. There is no check
         * as to whether this will make sense.
         *
         * @param field BeanColumnPath
         */
        public void addOrderByAscending(BeanColumnPath field) {
            addOrderBy(field, true);
        }

        /**
         * Add a descending order by clause. There is no check
         * as to whether this will make sense.
         *
         * @param field BeanColumnPath
         */
        public void addOrderByDescending(BeanColumnPath field) {
            addOrderBy(field, false);
        }


        /**
         * Adds the column.
         *
         * @param column BeanColumnPath<T,?,?>
         */
        public synchronized void addColumn(BeanColumnPath<T, ?, ?> column) {
            // The public form rejects unsupported columns with IllegalArgumentException instead of
            // skipping them.
            addColumn(column, true);
        }

        /**
         * Adds a table to the list of columns.
         *
         * @param table BeanTablePath<T,?,?>
         */
        public void addTable(BeanTablePath<T, ?, ?> table) {
            if (table.toString().length() == 0 && !table.equals(m_table)) {
                throw new IllegalArgumentException("Illegal attempt to add a " + table.getDatabaseName() +
                        " table reference to a " + m_table.getDatabaseName() + " query.");
            }
            // Columns of the table that the metadata does not support are skipped silently,
            // because addColumn is called with false.
            Collection columns = table.getColumns();
            for (BeanColumnPath<T, ?, ?> column : (Collection<BeanColumnPath<T, ?, ?>>) columns) {
                addColumn(column, false);
            }
        }

        /**
         * Create a new instance of an iterator over the given columns and OrderBy.
         *
         * @param broker X2Broker
         * @param criteria Criteria
         * @return Iterator
         */
        public Iterator createIterator(X2Broker broker, Criteria criteria) {
            // No order-by selects the clustered unordered iterator, and any order-by selects a
            // single ordered BasicIterator query.
            if (getOrderBy().isEmpty()) {
                return new OptimizedUnorderedIterator<T>(broker, criteria, getColumns());
            }
            return new BasicIterator<T>(broker, criteria, m_orderBy, getColumns());
        }

        /**
         * Return the columns as an array.
         *
         * @return BeanColumnPath<T,?,?>[]
         */
        public synchronized BeanColumnPath<T, ?, ?>[] getColumns() {
            // Follows insertion order, except for the swap below.
            BeanColumnPath[] returnValue = m_requestedColumns
                    .toArray(new BeanColumnPath[m_requestedColumns.size()]);

            // Put oid on top.
            for (int i = 0; i < returnValue.length; i++) {
                // Moves the unqualified base oid to the front by swapping. For example, [name,
                // a.oid, oid] becomes [oid, a.oid, name].
                if (returnValue[i].toString().equals("oid")) {
                    BeanColumnPath swap = returnValue[i];
                    returnValue[i] = returnValue[0];
                    returnValue[0] = swap;
                    break;
                }
            }

            return returnValue;
        }

        /**
         * Gets the order by.
         *
         * @return List<FieldHelper>
         */
        public List<FieldHelper> getOrderBy() {
            // Returns a copy; createIterator uses the empty check on it to choose the iterator
            // type.
            return new ArrayList<FieldHelper>(m_orderBy);
        }

        /**
         * Gets the persistence key.
         *
         * @return PersistenceKey
         */
        public PersistenceKey getPersistenceKey() {
            return m_persistenceKey;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Lists the requested paths in insertion order, with oids included.
            return "IteratorBuilder" + m_requestedColumns.toString();
        }

        /**
         * Adds the column.
         *
         * @param column BeanColumnPath<T,?,?>
         * @param throwExceptionIfNotSupported boolean
         * @return true, if successful
         */
        private boolean addColumn(BeanColumnPath<T, ?, ?> column, boolean throwExceptionIfNotSupported) {
            for (BeanTablePath root = column.getParent(); root.getParent() != null; root = root.getParent()) {
                // do nothing
            }

            // The column must start at the builder's bean type, because validate later requires
            // one shared type for every path.
            Class<T> beanType = column.getBeanType();
            if (beanType == null) {
                throw new NullPointerException("No bean type available for \"" + column.toString() +
                        "\" on table " + column.getBeanType());
            }

            Class tableType = m_table.getBeanType();
            if (tableType == null) {
                throw new NullPointerException("No table type is defined for this builder.");
            }

            if (!beanType.equals(tableType)) {
                throw new IllegalArgumentException("The path \"" + column.toString() +
                        "\" originates at the " + column.getBeanType().getName() +
                        " bean, but it should originate at the " + m_table.getBeanType().getName() + " table.");
            }

            /*
             * If the column is not supported then we can throw an exception saying so,
             * or alternately we can return false, to indicate it was not added.
             */
            boolean supported = false;
            // Supported names are the attribute names from the OJB class descriptor of the
            // column's own table.
            Collection<String> supportedFields = getSupportedFields(column.getParent());
            String simpleColumnName = column.getPath();
            // Only the last segment is compared with the attribute names. For example, a path
            // "a.b.c" is checked as "c".
            simpleColumnName = simpleColumnName.substring(simpleColumnName.lastIndexOf('.') + 1);
            for (String supportedField : supportedFields) {
                if (simpleColumnName.equals(supportedField)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                if (throwExceptionIfNotSupported) {
                    throw new IllegalArgumentException("The column \"" + column.toString() + "\" is not supported.");
                }
                return false;
            }

            // Each accepted column also brings its table's oid. getBean needs that oid to build
            // the bean, and the LinkedHashSet drops the repeats when a table has several columns.
            m_requestedColumns.add(column);
            m_requestedColumns.add(column.getParent().getColumn("oid"));

            return true;
        }

        /**
         * Gets the supported fields.
         *
         * @param table BeanTablePath<T,?,?>
         * @return Collection<String>
         */
        private Collection<String> getSupportedFields(BeanTablePath<T, ?, ?> table) {
            /**
             * Gives access to the broker handling of the BeanManager.
             */
            class MyBeanManager extends BeanManager {
                /**
                 * A local subclass that re-declares borrowBroker and returnBroker as public so
                 * this method can call them.
                 */
                MyBeanManager(PersistenceKey persistenceKey) {
                    super(persistenceKey);
                }

                @Override
                public PersistenceBroker borrowBroker() {
                    return super.borrowBroker();
                }

                @Override
                public void returnBroker(PersistenceBroker broker) {
                    super.returnBroker(broker);
                }
            }

            // One broker is borrowed for each call, and addTable calls this once for each of its
            // columns.
            Collection<String> fieldNames = new LinkedList<String>();
            MyBeanManager bm = new MyBeanManager(getPersistenceKey());
            PersistenceBroker pb = bm.borrowBroker();
            try {
                // The descriptor is looked up by the table's value type, so fields come from the
                // bean class of that table.
                ClassDescriptor classDescriptor = pb.getClassDescriptor(table.getValueType());
                FieldDescriptor[] fieldDescriptors = classDescriptor.getFieldDescriptions();
                for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                    fieldNames.add(fieldDescriptor.getAttributeName());
                }
                return fieldNames;
            } finally {
                // Returns the broker even when the descriptor lookup or its field list throws.
                bm.returnBroker(pb);
            }
        }
    }


    /**
     * Gets the base bean oid column.
     *
     * @param <T> X2BaseBean
     * @param paths Collection<BeanColumnPath<T,?,?>>
     * @return Bean column path<T,?,string>
     */
    protected static <T extends X2BaseBean> BeanColumnPath<T, ?, String> getBaseBeanOidColumn(Collection<BeanColumnPath<T, ?, ?>> paths) {
        // Only the path whose string is exactly "oid" counts, which is the base table's own oid.
        // Related-table oids contain a dot. The result is null when no such path exists.
        BeanColumnPath<T, ?, String> returnValue = null;
        for (java.util.Iterator<BeanColumnPath<T, ?, ?>> iter = paths.iterator(); iter.hasNext();) {
            BeanColumnPath bcp = iter.next();
            if (bcp.toString().equals("oid")) {
                // A second "oid" path throws an exception whether or not it equals the first, so
                // one row has at most one base oid.
                if (returnValue == null) {
                    returnValue = bcp;
                } else if (returnValue.equals(bcp)) {
                    throw new IllegalArgumentException("The path for \"oid\" for the table " +
                            returnValue.getDatabaseName() +
                            " was listed twice in the argument paths.");
                } else {
                    throw new IllegalArgumentException("At least two paths in the argument resolved to the String " +
                            "\"oid\": " +
                            returnValue.getDatabaseName() + " and " + bcp.getDatabaseName() + ".");
                }
            }
        }
        return returnValue;
    }

    /**
     * Gets the bean oid paths.
     *
     * @param <T> X2BaseBean
     * @param paths Collection<BeanColumnPath<T,?,?>>
     * @return Collection<bean column path<T,?,string>>
     */
    protected static <T extends X2BaseBean> Collection<BeanColumnPath<T, ?, String>> getBeanOidPaths(Collection<BeanColumnPath<T, ?, ?>> paths) {
        // Collects paths ending in ".oid", which are the oids of related tables. The unqualified
        // base "oid" has no dot, so it is excluded.
        Collection<BeanColumnPath<T, ?, String>> returnValue = new HashSet<BeanColumnPath<T, ?, String>>();
        String suffix = ".oid";
        for (BeanColumnPath<T, ?, ?> bcp : paths) {
            String s = bcp.toString();
            if (s.endsWith(suffix)) {
                returnValue.add((BeanColumnPath) bcp);
            }
        }
        return returnValue;
    }

    private static <T extends X2BaseBean> Map<BeanColumnPath<T, ?, ?>, Object> convertToMap(RowResult<T>[] rowsToCombine) {
        // Later rows overwrite earlier rows for the same key. Given rows A then B, B's values win.
        Map<BeanColumnPath<T, ?, ?>, Object> map = new HashMap<BeanColumnPath<T, ?, ?>, Object>();
        for (RowResult<T> rowResult : rowsToCombine) {
            map.putAll(rowResult.getMap());
        }
        return map;
    }

    /**
     * Raw values as read from the query, keyed by path. getValue converts them to each path's
     * value type on read.
     */
    protected Map<BeanColumnPath<T, ?, ?>, Object> m_data;

    /**
     * Persistence key.
     */
    protected final PersistenceKey m_persistenceKey;
    /**
     * Derived lazily from m_data when the public constructors pass null.
     */
    private BeanColumnPath<T, ?, String> m_baseBeanOidColumn;

    /**
     * Related-table oid paths; when null they are derived lazily from m_data's keys.
     */
    private Collection<BeanColumnPath<T, ?, String>> m_otherBeanOids;

    /**
     * @param data Map
     * @param persistenceKey PersistenceKey
     */
    public RowResult(Map<BeanColumnPath<T, ?, ?>, Object> data, PersistenceKey persistenceKey) {
        // Oid columns are found from the data keys when first needed.
        this(null, null, data, persistenceKey);
    }

    /**
     * Instantiates a new row result.
     *
     * @param rowsToCombine RowResult<T> ...
     */
    public RowResult(RowResult<T>... rowsToCombine) {
        // Merges the rows before checking keys, so an empty argument list fails with an index
        // error on rowsToCombine[0].
        this(null, null, convertToMap(rowsToCombine), rowsToCombine[0].getPersistenceKey());
        Object firstPersistenceKey = rowsToCombine[0].getPersistenceKey();
        for (int i = 1; i < rowsToCombine.length; i++) {
            // Every merged row must share the first row's persistence key, because beans built
            // from the merged row use that one key.
            if (!firstPersistenceKey.equals(rowsToCombine[i].getPersistenceKey())) {
                throw new IllegalArgumentException("Merging RowResults requires a constant PersistenceKey.");
            }
        }
    }

    /**
     * Instantiates a new row result.
     *
     * @param baseBeanOidColumn BeanColumnPath<T,?,String>
     * @param otherBeanOids Collection<BeanColumnPath<T,?,String>>
     * @param data Map
     * @param persistenceKey PersistenceKey
     */
    RowResult(BeanColumnPath<T, ?, String> baseBeanOidColumn,
            Collection<BeanColumnPath<T, ?, String>> otherBeanOids,
            Map<BeanColumnPath<T, ?, ?>, Object> data,
            PersistenceKey persistenceKey) {
        // Null data or a null key throws NullPointerException before any other check.
        if (data == null) {
            throw new NullPointerException();
        }
        if (persistenceKey == null) {
            throw new NullPointerException();
        }

        // Passing the keys through Iterator.validate rejects an empty map and paths rooted at
        // different bean types.
        BeanColumnPath[] beanColumnPaths = data.keySet().toArray(new BeanColumnPath[data.size()]);
        Iterator.validate(beanColumnPaths);

        m_otherBeanOids = otherBeanOids;
        m_baseBeanOidColumn = baseBeanOidColumn;
        m_data = data;
        m_persistenceKey = persistenceKey;
    }

    /**
     * Gets the base bean.
     *
     * @return T
     */
    public T getBaseBean() {
        // Requires an unqualified oid key, whose parent table path is the base table.
        return getBean((BeanTablePath<T, ?, T>) getBaseBeanOidColumn().getParent());
    }

    /**
     * Gets the base bean oid.
     *
     * @return String
     */
    public String getBaseBeanOid() {
        // Returns the raw value with no conversion, and null when the oid is absent.
        return (String) m_data.get(getBaseBeanOidColumn());
    }

    /**
     * Gets the bean.
     *
     * @param <Z> X2BaseBean
     * @param table BeanTablePath<T,?,Z>
     * @return Z
     */
    public <Z extends X2BaseBean> Z getBean(BeanTablePath<T, ?, Z> table) {
        // Without an oid value there is no bean. For example, an outer-joined table with no
        // matching row returns null.
        BeanColumnPath oidColumn = table.getColumn("oid");
        Object oidValue = m_data.get(oidColumn);
        if (oidValue == null) {
            return null;
        }
        // Always builds a new instance from the row's values, using this row's persistence key.
        Z bean = (Z) X2BaseBean.newInstance(table.getValueType(), getPersistenceKey());

        int ctr = 0;
        for (Map.Entry<BeanColumnPath<T, ?, ?>, Object> entry : m_data.entrySet()) {
            BeanColumnPath<T, ?, ?> key = entry.getKey();
            // Copies only columns whose own table is the requested table path.
            if (key.getParent().equals(table)) {
                BeanColumnPath plainPath = null;
                Object value = null;
                try {
                    // The value goes through getValue, so conversions such as enum to Integer or
                    // Date to PlainDate happen before it is set.
                    value = getValue(key);
                    String columnName = entry.getKey().toString();
                    // Reduces a joined path to its last segment so it can be set on the bean's own
                    // table. For example, "a.b.c" is set as column "c".
                    columnName = columnName.contains(Character.toString('.'))
                            ? columnName.substring(columnName.lastIndexOf('.') + 1)
                            : columnName;
                    plainPath = BeanTablePath.getTable(bean.getClass()).getColumn(columnName);
                    plainPath.set(bean, value);
                } catch (RuntimeException e) {
                    boolean isPrimitive = false;
                    if (plainPath != null) {
                        // Only these wrapper value types count as primitive for the null-skip rule
                        // below.
                        isPrimitive =
                                (plainPath.getValueType().equals(Integer.class) ||
                                        plainPath.getValueType().equals(Boolean.class) ||
                                        plainPath.getValueType().equals(Long.class) ||
                                        plainPath.getValueType().equals(Double.class));
                    }
                    // A null value (e.g. from an outer joined table) that cannot be set on a
                    // primitive-typed column is skipped; every other failure is reported.
                    if (!(e instanceof IllegalArgumentException) || value != null || !isPrimitive) {
                        // The message includes the value's runtime class when the value is
                        // non-null.
                        String msg;
                        if (entry.getValue() == null) {
                            msg = "Failed to set \"" + key.toString() + "\" on " + bean.getClass().getName() +
                                    " to \"" + entry.getValue() + "\", expected " + key.getValueType().getName();
                        } else {
                            msg = "Failed to set \"" + key.toString() + "\" on " + bean.getClass().getName() +
                                    " to \"" + entry.getValue() + "\" (" + entry.getValue().getClass().getName() +
                                    "), expected " + key.getValueType().getName();
                        }
                        throw new RuntimeException(msg, e);
                    }
                }
                ctr++;
            }
        }
        // The exception reports that no column of this table was found in the row.
        if (ctr == 0) {
            throw new IllegalArgumentException("The table \"" + table.toString() + "\" (" +
                    table.getDatabaseName() + ") was not defined in this result set.");
        }
        return bean;
    }

    /**
     * Gets the keys.
     *
     * @return Bean column path<T,?,?>[]
     */
    public BeanColumnPath<T, ?, ?>[] getKeys() {
        // The array order follows m_data iteration, which is query column order for rows from
        // BasicIterator.
        return m_data.keySet().toArray(new BeanColumnPath[m_data.size()]);
    }

    /**
     * Gets the map.
     *
     * @return Map
     */
    public Map<BeanColumnPath<T, ?, ?>, Object> getMap() {
        // Returns a copy of the raw values, so changes to it do not reach this row.
        return new HashMap<BeanColumnPath<T, ?, ?>, Object>(m_data);
    }

    /**
     * Gets the persistence key.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_persistenceKey;
    }

    /**
     * Gets the value.
     *
     * @param column BeanColumnPath<T,?,?>
     * @return Object
     */
    public Object getValue(BeanColumnPath<T, ?, ?> column) {
        // A missing key and a stored null both return null, and only non-null values are
        // converted.
        Object value = m_data.get(column);
        if (value != null) {
            value = convertValue(column, value);
        }

        return value;
    }

    /**
     * Converts the value to the value type of the path if it is not already of that type.
     *
     * @param <V> Object
     * @param path BeanPath<?,?,V>
     * @param candidateValue Object
     * @return V
     * @throws IllegalArgumentException exception
     */
    @Deprecated
    public static <V> V convertValue(BeanPath<?, ?, V> path, Object candidateValue)
            throws IllegalArgumentException {
        // Conversion rules are tried in order, and the first one that matches decides the result.
        Class<V> valueType = path.getValueType();
        V returnValue;

        // A value already of the path's type is returned unchanged.
        if (valueType.isInstance(candidateValue)) {
            returnValue = (V) candidateValue;
        } else if (Integer.class.equals(valueType) && candidateValue.getClass().isEnum()) {
            // The enum test comes before the Number tests, so an enum on an Integer path becomes
            // its ordinal. For example, the third constant gives 2.
            returnValue = (V) Integer.valueOf(((Enum) candidateValue).ordinal());
        } else if (PlainDate.class.equals(valueType) && candidateValue instanceof Date) {
            returnValue = (V) new PlainDate((Date) candidateValue);
        } else if (Long.class.equals(valueType) && candidateValue instanceof Number) {
            // longValue truncates, so 3.9 becomes 3.
            returnValue = (V) Long.valueOf(((Number) candidateValue).longValue());
        } else if (Integer.class.equals(valueType) && candidateValue instanceof Number) {
            returnValue = (V) Integer.valueOf(((Number) candidateValue).intValue());
        } else if (Boolean.class.equals(valueType) && candidateValue instanceof String) {
            // Only the string "1" is true; "0", "true" or any other string gives false.
            returnValue = (V) Boolean.valueOf("1".equals(candidateValue));
        } else {
            // Any other combination throws IllegalArgumentException naming both types and the
            // value.
            throw new IllegalArgumentException("The type " + candidateValue.getClass().getName() +
                    " could not be converted to " + valueType.getName() + " (" + String.valueOf(candidateValue) + ")");
        }
        return returnValue;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists values only, without paths. For example, values x and null print as "[ x, null]".
        StringBuilder sb = new StringBuilder("[ ");
        int ctr = 0;
        for (Object value : m_data.values()) {
            if (ctr > 0) {
                sb.append(", ");
            }
            sb.append(String.valueOf(value));
            ctr++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Gets the base bean oid column.
     *
     * @return Bean column path<T,?,java.lang.String>
     */
    protected BeanColumnPath<T, ?, String> getBaseBeanOidColumn() {
        // Cached after the first lookup. A row without an "oid" key stays null and is searched
        // again on each call.
        if (m_baseBeanOidColumn == null) {
            m_baseBeanOidColumn = getBaseBeanOidColumn(m_data.keySet());
        }
        return m_baseBeanOidColumn;
    }

    /**
     * Gets the bean oids.
     *
     * @return Map<BeanColumnPath<T,?,?>,String>
     */
    protected Map<BeanColumnPath<T, ?, ?>, String> getBeanOids() {
        // Derived from the data keys when the row was built with null.
        if (m_otherBeanOids == null) {
            m_otherBeanOids = getBeanOidPaths(m_data.keySet());
        }
        Map<BeanColumnPath<T, ?, ?>, String> returnValue = new HashMap<BeanColumnPath<T, ?, ?>, String>();
        for (BeanColumnPath<T, ?, String> bcp : m_otherBeanOids) {
            String oid = (String) m_data.get(bcp);
            // Null oids are left out, such as joined tables with no matching row, so the map only
            // holds tables that have a record.
            if (oid != null) {
                returnValue.put(bcp, oid);
            }
        }
        return returnValue;
    }
}
