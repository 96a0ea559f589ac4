/*
 * Listens to broker query notifications and keeps one record per query, up to a set capacity,
 * holding the table name, result count, query type, criteria, elapsed time and action. Once
 * capacity is reached, further queries are only counted in leftoverCount. Iterator queries are
 * recorded when they start and parked in unresolvedQueries, keyed by the Query object, until the
 * matching close callback fills in the final count and time. The listener methods that change the
 * records synchronize on the log. The HTML component turns the stored records into a table under a
 * header whose description reports how many queries went unrecorded.
 */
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * A class for recording queries made to the Broker. A QueryAuditLog may be
 * registered with a BrokerCub to receive notifications whenever a
 * query is performed. When the configured limit of queries has been stored, new
 * queries are not saved but are merely counted by the log.
 * <p>
 * A QueryAuditLog has an associated HTML representation (also known as an HTML
 * component) which may be inserted into a webpage to view the
 * query log.
 *
 */
public class QueryAuditLog implements BrokerQueryListener, BrokerQueryIteratorListener {

    /**
     * Keys into each QueryRecord's map, one per stored attribute, so values are read and written
     * with their declared types.
     */
    public static final Key<String> KEY_BASE_TABLE = new Key<String>("base-table", String.class);
    public static final Key<String> KEY_COUNT = new Key<String>("count", String.class);
    public static final Key<String> KEY_TYPE = new Key<String>("type", String.class);
    public static final Key<String[]> KEY_COLUMNS = new Key<String[]>("columns", String[].class);
    public static final Key<Long> KEY_TIME = new Key<Long>("time", Long.class);
    public static final Key<Criteria> KEY_CRITERIA = new Key<Criteria>("criteria", Criteria.class);
    public static final Key<String> KEY_ACTION = new Key<String>("action", String.class);

    /**
     * One logged query. Its values live in a map under the KEY_ constants so that getCells can
     * build a table row from them.
     */
    class QueryRecord {
        Map<String,Object> map = new HashMap<String,Object>();
        public QueryRecord(Query query, long elapsedMillis) {
            this(query, "NA", elapsedMillis, null);
        }
        public QueryRecord(Query query, String count, long elapsedMillis, String action) {
            this(query.getBaseClass(), query.getCriteria(), count, query, elapsedMillis, action);
        }
        /**
         * Type is "Record" for a BeanQuery and "Column" for a ColumnQuery, otherwise "Unknown".
         * Only a ColumnQuery stores its attribute names. A null action becomes "get", which
         * createHtmlComponent relies on when deciding whether to show the Action column.
         */
        public QueryRecord(Class baseClass, Criteria criteria, String count, Query query, long elapsedMillis, String action) {
            BeanTablePath btp = BeanTablePath.getTable(baseClass);
            QueryAuditLog.KEY_BASE_TABLE.put(map, btp.getDatabaseName());
            QueryAuditLog.KEY_COUNT.put(map, count);

            String[] columns = null;
            String type = "Unknown";

            if (query instanceof BeanQuery) {
                type = "Record";
            }
            if (query instanceof ColumnQuery) {
                type = "Column";
                columns = ((ColumnQuery) query).getAttributes();
            }
            QueryAuditLog.KEY_CRITERIA.put(map, criteria);
            QueryAuditLog.KEY_TYPE.put(map, type);
            QueryAuditLog.KEY_COLUMNS.put(map, columns);
            QueryAuditLog.KEY_TIME.put(map, elapsedMillis);
            if (action == null) {
                action = "get";
            }
            QueryAuditLog.KEY_ACTION.put(map, action);
        }
        /**
         * Called when an iterator query closes. It replaces the placeholder count "NA" and the
         * start-time elapsed value with the final figures.
         */
        public void closed(String elementCount, long elapsedMillis) {
            QueryAuditLog.KEY_COUNT.put(map, elementCount);
            QueryAuditLog.KEY_TIME.put(map, elapsedMillis);
        }
        /**
         * Cells come out in the same order as the column headers in createHtmlComponent: Base,
         * Count, Type, Criteria, Time, and then Action only when includeAction is true.
         */
        public List<Cell> getCells(boolean includeAction, HtmlOverlayManager overlayManager) {
            List<Cell> cells = new ArrayList<Cell>();
            cells.add(new Cell(QueryAuditLog.KEY_BASE_TABLE.get(map)));
            cells.add(new Cell(QueryAuditLog.KEY_COUNT.get(map)));

            String type = QueryAuditLog.KEY_TYPE.get(map);
            String[] columns = QueryAuditLog.KEY_COLUMNS.get(map);
            // For a column query, the type text becomes an overlay link that shows the encoded
            // column list, for example "[name, oid]".
            if (columns != null) {
                cells.add(new Cell(overlayManager.createOverlayLink(type, HtmlEncoder.encode(Arrays.asList(columns).toString()))));
            } else {
                cells.add(new Cell(type));
            }

            Criteria criteria = QueryAuditLog.KEY_CRITERIA.get(map);
            cells.add(new Cell(overlayManager.createOverlayLink("Show", HtmlEncoder.encode(criteria.toString()))));
            cells.add(new Cell(QueryAuditLog.KEY_TIME.get(map)+" ms"));
            if (includeAction) {
                cells.add(new Cell(QueryAuditLog.KEY_ACTION.get(map)));
            }

            // Every cell is marked as already HTML encoded because the overlay links are markup
            // and the column and criteria text were passed through HtmlEncoder.
            for (Cell cell: cells) {
                cell.put(HtmlTable.KEY_HTML_ENCODED, true);
            }
            return cells;
        }
    }

