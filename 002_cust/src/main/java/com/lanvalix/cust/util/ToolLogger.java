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
 * Collects debugging information that will go into the logDetails of the UserToolLog bean.
 * Other Loggers can add to this Logger via the "addSafeHandler" method.
 *
 * Issues: You should close() this Logger at least once, at the end of your program.
 */
@Deprecated
public class ToolLogger extends Logger implements AutoCloseable
{
    public static class ToolFormatter extends Formatter
    {
        private final Date dat = new Date();
        SimpleDateFormat m_dateFormat = new SimpleDateFormat("HH:mm:ss");

        @Override
        public synchronized String format(LogRecord record)
        {
            StringBuffer sb = new StringBuffer();
            // Minimize memory allocations here.
            dat.setTime(record.getMillis());
            sb.append(record.getLevel());
            sb.append(' ');
            sb.append(m_dateFormat.format(dat));
            sb.append(' ');
            if (record.getSourceMethodName() != null)
            {
                sb.append(record.getSourceMethodName());
                sb.append(' ');
            }

            boolean localize = (record.getMessage() != null && AppGlobals.getLogResources().containsKey(record.getMessage()));

            String message = null;
            if (localize)
            {
                String format = AppGlobals.getLogResources().getString(record.getMessage());
                message = MessageFormat.format(format, record.getParameters());
            }
            else
            {
                message = formatMessage(record);
            }
            sb.append(message);

            // Include the stack trace if available.
            String throwable = "";
            if (record.getThrown() != null)
            {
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
     * Adds a safe handler for this ToolLogger.
     *
     * @param handler Handler
     */
    public void addSafeHandler(Handler handler)
    {
        if (handler == null)
        {
            throw new NullPointerException();
        }

        synchronized (m_safeHandlers)
        {
            m_safeHandlers.add(handler);
        }
    }

    /**
     * Removes a safe handler for this ToolLogger.
     *
     * @param handler Handler
     */
    public void removeSafeHandler(Handler handler)
    {
        if (handler == null)
        {
            throw new NullPointerException();
        }

        synchronized (m_safeHandlers)
        {
            m_safeHandlers.remove(handler);
        }
    }

    /**
     * Returns an array of all of the Handlers. This does include safe handlers.
     *
     * Returns a new but empty Handler[] array if no handlers are registered.
     */
    @Override
    public Handler[] getHandlers()
    {
        synchronized (m_safeHandlers)
        {
            List<Handler> total = new ArrayList<Handler>();
            for (Handler h : super.getHandlers())
            {
                total.add(h);
            }
            total.addAll(m_safeHandlers);
            return total.toArray(new Handler[total.size()]);
        }
    }


    /**
     * Constructor.
     *
     * @param broker X2Broker
     * @param job ToolJob
     * @param writeToStandardOutput boolean
     */
    public ToolLogger(final X2Broker broker, final ToolJob job, final boolean writeToStandardOutput)
    {
        super(null, null);

        if (broker == null)
        {
            throw new NullPointerException();
        }
        if (job == null)
        {
            throw new NullPointerException();
        }


        m_broker = broker;
        m_job = job;

        setFormatter(new ToolFormatter());

        addSafeHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                synchronized (m_unflushedData)
                {
                    String s = m_formatter.format(record);

                    if (writeToStandardOutput)
                    {
                        AppGlobals.getLog().log(record);
                        if (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING)
                        {
                            AppGlobals.getLog().log(record);
                            System.err.println(s);
                        }
                        else
                        {
                            System.out.println(s);
                        }
                    }

                    m_unflushedData.append(s);
                    m_unflushedData.append('\n');
                }
            }

            @Override
            public void flush()
            {
                doFlush();
            }

            @Override
            public void close()
            {
                this.flush();
            }
        });
    }

    public Formatter getFormatter()
    {
        return m_formatter;
    }

    /**
     * Sets the formatter.
     *
     * @param formatter Formatter
     */
    public void setFormatter(Formatter formatter)
    {
        if (formatter == null)
        {
            throw new NullPointerException();
        }

        m_formatter = formatter;
    }

    /**
     * Flush the currently buffered log messages out to this ToolLogger's ToolJob's UserToolLog
     * entry.
     *
     * You should close() this Logger at least once, at the end of your program.
     */
    protected void doFlush()
    {
        if (m_closed)
        {
            throw new IllegalStateException("This logger is already closed.");
        }

        UserToolLog log = m_job.getJobLogManager().getUserToolLog();

        String existingDetails = log.getLogDetails();

        StringBuffer sb = new StringBuffer(existingDetails == null ? "" : existingDetails);

        sb.append('\n');

        synchronized (m_unflushedData)
        {
            sb.append(m_unflushedData);
            m_unflushedData = new StringBuffer();
        }

        log.setLogDetails(sb.toString());

        List validationErrors = m_broker.saveBean(log);
        if (validationErrors.size() > 0)
        {
            AppGlobals.getLog().log(Level.SEVERE, "Adding data to UserToolLog failed: " + validationErrors);
        }
    }

    /**
     * Closes this Logger. Flushes the data in the logger.
     */
    @Override
    public void close()
    {
        doFlush();
        m_closed = true;
    }


}
