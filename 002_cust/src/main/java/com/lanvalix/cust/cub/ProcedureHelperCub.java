package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a helper class for custom procedures. It is a lightweight wrapper for {@link ToolHelperCub}, which
 * manages the transaction based on the "save" flag in job configuration and produces HTML results.
 */
public class ProcedureHelperCub extends ToolHelperCub<AbstractProcedureJavaSourceCub> implements HasResults {

    private boolean transactionStarted = false;
    private SaveState saveState = SaveState.UNDEFINED;
    protected Map<String, HtmlComponent> extraHtmlComponents = new LinkedHashMap<>();
    protected String htmlPageTitle = "Procedure Results";
    protected HtmlResultsCub results;

    /**
     *
     * @param parent AbstractProcedureJavaSourceCub
     */
    public ProcedureHelperCub(AbstractProcedureJavaSourceCub parent) {
        super(parent);
        results = createResults();
    }
    
    /**
     * Creates the HTML results component.
     *
     * @return HtmlResultsCub
     */
    protected HtmlResultsCub createResults() {
        boolean useTabs = PARAMETER_TABS_IN_OUTPUT.get(getTool().getParameters(), Boolean.TRUE).booleanValue();
        HtmlResultsCub r = new HtmlResultsCub(getTool(), useTabs, overlayManager);
        r.getExecuteItem().setTitle("Execution");
        return r;
    }

