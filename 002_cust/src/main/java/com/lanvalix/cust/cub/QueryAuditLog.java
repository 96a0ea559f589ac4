package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.ColumnQuery;
import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lowagie.text.html.HtmlEncoder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * An audit of database queries.
 */
public class QueryAuditLog implements BrokerQueryListener, BrokerQueryIteratorListener {
    public static final Key<String> KEY_BASE_TABLE = new Key<>("base-table", String.class);
    public static final Key<String> KEY_COUNT = new Key<>("count", String.class);
    public static final Key<String> KEY_TYPE = new Key<>("type", String.class);
    public static final Key<String[]> KEY_COLUMNS = new Key<>("columns", String[].class);
    public static final Key<Long> KEY_TIME = new Key<>("time", Long.class);
    public static final Key<Criteria> KEY_CRITERIA = new Key<>("criteria", Criteria.class);
    public static final Key<String> KEY_ACTION = new Key<>("action", String.class);

    protected boolean auditingActive = true;

    protected int capacity = 0;

    protected LinkedList<QueryRecord> records = new LinkedList<>();

    // this stores the recorded query until we hear back about its size
    protected Map<Query, QueryRecord> unresolvedQueries = new HashMap<>();

    protected HtmlResultsCub.Header header = new HtmlResultsCub.Header("", "");

    protected long leftoverCount = 0;

    private HtmlComponent htmlComponent;

    /**
     * Sets the maximum number of records.
     *
     * @param newCapacity the new value
     */
    public synchronized void setCapacity(int newCapacity) {
        this.capacity = newCapacity;
        while (records.size() > capacity) {
            records.removeLast();
        }
    }