    protected boolean auditingActive = true;
    /**
     * Starts at 0, so nothing is recorded and every active query only increments leftoverCount
     * until setCapacity raises it.
     */
    protected int capacity = 0;
    protected LinkedList<QueryRecord> records = new LinkedList<QueryRecord>();
    /**
     * Maps iterator queries that have started but not yet closed to their records, so the close
     * callbacks can update them.
     */
    protected Map<Query,QueryRecord> unresolvedQueries = new HashMap<Query,QueryRecord>();

    protected HtmlResultsCub.Header header = new HtmlResultsCub.Header("", "");
    /**
     * Number of queries seen while active but not stored because the table was full.
     */
    protected long leftoverCount = 0;

    /**
     * Trimming removes the most recently added records first; leftoverCount is left unchanged.
     */
    public synchronized void setCapacity(int newCapacity) {
        this.capacity = newCapacity;
        while (records.size()>capacity) {
            records.removeLast();
        }
    }
    public synchronized int getCapacity() {
        return capacity;
    }

    /**
     * The record starts with count "NA" and is held in unresolvedQueries until
     * getIteratorByQueryClosed completes it. If the log is full, only the counter grows and no
     * pending entry is made.
     */
    @Override
    public synchronized void getIteratorByQueryStarted(BrokerCub broker, Query query, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, elapsedMillis);
            this.unresolvedQueries.put(query, record);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getReportQueryIteratorByQueryStarted(BrokerCub broker, Query query, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, elapsedMillis);
            this.unresolvedQueries.put(query, record);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    /**
     * This does not check isActive, so an iterator started while auditing was on is still
     * completed after it is turned off. A query with no pending entry, for example one that was
     * only counted, is ignored. An iterator closed before finishing shows a trailing "+", e.g. 25
     * rows read becomes "25+".
     */
    @Override
    public synchronized void getIteratorByQueryClosed(BrokerCub broker, Query query, long elementsRetrieved,
            long elementsRemoved, long elapsedMillis, boolean completed) {
        QueryRecord record = this.unresolvedQueries.remove(query);
        if (record!=null) {
            String elementCount = Long.toString(elementsRetrieved);
            if (!completed) {
                elementCount = elementCount+"+";
            }
            record.closed(elementCount, elapsedMillis);
        }
    }

    @Override
    public synchronized void getReportQueryIteratorByQueryClosed(BrokerCub broker, Query query, long elementsRetrieved,
            long elementsRemoved, long elapsedMillis, boolean completed) {
        QueryRecord record = this.unresolvedQueries.remove(query);
        if (record!=null) {
            String elementCount = Long.toString(elementsRetrieved);
            if (!completed) {
                elementCount = elementCount+"+";
            }
            record.closed(elementCount, elapsedMillis);
        }
    }

