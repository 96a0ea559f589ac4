/*
 * Turns the broker activity of one running tool into log records saved as UserToolDetail beans
 * under the job's tool log. The constructor reads the tool's parameters. When the summary log or
 * any detail log is enabled, it builds a BrokerAdapterCub that records events, and it may also
 * prepare an autosave thread and a PerformanceTimer; start() launches these, and close() closes
 * the adapter and writes every log one last time. Each table writer walks the adapter's event map
 * through an EventIterator, keeps only the events of its own type, renders them as a StringTable
 * into a size-limited writer and saves the text through logDetailMessage. Writers hold the event
 * map's monitor and then a per-log lock, so the autosave thread and a closing thread never build
 * the same log at once.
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
 * AutoCloseable lets a try-with-resources block end the monitor, which both closes the adapter and
 * writes the final logs.
 */
public class ToolMonitorCub implements AutoCloseable {
    /** Format used for time stamps, such as in event summary logs. */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm:ss a");

    // Parameters //
    /** whether to collect summary logs. Defaults to false. */
    public static final String PARAM_MONITOR_INCLUDE_SUMMARY_LOG = "monitorIncludeSummaryLog";
    /** Whether to include logs from the PerformanceTimer. Defaults to false. */
    public static final String PARAM_MONITOR_INCLUDE_PERFORMANCE_TIMER = "monitorIncludePerformanceTimer";
    /**
     * Maximum size of a detail log. Default: 64 * 32 * 1024, or 2 megabytes.
     */
    public static final String PARAM_MONITOR_DETAIL_CAPACITY = "monitorDetailCapacity";
    /**
     * Comma separated list of detail logs to include. Each value must name one of the event types of the
     * BrokerAdapterCub. The default value is blank, meaning no detail logs will be written.
     */
    public static final String PARAM_MONITOR_DETAIL_LOG_LIST = "monitorDetailLogList";
    /**
     * How often to write logs while the tool is still running, in milliseconds. Defaults to 60 * 1000, which is 1
     * minute. If the value is zero or negative, nothing is saved until the monitor is closed.
     */
    public static final String PARAM_MONITOR_AUTOSAVE_INTERVAL = "monitorAutosaveInterval";

    /**
     * Passed to the BrokerAdapterCub constructor as a flag that defaults to false; getBoolean
     * reads it, so only the text "true" in any case turns it on.
     */
    public static final String PARAM_INCLUDE_QUERY_RESULTS = "monitorQueryResults";

    // Column Names //
    public static final String COLUMN_LOG_TIME = "Time";
    /**
     * Column headers for the rendered tables; COLUMN_TYPE and COLUMN_LOG_TYPE share the text
     * "Type".
     */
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
     * Non-null only when isListenerActive() was true at construction; every method that reads
     * events relies on that.
     */
    protected BrokerAdapterCub adapter;

    /**
     * The monitor thread polls its completion flag, and logDetailMessage takes the tool log oid
     * from its log manager.
     */
    protected ToolJob job;

    /**
     * The raw parameter map of the tool; getLong and getBoolean accept values that are either
     * typed objects or strings.
     */
    protected Map parameters;

    /** The broker from which all events in this adapter are from. */
    protected BrokerCub broker;

    /**
     * Supplies the parameters and the privilege set used to build the ModelBroker that saves each
     * log bean.
     */
    protected ToolJavaSourceCub toolCub;

    /** Whether this monitor has been closed. */
    private boolean closed = false;

    /** This thread writes Tool Monitor logs while the tool is running. */
    private Thread monitorThread;

    /** Delay between log writes of the monitor thread, in milliseconds. */
    protected long monitorThreadDelay;

    /** Used to lock iteration of the summary log. */
    private Object summaryLock = new Object();

    /**
     * Null unless the performance timer parameter is true; start() runs it and
     * writePerformanceMonitorLog reads it.
     */
    protected PerformanceTimer performanceTimer;

    /** One lock per event type, guarding the writing of that type's detail log. */
    private Map<EventType, Object> lockMap = new HashMap<>();

    /** Most recent detail log for each event type. */
    protected Map<EventType, UserToolDetail> logDetailMap = new HashMap<>();

