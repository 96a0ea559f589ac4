/*
 * Watches a tool job's broker activity and saves what it sees as detail entries on the job's log.
 * The constructor reads the tool's parameters to decide whether a BrokerAdapterCub should record
 * events, and whether a background thread should rewrite the logs on a fixed interval. start()
 * launches that thread and the optional performance timer, and close() stops the adapter and
 * writes every log one last time, so the expected order is construct, start, then close. Each
 * write turns the adapter's event map into a text table (EventIterator subclasses feeding
 * StringTable) or turns the shared audit log into text, with size-capped writers. The result is
 * stored in a UserToolDetail bean that is created on the first write and overwritten in place on
 * later ones.
 */
package com.lanvalix.cust.cub;

import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_BEAN;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_COMPLEMENTARY_EVENT_ID;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_DURATION;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_EVENT_ID;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_EVENT_TYPE;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_ITERATOR_COMPLETED;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_ITERATOR_ELEMENTS_REMOVED;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_ITERATOR_START;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_OPERATION_COUNT;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_RESULT_SIZE;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_QUERY_RESULT_TYPE;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_RELATIONSHIP;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_SUMMARY;
import static com.lanvalix.cust.cub.BrokerAdapterCub.KEY_TIMESTAMP;

import com.lanvalix.cust.cub.BrokerAdapterCub.EventType;
import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.debug.PerformanceTimer.PerformanceData;
import com.lanvalix.cust.io.importer.BeanAuditLog;
import com.lanvalix.cust.io.importer.BeanAuditLog.Type;
import com.lanvalix.cust.io.importer.BeanAuditTextOutput;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.TableDataIteratorFactory;
import com.lanvalix.cust.util.strings.LimitedStringWriter;
import com.lanvalix.cust.util.strings.StringTable;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.utils.LoggerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.ojb.broker.accesslayer.LookupException;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.QueryByIdentity;

/**
 * Being AutoCloseable lets a caller use try-with-resources, so the final log write happens even
 * when the tool body throws.
 */
public class ToolMonitorCub implements AutoCloseable {
    /**
     * Renders event timestamps as clock time only, for example "3:07:45 PM", with no date part.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm:ss a");

    /**
     * Keys looked up in the tool's parameter map through getBoolean, getLong and getDetailLogList;
     * each feature stays off or at its default when its key is absent.
     */
    public static final String PARAM_MONITOR_INCLUDE_SUMMARY_LOG = "monitorIncludeSummaryLog";
    public static final String PARAM_MONITOR_INCLUDE_PERFORMANCE_TIMER = "monitorIncludePerformanceTimer";
    public static final String PARAM_MONITOR_DETAIL_CAPACITY = "monitorDetailCapacity";
    public static final String PARAM_MONITOR_DETAIL_LOG_LIST = "monitorDetailLogList";
    public static final String PARAM_MONITOR_AUTOSAVE_INTERVAL = "monitorAutosaveInterval";
    public static final String PARAM_INCLUDE_QUERY_RESULTS = "monitorQueryResults";

    /**
     * Column headers for the text tables; each array of names passed to writeDetailLog must match,
     * in count and order, the cells its converter produces.
     */
    public static final String COLUMN_LOG_TIME = "Time";
    public static final String COLUMN_LOG_DURATION = "Duration";
    public static final String COLUMN_COUNT = "Count";
    public static final String COLUMN_QUERY = "Query";
    public static final String COLUMN_TYPE = "Type";
    public static final String COLUMN_LOG_ID = "ID";
    public static final String COLUMN_LOG_SUMMARY = "Summary";
    public static final String COLUMN_LOG_TYPE = "Type";
    public static final String COLUMN_LOG_EXCEPTION = "Exception";
    public static final String COLUMN_LOG_START_TIME = "Start Time";
    public static final String COLUMN_LOG_END_TIME = "End Time";
    public static final String COLUMN_LOG_QUERY_DURATION = "Query Duration";
    public static final String COLUMN_LOG_QUERY = "Query";
    public static final String COLUMN_LOG_RETRIEVED = "Retrieved";
    public static final String COLUMN_LOG_REMOVED = "Removed";
    public static final String COLUMN_LOG_COMPLETED = "Completed";
    public static final String COLUMN_LOG_BEAN = "Bean";
    public static final String COLUMN_LOG_RELATIONSHIP = "Relationship";

