/*
 * Provides the shared machinery for table-file imports that subclasses complete by implementing
 * importRow. initialize builds the ImportResults, importData creates the reader factory and a
 * ConfigurableDataImporter carrying a fixed set of processors, and exportResults turns the
 * gathered results into an HTML page that can also be emailed. The processors are inner classes
 * that share this object's state (results, lastRowID, importerFactory, postProcessors,
 * savedChanges) to time the import, track the current row ID, count good and bad rows, manage the
 * transaction for the chosen save behavior and run post processors. Save listeners attached
 * through getSaveBroker feed validation errors into the results and catalogue saved beans per row.
 * The processors and listeners all read results, so initialize must have run before importData or
 * getSaveBroker.
 */
package com.lanvalix.cust.reports;

import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.io.ByteDataSource;
import com.lanvalix.cust.io.ExcelDateUtil;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.io.format.PlainDateFormat;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.DependencyResource;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.html.HtmlTableConstants;
import com.lanvalix.cust.io.importer.BeanAuditLog;
import com.lanvalix.cust.io.importer.BrokerSaveListener;
import com.lanvalix.cust.io.importer.ConfigurableDataImporter;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.ImportResults;
import com.lanvalix.cust.io.importer.ImposeMaxNumberLengthFilter;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.io.importer.PostProcessor;
import com.lanvalix.cust.util.CaseInsensitiveMap;
import com.lanvalix.cust.util.OidCluster;
import com.lanvalix.cust.util.TextUtils;
import com.lanvalix.cust.util.ToolLogger;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.KeyValuePair;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.X2BaseException;
import com.x2dev.utils.types.PlainDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply importRow. Every other step, from transaction handling to the HTML report, is
 * driven by the processors and listeners declared inside, and these read and write this instance's
 * fields directly rather than passing state between one another.
 */
public abstract class ImportArbor extends ImportJavaSource implements ArborParameterConstants {
    private static final long serialVersionUID = 1L;
    /**
     * This object catalogues every bean saved without validation errors, grouped by row ID, but
     * only if there are post processors to consume them.
     */
    private class CatalogBeansSaveListener extends BrokerSaveListener {
        private static final long serialVersionUID = 1L;
        /**
         * Maps a row ID to the beans saved for it, in the order rows first saved something. Saves
         * made outside any row are filed under a blank key. This same map instance is handed to
         * managePostProcessors, which reads it after the import.
         */
        protected Map<String, List<X2BaseBean>> allBeans = new LinkedHashMap<String, List<X2BaseBean>>();

        @Override
        public void deletedBean(X2BaseBean bean) {
            // Deletion not tracked.
        }

        @Override
        public void savedBean(X2BaseBean bean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary dictionary,
                                java.util.List<com.lanvalix.fsc.core.k12.business.ValidationError> errors,
                                java.util.Map<String, Object> dirtyMembers, boolean newBean) {
            // When no post processor is registered, the map stays empty and holds no bean
            // references.
            if (postProcessors.size() == 0) {
                return;
            }
            // Only saves without validation errors are catalogued. A bean that failed validation
            // is left out, even though other beans saved for the same row are kept.
            if (errors == null || errors.size() == 0) {
                String rowID = results.getBeanAuditLog().getCurrentRowID();
                if (rowID == null) {
                    rowID = "";
                }

                // The row's list is created on first use. The contains check keeps a bean that is
                // saved twice within the same row from being listed twice.
                List<X2BaseBean> beans = allBeans.get(rowID);
                if (beans == null) {
                    beans = new ArrayList<X2BaseBean>();
                    allBeans.put(rowID, beans);
                }

                if (!beans.contains(bean)) {
                    beans.add(bean);
                }
            }
        }