    /**
     * Shared with the adapter, which records the bean changes into it; the save and delete detail
     * logs are rendered from it rather than from the event map.
     */
    protected BeanAuditLog auditLog = new BeanAuditLog();

    /* Log Entities */
    // Note that each log is represented by a UserToolDetail bean.

    /** Most recent summary log. */
    UserToolDetail summaryLog;

    /** Most recent connection log. */
    UserToolDetail connectLog;

    /** Most recent save log. */
    UserToolDetail saveLog;

    /** Most recent delete log. */
    UserToolDetail deleteLog;

    /** Most recent transaction log. */
    UserToolDetail transactionLog;

    /** Most recent query operation log. */
    UserToolDetail queryOpLog;

    /** Most recent query result log. */
    UserToolDetail queryResultLog;

    /** Most recent query iterator log. */
    UserToolDetail queryIteratorLog;

    /** Most recent performance timer log. */
    UserToolDetail performanceTimerLog;

    /**
     * Instantiates a new Tool Monitor, which listens to events created by the BrokerCub being used by the Tool, and
     * writes logs based on those events.
     * 
     * @param toolCub
     */
    public ToolMonitorCub(ToolJavaSourceCub toolCub) {
        // A null toolCub fails here with a NullPointerException while its broker is read, before
        // the other constructor's checks run.
        this(toolCub.getBroker(), toolCub, toolCub.getJob());
    }

    /**
     * Instantiates a new Tool Monitor, which listens to events created by a BrokerCub, and writes logs based on those
     * events.
     * 
     * @param broker
     * @param toolCub
     * @param job
     */
    public ToolMonitorCub(BrokerCub broker, ToolJavaSourceCub toolCub, ToolJob job) {
        // All three arguments are required, and the checks throw before any field is set.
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

        // The map is read once here; later lookups in getLong and getBoolean all use this
        // reference.
        this.parameters = toolCub.getParameters();

        // The capacity of 50 is set before the log is handed to the adapter below.
        auditLog.setCapacity(50);

        // Without a summary log or any listed detail type there is nothing to record, so no
        // adapter and no thread are created and the writers return early.
        if (isListenerActive()) {
            adapter = new BrokerAdapterCub(broker, getBoolean(PARAM_INCLUDE_QUERY_RESULTS, false), auditLog);

            // Default is 60,000 ms. A string parameter such as "30000" goes through Long.valueOf
            // and gives a 30-second interval.
            monitorThreadDelay = getLong(PARAM_MONITOR_AUTOSAVE_INTERVAL, 60 * 1000);
            // With zero or a negative value no thread exists, and the logs are written only when
            // close() runs.
            if (monitorThreadDelay > 0) {
                // The thread is only built here; start() must be called to run it. Its name
                // carries the tool id.
                this.monitorThread = new Thread("ToolMonitorCub: " + job.getTool().getId()) {
                    @Override
                    public void run() {
                        // Each pass checks completion, sleeps, then writes. isClosed is checked
                        // again only after the write, so one more writeLogs can run after another
                        // thread has closed the monitor.
                        while (!isClosed()) {
                            // The tool is complete but the monitor is still open, so close it here
                            if (ToolMonitorCub.this.job.getComplete()) {
                                close();
                                return;
                            }
                            try {
                                // An interrupt only cuts the sleep short; the loop carries on and
                                // writes the logs at once.
                                Thread.sleep(monitorThreadDelay);
                            } catch (InterruptedException e) {
                                // Don't care
                            }
                            // Intermediate writes happen while closed is still false, so each
                            // table carries the "not finished yet" warning.
                            writeLogs();
                        }
                    }
                };
            }
        }

        // The timer is only created here; start() runs it.
        if (getBoolean(PARAM_MONITOR_INCLUDE_PERFORMANCE_TIMER, false)) {
            long permissions = 35;
            this.performanceTimer = new PerformanceTimer(permissions, false, null);
        }
    }

    /**
     * Starts the monitor thread and the PerformanceTimer, if they exist and are not running yet.
     *
     * @return true, if anything was started
     */
    public synchronized boolean start() {
        // Synchronized so that two concurrent callers cannot both call Thread.start on the same
        // thread object.
        boolean returnValue = false;
        // The thread exists only when the listener is active and the autosave interval is
        // positive.
        if (monitorThread != null && !monitorThread.isAlive()) {
            monitorThread.start();
            returnValue = true;
        }
        PerformanceTimer timer = getPerformanceTimer();
        // A timer whose observer thread already exists counts as running and is left alone.
        if (timer != null && timer.getObserverThread() == null) {
            timer.start(true);
            returnValue = true;
        }
        return returnValue;
    }

