package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.utils.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports rows read from a {@link MapImporter}, running the registered
 * {@link ImportProcessor}s before and after the whole import and before and after each row.
 */
public abstract class ConfigurableDataImporter
{
    /**
     * Instances add runtime features to a data importer to assist with or validate the data import
     * process using the methods on this class.
     * <p>
     * The problem passed to the post-processing methods is what was caught so far; whatever they
     * return is passed on to the next processor and finally thrown from
     * {@link ConfigurableDataImporter#importFile}.
     */
    public static class ImportProcessor implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Before the import executes. An exception thrown here stops the import; the
         * post-import processing still runs for the processors reached so far.
         * 
         * @param context the operation context
         * @throws Exception 
         */
        public void preProcessImport(OperationContext context)
            throws Exception
        {
            // nop;
        }

        /**
         * After the import executes or if an exception is encountered. Processors are called in
         * reverse order. An exception thrown from here is combined with the current problem.
         * 
         * @param context the operation context
         * @param e the problem so far, <code>null</code> if there is none.
         * @return the problem to pass on; <code>null</code> if there is none.
         * @throws Exception 
         */
        public Throwable postProcessImport(OperationContext context, Throwable e)
            throws Exception
        {
            return e;
        }

        /**
         * This method is called <strong>before</strong> each row is imported. An exception thrown
         * here skips the remaining pre-processors and the import of the row.
         * 
         * @param context the operation context
         * @param row the row data
         * @throws Exception 
         */
        public void preProcessRow(OperationContext context, Map<String, Object> row)
            throws Exception
        {
            // nop
        }

        /**
         * This method is called <strong>after</strong> each row is imported, regardless of what
         * the import does. Processors are called in reverse order.
         * 
         * @param context the operation context
         * @param row the row data
         * @param e the exception to forward to the next processor in the queue, <code>null</code>
         *        if no exception has been encountered.
         * @return the exception to forward to the next post-row processor in the queue;
         *         <code>null</code> to indicate no exception has been encountered. If a problem
         *         remains after all post-row processors, no further rows are imported.
         * @throws Exception 
         */
        public Throwable postProcessRow(OperationContext context, Map<String, Object> row, Throwable e)
            throws Exception
        {
            return e;
        }
    }

    /**
     * The list of user processors to execute.
     */
    final protected List<ImportProcessor> processors = new ArrayList<>();

    /**
     * Clears all processors from this importer.
     */
    public void clearProcessors()
    {
        processors.clear();
    }

    /**
     * Add processors to run during each import.
     * 
     * @param newProcessors the processors to add
     */
    public void addProcessor(ImportProcessor... newProcessors)
    {
        for (ImportProcessor processor : newProcessors)
        {
            processors.add(processor);
        }
    }

    /**
     * Remove processors previously added using {@link #addProcessor(ImportProcessor[])}.
     * 
     * @param oldProcessors the processors to remove
     */
    public void removeProcessor(ImportProcessor... oldProcessors)
    {
        for (ImportProcessor processor : oldProcessors)
        {
            processors.remove(processor);
        }
    }
    
    /**
     * This method is a convenience method for passing all the objects necessary to make an
     * {@link com.lanvalix.cust.io.OperationContext} along to the import.
     * 
     * @param factory the import file data source
     * @param broker an FSC broker for use during the entire import
     * @param job the import job if available
     * @param parameters any parameters passed to the job.
     * @throws Exception
     */
    public final void importFile(MapImporterFactory factory, X2Broker broker, ToolJob job,
        Map parameters)
        throws Exception
    {
        OperationContext context = new OperationContext(broker, job, parameters);
        importFile(factory, context);
    }

    /**
     * Import every row of the data source, running the processors around the import and around
     * each row. The problem left after all post-import processors is thrown.
     * 
     * @param factory the import file data source
     * @param context the operation context
     * @throws Exception
     */
    public final void importFile(MapImporterFactory factory, final OperationContext context)
        throws Exception
    {
        
        int maxImportProcessorReached = -1;
        Throwable job = null;
        try
        {
            for (int a = 0; a < processors.size(); a++)
            {
                maxImportProcessorReached = a;
                processors.get(a).preProcessImport(context);
            }
            
            /**
             * If the file cannot be accessed, no changes can be made.
             */
            try (MapImporter importer = factory.createMapImporter())
            {

                Map<String, Object> row = new LinkedHashMap<>();
                while (importer.nextMap(row) && job == null)
                {
                    ThreadUtils.checkInterrupt();
                    int maxRowProcessorReached = -1;
                    try
                    {
                        /**
                         * If any pre-importRow stage fails, putting the remaining processors
                         * against this record is of no avail.
                         */
                        for (int a = 0; a < processors.size(); a++)
                        {
                            maxRowProcessorReached = a;
                            processors.get(a).preProcessRow(context, row);
                        }

                        importRow(context, row, importer);
                    }
                    // the exception is kept for the post-row processors
                    catch (Throwable t)
                    {
                        job = t;
                    }

                    for (int a = maxRowProcessorReached; a >= 0; a--)
                    {
                        try
                        {
                            job = processors.get(a).postProcessRow(context, row, job);
                        }
                        catch (Throwable t)
                        {
                            if (job == null)
                            {
                                job = t;
                            }
                            // keep both exceptions as a chain
                            else if (addSuppressed(t, job))
                            {
                                job = t;
                            }
                            else
                            {
                                Exception e1 = new Exception(t);
                                e1.addSuppressed(job);
                                job = e1;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            job = e;
        }

        for (int a = maxImportProcessorReached; a >= 0; a--)
        {
            try
            {
                job = processors.get(a).postProcessImport(context, job);
            }
            catch (Throwable t)
            {
                if (job == null)
                {
                    job = t;
                }
                // keep both exceptions as a chain
                else if (addSuppressed(t, job))
                {
                    job = t;
                }
                else
                {
                    Exception e1 = new Exception(t);
                    e1.addSuppressed(job);
                    job = e1;
                }
            }
        }

        if (job instanceof Error)
        {
            throw (Error)job;
        }
        else if (job instanceof Exception)
        {
            throw (Exception)job;
        }
        else if (job != null)
        {
            throw new Exception(job);
        }
    }

    /**
     * Add the given exception as suppressed to the first and tell us if it was added.
     * 
     * @param throwable the first argument to call <code>addSuppressed</code> on.
     * @param suppressed passed to <code>addSuppressed</code>
     * @return <code>true</code> if <code>throwable</code> now carries <code>suppressed</code>.
     */
    private boolean addSuppressed(Throwable throwable, Throwable suppressed)
    {
        // a throwable cannot suppress itself; it already is the problem
        if (throwable == suppressed)
        {
            return true;
        }
        Throwable[] s = throwable.getSuppressed();
        throwable.addSuppressed(suppressed);
        if (throwable.getSuppressed().length > s.length)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Import one row of data.
     * 
     * @param context the operation context
     * @param map the row data
     * @param importer the data source the row was read from
     * @throws ImportException if the row could not be imported.
     */
    protected abstract void importRow(OperationContext context, Map map, MapImporter importer)
        throws ImportException;
}
