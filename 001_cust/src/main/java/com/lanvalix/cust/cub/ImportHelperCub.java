/*
 * Runs a file import for an AbstractImportJavaSourceCub tool and gathers the outcome into an
 * HtmlImportResultsCub report. importData builds a MapImporterFactory and a
 * ConfigurableDataImporter. The importer's importRow passes each row, as a CaseInsensitiveMap, to
 * the tool. A chain of ImportProcessor inner classes shares this helper's fields: they open and
 * end the transaction, describe the file, track the current row ID, turn per-row problems into
 * report entries and count good and bad rows. Three broker save listeners, registered in the
 * constructor, feed the bean audit log, report validation errors and catalog saved beans by row
 * for the post processors. exportResults emails the report and can also write it as HTML.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.ExcelDateUtil;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.io.format.PlainDateFormat;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.importer.ConfigurableDataImporter;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.ImposeMaxNumberLengthFilter;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.util.CaseInsensitiveMap;
import com.lanvalix.cust.util.TextUtils;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;
import com.x2dev.utils.KeyValuePair;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.types.PlainDate;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.ojb.broker.PersistenceBrokerSQLException;

/**
 * This class helps an import to run.
 */
public class ImportHelperCub extends ToolHelperCub<AbstractImportJavaSourceCub>
        implements Serializable, HasResults {
    /**
     * Records each bean saved without validation errors, grouped by the audit log's current row
     * ID, so post processors can see which records each row touched. The map it fills is the same
     * instance that ManagePostProcessorProcessor receives.
     */
    protected class CatalogBeansSaveListener implements BrokerSaveListener, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Keys are row IDs in the order of their first save, with "" for saves made outside any
         * row. Each list holds a given bean at most once.
         */
        protected Map<String, List<X2BaseBean>> allBeans = new LinkedHashMap<>();

        @Override
        public void deletedBean(BrokerCub broker, X2BaseBean bean, long elapsedMillis,
                List<ValidationError> errors) {
            // ignored
        }

        @Override
        public void savedBean(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary,
                long elapsedMillis, List<ValidationError> errors,
                Map<String, Object> dirtyMembers, boolean newBean) {
            // The check runs on every save, so post processors must be registered before rows are
            // saved for their beans to be collected.
            if (postProcessors.size() == 0) {
                // don't create the map so no memory is wasted
                return;
            }
            // Saves that reported validation errors are left out. A null error list counts as no
            // errors, which is how forced saves pass.
            if ((errors == null) || (errors.size() == 0)) {
                String rowID = results.getBeanAuditLog().getCurrentRowID();
                // Before the first row, and after PrepRowIDProcessor clears it, the row ID is
                // null, so such saves are grouped under "".
                if (rowID == null) {
                    rowID = "";
                }
                List<X2BaseBean> beans = allBeans.get(rowID);
                if (beans == null) {
                    beans = new ArrayList<>();
                    allBeans.put(rowID, beans);
                }
                // contains compares with equals, so a bean saved twice within one row, for example
                // once on creation and once on update, keeps a single entry.
                if (!beans.contains(bean)) {
                    beans.add(bean);
                }
            }
        }

        /**
         * Passing null errors means a forced save is treated as error-free and is collected
         * whenever post processors exist.
         */
        @Override
        public void savedBeanForced(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary,
                long elapsedMillis, boolean bypassEvents, boolean bypassLastModifiedTime,
                Map<String, Object> dirtyMembers, boolean newBean) {
            // forced saves are catalogued like regular saves
            savedBean(null, bean, null, elapsedMillis, null, null, newBean);
        }
    };

    /**
     * This processor keeps track of how many rows had no warnings or errors versus the number of
     * rows which had warnings/errors.
     *
     */
    protected class FeedbackForRowCount extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        /**
         * errorCtr and warningCtr are snapshots of the exception log totals taken in
         * preProcessRow; postProcessRow compares against them to classify the row.
         */
        int errorCtr = 0;
        int errorRowCtr = 0;
        /**
         * Each processed row lands in exactly one of goodRowCtr, errorRowCtr or warningOnlyRowCtr.
         */
        int goodRowCtr = 0;
        int warningCtr = 0;
        int warningOnlyRowCtr = 0;

        /**
         * Turns the three row counters into plain notes on the execute item. If any row was bad
         * and the exception log has a title and room for entries, it then points the reader to
         * that section. The incoming problem is returned unchanged.
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem)
                throws Exception {
            if (goodRowCtr == 1) {
                results.getExecuteItem().addNote(Checklist.NoteType.PLAIN,
                        "1 row was imported without any warnings or errors.", true, true);
            } else if (goodRowCtr > 1) {
                results
                        .getExecuteItem()
                        .addNote(
                                Checklist.NoteType.PLAIN,
                                numberFormat.format(goodRowCtr)
                                        + " rows were imported without any warnings or errors.",
                                true, true);
            }
            // A row with both errors and warnings is counted only in errorRowCtr, so the combined
            // total is used whenever any error happened. Example: 2 error rows and 0 warning-only
            // rows give "2 rows were imported with an error."; 2 error rows and 1 warning-only row
            // give "3 rows triggered errors or warnings."
            if (errorRowCtr > 0) {
                int totalBadRows = errorRowCtr + warningOnlyRowCtr;

                // With no warning-only rows, totalBadRows equals errorRowCtr, which is at least 1
                // here.
                if (warningOnlyRowCtr == 0) {
                    if (totalBadRows == 1) {
                        results.getExecuteItem().addNote(Checklist.NoteType.PLAIN,
                                "1 row was imported with an error.", true, true);
                    } else if (totalBadRows > 1) {
                        results.getExecuteItem().addNote(
                                Checklist.NoteType.PLAIN,
                                numberFormat.format(totalBadRows)
                                        + " rows were imported with an error.",
                                true, true);
                    }
                } else {
                    results.getExecuteItem().addNote(Checklist.NoteType.PLAIN,
                            numberFormat.format(totalBadRows) + " rows triggered errors or warnings.",
                            true, true);
                }
            } else if (warningOnlyRowCtr > 0) {
                if (warningOnlyRowCtr == 1) {
                    results.getExecuteItem().addNote(Checklist.NoteType.PLAIN,
                            "1 row triggered a warning.", true, true);
                } else if (warningOnlyRowCtr > 1) {
                    results.getExecuteItem().addNote(
                            Checklist.NoteType.PLAIN,
                            numberFormat.format(warningOnlyRowCtr) + " rows triggered a warning.",
                            true, true);
                }
            }

            // A capacity of 0 means the log table holds no entries, so no pointer to it is added.
            if ((errorRowCtr + warningOnlyRowCtr) > 0
                    && results.getImportExceptionLog().getTitle() != null
                    && results.getImportExceptionLog().getCapacity() > 0) {
                // With tabs the section is named in plain text; without tabs the note links to the
                // #resultsErrorsAndWarnings anchor.
                if (results.isUsingTabs()) {
                    results.getExecuteItem().addNote(
                            Checklist.NoteType.PLAIN,
                            "See the section titled \""
                                    + results.getImportExceptionLog().getTitle() + "\" for more details.");
                } else {
                    results.getExecuteItem().addNote(
                            Checklist.NoteType.PLAIN,
                            "See the section titled <a href=#resultsErrorsAndWarnings>\""
                                    + results.getImportExceptionLog().getTitle() + "\"</a> for more details.");
                }
            }
            return problem;
        }

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row,
                Throwable problem)
                throws Exception {
            int newErrorCount = results.getImportExceptionLog().getErrorCount();
            int newWarningCount = results.getImportExceptionLog().getWarningCount();

            // Unchanged totals mean a good row. A higher error count means an error row, whatever
            // the warnings did. Only a changed warning count means a warning-only row. Example: a
            // snapshot of 4 errors and 7 warnings followed by totals of 4 and 9 adds one to
            // warningOnlyRowCtr.
            if (newErrorCount == errorCtr && newWarningCount == warningCtr) {
                goodRowCtr++;
            } else if (newErrorCount != errorCtr) {
                errorRowCtr++;
            } else { // warnings occurred, but no errors
                warningOnlyRowCtr++;
            }
            return problem;
        }

        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row)
                throws Exception {
            // The snapshot is taken before the row is imported, so only entries added while this
            // row is processed change the totals.
            errorCtr = results.getImportExceptionLog().getErrorCount();
            warningCtr = results.getImportExceptionLog().getWarningCount();
        }
    }


    /**
     * This processor adds a filter that limits the length of numbers, if a maximum was given.
     *
     *
     */
    protected class InitializeDecimalLimitParameterProcessor extends
            ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        /**
         * Reads the optional maximum decimal length and, when present, registers an
         * ImposeMaxNumberLengthFilter on the shared factory. importData assigns importerFactory
         * before calling importFile, so the factory exists at this point.
         */
        @Override
        public void preProcessImport(OperationContext inContext) {
            try {
                Integer maxNumberLength =
                        ParameterConstantsCub.PARAMETER_MAX_DECIMAL_LENGTH
                                .get(inContext.getParameters());
                // An absent parameter yields null and leaves number lengths unrestricted.
                if (maxNumberLength != null) {
                    importerFactory.addFilter(new ImposeMaxNumberLengthFilter(
                            maxNumberLength, results));
                }
            } catch (NumberFormatException e) {
                // A malformed value is reported on the initialization item and the import goes on
                // without the filter.
                results.addThrowable(
                        results.getInitializationItem(),
                        new RuntimeException("The maxNumberLength attribute was not recognized.",
                                e), true);
            }
        }
    }

    /**
     * This processor describes the source file in the results.
     *
     *
     */
    protected class InitializeFileProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // Any Throwable from describeFile, including a failure to read the file, is recorded
            // on the info item and the import still proceeds.
            File sourceFile = ParameterConstantsCub.PARAMETER_FILE.get(inContext.getParameters());
            try {
                describeFile(sourceFile);
            } catch (Throwable t) {
                results.addThrowable(results.getInfoItem(), t, true);
            }
        }
    }

    /**
     * This processor just modifies the HTML page title slightly so that the name of the file being
     * imported appears in the web browser's tab.
     *
     *
     */
    protected class InitializeHtmlProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            File file = ParameterConstantsCub.PARAMETER_FILE.get(inContext.getParameters());
            // Appends the file name in parentheses, for example "Import Results (students.csv)".
            // Because it appends, each call adds the name once more to whatever title is current.
            htmlPageTitle += " (" + file.getName() + ")";
        }
    }

    /**
     * This processor takes exceptions that were caught for each row and puts them together to show
     * the user the exceptions. It also handles other exceptions and assumes that they need a
     * generic error message displayed to the user.
     *
     *
     */
    protected class LogExceptionsProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        /**
         * The skip count seen after the previous row. A difference from the tool's current count
         * means this row skipped something.
         */
        int lastSkipCount = 0;

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row,
                Throwable problem) throws Exception {

            int skipCount = getTool().getSkipCount();

            /*
             * The import of a single row may be split among the AbstractImportJavaSourceCub and
             * other helpers, so records that were marked invalid or skipped elsewhere are turned
             * into an exception for this row.
             */
            if (problem == null) {
                // A row that finished without an exception may still have left invalid records or
                // skips in the tool. These are turned into an ImportException so they are reported
                // against this row.
                String rowID = MapImporter.KEY_ROW_ID.get(row);

                List<KeyValuePair<Integer, String>> newInvalidRecords = getNewInvalidRecords();
                // Invalid records take precedence over skips: when both occur, only the
                // invalid-record exception is built, with one message per line.
                if (!newInvalidRecords.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (KeyValuePair<Integer, String> invalidRecord : newInvalidRecords) {
                        String message = invalidRecord.getValue();
                        sb.append(message);
                        sb.append('\n');
                    }
                    problem =
                            new ImportException(rowID, sb.toString(), "Invalid records were found",
                                    null);
                } else {
                    // Example: with lastSkipCount 3 and a current skipCount of 4, an
                    // ImportException saying data on this row was skipped is created.
                    if (lastSkipCount != skipCount) {
                        problem =
                                new ImportException(rowID, "Some data on row \"" + rowID
                                        + "\" was skipped.", "Some data was skipped.", null, true);
                    }
                }
            } else if (problem != null && skipCount == lastSkipCount) {
                // since a problem was thrown but the number of skipped rows
                // was not incremented, let's do that
                getTool().incrementSkipCount();
            }

            // Read again after any increment above, so the next row compares against the current
            // count.
            lastSkipCount = getTool().getSkipCount();
            // Marks every invalid record known so far as processed, including those from a row
            // that failed with an exception, so they are not reported again against a later row.
            processedInvalidRecords.addAll(getTool().getInvalidRecords());

            // A cancellation is returned rather than cleared, with only a note left in the
            // results.
            if (problem instanceof CancellationException) {
                results.getExecuteItem().addNote(
                        Checklist.NoteType.PLAIN,
                        "This task was cancelled, so this import " +
                                "is probably incomplete.",
                        true,
                        true);
                // no need to add an exception or stack trace to the results; simply accept this
                // incomplete import
            } else if (problem instanceof ImportException) {
                // Row-level ImportExceptions, including those built above, are recorded and
                // cleared so that the import moves on to the next row.
                results.addThrowable(results.getExecuteItem(), problem, true);
                problem = null;
            } else if (problem != null) {
                // Any other exception is wrapped with lastRowID, which PrepRowIDProcessor set for
                // this row, and the generic message.
                ImportException importException =
                        new ImportException(lastRowID, genericErrorMessage, problem, null);
                results.addThrowable(results.getExecuteItem(), importException, true);

                // Only java.lang.Error subclasses stay returned; every other exception is cleared
                // after being recorded.
                if (problem instanceof Error) { // this may happen when there is an out-of-memory
                                                // error
                    // rethrow the error
                } else {
                    // at least we have information on the row that created the problem
                    problem = null; // and don't rethrow the problem so that import can continue
                }
            }
            return problem;
        }

        /**
         * Any records that exist in
         * ((AbstractImportJavaSourceCub)getTool()).getInvalidRecords() that aren't in this
         * collection must be new and should be returned by getNewInvalidRecords().
         */
        private Set<KeyValuePair<Integer, String>> processedInvalidRecords = new HashSet<>();

        /**
         * Returns the tool's records in list order. Set.add is true only for a record not seen
         * before, so this one call both filters and marks records as processed, and an equal
         * record is never returned twice.
         */
        private List<KeyValuePair<Integer, String>> getNewInvalidRecords() {
            List<KeyValuePair<Integer, String>> allRecords =
                    getTool().getInvalidRecords();
            // The initial capacity is only a sizing hint, taken from the difference of the two
            // sizes.
            List<KeyValuePair<Integer, String>> returnValue =
                    new ArrayList<>(allRecords.size()
                            - processedInvalidRecords.size());
            for (KeyValuePair<Integer, String> record : allRecords) {
                if (processedInvalidRecords.add(record)) {
                    returnValue.add(record);
                }
            }
            return returnValue;
        }
    }

    /**
     * This processor sets the capacity of the audit and error log tables and turns the bean audit
     * log on and off.
     *
     *
     */
    protected class ManageLogsProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem)
                throws Exception {
            // Deactivating the audit log ends validation reporting too, since
            // ValidationErrorSaveListener checks isActive before reporting.
            results.getBeanAuditLog().setActive(false);
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // Both table limits fall back to defaultTableCapacity, 500 unless changed, when their
            // parameters are absent.
            Integer max = defaultTableCapacity;
            try {
                // Each limit is parsed in its own try block, so a bad value for one table still
                // lets the other be set. A failure leaves that log at its existing capacity.
                int limit =
                        ParameterConstantsCub.PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT.get(
                                inContext.getParameters(), max);
                results.getImportExceptionLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(
                        results.getInitializationItem(),
                        new RuntimeException("An error occurred parsing the limit to the size of "
                                + "the \"Errors and Warnings\" table.", e),
                        true);
            }

            try {
                int limit =
                        ParameterConstantsCub.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(
                                inContext.getParameters(), max);
                results.getBeanAuditLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(results.getInitializationItem(),
                        new RuntimeException("An error occurred parsing the limit to the size of "
                                + "record auditing tables.", e),
                        true);
            }
            // Activated even if either limit failed to parse, so row auditing and validation
            // reporting still run.
            results.getBeanAuditLog().setActive(true);
        }
    }

    /**
     * This processor runs the registered post processors after the import.
     *
     *
     */
    protected class ManagePostProcessorProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        /**
         * The same map as CatalogBeansSaveListener.allBeans, so by postProcessImport it holds
         * every cataloged bean, keyed by row ID.
         */
        protected Map<String, List<X2BaseBean>> allBeans;

        public ManagePostProcessorProcessor(Map<String, List<X2BaseBean>> allBeans) {
            this.allBeans = allBeans;
        }

        @Override
        public Throwable postProcessImport(OperationContext context, Throwable problem)
                throws Exception {
            // Post processors run in registration order and each sees the same map, context,
            // results and factory. An exception from one leaves this method, and the remaining
            // ones in the loop do not run.
            for (PostProcessorCub postProcessor : postProcessors) {
                postProcessor.run(allBeans, context, results, importerFactory);
            }
            return problem;
        }
    }

    /**
     * This class records the performance timer in the results.
     *
     *
     */
    protected class ManagerPerformanceTimerProcessor extends
            ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem)
                throws Exception {
            // Delegates to the inherited recordPerformanceTimer with the results and the extra
            // HTML components map once the import has finished.
            recordPerformanceTimer(results, extraHtmlComponents);
            return problem;
        }
    }

    /**
     * This class stops and starts the transaction according to the parameters that are set. It also
     * prepares the HTML page so that the user knows how the import went.
     *
     *
     */
    protected class ManageTransactionProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        /**
         * Set from the save behavior in preProcessImport and read in postProcessImport. rollback
         * can also be switched on at the end when errors abort the save.
         */
        boolean abortForErrors;
        boolean requireTransaction;
        boolean rollback;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem)
                throws Exception {
            SaveState myState;

            // Only when a transaction was begun is there anything to commit or roll back here.
            if (requireTransaction) {
                SaveState rollbackState = SaveState.UNSAVED_BECAUSE_UNKNOWN;
                if (rollback) {
                    rollbackState = SaveState.UNSAVED_BECAUSE_PREVIEW;
                }

                // An error is either a problem still returned at the end or any ERROR note on the
                // whole checklist. Example: under SAVE_ZERO_ERRORS one error note sets rollback
                // and reports UNSAVED_BECAUSE_ERRORS. SAVE_NEVER skips this check and reports
                // UNSAVED_BECAUSE_PREVIEW.
                if (abortForErrors) {
                    if ((problem != null) ||
                            (results.getChecklist().getCount(Checklist.NoteType.ERROR) > 0)) {
                        rollbackState = SaveState.UNSAVED_BECAUSE_ERRORS;
                        rollback = true;
                    }
                }

                // The commit or rollback is timed, and the duration is shown on the records audit
                // item only when it exceeds 50 ms.
                long time = System.currentTimeMillis();
                if (rollback) {
                    getTool().getBroker().rollbackTransaction();
                    myState = rollbackState;
                } else {
                    getTool().getBroker().commitTransaction();
                    myState = SaveState.SAVED_AS_REQUESTED;
                }

                time = System.currentTimeMillis() - time;
                if (time > 50L) {
                    results.getRecordsAuditItem().setTime(time);
                }
            } else {
                // Without a transaction nothing is committed or rolled back here, and the state is
                // reported as SAVED_AS_REQUESTED.
                myState = SaveState.SAVED_AS_REQUESTED;
            }

            // The audit log's OID count decides whether a saved import reports that it changed no
            // records.
            updateHeader(myState, results.getBeanAuditLog().getAllOidCount());

            return problem;
        }

        /**
         * Sets up the transaction handling for the save behavior; the transaction is started here
         * if one is required.
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // SAVE_ALWAYS runs without a transaction, SAVE_NEVER always rolls back, and
            // SAVE_ZERO_ERRORS commits unless errors were found.
            ParameterConstantsCub.SaveBehavior saveBehavior = getSaveBehavior();
            switch (saveBehavior) {
                case SAVE_ALWAYS:
                    // Because requireTransaction is false here, postProcessImport never reads
                    // abortForErrors or rollback for this behavior.
                    abortForErrors = true;
                    requireTransaction = false;
                    rollback = true;
                    break;
                case SAVE_NEVER:
                    abortForErrors = false; // the what-if case always ignores errors
                    requireTransaction = true;
                    rollback = true;
                    break;
                case SAVE_ZERO_ERRORS:
                    abortForErrors = true;
                    requireTransaction = true;
                    rollback = false;
                    break;
                default:
                    // An unsupported behavior is reported and all three flags stay false. No
                    // transaction is begun, and the end state is SAVED_AS_REQUESTED.
                    results.addThrowable(
                            results.getInitializationItem(),
                            new RuntimeException("The save behavior \"" + saveBehavior +
                                    "\" is not supported in this import."), true);
                    return;
            }

            // The transaction begins before any row is imported, so every row's saves fall inside
            // it.
            if (requireTransaction) {
                getTool().getBroker().beginTransaction();
            }
        }
    }

    /**
     * This processor manages the row ID. This helps log records that were changed during an import
     * to the appropriate Row ID.
     *
     *
     */
    protected class PrepRowIDProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row,
                Throwable problem)
                throws Exception {
            // Clearing the audit log's row ID after each row attributes saves made between rows,
            // or after the import, to no row. lastRowID is kept, so getCurrentRowID and exception
            // wrapping still see the most recent row.
            results.getBeanAuditLog().setCurrentRowID(null);
            // Logs only when a problem is still being returned for this row; lastRowID is null
            // only before the first row starts.
            if ((lastRowID != null) && (problem != null)) {
                getTool().logToolMessage(Level.INFO, "Aborted at row \"" + lastRowID + "\"", false);
            }
            return problem;
        }

        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row)
                throws Exception {
            // Reads the row ID straight from the row map under its key and hands it to the bean
            // audit log, so the save listeners can group saves by row.
            lastRowID = (String) row.get("MapImporter#rowID");
            results.getBeanAuditLog().setCurrentRowID(lastRowID);
        }

    }

    /**
     * This processor just records the total amount of time it takes to run this import.
     *
     *
     */
    protected class TimeImportProcessor extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;

        long startTime;

        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem)
                throws Exception {
            // Wall-clock milliseconds between preProcessImport and postProcessImport, stored on
            // the execute item.
            long time = System.currentTimeMillis() - startTime;
            results.getExecuteItem().setTime(time);
            return problem;
        }

        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * This class listens to each save so that validation errors are reported in the results
     * instead of being silently ignored.
     *
     *
     */
    protected class ValidationErrorSaveListener implements BrokerSaveListener, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * This method calls <tt>com.lanvalix.fsc.core.k12.web.WebUtils.getMessage(...)</tt> using
         * reflection. The getMessage(...) method is overloaded; both versions are called and the
         * result with fewer curly-braces ("{" characters) is used, since it likely has more of its
         * placeholders filled in. On a tie the second result is used.
         *
         * If WebUtils cannot be used, this method simply returns the result of toString() applied
         * to <tt>error</tt>.
         */
        private String getMessage(ValidationError error, BeanManager.PersistenceKey persistenceKey) {
            try {
                // The class is looked up by name at run time, so it is not needed at compile time.
                // Any lookup or invocation failure falls to the catch below.
                Class webUtilsClass = Class.forName("com.lanvalix.fsc.core.k12.web.WebUtils");

                Method getMessageMethod1 = webUtilsClass.getMethod("getMessage",
                        new Class[] {ValidationError.class, BeanManager.PersistenceKey.class});
                Method getMessageMethod2 = webUtilsClass.getMethod("getMessage",
                        new Class[] {int.class, Object[].class, BeanManager.PersistenceKey.class});

                // Both methods are static and are invoked with a null target. The second receives
                // the error's cause and details instead of the error itself.
                String msg1 = (String) getMessageMethod1.invoke(null, new Object[] {error,
                        persistenceKey});
                String msg2 = (String) getMessageMethod2.invoke(null, new Object[] {error.getCause(),
                        error.getDetails(), persistenceKey});

                // Example: msg1 "Value {0} is too long" and msg2 "Value Name is too long" have 1
                // and 0 braces, so msg2 is returned.
                if (count(msg1, '{') >= count(msg2, '{')) {
                    return msg2;
                } else {
                    return msg1;
                }
            } catch (Throwable t) {
                // A null result from either method makes count throw, which also lands here and
                // yields error.toString().
                return error.toString();
            }
        }

        /**
         * Counts occurrences of c by scanning every character; str must not be null.
         */
        private int count(String str, char c) {
            int sum = 0;
            for (int index = 0; index < str.length(); index++) {
                if (str.charAt(index) == c) {
                    sum++;
                }
            }
            return sum;
        }

        @Override
        public void deletedBean(BrokerCub broker, X2BaseBean bean, long elapsedMillis,
                List<ValidationError> errors) {
            // deletes are not reported
        }

        @Override
        public void savedBean(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary,
                long elapsedMillis, List<ValidationError> errors,
                Map<String, Object> dirtyMembers, boolean newBean) {
            // Errors are reported only while the audit log is active, that is, between
            // ManageLogsProcessor's pre-import and post-import steps.
            if (results.getBeanAuditLog().isActive()) {
                if ((errors != null) && (errors.size() > 0)) {
                    String rowID = results.getBeanAuditLog().getCurrentRowID();
                    // Outside a row, the raw error list is wrapped in a RuntimeException for the
                    // execute item, without per-message lookup.
                    if (rowID == null) {
                        results.addThrowable(
                                results.getExecuteItem(),
                                new RuntimeException("Validation errors occurred: " + errors),
                                false);
                    } else {
                        List<String> errorStrings = new ArrayList<>();
                        for (ValidationError ve : errors) {
                            String msg = getMessage(ve, bean.getPersistenceKey());
                            errorStrings.add(msg);
                        }
                        ImportException e;

                        // One error gives its message alone. Several are joined through
                        // List.toString, for example "Validation errors occurred: [msg A, msg B]".
                        // In both cases the exception carries the current row ID and
                        // genericErrorMessage.
                        if (errorStrings.size() == 1) {
                            e =
                                    new ImportException(rowID, errorStrings.get(0),
                                            genericErrorMessage, null);
                        } else {
                            e =
                                    new ImportException(rowID, "Validation errors occurred: "
                                            + errorStrings, genericErrorMessage, null);
                        }
                        results.addThrowable(results.getExecuteItem(), e, true);
                    }
                }
            }
        }

        @Override
        public void savedBeanForced(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary,
                long elapsedMillis, boolean bypassEvents, boolean bypassLastModifiedTime,
                Map<String, Object> dirtyMembers, boolean newBean) {
            // forced saves carry no validation errors to report
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Must stay declared before managePostProcessors, whose initializer reads this listener's map.
     * Field initializers run in declaration order, so moving this field below would make that
     * initializer throw a NullPointerException.
     */
    private CatalogBeansSaveListener catalogAllBeansForPostProcessorListener =
            new CatalogBeansSaveListener();
    /**
     * Built in importData from the tool's broker, job and parameters; null until importData runs.
     */
    protected OperationContext context;
    /**
     * The default row limit for both the errors-and-warnings table and the bean audit table when
     * their parameters are not given.
     */
    protected int defaultTableCapacity = 500;
    /**
     * Extra components that are added to the results page.
     */
    protected Map<String, HtmlComponent> extraHtmlComponents = new LinkedHashMap<>();
    protected FeedbackForRowCount feedbackForRowCounts = new FeedbackForRowCount();

    /**
     * This generic error message will be used when a row throws an exception that is otherwise
     * undefined, or when a validation error is reported.
     */
    protected String genericErrorMessage = "An error occurred processing one or more rows.";
    /**
     * Extended with the file name by InitializeHtmlProcessor, and used as the title for both the
     * email and the HTML export.
     */
    protected String htmlPageTitle = "Import Results";
    /**
     * Assigned in importData. describeFile, several processors and exportResults all read it, so
     * they depend on importData having set it.
     */
    protected MapImporterFactory importerFactory;

    protected InitializeDecimalLimitParameterProcessor initializeDecimalLimitParameter =
            new InitializeDecimalLimitParameterProcessor();
    protected InitializeFileProcessor initializeFile = new InitializeFileProcessor();
    protected InitializeHtmlProcessor initializeHtmlPageTitle = new InitializeHtmlProcessor();
    protected String currentRowID = null;
    /**
     * Set from each row in preProcessRow and kept after the row ends, so it names the most recent
     * row.
     */
    protected String lastRowID = null;

    protected LogExceptionsProcessor logExceptions = new LogExceptionsProcessor();

    protected ManageLogsProcessor manageLogs = new ManageLogsProcessor();

    protected ManagerPerformanceTimerProcessor managePerformanceTimer =
            new ManagerPerformanceTimerProcessor();

    protected ManagePostProcessorProcessor managePostProcessors =
            new ManagePostProcessorProcessor(catalogAllBeansForPostProcessorListener.allBeans);

    protected ManageTransactionProcessor manageTransaction = new ManageTransactionProcessor();

    /**
     * Must be filled before rows are saved, because CatalogBeansSaveListener collects nothing
     * while this list is empty.
     */
    protected List<PostProcessorCub> postProcessors = new ArrayList<PostProcessorCub>();

    protected PrepRowIDProcessor prepRowIDForAuditLog = new PrepRowIDProcessor();
    protected HtmlImportResultsCub results;
    protected SaveState saveState = SaveState.UNDEFINED;

    protected TimeImportProcessor timeImport = new TimeImportProcessor();

    private ValidationErrorSaveListener validationErrorsListener =
            new ValidationErrorSaveListener();

    /**
     * Constructor for ImportHelperCub.
     */
    public ImportHelperCub(AbstractImportJavaSourceCub importJavaSource) {
        super(importJavaSource);

        // Tabs in the output default to true when the parameter is missing.
        results = new HtmlImportResultsCub(getTool(),
                PARAMETER_TABS_IN_OUTPUT.get(importJavaSource.getParameters(), Boolean.TRUE)
                        .booleanValue(), overlayManager);
        results.getInfoItem().setTitle("Job Setup");
        results.getExecuteItem().setTitle("Import Table Data");

        // The listeners are added to the tool's broker at construction, so they see every save
        // made through it from now on. ValidationErrorSaveListener acts only while the audit log
        // is active; the catalog listener needs only registered post processors.
        importJavaSource.getBroker().addSaveListener(results.getBeanAuditLog());
        importJavaSource.getBroker().addSaveListener(validationErrorsListener);
        importJavaSource.getBroker().addSaveListener(catalogAllBeansForPostProcessorListener);
    }

    /**
     * Creates a map importer factory that will pick a suitable format.
     *
     * @param sourceFile File
     * @return MapImporterFactory
     */
    protected MapImporterFactory createFactory(File sourceFile) throws Exception {
        // The tool's character encoding is passed to the default factory, which chooses the format
        // for sourceFile.
        String encodingName = getTool().getCharacterEncoding();

        return TableDataFormat.createDefaultMapImporterFactory(sourceFile, encodingName);
    }

    /**
     * Creates the importer for this implementation.
     *
     * @return ConfigurableDataImporter
     */
    protected ConfigurableDataImporter createImporter() {
        ConfigurableDataImporter importer = new ConfigurableDataImporter() {
            /**
             * @param inRow Map
             * @param mapImporter MapImporter
             * @see
             *      com.lanvalix.cust.io.importer.ConfigurableDataImporter#importRow(com.lanvalix.cust
             *      .io.OperationContext, java.util.Map,
             *      com.lanvalix.cust.io.importer.MapImporter)
             */
            @Override
            protected void importRow(OperationContext inContext, Map inRow,
                    MapImporter mapImporter)
                                    throws ImportException {
                Map row;
                // The tool always receives a CaseInsensitiveMap; a row that already is one is
                // passed through as is.
                if (inRow instanceof CaseInsensitiveMap) {
                    row = inRow;
                } else {
                    row = CaseInsensitiveMap.create(inRow, false);
                }

                // Captured before the import so that the wrapping exception below can name the
                // row.
                String rowID = MapImporter.KEY_ROW_ID.get(row);
                try {
                    getTool().importRecord(inContext, row, mapImporter);
                    rowID = null;
                } catch (ImportException e) {
                    // ImportExceptions already carry row details and pass through unchanged.
                    throw e;
                } catch (Exception e) {
                    String detailMsg = genericErrorMessage;

                    try {
                        /*
                         * A MySQL data truncation names the column that was too long; if that
                         * column is a string field, report its maximum length to the user.
                         */
                        if (e instanceof PersistenceBrokerSQLException) {
                            if (e.getCause() != null
                                    && "com.mysql.jdbc.MysqlDataTruncation"
                                            .equals(e.getCause().getClass().getName())) {
                                String msg = e.getCause().getMessage();
                                // Example: the message "Data truncation: Data too long for column
                                // 'ABC' at row 1" yields ABC, the text between the prefix and the
                                // next single quote.
                                if (msg.startsWith("Data truncation: Data too long for column '")) {
                                    String column =
                                            msg.substring("Data truncation: Data too long for column '"
                                                    .length());
                                    column = column.substring(0, column.indexOf('\''));

                                    // If no field matches, getField returns null and the next line
                                    // throws. The catch below swallows that, leaving the generic
                                    // message.
                                    DataDictionaryField field = getField(inContext.getBroker(), column);

                                    int length = field.getLength();
                                    // A length of 0 or a database type of "X" means no limit is
                                    // reported. Example: a string field of length 10 gives "The
                                    // column "ABC" can only be 10 characters."
                                    boolean ignoreLength =
                                            "X".equals(field.getDatabaseType()) ||
                                                    length == 0;

                                    if (field.isString() && !ignoreLength) {
                                        detailMsg = "The column \"" + column + "\" can only be " +
                                                length + " characters.";
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // the original exception is the one worth reporting
                    }
                    // The ImportException is built before the finally block runs, so it still
                    // carries the row ID captured above.
                    throw new ImportException(rowID, detailMsg, genericErrorMessage, e, null);
                } finally {
                    rowID = null;
                }
            }

            // Scans every column of every known table and returns the first whose database name or
            // column OID equals columnID; returns null when none match.
            private DataDictionaryField getField(X2Broker broker, String columnID) {
                for (BeanTablePath btp : BeanTablePath.getAllTables()) {
                    for (BeanColumnPath bcp : btp.getColumns()) {
                        // match either the database column name or the column OID
                        if (bcp.getDatabaseName().equals(columnID) ||
                            bcp.getColumnOid().equals(columnID)
                        ) {
                            return bcp.getField(broker);
                        }
                    }
                }

                return null;
            }
        };

        // All these processors share this helper's fields. ManageTransactionProcessor begins the
        // transaction before the rows and ends it after them, and initializeFile reads the
        // importerFactory that importData has already assigned.
        importer.addProcessor(initializeHtmlPageTitle,

                managePerformanceTimer,

                manageTransaction,

                manageLogs,

                initializeFile, initializeDecimalLimitParameter,

                timeImport, prepRowIDForAuditLog, managePostProcessors, feedbackForRowCounts,

                logExceptions);
        return importer;
    }

    /**
     * Describe the file that is being processed, perhaps using an overlay.
     *
     * @param file File
     * @throws Exception exception
     */
    protected void describeFile(File file) throws Exception {
        // These three notes are written before the file is read, so they appear even if reading
        // fails below.
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job Name: " + getTool().getJob().getTool().getName(),
                true, true);
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job ID: " + getTool().getJob().getTool().getId(),
                true, true);
        results
                .getInfoItem()
                .addNote(
                        Checklist.NoteType.PLAIN,
                        "File: " + file.getName() + " (" + TextUtils.formatFileSize(file.length())
                                + ")",
                        true, true);
        // Starts the timer that is recorded on the info item once the sheet notes are written.
        long time = System.currentTimeMillis();

        // A separate MapImporter from the same factory reads the whole file once just to describe
        // it; try-with-resources closes it afterwards.
        try (MapImporter importer = importerFactory.createMapImporter()) {
            results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                    "Format: " + importer.getFormatDescription());

            Map<String, String> rowData = new LinkedHashMap<>();

            // A local summary of one sheet: every column name seen in any row, in first-seen
            // order, plus the number of rows read and the last row ID.
            class SheetDescription {
                Collection<String> columns = new LinkedHashSet<>();
                String myLastRowID;
                int rowCount = 0;

                @Override
                public String toString() {
                    // Drops the row ID key so that it is not listed as a column.
                    columns.remove("MapImporter#rowID");

                    // guess the original row count based on the row ID
                    String s = MapImporter.removeSheetName(myLastRowID);
                    // Example: a last row ID of "120.2", after the sheet name is removed, becomes
                    // "120"; with 118 rows read the text begins "118 (originally 120) rows". If
                    // that part is not an integer, parseInt throws NumberFormatException, which
                    // the caller's RuntimeException handler records.
                    int dotIndex = s.indexOf('.');
                    if (dotIndex != -1) {
                        s = s.substring(0, dotIndex);
                    }

                    StringBuffer dimensions = new StringBuffer();

                    int originalRowCount = Integer.parseInt(s);
                    if (originalRowCount == rowCount) {
                        dimensions.append(numberFormat.format(rowCount) + " rows");
                    } else {
                        dimensions.append(
                                numberFormat.format(rowCount) + " (originally " +
                                        numberFormat.format(originalRowCount) + ") rows");
                    }

                    StringBuffer columnDescription = new StringBuffer();
                    // Names are joined with ", ", and ", and " goes before the last one. Columns
                    // A, B and C become "A", "B", and "C"; two columns become "A", and "B". Each
                    // name is HTML-encoded inside em tags.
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

                        columnDescription.append("\"<em>");
                        columnDescription.append(HtmlEncoder.encode(column));
                        columnDescription.append("</em>\"");
                    }
                    dimensions.append(" by " + numberFormat.format(columns.size()) +
                            " columns (" + columnDescription.toString() + ")");
                    return dimensions.toString();
                }
            }

            Map<String, SheetDescription> sheetToColumnName =
                    new LinkedHashMap<String, SheetDescription>();
            // Each row's keys are added to its sheet's column set, so a column present in only
            // some rows is still listed.
            while (importer.nextMap(rowData)) {
                String rowID = MapImporter.KEY_ROW_ID.get(rowData);
                String sheetName = MapImporter.getSheetName(rowID);
                // Rows whose ID names no sheet are grouped under "Default".
                if (sheetName == null) {
                    sheetName = "Default";
                }
                SheetDescription description = sheetToColumnName.get(sheetName);
                if (description == null) {
                    description = new SheetDescription();
                    sheetToColumnName.put(sheetName, description);
                }
                description.rowCount++;
                description.columns.addAll(rowData.keySet());
                description.myLastRowID = rowID;

                // Checked on every row so that an interrupted thread stops the scan of a large
                // file.
                ThreadUtils.checkInterrupt();
                // A fresh map for each row keeps one row's keys out of the next.
                rowData = new LinkedHashMap<String, String>();
            } // while nextMap

            StringBuffer sheetDescription = new StringBuffer();

            try {
                String[] sheets = sheetToColumnName.keySet().toArray(
                        new String[sheetToColumnName.size()]);
                // Several sheets produce one note, "Sheets: a, b, and c", where each name is an
                // overlay link to that sheet's description; two sheets read "a, and b".
                if (sheets.length > 1) {
                    sheetDescription.append("Sheets: ");

                    for (int index = 0; index < sheets.length; index++) {
                        SheetDescription d = sheetToColumnName.get(sheets[index]);

                        if (index == sheets.length - 1) {
                            sheetDescription.append("and ");
                        }

                        sheetDescription.append("<em>" +
                                overlayManager.createOverlayLink(HtmlEncoder.encode(sheets[index]),
                                        d.toString()) +
                                "</em>");

                        if (index != sheets.length - 1) {
                            sheetDescription.append(", ");
                        }
                    }
                } else if (sheets.length == 1) {
                    // A single sheet's description is written directly, without the sheet's name.
                    SheetDescription d = sheetToColumnName.values().iterator().next();
                    results.getInfoItem().addNote(Checklist.NoteType.PLAIN, d.toString());
                } else if (sheets.length == 0) {
                    // Zero sheets means nextMap returned no rows, which is flagged as a warning.
                    results.getInfoItem().addNote(Checklist.NoteType.WARNING,
                            "This file does not appear to contain any data.", true, true);
                }

                if (sheetDescription.length() > 0) {
                    results.getInfoItem().addNote(Checklist.NoteType.PLAIN, sheetDescription.toString());
                }

                results.getInfoItem().setTime(System.currentTimeMillis() - time);
            } catch (RuntimeException runtimeError) {
                // Failures while building the descriptions, such as an unparseable row ID, are
                // recorded on the info item, and the info item's time is then left unset.
                results.addThrowable(results.getInfoItem(), runtimeError, true);
            }
        }
    }

    /**
     * Export the results.
     *
     * @param out OutputStream
     * @throws Exception exception
     */
    public boolean exportResults(OutputStream out) throws Exception {
        // The map is keyed by name, so calling this twice leaves a single Parameters entry.
        extraHtmlComponents.put("Parameters", createParametersComponent());
        updateSummaryItemsForExport(results);

        HtmlImportResultsCub.ImportExceptionLog olog = results.getImportExceptionLog();
        // The exception log builds its section from the factory and the overlay manager; a null
        // component adds no section.
        HtmlComponent logComponent = olog.getHtmlComponent(importerFactory, overlayManager);
        if (logComponent != null) {
            results.getSections().addComponent(olog.getTitle(), logComponent);
        }

        List<HtmlComponent> additionalBlocks = new ArrayList<HtmlComponent>(1);
        // The column-hiding script is added only when the exception log has entries.
        if (!results.getImportExceptionLog().isEmpty()) {
            additionalBlocks.add(new HtmlGenericBlock("<script> hideUnusedColumns(); </script>"));
        }
        // The results are emailed on every call, whether or not HTML is then written to out.
        emailResults(results, null, htmlPageTitle, extraHtmlComponents, additionalBlocks);

        // HTML is written only when a stream is given and isUseCubExport allows it.
        // try-with-resources closes out, so the caller cannot write to it afterwards. The return
        // value tells whether the HTML was written.
        if (out != null && isUseCubExport()) {
            try (OutputStream myOut = out) {
                results.writeHtml(myOut, htmlPageTitle, extraHtmlComponents, additionalBlocks);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the current row ID, if one is being processed.
     *
     * @return String
     */
    public String getCurrentRowID() {
        // lastRowID is not cleared after a row, so after the import this still returns the last
        // row processed, or null if no row ever started.
        return lastRowID;
    }

    /**
     * Converts a value to a plain date. This method supports dates which are recognized 1) in Java
     * and 2) by MS Excel.
     *
     * @param value Object
     * @param dateFormat PlainDateFormat which parses dates
     * @return PlainDate
     * @throws ParseException Parse exception
     */
    public PlainDate getDate(Object value, PlainDateFormat dateFormat) throws ParseException {
        PlainDate returnValue = null;
        if (value != null) {
            if (value instanceof Date) { // the java.sql.Date and java.sql.TimeStamp are
                                         // types of java.util.Date
                returnValue = new PlainDate((Date) value);
            } else if (value instanceof PlainDate) {
                returnValue = (PlainDate) value;
            } else {
                String str = value.toString();

                // StringUtils.isNumeric accepts only strings of digits, so "45000" is read as an
                // Excel serial date, while "45000.5", "-1", "" and text dates go to dateFormat.
                if (StringUtils.isNumeric(str)) {
                    Date date = ExcelDateUtil.getJavaDate(Double.parseDouble(str), false);
                    returnValue = new PlainDate(date);
                } else {
                    returnValue = dateFormat.parse(str);
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns a unique file. If another file with the requested name already exists, this method
     * keeps trying more names until a unique file is found.
     *
     * @param dir
     *        the directory in which the file should be created
     * @param fileName
     *        the suggested name for the file that will be added to <tt>dir</tt>
     * @return File
     */
    protected File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);

        int ctr = 2;
        // The name is split at the last dot, so "report.csv" tries "report 2.csv", "report 3.csv"
        // and so on, "data" tries "data 2", and "a.tar.gz" tries "a.tar 2.gz".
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

        // The requested name is used as is when no file has it, and numbering starts at 2. This
        // only checks for existence; no file is created.
        while (file.exists()) {
            file = new File(dir, lhs + " " + ctr + rhs);
            ctr++;
        }

        return file;
    }

    /**
     * Sets the header based on the save state.
     *
     * @param currentSaveState SaveState
     * @param modifiedBeanCount int
     */
    protected void updateHeader(SaveState currentSaveState, int modifiedBeanCount) {
        results.getHeader().setTitle("Import Results");
        // SAVED_AS_REQUESTED with zero modified beans reports no change. Any state not matched
        // below, such as UNSAVED_BECAUSE_UNKNOWN or UNDEFINED, gets the fatal-error text.
        if (currentSaveState == SaveState.SAVED_AS_REQUESTED) {
            if (modifiedBeanCount == 0) {
                results.getHeader().setDescription("This import didn't change any records.");
            } else {
                results.getHeader().setDescription("Your changes are saved to the database.");
            }

        } else if (currentSaveState == SaveState.UNSAVED_BECAUSE_PREVIEW) {
            results.getHeader().setDescription(
                    "Your changes are not saved to the database because you asked to run "
                            +
                            "this import in preview-only mode.");
        } else if (currentSaveState == SaveState.UNSAVED_BECAUSE_ERRORS) {
            results.getHeader().setDescription(
                    "Your changes are not saved to the database because errors were " +
                            "detected.");
        } else {
            results.getHeader().setDescription(
                    "A fatal error occurred; the state of this import is unknown.");
        }
        // The banner image comes from the save state itself.
        results.setTopRightBanner(currentSaveState.getBannerImage());
    }

    /**
     * Uses the configurable importer to import the data.
     *
     * @param sourceFile File
     * @throws Exception exception
     */
    public void importData(File sourceFile) throws Exception {
        // start() returning true is treated as the monitor not having been started by initialize.
        // The problem is recorded and logged, but the import still runs.
        if (getTool().getToolMonitor().start()) {
            String specificMsg = "The method initialize() was not called, or it did not start " +
                    "the PerformanceTimer. Please verify that if this tool overrides methods like " +
                    "ToolJavaSource.initialize() then it also calls super.initialize().";
            String overviewMsg = "One or more errors came up when initializing this tool.";

            results.addThrowable(
                    results.getInitializationItem(),
                    new ImportException(null, specificMsg, overviewMsg, null, true),
                    false);
            getTool().logToolMessage(Level.WARNING, specificMsg, false);
        }

        context = new OperationContext(getTool().getBroker(), getTool().getJob(),
                getTool().getParameters());
        // Any Throwable from creating the factory or from importFile is recorded on the
        // initialization item instead of reaching the caller.
        try {
            // Assigned to the field before the importer runs, because the processors and
            // describeFile read it.
            importerFactory = createFactory(sourceFile);
            ConfigurableDataImporter importer = createImporter();
            importer.importFile(importerFactory, context);
        } catch (Throwable t) {
            results.addThrowable(results.getInitializationItem(), t, true);
        }
    }

    /**
     * Method to convert a Map back into a row ready to be written as a string.
     *
     * @param row Map<String, Object>
     * @param mapImporter MapImporter
     * @return List
     */
    public List<String> convertMapToList(Map row, MapImporter mapImporter) {
        // Values follow the importer's column order. Missing or null values become "", so the list
        // has one entry per column; for example, columns [A, B] and the row {A=1} give ["1", ""].
        String[] columnNames = mapImporter.getColumns();

        List<String> columns = new ArrayList<String>(columnNames.length);

        for (String columnName : columnNames) {
            Object value = row.get(columnName);
            if (value == null) {
                value = "";
            }

            columns.add(value.toString());
        }
        return columns;
    }

    /**
     * Returns the import results.
     *
     * @return HtmlImportResultsCub
     */
    @Override
    public HtmlImportResultsCub getResults() {
        return results;
    }

    /**
     * Gets the extra html components.
     *
     * @return Map
     */
    public Map<String, HtmlComponent> getExtraHtmlComponents() {
        return extraHtmlComponents;
    }

    /**
     * Returns the HTML page title.
     *
     * @return String
     */
    public String getHtmlPageTitle() {
        return htmlPageTitle;
    }

    /**
     * Sets the HTML page title.
     *
     * @param newHtmlPageTitle cannot be null
     */
    public void setHtmlPageTitle(String newHtmlPageTitle) {
        if (newHtmlPageTitle == null) {
            throw new NullPointerException();
        }

        htmlPageTitle = newHtmlPageTitle;
    }

    /**
     * Returns the row number associated with <tt>row</tt>.
     *
     * @param row Map
     * @return int the row number
     * @throws ImportException unrecognized row ID
     */
    public int getRowNumber(Map row) throws ImportException {
        String rowID = MapImporter.KEY_ROW_ID.get(row);
        try {
            // Works only for simple row IDs: what remains after the sheet name is removed must be
            // an integer. "57" gives 57, while "57.1" throws NumberFormatException, which becomes
            // an ImportException naming the row ID.
            int lineNumber = Integer.valueOf(MapImporter.removeSheetName(rowID));
            return lineNumber;
        } catch (NumberFormatException nfe) {
            throw new ImportException(rowID,
                    "You may have used the preprocessor to create a more complex structure "
                            + "than this version of the importer can parse. Unrecognized row ID: "
                            + rowID,
                    "Unable to convert KEY_ROW_ID to a numeric row number", null);
        }
    }
}