    /** Writes all logs to the tool job. */
    protected void writeLogs() {
        // Each writer checks on its own whether its log is enabled, so this sequence is safe to
        // run when the adapter is null. The summary log is written first.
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
     * Independent of the adapter: it runs whenever a PerformanceTimer was created, even with no
     * broker logging at all.
     */
    private void writePerformanceMonitorLog() {
        PerformanceTimer timer = getPerformanceTimer();
        if (timer != null) {
            StringWriter writer = new StringWriter();
            writer.write("PerformanceTimer:\n\n");
            try {
                // Samples are keyed by thread, so this reads the data of whichever thread is
                // writing: the autosave thread, or the thread that called close().
                PerformanceData data = timer.getPerformanceData().get(Thread.currentThread());
                if (data != null) {
                    data.write(writer);
                } else {
                    // When there is no data for that thread, a fixed notice is still saved, so the
                    // log record always exists once a timer is configured.
                    writer.write("The PerformanceTimer either is not activated or hasn't been active long enough to collect samples.");
                }
            } catch (IOException e) {
                // Shouldn't ever happen
                throw new RuntimeException(e);
            }
            // The bean from the previous write is passed back in, so the same record's message is
            // replaced instead of a new record being added.
            this.performanceTimerLog = logDetailMessage(Level.INFO, performanceTimerLog, writer.toString());
        }
    }

    /**
     * Writes the detail log for save events, which covers added and updated beans.
     */
    protected void writeSaveDetailLog() {
        // Added and updated beans share one save log, rendered in that order and separated by a
        // blank line.
        writeBeanAuditLog(EventType.SAVE, BeanAuditLog.Type.ADDED, BeanAuditLog.Type.UPDATED);
    }

    /**
     * Writes the audit log entries of each of the given types, like {@link BeanAuditLog.Type#ADDED}, as the detail
     * log of the given event type.
     * 
     * @param eventType
     * @param types
     */
    protected void writeBeanAuditLog(EventType eventType, BeanAuditLog.Type... types) {
        // Unlike writeDetailLog, this writer does not look at the event map, so it also works
        // without checking for rows.
        if (!getDetailLogList().contains(eventType)) {
            return;
        }
        // The capacity parameter is cast to int. The default 64 * 32 * 1024 is 2,097,152
        // characters.
        Writer writer = new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY, 64l * 32l * 1024l));
        try {
            for (int i = 0; i < types.length; i++) {
                // Separate logs from each other, but don't put anything before the first one
                if (i > 0) {
                    writer.write("\n\n");
                }

                // Convert a log into a BeanAuditTextOutput and print it
                BeanAuditTextOutput textOutput = new BeanAuditTextOutput(auditLog, types[i]);
                // Even when the audit log holds no entries of a type, its text output is still
                // written, and the detail is saved without any row-count check.
                textOutput.write(writer);
            }
        } catch (IOException e) {
            // Shouldn't ever happen
            throw new RuntimeException(e);
        }

