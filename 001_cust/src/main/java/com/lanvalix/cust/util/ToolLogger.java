/*
 * Collects formatted log records in memory and writes them into the details of the job's
 * UserToolLog, which is saved through the broker. The constructor installs an internal handler
 * that formats each record with the current formatter. If requested, the handler also echoes the
 * record to the application log and standard output or error. It then appends the text to a shared
 * buffer. Flushing that handler or closing the logger appends the buffer to the stored details.
 * After close, any further flush throws IllegalStateException.
 */
package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.beans.UserToolLog;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.LoggerUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A logger class that logs messages out to the tool's log details.
 *
 */
@Deprecated
public class ToolLogger extends Logger implements AutoCloseable {
    
    /**
     * Builds text as the level, an HH:mm:ss time, the source method if known, and the message,
     * with any stack trace on the following lines. For example, a WARNING at 14:03:07 from method
     * run reads "WARNING 14:03:07 run text".
     */
    public static class ToolFormatter extends Formatter {
        private final Date dat = new Date();
        SimpleDateFormat m_dateFormat = new SimpleDateFormat("HH:mm:ss");
        
        /**
         * Synchronized because one Date and one SimpleDateFormat are reused across calls, and
         * SimpleDateFormat is not safe for concurrent use.
         */
        public synchronized String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();
            dat.setTime(record.getMillis());
            sb.append(record.getLevel());
            sb.append(' ');
            sb.append(m_dateFormat.format(dat));
            sb.append(' ');
            if (record.getSourceMethodName() != null) {
                sb.append(record.getSourceMethodName());
                sb.append(' ');
            }
            
            // Messages that are keys in the log resources are localized
            boolean localize = record.getMessage() == null ? 
                    false : AppGlobals.getLogResources().containsKey(record.getMessage());
            
            String message;
            if (localize) {
                String format = AppGlobals.getLogResources().getString(record.getMessage());
                // The resource string is used as a MessageFormat pattern, filled with the record's
                // parameters.
                message = MessageFormat.format(format, record.getParameters());
            } else {
                // Messages that are not resource keys fall back to the standard Formatter handling
                // of the message and its parameters.
                message = super.formatMessage(record);
            }
            
            sb.append(message);

            String throwable = "";
            if (record.getThrown() != null) {
                throwable = LoggerUtils.convertThrowableToString(record.getThrown());
                sb.append('\n');
                sb.append(throwable);
            }
            
            return sb.toString();
        }
    }

    X2Broker m_broker;
    ToolJob m_job;
    StringBuffer m_unflushedData = new StringBuffer();
    boolean m_closed = false;
    Formatter m_formatter;
    
    protected List<Handler> m_safeHandlers = new ArrayList<Handler>();
    
    /**
     * @param broker
     */
    public ToolLogger(X2Broker broker, ToolJob job, boolean writeToStandardOutput) {
        // Null name and resource bundle; this protected Logger constructor does not register the
        // logger with the LogManager.
        super(null, null);
        if (broker == null) {
            throw new NullPointerException();
        }
        if (job == null) {
            throw new NullPointerException();
        }
        m_broker = broker;
        m_job = job;
        
        // Must run before the handler below is used, since publish reads m_formatter on every
        // call. A later setFormatter changes the output of records published after it.
        setFormatter(new ToolFormatter());
        
        this.addSafeHandler(new Handler(){

            @Override
            public void publish(LogRecord record) {
                synchronized (m_unflushedData) {
                    String s = m_formatter.format(record) ;

                    
                    if(writeToStandardOutput){
                        AppGlobals.getLog().log(record);
                        // WARNING and SEVERE records are echoed to System.err, and all other
                        // levels to System.out.
                        if(record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING){
                            AppGlobals.getLog().log(record);
                            System.err.println(s);
                        }
                        else{
                           
                            System.out.println(s);
                        }
                        
                    }
                    
                    // Each formatted record is terminated by a newline, so the buffer holds one
                    // record per line, or several lines when a stack trace is attached.
                    m_unflushedData.append(s);
                    m_unflushedData.append('\n');
                }
            }

            @Override
            public void flush() {
                doFlush();
            }

            @Override
            public void close() {
                flush();
            }});
    }
    
    /**
     * Add a handler that will be called every time the log generates a message. 
     * 
     * @param handler
     */
    public void addSafeHandler(Handler handler) {
        if (handler == null){
            throw new NullPointerException();
        }
        synchronized (m_safeHandlers) {
            this.m_safeHandlers.add(handler);
        }
    }
    
    /**
     *
     * @param handler
     */
    public void removeSafeHandler(Handler handler) {
        if (handler == null){
            throw new NullPointerException();
        }
        synchronized (m_safeHandlers) {
            this.m_safeHandlers.remove(handler);
        }
    }

    /**
     *
     * @see java.util.logging.Logger#getHandlers()
     */
    @Override
    public Handler[] getHandlers() {
        // Returns the handlers registered on the base Logger followed by the safe handlers. The
        // array is built as a new snapshot under the lock, so later additions do not change it.
        synchronized (m_safeHandlers) {
            List<Handler> total = new ArrayList<Handler>();
            for (Handler h : super.getHandlers()){
                total.add(h);
            }
            total.addAll(m_safeHandlers);
            return total.toArray(new Handler[total.size()]);
        }
    }

    public Formatter getFormatter() {
        return m_formatter;
    }

    /**
     * Rejects null so the internal handler never formats with a null formatter.
     */
    public void setFormatter(Formatter formatter) {
        if (formatter == null) {
            throw new NullPointerException();
        }
        m_formatter = formatter;
    }

    protected void doFlush() {
        if (m_closed) {
            throw new IllegalStateException("This logger is already closed.");
        }
        
        UserToolLog log = m_job.getJobLogManager().getUserToolLog();
        String existingDetails = log.getLogDetails();
        // A newline separates the old details from the new text even when no details existed. For
        // existing "A" and buffer "x\n" the saved details become "A\nx\n"; with no existing
        // details they become "\nx\n".
        StringBuffer sb = new StringBuffer(existingDetails == null ? "" : existingDetails);
        sb.append('\n');
        
        synchronized (m_unflushedData) {
            sb.append(m_unflushedData);
            // A fresh buffer is installed inside the lock, so records published after the swap are
            // kept for the next flush.
            m_unflushedData = new StringBuffer();
        }
        
        log.setLogDetails(sb.toString());
        
        // saveBean reports problems as a list of validation errors; any errors are written to the
        // application log at SEVERE.
        List validationErrors = m_broker.saveBean(log);
        if (validationErrors.size() > 0) {
            AppGlobals.getLog().log(Level.SEVERE, "Adding data to UserToolLog failed: " + validationErrors);
        }
    }
    
    /**
     * Flush and close the logger - calling it again throws an IllegalStateException.
     */
    @Override
    public void close() {
        // The closed flag is set only after the flush completes, so if doFlush throws, the logger
        // remains open.
        doFlush();
        m_closed = true;
    }
    
}