    /**
     * If A2JC export is enabled, render the jobs results as HTML.
     *
     * A more complex procedure may choose to override this and render results either in AdoPrcProc or AdoPrcRpt.
     *
     * @param out OutputStream
     * @return true if results were exported successfully; alternatively, the results might have already been exported by
     *         another mechanism already.
     * @throws Exception exception
     */
    public boolean exportResults(OutputStream out) throws Exception {
        prepareExport();
        emailResults(results, createEmailBody(), htmlPageTitle, extraHtmlComponents, null);
        if (out != null && isUseCubExport()) {
            try (OutputStream myOut = out) {
                results.writeHtml(myOut, htmlPageTitle, extraHtmlComponents, null);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the tool messages, one per line, or null if there are none. Subclasses may override this to include a
     * different message.
     *
     * @return the body of the email message sent with results
     */
    protected String createEmailBody() {
        StringBuilder sb = new StringBuilder();
        for (String msg : getTool().getMessages()) {
            sb.append(msg + "\n");
        }
        if (sb.toString().trim().length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Initializes the HtmlResultsCub
     */
    protected void prepareExport() {
        String headerTitle = "Procedure Complete";
        String headerBody;

        switch (getSaveState()) {
            case SAVED_AS_REQUESTED:
                if (getResults().getBeanAuditLog().getAllOidCount() == 0) {
                    headerBody = "This procedure didn't change any records.";
                } else {
                    headerBody = "Your changes are saved to the database.";
                }
                break;

            case UNSAVED_BECAUSE_PREVIEW:
                headerBody = "Your changes are not saved to the database because you asked to run this procedure in preview-only mode.";
                break;

            case UNSAVED_BECAUSE_ERRORS:
            case UNSAVED_BECAUSE_UNKNOWN:
                headerBody = "Your changes are not saved to the database because errors were detected.";
                break;

            default:
                // UNDEFINED
                headerBody = "A fatal error occurred; the state of this procedure is unknown.";
                break;
        }

        /*
         * Add summary data: header
         */
        results.setTopRightBanner(getSaveState().getBannerImage());
        headerTitle = HtmlEncoder.encodeAttribute(headerTitle);
        headerBody = HtmlEncoder.encodeAttribute(headerBody);
        results.getHeader().setTitle(headerTitle);
        results.getHeader().setDescription(headerBody);

        /*
         * Warnings/messages
         */
        results.getSections().addComponent("Messages", createMessageComponent());

        /*
         * Parameters
         */
        extraHtmlComponents.put("Parameters", createParametersComponent());

        /*
         * Quick job information.
         */
        results.getInfoItem().setTitle("Job Setup");
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job Name: " + getTool().getJob().getTool().getName(),
                true,
                true);
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN,
                "Job ID: " + getTool().getJob().getTool().getId(),
                true,
                true);

        /* final set of changes to results */
        updateSummaryItemsForExport(results);

        /* record performance timer, if enabled */
        recordPerformanceTimer(results, extraHtmlComponents);
    }

    protected HtmlComponent createMessageComponent() {
        StringBuilder sb = new StringBuilder();
        // Add user-supplied messages.
        for (String msg : getTool().getMessages()) {
            sb.append(HtmlEncoder.encode(msg) + "\n");
        }
        if (sb.toString().trim().length() == 0) {
            sb.append("No messages were written by this procedure.");
        }
        return new HtmlGenericBlock("<pre>" + sb.toString() + "</pre>");
    }

    /**
     * Determine whether this procedure either successfully committed your custom data changes, or instead rolled them
     * back. You may call this method to take some other action once your procedure has concluded. For example, you might
     * regenerate a document once data has been successfully changed.
     *
     * @return SaveState
     */
    public SaveState getSaveState() {
        return saveState;
    }

    /**
     * Call this to close any pending transactions-- generally a transaction is only started if the save condition is
     * {@link SaveBehavior#SAVE_NEVER} or {@link SaveBehavior#SAVE_ZERO_ERRORS}.
     * <p>
     * If there are no open transactions, only the bean audit log is deactivated.
     *
     * @param assumeHealthyCompletion set false to rollback regardless, or true to use save condition to determine
     *        if/when to error out
     */
    public void closeUnresolvedTransactions(boolean assumeHealthyCompletion) {
        if (transactionStarted) {
            ParameterConstantsCub.SaveBehavior b = getSaveBehavior();
            transactionStarted = false;
            if (b == ParameterConstantsCub.SaveBehavior.SAVE_NEVER) {
                getTool().getBroker().rollbackTransaction();
                saveState = SaveState.UNSAVED_BECAUSE_PREVIEW;
            } else if (b == ParameterConstantsCub.SaveBehavior.SAVE_ZERO_ERRORS) {
                if (assumeHealthyCompletion) {
                    getTool().getBroker().commitTransaction();
                    saveState = SaveState.SAVED_AS_REQUESTED;
                }
                else {
                    // errors were thrown.
                    getTool().getBroker().rollbackTransaction();
                    saveState = SaveState.UNSAVED_BECAUSE_ERRORS;
                }
            } else {
                getTool().getBroker().rollbackTransaction();
                saveState = SaveState.UNSAVED_BECAUSE_UNKNOWN;
                throw new IllegalStateException("Unexpected condition: " + b);
            }
        }

        getResults().getBeanAuditLog().setActive(false);
    }

    /**
     * Call this to begin beforeExecute() methods.
     * <p>
     * If the save behavior is {@link SaveBehavior#SAVE_NEVER} or
     * {@link SaveBehavior#SAVE_ZERO_ERRORS} a database transaction is started. Once work has started, any
     * call to {@link ProcedureHelperCub#closeUnresolvedTransactions(boolean)} can rollback as necessary.
     */
    public void startPossibleTransaction() {
        if (transactionStarted) {
            throw new IllegalStateException();
        }
        ParameterConstantsCub.SaveBehavior b = getSaveBehavior();
        if (b == ParameterConstantsCub.SaveBehavior.SAVE_NEVER || b == ParameterConstantsCub.SaveBehavior.SAVE_ZERO_ERRORS) {
            getTool().getBroker().beginTransaction();
            transactionStarted = true;
        } else {
            saveState = SaveState.SAVED_AS_REQUESTED;
        }

        // broker-agnostic audit method
        getResults().getBeanAuditLog().setActive(true);
    }

    /**
     * Returns the HTML results class, for subclass custom additions.
     *
     * @return HtmlResultsCub
     */
    @Override
    public HtmlResultsCub getResults() {
        return results;
    }
}