        // The last bean saved for this event type is reused, so each write overwrites the same
        // detail record.
        UserToolDetail detail = logDetailMap.get(eventType);
        detail = logDetailMessage(Level.INFO, detail, writer.toString());
        logDetailMap.put(eventType, detail);
    }

    /**
     * Writes the detail log for any delete events.
     */
    protected void writeDeleteDetailLog() {
        writeBeanAuditLog(EventType.DELETE, BeanAuditLog.Type.DELETED);
    }

    /**
     * Writes a detail log for relationship reference retrievals from the BrokerCub.
     * 
     * @return true, if successful
     */
    public boolean writeRetrieveReferenceLog() {
        // The factory hands out a fresh EventIterator on each call; writeDetailLog calls it twice,
        // once to count rows and once to render them.
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        // Any other event type yields null, which EventIterator treats as "skip
                        // this event".
                        if (!EventType.RETRIEVE_REFERENCE.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(6);
                        long time = KEY_TIMESTAMP.get(event).longValue();
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        X2BaseBean bean = KEY_BEAN.get(event);
                        // A reference event without a bean shows "missing" in the Bean column
                        // instead of failing.
                        String beanOid = bean == null ? "missing" : String.valueOf(bean.getOid());
                        // String.valueOf turns a missing relationship into the text "null".
                        String relationship = String.valueOf(KEY_RELATIONSHIP.get(event));

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        // Durations are formatted with the default locale's grouping, so 1500
                        // becomes "1,500 ms" in an English locale; a missing duration becomes "NA"
                        // through addCell.
                        addCell(cells, (duration == null) ? null : NumberFormat.getInstance().format(duration) + " ms");
                        cells.add(new Cell(beanOid));
                        cells.add(new Cell(relationship));
                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.RETRIEVE_REFERENCE, "Retrieve Reference Detail Log", iteratorFactory,
                COLUMN_LOG_TIME, COLUMN_LOG_ID, COLUMN_LOG_DURATION, COLUMN_LOG_BEAN, COLUMN_LOG_RELATIONSHIP);
    }

    /**
     * Writes the detail log for query result events.
     */
    public boolean writeQueryResultDetailLog() {
        // Builds rows for query result events: time, id, duration, element count, a coarse result
        // type and the query.
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_RESULT.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(6);
                        long time = KEY_TIMESTAMP.get(event).longValue();
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        Integer count = KEY_QUERY_RESULT_SIZE.get(event);
                        Class resultType = KEY_QUERY_RESULT_TYPE.get(event);
                        Query query = KEY_QUERY.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        addCell(cells, (duration == null) ? null : NumberFormat.getInstance().format(duration) + " ms");
                        // A count of 2500 becomes "2,500 elements" in an English locale; a null
                        // count becomes "NA".
                        addCell(cells, (count == null) ? null : NumberFormat.getInstance().format(count) + " elements");
                        // Result types are grouped by interface: a HashMap result shows "Map", an
                        // ArrayList shows "List", and any other class shows its full name. An
                        // absent type shows the text "null", not "NA".
                        if (resultType == null) {
                            cells.add(new Cell("null"));
                        } else if (Map.class.isAssignableFrom(resultType)) {
                            cells.add(new Cell("Map"));
                        } else if (List.class.isAssignableFrom(resultType)) {
                            cells.add(new Cell("List"));
                        } else {
                            cells.add(new Cell(resultType.getName()));
                        }
                        // Through addCell, an identity query shows its example object instead of
                        // the query itself.
                        addCell(cells, query);
                        return cells;
                    }
                };
            }
        };

        return writeDetailLog(EventType.QUERY_RESULT, "Query Result Detail Log", iteratorFactory, COLUMN_LOG_TIME,
                COLUMN_LOG_ID, COLUMN_LOG_DURATION, COLUMN_COUNT, COLUMN_TYPE, COLUMN_QUERY);
    }

    protected boolean isListenerActive() {
        // Because of short-circuiting, the detail log list is not parsed here when the summary log
        // is on. A bad list entry then fails later in a writer rather than in the constructor.
        if (!getBoolean(PARAM_MONITOR_INCLUDE_SUMMARY_LOG, false) && getDetailLogList().size() <= 0) {
            return false;
        }
        return true;
    }

    protected Collection<EventType> getDetailLogList() {
        // Reads the same key as PARAM_MONITOR_DETAIL_LOG_LIST, from the tool's parameters on every
        // call, so each writer parses the list again.
        String value = (String) toolCub.getParameters().get("monitorDetailLogList");
        if (value == null) {
            value = "";
        }
        // An empty or blank value gives no types. Otherwise the value is split on commas, and each
        // piece is passed to EventType.get exactly as split.
        String[] split = value.trim().length() == 0 ? new String[0] : value.split(",");
        Collection<EventType> returnValue = new LinkedHashSet<>();
        for (String s : split) {
            // Any piece that EventType.get does not recognize aborts the whole lookup with an
            // IllegalArgumentException listing the accepted values.
            EventType t = EventType.get(s);
            if (t == null) {
                throw new IllegalArgumentException("The term \"" + s
                        + "\" was not recognized. Please use one of these values: " + Arrays.asList(EventType.values()));
            }
            // The LinkedHashSet drops repeated names and keeps the first-seen order.
            returnValue.add(t);
        }
        return returnValue;
    }

    /**
     * Returns true if this monitor has been closed.
     */
    public synchronized boolean isClosed() {
        // Synchronized so that the monitor thread sees the flag set by close() on another thread.
        return closed;
    }

    /**
     * Closes the broker adapter and writes all logs. Calls after the first one do nothing.
     */
    @Override
    public void close() {
        // The flag is checked and set under the same lock, so when close() is called concurrently
        // only one caller proceeds. Later calls return at once.
        synchronized (this) {
            if (closed) {
                // Already closed
                return;
            }
            // The flag is set before the final write, so the final logs omit the "not finished
            // yet" warning, and the monitor thread's loop stops.
            closed = true;

            BrokerAdapterCub adapter = getBrokerAdapterCub();
            if (adapter != null) {
                // The adapter is closed before the final logs are written.
                adapter.close();
            }
        }

        // Runs outside the monitor lock, so isClosed() and start() stay available to other threads
        // while the logs are saved.
        writeLogs();
    }

    protected long getLong(String paramName, long defaultValue) {
        // A missing parameter gives the default.
        Object value = parameters.get(paramName);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A non-numeric string makes Long.valueOf throw NumberFormatException, which propagates to
        // the caller.
        return Long.valueOf(value.toString());
    }

    protected boolean getBoolean(String paramName, boolean defaultValue) {
        Object value = parameters.get(paramName);
        if (value == null) {
            return defaultValue;
        }
        // A missing parameter gives the default; otherwise only "true" in any case counts. "TRUE"
        // gives true, while "yes" or "1" give false.
        value = value.toString().toLowerCase();
        return "true".equals(value);
    }

    public BrokerAdapterCub getBrokerAdapterCub() {
        return adapter;
    }

    /**
     * Writes a summary log of all broker events to the tool job, if the summary log is enabled.
     * 
     * @return true, if successful
     */
    protected boolean writeSummaryLog() {
        // When this passes, isListenerActive was true at construction, so the adapter used below
        // is non-null.
        if (!getBoolean(PARAM_MONITOR_INCLUDE_SUMMARY_LOG, false)) {
            return false;
        }

        // Header //
        Writer writer = new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY, 64l * 32l * 1024l));

        // The event map is locked before summaryLock, the same outer-then-inner order that
        // writeDetailLog uses with its per-type lock.
        synchronized (getBrokerAdapterCub().getEvents()) {
            synchronized (summaryLock) {
                TableDataIteratorFactory summaryFactory = new TableDataIteratorFactory() {
                    @Override
                    public Iterator<List<Cell<?>>> getIterator() {
                        return new EventIterator() {
                            @Override
                            public List<Cell<?>> convertToCells(Map<String, Object> event) {
                                // Log everything
                                List<Cell<?>> cells = new ArrayList<>(5);

                                long time = KEY_TIMESTAMP.get(event).longValue();
                                String id = KEY_EVENT_ID.get(event);
                                String summary = KEY_SUMMARY.get(event);
                                Long duration = KEY_DURATION.get(event);

                                cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                                cells.add(new Cell(id));
                                cells.add(new Cell(summary));
                                // A null or negative duration leaves the Duration cell blank
                                // instead of showing "NA".
                                if (duration == null || duration < 0) {
                                    cells.add(new Cell(""));
                                } else {
                                    cells.add(new Cell(NumberFormat.getInstance().format(duration) + " ms"));
                                }

                                return cells;
                            }
                        };
                    }
                };

                StringTable table = new StringTable(summaryFactory, COLUMN_LOG_TIME, COLUMN_LOG_ID, COLUMN_LOG_SUMMARY,
                        COLUMN_LOG_DURATION);
                try {
                    writer.write("Summary Log\n");
                    // Written during autosaves; it is absent from the write made by close(), which
                    // sets the flag first.
                    if (!isClosed()) {
                        writer.write("(Warning: this tool is not finished yet.)\n");
                    }
                    writer.write("\n");
                    table.write(writer);
                } catch (IOException e) {
                    // May well never happen
                    throw new RuntimeException(e);
                }
            }
        }

        // Saved after the locks are released; the returned bean is kept so the next summary write
        // updates the same record.
        summaryLog = logDetailMessage(Level.INFO, summaryLog, writer.toString());
        return true;
    }

    /**
     * Writes the transaction detail log.
     * 
     * @return true, if successful
     */
    protected boolean writeTransactionDetailLog() {
        // Transaction rows carry only the time and the event id.
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.TRANSACTION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(2);
                        long time = KEY_TIMESTAMP.get(event).longValue();
                        String id = KEY_EVENT_ID.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.TRANSACTION, "Transaction Detail Log", iteratorFactory, COLUMN_LOG_TIME,
                COLUMN_LOG_ID);
    }

    /**
     * Writes the connection detail log.
     * 
     * @return true, if successful
     */
    protected boolean writeConnectionDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.CONNECTION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(4);
                        long time = KEY_TIMESTAMP.get(event).longValue();
                        String id = KEY_EVENT_ID.get(event);
                        // The connection type and lookup exception are read by raw map keys, not
                        // through the adapter's typed keys.
                        String type = (String) event.get("#type");
                        LookupException ex = (LookupException) event.get("#lookupException");

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        cells.add(new Cell(type));
                        if (ex == null) {
                            cells.add(new Cell(""));
                        } else {
                            // A lookup failure is rendered as its throwable text by LoggerUtils; a
                            // connection without a failure gets an empty cell.
                            cells.add(new Cell(LoggerUtils.convertThrowableToString(ex)));
                        }
                        return cells;
                    }
                };
            }
        };
        return writeDetailLog(EventType.CONNECTION, "Connection Detail Log", iteratorFactory, COLUMN_LOG_TIME, COLUMN_LOG_ID,
                COLUMN_LOG_TYPE, COLUMN_LOG_EXCEPTION);
    }

    /**
     * Shared by every event-table writer: it checks that the type is listed, counts the rows, and
     * then renders and saves them, returning whether a log was written.
     */
    protected boolean writeDetailLog(EventType type, String title, TableDataIteratorFactory iteratorFactory,
            String... columnNames) {
        // A listed type implies a non-empty detail list, so isListenerActive held at construction
        // and the adapter exists.
        if (!getDetailLogList().contains(type)) {
            return false;
        }
        // Try-with-resources closes the writer on every exit, including the early return when
        // there are no rows.
        try (LimitedStringWriter writer = new LimitedStringWriter((int) getLong(PARAM_MONITOR_DETAIL_CAPACITY,
                64l * 32l * 1024l))) {
            // Both locks are held across the counting pass and the rendering pass, so that both
            // passes are made under the same locks.
            synchronized (getBrokerAdapterCub().getEvents()) {
                synchronized (getLock(type)) {
                    // This first pass only counts rows; the iterator is used up and discarded, and
                    // StringTable asks the factory for a fresh one.
                    Iterator<List<Cell<?>>> rowIter = iteratorFactory.getIterator();
                    int rowCount = 0;
                    while (rowIter.hasNext()) {
                        rowIter.next();
                        rowCount++;
                    }

                    // With no matching events nothing is saved, and any detail saved by an earlier
                    // write for this type is left as it was.
                    if (rowCount == 0) {
                        // Nothing to write
                        return false;
                    }

                    StringTable table = new StringTable(iteratorFactory, columnNames);
                    try {
                        // For example, three transaction rows give the header "Transaction Detail
                        // Log (3 rows)".
                        writer.write(title + " (" + rowCount + " rows)");
                        writer.write("\n");
                        if (!isClosed()) {
                            writer.write("(Warning: this tool is not finished yet.)\n");
                        }
                        writer.write("\n");
                        table.write(writer);
                    } catch (IOException e) {
                        // May well never happen
                        throw new RuntimeException(e);
                    }

                    // The last bean saved for this type is passed back in, so repeated writes
                    // replace one record's message.
                    UserToolDetail detail = logDetailMap.get(type);
                    detail = logDetailMessage(Level.INFO, detail, writer.toString());
                    logDetailMap.put(type, detail);
                }
            }
            return true;
        }
    }

    /**
     * Locks are created lazily. Holding lockMap's monitor means two threads asking for the same
     * type always get the same object.
     */
    private Object getLock(EventType type) {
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
     * Writes the given message as report detail with the given level.
     *
     * @param level
     *            Level
     * @param message
     *            String
     */
    protected UserToolDetail logDetailMessage(Level level, UserToolDetail detail, String message) {
        // A new ModelBroker is built for each write, using the tool's privilege set.
        ModelBroker modelBroker = new ModelBroker(toolCub.getPrivilegeSet());
        if (detail == null) {
            // On the first write for a log no bean exists yet, so one is created. Callers keep the
            // returned bean and pass it back on later writes.
            detail = (UserToolDetail) X2BaseBean.newInstance(UserToolDetail.class, modelBroker.getPersistenceKey());
        }

        detail.setMessage(message);
        detail.setTimestamp(System.currentTimeMillis());
        detail.setType(level.getName());
        // Every log record is attached to the job's current tool log.
        detail.setUserToolLogOid(job.getJobLogManager().getUserToolLog().getOid());

        // The save is forced for both new and reused beans, so each write is persisted.
        modelBroker.saveBeanForced(detail);

        // Callers must keep this bean, because passing null again would create a second record for
        // the same log.
        return detail;
    }

    /**
     * Each iterator run is reported as one row that joins its start event with its end event,
     * found through the complementary event id.
     */
    protected boolean writeQueryIteratorDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_ITERATOR.equals(eventType)) {
                            return null;
                        }

                        // Get buddy event //
                        boolean start = KEY_QUERY_ITERATOR_START.get(event).booleanValue();

                        // The partner is looked up by id in the same event map being iterated;
                        // without an id there is no partner.
                        String complementEventId = KEY_COMPLEMENTARY_EVENT_ID.get(event);
                        Map<String, Object> complement =
                                complementEventId == null ? null : getBrokerAdapterCub().getEvents().get(complementEventId);
                        // Whichever of the pair is the current event fills its own role, and the
                        // partner fills the other role.
                        Map<String, Object> startEvent = start ? event : complement;
                        Map<String, Object> endEvent = !start ? event : complement;

                        List<Cell<?>> cells = new ArrayList<>(8);

                        String id = KEY_EVENT_ID.get(event);

                        // Only the start event produces a row. With start A and end B both
                        // present, A gives one row holding A's time, query and duration plus B's
                        // end time and counts, and B is skipped. An end event whose start cannot
                        // be found gives no row at all.
                        if (startEvent == null && endEvent != null) {
                            // Only write a row for the starting event
                            return null;
                        } else if (startEvent != null && endEvent != null && event == endEvent) {
                            return null;
                        }
                        // For a start without a found end, the end values are read with a null end
                        // event.
                        Long startTime = KEY_TIMESTAMP.get(startEvent);
                        Long endTime = KEY_TIMESTAMP.get(endEvent);
                        Query query = KEY_QUERY.get(startEvent);
                        Long startDuration = KEY_DURATION.get(startEvent);

                        Long elementsRetrieved = KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED.get(endEvent);
                        Long elementsRemoved = KEY_QUERY_ITERATOR_ELEMENTS_REMOVED.get(endEvent);
                        Boolean completed = KEY_QUERY_ITERATOR_COMPLETED.get(endEvent);
                        // A missing completed flag, for example on a run with no end event, is
                        // shown as false rather than "NA".
                        if (completed == null) {
                            completed = Boolean.FALSE;
                        }

                        addCell(cells, id);
                        addCell(cells, startTime == null ? null : TIME_FORMAT.format(new Date(startTime.longValue())));
                        addCell(cells, endTime == null ? null : TIME_FORMAT.format(new Date(endTime.longValue())));
                        addCell(cells, startDuration == null ? null
                                : NumberFormat.getInstance().format(startDuration) + " ms");
                        addCell(cells, elementsRetrieved);
                        addCell(cells, elementsRemoved);
                        addCell(cells, completed);
                        addCell(cells, query);
                        return cells;
                    }
                };
            }

        };
        return writeDetailLog(EventType.QUERY_ITERATOR, "Query Iterator Detail Log", iteratorFactory, COLUMN_LOG_ID,
                COLUMN_LOG_START_TIME, COLUMN_LOG_END_TIME, COLUMN_LOG_QUERY_DURATION, COLUMN_LOG_RETRIEVED,
                COLUMN_LOG_REMOVED, COLUMN_LOG_COMPLETED, COLUMN_LOG_QUERY);
    }

    /**
     * Query operation rows show time, id, duration, the number of records affected and the query.
     */
    protected boolean writeQueryOperationDetailLog() {
        TableDataIteratorFactory iteratorFactory = new TableDataIteratorFactory() {
            @Override
            public Iterator<List<Cell<?>>> getIterator() {
                return new EventIterator() {
                    @Override
                    public List<Cell<?>> convertToCells(Map<String, Object> event) {
                        // Check event type //
                        EventType eventType = KEY_EVENT_TYPE.get(event);
                        if (!EventType.QUERY_OPERATION.equals(eventType)) {
                            return null;
                        }

                        List<Cell<?>> cells = new ArrayList<>(4);
                        long time = KEY_TIMESTAMP.get(event).longValue();
                        String id = KEY_EVENT_ID.get(event);
                        Long duration = KEY_DURATION.get(event);
                        Integer count = KEY_QUERY_OPERATION_COUNT.get(event);
                        Query query = KEY_QUERY.get(event);

                        cells.add(new Cell(TIME_FORMAT.format(new Date(time))));
                        cells.add(new Cell(id));
                        addCell(cells, (duration == null) ? null : NumberFormat.getInstance().format(duration) + " ms");
                        // A count of 12 becomes "12 records"; a null count becomes "NA".
                        addCell(cells, (count == null) ? null : NumberFormat.getInstance().format(count) + " records");
                        addCell(cells, query);
                        return cells;
                    }
                };
            }

        };
        return writeDetailLog(EventType.QUERY_OPERATION, "Query Operation Detail Log", iteratorFactory, COLUMN_LOG_TIME,
                COLUMN_LOG_ID, COLUMN_LOG_DURATION, COLUMN_COUNT, COLUMN_QUERY);
    }

    /**
     * Walks the adapter's event map in its iteration order and turns each event into a row with
     * convertToCells. A null return skips the event. The next row is fetched one step ahead so
     * that hasNext is a simple null check.
     */
    abstract class EventIterator implements Iterator<List<Cell<?>>> {
        /** The next row, or null when there are no more rows. */
        List<Cell<?>> next;

        /**
         * Counts the events consumed so far, whether or not they produced a row.
         */
        int index = 0;

        /**
         * Reads the adapter's live map directly; the writers hold that map's monitor while an
         * iterator is in use.
         */
        Iterator<Map.Entry<String, Map<String, Object>>> eventsIter;

        EventIterator() {
            Map<String, Map<String, Object>> events = getBrokerAdapterCub().getEvents();
            eventsIter = events.entrySet().iterator();
            // The first row is fetched in the constructor, so hasNext is correct before any call
            // to next.
            queueNext();
        }

        /** Adds a cell for the value; null becomes "NA" and an identity query shows its example object. */
        protected void addCell(List<Cell<?>> cells, Object value) {
            // Null values become "NA". An identity query is shown by its example object when it
            // has one, and by the query itself otherwise.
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
         * Skips events until one converts to a row or the events run out. Leaving next as null
         * marks the end of the iteration.
         */
        private void queueNext() {
            next = null;
            while (next == null && eventsIter.hasNext()) {
                // The walk also stops once as many events have been consumed as the map currently
                // holds, even if the entry iterator reports more.
                if (index >= getBrokerAdapterCub().getEvents().size()) {
                    break;
                }
                Map<String, Object> event = eventsIter.next().getValue();
                next = convertToCells(event);
                index++;
            }
        }

        public abstract List<Cell<?>> convertToCells(Map<String, Object> event);

        @Override
        public boolean hasNext() {
            // A queued row means there is more; a null means the last event has already been
            // consumed.
            if (next != null) {
                return true;
            }
            return false;
        }

        @Override
        public List<Cell<?>> next() {
            // The queued row is returned and the following one is fetched at once. Calling this
            // after the end returns null instead of throwing.
            List<Cell<?>> returnValue = next;
            queueNext();
            return returnValue;
        }

        @Override
        public void remove() {
            // Rows are derived from events, so they cannot be removed through this iterator.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns null unless the performance timer parameter was true at construction.
     */
    public PerformanceTimer getPerformanceTimer() {
        return performanceTimer;
    }
}
