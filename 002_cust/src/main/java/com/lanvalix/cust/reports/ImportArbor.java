/*
 * Runs a row-by-row import of a tabular source file inside a reporting job and builds an HTML
 * results page for it. importData creates an OperationContext and a MapImporterFactory, and
 * createImporter wraps the subclass's abstract importRow in a ConfigurableDataImporter with a set
 * of processors. These processors begin, commit or roll back a transaction, switch record auditing
 * on and off, track the current row ID, count good, error and warning rows, log exceptions, time
 * the run and hand the beans saved during the import to post-processors. Saves made through
 * getSaveBroker reach three listeners, which share the audit log's current row ID. Afterwards
 * exportResults fills the summary checklist, optionally emails the page and writes it to the
 * result handler; results must be created by initialize before any processor or the save broker is
 * used.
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
 * Base class for Arbor imports. Subclasses implement <code>importRow</code> to process each row of the source file;
 * this class manages the transaction, the record auditing, the optional email and the HTML results page.
 */
public abstract class ImportArbor extends ImportJavaSource implements ArborParameterConstants {
    /**
     * Maintains a list of the beans saved without validation errors, grouped by row ID.
     */
    private class CatalogBeansSaveListener extends BrokerSaveListener {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * The beans saved during this job, keyed by the row ID that was current when they were saved. This map is
         * handed to the post-processors when the import completes.
         */
        protected Map<String, List<X2BaseBean>> allBeans = new LinkedHashMap<String, List<X2BaseBean>>();

        /**
         * Ignore deleted beans, we are not tracking them
         *
         * @param bean X2BaseBean
         */
        @Override
        public void deletedBean(X2BaseBean bean) {
            // do nothing
        }

        /**
         * Add the given bean to the list of saved beans
         *
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param errors List<ValidationError>
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBean(X2BaseBean bean,
                              DataDictionary dictionary,
                              List<ValidationError> errors,
                              Map<String, Object> dirtyMembers,
                              boolean newBean) {
            // Nothing needs the catalog when there are no post-processors.
            if (ImportArbor.this.postProcessors.size() == 0) {
                // Returning before cataloguing keeps allBeans empty when there is no
                // post-processor to read it, so post-processors have to be in postProcessors
                // before the first save or the earlier saves are never catalogued.
                return;
            }
            // Only saves that reported no validation errors are catalogued; saves with errors are
            // reported by ValidationErrorSaveListener instead.
            if (errors == null || errors.size() == 0) {
                // The row ID comes from the bean audit log, which PrepRowIDProcessor sets before
                // each row and clears after it, so beans saved outside any row are grouped under
                // the empty-string key.
                String rowID = ImportArbor.this.results.getBeanAuditLog().getCurrentRowID();
                if (rowID == null) {
                    rowID = "";
                }
                // Lists are created lazily per row ID, and the LinkedHashMap keeps row IDs in the
                // order they first saved something, which is the order post-processors see them
                // in.
                List<X2BaseBean> beans = this.allBeans.get(rowID);
                if (beans == null) {
                    beans = new ArrayList<X2BaseBean>();
                    this.allBeans.put(rowID, beans);
                }
                // The contains check relies on bean equality, so a bean saved twice within one
                // row, for example inserted and then updated, appears once; the same bean saved
                // during two different rows appears under both keys.
                if (!beans.contains(bean)) {
                    beans.add(bean);
                }
            }
        }

        /**
         * For a forced save, we send it through the normal save logic.
         *
         * @param bean X2BaseBean
         * @param bypassEvents boolean
         * @param bypassLastModifiedTime boolean
         * @param dictionary DataDictionary
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBeanForced(X2BaseBean bean,
                                    boolean bypassEvents,
                                    boolean bypassLastModifiedTime,
                                    DataDictionary dictionary,
                                    Map<String, Object> dirtyMembers,
                                    boolean newBean) {
            // Forced saves carry no validation errors, so they are treated as error-free saves and
            // catalogued under the current row ID like any other.
            this.savedBean(bean, null, null, null, false);
        }
    }

    /**
     * Counts the good, error and warning rows and summarizes them when the import completes.
     */
    protected class FeedbackForRowCount extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * errorCtr and warningCtr hold the results' totals as snapshotted by preProcessRow; the
         * three row counters are raised by postProcessRow and summarized in postProcessImport.
         */
        int errorCtr = 0;
        int errorRowCtr = 0;
        int goodRowCtr = 0;
        int warningCtr = 0;
        int warningOnlyRowCtr = 0;