        @Override
        public void savedBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime,
                                    com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary dictionary,
                                    java.util.Map<String, Object> dirtyMembers, boolean newBean) {
            // Forced saves pass null errors, so they always count as error-free and are catalogued
            // under the current row.
            savedBean(bean, null, null, null, false);
        }
    }

    /**
     * Adds notes describing how many rows were imported cleanly, with warnings, or with errors.
     */
    protected class FeedbackForRowCount extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        /**
         * errorCtr and warningCtr hold the result counts captured before the current row. The
         * three row counters split processed rows into clean rows, rows that added at least one
         * error, and rows that added only warnings.
         */
        int errorCtr = 0;
        int errorRowCtr = 0;
        int goodRowCtr = 0;
        int warningCtr = 0;
        int warningOnlyRowCtr = 0;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Each count gets singular or plural wording, and a zero count adds no note.
            if (goodRowCtr == 1) {
                results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                        "1 row was imported without any warnings or errors.");
            } else if (goodRowCtr > 1) {
                results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                        numberFormat.format(goodRowCtr) + " rows were imported without any warnings or errors.");
            }

            if (errorRowCtr > 0) {
                // Error rows and warning-only rows are summed. For example, 2 error rows plus 1
                // warning-only row give "3 rows triggered errors or warnings.", while 2 error rows
                // alone give "2 rows were imported with an error.".
                int totalBadRows = errorRowCtr + warningOnlyRowCtr;
                if (warningOnlyRowCtr == 0) {
                    if (totalBadRows == 1) {
                        results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                                "1 row was imported with an error.");
                    } else if (totalBadRows > 1) {
                        results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                                numberFormat.format(totalBadRows) + " rows were imported with an error.");
                    }
                } else {
                    results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            numberFormat.format(totalBadRows) + " rows triggered errors or warnings.");
                }
            } else if (warningOnlyRowCtr > 0) {
                if (warningOnlyRowCtr == 1) {
                    results.getImportDataItem().addNote(Checklist.NoteType.PLAIN, "1 row triggered a warning.");
                } else if (warningOnlyRowCtr > 1) {
                    results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            numberFormat.format(warningOnlyRowCtr) + " rows triggered a warning.");
                }
            }

            // The pointer to the errors table is added only when some row had problems and the
            // table has both a title and room for entries. With tabs the note names the section;
            // otherwise it links to the resultsErrorsAndWarnings anchor.
            if (errorRowCtr + warningOnlyRowCtr > 0
                    && results.getImportExceptionLog().getTitle() != null
                    && results.getImportExceptionLog().getCapacity() > 0) {
                if (results.isUsingTabs()) {
                    results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            "See the section titled \"" + results.getImportExceptionLog().getTitle()
                                    + "\" for more details.");
                } else {
                    results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            "See the section titled <a href=#resultsErrorsAndWarnings>\""
                                    + results.getImportExceptionLog().getTitle() + "\"</a> for more details.");
                }
            }
            return problem;
        }

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem)
                throws Exception {
            // Compares the counts after the row with the values captured in preProcessRow.
            // Example: a snapshot of 3 errors and 1 warning, followed by 4 errors and 2 warnings,
            // counts as an error row, because a new error outweighs new warnings. A change to 3
            // errors and 2 warnings counts as warning-only.
            int newErrorCount = results.getErrorCount(false);
            int newWarningCount = results.getWarningCount(false);
            if (newErrorCount == errorCtr && newWarningCount == warningCtr) {
                goodRowCtr++;
            } else if (newErrorCount != errorCtr) {
                errorRowCtr++;
            } else {
                warningOnlyRowCtr++;
            }
            return problem;
        }

        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // The counts must be captured before each row, so that postProcessRow measures only
            // what that row added.
            errorCtr = results.getErrorCount(false);
            warningCtr = results.getWarningCount(false);
        }
    }

    /**
     * Installs a filter limiting the length of numbers, if that parameter is set.
     */
    protected class InitializeDecimalLimitParameterProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public void preProcessImport(OperationContext inContext) {
            try {
                // A parameter that can't be read as a number surfaces as NumberFormatException and
                // is reported under Initialization without stopping the import. An absent
                // parameter installs no filter.
                Integer maxNumberLength = PARAMETER_MAX_DECIMAL_LENGTH.get(inContext.getParameters());
                if (maxNumberLength != null) {
                    importerFactory.addFilter(new ImposeMaxNumberLengthFilter(maxNumberLength.intValue(), results));
                }
            } catch (NumberFormatException e) {
                results.addThrowable(results.getInitializationItem(),
                        new RuntimeException("The maxNumberLength attribute was not recognized.", e));
            }
        }
    }

    /**
     * Describes the input file in the job setup section.
     */
    protected class InitializeFileProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // describeFile reads importerFactory, which importData assigns before the importer
            // runs. Its failures are recorded on the job setup item rather than rethrown, so a
            // file that can't be described does not block the import itself.
            File sourceFile = PARAMETER_FILE.get(inContext.getParameters());
            try {
                ImportArbor.this.describeFile(sourceFile);
            } catch (Throwable t) {
                results.addThrowable(results.getInfoItem(), t);
            }
        }
    }

    /**
     * Appends the input file name to the title of the results page.
     */
    protected class InitializeHtmlProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            File file = PARAMETER_FILE.get(inContext.getParameters());
            // Appends to the current title, so each run adds another suffix. For example, "Import
            // Results" with students.csv becomes "Import Results (students.csv)".
            htmlPageTitle = htmlPageTitle + " (" + file.getName() + ")";
        }
    }

    /**
     * Records row problems in the results; only cancellations and errors stop the import.
     */
    protected class LogExceptionsProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem)
                throws Exception {
            // A cancellation gets a note and is returned, so it keeps propagating.
            if (problem instanceof CancellationException) {
                results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                        "This task was cancelled, so this import is probably incomplete.");
                return problem;
            }
            // An ImportException already carries its row ID and message, so it is recorded as it
            // is and then dropped by returning null.
            if (problem instanceof ImportException) {
                results.addThrowable(results.getImportDataItem(), problem);
                return null;
            }
            if (problem != null) {
                // Any other problem is wrapped with the row ID recorded by PrepRowIDProcessor and
                // the generic message. An Error is still returned to pass it on, while an ordinary
                // exception is dropped so the next row can proceed.
                ImportException importException = new ImportException(lastRowID, genericErrorMessage, problem, null);
                results.addThrowable(results.getImportDataItem(), importException);
                if (problem instanceof Error) {
                    return problem;
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Sets the capacity of the result tables and toggles the bean audit log.
     */
    protected class ManageLogsProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Deactivating the audit log here stops ValidationErrorSaveListener from reporting
            // saves made after the import.
            results.getBeanAuditLog().setActive(false);
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // Both limits fall back to defaultTableCapacity, which is 500 unless a subclass
            // changes it. A value that can't be read is reported, and the affected table keeps
            // whatever capacity it already had.
            Integer max = defaultTableCapacity;
            try {
                int limit = PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT.get(inContext.getParameters(), max).intValue();
                results.getImportExceptionLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(results.getInitializationItem(),
                        new RuntimeException(
                                "An error occurred parsing the limit to the size of the \"Errors and Warnings\" table.",
                                e));
            }
            try {
                int limit = PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(inContext.getParameters(), max).intValue();
                results.getBeanAuditLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(results.getInitializationItem(),
                        new RuntimeException("An error occurred parsing the limit to the size of record auditing tables.",
                                e));
            }
            // The audit log is active only from this point until postProcessImport. It is switched
            // on after the capacities are set, so it records with the configured limits from its
            // first save.
            results.getBeanAuditLog().setActive(true);
        }
    }

    /**
     * Runs every post processor over the catalogued beans once the import is done.
     */
    protected class ManagePostProcessorProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        /**
         * This is the same map object that the catalogue listener fills; the constructor stores
         * the reference itself, so beans saved during rows are visible here.
         */
        protected Map<String, List<X2BaseBean>> allBeans;

        public ManagePostProcessorProcessor(Map<String, List<X2BaseBean>> allBeans) {
            this.allBeans = allBeans;
        }

        @Override
        public Throwable postProcessImport(OperationContext context, Throwable problem) throws Exception {
            // Each post processor receives the whole row-to-beans map, the context, the results
            // and the factory, in the order of the postProcessors list.
            for (PostProcessor postProcessor : postProcessors) {
                postProcessor.run(allBeans, context, results, importerFactory);
            }
            return problem;
        }
    }

    /**
     * Profiles the import when requested and adds the profiler results to the output.
     */
    protected class ManagerPerformanceTimerProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        PerformanceTimer timer = null;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // timer is non-null only when the use-timer parameter was true in preProcessImport.
            if (timer != null) {
                Thread observer = timer.getObserverThread();
                // The observer thread is joined after stop, so it has finished before the
                // performance data is read.
                timer.stop();
                if (observer != null) {
                    observer.join();
                }

                // The profiler item's priority is the audit records item's priority plus 30; the
                // email item uses plus 5. Their placement relative to each other follows these
                // offsets.
                Checklist.SummaryItem resultsItem = results.getChecklist().getChecklist()
                        .addSummaryItem(Checklist.Common.AUDIT_RECORDS.getPriority() + 30, "profiler");
                resultsItem.setDefaultImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setErrorImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setTitle("Profiler Results");
                if (results.isUsingTabs()) {
                    resultsItem.addNote(Checklist.NoteType.PLAIN,
                            "See the section titled \"Profiler Results\" for a detailed technical overview of how time was spent.");
                } else {
                    resultsItem.addNote(Checklist.NoteType.PLAIN,
                            "See the section titled \"<a href=\"#profilerResults\">Profiler Results</a>\" for a detailed technical overview of how time was spent.");
                }

                // Only the data recorded for the thread running this method is written out. It is
                // HTML-encoded inside a pre block and stored under "Profiler Results" in
                // extraHtmlComponents, which writeHtml turns into a section.
                StringWriter writer = new StringWriter();
                timer.getPerformanceData().get(Thread.currentThread())
                        .write(writer);
                String block = "<div id=\"profilerResults\"></div><pre>" + HtmlEncoder.encode(writer.toString())
                        + "</pre><p>";
                extraHtmlComponents.put("Profiler Results", new HtmlGenericBlock(block));
            }
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) {
            // With the parameter absent, no profiling is done.
            boolean useTimer = PARAMETER_USE_TIMER.get(inContext.getParameters(), Boolean.FALSE).booleanValue();
            if (useTimer) {
                timer = new PerformanceTimer(25L, false, logger);
                timer.start(true);
            }
        }
    }

    /**
     * Opens a transaction if the save behavior needs one, and commits or rolls it back at the end.
     */
    protected class ManageTransactionProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        boolean abortForErrors;
        boolean requireTransaction;
        boolean rollback;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Outcomes by save behavior: SAVE_NEVER always rolls back. SAVE_ZERO_ERRORS rolls back
            // only when a problem reached this point or any error was counted, so a single row
            // error discards every row's changes. SAVE_ALWAYS opens no transaction, so
            // savedChanges is simply set true.
            if (requireTransaction) {
                if (abortForErrors && (problem != null || results.getErrorCount(true) > 0)) {
                    rollback = true;
                }
                long time = System.currentTimeMillis();
                if (rollback) {
                    ImportArbor.this.getBroker().rollbackTransaction();
                    savedChanges = false;
                } else {
                    ImportArbor.this.getBroker().commitTransaction();
                    savedChanges = true;
                }
                time = System.currentTimeMillis() - time;
                // The commit or rollback time is reported on the records item only when it exceeds
                // 50 ms.
                if (time > 50L) {
                    results.getRecordsAuditItem().setTime(time);
                }
            } else {
                savedChanges = true;
            }
            // The header text depends on whether changes were kept and on how many OIDs the audit
            // log saw.
            ImportArbor.this.updateHeader(savedChanges, results.getBeanAuditLog().getAllOidCount());
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            SaveBehavior saveBehavior = PARAMETER_SAVE_BEHAVIOR.get(inContext.getParameters());
            // The three flags are set together. rollback is the starting decision, and
            // abortForErrors lets postProcessImport turn a planned commit into a rollback. Under
            // SAVE_ALWAYS, abortForErrors has no effect because no transaction is opened.
            switch (saveBehavior) {
                case SAVE_ALWAYS:
                    abortForErrors = true;
                    requireTransaction = false;
                    rollback = true;
                    break;
                case SAVE_NEVER:
                    abortForErrors = false;
                    requireTransaction = true;
                    rollback = true;
                    break;
                case SAVE_ZERO_ERRORS:
                    abortForErrors = true;
                    requireTransaction = true;
                    rollback = false;
                    break;
                default:
                    results.addThrowable(results.getInitializationItem(),
                            new RuntimeException("The save behavior \"" + saveBehavior
                                    + "\" is not supported in this import."));
                    return;
            }
            // The transaction begins before any row is imported, so all rows share it until
            // postProcessImport commits it or rolls it back.
            if (requireTransaction) {
                ImportArbor.this.getBroker().beginTransaction();
            }
        }
    }

    /**
     * Tracks the ID of the row being imported so saved beans can be attributed to it.
     */
    protected class PrepRowIDProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem)
                throws Exception {
            // The current row ID is cleared after each row, so saves made between rows are not
            // attributed to the previous row.
            results.getBeanAuditLog().setCurrentRowID(null);
            if (lastRowID != null && problem != null) {
                ImportArbor.this.log(Level.INFO, "Aborted at row \"" + lastRowID + "\"");
            }
            return problem;
        }

        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // The row ID comes from the reserved "MapImporter#rowID" key. It is kept in lastRowID
            // for LogExceptionsProcessor and for the abort message logged after the row.
            lastRowID = (String) row.get("MapImporter#rowID");
            results.getBeanAuditLog().setCurrentRowID(lastRowID);
        }
    }

    /**
     * Measures how long the import takes.
     */
    protected class TimeImportProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        long startTime;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Elapsed wall-clock milliseconds between this processor's preProcessImport and
            // postProcessImport.
            long time = System.currentTimeMillis() - startTime;
            results.getImportDataItem().setTime(time);
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * This listens for validation errors and adds a line item in the errors and warnings table.
     */
    private class ValidationErrorSaveListener extends BrokerSaveListener {
        private static final long serialVersionUID = 1L;

        @Override
        public void deletedBean(X2BaseBean bean) {
            // Deletion not tracked.
        }

        @Override
        public void savedBean(X2BaseBean bean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary dictionary,
                                java.util.List<com.lanvalix.fsc.core.k12.business.ValidationError> errors,
                                java.util.Map<String, Object> dirtyMembers, boolean newBean) {
            // Errors are reported only while the audit log is active, that is, between
            // ManageLogsProcessor's pre-import and post-import steps.
            if (results.getBeanAuditLog().isActive()) {
                if (errors != null && errors.size() > 0) {
                    String rowID = results.getBeanAuditLog().getCurrentRowID();
                    if (rowID == null) {
                        // The save happened outside of a row.
                        results.addThrowable(results.getImportDataItem(),
                                new RuntimeException("Validation errors occurred: " + errors));
                    } else {
                        // Each validation error is turned into text by getMessage, using the saved
                        // bean's persistence key.
                        List<String> errorStrings = new ArrayList<String>();
                        for (ValidationError ve : errors) {
                            String msg = getMessage(ve, bean.getPersistenceKey());
                            errorStrings.add(msg);
                        }

                        ImportException e;
                        // A single error becomes the message itself. Several errors are joined in
                        // list form, for example "Validation errors occurred: [a, b]".
                        if (errorStrings.size() == 1) {
                            e = new ImportException(rowID, errorStrings.get(0),
                                    ImportArbor.this.genericErrorMessage, null);
                        } else {
                            e = new ImportException(rowID, "Validation errors occurred: " + errorStrings,
                                    ImportArbor.this.genericErrorMessage, null);
                        }

                        results.addThrowable(results.getImportDataItem(), e);
                    }
                }
            }
        }

        /**
         * Describes a validation error using WebUtils, looked up by reflection.
         *
         * @param error ValidationError
         * @param persistenceKey PersistenceKey
         * @return A message describing the error, or the error's own text if WebUtils can't be used.
         */
        private String getMessage(ValidationError error, BeanManager.PersistenceKey persistenceKey) {
            try {
                // WebUtils is looked up by name at run time, so this class has no compile-time
                // dependency on it.
                Class webUtilsClass = Class.forName("com.lanvalix.fsc.core.k12.web.WebUtils");

                Method getMessageMethod1 = webUtilsClass.getMethod("getMessage",
                        new Class[] {ValidationError.class, BeanManager.PersistenceKey.class});

                Method getMessageMethod2 = webUtilsClass.getMethod("getMessage",
                        new Class[] {int.class, Object[].class, BeanManager.PersistenceKey.class});

                // These are two renderings of the same error: one from the error object itself,
                // and one from its cause, which must be an Integer code, together with its
                // details.
                String msg1 = (String) getMessageMethod1.invoke(null, new Object[] {error, persistenceKey});
                String msg2 = (String) getMessageMethod2.invoke(null, new Object[] {((Integer) error.getCause()).intValue(),
                        error.getDetails(), persistenceKey});

                // Prefer the message with fewer '{' placeholders; on a tie, use the second one.
                if (count(msg1, '{') >= count(msg2, '{')) {
                    // For example, msg1 "Missing {0}" has one brace and msg2 "Missing grade" has
                    // none, so 1 >= 0 returns msg2.
                    return msg2;
                }

                return msg1;

            } catch (Throwable t) {
                // Any Throwable, including a missing class, a cause that is not an Integer, or a
                // failed invocation, yields the error's own text.
                return error.toString();
            }
        }

        /**
         * Counts the occurrences of c in str. For example, "{0} and {1}" with '{' gives 2.
         */
        private int count(String str, char c) {
            int sum = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == c) {
                    sum++;
                }
            }
            return sum;
        }

        @Override
        public void savedBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime,
                                    DataDictionary dictionary, java.util.Map<String, Object> dirtyMembers,
                                    boolean newBean) {
            // Forced saves are not validated.
        }
    }

    /**
     * This field must be declared before managePostProcessors, because field initializers run in
     * textual order and that field's initializer reads this listener's allBeans map.
     */
    private CatalogBeansSaveListener catalogAllBeansForPostProcessorListener = new CatalogBeansSaveListener();

    protected Map<String, Boolean> columnVisibilityMap = new HashMap<String, Boolean>();

    /**
     * Subclasses can examine contextual information through this variable.
     */
    protected OperationContext context;

    /**
     * Generated once by initializeFileInfo.
     */
    private String customFileName;

    /**
     * The default capacity of the errors and warnings table and of the record auditing tables.
     */
    protected int defaultTableCapacity = 500;

    /**
     * Extra sections to include in the results page, keyed by section title.
     */
    protected Map<String, HtmlComponent> extraHtmlComponents = new LinkedHashMap<String, HtmlComponent>();

    protected FeedbackForRowCount feedbackForRowCounts = new FeedbackForRowCount();

    /**
     * The message used when a row fails without a more specific description.
     */
    protected String genericErrorMessage = "An error occurred processing one or more rows.";

    /**
     * The title of the HTML results page.
     */
    protected String htmlPageTitle = "Import Results";

    /**
     * This object converts the source file to a Map<String,Object> and is available after
     * {@link #importData(File)}
     * is invoked.
     */
    protected MapImporterFactory importerFactory;

    /**
     * A preprocessor for initializing the decimal limit.
     */
    protected InitializeDecimalLimitParameterProcessor initializeDecimalLimitParameter = new InitializeDecimalLimitParameterProcessor();

    /**
     * A preprocessor for initializing the input file.
     */
    protected InitializeFileProcessor initializeFile = new InitializeFileProcessor();

    /**
     * A preprocessor for initializing the title of results.
     */
    protected InitializeHtmlProcessor initializeHtmlPageTitle = new InitializeHtmlProcessor();

    /**
     * Set by PrepRowIDProcessor before each row, and read by LogExceptionsProcessor and the abort
     * log message. It is null before the first row.
     */
    protected String lastRowID = null;

    /**
     * A postprocessor for logging exceptions.
     */
    protected LogExceptionsProcessor logExceptions = new LogExceptionsProcessor();

    /**
     * Created lazily by initializeLogger on the first log call. releaseResources closes it when it
     * is a ToolLogger.
     */
    protected Logger logger;

    /**
     * A preprocessor which handles the size and usage of logs.
     */
    protected ManageLogsProcessor manageLogs = new ManageLogsProcessor();

    /**
     * A processor for running the optional {@link PerformanceTimer}.
     */
    protected ManagerPerformanceTimerProcessor managePerformanceTimer = new ManagerPerformanceTimerProcessor();

    /**
     * A postprocessor that runs the post processors.
     */
    protected ManagePostProcessorProcessor managePostProcessors = new ManagePostProcessorProcessor(catalogAllBeansForPostProcessorListener.allBeans);

    /**
     * A preprocessor to manage the transaction to commit changes to the database shared by all the
     * rows until the job is complete.
     */
    protected ManageTransactionProcessor manageTransaction = new ManageTransactionProcessor();

    /**
     * A utility for converting numbers to localized text
     */
    protected NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    /**
     * This object enables the creation of use-once overlays to later display when the user activates
     * a link.
     */
    protected HtmlOverlayManager overlayManager = new HtmlOverlayManager();

    /**
     * The current owner OID of the user running this job. Used when emailing results.
     */
    protected String ownerOid;

    /**
     * The current owner type of the user running this job. Used when emailing results.
     */
    protected int ownerType;

    /**
     * Post processors run over the saved beans after all rows are imported.
     */
    protected List<PostProcessor> postProcessors = new ArrayList<PostProcessor>();

    /**
     * Registered in createImporter; it supplies the audit log's current row ID for each row.
     */
    protected PrepRowIDProcessor prepRowIDForAuditLog = new PrepRowIDProcessor();

    /**
     * Created in initialize. Every processor and listener reads it, so none of them may run before
     * initialize.
     */
    protected ImportResults results;

    /**
     * Transient and built lazily by getSaveBroker, so after deserialization it is rebuilt on first
     * use rather than restored.
     */
    protected transient SaveBroker saveBroker;

    /**
     * True if this job made changes to the database, false otherwise.
     * In most cases, this is only set at the end of the import, so its value cannot be relied upon
     * until after that time.
     */
    protected boolean savedChanges;

    /**
     * This preprocessor and postprocessor measures the import's duration.
     */
    protected TimeImportProcessor timeImport = new TimeImportProcessor();

    /**
     * Set from the user data in saveState.
     */
    protected File userTempFolder;

    /**
     * Reports validation errors raised while saving beans.
     */
    private ValidationErrorSaveListener validationErrorsListener = new ValidationErrorSaveListener();

    /**
     * Create the factory that reads the source file.
     *
     * @param sourceFile File
     * @return MapImporterFactory
     * @throws Exception
     */
    protected MapImporterFactory createFactory(File sourceFile) throws Exception {
        // Uses the job's character encoding, so text sources are read with that encoding.
        String encodingName = getCharacterEncoding();
        return TableDataFormat.createDefaultMapImporterFactory(sourceFile, encodingName);
    }

    /**
     * Create the {@link ConfigurableDataImporter} that passes each row to {@link #importRow(OperationContext, Map)}
     * and runs this import's processors.
     *
     * @return ConfigurableDataImporter
     */
    protected ConfigurableDataImporter createImporter() {
        ConfigurableDataImporter importer = new ConfigurableDataImporter() {
                @Override
                protected void importRow(OperationContext inContext, Map row, MapImporter mapImporter) throws ImportException {
                    // Rows are wrapped in a CaseInsensitiveMap unless they already are one, so
                    // importRow can look up columns regardless of header case.
                    if (!(row instanceof CaseInsensitiveMap)) {
                        row = CaseInsensitiveMap.create(row, false);
                    }

                    try {
                        ImportArbor.this.importRow(inContext, row);
                    } catch (ImportException e) {
                        // An ImportException passes through unchanged, so its own row ID and
                        // message survive. Other exceptions take the row ID from the row map and
                        // are given the generic message.
                        throw e;
                    } catch (Exception e) {
                        // Wrap the problem with the ID of the row.
                        String rowID = MapImporter.KEY_ROW_ID.get(row);
                        throw new ImportException(rowID, ImportArbor.this.genericErrorMessage,
                                ImportArbor.this.genericErrorMessage, e, null);
                    }
                }
            };

        // All these processors share this instance's fields, and this list fixes the order in
        // which they are registered with the importer. A subclass that overrides this method must
        // register them itself to keep transactions, logs and row counting working.
        importer.addProcessor(initializeHtmlPageTitle, managePerformanceTimer, manageTransaction, manageLogs,
                initializeFile, initializeDecimalLimitParameter, timeImport, prepRowIDForAuditLog, managePostProcessors,
                feedbackForRowCounts, logExceptions);
        return importer;
    }

    /**
     * Create a table listing the key, type and value of each job parameter.
     */
    protected HtmlComponent createParametersComponent() {
        HtmlTable table = new HtmlTable();
        table.addDependency(HtmlTableConstants.SIMPLE_CSS);
        table.setHtmlClass("Simple");
        table.append("Key", "Type", "Value");

        // The parameters are copied into a TreeMap so the table rows are sorted by key. This
        // requires keys that can be compared with one another, such as strings.
        Map params = new TreeMap(getParameters());
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            // A null value shows "unknown" as its type. Otherwise the row shows the value's simple
            // class name and its TextUtils text.
            String[] row = new String[] {String.valueOf(key), value == null ? "unknown" : value.getClass().getSimpleName(), TextUtils.toString(value)};
            table.append(row);
        }

        return table;
    }

    /**
     * Describe the job and the given file (format, sheets, rows and columns) in the job setup section.
     *
     * @param file File
     * @throws Exception
     */
    protected void describeFile(File file) throws Exception {
        // The job name, the job ID, and the file name with its size are noted before the file is
        // read.
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "Job Name: " + getJob().getTool().getName());
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "Job ID: " + getJob().getTool().getId());
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "File: " + file.getName() + " ("
                + TextUtils.formatFileSize(file.length()) + ")");

        // Times the file scan. The elapsed time is set on the info item only if describing the
        // sheets succeeds.
        long time = System.currentTimeMillis();
        // Opens a separate MapImporter from the same factory and reads every row once before the
        // real import. The importer is closed through try-with-resources.
        try (MapImporter importer = importerFactory.createMapImporter()) {
            results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "Format: " + importer.getFormatDescription());

            Map<String, String> rowData = new LinkedHashMap<String, String>();
            class SheetDescription {
                Collection<String> columns = new LinkedHashSet<String>();
                String myLastRowID;
                int rowCount = 0;

                @Override
                public String toString() {
                    // The reserved row ID key is removed so it isn't listed as a column.
                    columns.remove("MapImporter#rowID");
                    // The expected row count is read from the last row ID: the sheet name is
                    // removed, everything from the first '.' is dropped, and the rest is parsed as
                    // an int. For example, if "120.0" is left, the expected count is 120, and 118
                    // rows read gives "118 (originally 120) rows".
                    String s = MapImporter.removeSheetName(myLastRowID);
                    int dotIndex = s.indexOf('.');
                    if (dotIndex != -1) {
                        s = s.substring(0, dotIndex);
                    }
                    StringBuffer dimensions = new StringBuffer();
                    int expectedRowCount = Integer.parseInt(s);
                    if (expectedRowCount == rowCount) {
                        dimensions.append(numberFormat.format(rowCount) + " rows");
                    } else {
                        dimensions.append(numberFormat.format(rowCount) + " (originally "
                                + numberFormat.format(expectedRowCount) + ") rows");
                    }

                    // Column names are HTML-encoded and italicised, and the list ends with ", and
                    // ". Three columns give "A", "B", and "C"; two give "A", and "B".
                    StringBuffer columnDescription = new StringBuffer();
                    Iterator<String> iter = columns.iterator();
                    while (iter.hasNext()) {
                        String column = iter.next();
                        if (columnDescription.length() > 0) {
                            if (iter.hasNext()) {
                                columnDescription.append(", ");
                            } else {
                                columnDescription.append(", and ");
                            }
                        }

                        columnDescription.append("\"<em>" + HtmlEncoder.encode(column) + "</em>\"");
                    }

                    dimensions.append(" by " + numberFormat.format(columns.size()) + " columns (" + columnDescription.toString() + ")");
                    return dimensions.toString();
                }
            }

            // Sheets keep the order in which they were first seen, and rows without a sheet name
            // fall under "Default".
            Map<String, SheetDescription> sheetToColumnName = new LinkedHashMap<String, SheetDescription>();
            while (importer.nextMap(rowData)) {
                String rowID = MapImporter.KEY_ROW_ID.get(rowData);
                String sheetName = MapImporter.getSheetName(rowID);
                if (sheetName == null) {
                    sheetName = "Default";
                }

                SheetDescription description = sheetToColumnName.get(sheetName);
                if (description == null) {
                    description = new SheetDescription();
                    sheetToColumnName.put(sheetName, description);
                }
                description.rowCount++;
                // Each sheet's column set is the union across its rows, so a column present in any
                // row of the sheet is listed.
                description.columns.addAll(rowData.keySet());
                description.myLastRowID = rowID;

                // Checks for thread interruption between rows, since the whole file is scanned
                // here.
                ThreadUtils.checkInterrupt();
                // A fresh map is used for each row, so keys from the previous row don't carry into
                // this row's column set.
                rowData = new LinkedHashMap<String, String>();
            }

            StringBuffer sheetDescription = new StringBuffer();
            try {
                String[] sheets = sheetToColumnName.keySet().toArray(new String[sheetToColumnName.size()]);
                // With several sheets, each name becomes an overlay link that shows its
                // description. Three sheets give "Sheets: A, B, and C", and two give "Sheets: A,
                // and B".
                if (sheets.length > 1) {
                    sheetDescription.append("Sheets: ");
                    SheetDescription sheetEntry;
                    for (int index = 0; index < sheets.length; index++) {
                        sheetEntry = sheetToColumnName.get(sheets[index]);
                        if (index == sheets.length - 1) {
                            sheetDescription.append("and ");
                        }
                        sheetDescription.append("<em>"
                                + overlayManager.createOverlayLink(HtmlEncoder.encode(sheets[index]),
                                        sheetEntry.toString())
                                + "</em>");

                        if (index != sheets.length - 1) {
                            sheetDescription.append(", ");
                        }

                    }
                } else if (sheets.length == 1) {
                    // A single sheet is described inline, without its name.
                    SheetDescription onlySheet = sheetToColumnName.values().iterator().next();
                    results.getInfoItem().addNote(Checklist.NoteType.PLAIN, onlySheet.toString());
                } else if (sheets.length == 0) {
                    // A file with no rows at all gets a warning note instead.
                    results.getInfoItem().addNote(Checklist.NoteType.WARNING, "This file does not appear to contain any data.");
                }

                if (sheetDescription.length() > 0) {
                    results.getInfoItem().addNote(Checklist.NoteType.PLAIN, sheetDescription.toString());
                }

                results.getInfoItem().setTime(System.currentTimeMillis() - time);
            } catch (RuntimeException sheetFailure) {
                // Failures while describing sheets, such as a last row ID whose number part
                // doesn't parse, are recorded on the info item, and describeFile still returns
                // normally.
                results.addThrowable(results.getInfoItem(), sheetFailure);
            }
        }
    }

    /**
     * Email the results to the recipients named in the parameters, if any, and note the outcome in
     * the checklist.
     */
    protected void emailResults() {
        long time = System.currentTimeMillis();

        // A one-element array lets the anonymous helper assign the summary item, because it can
        // capture only effectively final locals.
        final Checklist.SummaryItem[] emailResults = {null};
        final Map parameters = getParameters();
        try {
            // A missing recipients parameter gives an empty string, which leads to the early
            // return below.
            String recipients = PARAMETER_EMAIL_RECIPIENTS.get(getParameters(), "");
            EmailReportHelper helper = new EmailReportHelper(recipients, "results.html", true,
                    getJob().getTool().getName() + " Results") {
                    @Override
                    protected void getBodyProperties(ToolJob job, LinkedHashMap<String, String> properties) {
                        // Adds the source file name to the email's body properties before the
                        // inherited ones.
                        properties.put("File", PARAMETER_FILE.get(parameters).getName());
                        super.getBodyProperties(job, properties);
                    }

                    @Override
                    protected String getMessageBody(ToolJob job, Organization organization, User user) {
                        // Renders only the overlays and the checklist into an in-memory page,
                        // decodes it as UTF-8, and strips hyperlinks for the email body. On any
                        // failure the error is logged and its text becomes the body.
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            try (HtmlPage page = new HtmlPage(out, "Email Summary")) {
                                page.add(overlayManager);
                                page.add(results.getChecklist());
                            }

                            String body = new String(out.toByteArray(), "UTF-8");
                            body = removeHyperlinks(body);
                            return body;
                        } catch (Throwable t) {
                            String str = LoggerUtils.convertThrowableToString(t);
                            log(Level.SEVERE, str);
                            return "An error occurred while describing this import.\n\n" + str;
                        }
                    }

                    @Override
                    protected void write(OutputStream out) throws IOException {
                        try {
                            writeHtml(out, htmlPageTitle);
                        } finally {
                            // The Email Results item is created in finally, so it exists even if
                            // writing the attachment fails. It is added after the attachment's
                            // checklist has been written, so it appears in the main results page
                            // but not in the attachment.
                            emailResults[0] = results.getChecklist().getChecklist().addSummaryItem(
                                    Checklist.Common.AUDIT_RECORDS.getPriority() + 5, "mail");
                            emailResults[0].setTitle("Email Results");
                            emailResults[0].setDefaultImage(HtmlImage.MAIL_SENT_48);
                            emailResults[0].setErrorImage(HtmlImage.MAIL_ERROR_48);
                        }
                    }
                };

            // With no valid and no malformed addresses, nothing is sent and no summary item is
            // created.
            if (helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0) {
                return;
            }

            String error = helper.run(getJob(), getOrganization(), ownerOid, ownerType, getUser());
            // These notes go on the item created in write, so they rely on helper.run having
            // called write.
            for (String badRecipient : helper.getMalformedRecipients()) {
                emailResults[0].addNote(Checklist.NoteType.ERROR,
                        "I couldn't make sense of the email address \"" + badRecipient + "\".");
            }

            if (error == null) {
                for (String recipient : helper.getRecipients()) {
                    emailResults[0].addNote(Checklist.NoteType.PLAIN, "This report was emailed to: " + recipient);
                }
            } else {
                // The error details are hidden behind an overlay link.
                emailResults[0].addNote(Checklist.NoteType.ERROR, "An error occurred, please "
                        + overlayManager.createOverlayLink("click here", error) + " for details.");
            }
        } finally {
            // The time is recorded only when the summary item exists.
            if (emailResults[0] != null) {
                time = System.currentTimeMillis() - time;
                emailResults[0].setTime(time);
            }
        }
    }

    @Override
    protected void exportResults() throws X2BaseException {
        results.getInfoItem().setTitle("Job Setup");
        results.getImportDataItem().setTitle("Import Table Data");

        // extraHtmlComponents keeps insertion order, so sections added during the import, such as
        // the profiler output, come before the Parameters table.
        extraHtmlComponents.put("Parameters", createParametersComponent());

        updateSummaryItemsForExport();
        // Emailing happens before the page is written, so the Email Results item and its notes
        // appear in the written page.
        emailResults();

        try {
            writeHtml(getResultHandler().getOutputStream(), htmlPageTitle);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures are rethrown wrapped in an X2BaseException.
            throw new X2BaseException(e);
        }
    }

    protected SaveBroker getSaveBroker() {
        // Built once. All three listeners are attached, so every save through this broker is
        // audited, checked for validation errors and catalogued for post processors. This requires
        // results to exist already.
        if (saveBroker == null) {
            saveBroker = new SaveBroker(getBroker());
            saveBroker.addSaveAuditListener(results.getBeanAuditLog());
            saveBroker.addSaveAuditListener(validationErrorsListener);
            saveBroker.addSaveAuditListener(this.catalogAllBeansForPostProcessorListener);
        }

        return saveBroker;
    }

    /**
     * Reads the data from the stream and returns it as a byte array. This method closes the
     * stream.
     *
     * @param in InputStream
     * @return byte[]
     * @throws IOException if an IO error occurs.
     */
    private byte[] getBytes(InputStream in) throws IOException {
        // The given stream is closed together with the buffer in every case. Data is copied in 4
        // KB blocks until read returns -1.
        try (InputStream source = in;
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] block = new byte[4096];
            for (int bytesRead = source.read(block); bytesRead != -1; bytesRead = source.read(block)) {
                out.write(block, 0, bytesRead);
            }

            return out.toByteArray();
        }
    }

    @Override
    public String getCustomFileName() {
        // The results are always written as HTML.
        initializeFileInfo();
        // initializeFileInfo makes this usable even before initialize, and the name stays the same
        // on every call after the first.
        return customFileName;
    }

    public PlainDate getDate(Object value, PlainDateFormat dateFormat) throws ParseException {
        // Null gives null. A Date is converted, and a PlainDate is returned as it is.
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            return new PlainDate((Date) value);
        }

        if (value instanceof PlainDate) {
            return (PlainDate) value;
        }

        String str = value.toString();
        // An all-digit string is read as a spreadsheet serial day number through ExcelDateUtil.
        // Strings with any other character, such as "2.5" or "-1", go to dateFormat and may throw
        // ParseException.
        if (StringUtils.isNumeric(str)) {
            Date date = ExcelDateUtil.getJavaDate(Double.parseDouble(str), false);
            return new PlainDate(date);
        }

        return dateFormat.parse(str);
    }

    /**
     * Returns a file in the given directory that does not exist yet, based on the given name. A
     * counter is inserted before the extension if the name is taken.
     *
     * @param dir Directory in which to look for the file.
     * @param fileName Name of the file.
     * @return File
     */
    protected File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        int ctr = 2;

        // Only the last dot separates the extension, so "a.b.csv" splits into "a.b" and ".csv",
        // and a name without a dot has an empty extension.
        int dotIndex = fileName.lastIndexOf('.');
        String lhs;
        String rhs;
        if (dotIndex == -1) {
            lhs = fileName;
            rhs = "";
        } else {
            lhs = fileName.substring(0, dotIndex);
            rhs = fileName.substring(dotIndex);
        }

        // Tries "name 2.ext", "name 3.ext" and so on until a name is free. For example, if
        // "log.txt" and "log 2.txt" both exist, the result is "log 3.txt".
        while (file.exists()) {
            file = new File(dir, lhs + " " + ctr + rhs);
            ctr++;
        }

        return file;
    }

    /**
     * Import the given file.
     *
     * @param sourceFile The source.
     * @throws Exception
     */
    protected void importData(File sourceFile) throws Exception {
        // A new context and a new factory are made on each call. The factory must be assigned
        // before importFile, because processors such as InitializeFileProcessor read
        // importerFactory.
        context = new OperationContext(getBroker(), getJob(), getParameters());
        importerFactory = createFactory(sourceFile);
        ConfigurableDataImporter importer = createImporter();
        try {
            importer.importFile(importerFactory, context);
        } catch (Throwable t) {
            // Anything that escapes the importer is recorded under Initialization instead of
            // failing the job.
            results.addThrowable(results.getInitializationItem(), t);
        }
    }

    /**
     * Import the given row. Implementations should throw an exception if the row should be counted
     * as a bad row.
     *
     * @param inContext OperationContext
     * @param row java.util.Map
     * @throws Exception
     */
    protected abstract void importRow(OperationContext inContext, Map row) throws Exception;

    @Override
    protected void initialize() throws X2BaseException {
        super.initialize();

        initializeFileInfo();
        // Tabs are used unless the parameter turns them off. results shares overlayManager, so
        // overlay links in notes render on the same page.
        results = new ImportResults(
                PARAMETER_TABS_IN_OUTPUT.get(getParameters(), Boolean.TRUE).booleanValue(),
                overlayManager);
    }

    /**
     * Called in getCustomFileName and initialize, so this method must be tolerant of repeat
     * invocations.
     */
    private void initializeFileInfo() {
        // The null check makes repeat calls keep the first name. The name is "export", then a
        // random number below 1000, then ".html".
        if (customFileName == null) {
            Random random = new Random();
            customFileName = "export" + random.nextInt(1000) + ".html";
            getJob().getInput().setFormat(1);
        }
    }

    protected void log(Level level, String msg) {
        initializeLogger();
        logger.log(level, msg);
    }

    /**
     * @param level Level
     * @param msg String
     * @param throwable Throwable
     */
    protected void log(Level level, String msg, Throwable throwable) {
        initializeLogger();
        logger.log(level, msg, throwable);
    }

    private void initializeLogger() {
        // Replaces any logger that isn't a ToolLogger, including a null one, with a ToolLogger
        // bound to this job.
        if (!(logger instanceof ToolLogger)) {
            logger = new ToolLogger(super.getBroker(), getJob(), true);
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Only a ToolLogger is closed here.
        if (logger instanceof ToolLogger) {
            ((ToolLogger) logger).close();
        }
    }

    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);

        // The owner details are stored for emailResults, and the temp folder for subclasses.
        ownerOid = userData.getCurrentOwnerOid();
        ownerType = userData.getCurrentOwnerType();
        userTempFolder = userData.getUserTempFolder();
    }

    protected void updateHeader(boolean saveChanges, int modifiedBeanCount) {
        results.getHeader().setTitle("Import Results");

        // Whether changes were saved takes precedence over the count. Not saved gives the "did not
        // save" text, saved with a count of zero gives "nothing to save", and anything else gives
        // "saved".
        if (!saveChanges) {
            results.getHeader().setDescription("I did <i>not</i> save these changes to the database.");
        } else if (modifiedBeanCount == 0) {
            results.getHeader().setDescription("I didn't have any changes to save during this import.");
        } else {
            results.getHeader().setDescription("I saved these changes to the database.");
        }
    }

    /**
     * Set the images and titles of the summary items and describe the records that were added,
     * changed and deleted.
     */
    protected void updateSummaryItemsForExport() {
        results.getRecordsAuditItem().setImage(HtmlImage.DATABASE_WRITE_48);
        results.getInfoItem().setImage(HtmlImage.CONFIGURE_48);
        results.getImportDataItem().setImage(HtmlImage.SPREADSHEET_48);

        OidCluster newBeans = results.getBeanAuditLog().getNewBeanOids();
        OidCluster modifiedBeans = results.getBeanAuditLog().getModifiedBeanOids();
        OidCluster deletedBeans = results.getBeanAuditLog().getDeletedBeanOids();

        Checklist.SummaryItem auditItem = results.getRecordsAuditItem();
        auditItem.setTitle("Database Changes");

        results.getInitializationItem().setTitle("Initialization");

        // Each of the added, changed and deleted groups gets one note. An empty group gets a fixed
        // sentence; otherwise the note is an overlay link listing the OIDs, worded for one or
        // many. For example, 3 new beans give "3 new records were added."
        if (newBeans.size() == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No new records were added to the database.");
        } else {
            String html;
            if (newBeans.size() == 1) {
                html = overlayManager.createOverlayLink("1 new record", newBeans.toString()) + " was added.";
            } else {
                html = overlayManager.createOverlayLink(numberFormat.format(newBeans.size()) + " new records",
                        newBeans.toString()) + " were added.";
            }

            // The pointer to the detail section is added only when the audit log has detail
            // summaries. With tabs it names the section; otherwise it links to the matching
            // page-section anchor.
            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the section title &quot;" + results.getBeanAuditLog().getNewBeanHeader().getTitle()
                            + "&quot; for details.";
                } else {
                    html += " See the section title <a href=\"#" + "newRecordsPageSection"
                            + "\">&quot;" + results.getBeanAuditLog().getNewBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }
            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        if (modifiedBeans.size() == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No existing records were changed.");
        } else {
            String html;
            if (modifiedBeans.size() == 1) {
                html = overlayManager.createOverlayLink("1 existing record", modifiedBeans.toString()) + " was changed.";
            } else {
                html = overlayManager.createOverlayLink(numberFormat.format(modifiedBeans.size()) + " existing records",
                        modifiedBeans.toString()) + " were changed.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the section title &quot;"
                            + results.getBeanAuditLog().getModifiedBeanHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section title <a href=\"#" + "modifiedRecordsPageSection"
                            + "\">&quot;" + results.getBeanAuditLog().getModifiedBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }
            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        if (deletedBeans.size() == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No existing records were deleted.");
        } else {
            String html;
            if (deletedBeans.size() == 1) {
                html = overlayManager.createOverlayLink("1 existing record", deletedBeans.toString()) + " was deleted.";
            } else {
                html = overlayManager.createOverlayLink(numberFormat.format(deletedBeans.size()) + " existing records",
                        deletedBeans.toString()) + " were deleted.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the section title &quot;"
                            + results.getBeanAuditLog().getDeletedBeanHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section title <a href=\"#" + "deletedRecordsPageSection"
                            + "\">&quot;" + results.getBeanAuditLog().getDeletedBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }
            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        // Non-empty OID groups are also written to the application log.
        if (newBeans.size() > 0) {
            AppGlobals.getLog().log(Level.INFO,
                    "These oids were added as part of this job: " + newBeans.toString());
        }
        if (modifiedBeans.size() > 0) {
            AppGlobals.getLog().log(Level.INFO,
                    "These oids were modified as part of this job: " + modifiedBeans.toString());
        }
        if (deletedBeans.size() > 0) {
            AppGlobals.getLog().log(Level.INFO,
                    "These oids were deleted as part of this job: " + deletedBeans.toString());
        }
    }

    /**
     * Print the HTML
     *
     * @param out OutputStream
     * @param pageTitle String
     * @throws IOException
     */
    protected void writeHtml(OutputStream out, String pageTitle) throws IOException {
        try (HtmlPage page = new HtmlPage(out, pageTitle)) {
            // The overlays, the tooltip script and the bundled ImportArbor.css and ImportArbor.js
            // resources are added before any content.
            page.add(overlayManager);

            page.add(HtmlPage.TOOLTIP_JS);

            for (KeyValuePair<Class, String> resource : new KeyValuePair[] {
                    new KeyValuePair(ImportArbor.class, "ImportArbor.css"),
                    new KeyValuePair(ImportArbor.class, "ImportArbor.js")
            }) {
                // Each resource is read in full from the classpath, relative to this class, and
                // embedded in the page as a dependency.
                byte[] bytes = getBytes(resource.getKey().getResourceAsStream(resource.getValue()));
                page.add(new DependencyResource(new ByteDataSource(resource.getValue(), bytes)));
            }

            page.add(results.getHeader());
            page.add(results.getChecklist());

            ImportResults.ImportExceptionLog log = results.getImportExceptionLog();
            // The exception log returns a component only when it has something to show; null means
            // no section is added.
            HtmlComponent logComponent = log.getHtmlComponent(importerFactory, overlayManager);
            if (logComponent != null) {
                results.getSections().addComponent(log.getTitle(), logComponent);
            }

            // The sections for added, updated and deleted records are each optional and are added
            // only when non-null.
            HtmlComponent newRecords = results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.ADDED);
            HtmlComponent modifiedRecords = results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.UPDATED);
            HtmlComponent deletedRecords = results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.DELETED);

            if (newRecords != null) {
                results.getSections().addComponent(results.getBeanAuditLog().getNewBeanHeader().getTitle(),
                        newRecords);
            }

            if (modifiedRecords != null) {
                results.getSections().addComponent(results.getBeanAuditLog().getModifiedBeanHeader().getTitle(),
                        modifiedRecords);
            }

            if (deletedRecords != null) {
                results.getSections().addComponent(results.getBeanAuditLog().getDeletedBeanHeader().getTitle(),
                        deletedRecords);
            }

            page.add(new HtmlGenericBlock("<p><br>"));

            page.add(results.getSections());

            // Add the extra sections.
            for (Map.Entry<String, HtmlComponent> entry : extraHtmlComponents.entrySet()) {
                // Extra sections are added in insertion order, so the profiler output comes before
                // the Parameters table.
                results.getSections().addComponent(entry.getKey(), entry.getValue());
            }

            // The column-hiding script call is emitted only when the errors table has entries.
            if (!results.getImportExceptionLog().isEmpty()) {
                page.add(new HtmlGenericBlock("<script> hideUnusedColumns(); </script>"));
            }
        }
    }
}