    /**
     * Returns the maximum number of records.
     *
     * @return int
     */
    public synchronized int getCapacity() {
        return capacity;
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryIteratorListener#getIteratorByQueryStarted(com.lanvalix.cust.cub.BrokerCub,
     *      org.apache.ojb.broker.query.Query, long)
     */
    @Override
    public synchronized void getIteratorByQueryStarted(BrokerCub broker, Query query, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, elapsedTime);
            unresolvedQueries.put(query, record);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryIteratorListener#getReportQueryIteratorByQueryStarted(com.lanvalix.cust.cub.BrokerCub,
     *      org.apache.ojb.broker.query.Query, long)
     */
    @Override
    public synchronized void getReportQueryIteratorByQueryStarted(BrokerCub broker, Query query, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, elapsedTime);
            unresolvedQueries.put(query, record);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param count long
     * @param removeCount long
     * @param elapsedTime long
     * @param completed boolean
     * @see com.lanvalix.cust.cub.BrokerQueryIteratorListener#getIteratorByQueryClosed(com.lanvalix.cust.cub.BrokerCub,
     *      org.apache.ojb.broker.query.Query, long, long, long, boolean)
     */
    @Override
    public synchronized void getIteratorByQueryClosed(BrokerCub broker,
                                                      Query query,
                                                      long count,
                                                      long removeCount,
                                                      long elapsedTime,
                                                      boolean completed) {
        QueryRecord record = unresolvedQueries.remove(query);
        if (record != null) {
            String countString = Long.toString(count);
            if (!completed) {
                countString += "+";
            }
            record.closed(countString, elapsedTime);
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param count long
     * @param removeCount long
     * @param elapsedTime long
     * @param completed boolean
     * @see com.lanvalix.cust.cub.BrokerQueryIteratorListener#getReportQueryIteratorByQueryClosed(com.lanvalix.cust.cub.BrokerCub,
     *      org.apache.ojb.broker.query.Query, long, long, long, boolean)
     */
    @Override
    public synchronized void getReportQueryIteratorByQueryClosed(BrokerCub broker,
                                                                 Query query,
                                                                 long count,
                                                                 long removeCount,
                                                                 long elapsedTime,
                                                                 boolean completed) {
        QueryRecord record = unresolvedQueries.remove(query);
        if (record != null) {
            String countString = Long.toString(count);
            if (!completed) {
                countString += "+";
            }
            record.closed(countString, elapsedTime);
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param count int
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#deletedByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query, int, long)
     */
    @Override
    public synchronized void deletedByQuery(BrokerCub broker, Query query, int count, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedTime, "delete");
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query InsertQuery
     * @param count int
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#executedInsertQuery(com.lanvalix.cust.cub.BrokerCub,
     *      com.lanvalix.fsc.core.framework.persistence.InsertQuery, int, long)
     */
    @Override
    public synchronized void executedInsertQuery(BrokerCub broker, InsertQuery query, int count, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedTime, "insert");
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query UpdateQuery
     * @param count int
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#executedUpdateQuery(com.lanvalix.cust.cub.BrokerCub,
     *      com.lanvalix.fsc.core.framework.persistence.UpdateQuery, int, long)
     */
    @Override
    public synchronized void executedUpdateQuery(BrokerCub broker, UpdateQuery query, int count, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedTime, "update");
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param element X2BaseBean
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getBeanByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      com.lanvalix.fsc.core.k12.beans.X2BaseBean, long)
     */
    @Override
    public synchronized void getBeanByQuery(BrokerCub broker, Query query, X2BaseBean element, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, element == null ? "0" : "1+", elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param collection Collection
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getCollectionByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.util.Collection, long)
     */
    @Override
    public synchronized void getCollectionByQuery(BrokerCub broker, Query query, Collection collection, long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(collection.size()), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param count int
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getCount(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query, int, long)
     */
    @Override
    public void getCount(BrokerCub broker, Query query, int count, long elapsedTime) {
        // do nothing
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param keyColumn String
     * @param initialSize int
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getGroupedCollectionByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.lang.String, int, java.util.Map, long)
     */
    @Override
    public synchronized void getGroupedCollectionByQuery(BrokerCub broker,
                                                         Query query,
                                                         String keyColumn,
                                                         int initialSize,
                                                         Map map,
                                                         long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param keyColumns String[]
     * @param initialSizes int[]
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getGroupedCollectionByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.lang.String[], int[], java.util.Map, long)
     */
    @Override
    public synchronized void getGroupedCollectionByQuery(BrokerCub broker,
                                                         Query query,
                                                         String[] keyColumns,
                                                         int[] initialSizes,
                                                         Map map,
                                                         long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query ReportQueryByCriteria
     * @param initialSize int
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getGroupedColumnCollectionByQuery(com.lanvalix.cust.cub.BrokerCub,
     *      org.apache.ojb.broker.query.ReportQueryByCriteria, int, java.util.Map, long)
     */
    @Override
    public synchronized void getGroupedColumnCollectionByQuery(BrokerCub broker,
                                                               ReportQueryByCriteria query,
                                                               int initialSize,
                                                               Map map,
                                                               long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param keyColumn String
     * @param initialSize int
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getMapByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.lang.String, int, java.util.Map, long)
     */
    @Override
    public synchronized void getMapByQuery(BrokerCub broker,
                                           Query query,
                                           String keyColumn,
                                           int initialSize,
                                           Map map,
                                           long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param outerKeyColumn String
     * @param innerKeyColumn String
     * @param initialOuterMapSize int
     * @param initialInnerMapSize int
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getNestedMapByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.lang.String, java.lang.String, int, int, java.util.Map, long)
     */
    @Override
    public synchronized void getNestedMapByQuery(BrokerCub broker,
                                                 Query query,
                                                 String outerKeyColumn,
                                                 String innerKeyColumn,
                                                 int initialOuterMapSize,
                                                 int initialInnerMapSize,
                                                 Map map,
                                                 long elapsedTime) {
        getNestedMapByQuery(broker,
                query,
                new String[] { outerKeyColumn, innerKeyColumn },
                new int[] { initialOuterMapSize, initialInnerMapSize },
                map,
                elapsedTime);
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param keyColumns String[]
     * @param initialSizes int[]
     * @param map Map
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getNestedMapByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query,
     *      java.lang.String[], int[], java.util.Map, long)
     */
    @Override
    public synchronized void getNestedMapByQuery(BrokerCub broker,
                                                 Query query,
                                                 String[] keyColumns,
                                                 int[] initialSizes,
                                                 Map map,
                                                 long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query Query
     * @param sql String
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getSelectSql(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query, java.lang.String,
     *      long)
     */
    @Override
    public void getSelectSql(BrokerCub broker, Query query, String sql, long elapsedTime) {
        // do nothing
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query SubQuery
     * @param collection Collection
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getSubQueryCollectionByQuery(com.lanvalix.cust.cub.BrokerCub,
     *      com.lanvalix.fsc.core.framework.persistence.SubQuery, java.util.Collection, long)
     */
    @Override
    public synchronized void getSubQueryCollectionByQuery(BrokerCub broker,
                                                          SubQuery query,
                                                          Collection collection,
                                                          long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(collection)), elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    private long getSize(Collection collection) {
        long size = 0;
        for (Object element : collection) {
            if (element instanceof Map) {
                size += getSize((Map) element);
            } else if (element instanceof Collection) {
                size += getSize((Collection) element);
            } else if (element != null) {
                ++size;
            }
        }
        return size;
    }

    private long getSize(Map map) {
        long size = 0;
        for (Object element : map.values()) {
            if (element instanceof Map) {
                size += getSize((Map) element);
            } else if (element instanceof Collection) {
                size += getSize((Collection) element);
            } else if (element != null) {
                ++size;
            }
        }
        return size;
    }

    /**
     * Method implementation for code generation.
     *
     * @param broker BrokerCub
     * @param query SubQuery
     * @param value Object
     * @param elapsedTime long
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getSubQueryValueByQuery(com.lanvalix.cust.cub.BrokerCub,
     *      com.lanvalix.fsc.core.framework.persistence.SubQuery, java.lang.Object, long)
     */
    @Override
    public synchronized void getSubQueryValueByQuery(BrokerCub broker,
                                                     SubQuery query,
                                                     Object value,
                                                     long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            String count = (value == null ? "0" : "1*");
            QueryRecord record = new QueryRecord(query, count, elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    // get by oid doesn't have a query object, at least not normally
    @Override
    public synchronized void getBeanByOid(BrokerCub broker,
                                          Class beanType,
                                          String oid,
                                          X2BaseBean element,
                                          long elapsedTime) {
        if (!isActive()) {
            return;
        }
        if (records.size() < getCapacity()) {
            X2Criteria criteria = new X2Criteria();
            criteria.addEqualTo("oid", oid);
            BeanQuery query = new BeanQuery(beanType, criteria);
            QueryRecord record = new QueryRecord(query, element == null ? "0" : "1", elapsedTime, null);
            records.add(record);
        } else {
            ++leftoverCount;
        }
    }

    /**
     * Sets whether new queries will be recorded. Default is true.
     *
     * @param value the new auditing value
     */
    public synchronized void setActive(boolean value) {
        auditingActive = value;
    }

    /**
     * Returns whether new queries will be recorded.
     *
     * @return whether auditing is active
     */
    public synchronized boolean isActive() {
        return auditingActive;
    }

    /**
     * Returns an HTML component describing the queries.
     *
     * @param overlayManager HtmlOverlayManager
     * @return Html component
     */
    public HtmlComponent getHtmlComponent(HtmlOverlayManager overlayManager) {
        if (htmlComponent == null) {
            htmlComponent = createHtmlComponent(overlayManager);
        }
        return htmlComponent;
    }

    /**
     * Creates an HTML component describing the queries.
     *
     * @param overlayManager HtmlOverlayManager
     * @return Html component
     */
    protected HtmlComponent createHtmlComponent(HtmlOverlayManager overlayManager) {
        if (records.size() == 0) {
            return null;
        }
        final HtmlTable table = new HtmlTable();
        final HtmlResultsCub.Header currentHeader = getHeader();
        String[] columnHeaders;
        boolean hasNonGetQuery = false;
        for (QueryRecord record : records) {
            if (!"get".equals(KEY_ACTION.get(record.map))) {
                hasNonGetQuery = true;
                break;
            }
        }
        if (hasNonGetQuery) {
            columnHeaders = new String[] { "Base", "Count", "Type", "Criteria", "Time", "Action" };
        } else {
            columnHeaders = new String[] { "Base", "Count", "Type", "Criteria", "Time" };
        }
        table.setHeaders(columnHeaders);
        for (QueryRecord record : records) {
            List<Cell> cells = record.getCells(hasNonGetQuery, overlayManager);
            table.append(cells);
        }
        updateHeaderText();
        return new HtmlComponent() {
            @Override
            public void installDependencies(HtmlPage htmlWriter) {
                currentHeader.installDependencies(htmlWriter);
                table.installDependencies(htmlWriter);
            }

            @Override
            public void writeHtml(HtmlPage page, String idPrefix, IndentedPrintStream writer) {
                writer.println("<div class=\"Results\">");
                writer.pushIndentation();
                currentHeader.writeHtml("h1", false, true, writer);
                table.writeHtml(page, idPrefix + "-table", writer);
                writer.popIndentation();
                writer.println("</div>");
            }
        };
    }

    /**
     * Updates the header text.
     */
    protected void updateHeaderText() {
        getHeader().setTitle("Queries");
        if (leftoverCount == 0) {
            getHeader().setDescription("The following queries were made by this tool. Note there may be additional queries "
                    + "that this diagnostic table did not detect!");
        } else if (leftoverCount == 1) {
            getHeader().setDescription("The following queries were made by this tool. Once this table reached its maximum "
                    + "size we didn't record 1 additional query. Also there may be additional queries that this "
                    + "diagnostic table did not detect!");
        } else if (leftoverCount > 0) {
            getHeader().setDescription("The following queries were made by this tool. Once this table reached its maximum "
                    + "size we didn't record " + NumberFormat.getInstance().format(leftoverCount)
                    + " additional queries. Also there may be additional queries that "
                    + "this diagnostic table did not detect!");
        }
    }

    /**
     * Returns the header.
     *
     * @return Header
     */
    public HtmlResultsCub.Header getHeader() {
        return header;
    }

    /**
     * Returns the number of queries in this table. This value may be less than the total number of
     * queries, as the table stops recording once it reaches its capacity.
     *
     * @return int
     */
    public int getTableSize() {
        return records.size();
    }

    /**
     * Returns the total number of queries seen, including those not kept in the table.
     *
     * @return long
     */
    public long getQueryCount() {
        return leftoverCount + getTableSize();
    }

    /**
     * Record for a single query.
     */
    class QueryRecord {
        Map<String, Object> map = new HashMap<>();

        public QueryRecord(Query query, long elapsedTime) {
            this(query, "NA", elapsedTime, null);
        }

        public QueryRecord(Query query,
                           String count,
                           long elapsedTime,
                           String action) {
            this(query.getBaseClass(),
                    query.getCriteria(),
                    count,
                    query,
                    elapsedTime,
                    action);
        }

        public QueryRecord(Class baseClass,
                           Criteria criteria,
                           String count,
                           Query query,
                           long elapsedTime,
                           String action) {
            BeanTablePath btp = BeanTablePath.getTable(baseClass);
            KEY_BASE_TABLE.put(map, btp.getDatabaseName());
            KEY_COUNT.put(map, count);
            String[] columns = null;
            String type = "Unknown";
            if (query instanceof BeanQuery) {
                type = "Record";
            }
            if (query instanceof ColumnQuery) {
                type = "Column";
                columns = ((ColumnQuery) query).getAttributes();
            }
            KEY_CRITERIA.put(map, criteria);
            KEY_TYPE.put(map, type);
            KEY_COLUMNS.put(map, columns);
            KEY_TIME.put(map, Long.valueOf(elapsedTime));
            if (action == null) {
                action = "get";
            }
            KEY_ACTION.put(map, action);
        }

        public void closed(String count, long elapsedTime) {
            KEY_COUNT.put(map, count);
            KEY_TIME.put(map, Long.valueOf(elapsedTime));
        }

        public List<Cell> getCells(boolean includeAction, HtmlOverlayManager overlayManager) {
            List<Cell> cells = new ArrayList<>();
            cells.add(new Cell(KEY_BASE_TABLE.get(map)));
            cells.add(new Cell(KEY_COUNT.get(map)));
            String type = KEY_TYPE.get(map);
            String[] columns = KEY_COLUMNS.get(map);
            if (columns != null) {
                cells.add(new Cell(overlayManager.createOverlayLink(type,
                        HtmlEncoder.encode(Arrays.asList(columns).toString()))));
            } else {
                cells.add(new Cell(type));
            }
            Criteria criteria = KEY_CRITERIA.get(map);
            cells.add(new Cell(overlayManager.createOverlayLink("Show",
                    HtmlEncoder.encode(criteria.toString()))));
            cells.add(new Cell(KEY_TIME.get(map) + " ms"));
            if (includeAction) {
                cells.add(new Cell(KEY_ACTION.get(map)));
            }
            for (Cell cell : cells) {
                cell.put(HtmlTable.KEY_HTML_ENCODED, Boolean.valueOf(true));
            }
            return cells;
        }

    }

}