    /**
     * Stays null unless isListenerActive() was true at construction; the writers reach it only
     * after their own enablement checks, which imply the same condition.
     */
    protected BrokerAdapterCub adapter;
    protected ToolJob job;
    /**
     * Captured from the tool once in the constructor and read by getLong and getBoolean;
     * getDetailLogList instead rereads the tool's parameters on each call.
     */
    protected Map parameters;
    protected BrokerCub broker;
    protected ToolJavaSourceCub toolCub;
    private boolean closed = false;
    /**
     * Created only when the listener is active and the autosave interval is positive, and not
     * started until start() is called.
     */
    private Thread monitorThread;
    /**
     * Milliseconds slept between periodic writes; defaults to 60000, one minute, and a zero or
     * negative value disables the thread.
     */
    protected long monitorThreadDelay;
    /**
     * Held while the summary table is built, so two threads cannot render the summary at the same
     * time.
     */
    private Object summaryLock = new Object();
    protected PerformanceTimer performanceTimer;
    /**
     * One lock object per event type, created lazily by getLock; the map itself is guarded by its
     * own monitor.
     */
    private Map<EventType, Object> lockMap = new HashMap<>();
    /**
     * The saved bean for each detail log, keyed by event type, so every rewrite updates the same
     * record instead of adding a new one.
     */
    protected Map<EventType, UserToolDetail> logDetailMap = new HashMap<>();
    /**
     * The same instance is passed to the adapter in the constructor and later read by
     * writeBeanAuditLog for the save and delete logs.
     */
    protected BeanAuditLog auditLog = new BeanAuditLog();
    /**
     * Holds the beans returned by logDetailMessage, so the summary and performance-timer logs are
     * each overwritten in place on later writes.
     */
    UserToolDetail summaryLog;
    UserToolDetail connectLog;
    UserToolDetail saveLog;
    UserToolDetail deleteLog;
    UserToolDetail transactionLog;
    UserToolDetail queryOpLog;
    UserToolDetail queryResultLog;
    UserToolDetail queryIteratorLog;
    UserToolDetail performanceTimerLog;

    /**
     * Instantiates an object from a tool.
     *
     * @param toolCub
     */
    public ToolMonitorCub(final ToolJavaSourceCub toolCub) {
        // Takes the broker and job from the tool itself, so all three come from one source.
        this(toolCub.getBroker(), toolCub, toolCub.getJob());
    }

    /**
     * Validates its arguments before touching any state, so a null argument fails here rather than
     * inside the background thread later.
     */
    public ToolMonitorCub(final BrokerCub broker, final ToolJavaSourceCub toolCub, final ToolJob job) {
        if (broker == null) {
            throw new NullPointerException();
        }
        if (toolCub == null) {
            throw new NullPointerException();
        }
        if (job == null) {
            throw new NullPointerException();
        }

        this.broker = broker;
        this.job = job;
        this.toolCub = toolCub;
        this.parameters = toolCub.getParameters();

        // Sets the audit log's capacity before the adapter receives the log on the next lines.
        auditLog.setCapacity(50);

        // Throws IllegalArgumentException if the detail log list names an unknown event type, so a
        // bad parameter stops construction.
        if (isListenerActive()) {
            adapter = new BrokerAdapterCub(broker, getBoolean(PARAM_INCLUDE_QUERY_RESULTS, false), auditLog);
            this.monitorThreadDelay = getLong(PARAM_MONITOR_AUTOSAVE_INTERVAL, 60000L);
            if (this.monitorThreadDelay > 0) {
                // The tool id in the thread name identifies which tool a monitor thread belongs to
                // in thread dumps.
                this.monitorThread = new Thread("ToolMonitorCub: " + job.getTool().getId()) {
                    @Override
                    public void run() {
                        // Loop: if the job has completed, close (which writes the final logs) and
                        // exit; otherwise sleep for the interval and rewrite all logs. If another
                        // caller closes the monitor during the sleep, the logs are written once
                        // more before the loop test ends the thread.
                        while (!ToolMonitorCub.this.isClosed()) {
                            if (ToolMonitorCub.this.job.getComplete()) {
                                // Resolves to the enclosing monitor's close(), since Thread has no
                                // close method of its own.
                                close();
                                return;
                            }
                            try {
                                Thread.sleep(ToolMonitorCub.this.monitorThreadDelay);
                            } catch (final InterruptedException e) {
                                // Don't care.
                            }
                            // An interrupt only cuts the sleep short, so the logs are written
                            // early and the loop continues.
                            writeLogs();
                        }
                    }
                };
            }
        }

        // Independent of the listener: the timer can be enabled even when no summary or detail
        // logs are.
        if (getBoolean(PARAM_MONITOR_INCLUDE_PERFORMANCE_TIMER, false)) {
            performanceTimer = new PerformanceTimer(35L, false, null);
        }
    }