    /**
     * Delete, insert and update records carry the affected-row count and an explicit action, which
     * causes the Action column to appear in the table.
     */
    @Override
    public synchronized void deletedByQuery(BrokerCub broker, Query query, int count, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedMillis, "delete");
            records.add(record);
        } else {
            leftoverCount++;
        }

    }

    @Override
    public synchronized void executedInsertQuery(BrokerCub broker, InsertQuery query, int count, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedMillis, "insert");
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void executedUpdateQuery(BrokerCub broker, UpdateQuery query, int count, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(count), elapsedMillis, "update");
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getBeanByQuery(BrokerCub broker, Query query, X2BaseBean bean, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            // Only whether a bean came back is known, so the count is "0" or "1+".
            QueryRecord record = new QueryRecord(query, bean==null ? "0" : "1+", elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getCollectionByQuery(BrokerCub broker, Query query, Collection collection,
            long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            // Uses the collection's own size, unlike the grouped and map variants, which count
            // leaf values through getSize.
            QueryRecord record = new QueryRecord(query, Long.toString(collection.size()), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    /**
     * Count queries are not recorded and do not add to leftoverCount.
     */
    @Override
    public void getCount(BrokerCub broker, Query query, int count, long elapsedMillis) {
        // Ignore
    }

    @Override
    public synchronized void getGroupedCollectionByQuery(BrokerCub broker, Query query, String groupColumn,
            int initialMapSize, Map map, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getGroupedCollectionByQuery(BrokerCub broker, Query query, String[] columnKeys,
            int[] mapSizes, Map map, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getGroupedColumnCollectionByQuery(BrokerCub broker, ReportQueryByCriteria query,
            int initialMapSize, Map map, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getMapByQuery(BrokerCub broker, Query query, String keyColumn, int initialMapSize,
            Map map, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getNestedMapByQuery(BrokerCub broker, Query query, String outerKeyColumn,
            String innerKeyColumn, int initialOuterMapSize, int initialInnerMapSize, Map map, long elapsedMillis) {
        // Packs the two key columns and sizes into arrays and delegates to the array overload, so
        // both forms log the same way.
        getNestedMapByQuery(broker, query, new String[] {outerKeyColumn, innerKeyColumn},
                new int[] {initialOuterMapSize, initialInnerMapSize}, map, elapsedMillis);
    }

    @Override
    public synchronized void getNestedMapByQuery(BrokerCub broker, Query query, String[] columns, int[] initialMapSizes,
            Map map, long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(map)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public void getSelectSql(BrokerCub broker, Query query, String sql, long elapsedMillis) {
        // Ignore
    }

    @Override
    public synchronized void getSubQueryCollectionByQuery(BrokerCub broker, SubQuery query, Collection collection,
            long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            QueryRecord record = new QueryRecord(query, Long.toString(getSize(collection)), elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    /**
     * Counts the non-null leaf elements, descending into nested maps and collections. For example,
     * [a, null, [b, c], {k: d}] gives 1 + 2 + 1 = 4.
     */
    private long getSize(Collection collection) {
        long sum = 0;
        for (Object obj : collection) {
            if (obj instanceof Map) {
                sum = sum+getSize((Map) obj);
            } else if (obj instanceof Collection) {
                sum = sum+getSize((Collection) obj);
            } else if (obj == null) {
                // ignore
            } else {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Counts only the map's values, never its keys, with the same recursion. For example, {x: [a,
     * b], y: {z: c}, w: null} gives 2 + 1 = 3.
     */
    private long getSize(Map map) {
        long sum = 0;
        for (Object obj : map.values()) {
            if (obj instanceof Map) {
                sum = sum+getSize((Map) obj);
            } else if (obj instanceof Collection) {
                sum = sum+getSize((Collection) obj);
            } else if (obj == null) {
                // ignore
            } else {
                sum++;
            }

        }
        return sum;
    }

    @Override
    public synchronized void getSubQueryValueByQuery(BrokerCub broker, SubQuery query, Object value,
            long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            // A null value gives "0"; anything else is logged as "1*".
            String size = value==null ? "0" : "1*";
            QueryRecord record = new QueryRecord(query, size, elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    @Override
    public synchronized void getBeanByOid(BrokerCub broker, Class beanType, String beanOid, X2BaseBean bean,
            long elapsedMillis) {
        if (!isActive()) {
            return;
        }
        if (records.size()<getCapacity()) {
            // A lookup by oid has no Query, so a BeanQuery with an "oid" equality criterion is
            // built to give the record a base table and displayable criteria.
            X2Criteria criteria = new X2Criteria();
            criteria.addEqualTo("oid", beanOid);
            BeanQuery query = new BeanQuery(beanType, criteria);
            QueryRecord record = new QueryRecord(query, bean==null ? "0" : "1", elapsedMillis, null);
            records.add(record);
        } else {
            leftoverCount++;
        }
    }

    public synchronized void setActive(boolean active) {
        this.auditingActive = active;
    }
    public synchronized boolean isActive() {
        return auditingActive;
    }

    private HtmlComponent htmlComponent;
    /**
     * The first non-null component is cached, so records added afterward do not appear in it. A
     * null result, returned when the log is empty, is not cached, so a later call tries again.
     */
    public HtmlComponent getHtmlComponent(HtmlOverlayManager overlayManager) {
        if (htmlComponent==null) {
            htmlComponent = createHtmlComponent(overlayManager);
        }
        return htmlComponent;
    }

    protected HtmlComponent createHtmlComponent(HtmlOverlayManager overlayManager) {
        // Returns null when nothing was recorded, and no table or header is produced.
        if (records.size()==0) {
            return null;
        }

        final HtmlTable table = new HtmlTable();

        final HtmlResultsCub.Header currentHeader = getHeader();
        boolean includeAction = false;
        // The Action column is included as soon as any record's action is not "get". For example,
        // one "delete" among many reads adds the column for every row.
        for (QueryRecord record : records) {
            if (!"get".equals(KEY_ACTION.get(record.map))) {
                includeAction = true;
            }
        }
        String[] columnHeaders;
        if (includeAction) {
            columnHeaders = new String[] {"Base", "Count", "Type", "Criteria", "Time", "Action"};
        } else {
            columnHeaders = new String[] {"Base", "Count", "Type", "Criteria", "Time"};
        }
        table.setHeaders(columnHeaders);
        for (QueryRecord record : records) {
            table.append(record.getCells(includeAction, overlayManager));
        }

        // The header text is set at build time so that its description reflects leftoverCount at
        // that moment.
        updateHeaderText();

        // Wraps the header and table in a "Results" div. The table's id is derived from the
        // component id by appending "-table".
        return new HtmlComponent() {
            @Override
            public void installDependencies(HtmlPage htmlWriter) {
                currentHeader.installDependencies(htmlWriter);
                table.installDependencies(htmlWriter);
            }
            @Override
            public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
                writer.println("<div class=\"Results\">");
                writer.pushIndentation();
                currentHeader.writeHtml("h1", false, true, writer);
                table.writeHtml(page, id+"-table", writer);
                writer.popIndentation();
                writer.println("</div>");
            }

        };
    }

    /**
     * Picks the description wording from leftoverCount. For example, 1500 skipped queries are
     * formatted with the default-locale NumberFormat, giving "1,500" in a US locale.
     */
    protected void updateHeaderText() {
        getHeader().setTitle("Queries");
        if (leftoverCount==0) {
            getHeader().setDescription(
                    "The following queries were made by this tool. Note there may be additional queries that this diagnostic table did not detect!");
        } else if (leftoverCount==1) {
            getHeader().setDescription(
                    "The following queries were made by this tool. Once this table reached its maximum size we didn't record 1 additional query. "
                            +
                            "Also there may be additional queries that this diagnostic table did not detect!");
        } else if (leftoverCount>0) {
            getHeader()
                    .setDescription(
                            "The following queries were made by this tool. Once this table reached its maximum size we didn't record "
                                    +
                                    NumberFormat.getInstance().format(leftoverCount)+" additional queries. "
                                    +
                                    "Also there may be additional queries that this diagnostic table did not detect!");
        }
    }

    public HtmlResultsCub.Header getHeader() {
        return header;
    }

    public int getTableSize() {
        return records.size();
    }

    /**
     * Adds the stored records to the queries that were counted but not stored. Count and
     * select-SQL notifications are not included.
     */
    public long getQueryCount() {
        return leftoverCount+getTableSize();
    }

}
