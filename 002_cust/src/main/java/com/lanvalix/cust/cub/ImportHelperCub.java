package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.ExcelDateUtil;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.io.format.PlainDateFormat;
import com.lanvalix.cust.io.html.Checklist.NoteType;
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
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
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
 * Helper class for "tools" of type "Import Data". This helper does not extend ImportJavaSourceCub; it is a standalone class that is
 * attached to an AbstractImportJavaSourceCub.
 *
 * Tools should instantiate this helper by calling a line like
 * <blockquote><pre>helper = new ImportHelperCub(this);</pre></blockquote>
 * If the tool wants to import multiple input files, then that tool should use a single helper
 * instance and call helper.importData() multiple times.
 * <br>
 * This is a list of parameters used by this helper: PARAMETER_BEAN_AUDIT_TABLE_LIMIT,
 * PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT, PARAMETER_FILE, PARAMETER_MAX_DECIMAL_LENGTH, PARAMETER_TABS_IN_OUTPUT.
 * <br>
 * A typical "final outcome" after running this class's importData() method is to call exportResults.
 *
 */
@SuppressWarnings ({"unchecked", "rawtypes"})
public class ImportHelperCub extends ToolHelperCub<AbstractImportJavaSourceCub> implements Serializable, HasResults {

    private static final long serialVersionUID = 1L;

    protected class CatalogBeansSaveListener implements BrokerSaveListener, Serializable {

        private static final long serialVersionUID = 1L;

        protected Map<String, List<X2BaseBean>> allBeans = new LinkedHashMap<String, List<X2BaseBean>>();

        /**
         * Process the new saved bean.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of save()
         *        or deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyStorageObject() or notifyDeletedObject(). A value of 0 suggests
         *        zero-elapsed-time, but may be an indicator that no time was recorded because the
         *        PersistenceBroker for this bean row was reused, so the cache already held the bean
         *        for re-save.
         * @param errors List<ValidationError>
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBean(BrokerCub broker,
                              X2BaseBean bean,
                              DataDictionary dictionary,
                              long elapsedMillis,
                              List<ValidationError> errors,
                              Map<String, Object> dirtyMembers,
                              boolean newBean) {
            // With no post processors registered nothing is cataloged, so a processor added after
            // saves have started misses the earlier beans.
            if (postProcessors.size() == 0) {
                return;
            }

            // Only saves without validation errors are kept. Beans are grouped by the audit log's
            // current row ID, with "" for saves outside a row.
            if (errors == null || errors.size() == 0) {

                String rowID = results.getBeanAuditLog().getCurrentRowID();
                if (rowID == null) {
                    rowID = "";
                }

                List<X2BaseBean> beans = allBeans.get(rowID);
                if (beans == null) {
                    beans = new ArrayList<X2BaseBean>();
                    allBeans.put(rowID, beans);
                }
                // Each bean appears at most once per row even if it is saved several times;
                // contains() scans that row's list linearly.
                if (!beans.contains(bean)) {
                    beans.add(bean);
                }
            }
        }

        /**
         * Save event received.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of save()
         *        or deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyStorageObject() or notifyDeletedObject(). A value of 0 suggests
         *        zero-elapsed-time, but may be an indicator that no time was recorded because the
         *        PersistenceBroker for this bean row was reused, so the cache already held the bean
         *        for re-save.
         * @param bypassEvents
         * @param bypassLastModifiedTime
         * @param dirtyMembers
         * @param newBean
         */
        @Override
        public void savedBeanForced(BrokerCub broker,
                                    X2BaseBean bean,
                                    DataDictionary dictionary,
                                    long elapsedMillis,
                                    boolean bypassEvents,
                                    boolean bypassLastModifiedTime,
                                    Map<String, Object> dirtyMembers,
                                    boolean newBean) {
            // Forced saves carry no validation errors, so passing null errors always catalogs the
            // bean.
            savedBean(null, bean, null, elapsedMillis, null, null, newBean);
        }

        /**
         * Called after any bean has been deleted.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of
         *        deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyDeletedObject(). A value of 0 suggests zero-elapsed-time, but may be an
         *        indicator that no time was recorded because the beanListener's record currently
         *        said deleted, an exception was probably thrown from deleted(), and it continued.
         * @param errors List<ValidationError>
         */
        @Override
        public void deletedBean(BrokerCub broker, X2BaseBean bean, long elapsedMillis, List<ValidationError> errors) {
            // no need to record newly deleted beans.
        }
    }

    /**
     * Process counts the rows imported without problems, with errors, and with warnings only, and summarizes these counts as
     * plain notes in the execute item.
     */
    protected class FeedbackForRowCount extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        int errorCtr = 0;
        int errorRowCtr = 0;
        /**
         * These row totals are never reset in this class, so on a helper reused for several files
         * they accumulate across imports.
         */
        int goodRowCtr = 0;
        int warningCtr = 0;
        int warningOnlyRowCtr = 0;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // Singular and plural wording differ; when no row is good, no note is added.
            if (goodRowCtr == 1) {
                results.getExecuteItem().addNote(NoteType.PLAIN, "1 row was imported without any warnings or errors.", true, true);
            } else {
                if (goodRowCtr > 1) {
                    results.getExecuteItem().addNote(NoteType.PLAIN,
                            numberFormat.format(goodRowCtr) + " rows were imported without any warnings or errors.",
                            true, true);
                }
            }

            if (errorRowCtr > 0) {
                // In the first branch below warningOnlyRowCtr is 0, so totalBadRows equals
                // errorRowCtr and is at least 1.
                int totalBadRows = errorRowCtr + warningOnlyRowCtr;
                if (warningOnlyRowCtr == 0) { //error rows only
                    if (totalBadRows == 1) {
                        results.getExecuteItem().addNote(NoteType.PLAIN, "1 row was imported with an error.", true, true);
                    } else {
                        if (totalBadRows > 1) {
                            results.getExecuteItem().addNote(NoteType.PLAIN,
                                    numberFormat.format(totalBadRows) + " rows were imported with an error.", true, true);
                        }
                    }
                } else { //some number of warning-only rows and error rows
                    results.getExecuteItem().addNote(NoteType.PLAIN,
                            numberFormat.format(totalBadRows) + " rows triggered errors or warnings.", true, true);
                }
            } else {
                if (warningOnlyRowCtr > 0) { //warning rows only
                    if (warningOnlyRowCtr == 1) {
                        results.getExecuteItem().addNote(NoteType.PLAIN, "1 row triggered a warning.", true, true);
                    } else {
                        if (warningOnlyRowCtr > 1) {
                            results.getExecuteItem().addNote(NoteType.PLAIN,
                                    numberFormat.format(warningOnlyRowCtr) + " rows triggered a warning.", true, true);
                        }
                    }
                }
            }