        /**
         * Post process import.
         *
         * @param inContext OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Singular and plural notes differ only in wording; counts above one are formatted
            // with numberFormat, so 1250 good rows reads "1,250 rows were imported..." in a locale
            // that groups thousands with commas.
            if (this.goodRowCtr == 1) {
                ImportArbor.this.results.getImportDataItem().addNote(
                        Checklist.NoteType.PLAIN,
                        "1 row was imported without any warnings or errors.");
            } else if (this.goodRowCtr > 1) {
                ImportArbor.this.results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                        new StringBuilder().append(ImportArbor.this.numberFormat.format(this.goodRowCtr)).append(
                                " rows were imported without any warnings or errors.").toString());
            }

            // Error rows and warning-only rows never overlap, because postProcessRow counts a row
            // that added any error as an error row even if it also added warnings.
            if (this.errorRowCtr > 0) {
                int totalBadRows = this.errorRowCtr + this.warningOnlyRowCtr;
                // With errors but no warning-only rows the note speaks only of errors;
                // totalBadRows then equals errorRowCtr, which is above zero, so the two branches
                // cover every count.
                if (this.warningOnlyRowCtr == 0) {
                    if (totalBadRows == 1) {
                        ImportArbor.this.results.getImportDataItem().addNote(
                                Checklist.NoteType.PLAIN,
                                "1 row was imported with an error.");
                    } else if (totalBadRows > 1) {
                        ImportArbor.this.results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                                new StringBuilder().append(ImportArbor.this.numberFormat.format(totalBadRows)).append(
                                        " rows were imported with an error.").toString());
                    }
                } else {
                    // Mixed case: for example 2 error rows and 3 warning-only rows give "5 rows
                    // triggered errors or warnings.", always plural since the total is at least 2.
                    ImportArbor.this.results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            new StringBuilder().append(ImportArbor.this.numberFormat.format(totalBadRows)).append(
                                    " rows triggered errors or warnings.").toString());
                }
            } else if (this.warningOnlyRowCtr > 0) {
                // Reached only when no row added an error but at least one added a warning.
                if (this.warningOnlyRowCtr == 1) {
                    ImportArbor.this.results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            "1 row triggered a warning.");
                } else if (this.warningOnlyRowCtr > 1) {
                    ImportArbor.this.results.getImportDataItem().addNote(Checklist.NoteType.PLAIN,
                            new StringBuilder().append(
                                    ImportArbor.this.numberFormat.format(this.warningOnlyRowCtr)).append(
                                            " rows triggered a warning.").toString());
                }
            }

            // The pointer to the errors-and-warnings section is added only when some row had a
            // problem and that log has a title and a positive capacity.
            if (this.errorRowCtr + this.warningOnlyRowCtr > 0
                    && ImportArbor.this.results.getImportExceptionLog().getTitle() != null
                    && ImportArbor.this.results.getImportExceptionLog().getCapacity() > 0) {
                // Tabbed output names the section in quotes; otherwise the note links to the
                // resultsErrorsAndWarnings anchor on the same page.
                if (ImportArbor.this.results.isUsingTabs()) {
                    ImportArbor.this.results.getImportDataItem().addNote(
                            Checklist.NoteType.PLAIN,
                            new StringBuilder().append("See the section titled \"").append(
                                    ImportArbor.this.results.getImportExceptionLog().getTitle()).append(
                                            "\" for more details.").toString());
                } else {
                    ImportArbor.this.results.getImportDataItem().addNote(
                            Checklist.NoteType.PLAIN,
                            new StringBuilder().append("See the section titled <a href=#resultsErrorsAndWarnings>\"")
                                    .append(
                                            ImportArbor.this.results.getImportExceptionLog().getTitle())
                                    .append("\"</a> for more details.").toString());
                }
            }
            // The incoming problem is returned unchanged, so this processor only adds notes and
            // does not alter the outcome of the import.
            return problem;
        }

        /**
         * Post process row.
         *
         * @param inContext OperationContext
         * @param row Map<String,Object>
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext,
                                        Map<String, Object> row,
                                        Throwable problem)
                throws Exception {
            // The comparison is valid because preProcessRow read the same two counters with the
            // same false argument just before the row ran.
            int newErrorCount = ImportArbor.this.results.getErrorCount(false);
            int newWarningCount = ImportArbor.this.results.getWarningCount(false);
            // No change in either total marks a good row, any new error marks an error row, and
            // otherwise the row added warnings only; for example errors 3 and warnings 1 before
            // the row, errors 3 and warnings 2 after it, raises warningOnlyRowCtr.
            if (newErrorCount == this.errorCtr && newWarningCount == this.warningCtr) {
                this.goodRowCtr++;
            } else if (newErrorCount != this.errorCtr) {
                this.errorRowCtr++;
            } else {
                this.warningOnlyRowCtr++;
            }
            return problem;
        }

        /**
         * Pre-process row.
         *
         * @param inContext OperationContext
         * @param row Map<String,Object>
         * @throws Exception exception
         */
        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // Snapshot taken before each row so postProcessRow can tell what this row alone added
            // to the totals.
            this.errorCtr = ImportArbor.this.results.getErrorCount(false);
            this.warningCtr = ImportArbor.this.results.getWarningCount(false);
        }
    }

    /**
     * Initialize the decimal-limiting parameter.
     */
    protected class InitializeDecimalLimitParameterProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Adds a filter limiting the length of numbers when the maximum decimal length parameter is set.
         *
         * @param inContext OperationContext
         */
        @Override
        public void preProcessImport(OperationContext inContext) {
            try {
                // A NumberFormatException raised while reading the parameter is caught below
                // instead of stopping the import.
                Integer maxNumberLength = ArborParameterConstants.PARAMETER_MAX_DECIMAL_LENGTH.get(inContext
                        .getParameters());
                // When the parameter is absent no filter is added and this processor places no
                // limit on number length.
                if (maxNumberLength != null) {
                    // The filter is added to the shared factory, so it applies to importers the
                    // factory creates afterwards, and it is given the same results object the rest
                    // of the page uses.
                    ImportArbor.this.importerFactory
                            .addFilter(new ImposeMaxNumberLengthFilter(maxNumberLength.intValue(),
                                    ImportArbor.this.results));
                }
            } catch (NumberFormatException e) {
                // A bad value is recorded under the initialization item with the original
                // exception as cause, and the import carries on.
                ImportArbor.this.results.addThrowable(ImportArbor.this.results.getInitializationItem(),
                        new RuntimeException("The maxNumberLength attribute was not recognized.", e));
            }
        }
    }

    /**
     * Describes the selected source file in the results.
     */
    protected class InitializeFileProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Adds a description of the source file to the info item; any problem is recorded there too.
         *
         * @param inContext OperationContext
         * @throws Exception exception
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // The file is taken from the job parameters; describeFile then reads it through
            // importerFactory, which importData sets before the import starts.
            File sourceFile = ArborParameterConstants.PARAMETER_FILE.get(inContext.getParameters());
            try {
                // Any Throwable from describing the file is recorded on the info item rather than
                // thrown, so a failed description does not abort the import.
                describeFile(sourceFile);
            } catch (Throwable t) {
                ImportArbor.this.results.addThrowable(ImportArbor.this.results.getInfoItem(), t);
            }
        }
    }

    /**
     * Initialize the page title.
     */
    protected class InitializeHtmlProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Appends the source file name to the HTML page title.
         *
         * @param inContext OperationContext
         * @throws Exception exception
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // Each call appends to the current title; with the default title and a file named
            // data.csv it becomes "Import Results (data.csv)".
            File file = ArborParameterConstants.PARAMETER_FILE.get(inContext.getParameters());
            ImportArbor.this.htmlPageTitle = new StringBuilder().append(ImportArbor.this.htmlPageTitle).append(
                    " (").append(file.getName()).append(")").toString();
        }
    }

    /**
     * Records the exceptions that occur while importing rows.
     */
    protected class LogExceptionsProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Implements post-processing logic to capture exceptions and store them in the audit results.
         *
         * @param inContext OperationContext
         * @param row Map<String,Object>
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext,
                                        Map<String, Object> row,
                                        Throwable problem)
                throws Exception {
            // A cancellation adds a note and is returned as it is, so it keeps propagating.
            if (problem instanceof CancellationException) {
                ImportArbor.this.results.getImportDataItem().addNote(
                        Checklist.NoteType.PLAIN,
                        "This task was cancelled, so this import is probably incomplete.");
                return problem;
            } else if (problem instanceof ImportException) {
                // This already carries the row ID, so record it as it is.
                ImportArbor.this.results.addThrowable(ImportArbor.this.results.getImportDataItem(),
                        problem);
                // After recording, null is returned so no problem is handed back for this row.
                return null;
            } else if (problem != null) {
                // Wrap anything else with the current row ID; errors are still passed on.
                ImportException importException =
                        new ImportException(ImportArbor.this.lastRowID, ImportArbor.this.genericErrorMessage,
                                problem, null);
                // lastRowID is the value PrepRowIDProcessor stored before this row; the original
                // problem becomes the cause and genericErrorMessage the message.
                ImportArbor.this.results.addThrowable(
                        ImportArbor.this.results.getImportDataItem(), importException);
                if (problem instanceof Error) {
                    return problem;
                }
                return null;
            }
            // A row without a problem also returns null.
            return null;
        }
    }

    /**
     * Maintain the init and shutdown logic for the import process and auditing logs.
     */
    protected class ManageLogsProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Turn off record-auditing logic when the job completes.
         *
         * @param inContext OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Switching auditing off here stops ValidationErrorSaveListener, which checks
            // isActive, from reporting any save made after this point.
            ImportArbor.this.results.getBeanAuditLog().setActive(false);
            return problem;
        }

        /**
         * Sets the capacities of the errors-and-warnings log and the record-auditing log, then turns on record
         * auditing.
         *
         * @param inContext OperationContext
         * @throws Exception exception
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // defaultTableCapacity, 500 unless changed, is the fallback for both limits when their
            // parameters are absent.
            Integer max = ImportArbor.this.defaultTableCapacity;
            try {
                // Reading and applying the limit share one try, so a value that cannot be read
                // leaves the log's capacity unchanged and is recorded under initialization.
                int limit =
                        ArborParameterConstants.PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT.get(inContext
                                .getParameters(), max).intValue();
                ImportArbor.this.results.getImportExceptionLog().setCapacity(limit);
            } catch (Exception e) {
                ImportArbor.this.results.addThrowable(ImportArbor.this.results.getInitializationItem(),
                        new RuntimeException("An error occurred parsing the limit to the size of the "
                                + "\"Errors and Warnings\" table.", e));
            }
            // The record-auditing limit is handled in its own try, so a failure on the first limit
            // does not stop this one from being applied.
            try {
                int limit = ArborParameterConstants.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(inContext.getParameters(),
                        max).intValue();
                ImportArbor.this.results.getBeanAuditLog().setCapacity(limit);
            } catch (Exception e) {
                ImportArbor.this.results.addThrowable(ImportArbor.this.results.getInitializationItem(),
                        new RuntimeException("An error occurred parsing the limit to the size of record "
                                + "auditing tables.", e));
            }
            // Auditing is switched on only after both capacities are set; postProcessImport
            // switches it off again.
            ImportArbor.this.results.getBeanAuditLog().setActive(true);
        }
    }

    /**
     * Runs the post-processors over the beans saved during the import.
     */
    protected class ManagePostProcessorProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * This is the same map instance the catalogue listener fills, passed in by the field
         * initializer, so beans saved later are visible here without copying.
         */
        protected Map<String, List<X2BaseBean>> allBeans;

        /**
         * Instantiates a new group post processor.
         *
         * @param allBeans the saved beans, keyed by row ID
         */
        public ManagePostProcessorProcessor(Map<String, List<X2BaseBean>> allBeans) {
            this.allBeans = allBeans;
        }

        /**
         * Runs each post-processor once the import completes.
         *
         * @param context OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext context, Throwable problem) throws Exception {
            // Each post-processor gets the whole row-keyed catalogue, the context, the results and
            // the factory, in list order; an exception from one stops the loop and leaves this
            // method.
            for (PostProcessor postProcessor : ImportArbor.this.postProcessors) {
                postProcessor.run(this.allBeans, context, ImportArbor.this.results,
                        ImportArbor.this.importerFactory);
            }
            // The incoming problem is passed through unchanged.
            return problem;
        }
    }

    /**
     * Manage the optional profiler and add its results to the page.
     */
    protected class ManagerPerformanceTimerProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Stays null unless the timer parameter was true, and postProcessImport relies on that
         * null to skip all profiler output.
         */
        PerformanceTimer timer = null;

        /**
         * Stops the timer and adds the profiler results to the checklist and the page.
         *
         * @param inContext OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            if (this.timer != null) {
                // The observer thread is fetched before the timer is stopped so it can be joined
                // afterwards; the join waits for it to end before the performance data is read
                // below.
                Thread observer = this.timer.getObserverThread();
                this.timer.stop();
                if (observer != null) {
                    observer.join();
                }

                // The profiler item's priority is the audit-records priority plus 30, which places
                // it relative to the other checklist items; the email item uses plus 5.
                Checklist.SummaryItem resultsItem =
                        ImportArbor.this.results.getChecklist().getChecklist()
                                .addSummaryItem(Checklist.Common.AUDIT_RECORDS.getPriority() + 30, "profiler");
                resultsItem.setDefaultImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setErrorImage(HtmlImage.PROFILER_RESULTS_48);

                resultsItem.setTitle("Profiler Results");
                // Tabbed output names the section; otherwise the note links to the profilerResults
                // anchor written in the block below.
                if (ImportArbor.this.results.isUsingTabs()) {
                    resultsItem
                            .addNote(Checklist.NoteType.PLAIN,
                                    "See the section titled \"Profiler Results\" for a detailed technical overview of how time was spent.");
                } else {
                    resultsItem
                            .addNote(
                                    Checklist.NoteType.PLAIN,
                                    "See the section titled \"<a href=\"#profilerResults\">Profiler Results</a>\" for a detailed technical overview of how time was spent.");
                }
                // Report the data gathered for the current thread.
                StringWriter writer = new StringWriter();
                ((PerformanceTimer.PerformanceData) this.timer.getPerformanceData().get(Thread.currentThread()))
                        .write(writer);
                // The report text is HTML-encoded inside a pre block, preceded by the empty div
                // that carries the profilerResults id the note links to.
                String block = new StringBuilder()
                        .append("<div id=\"profilerResults\"></div><pre>").append(
                                HtmlEncoder.encode(writer.toString()))
                        .append("</pre><p>").toString();
                // extraHtmlComponents is a LinkedHashMap, so this section keeps its place ahead of
                // the Parameters table that exportResults adds later.
                ImportArbor.this.extraHtmlComponents.put("Profiler Results", new HtmlGenericBlock(block));
            }
            return problem;
        }

        /**
         * Starts the timer if the timer parameter is set.
         *
         * @param inContext OperationContext
         */
        @Override
        public void preProcessImport(OperationContext inContext) {
            // The parameter defaults to false, so profiling happens only when it is set.
            boolean useTimer = ArborParameterConstants.PARAMETER_USE_TIMER.get(
                    inContext.getParameters(), Boolean.FALSE).booleanValue();
            if (useTimer) {
                this.timer = new PerformanceTimer(25L, false, ImportArbor.this.logger);
                this.timer.start(true);
            }
        }
    }

    /**
     * Processor used to manage how we save the data (or not).
     */
    protected class ManageTransactionProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Set by preProcessImport from the save behavior and read by postProcessImport: whether
         * errors force a rollback, whether a transaction was begun, and whether to roll back.
         */
        boolean abortForErrors;
        boolean requireTransaction;
        boolean rollback;

        /**
         * Commits or rolls back the transaction and updates the results header.
         *
         * @param inContext OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Only a transaction begun in preProcessImport is committed or rolled back here.
            if (this.requireTransaction) {
                if (this.abortForErrors) {
                    // The overall error count, read with true unlike the per-row counts, decides
                    // the rollback together with any thrown problem; under SAVE_ZERO_ERRORS a
                    // single recorded error rolls back every row.
                    if (problem != null || ImportArbor.this.results.getErrorCount(true) > 0) {
                        this.rollback = true;
                    }
                }

                // Only the commit or rollback itself is timed, and the time is shown on the
                // records-audit item only when it exceeds 50 ms.
                long time = System.currentTimeMillis();
                if (this.rollback) {
                    ImportArbor.this.getBroker().rollbackTransaction();
                    ImportArbor.this.savedChanges = false;
                } else {
                    ImportArbor.this.getBroker().commitTransaction();
                    ImportArbor.this.savedChanges = true;
                }
                time = System.currentTimeMillis() - time;
                if (time > 50L) {
                    ImportArbor.this.results.getRecordsAuditItem().setTime(time);
                }
            } else {
                // With no transaction there is nothing to commit or roll back here, so
                // savedChanges is set true whatever the error count.
                ImportArbor.this.savedChanges = true;
            }
            ImportArbor.this.updateHeader(ImportArbor.this.savedChanges,
                    ImportArbor.this.results.getBeanAuditLog().getAllOidCount());
            return problem;
        }

        /**
         * Reads the save behavior and begins a transaction when one is needed.
         *
         * @param inContext OperationContext
         * @throws Exception exception
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // SAVE_ALWAYS runs without a transaction, SAVE_NEVER opens one and always rolls it
            // back, and SAVE_ZERO_ERRORS opens one and commits unless errors or a problem occur.
            SaveBehavior saveBehavior = PARAMETER_SAVE_BEHAVIOR.get(inContext.getParameters());
            switch (saveBehavior) {
                case SAVE_ALWAYS:
                    this.abortForErrors = true;
                    this.requireTransaction = false;
                    this.rollback = true; // this is always ignored
                    break;

                case SAVE_NEVER:
                    this.abortForErrors = false; // this is always ignored
                    this.requireTransaction = true;
                    this.rollback = true;
                    break;

                case SAVE_ZERO_ERRORS:
                    this.abortForErrors = true;
                    this.requireTransaction = true;
                    this.rollback = false;
                    break;

                // Any other behavior is recorded as an initialization error and returns before a
                // transaction is begun, leaving requireTransaction false.
                default:
                    ImportArbor.this.results.addThrowable(
                            ImportArbor.this.results.getInitializationItem(),
                            new RuntimeException("The save behavior \"" + saveBehavior
                                    + "\" is not supported in this import."));
                    return;
            }
            // A transaction is begun only here, so postProcessImport finds requireTransaction true
            // exactly when one is open.
            if (this.requireTransaction) {
                ImportArbor.this.getBroker().beginTransaction();
            }
        }
    }

    /**
     * For each row, manage housekeeping related to the RowID.
     */
    protected class PrepRowIDProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Clears the current row ID and logs the row at which a problem occurred.
         *
         * @param inContext OperationContext
         * @param row Map<String,Object>
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext,
                                        Map<String, Object> row,
                                        Throwable problem)
                throws Exception {
            // Clearing the row ID after each row means saves made between rows reach the save
            // listeners with a null row ID.
            ImportArbor.this.results.getBeanAuditLog().setCurrentRowID(null);
            // lastRowID still holds this row's ID, because only the audit log's copy was cleared.
            if (ImportArbor.this.lastRowID != null && problem != null) {
                ImportArbor.this.log(Level.INFO, "Aborted at row \"" + ImportArbor.this.lastRowID + "\"");
            }
            return problem;
        }

        /**
         * Pre-process row.
         *
         * @param inContext OperationContext
         * @param row Map<String,Object>
         * @throws Exception exception
         */
        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // The row ID is read from the raw row's "MapImporter#rowID" key and kept both in
            // lastRowID, for LogExceptionsProcessor, and in the audit log, where the save
            // listeners read it.
            ImportArbor.this.lastRowID = (String) row.get("MapImporter#rowID");
            ImportArbor.this.results.getBeanAuditLog().setCurrentRowID(ImportArbor.this.lastRowID);
        }
    }

    /**
     * Records how long the import took.
     */
    protected class TimeImportProcessor extends ConfigurableDataImporter.ImportProcessor {
        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Set by preProcessImport and subtracted in postProcessImport, so the time covers
         * everything between those two calls.
         */
        long startTime;

        /**
         * Records the elapsed time.
         *
         * @param inContext OperationContext
         * @param problem Throwable
         * @return Throwable
         * @throws Exception exception
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // The elapsed milliseconds are shown on the import data item.
            long time = System.currentTimeMillis() - this.startTime;
            ImportArbor.this.results.getImportDataItem().setTime(time);
            return problem;
        }

        /**
         * Record the start time.
         *
         * @param inContext OperationContext
         * @throws Exception exception
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Add the error message to the results when the save fails
     */
    private class ValidationErrorSaveListener extends BrokerSaveListener {

        /**
         * Generated serialization ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Ignore deleted beans, we are not tracking them
         *
         * @param bean X2BaseBean
         */
        @Override
        public void deletedBean(X2BaseBean bean) {
            // do nothing
        }

        /**
         * Add the given error message to the results.
         *
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param errors List<ValidationError>
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBean(X2BaseBean bean,
                              DataDictionary dictionary,
                              List<ValidationError> errors,
                              Map<String, Object> dirtyMembers,
                              boolean newBean) {

            // Errors are reported only while auditing is active, that is between
            // ManageLogsProcessor's preProcessImport and postProcessImport.
            if (ImportArbor.this.results.getBeanAuditLog().isActive()) {
                if (errors != null && errors.size() > 0) {
                    // With a row ID the errors become an ImportException tied to that row; without
                    // one, as for saves between rows, they go into a plain RuntimeException.
                    String rowID = ImportArbor.this.results.getBeanAuditLog().getCurrentRowID();
                    if (rowID != null) {
                        List<String> errorStrings = new ArrayList<String>();
                        for (ValidationError ve : errors) {
                            // Each ValidationError is turned into readable text by getMessage,
                            // using the saved bean's persistence key.
                            String msg = getMessage(ve, bean.getPersistenceKey());
                            errorStrings.add(msg);
                        }
                        ImportException e;
                        // A single error keeps its own text; several are joined by the list's
                        // toString, for example "Validation errors occurred: [First is required,
                        // Second is too long]".
                        if (errorStrings.size() == 1) {
                            e = new ImportException(rowID, errorStrings.get(0),
                                    ImportArbor.this.genericErrorMessage, null);
                        } else {
                            e = new ImportException(rowID,
                                    "Validation errors occurred: " + errorStrings,
                                    ImportArbor.this.genericErrorMessage, null);
                        }

                        // Validation problems are recorded on the import data item, the same item
                        // LogExceptionsProcessor uses for row exceptions.
                        ImportArbor.this.results.addThrowable(ImportArbor.this.results.getImportDataItem(), e);
                    } else {
                        ImportArbor.this.results.addThrowable(ImportArbor.this.results.getImportDataItem(),
                                new RuntimeException("Validation errors occurred: " + errors));
                    }
                }
            }
        }

        /**
         * Forced saves are not checked for validation errors.
         *
         * @param bean X2BaseBean
         * @param bypassEvents boolean
         * @param bypassLastModifiedTime boolean
         * @param dictionary DataDictionary
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBeanForced(X2BaseBean bean,
                                    boolean bypassEvents,
                                    boolean bypassLastModifiedTime,
                                    DataDictionary dictionary,
                                    Map<String, Object> dirtyMembers,
                                    boolean newBean) {
            // Don't record anything
        }

        /**
         * Returns a readable message for the validation error, built with WebUtils when it is available.
         *
         * @param error the error
         * @param persistenceKey the persistence key
         * @return the message
         */
        private String getMessage(ValidationError error, BeanManager.PersistenceKey persistenceKey) {
            // WebUtils is looked up reflectively; on any failure the error's own text is used.
            try {
                // Both getMessage overloads have to be found; a missing class or method throws and
                // ends in the fallback after the catch.
                Class webUtilsClass = Class.forName("com.lanvalix.fsc.core.k12.web.WebUtils");
                Method getMessageMethod1 = webUtilsClass.getMethod("getMessage",
                        ValidationError.class,
                        BeanManager.PersistenceKey.class);
                Method getMessageMethod2 = webUtilsClass.getMethod("getMessage",
                        Integer.TYPE,
                        Object[].class,
                        BeanManager.PersistenceKey.class);


                // The first message is built from the whole error, the second from its cause,
                // passed as an Integer, and its details; an exception from either call ends in the
                // fallback.
                String msg1 = (String) getMessageMethod1.invoke(null, error, persistenceKey);
                String msg2 = (String) getMessageMethod2.invoke(null, (Integer) error.getCause(), error.getDetails(),
                        persistenceKey);

                // Prefer the message with fewer unresolved placeholders.
                if (count(msg1, '{') >= count(msg2, '{')) {
                    // Ties go to msg2: for example msg1 "Field {0} is required" has one brace and
                    // msg2 "Field Name is required" none, so msg2 is returned, and equal counts
                    // return msg2 as well. A null message makes count throw and leads to the
                    // fallback.
                    return msg2;
                }

                return msg1;
            } catch (Throwable t) {
                // Fall back to the error's own text below.
            }
            // Reached only after an exception above, so the error's own toString is used as the
            // message.
            return error.toString();
        }

        /**
         * Returns a count of the number of occurrences of the specified character.
         *
         * @param text String
         * @param c char
         * @return int
         */
        private int count(String text, char c) {
            // Counts every occurrence in one linear pass; for "{0} and {1}" with '{' it returns 2,
            // and for an empty string 0.
            int sum = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == c) {
                    sum++;
                }
            }
            return sum;
        }
    }

    /**
     * Generated serialization ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must be declared before managePostProcessors, whose initializer reads this listener's
     * allBeans; field initializers run in declaration order, so moving this line below would pass
     * null.
     */
    private CatalogBeansSaveListener catalogAllBeansForPostProcessorListener = new CatalogBeansSaveListener();
    protected Map<String, Boolean> columnVisibilityMap = new HashMap<String, Boolean>();
    /**
     * Created by importData for each run and passed to the importer and through it to every
     * processor.
     */
    protected OperationContext context;
    /**
     * Stays null until initializeFileInfo picks a name, and that null check is what makes the name
     * be picked once.
     */
    private String customFileName;
    /**
     * Fallback capacity for both the errors-and-warnings log and the record-auditing tables when
     * their parameters are absent.
     */
    protected int defaultTableCapacity = 500;
    /**
     * Extra page sections added by writeHtml in insertion order: the profiler block when timing is
     * on, then the Parameters table.
     */
    protected Map<String, HtmlComponent> extraHtmlComponents =
            new LinkedHashMap<String, HtmlComponent>();
    /**
     * Each processor is one instance held in a protected field, so subclasses can reach or
     * reassign it before createImporter registers it.
     */
    protected FeedbackForRowCount feedbackForRowCounts = new FeedbackForRowCount();
    /**
     * Used as the message of wrapped exceptions in createImporter and LogExceptionsProcessor, and
     * as the second text of validation ImportExceptions.
     */
    protected String genericErrorMessage = "An error occurred processing one or more rows.";
    /**
     * Extended with the file name by InitializeHtmlProcessor and used as the title of both the
     * emailed page and the result-handler page.
     */
    protected String htmlPageTitle = "Import Results";
    /**
     * Created by importData and read by describeFile, the decimal filter, the post-processors and
     * the exception log in writeHtml.
     */
    protected MapImporterFactory importerFactory;
    protected InitializeDecimalLimitParameterProcessor initializeDecimalLimitParameter =
            new InitializeDecimalLimitParameterProcessor();
    protected InitializeFileProcessor initializeFile = new InitializeFileProcessor();
    protected InitializeHtmlProcessor initializeHtmlPageTitle = new InitializeHtmlProcessor();
    /**
     * ID of the row being processed, or of the last row processed; it is overwritten per row and
     * never cleared.
     */
    protected String lastRowID = null;
    protected LogExceptionsProcessor logExceptions = new LogExceptionsProcessor();
    /**
     * Null until log creates a ToolLogger; releaseResources closes it only when one was created.
     */
    protected Logger logger;
    protected ManageLogsProcessor manageLogs = new ManageLogsProcessor();
    protected ManagerPerformanceTimerProcessor managePerformanceTimer = new ManagerPerformanceTimerProcessor();
    protected ManagePostProcessorProcessor managePostProcessors =
            new ManagePostProcessorProcessor(this.catalogAllBeansForPostProcessorListener.allBeans);
    protected ManageTransactionProcessor manageTransaction = new ManageTransactionProcessor();
    /**
     * Integer format of the default locale, used for every count shown on the page.
     */
    protected NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    /**
     * One overlay manager serves the checklist notes, describeFile's sheet links, the email body
     * and the page, where it is added first.
     */
    protected HtmlOverlayManager overlayManager = new HtmlOverlayManager();
    /**
     * Set by saveState and passed with ownerType to the email helper's run.
     */
    protected String ownerOid;
    protected int ownerType;
    /**
     * Filled by subclasses; while it is empty the catalogue listener records nothing and
     * managePostProcessors runs nothing.
     */
    protected List<PostProcessor> postProcessors = new ArrayList<PostProcessor>();
    protected PrepRowIDProcessor prepRowIDForAuditLog = new PrepRowIDProcessor();
    /**
     * Created in initialize; every processor and listener reads it, so it must exist before the
     * import begins.
     */
    protected ImportResults results;
    /**
     * Created lazily by getSaveBroker; transient, so it is not serialized with the job.
     */
    protected transient SaveBroker saveBroker;
    /**
     * Set by ManageTransactionProcessor and passed to updateHeader.
     */
    protected boolean savedChanges;
    protected TimeImportProcessor timeImport = new TimeImportProcessor();
    /**
     * Captured from the user data in saveState.
     */
    protected File userTempFolder;
    /**
     * Registered with the save broker by getSaveBroker, next to the audit log and the catalogue
     * listener.
     */
    private ValidationErrorSaveListener validationErrorsListener = new ValidationErrorSaveListener();

    /**
     * Creates the factory that will be used to iterate through the data, using the job's character encoding.
     *
     * @param sourceFile the source file
     * @return the map importer factory
     * @throws Exception the exception
     */
    protected MapImporterFactory createFactory(File sourceFile) throws Exception {
        // The factory is built with the job's character encoding through TableDataFormat's
        // default; subclasses can override this method to read another source format.
        String encodingName = getCharacterEncoding();
        return TableDataFormat.createDefaultMapImporterFactory(sourceFile, encodingName);
    }

    /**
     * Creates the importer.
     *
     * @return the configurable data importer
     */
    protected ConfigurableDataImporter createImporter() {
        // The anonymous importer calls back into this class's abstract importRow for each row.
        ConfigurableDataImporter importer = new ConfigurableDataImporter() {

            @Override
            protected void importRow(OperationContext inContext, Map row, MapImporter importer)
                    throws ImportException {
                // Look up columns without regard to case.
                if (!(row instanceof CaseInsensitiveMap)) {
                    // Rows that are already a CaseInsensitiveMap are used as they are; any other
                    // row is converted with CaseInsensitiveMap.create.
                    row = CaseInsensitiveMap.create(row, false);
                }

                // ImportExceptions pass through unchanged because they already carry row context;
                // any other Exception is wrapped with the row ID and genericErrorMessage, so
                // LogExceptionsProcessor receives an ImportException. Errors that are not
                // Exceptions are not caught here.
                try {
                    ImportArbor.this.importRow(inContext, row);
                } catch (ImportException e) {
                    throw e;
                } catch (Exception e) {
                    String rowID = MapImporter.KEY_ROW_ID.get(row);
                    throw new ImportException(rowID, ImportArbor.this.genericErrorMessage,
                            ImportArbor.this.genericErrorMessage, e, null);
                }
            }
        };
        // Processors are registered in this order, with the three per-row processors,
        // prepRowIDForAuditLog first among them, near the end next to managePostProcessors.
        importer.addProcessor(
                this.initializeHtmlPageTitle,
                this.managePerformanceTimer,
                this.manageTransaction,
                this.manageLogs,
                this.initializeFile,
                this.initializeDecimalLimitParameter,
                this.timeImport,
                this.prepRowIDForAuditLog,
                this.managePostProcessors, this.feedbackForRowCounts, this.logExceptions
        );
        return importer;
    }

    /**
     * Creates a table listing the job parameters, sorted by key.
     *
     * @return the html component
     */
    protected HtmlComponent createParametersComponent() {
        HtmlTable table = new HtmlTable();
        table.addDependency(HtmlTableConstants.SIMPLE_CSS);
        table.setHtmlClass("Simple");

        table.append("Key", "Type", "Value");

        // Copying into a TreeMap sorts the parameters by their keys' natural order, which needs
        // mutually comparable keys such as all Strings.
        Map params = new TreeMap(getParameters());
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            // A null value shows "unknown" as its type; otherwise the type is the simple class
            // name, for example "Boolean" for Boolean.TRUE.
            table.append(new String[] {
                    String.valueOf(key),
                    value == null ? "unknown" : value.getClass().getSimpleName(),
                    TextUtils.toString(value)});
        }

        return table;
    }

    /**
     * Adds notes describing the job and the file to the info item: name, size, format, and the rows and columns of
     * each sheet.
     *
     * @param file the file
     * @throws Exception the exception
     */
    protected void describeFile(File file) throws Exception {
        // Job name and ID come from the tool behind the running job.
        this.results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job Name: " + getJob().getTool().getName());
        this.results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job ID: " + getJob().getTool().getId());
        // The file size is formatted by TextUtils.formatFileSize.
        this.results.getInfoItem().addNote(
                Checklist.NoteType.PLAIN,
                "File: " + file.getName() + " ("
                        + TextUtils.formatFileSize(file.length()) + ")");
        // Start time of the scan; the info item's time is set only if the description finishes
        // without a RuntimeException.
        long time = System.currentTimeMillis();
        // A separate MapImporter from the same factory reads the whole file before the real
        // import, and try-with-resources closes it even if the scan fails.
        try (MapImporter importer = this.importerFactory.createMapImporter();) {
            this.results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                    "Format: " + importer.getFormatDescription());
            Map<String, String> rowData = new LinkedHashMap<String, String>();

            // Per-sheet accumulator: the union of column names, the number of rows and the last
            // row ID seen.
            class SheetDescription {
                Collection<String> columns = new LinkedHashSet<String>();
                String myLastRowID;
                int rowCount = 0;

                @Override
                public String toString() {
                    // toString removes the synthetic row-ID column from the set itself, so the
                    // column count printed excludes it and any later call sees the trimmed set.
                    this.columns.remove("MapImporter#rowID");
                    // The row number is taken from the last row ID: the sheet name is removed and
                    // everything from the first '.' on is dropped.
                    String myLastRowID = MapImporter.removeSheetName(this.myLastRowID);
                    int i = myLastRowID.indexOf('.');
                    if (i != -1) {
                        myLastRowID = myLastRowID.substring(0, i);
                    }
                    StringBuffer dimensions = new StringBuffer();
                    // parseInt throws NumberFormatException if what remains is not a plain
                    // integer; that RuntimeException is caught by the catch around the sheet loop
                    // and recorded on the info item.
                    int j = Integer.parseInt(myLastRowID);
                    // Equal numbers give "100 rows"; reading 98 rows whose last row number is 100
                    // gives "98 (originally 100) rows".
                    if (j == this.rowCount) {
                        dimensions.append(
                                new StringBuilder().append(ImportArbor.this.numberFormat.format(this.rowCount))
                                        .append(" rows").toString());
                    } else {
                        dimensions.append(
                                new StringBuilder().append(ImportArbor.this.numberFormat.format(this.rowCount))
                                        .append(" (originally ").append(ImportArbor.this.numberFormat.format(j))
                                        .append(") rows").toString());
                    }
                    StringBuffer columnDescription = new StringBuffer();
                    Iterator<String> iter = this.columns.iterator();
                    while (iter.hasNext()) {
                        String column = iter.next();
                        // Separators come before every column after the first, ", " in the middle
                        // and ", and " before the last, so three columns give "A", "B", and "C",
                        // two give "A", and "B", and one gives just "A".
                        if (columnDescription.length() > 0) {
                            if (iter.hasNext()) {
                                columnDescription.append(", ");
                            } else {
                                columnDescription.append(", and ");
                            }
                        }
                        columnDescription.append("\"<em>");
                        // Column names are HTML-encoded, since the description is written into
                        // HTML notes and overlays.
                        columnDescription.append(HtmlEncoder.encode(column));
                        columnDescription.append("</em>\"");
                    }
                    // The final text reads like "98 rows by 3 columns (...)", with the column
                    // count taken after the row-ID key was removed.
                    dimensions
                            .append(new StringBuilder().append(" by ")
                                    .append(ImportArbor.this.numberFormat.format(this.columns.size()))
                                    .append(" columns (").append(columnDescription.toString()).append(")").toString());
                    return dimensions.toString();
                }
            }

            // Sheets are kept in the order their first row appears.
            Map<String, SheetDescription> sheetToColumnName = new LinkedHashMap<String, SheetDescription>();
            // nextMap fills rowData with the next row and returns false once the data is
            // exhausted.
            while (importer.nextMap(rowData)) {
                String rowID = MapImporter.KEY_ROW_ID.get(rowData);
                String sheetName = MapImporter.getSheetName(rowID);
                // Rows whose ID carries no sheet name are grouped under "Default".
                if (sheetName == null) {
                    sheetName = "Default";
                }

                SheetDescription description = sheetToColumnName.get(sheetName);
                if (description == null) {
                    description = new SheetDescription();
                    sheetToColumnName.put(sheetName, description);
                }
                description.rowCount++;
                // Columns are unioned across rows, so a column present in only one row still
                // counts.
                description.columns.addAll(rowData.keySet());
                description.myLastRowID = rowID;

                // Scanning a large file can take a while, so check for interruption.
                ThreadUtils.checkInterrupt();

                // A fresh map per row keeps keys left over from the previous row out of the next
                // row's column set.
                rowData = new LinkedHashMap<String, String>();
            }

            StringBuffer sheetDescription = new StringBuffer();
            try {
                String[] sheets = sheetToColumnName.keySet().toArray(new String[sheetToColumnName.size()]);
                // With several sheets each name becomes an overlay link whose popup is that
                // sheet's description, and the whole list goes into one note.
                if (sheets.length > 1) {
                    sheetDescription.append("Sheets: ");
                    for (int index = 0; index < sheets.length; index++) {
                        SheetDescription d = sheetToColumnName.get(sheets[index]);
                        // "and " precedes only the last name and ", " follows all but the last, so
                        // three sheets read "X, Y, and Z" and two read "X, and Y".
                        if (index == sheets.length - 1) {
                            sheetDescription.append("and ");
                        }

                        sheetDescription.append(new StringBuilder().append("<em>")
                                .append(this.overlayManager
                                        .createOverlayLink(HtmlEncoder.encode(sheets[index]),
                                                d.toString()))
                                .append("</em>").toString());
                        if (index != sheets.length - 1) {
                            sheetDescription.append(", ");
                        }
                    }
                } else if (sheets.length == 1) {
                    // With one sheet its description is written directly as a note, without the
                    // sheet name.
                    SheetDescription d = sheetToColumnName.values().iterator().next();
                    this.results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                            d.toString());
                } else if (sheets.length == 0) {
                    // A file with no rows gets a warning note instead of a description.
                    this.results.getInfoItem().addNote(Checklist.NoteType.WARNING,
                            "This file does not appear to contain any data.");
                }
                if (sheetDescription.length() > 0) {
                    this.results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                            sheetDescription.toString());
                }
                this.results.getInfoItem().setTime(System.currentTimeMillis() - time);
            } catch (RuntimeException runtimeError) {
                this.results.addThrowable(this.results.getInfoItem(), runtimeError);
            }
        }
    }

    /**
     * Emails the results to the recipients named in the parameters and notes the outcome in the checklist.
     */
    protected void emailResults() {
        // The elapsed time is recorded only if the email checklist item was created.
        long time = System.currentTimeMillis();
        // A one-element array lets the anonymous helper's write method assign the checklist item
        // that this method then adds notes to.
        Checklist.SummaryItem[] emailResults = new Checklist.SummaryItem[1];
        final Map parameters = this.getParameters();
        try {
            // Recipients default to an empty string; the helper then exposes valid and malformed
            // addresses separately, and both are checked below.
            String recipients = ArborParameterConstants.PARAMETER_EMAIL_RECIPIENTS.get(getParameters(), "");
            EmailReportHelper helper =
                    new EmailReportHelper(recipients, "results.html", true, new StringBuilder().append(getJob().getTool().getName()).append(" Results").toString()) {
                        @Override
                        protected void getBodyProperties(ToolJob job,
                                                         LinkedHashMap<String, String> properties) {
                            // File is put before the inherited properties, so it comes first in
                            // the LinkedHashMap.
                            properties.put("File", ArborParameterConstants.PARAMETER_FILE.get(parameters).getName());
                            super.getBodyProperties(job, properties);
                        }

                        @Override
                        protected String getMessageBody(ToolJob job, Organization organization, User user) {
                            try {
                                // The body is rendered in memory from the overlay manager and
                                // checklist only, decoded as UTF-8, and passed through
                                // removeHyperlinks.
                                try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
                                    try (HtmlPage page = new HtmlPage(out, "Email Summary");) {
                                        page.add(ImportArbor.this.overlayManager);
                                        page.add(ImportArbor.this.results.getChecklist());
                                    }
                                    String body = new String(out.toByteArray(), "UTF-8");
                                    return removeHyperlinks(body);
                                }
                            } catch (Throwable t) {
                                // Any failure is logged at SEVERE and the stack trace becomes the
                                // body instead.
                                String trace = LoggerUtils.convertThrowableToString(t);
                                ImportArbor.this.log(Level.SEVERE, trace);
                                return new StringBuilder().append(
                                        "An error occurred while describing this import.\n\n").append(trace)
                                        .toString();
                            }
                        }

                        @Override
                        protected void write(OutputStream out) throws IOException {
                            try {
                                // write renders the full results page; the finally block creates
                                // the "Email Results" item even if rendering throws. Because it is
                                // added after writeHtml returns, the item is absent from this page
                                // and appears only in later renderings such as the result-handler
                                // page.
                                ImportArbor.this.writeHtml(out, ImportArbor.this.htmlPageTitle);
                            } finally {
                                emailResults[0] =
                                        ImportArbor.this.results.getChecklist()
                                                .getChecklist()
                                                .addSummaryItem(Checklist.Common.AUDIT_RECORDS.getPriority() + 5,
                                                        "mail");
                                emailResults[0].setTitle("Email Results");
                                emailResults[0].setDefaultImage(HtmlImage.MAIL_SENT_48);
                                emailResults[0].setErrorImage(HtmlImage.MAIL_ERROR_48);
                            }
                        }
                    };
            // With neither valid nor malformed addresses nothing is sent, no email item is
            // created, and the finally below finds the array slot empty.
            if (helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0) {
                return;
            }
            // The returned text is null on success and otherwise an error description, which is
            // shown in an overlay below.
            String error =
                    helper.run(getJob(), getOrganization(), this.ownerOid, this.ownerType, getUser());

            // Each malformed address gets its own error note; valid addresses are listed only when
            // sending succeeded.
            for (String badRecipient : helper.getMalformedRecipients()) {
                emailResults[0].addNote(
                        Checklist.NoteType.ERROR,
                        new StringBuilder().append("I couldn't make sense of the email address \"")
                                .append(badRecipient).append("\".").toString());
            }

            if (error == null) {
                for (String recipient : helper.getRecipients()) {
                    emailResults[0].addNote(
                            Checklist.NoteType.PLAIN,
                            new StringBuilder().append("This report was emailed to: ")
                                    .append(recipient).toString());
                }
            } else {
                emailResults[0].addNote(
                        Checklist.NoteType.ERROR,
                        new StringBuilder()
                                .append("An error occurred, please ")
                                .append(this.overlayManager.createOverlayLink("click here", error))
                                .append(" for details.").toString());
            }
        } finally {
            // The slot stays null when the helper never called write, so the time is set only when
            // the item exists.
            if (emailResults[0] != null) {
                time = System.currentTimeMillis() - time;
                emailResults[0].setTime(time);
            }
        }
    }

    /**
     * Export the results of the report to the result handler and, if requested, by email.
     *
     * @throws X2BaseException exception
     */
    @Override
    protected void exportResults() throws X2BaseException {
        // Order matters: titles, the Parameters section, summary notes, then email, then the
        // result-handler page; email runs first so its checklist item is part of the final page.
        this.results.getInfoItem().setTitle("Job Setup");
        this.results.getImportDataItem().setTitle("Import Table Data");
        this.extraHtmlComponents.put("Parameters", createParametersComponent());
        updateSummaryItemsForExport();
        emailResults();
        try {
            // IO and runtime failures while writing are wrapped in X2BaseException.
            writeHtml(getResultHandler().getOutputStream(), this.htmlPageTitle);
        } catch (IOException | RuntimeException e) {
            throw new X2BaseException(e);
        }
    }


    /**
     * Lazily create a save broker and record its activity.
     *
     * @return SaveBroker
     */
    protected SaveBroker getSaveBroker() {
        // The first call creates the broker and registers the audit log, the validation listener
        // and the catalogue listener; results must already exist, which initialize ensures.
        if (this.saveBroker == null) {
            this.saveBroker = new SaveBroker(getBroker());
            this.saveBroker.addSaveAuditListener(this.results.getBeanAuditLog());
            this.saveBroker.addSaveAuditListener(this.validationErrorsListener);
            this.saveBroker.addSaveAuditListener(this.catalogAllBeansForPostProcessorListener);
        }
        return this.saveBroker;
    }

    /**
     * Returns the contents of the specified input stream translated into a byte array.
     *
     * @param input InputStream
     * @return byte[]
     * @throws IOException
     */
    private byte[] getBytes(InputStream input) throws IOException {
        // The given stream is closed by the try-with-resources together with the buffer.
        try (InputStream stream = input;
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            // Reads 4096-byte blocks until read returns -1, appending only the bytes actually
            // read.
            byte[] block = new byte[4096];
            int count = stream.read(block);
            while (count != -1) {
                out.write(block, 0, count);
                count = stream.read(block);
            }
            return out.toByteArray();
        }
    }

    /**
     * Gets the custom file name that will be used in case the results are stored in an archive.
     *
     * @return String
     */
    @Override
    public String getCustomFileName() {
        // Makes sure a name exists even when this is called before initialize.
        initializeFileInfo();
        return this.customFileName;
    }

    /**
     * Returns a date representation of the specified object. Numeric text is read as an Excel date.
     *
     * @param value
     * @param dateFormat
     * @return the date
     * @throws ParseException
     */
    public PlainDate getDate(Object value, PlainDateFormat dateFormat) throws ParseException {
        // A null value yields a null date.
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new PlainDate((Date) value);
        }
        if (value instanceof PlainDate) {
            return (PlainDate) value;
        }
        // Any other value is handled through its text.
        String text = value.toString();
        // StringUtils.isNumeric accepts only digits, so "43831" is read as an Excel serial number,
        // while "43831.5", "-1" or "" are not numeric and go to dateFormat.
        if (StringUtils.isNumeric(text)) {
            // The digits are parsed as a double and converted by ExcelDateUtil with false as its
            // second argument.
            Date date = ExcelDateUtil.getJavaDate(Double.parseDouble(text), false);
            return new PlainDate(date);
        }
        // Non-numeric text is parsed by the given format, which throws ParseException when the
        // text does not match.
        return dateFormat.parse(text);
    }

    /**
     * Returns a file name based on the specified filename in the specified directory. If a file name
     * exists, the file name is modified (for example, "name 2.ext", "name 3.ext", etc...).
     *
     * @param dir File
     * @param fileName String
     * @return File
     */
    protected File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        int ctr = 2;
        // The name is split at the last dot so the counter goes before the extension: "report.csv"
        // tries "report 2.csv" then "report 3.csv", and "notes" with no dot tries "notes 2".
        int i = fileName.lastIndexOf('.');
        String lhs;
        String rhs;
        if (i == -1) {
            lhs = fileName;
            rhs = "";
        } else {
            lhs = fileName.substring(0, i);
            rhs = fileName.substring(i);
        }
        // The unchanged name is tried first, and the loop ends at the first name that does not
        // exist.
        while (file.exists()) {
            file = new File(dir, new StringBuilder().append(lhs).append(" ").append(ctr).append(rhs).toString());
            ctr++;
        }
        return file;
    }

    /**
     * Imports the source file, passing each row to <code>importRow</code>. Any failure is recorded in the
     * initialization item.
     *
     * @param sourceFile
     * @throws Exception
     */
    protected void importData(File sourceFile) throws Exception {
        // The context bundles the broker, job and parameters and is shared by the importer and
        // every processor for this run.
        this.context = new OperationContext(getBroker(), getJob(), getParameters());
        // The factory has to be set before importing, because describeFile, the decimal filter and
        // the post-processors read it.
        this.importerFactory = createFactory(sourceFile);

        ConfigurableDataImporter importer = createImporter();
        try {
            // Any Throwable from the import is recorded on the initialization item instead of
            // being thrown to the caller.
            importer.importFile(this.importerFactory, this.context);
        } catch (Throwable t) {
            this.results.addThrowable(this.results.getInitializationItem(), t);
        }
    }

    /**
     * Imports the data in the current row.
     *
     * @param inContext the in context
     * @param row the row
     * @throws Exception the exception
     */
    protected abstract void importRow(OperationContext inContext, Map row) throws Exception;

    /**
     * Initializes the file info and the results.
     *
     * @throws X2BaseException exception
     */
    @Override
    protected void initialize() throws X2BaseException {
        // The superclass is initialized first, then the file name, then results; tabbed output
        // defaults to true when the parameter is absent.
        super.initialize();
        initializeFileInfo();
        this.results = new ImportResults(PARAMETER_TABS_IN_OUTPUT.get(getParameters(), Boolean.TRUE).booleanValue(),
                this.overlayManager);
    }

    /**
     * On first use, picks a random results file name and sets the job's input format.
     */
    private void initializeFileInfo() {
        // The name is picked once, from a random number below 1000, giving names such as
        // "export417.html", and the job input's format is set at the same moment.
        if (this.customFileName == null) {
            Random random = new Random();
            this.customFileName = new StringBuilder().append("export").append(random.nextInt(1000)).append(".html").toString();
            getJob().getInput().setFormat(1);
        }
    }

    /**
     * Sends the message and level to the base logger.
     *
     * @param level Level
     * @param msg String
     */
    protected void log(Level level, String msg) {
        // The logger is created on first use.
        initializeLogger();
        this.logger.log(level, msg);
    }

    /**
     * Sends the specified message, level and throwable to the base logger.
     *
     * @param level Level
     * @param msg String
     * @param throwable Throwable
     */
    protected void log(Level level, String msg, Throwable throwable) {
        initializeLogger();
        this.logger.log(level, msg, throwable);
    }

    /**
     * Create a new base logger.
     */
    private void initializeLogger() {

        // Anything other than a ToolLogger, including null, is replaced by a new ToolLogger for
        // this job.
        if (!(this.logger instanceof ToolLogger)) {
            this.logger = new ToolLogger(super.getBroker(), getJob(), true);
        }

    }

    /**
     * Close the base logger if it was created.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Only a ToolLogger is closed, so nothing happens if log was never called.
        if (this.logger instanceof ToolLogger) {
            ((ToolLogger) this.logger).close();
        }
    }

    /**
     * Saves the owner information and the user's temp folder.
     *
     * @param userData that holds user specific information.
     * @throws X2BaseException black box exception
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        // Owner oid and type are kept for emailResults, which passes them to the email helper.
        super.saveState(userData);
        this.ownerOid = userData.getCurrentOwnerOid();
        this.ownerType = userData.getCurrentOwnerType();
        this.userTempFolder = userData.getUserTempFolder();
    }

    /**
     * Set up the header for the import results.
     *
     * @param saveChanges boolean
     * @param modifiedBeanCount int
     */
    protected void updateHeader(boolean saveChanges, int modifiedBeanCount) {
        // Three cases: nothing saved after a rollback, saved with no audited changes, or saved
        // with changes.
        this.results.getHeader().setTitle("Import Results");
        if (saveChanges == false) {
            this.results.getHeader().setDescription(
                    "I did <i>not</i> save these changes to the database.");
        } else if (modifiedBeanCount == 0) {
            this.results.getHeader().setDescription(
                    "I didn't have any changes to save during this import.");
        } else {
            this.results.getHeader().setDescription(
                    "I saved these changes to the database.");
        }
    }

    /**
     * Sets the summary images and titles and describes the records that were added, changed and deleted.
     */
    protected void updateSummaryItemsForExport() {
        this.results.getRecordsAuditItem().setImage(HtmlImage.DATABASE_WRITE_48);
        this.results.getInfoItem().setImage(HtmlImage.CONFIGURE_48);
        this.results.getImportDataItem().setImage(HtmlImage.SPREADSHEET_48);

        // The three oid clusters come from the bean audit log, and each becomes one note on the
        // "Database Changes" item.
        OidCluster newBeans = this.results.getBeanAuditLog().getNewBeanOids();
        OidCluster modifiedBeans = this.results.getBeanAuditLog().getModifiedBeanOids();
        OidCluster deletedBeans = this.results.getBeanAuditLog().getDeletedBeanOids();

        Checklist.SummaryItem auditItem = this.results.getRecordsAuditItem();
        auditItem.setTitle("Database Changes");

        this.results.getInitializationItem().setTitle("Initialization");

        // Each block shows the count as an overlay link listing the oids, with singular wording
        // for one record.
        if (newBeans.size() == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No new records were added to the database.");
        } else {
            String html;
            if (newBeans.size() == 1) {
                html =
                        this.overlayManager.createOverlayLink("1 new record", newBeans.toString())
                                + " was added.";
            } else {
                html =
                        this.overlayManager.createOverlayLink(
                                this.numberFormat.format(newBeans.size()) + " new records",
                                newBeans.toString()) + " were added.";
            }
            // When detail tables are available a pointer to the matching section is appended: the
            // quoted title with tabs, or a link to the newRecordsPageSection anchor otherwise.
            if (this.results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (this.results.isUsingTabs()) {
                    html +=
                            " See the section title &quot;"
                                    + this.results.getBeanAuditLog().getNewBeanHeader().getTitle()
                                    + "&quot; for details.";
                } else {
                    html +=
                            " See the section title <a "
                                    + "href=\"#newRecordsPageSection"
                                    + "\">&quot;"
                                    + this.results.getBeanAuditLog()
                                                    .getNewBeanHeader().getTitle()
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
                html =
                        this.overlayManager.createOverlayLink("1 existing record",
                                modifiedBeans.toString()) + " was changed.";
            } else {
                html =
                        this.overlayManager.createOverlayLink(
                                this.numberFormat.format(modifiedBeans.size()) + " existing records",
                                modifiedBeans.toString()) + " were changed.";
            }
            // Same pointer logic as for new records, linking to modifiedRecordsPageSection.
            if (this.results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (this.results.isUsingTabs()) {
                    html +=
                            " See the section title &quot;"
                                    + this.results.getBeanAuditLog().getModifiedBeanHeader().getTitle()
                                    + "&quot; for details.";
                } else {
                    html +=
                            " See the section title <a"
                                    + " href=\"#modifiedRecordsPageSection"
                                    + "\">&quot;"
                                    + this.results.getBeanAuditLog()
                                                    .getModifiedBeanHeader().getTitle()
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
                html =
                        this.overlayManager.createOverlayLink("1 existing record",
                                deletedBeans.toString()) + " was deleted.";
            } else {
                html =
                        this.overlayManager.createOverlayLink(
                                this.numberFormat.format(deletedBeans.size()) + " existing records",
                                deletedBeans.toString()) + " were deleted.";
            }
            // Same pointer logic again, linking to deletedRecordsPageSection.
            if (this.results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (this.results.isUsingTabs()) {
                    html +=
                            " See the section title &quot;"
                                    + this.results.getBeanAuditLog().getDeletedBeanHeader().getTitle()
                                    + "&quot; for details.";
                } else {
                    html +=
                            " See the section title <a"
                                    + " href=\"#deletedRecordsPageSection"
                                    + "\">&quot;"
                                    + this.results.getBeanAuditLog()
                                                    .getDeletedBeanHeader().getTitle()
                                            + "&quot;</a> for details.";
                }
            }
            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        // The oids are also written to the application log at INFO, whether or not detail tables
        // are available.
        if (newBeans.size() > 0) {
            AppGlobals.getLog().log(
                    Level.INFO,
                    new StringBuilder().append(
                            "These oids were added as part of this job: ")
                            .append(newBeans.toString()).toString());
        }
        if (modifiedBeans.size() > 0) {
            AppGlobals.getLog().log(
                    Level.INFO,
                    new StringBuilder().append(
                            "These oids were modified as part of this job: ")
                            .append(modifiedBeans.toString()).toString());
        }
        if (deletedBeans.size() > 0) {
            AppGlobals.getLog().log(
                    Level.INFO,
                    new StringBuilder().append(
                            "These oids were deleted as part of this job: ")
                            .append(deletedBeans.toString()).toString());
        }
    }

    /**
     * Write the html data to an output stream as a web page.
     *
     * @param out OutputStream
     * @param pageTitle String
     * @throws IOException
     */
    protected void writeHtml(OutputStream out, String pageTitle) throws IOException {
        // The page is closed by try-with-resources once all components are added.
        try (HtmlPage page = new HtmlPage(out, pageTitle);) {
            page.add(this.overlayManager);
            page.add(HtmlPage.TOOLTIP_JS);

            // Embed the stylesheet and script the page depends on.
            KeyValuePair[] resources =
                    new KeyValuePair[] {
                                        new KeyValuePair(ImportArbor.class, "ImportArbor.css"),
                                        new KeyValuePair(ImportArbor.class, "ImportArbor.js")};
            // Each resource is loaded from the classpath next to ImportArbor, read fully by
            // getBytes and embedded as a dependency of the page.
            for (KeyValuePair<Class, String> resource : resources) {
                byte[] b = getBytes(resource.getKey().getResourceAsStream(resource.getValue()));
                page.add(new DependencyResource(new ByteDataSource(resource.getValue(), b)));
            }

            // Header and checklist come before the sections.
            page.add(this.results.getHeader());
            page.add(this.results.getChecklist());

            // Now slot in the list of errors
            ImportResults.ImportExceptionLog log = this.results.getImportExceptionLog();
            // The exception log renders with the factory and overlay manager; a null component
            // means there is nothing to show and no section is added.
            HtmlComponent logComponent = log.getHtmlComponent(this.importerFactory, this.overlayManager);
            if (logComponent != null) {
                this.results.getSections().addComponent(log.getTitle(), logComponent);
            }

            // Tables for added, updated and deleted records; null ones are skipped, and each
            // section is titled by its audit-log header.
            HtmlComponent newRecords = this.results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.ADDED);
            HtmlComponent modifiedRecords = this.results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.UPDATED);
            HtmlComponent deletedRecords = this.results.getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.DELETED);
            if (newRecords != null) {
                this.results.getSections().addComponent(this.results.getBeanAuditLog().getNewBeanHeader().getTitle(),
                        newRecords);
            }
            if (modifiedRecords != null) {
                this.results.getSections().addComponent(
                        this.results.getBeanAuditLog().getModifiedBeanHeader().getTitle(),
                        modifiedRecords);
            }
            if (deletedRecords != null) {
                this.results.getSections().addComponent(
                        this.results.getBeanAuditLog().getDeletedBeanHeader().getTitle(),
                        deletedRecords);
            }

            // Add some space before the sections.
            page.add(new HtmlGenericBlock("<p><br>"));
            // The sections object is added to the page before the extra components are put into it
            // below.
            page.add(this.results.getSections());

            for (Map.Entry<String, HtmlComponent> entry : this.extraHtmlComponents.entrySet()) {
                this.results.getSections().addComponent(entry.getKey(), entry.getValue());
            }

            if (!this.results.getImportExceptionLog()
                    .isEmpty()) {
                // The column-hiding script is written only when the exception log has entries.
                page.add(new HtmlGenericBlock("<script> hideUnusedColumns(); </script>"));
            }
        }
    }
}
