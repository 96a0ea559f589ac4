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
 * Base implementation for data importers that read from a source map
 * and manipulate the x2 database.
 *
 */
public abstract class ConfigurableDataImporter {

    /**
     * Hooks invoked before and after the entire import and before and after each row.
     * <br/><br/>
     * Post processors are invoked in reverse order for every processor whose pre
     * processing was reached. Each receives the problem raised so far (or null) and
     * returns the problem to pass on to the next one.
     * <br/><br/>
     * If a post processor throws, the thrown Throwable is passed on instead, with the
     * previous problem added to it as {@link Throwable#addSuppressed(Throwable) suppressed}.
     * <br/><br/>
     * By default, all processors throw no exceptions and pass on the problem they receive.
     */
    public static class ImportProcessor implements Serializable {
        private static final long serialVersionUID = 1L;

        public void preProcessImport(OperationContext context) throws Exception {}

        public Throwable postProcessImport(OperationContext context, Throwable t) throws Exception {
            return t;
        }

        public void preProcessRow(OperationContext context, Map<String, Object> row) throws Exception {}

        public Throwable postProcessRow(OperationContext context, Map<String, Object> row, Throwable t)
                throws Exception {
            return t;
        }
    }

    protected final List<ImportProcessor> processors = new ArrayList<>();

    /**
     * Clear import processors.
     */
    public void clearProcessors() {
        processors.clear();
    }

    /**
     * Adds one or more import processors to the list controlled by this object.
     *
     * @param processors ImportProcessor[]
     */
    public void addProcessor(ImportProcessor... processors) {
        for (ImportProcessor processor : processors) {
            this.processors.add(processor);
        }
    }

    /**
     * Remove import processors from the list.
     *
     * @param processors ImportProcessor[]
     */
    public void removeProcessor(ImportProcessor... processors) {
        for (ImportProcessor processor : processors) {
            this.processors.remove(processor);
        }
    }

    /**
     * Imports a file from the given reference into DB records in the data set.
     *
     * @param fileReference MapImporterFactory
     * @param broker X2Broker
     * @param job ToolJob
     * @param parameters Map
     * @throws Exception
     */
    public final void importFile(MapImporterFactory fileReference, X2Broker broker, ToolJob job, Map parameters)
            throws Exception {
        OperationContext context = new OperationContext(broker, job, parameters);
        importFile(fileReference, context);
    }

    /**
     * Import file.
     *
     * @param fileReference MapImporterFactory
     * @param operationContext OperationContext
     * @throws Exception
     */
    public final void importFile(MapImporterFactory fileReference, OperationContext operationContext) throws Exception {
        /*
         * The index of the last processor reached is tracked so that only processors
         * whose pre processing ran are post processed, in reverse order.
         */
        int maxImportProcessorReached = -1;
        Throwable t = null;
        try {
            for (int i = 0; i < processors.size(); i++) {
                maxImportProcessorReached = i;
                processors.get(i).preProcessImport(operationContext);
            }

            try (MapImporter map = fileReference.createMapImporter()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (; map.nextMap(row) && t == null;) {
                    ThreadUtils.checkInterrupt();
                    int maxRowProcessorReached = -1;
                    try {
                        for (int i = 0; i < processors.size(); i++) {
                            maxRowProcessorReached = i;
                            processors.get(i).preProcessRow(operationContext, row);
                        }
                        importRow(operationContext, row, map);
                    } catch (Throwable e) {
                        t = e;
                    }
                    for (int i = maxRowProcessorReached; i >= 0; i--) {
                        try {
                            t = processors.get(i).postProcessRow(operationContext, row, t);
                        } catch (Throwable e) {
                            if (t == null) {
                                t = e;
                            } else if (addSuppressed(e, t)) {
                                t = e;
                            } else {
                                Exception n = new Exception(e);
                                n.addSuppressed(t);
                                t = n;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            t = e;
        }
        for (int i = maxImportProcessorReached; i >= 0; i--) {
            try {
                t = processors.get(i).postProcessImport(operationContext, t);
            } catch (Throwable e) {
                if (t == null) {
                    t = e;
                } else if (addSuppressed(e, t)) {
                    t = e;
                } else {
                    Exception n = new Exception(e);
                    n.addSuppressed(t);
                    t = n;
                }
            }
        }

        /*
         * If the final throwable is an Error or Exception, the compiler can ensure that it
         * gets thrown. Otherwise, we will package it in a new Exception to ensure it is
         * reported up the call stack as well.
         */
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        if (t != null) {
            throw new Exception(t);
        }
    }

    /**
     * Add the suppressed to the owner and report if it was added.
     *
     * @param owner Throwable
     * @param suppressed Throwable
     * @return true, if add suppressed
     */
    private boolean addSuppressed(Throwable owner, Throwable suppressed) {
        Throwable[] s = owner.getSuppressed();
        owner.addSuppressed(suppressed);
        return owner.getSuppressed().length > s.length;
    }

    /**
     * Imports the represented record.
     * Exceptions should be thrown if the import fails.
     *
     * @param operationContext OperationContext
     * @param record Map
     * @param importer MapImporter
     * @throws ImportException
     */
    protected abstract void importRow(OperationContext operationContext,
                                      @SuppressWarnings("rawtypes") Map record,
                                      MapImporter importer)
            throws ImportException;
}
