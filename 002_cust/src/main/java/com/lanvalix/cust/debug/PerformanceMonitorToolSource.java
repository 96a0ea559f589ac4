/*
 * Samples live threads for a set number of minutes through a PerformanceTimer, then writes one
 * text report per observed thread into a zip result, optionally echoing each report as a tool
 * message. run() polls the thread list about every quarter second and registers threads with the
 * timer, starting the timer when a registration succeeds and it is not yet active. It stops the
 * timer in a finally block, so sampling ends even when the loop throws. Each report is headed with
 * job details, found by scanning the thread's fields for a ToolJob. The onlyMonitorTools flag, set
 * in initialize(), narrows polling to threads running ToolJob.run, so initialize() must precede
 * run().
 */
package com.lanvalix.cust.debug;

import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.ToolJobStatus;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.X2BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This monitor samples the threads for a pre-determined period of time and then
 * returns the overall metrics.
 *
 */
public class PerformanceMonitorToolSource extends ToolJavaSource
{
    private static final long serialVersionUID = 1L;

    public static final Key<Number> PARAM_MINUTES = new Key<Number>("minutes",Number.class);
    public static final Key<Boolean> PARAM_RUN_ON_APP_SERVER = new Key<Boolean>("appServer",Boolean.class);
    public static final Key<Boolean> PARAM_WRITE_TOOL_MESSAGES = new Key<Boolean>("writeToolMessages",Boolean.class);
    public static final Key<Boolean> PARAM_TOOLS_ONLY = new Key<Boolean>("onlyMonitorTools", Boolean.class);

    /**
     * Read by getThreads(); defaults to true when the parameter is absent.
     */
    boolean onlyMonitorTools;
    /**
     * Assigned lazily by getCustomFileName() and kept once chosen, so repeated calls return the
     * same name.
     */
    String customFileName;


    /**
     * run() obtains its timer only through this method, so subclasses can supply a different timer
     * here.
     */
    protected PerformanceTimer createPerformanceTimer()
    {
        return new PerformanceTimer();
    }


    /**
     * The returned function is passed to PerformanceData.write for every report, so overriding it
     * changes how each thread's data is written.
     */
    protected Function<PerformanceTimer.StackTraceNode,Boolean> getLogFunction()
    {
        return null;
    }

    @Override
	protected void run() throws Exception
    {
        // intValue() truncates before widening back to double, so 2.9 becomes 2.0; the default is
        // 2 minutes.
        double minutes = PARAM_MINUTES.get(getParameters(),2.0).intValue();

        // Verify that the requested runtime is not more than AutoKillMinutes.
        // Otherwise, the auto kill system will kill this tool before the timeout
        // and we will lose our output
        if (!getJob().getTool().getDisableAutoKill())
        {
            // Both values are whole minutes; Integer.parseInt throws NumberFormatException if the
            // property is missing or not numeric.
            int autoKillMinutes = Integer.parseInt(AppGlobals.getConfig().getProperty("jobQueue.autoKillMinutes"));
            if (minutes > autoKillMinutes)
            {
                throw new RuntimeException("The AutoKillMonitor will kill this thread after " + autoKillMinutes +
                                           ", so I can't run this for " + minutes + " as you requested. "+
                                           "Either disable autokill or reduce the length of this profiler.");
            }
        }

        // Minutes to milliseconds, e.g. 2 minutes gives 120000.
        long duration = (long)(minutes*60.0*1000.0);
        long start = System.currentTimeMillis();

        PerformanceTimer timer = createPerformanceTimer();

        try
        {
            long remaining = 1L;
            do
            {
                ThreadUtils.checkInterrupt();

                for (Thread thread: getThreads())
                {
                    // The timer's own observer threads are excluded so the monitor does not sample
                    // itself.
                    if ((!(thread instanceof PerformanceTimer.ObserverThread)) && (timer.addThread(thread)))
                    {
                        if (!timer.isActive())
                            timer.start(false);
                    }
                }

                long time = System.currentTimeMillis();
                long elapsed = time - start;
                remaining = duration - elapsed;

                if (remaining > 0)
                {
                    // Sleeping the smaller of the time left and 250 ms makes the last pass end at
                    // the deadline, e.g. 100 ms left sleeps only 100 ms; an interrupted sleep is
                    // ignored and the loop continues.
                    try {Thread.sleep(Math.min(remaining,250L));}
                    catch (InterruptedException ie) {}
                }
            }
            while (remaining > 0);
        }
        finally
        {
            timer.stop();
        }

        // Marks the result as having output even when no thread was recorded.
        getResultHandler().setEmpty(false);
        boolean writeAsToolMessages = PARAM_WRITE_TOOL_MESSAGES.get(getParameters(),false);

        Collection<String> entryNames = new HashSet<String>();
        try (OutputStream out = getResultHandler().getOutputStream())
        {
            try (ZipOutputStream zipOut = new ZipOutputStream(out))
            {
                for (Map.Entry<Thread, PerformanceTimer.PerformanceData> entry: timer.getPerformanceData().entrySet())
                {
                    String writeup = toString(entry.getKey(),entry.getValue());
                    String entryName = entry.getKey().getName();
                    // The set holds lower-cased names, so names differing only in case count as
                    // duplicates; a second "Worker" becomes "Worker-2", a third "Worker-3", and
                    // suffixed names are added to the set too.
                    if (!entryNames.add(entryName.toLowerCase()))
                    {
                        int ctr = 2;
                        do
                        {
                            entryName = entry.getKey().getName() + "-" + ctr;
                            ctr++;
                        }
                        while (!entryNames.add(entryName.toLowerCase()));
                    }
                    zipOut.putNextEntry(new ZipEntry(entryName + ".txt"));
                    zipOut.write(writeup.getBytes("UTF-8"));
                    zipOut.closeEntry();

                    if (writeAsToolMessages)
                        logToolMessage(Level.INFO,writeup,false);
                }
            }
        }
    }