            // The pointer to the errors table is added only when the log has a title and a
            // positive capacity, so the section exists to point at. Without tabs the title becomes
            // a link to the #resultsErrorsAndWarnings anchor.
            if (((errorRowCtr + warningOnlyRowCtr) > 0) &&
                    (results.getImportExceptionLog().getTitle() != null) &&
                    (results.getImportExceptionLog().getCapacity() > 0)) {
                if (results.isUsingTabs()) {
                    results.getExecuteItem().addNote(NoteType.PLAIN,
                            "See the section titled \"" + results.getImportExceptionLog().getTitle() +
                                    "\" for more details.");
                } else {
                    results.getExecuteItem().addNote(NoteType.PLAIN,
                            "See the section titled <a href=#resultsErrorsAndWarnings>\"" +
                                    results.getImportExceptionLog().getTitle() + "\"</a> for more details.");
                }
            }

            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessRow(com.lanvalix.cust.io.OperationContext,
         *      java.util.Map, java.lang.Throwable)
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem) throws Exception {
            int newErrorCount = results.getImportExceptionLog().getErrorCount();
            int newWarningCount = results.getImportExceptionLog().getWarningCount();

            // A row counts as good only if neither the error count nor the warning count moved
            // since preProcessRow took its snapshot. A row that adds both errors and warnings
            // counts as an error row. For example, going from 3 errors/5 warnings to 3 errors/6
            // warnings is a warning-only row.
            if ((newErrorCount == errorCtr) &&
                    (newWarningCount == warningCtr)) {
                goodRowCtr++;
            } else {
                if (newErrorCount != errorCtr) {
                    errorRowCtr++;
                } else {
                    warningOnlyRowCtr++;
                }
            }
            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessRow(com.lanvalix.cust.io.OperationContext,
         *      java.util.Map)
         */
        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // This snapshot is taken before each row so postProcessRow can tell which log entries
            // the row added; the log totals themselves span the whole import.
            errorCtr = results.getImportExceptionLog().getErrorCount();
            warningCtr = results.getImportExceptionLog().getWarningCount();
        }
    }

    /**
     * Process imports by looking for the PARAMETER_MAX_DECIMAL_LENGTH parameter and adding a filter that imposes that maximum
     * number length.
     *
     */
    protected class InitializeDecimalLimitParameterProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) {
            try {
                Integer maxNumberLength = PARAMETER_MAX_DECIMAL_LENGTH.get(inContext.getParameters());
                if (maxNumberLength != null) {
                    // The filter goes on the factory of the current importData call, because
                    // importData builds a new factory for each file.
                    importerFactory.addFilter(new ImposeMaxNumberLengthFilter(maxNumberLength.intValue(), results));
                }
            } catch (NumberFormatException e) {
                // A non-numeric parameter records an initialization error, and the import runs
                // without a length limit.
                results.addThrowable(results.getInitializationItem(), new RuntimeException("The maxNumberLength attribute was not recognized.",
                        e),
                        true);
            }
        }

    }

    /**
     * Process imports by looking for the PARAMETER_FILE parameter and describing that file.
     *
     */
    protected class InitializeFileProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            File sourceFile = PARAMETER_FILE.get(inContext.getParameters());

            // A failure while describing the file is recorded on the info item and does not stop
            // the import.
            try {
                describeFile(sourceFile);
            } catch (Throwable t) {
                results.addThrowable(results.getInfoItem(), t, true);
            }
        }
    }

    /**
     * Process imports by updating the HTML page title with the name of the input file.
     *
     */
    protected class InitializeHtmlProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            File file = PARAMETER_FILE.get(inContext.getParameters());
            // The file name is appended on every import, so a helper used for two files ends with
            // a title like "Import Results (a.csv) (b.csv)".
            htmlPageTitle += " (" + file.getName() + ")";
        }
    }

    /**
     * Process imports by catching errors thrown from the tool, or Java exceptions that are uncaught,
     * and convert them into notes in the Checklist.
     *
     */
    protected class LogExceptionsProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        int lastSkipCount = 0;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessRow(com.lanvalix.cust.io.OperationContext,
         *      java.util.Map, java.lang.Throwable)
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem) throws Exception {
            // The skip count is read before any increment below. Comparing it with the value saved
            // after the previous row shows whether this row skipped data.
            final int skipCount = getTool().getSkipCount();
            if (problem == null) {
                // A row that raised no exception can still be reported. Newly added invalid
                // records become one ImportException whose detail lists their messages one per
                // line. Failing that, a change in the skip count becomes a "data was skipped"
                // exception. When the row did fail, its invalid records are not listed, but the
                // addAll below still marks them as processed.
                String rowID = MapImporter.KEY_ROW_ID.get(row);
                List<KeyValuePair<Integer, String>> newInvalidRecords = getNewInvalidRecords();
                if (!newInvalidRecords.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (KeyValuePair<Integer, String> invalidRecord : newInvalidRecords) {
                        String message = (String) invalidRecord.getValue();
                        sb.append(message);
                        sb.append('\n');
                    }
                    problem = new ImportException(rowID, sb.toString(), "Invalid records were found", null);
                } else if (lastSkipCount != skipCount) {
                    problem = new ImportException(rowID,
                            new StringBuilder("Some data on row \"").append(rowID).append("\" was skipped.").toString(),
                            "Some data was skipped.",
                            null, true);
                }
            } else {
                // Count the failed row as skipped if the tool did not already increment the skip count.
                if (problem != null) {
                    if (skipCount == lastSkipCount) {
                        getTool().incrementSkipCount();
                    }
                }
            }

            // The count is read again after the possible increment, so the next row compares
            // against this row's final count.
            lastSkipCount = getTool().getSkipCount();

            // Mark all current invalid records as processed so they are not reported again.
            processedInvalidRecords.addAll(getTool().getInvalidRecords());

            // Cancellation is checked first and returned unchanged, so the importer stops instead
            // of treating it as a row error.
            if (problem instanceof CancellationException) {
                results.getExecuteItem().addNote(NoteType.PLAIN,
                        "This task was cancelled, so this import is probably incomplete.", true, true);
                return problem;
            }

            if (problem instanceof ImportException) {
                results.addThrowable(results.getExecuteItem(), problem, true);

                // Do not propagate the problem; otherwise, the importer will abort this import
                return null;
            }

            if (problem != null) {
                // The exception is wrapped with the row ID stored by PrepRowIDProcessor and the
                // generic message, so the entry lands on that row in the errors table.
                ImportException importException =
                        new ImportException(lastRowID, genericErrorMessage, problem, null);

                results.addThrowable(results.getExecuteItem(), importException, true);

                // Propagate errors, but not other exceptions
                if (problem instanceof Error) {
                    return problem;
                }

                return null;
            }

            return null;
        }

        private List<KeyValuePair<Integer, String>> getNewInvalidRecords() {
            List<KeyValuePair<Integer, String>> allRecords = getTool().getInvalidRecords();
            // The initial capacity is the expected number of unseen records; for example, 10
            // records with 7 already processed gives 3.
            List<KeyValuePair<Integer, String>> returnValue = new ArrayList<>(allRecords.size() - processedInvalidRecords.size());
            for (KeyValuePair<Integer, String> record : allRecords) {
                // add() returns true only for a record not seen before, so this one call both
                // filters the record and marks it as processed.
                if (processedInvalidRecords.add(record)) {
                    returnValue.add(record);
                }
            }
            return returnValue;
        }

        private Set<KeyValuePair<Integer, String>> processedInvalidRecords = new HashSet<KeyValuePair<Integer, String>>();

    }

    /**
     * Process imports by setting the capacities of the logs from the import parameters and activating the bean audit log.
     *
     */
    protected class ManageLogsProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // The audit log is active only between preProcessImport and this point.
            // ValidationErrorSaveListener checks that flag, so saves outside this window are not
            // reported as row errors.
            results.getBeanAuditLog().setActive(false);
            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            // Both limits default to defaultTableCapacity (500), read at the start of each import,
            // so changing that field affects later runs.
            Integer max = defaultTableCapacity;

            // inspect the "Errors and Warnings table limit" parameter
            try {
                int limit = PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT.get(inContext.getParameters(),
                        max).intValue();
                // On a bad parameter the exception is recorded, the log keeps its previous
                // capacity, and the import still runs.
                results.getImportExceptionLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(results.getInitializationItem(), new RuntimeException(
                        "An error occurred parsing the limit to the size of the \"Errors and Warnings\" table.",
                        e), true);
            }

            // inspect the "Bean audit table limit" parameter
            try {
                int limit = PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(inContext.getParameters(),
                        max).intValue();
                results.getBeanAuditLog().setCapacity(limit);
            } catch (Exception e) {
                results.addThrowable(results.getInitializationItem(), new RuntimeException(
                        "An error occurred parsing the limit to the size of record auditing tables.",
                        e), true);
            }

            // start recording beans saved to record auditing table
            results.getBeanAuditLog().setActive(true);
        }
    }

    /**
     * Process imports by running the post processors on the beans saved during the import.
     *
     */
    protected class ManagePostProcessorProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;
        protected Map<String, List<X2BaseBean>> allBeans;

        /**
         * Instantiates a new manage post processor processor.
         *
         * @param allBeans the saved beans, keyed by row ID
         */
        public ManagePostProcessorProcessor(Map<String, List<X2BaseBean>> allBeans) {
            super();
            this.allBeans = allBeans;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext context, Throwable problem) throws Exception {
            for (PostProcessorCub postProcessor : postProcessors) {
                postProcessor.run(allBeans, context, results, importerFactory);
            }
            return problem;
        }
    }

    /**
     * Process imports by adding a timer to the results.
     *
     */
    protected class ManagerPerformanceTimerProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            recordPerformanceTimer(results, extraHtmlComponents);
            return problem;
        }
    }

    /**
     * Process imports by initiating transactions based on the save behavior.
     *
     */
    protected class ManageTransactionProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        boolean abortForErrors;
        boolean requireTransaction;
        boolean rollback;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            SaveState state;

            if (requireTransaction) {
                SaveState rollbackState = SaveState.UNSAVED_BECAUSE_UNKNOWN;
                if (rollback) {
                    rollbackState = SaveState.UNSAVED_BECAUSE_PREVIEW;
                }

                if (abortForErrors) {
                    if (problem != null ||
                            results.getChecklist().getCount(NoteType.ERROR) > 0) {
                        rollbackState = SaveState.UNSAVED_BECAUSE_ERRORS;
                        // This overwrites the field for the current run only; preProcessImport
                        // assigns rollback again at the start of the next import.
                        rollback = true;
                    }
                }

                long time = System.currentTimeMillis();

                if (rollback) {
                    getTool().getBroker().rollbackTransaction();
                    state = rollbackState;
                } else {
                    getTool().getBroker().commitTransaction();
                    state = SaveState.SAVED_AS_REQUESTED;
                }

                time = System.currentTimeMillis() - time;
                // Commit or rollback time is stored on the audit item only when it exceeds 50 ms.
                if (time > 50) {
                    results.getRecordsAuditItem().setTime(time);
                }
            } else {
                state = SaveState.SAVED_AS_REQUESTED;
            }

            // The header's change count comes from the bean audit log, so it covers only beans
            // that log saw.
            updateHeader(state, results.getBeanAuditLog().getAllOidCount());
            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            //read start-transaction and rollback-on-failure parameters
            ParameterConstantsCub.SaveBehavior saveBehavior = getSaveBehavior();

            // SAVE_ALWAYS runs without a transaction, so postProcessImport reports
            // SAVED_AS_REQUESTED and never consults abortForErrors or rollback. SAVE_NEVER always
            // rolls back and reports preview. SAVE_ZERO_ERRORS commits unless the import ended
            // with a problem or the checklist holds an ERROR note.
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
                    results.addThrowable(results.getInitializationItem(), new RuntimeException(
                            "The save behavior \"" + saveBehavior + "\" is not supported in this import."),
                            true);
                    // Returning here leaves the three flags as the previous run set them, or all
                    // false on first use, in which case no transaction is begun.
                    return;
            }

            if (requireTransaction) {
                // The transaction opens before any row is imported and must be ended by
                // postProcessImport with a commit or a rollback.
                getTool().getBroker().beginTransaction();
            }
        }
    }

    /**
     * Process updates the current row ID.
     *
     */
    protected class PrepRowIDProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessRow(com.lanvalix.cust.io.OperationContext,
         *      java.util.Map, java.lang.Throwable)
         */
        @Override
        public Throwable postProcessRow(OperationContext inContext, Map<String, Object> row, Throwable problem) throws Exception {
            // The row ID is cleared after each row so saves made outside row processing are not
            // attributed to the last row. CatalogBeansSaveListener files such saves under "".
            results.getBeanAuditLog().setCurrentRowID(null);

            if (lastRowID != null &&
                    problem != null) {
                getTool().logToolMessage(Level.INFO, "Aborted at row \"" + lastRowID + "\"", false);
            }
            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessRow(com.lanvalix.cust.io.OperationContext,
         *      java.util.Map)
         */
        @Override
        public void preProcessRow(OperationContext inContext, Map<String, Object> row) throws Exception {
            // lastRowID is not cleared when the row ends; LogExceptionsProcessor and
            // getCurrentRowID read it afterwards.
            lastRowID = (String) row.get("MapImporter#rowID");
            results.getBeanAuditLog().setCurrentRowID(lastRowID);
        }
    }

    /**
     * Process adds to the results the number of milliseconds the import took.
     *
     */
    protected class TimeImportProcessor extends ConfigurableDataImporter.ImportProcessor {

        private static final long serialVersionUID = 1L;

        long startTime;

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#postProcessImport(com.lanvalix.cust.io.OperationContext,
         *      java.lang.Throwable)
         */
        @Override
        public Throwable postProcessImport(OperationContext inContext, Throwable problem) throws Exception {
            // This is the wall time between this processor's pre-import and post-import hooks.
            long time = System.currentTimeMillis() - startTime;
            results.getExecuteItem().setTime(time);
            return problem;
        }

        /**
         * @see com.lanvalix.cust.io.importer.ConfigurableDataImporter.ImportProcessor#preProcessImport(com.lanvalix.cust.io.OperationContext)
         */
        @Override
        public void preProcessImport(OperationContext inContext) throws Exception {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Route "this bean was not saved because the data invalid" exceptions to the related table, so the related row gets a suitable message
     * in the "errors and warnings" table.
     *
     */
    protected class ValidationErrorSaveListener implements BrokerSaveListener, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Extract the human-readable message from a validation error.
         *
         * @param error ValidationError
         * @param persistenceKey PersistenceKey
         * @return String
         */
        private String getMessage(ValidationError error, PersistenceKey persistenceKey) {
            try {
                // WebUtils is reached by reflection, so this class compiles and loads without it.
                // If the class or either method is absent, the catch below supplies the text.
                Class webUtilsClass = Class.forName("com.lanvalix.fsc.core.k12.web.WebUtils");
                Method getMessageMethod1 = webUtilsClass.getMethod("getMessage",
                        new Class[] {ValidationError.class, PersistenceKey.class});
                Method getMessageMethod2 = webUtilsClass.getMethod("getMessage",
                        new Class[] {int.class, Object[].class, PersistenceKey.class});
                String msg1 = (String) getMessageMethod1.invoke(null, error, persistenceKey);
                String msg2 = (String) getMessageMethod2.invoke(null, error.getCause(), error.getDetails(), persistenceKey);

                // Both lookups resolve the same validation error. The text with fewer '{'
                // characters is kept, since fewer braces means fewer unfilled placeholders; on a
                // tie msg2 wins. A null message or any reflection failure ends in the catch, which
                // falls back to the error's own toString().
                return count(msg1, '{') >= count(msg2, '{') ? msg2 : msg1;
            } catch (Throwable t) {
                return error.toString();
            }
        }

        /**
         * Return the number of times a character appears in the string
         * 
         * @param str
         * @param c
         * @return the number of occurrences of c in str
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

        /**
         * Process the new saved bean.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of save()
         *        or deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyStorageObject() or notifyDeletedObject(). A value of 0 suggests
         *        zero-elapsed-time, but may be an indicator that no time was recorded because the
         *        PersistenceBroker for this bean row was reused, so the cache already held the bean
         *        for re-save.
         * @param errors List<ValidationError>
         * @param dirtyMembers Map<String,Object>
         * @param newBean boolean
         */
        @Override
        public void savedBean(BrokerCub broker,
                              X2BaseBean bean,
                              DataDictionary dictionary,
                              long elapsedMillis,
                              List<ValidationError> errors,
                              Map<String, Object> dirtyMembers,
                              boolean newBean) {
            // Errors are reported only while the audit log is active and the save returned at
            // least one error.
            if (results.getBeanAuditLog().isActive()) {
                if ((errors != null) && (errors.size() > 0)) {
                    String rowID = results.getBeanAuditLog().getCurrentRowID();

                    if (rowID != null) {
                        List<String> errorStrings = new ArrayList<String>();
                        for (ValidationError ve : errors) {
                            String msg = getMessage(ve, bean.getPersistenceKey());
                            errorStrings.add(msg);
                        }

                        ImportException e;
                        // A single error keeps its own message as the detail. Several errors are
                        // joined by List.toString(), e.g. "Validation errors occurred: [a, b]".
                        if (errorStrings.size() == 1) {
                            e = new ImportException(rowID, errorStrings.get(0), genericErrorMessage, null);
                        } else {
                            e = new ImportException(rowID, ("Validation errors occurred: " + errorStrings), genericErrorMessage, null);
                        }
                        results.addThrowable(results.getExecuteItem(), e, true);
                    } else {
                        // With no current row ID there is no row to attach the errors to, so the
                        // raw error list is recorded without a row.
                        results.addThrowable(results.getExecuteItem(), new RuntimeException("Validation errors occurred: " + errors),
                                false);
                    }
                }
            }
        }

        /**
         * Save event received.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param dictionary DataDictionary
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of save()
         *        or deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyStorageObject() or notifyDeletedObject(). A value of 0 suggests
         *        zero-elapsed-time, but may be an indicator that no time was recorded because the
         *        PersistenceBroker for this bean row was reused, so the cache already held the bean
         *        for re-save.
         * @param bypassEvents
         * @param bypassLastModifiedTime
         * @param dirtyMembers
         * @param newBean
         */
        @Override
        public void savedBeanForced(BrokerCub broker,
                                    X2BaseBean bean,
                                    DataDictionary dictionary,
                                    long elapsedMillis,
                                    boolean bypassEvents,
                                    boolean bypassLastModifiedTime,
                                    Map<String, Object> dirtyMembers,
                                    boolean newBean) {
            // there is no detailed info for forced beans
        }

        /**
         * Called after any bean has been deleted.
         *
         * @param broker BrokerCub
         * @param bean X2BaseBean
         * @param elapsedMillis The number of milliseconds spent inside the method invocation of
         *        deleted(), NOT including the time spent inside the inner method invocation of
         *        notifyDeletedObject(). A value of 0 suggests zero-elapsed-time, but may be an
         *        indicator that no time was recorded because the beanListener's record currently
         *        said deleted, an exception was probably thrown from deleted(), and it continued.
         * @param errors List<ValidationError>
         */
        @Override
        public void deletedBean(BrokerCub broker, X2BaseBean bean, long elapsedMillis, List<ValidationError> errors) {
            // no need to record newly deleted beans.
        }
    }

    // This listener is created in the field initializer, before the constructor registers it with
    // the broker and before managePostProcessors reads its map.
    private CatalogBeansSaveListener catalogAllBeansForPostProcessorListener = new CatalogBeansSaveListener();

    /**
     * Tool context; used in the importer's parsing loop to convert from a Map to a bean listing data in the Map.
     */
    protected OperationContext context;

    /**
     * The number of rows per import that an audit table can hold by default.
     */
    protected int defaultTableCapacity = 500;

    /**
     * The HTML components to add to any HTML download/email, and which will also be printed separately to the console output.
     */
    protected Map<String, HtmlComponent> extraHtmlComponents = new LinkedHashMap<String, HtmlComponent>();

    /**
     * This processor counts the rows imported with and without errors or warnings and reports these counts.
     */
    protected FeedbackForRowCount feedbackForRowCounts = new FeedbackForRowCount();

    /**
     * The generic error message to use if the tool does not succeed, but no more meaningful error message can be provided. This
     * value defaults to the string "An error occurred processing one or more rows."
     */
    protected String genericErrorMessage = "An error occurred processing one or more rows.";

    /**
     * String containing the title of the HTML page.
     */
    protected String htmlPageTitle = "Import Results";

    /**
     * MapImporterFactory used to retrieve the MapImporter instance for processing the input file. This field is initialized in
     * importData().
     */
    protected MapImporterFactory importerFactory;

    /**
     * This processor applies the maximum decimal length parameter to the import.
     */
    protected InitializeDecimalLimitParameterProcessor initializeDecimalLimitParameter = new InitializeDecimalLimitParameterProcessor();

    /**
     * This processor describes the file that is being imported.
     */
    protected InitializeFileProcessor initializeFile = new InitializeFileProcessor();

    /**
     * This processor configures the HTML page title based on the file that is being imported.
     */
    protected InitializeHtmlProcessor initializeHtmlPageTitle = new InitializeHtmlProcessor();

    protected String currentRowID = null;

    // PrepRowIDProcessor sets this at the start of each row and never clears it.
    protected String lastRowID = null;

    /**
     * This processor records exceptions thrown by the import job.
     */
    protected LogExceptionsProcessor logExceptions = new LogExceptionsProcessor();

    /**
     * This processor configures logs based on the import parameters.
     */
    protected ManageLogsProcessor manageLogs = new ManageLogsProcessor();

    /**
     * This processor enables the tracking of the total amount of time consumed by the import.
     */
    protected ManagerPerformanceTimerProcessor managePerformanceTimer = new ManagerPerformanceTimerProcessor();

    // This field must stay declared after catalogAllBeansForPostProcessorListener, because field
    // initializers run in textual order and this one reads that listener's map. The processor
    // holds the same map instance the listener fills, so post processors see every bean cataloged
    // during the import. Nothing in this class clears that map, so a helper used for several files
    // keeps the beans from earlier files.
    protected ManagePostProcessorProcessor managePostProcessors =
            new ManagePostProcessorProcessor(catalogAllBeansForPostProcessorListener.allBeans);

    /**
     * This processor initiates database transactions as controlled based on an import parameter.
     */
    protected ManageTransactionProcessor manageTransaction = new ManageTransactionProcessor();

    /**
     * post processors to run during the import process
     */
    protected List<PostProcessorCub> postProcessors = new ArrayList<PostProcessorCub>();

    protected PrepRowIDProcessor prepRowIDForAuditLog = new PrepRowIDProcessor();

    /**
     * An import job's results are written to this results data structure.
     */
    protected HtmlImportResultsCub results;

    /**
     * This flag is only used to indicate whether the changes were saved or not.
     */
    protected SaveState saveState = SaveState.UNDEFINED;

    /**
     * This processor stores the amount of time consumed by the current import job.
     */
    protected TimeImportProcessor timeImport = new TimeImportProcessor();

    /**
     * Validation errors discovered in the import are thrown as exceptions to the appropriate row in the "Errors and Warnings" table.
     */
    private ValidationErrorSaveListener validationErrorsListener = new ValidationErrorSaveListener();

    /**
     * Constructor for the ImportHelperCub.
     *
     * @param importJavaSource AbstractImportJavaSourceCub
     */
    public ImportHelperCub(AbstractImportJavaSourceCub importJavaSource) {
        super(importJavaSource);

        // Tabbed output stays on unless PARAMETER_TABS_IN_OUTPUT turns it off.
        results = new HtmlImportResultsCub(getTool(), PARAMETER_TABS_IN_OUTPUT.get(importJavaSource.getParameters(),
                Boolean.TRUE).booleanValue(), overlayManager);

        results.getInfoItem().setTitle("Job Setup");
        results.getExecuteItem().setTitle("Import Table Data");
        // Listeners are registered on the tool's broker once per helper, and every new helper
        // registers another set; this is why several files should go through one helper.
        importJavaSource.getBroker().addSaveListener(results.getBeanAuditLog());
        importJavaSource.getBroker().addSaveListener(validationErrorsListener);
        importJavaSource.getBroker().addSaveListener(catalogAllBeansForPostProcessorListener);
    }

    /**
     * Defines the MapImporter used to parse input records into data maps for further processing. This is the first step of parsing
     * an input file.
     *
     * @param sourceFile File
     * @return MapImporterFactory
     * @throws Exception exception
     */
    protected MapImporterFactory createFactory(File sourceFile) throws Exception {
        String encodingName = getTool().getCharacterEncoding();

        return TableDataFormat.createDefaultMapImporterFactory(sourceFile, encodingName);
    }

    /**
     * Defines the ConfigurableDataImporter that will be preconfigured, adds errors to the error log for each row, and returns
     * the importer. The result of this method should be used to do the step of "importing data records from a MapImporter."
     *
     * @return ConfigurableDataImporter
     */
    protected ConfigurableDataImporter createImporter() {
        ConfigurableDataImporter importer = new ConfigurableDataImporter() {
            @SuppressWarnings("synthetic-access")
            @Override
            protected void importRow(OperationContext inContext,
                                     Map row,
                                     MapImporter mapImporter) throws ImportException {

                // Rows are wrapped so the tool's importRecord can look up columns without regard
                // to case.
                if (!(row instanceof CaseInsensitiveMap)) {
                    row = CaseInsensitiveMap.create(row, false);
                }

                String rowID = MapImporter.KEY_ROW_ID.get(row);
                try {
                    getTool().importRecord(inContext, row, mapImporter);
                } // rethrow import exceptions unchanged
                catch (ImportException e) {
                    // ImportExceptions already carry row-specific detail, so they pass through
                    // unchanged.
                    throw e;
                } // wrap all other errors as an import exception
                catch (Exception e) {
                    String detailMsg = genericErrorMessage;

                    try {
                        // compare the cause's class name to avoid a compile-time dependency on the JDBC driver class
                        if ((e instanceof PersistenceBrokerSQLException) &&
                                e.getCause() != null && "com.mysql.jdbc.MysqlDataTruncation".equals(e.getCause().getClass().getName())) {
                            String msg = e.getCause().getMessage();
                            if (msg.startsWith("Data truncation: Data too long for column '")) {
                                // For example, the message "Data truncation: Data too long for
                                // column 'ABC_NAME' at row 1" yields "ABC_NAME" after the next
                                // line.
                                String column = msg.substring("Data truncation: Data too long for column '".length());
                                column = column.substring(0, column.indexOf('\''));

                                DataDictionaryField field = getField(inContext.getBroker(), column);
                                int length = field.getLength();
                                // No length is reported for database type "X" or a zero length,
                                // and only string fields get the length message.
                                boolean ignoreLength = "X".equals(field.getDatabaseType()) || (length == 0);
                                if (field.isString() && !ignoreLength) {
                                    detailMsg = "The column \"" + column + "\" can only be " + length + " characters.";
                                }
                            }
                        }
                    } catch (Throwable e1) {
                        // Any failure while building the detail falls back to the generic message.
                        // This includes a column that getField cannot find, which returns null,
                        // and a message with no closing quote.
                        detailMsg = genericErrorMessage;
                    }

                    // The original exception is kept as the cause.
                    throw new ImportException(rowID, detailMsg, genericErrorMessage, e, null);
                } finally {
                    rowID = null;
                }

            }

            /**
             * Return the field related to a database name or a column OID.
             *
             * @param broker X2Broker
             * @param columnID String
             * @return DataDictionaryField
             */
            private DataDictionaryField getField(X2Broker broker, String columnID) {
                // This scans every column of every table. The first match on database name or
                // column OID wins, and null is returned when nothing matches.
                for (BeanTablePath btp : BeanTablePath.getAllTables()) {
                    for (BeanColumnPath bcp : btp.getColumns()) {
                        if (bcp.getDatabaseName().equals(columnID) ||
                                bcp.getColumnOid().equals(columnID)) {
                            return bcp.getField(broker);
                        }
                    }
                }
                return null;
            }
        };
        // The same processor instances are reused on every importData call. Per-run state is set
        // in their preProcessImport or preProcessRow hooks, except where noted.
        importer.addProcessor(initializeHtmlPageTitle,
                managePerformanceTimer,
                manageTransaction,
                manageLogs,
                initializeFile,
                initializeDecimalLimitParameter,
                timeImport,
                prepRowIDForAuditLog,
                managePostProcessors,
                feedbackForRowCounts,
                logExceptions);

        return importer;
    }

    /**
     * Parses and analyzes the file to import, extracting information about the sheets that may exist in the file. In certain formats
     * such as CSV or fixed-width files, the entire file is considered a single sheet.
     *
     * @param file File
     * @throws Exception exception
     */
    protected void describeFile(File file) throws Exception {

        results.getInfoItem().addNote(NoteType.PLAIN, "Job Name: " + getTool().getJob().getTool().getName(), true, true);
        results.getInfoItem().addNote(NoteType.PLAIN, "Job ID: " + getTool().getJob().getTool().getId(), true, true);
        results.getInfoItem().addNote(NoteType.PLAIN,
                "File: " + file.getName() + " (" + TextUtils.formatFileSize(file.length()) + ")", true, true);

        long time = System.currentTimeMillis();

        // A separate MapImporter reads the whole file here, before the import reads it again;
        // try-with-resources closes it.
        try (MapImporter importer = importerFactory.createMapImporter()) {

            results.getInfoItem().addNote(NoteType.PLAIN, "Format: " + importer.getFormatDescription());

            Map<String, String> rowData = new LinkedHashMap<String, String>();

            class SheetDescription {
                Collection<String> columns = new LinkedHashSet<String>();
                String myLastRowID;
                int rowCount = 0;

                /**
                 * Returns a brief description of the rows and columns in this SheetDescription.
                 * 
                 * @see java.lang.Object#toString()
                 */
                @Override
                public String toString() {
                    // The row ID key is not a data column.
                    columns.remove("MapImporter#rowID");

                    // The part of the last row ID before any '.' is read as the original row
                    // number. For example, 118 rows read with a last ID of "120" gives "118
                    // (originally 120) rows". A non-numeric ID throws NumberFormatException, which
                    // the RuntimeException handler below records.
                    String s = MapImporter.removeSheetName(myLastRowID);
                    int i = s.indexOf('.');
                    if (i != -1) {
                        s = s.substring(0, i);
                    }

                    StringBuffer dimensions = new StringBuffer();
                    int j = Integer.parseInt(s);
                    if (j == rowCount) {
                        dimensions.append(numberFormat.format(rowCount) + " rows");
                    } else {
                        dimensions
                                .append(numberFormat.format(rowCount) + " (originally " + numberFormat.format(j) + ") rows");
                    }

                    StringBuffer columnDescription = new StringBuffer();
                    for (Iterator<String> iter = columns.iterator(); iter.hasNext();) {
                        String column = iter.next();

                        // The separators give "A", "B", and "C" for three columns, and "A", and
                        // "B" for two.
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

                    dimensions
                            .append(" by " + numberFormat.format(columns.size()) + " columns (" + columnDescription.toString() + ")");

                    return dimensions.toString();
                }
            }

            Map<String, SheetDescription> sheetToColumnName = new LinkedHashMap<String, SheetDescription>();
            for (;;) {
                if (!importer.nextMap(rowData)) {
                    break;
                }

                String rowID = MapImporter.KEY_ROW_ID.get(rowData);
                String sheetName = MapImporter.getSheetName(rowID);

                // Row IDs without a sheet name are grouped under "Default".
                if (sheetName == null) {
                    sheetName = "Default";
                }

                SheetDescription description = sheetToColumnName.get(sheetName);
                if (description == null) {
                    description = new SheetDescription();
                    sheetToColumnName.put(sheetName, description);
                }

                ++description.rowCount;
                description.columns.addAll(rowData.keySet());
                description.myLastRowID = rowID;

                ThreadUtils.checkInterrupt(); // exit immediately if the thread has been interrupted

                // A new map per row keeps one row's keys out of the next row's column set.
                rowData = new LinkedHashMap<String, String>();
            }

            StringBuffer sheetDescription = new StringBuffer();
            try {
                String[] sheets = sheetToColumnName.keySet().toArray(new String[sheetToColumnName.size()]);

                // Several sheets are listed as overlay links, as in A, B, and C. A single sheet
                // gets its plain description, and no sheets at all gets a warning.
                if (sheets.length > 1) {
                    sheetDescription.append("Sheets: ");
                    for (int index = 0; index < sheets.length; index++) {
                        SheetDescription d = sheetToColumnName.get(sheets[index]);

                        if (index == sheets.length - 1) {
                            sheetDescription.append("and ");
                        }

                        sheetDescription.append("<em>" +
                                overlayManager.createOverlayLink(HtmlEncoder.encode(sheets[index]),
                                        d.toString())
                                +
                                "</em>");

                        if (index != sheets.length - 1) {
                            sheetDescription.append(", ");
                        }
                    }
                } else {
                    if (sheets.length == 1) {
                        SheetDescription d = sheetToColumnName.values().iterator().next();
                        results.getInfoItem().addNote(NoteType.PLAIN, d.toString());
                    } else {
                        if (sheets.length == 0) {
                            results.getInfoItem().addNote(NoteType.WARNING,
                                    "This file does not appear to contain any data.",
                                    true, true);
                        }
                    }
                }

                if (sheetDescription.length() > 0) {
                    results.getInfoItem().addNote(NoteType.PLAIN, sheetDescription.toString());
                }
                // The describe time is recorded only when describing succeeds.
                results.getInfoItem().setTime(System.currentTimeMillis() - time);
            } catch (RuntimeException sheetError) {
                results.addThrowable(results.getInfoItem(), sheetError, true);
            }
        }
    }

    /**
     * Exports the import's results to the specified output stream and e-mails them.
     *
     * @param out OutputStream an output stream for the import results. If this method is called from the tool's exportResults() method, the
     *        caller should validate if the parent tool is configured to save a file, e.g., as part of a
     *        scheduled task.
     * @return true if the import results were exported to <code>out</code>, or false if they were not exported to an output stream
     * @throws Exception if the import results are unavailable, unreadable, or cannot be written
     */
    public boolean exportResults(OutputStream out) throws Exception {
        // put() replaces any earlier "Parameters" entry, so repeated exports do not add
        // duplicates.
        extraHtmlComponents.put("Parameters", createParametersComponent());
        updateSummaryItemsForExport(results);

        HtmlImportResultsCub.ImportExceptionLog log = results.getImportExceptionLog();
        HtmlComponent logComponent = log.getHtmlComponent(importerFactory, overlayManager);
        if (logComponent != null) {
            results.getSections().addComponent(log.getTitle(), logComponent);
        }

        List<HtmlComponent> additionalBlocks = new ArrayList<HtmlComponent>(1);
        if (!results.getImportExceptionLog().isEmpty()) {
            // The script is added only when the errors table has entries.
            additionalBlocks.add(new HtmlGenericBlock("<script> hideUnusedColumns(); </script>"));
        }

        // Results are emailed on every call, whether or not a stream is written.
        emailResults(results, null, htmlPageTitle, extraHtmlComponents, additionalBlocks);

        /*
         * If the parent tool is configured to export a file, then write the results as HTML to the
         * file.
         */
        if (out != null && isUseCubExport()) {
            // The caller's stream is closed here. When false is returned, the stream is left open.
            try (OutputStream myOut = out) {
                results.writeHtml(myOut, htmlPageTitle, extraHtmlComponents, additionalBlocks);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the ID of the row whose data is currently being processed by the importer.
     *
     * @return String
     */
    public String getCurrentRowID() {
        // This is the ID stored when the current row started; after a row ends it still holds that
        // row's ID.
        return lastRowID;
    }

    /**
     * Return a {@link PlainDate} based on the <code>value</code> argument. Numeric strings are converted as Excel dates; other
     * strings are parsed with <code>dateFormat</code>.
     *
     * @param value Object
     * @param dateFormat PlainDateFormat
     * @return PlainDate
     * @throws ParseException exception
     */
    public PlainDate getDate(Object value, PlainDateFormat dateFormat) throws ParseException {
        // A null value gives a null date.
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

        // numeric values are Excel date serial numbers
        if (StringUtils.isNumeric(str)) {
            // isNumeric accepts only digits, so "45000" is converted as a serial number, while
            // "45000.5", "-1" or "" go to dateFormat.
            Date date = ExcelDateUtil.getJavaDate(Double.parseDouble(str), false);
            return new PlainDate(date);
        }

        return dateFormat.parse(str);
    }

    /**
     * Creates a unique file whose name starts with fileName and which uses the same extension, if any. If there is also a file
     * named fileName, then this method returns a file named "myfile 2.txt" for a fileName of "myfile.txt".
     *
     * @param dir File
     * @param fileName String
     * @return File
     */
    protected File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        int ctr = 2;

        // The name splits at its last dot: "data.tar.gz" becomes "data.tar 2.gz", and a name
        // without a dot like "notes" becomes "notes 2".
        int i = fileName.lastIndexOf('.');
        String lhs, rhs;

        if (i == -1) {
            lhs = fileName;
            rhs = "";
        } else {
            lhs = fileName.substring(0, i);
            rhs = fileName.substring(i);
        }

        // The name passed in is returned if no such file exists; otherwise the counter starts at 2
        // and rises until a free name is found.
        while (file.exists()) {
            file = new File(dir, lhs + " " + ctr + rhs);
            ++ctr;
        }

        return file;
    }

    /**
     * Update the Header block based on the current save state.
     *
     * @param currentSaveState SaveState
     * @param modifiedBeanCount int
     */
    protected void updateHeader(SaveState currentSaveState, int modifiedBeanCount) {
        results.getHeader().setTitle("Import Results");
        if (currentSaveState == SaveState.SAVED_AS_REQUESTED) {
            // A save that changed no audited beans says nothing changed.
            if (modifiedBeanCount == 0) {
                results.getHeader().setDescription("This import didn't change any records.");
            } else {
                results.getHeader().setDescription("Your changes are saved to the database.");
            }
        } else if (currentSaveState == SaveState.UNSAVED_BECAUSE_PREVIEW) {
            results.getHeader()
                    .setDescription(
                            "Your changes are not saved to the database because you asked to run this import in preview-only mode.");
        } else if (currentSaveState == SaveState.UNSAVED_BECAUSE_ERRORS) {
            results.getHeader().setDescription("Your changes are not saved to the database because errors were detected.");
        } else {
            // Any other state, including UNSAVED_BECAUSE_UNKNOWN and UNDEFINED, gets the
            // fatal-error text.
            results.getHeader().setDescription("A fatal error occurred; the state of this import is unknown.");
        }

        results.setTopRightBanner(currentSaveState.getBannerImage());
    }

    /**
     * This method is called to import data from a file.
     *
     * @param sourceFile File
     * @throws Exception Exception
     */
    public void importData(File sourceFile) throws Exception {
        // A true result from start() is taken to mean initialize() did not start the monitor. The
        // problem is recorded and logged, and the import continues.
        if (getTool().getToolMonitor().start()) {
            String specificMsg =
                    "The method initialize() was not called, or it did not start the PerformanceTimer. Please verify that if this tool overrides methods like ToolJavaSource.initialize() then it also calls super.initialize().";
            String overviewMsg = "One or more errors came up when initializing this tool.";

            results.addThrowable(results.getInitializationItem(), new ImportException(null, specificMsg, overviewMsg, null, true), false);

            getTool().logToolMessage(Level.WARNING, specificMsg, false);
        }

        // A new context is built for each file from the tool's current broker, job and parameters.
        context = new OperationContext(getTool().getBroker(), getTool().getJob(), getTool().getParameters());
        try {
            // importerFactory must be set before importFile runs, because InitializeFileProcessor,
            // InitializeDecimalLimitParameterProcessor and ManagePostProcessorProcessor read it
            // during the import.
            importerFactory = createFactory(sourceFile);
            ConfigurableDataImporter importer = createImporter();
            importer.importFile(importerFactory, context);
        } catch (Throwable t) {
            // Every Throwable is recorded here instead of being thrown, including Errors returned
            // by LogExceptionsProcessor, so callers can still go on to exportResults.
            results.addThrowable(results.getInitializationItem(), t, true);
        }
    }

    /**
     * Converts a Map data row record to a list of strings. This method uses the last parsed structure obtained from the MapImporter
     * to list data for each "ID" in order.
     *
     * The toString() method is used to obtain the string descriptions for any non-null objects.
     *
     * @param row Map
     * @param mapImporter MapImporter
     *
     * @return List<String>
     */
    public List<String> convertMapToList(Map row, MapImporter mapImporter) {
        String[] columnNames = mapImporter.getColumns();

        List<String> columns = new ArrayList<String>(columnNames.length);
        for (String columnName : columnNames) {
            Object value = row.get(columnName);
            // Columns that are missing or null become "", so the list always has one entry per
            // importer column, in the importer's order.
            if (value == null) {
                value = "";
            }

            columns.add(value.toString());
        }

        return columns;
    }

    /**
     * @see com.lanvalix.cust.cub.HasResults#getResults()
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
     * Sets the new HTML page title.
     *
     * @param newHtmlPageTitle String
     */
    public void setHtmlPageTitle(String newHtmlPageTitle) {
        // Null is rejected because InitializeHtmlProcessor appends to this title.
        if (newHtmlPageTitle == null) {
            throw new NullPointerException();
        }
        htmlPageTitle = newHtmlPageTitle;
    }

    /**
     * Returns the 1-origin number of the data record being processed.
     *
     * @param row Map
     * @throws ImportException exception
     * @return int
     */
    public int getRowNumber(Map row) throws ImportException {
        String rowID = MapImporter.KEY_ROW_ID.get(row);
        try {
            // The sheet name is removed first, and the rest must be a plain integer. "17" gives
            // 17, but an ID like "12.3" is rejected with an ImportException.
            int lineNumber = Integer.valueOf(MapImporter.removeSheetName(rowID)).intValue();
            return lineNumber;
        } catch (NumberFormatException nfe) {
            throw new ImportException(rowID,
                    ("You may have used the preprocessor to create a more complex structure than this version of the importer can parse. Unrecognized row ID: "
                            + rowID),
                    "Unable to convert KEY_ROW_ID to a numeric row number", null);
        }
    }
}