    /**
     * Starts the monitor thread and the performance timer if they exist and are not running yet.
     *
     * @return true if the monitor thread or the performance timer was started; false otherwise.
     */
    public synchronized boolean start() {
        boolean returnValue = false;

        // A null thread means autosave is off; the isAlive check keeps a second call from starting
        // a thread that is already running.
        if (monitorThread != null && !monitorThread.isAlive()) {
            this.monitorThread.start();
            returnValue = true;
        }

        PerformanceTimer timer = getPerformanceTimer();
        // A null observer thread is treated as "timer not yet started".
        if (timer != null && timer.getObserverThread() == null) {
            timer.start(true);
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Generates the log files.
     */
    protected void writeLogs() {
        // Each writer checks its own parameter first and returns without saving when disabled, so
        // this sequence is safe to call whatever combination of logs is enabled.
        writeSummaryLog();
        writeConnectionDetailLog();
        writeSaveDetailLog();
        writeDeleteDetailLog();
        writeTransactionDetailLog();
        writeRetrieveReferenceLog();
        writeQueryOperationDetailLog();
        writeQueryResultDetailLog();
        writeQueryIteratorDetailLog();
        writePerformanceMonitorLog();
    }

    /**
     * Saves the sampling data the timer holds for the calling thread; when there is none, a notice
     * is saved instead, so the log entry still appears.
     */
    private void writePerformanceMonitorLog() {
        PerformanceTimer timer = getPerformanceTimer();
        if (timer != null) {
            StringWriter writer = new StringWriter();
            writer.write("PerformanceTimer:\n\n");
            try {
                PerformanceData data = timer.getPerformanceData().get(Thread.currentThread());
                if (data != null) {
                    data.write(writer);
                } else {
                    writer.write("The PerformanceTimer either is not activated or hasn't been active long enough to collect samples.");
                }
            } catch (final IOException e) {
                // A StringWriter-backed write should not fail, so an IOException here is rethrown
                // unchecked rather than declared.
                throw new RuntimeException(e);
            }

            performanceTimerLog = logDetailMessage(Level.INFO, performanceTimerLog, writer.toString());
        }
    }

    /**
     * The save log lists added beans followed by updated beans, one section after the other.
     */
    protected void writeSaveDetailLog() {
        writeBeanAuditLog(EventType.SAVE, Type.ADDED, Type.UPDATED);
    }

    /**
     * Writes one audit section per requested type, with a blank line between sections. The result
     * is stored under eventType in logDetailMap, so the same bean is updated on every call.
     */
    protected void writeBeanAuditLog(final EventType eventType, final Type... types) {
        // Does nothing unless this event type appears in the detail log list parameter.
        if (!getDetailLogList().contains(eventType)) {
            return;
        }

        // Use a LimitedStringWriter in order to avoid blowing up the server with a too-large String. By default the limit is 2MB.
        Writer writer = new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY, 2097152L));

        for (int i = 0; i < types.length; i++) {
            try {
                if (i > 0) {
                    writer.write("\n\n");
                }
                BeanAuditTextOutput textOutput = new BeanAuditTextOutput(auditLog, types[i]);
                textOutput.write(writer);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }

        // A null lookup on the first call makes logDetailMessage create the bean; storing the
        // returned bean back means later calls update it.
        UserToolDetail detail = logDetailMap.get(eventType);
        detail = logDetailMessage(Level.INFO, detail, writer.toString());
        logDetailMap.put(eventType, detail);
    }

    protected void writeDeleteDetailLog() {
        writeBeanAuditLog(EventType.DELETE, Type.DELETED);
    }

    /**
     * One row per RETRIEVE_REFERENCE event, with columns time, id, duration, bean oid and
     * relationship. Other event types return null, so EventIterator skips them.
     */
    public boolean writeRetrieveReferenceLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.RETRIEVE_REFERENCE.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(6);

                        long time = KEY_TIMESTAMP.get(event);
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        X2BaseBean bean = KEY_BEAN.get(event);
                        // A null bean shows as "missing" rather than failing, and String.valueOf
                        // turns a null relationship into "null".
                        String beanOid = bean == null ? "missing" : String.valueOf(bean.getOid());
                        String relationship = String.valueOf(KEY_RELATIONSHIP.get(event));

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        // Duration uses the default locale's number format, for example 1234
                        // becomes "1,234 ms" in an English locale; a missing duration becomes "NA"
                        // through addCell.
                        addCell(cells, duration == null ? null : NumberFormat.getInstance().format(duration) + " ms");
                        cells.add(new Cell(beanOid));
                        cells.add(new Cell(relationship));
                        return cells;
                    }
                };
            }
        };

        return writeDetailLog(EventType.RETRIEVE_REFERENCE,
                "Retrieve Reference Detail Log",
                iteratorFactory,
                COLUMN_LOG_TIME,
                COLUMN_LOG_ID,
                COLUMN_LOG_DURATION,
                COLUMN_LOG_BEAN,
                COLUMN_LOG_RELATIONSHIP);
    }

    /**
     * One row per QUERY_RESULT event, with columns time, id, duration, result size, a short
     * result-type label and the query.
     */
    public boolean writeQueryResultDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_RESULT.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(6);

                        long time = KEY_TIMESTAMP.get(event);
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        Integer count = KEY_QUERY_RESULT_SIZE.get(event);
                        Class resultType = KEY_QUERY_RESULT_TYPE.get(event);
                        Query query = KEY_QUERY.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        addCell(cells, duration == null ? null : NumberFormat.getInstance().format(duration) + " ms");
                        // A size of 1500 renders as "1,500 elements" in an English locale.
                        addCell(cells, count == null ? null : NumberFormat.getInstance().format(count) + " elements");

                        // Map is tested before List, so a class implementing both is labelled
                        // "Map"; other classes show their full name, and a null type shows "null".
                        if (resultType == null) {
                            cells.add(new Cell("null"));
                        } else if (Map.class.isAssignableFrom(resultType)) {
                            cells.add(new Cell("Map"));
                        } else if (List.class.isAssignableFrom(resultType)) {
                            cells.add(new Cell("List"));
                        } else {
                            cells.add(new Cell(resultType.getName()));
                        }
                        // Through addCell, a QueryByIdentity with an example object shows that
                        // object instead of the query.
                        addCell(cells, query);

                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.QUERY_RESULT,
                "Query Result Detail Log",
                iteratorFactory,
                COLUMN_LOG_TIME,
                COLUMN_LOG_ID,
                COLUMN_LOG_DURATION,
                COLUMN_COUNT,
                COLUMN_TYPE,
                COLUMN_QUERY);
    }

    /**
     * @return true if the listener is active.
     */
    protected boolean isListenerActive() {
        // True when the summary log is on or at least one detail log type is listed; this decides
        // whether an adapter is created at all.
        return getBoolean(PARAM_MONITOR_INCLUDE_SUMMARY_LOG, false) || getDetailLogList().size() > 0;
    }

    /**
     * @return the event types named in the comma-separated detail log list parameter
     */
    protected Collection<EventType> getDetailLogList() {
        // Reads the tool's parameters directly on each call, so the list is parsed again on every
        // log write.
        String value = (String) toolCub.getParameters().get(PARAM_MONITOR_DETAIL_LOG_LIST);
        if (value == null) {
            value = "";
        }

        // A missing, empty or blank value yields an empty list rather than one empty term.
        String[] split = value.trim().length() == 0 ? new String[0] : value.split(",");
        // A LinkedHashSet drops repeated terms and keeps the order in which they were first
        // listed.
        Collection<EventType> returnValue = new LinkedHashSet<>();
        for (String s : split) {
            // Terms are passed to EventType.get exactly as split, without trimming each piece.
            EventType t = EventType.get(s);
            if (t == null) {
                throw new IllegalArgumentException(
                        "The term \"" + s + "\" was not recognized. Please use one of these values: " + Arrays.asList(EventType.values()));
            }
            returnValue.add(t);
        }

        return returnValue;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes the broker adapter and writes the logs one final time. Calls after the first have no effect.
     */
    @Override
    public void close() {
        // The flag is set and the adapter closed under the monitor, so concurrent close calls
        // cannot both reach the final write.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;

            BrokerAdapterCub adapter = getBrokerAdapterCub();
            if (adapter != null) {
                adapter.close();
            }
        }

        // Runs after the monitor is released, so start and isClosed are not held up while logs are
        // saved. Because closed is already true, the final logs carry no "not finished" warning.
        writeLogs();
    }

    /**
     * Numbers are truncated to long; any other value is parsed from its text, so a non-numeric
     * string throws NumberFormatException.
     */
    protected long getLong(final String paramName, final long defaultValue) {
        Object value = parameters.get(paramName);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        return Long.valueOf(value.toString());
    }

    /**
     * Only the text "true", in any letter case, counts as true; values such as "yes" or "1" give
     * false.
     */
    protected boolean getBoolean(final String paramName, final boolean defaultValue) {
        Object value = parameters.get(paramName);
        if (value == null) {
            return defaultValue;
        }

        value = value.toString().toLowerCase();
        return "true".equals(value);
    }

    /**
     * @return the adapter
     */
    public BrokerAdapterCub getBrokerAdapterCub() {
        return this.adapter;
    }

    /**
     * Iterates over the broker adapter's events, converting each one to a table row and skipping events that convert to null.
     */
    abstract class EventIterator implements Iterator<List<Cell<?>>> {
        List<Cell<?>> next;
        int index = 0;
        Iterator<Map.Entry<String, Map<String, Object>>> eventsIter;

        /**
         * Instantiates this EventIterator. This queues up the first row.
         */
        EventIterator() {
            // Loading the first row here makes hasNext() correct before next() is ever called.
            Map<String, Map<String, Object>> events = getBrokerAdapterCub().getEvents();
            eventsIter = events.entrySet().iterator();
            queueNext();
        }

        /**
         * Converts the event's data to a row of Cells for a table.
         *
         * @param event
         * @return the row, or null to skip the event
         */
        public abstract List<Cell<?>> convertToCells(final Map<String, Object> event);

        /**
         * If the value is a QueryByIdentity, then add the example object to the table. Otherwise add the value as a
         * normal Cell. If the value is null, add an NA.
         *
         * @param cells
         * @param value
         */
        protected void addCell(final List<Cell<?>> cells, final Object value) {
            // Keeps columns aligned by putting "NA" in place of a missing value rather than
            // leaving the row short.
            if (value == null) {
                cells.add(new Cell("NA"));
            } else if (value instanceof QueryByIdentity) {
                QueryByIdentity q = (QueryByIdentity) value;
                Object ex = q.getExampleObject();
                if (ex != null) {
                    cells.add(new Cell(ex));
                } else {
                    cells.add(new Cell(value));
                }
            } else {
                cells.add(new Cell(value));
            }
        }

        /**
         * Queues up the next row.
         */
        private void queueNext() {
            // Clearing first means that if no later event converts to a row, hasNext() reports
            // false.
            next = null;
            while (next == null && eventsIter.hasNext()) {
                /*
                 * Events can be added asynchronously through the BrokerAdapterCub while the map is being parsed. The iterator
                 * treats itself as finished once the index reaches the number of events.
                 */
                if (index >= getBrokerAdapterCub().getEvents().size()) {
                    return;
                }

                Map<String, Object> event = eventsIter.next().getValue();
                // A null row keeps the loop going, so events of other types are passed over in a
                // single call.
                next = convertToCells(event);

                // Add an increment to the index so that we can stop in case events are added while we're parsing the list.
                index++;
            }
        }

        /**
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // A null slot marks the end, which is why converters signal "skip" with null rather
            // than with an empty row.
            return next != null;
        }

        /**
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public List<Cell<?>> next() {
            // The next row is loaded before this one is returned, so the iterator always holds one
            // row ahead.
            List<Cell<?>> returnValue = next;
            queueNext();
            return returnValue;
        }

        /**
         *
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Unlike the detail logs, the summary lists every event whatever its type, and it is written
     * even when there are no events.
     */
    protected boolean writeSummaryLog() {
        if (!getBoolean(PARAM_MONITOR_INCLUDE_SUMMARY_LOG, false)) {
            return false;
        }

        Writer writer = new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY, 2097152L));

        // The events map's monitor is taken before summaryLock, the same outer-then-inner order
        // that writeDetailLog uses with its per-type lock.
        synchronized (getBrokerAdapterCub().getEvents()) {
            synchronized (summaryLock) {
                TableDataIteratorFactory summaryFactory = new TableDataIteratorFactory() {
                    @Override
                    public Iterator<List<Cell<?>>> getIterator() {
                        return new EventIterator() {
                            @Override
                            public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                                List<Cell<?>> cells = new ArrayList<>(5);

                                long time = KEY_TIMESTAMP.get(event);
                                String id = KEY_EVENT_ID.get(event);
                                String summary = KEY_SUMMARY.get(event);
                                Long duration = KEY_DURATION.get(event);

                                cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                                cells.add(new Cell(id));
                                cells.add(new Cell(summary));
                                // A missing or negative duration leaves the cell blank instead of
                                // showing a number.
                                if (duration == null || duration.longValue() < 0) {
                                    cells.add(new Cell(""));
                                } else {
                                    cells.add(new Cell(NumberFormat.getInstance().format(duration) + " ms"));
                                }

                                return cells;
                            }
                        };
                    }
                };

                StringTable table = new StringTable(
                        summaryFactory,
                        COLUMN_LOG_TIME,
                        COLUMN_LOG_ID,
                        COLUMN_LOG_SUMMARY,
                        COLUMN_LOG_DURATION);

                try {
                    writer.write("Summary Log\n");
                    // The warning appears on every periodic write and disappears only in the final
                    // write made by close().
                    if (!isClosed()) {
                        writer.write("(Warning: this tool is not finished yet.)\n");
                    }
                    writer.write("\n");
                    table.write(writer);
                } catch (final IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Saved after the locks are released, so the database save does not hold up other readers
        // of the events map.
        summaryLog = logDetailMessage(Level.INFO, summaryLog, writer.toString());
        return true;
    }

    /**
     * One row per TRANSACTION event, with only its time and id.
     */
    protected boolean writeTransactionDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.TRANSACTION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(2);

                        long time = KEY_TIMESTAMP.get(event);
                        String id = KEY_EVENT_ID.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.TRANSACTION, "Transaction Detail Log", iteratorFactory, COLUMN_LOG_TIME, COLUMN_LOG_ID);
    }

    /**
     * One row per CONNECTION event, reading the connection type and any LookupException from the
     * "#type" and "#lookupException" entries of the event map.
     */
    protected boolean writeConnectionDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.CONNECTION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(4);

                        long time = KEY_TIMESTAMP.get(event);
                        String id = KEY_EVENT_ID.get(event);
                        String type = (String) event.get("#type");
                        LookupException ex = (LookupException) event.get("#lookupException");

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        cells.add(new Cell(type));
                        if (ex == null) {
                            cells.add(new Cell(""));
                        } else {
                            // A lookup failure is shown as the converted text of the throwable; no
                            // failure leaves the cell blank.
                            cells.add(new Cell(LoggerUtils.convertThrowableToString(ex)));
                        }
                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.CONNECTION,
                "Connection Detail Log",
                iteratorFactory,
                COLUMN_LOG_TIME,
                COLUMN_LOG_ID,
                COLUMN_TYPE,
                COLUMN_LOG_EXCEPTION);
    }

    /**
     * Writes a detail log for the given event type as a table built from the iterator factory's rows. Nothing is written
     * if the event type is not in the detail log list or there are no rows.
     *
     * @return true if the log was written
     */
    protected boolean writeDetailLog(final EventType type,
                                     final String title,
                                     final TableDataIteratorFactory iteratorFactory,
                                     final String... columnNames) {
        if (!getDetailLogList().contains(type)) {
            return false;
        }

        // The writer is read with toString() inside the block, before try-with-resources closes
        // it.
        try (
                LimitedStringWriter writer =
                        new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY, 2097152L));) {
            // Both the counting pass and the table pass run while holding the events map's monitor
            // and this type's lock.
            synchronized (getBrokerAdapterCub().getEvents()) {
                synchronized (getLock(type)) {
                    Iterator<List<Cell<?>>> rowIter = iteratorFactory.getIterator();

                    int rowCount = 0;
                    // First pass only counts rows, for the title; it uses up this iterator.
                    while (rowIter.hasNext()) {
                        rowIter.next();
                        rowCount++;
                    }

                    if (rowCount == 0) {
                        // Returning here saves nothing, so a detail saved by an earlier write is
                        // left as it was.
                        return false;
                    }

                    // The spent iterator is not reused: the table receives the factory, and each
                    // of the factories shown builds a fresh EventIterator on every getIterator
                    // call.
                    StringTable table = new StringTable(iteratorFactory, columnNames);
                    try {
                        // The title shows the row count, for example "Query Operation Detail Log
                        // (12 rows)".
                        writer.write(title + " (" + rowCount + " rows)");
                        writer.write("\n");
                        if (!isClosed()) {
                            writer.write("(Warning: this tool is not finished yet.)\n");
                        }
                        writer.write("\n");
                        table.write(writer);
                    } catch (final IOException e) {
                        throw new RuntimeException(e);
                    }

                    UserToolDetail detail = logDetailMap.get(type);
                    detail = logDetailMessage(Level.INFO, detail, writer.toString());
                    logDetailMap.put(type, detail);
                }
            }
        }

        return true;
    }

    /**
     * Returns the lock object for the given event type, creating it on first use, so that the same detail log is not
     * written by two threads at once.
     *
     * @return the lock for the event type
     */
    private Object getLock(final EventType type) {
        // Locking the map makes check-then-create atomic, so two threads asking for the same type
        // always receive the same lock object.
        synchronized (lockMap) {
            Object returnValue = lockMap.get(type);
            if (returnValue == null) {
                returnValue = new Object();
                lockMap.put(type, returnValue);
            }
            return returnValue;
        }
    }

    /**
     * Saves the message in a UserToolDetail attached to this job's UserToolLog. If the detail is null, a new bean is
     * created; otherwise the given instance is updated.
     *
     * @param level
     * @param detail
     * @param message
     * @return the existing bean if non-null or a new UserToolDetail if it was null.
     */
    protected UserToolDetail logDetailMessage(final Level level, UserToolDetail detail, final String message) {
        // A new ModelBroker is built on every call with the tool's privilege set, so no broker
        // state is carried between saves.
        ModelBroker modelBroker = new ModelBroker(toolCub.getPrivilegeSet());

        // Callers pass back the bean returned by their previous call, so only the first call for a
        // log creates a bean and later calls overwrite it.
        if (detail == null) {
            detail = (UserToolDetail) X2BaseBean.newInstance(UserToolDetail.class, modelBroker.getPersistenceKey());
        }

        detail.setMessage(message);
        detail.setTimestamp(System.currentTimeMillis());
        // The level name becomes the detail type; every caller here passes Level.INFO, giving
        // "INFO".
        detail.setType(level.getName());
        detail.setUserToolLogOid(job.getJobLogManager().getUserToolLog().getOid());

        // A forced save persists the bean on every call, including updates to an existing one.
        modelBroker.saveBeanForced(detail);

        return detail;
    }

    /**
     * One row per query iterator, pairing each start event with its end event through the
     * complementary event id. Columns are id, start time, end time, the start event's duration,
     * elements retrieved, elements removed, whether it completed, and the query.
     */
    protected boolean writeQueryIteratorDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_ITERATOR.equals(eventType)) {
                            return null;
                        }

                        boolean start = KEY_QUERY_ITERATOR_START.get(event).booleanValue();
                        String complementEventId = KEY_COMPLEMENTARY_EVENT_ID.get(event);
                        // The complement is looked up by id in the same events map, so it is found
                        // only if the adapter still holds that event.
                        Map<String, Object> complement =
                                complementEventId == null ? null : getBrokerAdapterCub().getEvents().get(complementEventId);

                        // Whichever of the pair this event is, startEvent and endEvent are
                        // assigned so that the lookups below read the right side.
                        Map<String, Object> startEvent = start ? event : complement;
                        Map<String, Object> endEvent = !start ? event : complement;

                        List<Cell<?>> cells = new ArrayList<>(8);

                        String id = KEY_EVENT_ID.get(event);

                        // One row per iterator: it is written for the start event, so end events are skipped.
                        if (startEvent == null && endEvent != null) {
                            return null;
                        } else if (startEvent != null && endEvent != null && event == endEvent) {
                            return null;
                        } else {
                            Long startTime = KEY_TIMESTAMP.get(startEvent);
                            Long endTime = KEY_TIMESTAMP.get(endEvent);
                            Query query = KEY_QUERY.get(startEvent);
                            Long startDuration = KEY_DURATION.get(startEvent);
                            Long elementsRetrieved = KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED.get(endEvent);
                            Long elementsRemoved = KEY_QUERY_ITERATOR_ELEMENTS_REMOVED.get(endEvent);
                            Boolean completed = KEY_QUERY_ITERATOR_COMPLETED.get(endEvent);

                            // An end event that lacks the completed flag is shown as not completed
                            // rather than as "NA".
                            if (completed == null) {
                                completed = Boolean.FALSE;
                            }

                            // The row id is the start event's id, since only start events reach
                            // this point.
                            addCell(cells, id);
                            addCell(cells, startTime == null ? null : (TIME_FORMAT.format(new Date(startTime.longValue()))));
                            addCell(cells, endTime == null ? null : (TIME_FORMAT.format(new Date(endTime.longValue()))));
                            addCell(cells, startDuration == null ? null : NumberFormat.getInstance().format(startDuration) + " ms");
                            addCell(cells, elementsRetrieved);
                            addCell(cells, elementsRemoved);
                            addCell(cells, completed);
                            addCell(cells, query);

                            return cells;
                        }
                    }
                };
            }
        };
        return writeDetailLog(EventType.QUERY_ITERATOR,
                "Query Iterator Detail Log",
                iteratorFactory,
                COLUMN_LOG_ID,
                COLUMN_LOG_START_TIME,
                COLUMN_LOG_END_TIME,
                COLUMN_LOG_QUERY_DURATION,
                COLUMN_LOG_RETRIEVED,
                COLUMN_LOG_REMOVED,
                COLUMN_LOG_COMPLETED,
                COLUMN_LOG_QUERY);
    }

    /**
     * One row per QUERY_OPERATION event, with columns time, id, duration, record count and query.
     */
    protected boolean writeQueryOperationDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(final Map<String, Object> event) {
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_OPERATION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(4);

                        long time = KEY_TIMESTAMP.get(event);
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        Integer count = KEY_QUERY_OPERATION_COUNT.get(event);
                        Query query = KEY_QUERY.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));

                        addCell(cells, duration == null ? null : NumberFormat.getInstance().format(duration) + " ms");
                        // A count of 42 renders as "42 records"; a missing count becomes "NA".
                        addCell(cells, count == null ? null : NumberFormat.getInstance().format(count) + " records");
                        addCell(cells, query);

                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.QUERY_OPERATION,
                "Query Operation Detail Log",
                iteratorFactory,
                COLUMN_LOG_TIME,
                COLUMN_LOG_ID,
                COLUMN_LOG_DURATION,
                COLUMN_COUNT,
                COLUMN_LOG_QUERY);
    }

    /**
     * @return the performanceTimer
     */
    public PerformanceTimer getPerformanceTimer() {
        return this.performanceTimer;
    }
}