    protected String toString(Thread thread, PerformanceTimer.PerformanceData data) throws IOException
    {
        // Null for threads with no ToolJob field, in which case only the timing data is written.
        ToolJob job = getToolJob(thread);
        StringWriter writer = new StringWriter();

        if (job != null)
        {
            ToolJobStatus status = job.getJobStatus();

            // Header lines end in CRLF, and a blank line separates them from the timing data.
            writer.write("Job ID:     " + status.getJobId() + "\r\n");
            writer.write("Tool Name:  " + status.getToolName() + " (" + status.getToolOid() + ")"+ "\r\n");
            writer.write("User Login: " + status.getUserLoginName() + " (" + status.getUserNameView() + ")"+ "\r\n");
            writer.write("Parameters: " + job.getInput().generateInputMap() + "\r\n\r\n");
        }
        data.write(writer, getLogFunction());

        return writer.toString();
    }

    @Override
	protected void saveState(UserDataContainer userData) throws X2BaseException
    {
        super.saveState(userData);
        // The app-server switch is applied after the base state is saved.
        if (PARAM_RUN_ON_APP_SERVER.get(getParameters(),false))
            runOnApplicationServer();
    }


    /**
     * Walks from the thread's runtime class up through its superclasses and returns the first
     * declared field value that is a ToolJob, or null when none is found. A field that cannot be
     * read prints its stack trace and the scan continues.
     */
    public static ToolJob getToolJob(Thread thread)
    {
        Class<?> cursor = thread.getClass();
        while (cursor != null)
        {
            for (Field field: cursor.getDeclaredFields())
            {
                field.setAccessible(true);
                try
                {
                    Object value = field.get(thread);
                    if (value instanceof ToolJob)
                        return (ToolJob)value;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    @Override
	protected void initialize() throws X2BaseException
    {
        super.initialize();
        this.onlyMonitorTools = PARAM_TOOLS_ONLY.get(getParameters(),true);
    }


    private void initializeFileInfo()
    {
        // Picks a number from 0 to 99999, e.g. results4821.zip.
        if (customFileName == null)
            customFileName = "results" + (new Random().nextInt(100000)) + ".zip";
    }


    public String getCustomFileName()
    {
        initializeFileInfo();
        return customFileName;
    }


    protected Thread[] getThreads()
    {
        // One snapshot of every live thread and its stack is used for both the filter and the
        // result.
        Map<Thread,StackTraceElement[]> all = Thread.getAllStackTraces();

        if (onlyMonitorTools)
        {
            List<Thread> returnValue = new ArrayList<Thread>();
            for (Thread thread: all.keySet())
            {
                for (StackTraceElement e: all.get(thread))
                {
                    // A thread qualifies if any frame is ToolJob.run; break stops after the first
                    // match so the thread is added only once.
                    if (e.getClassName().equals(ToolJob.class.getName()) && e.getMethodName().equals("run"))
                    {
                        returnValue.add(thread);
                        break;
                    }
                }
            }
            return returnValue.toArray(new Thread[returnValue.size()]);
        }
        else
        {
            return all.keySet().toArray(new Thread[all.size()]);
        }
    }
}
