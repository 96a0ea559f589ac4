package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper for procedures: manages the optional transaction around execution
 * and builds the HTML results of the run.
 *
 * ProcedureHelperCub
 */
public class ProcedureHelperCub extends ToolHelperCub<AbstractProcedureJavaSourceCub> implements HasResults {

    /**
     * Insertion order is kept, so the extra components are written in the order they were added.
     */
    protected Map<String, HtmlComponent> extraHtmlComponents = new LinkedHashMap<String, HtmlComponent>();
    protected String htmlPageTitle = "Procedure Results";
    protected HtmlResultsCub results;

    /**
     * Instantiates a new procedure helper cub.
     * Sets transactionStarted to false, saveState to SaveState.UNDEFINED,
     * extraHtmlComponents to LinkedHashMap<String,HtmlComponent>, htmlPageTitle
     * to "Procedure Results", and results to HtmlResultsCub.
     *
     * @param procedureJavaSourceCub AbstractProcedureJavaSourceCub
     */
    public ProcedureHelperCub(AbstractProcedureJavaSourceCub procedureJavaSourceCub) {
        super(procedureJavaSourceCub);
        // This runs during construction, so an override of createResults sees a subclass's own
        // fields still uninitialized.
        results = createResults();
    }

    /**
     * Create Results from HtmlResultsCub.
     *
     * @return HtmlResultsCub
     */
    protected HtmlResultsCub createResults() {
        // Tabs are used when the parameter is absent.
        boolean useTabs = PARAMETER_TABS_IN_OUTPUT.get(getTool().getParameters(), Boolean.TRUE);
        HtmlResultsCub r = new HtmlResultsCub(getTool(), useTabs, overlayManager);
        r.getExecuteItem().setTitle("Execution");
        return r;
    }

    /**
     * Do export of data.
     *
     * @param out OutputStream
     * @return true, if successful
     * @throws Exception exception
     */
    public boolean exportResults(OutputStream out) throws Exception {
        // The results are built and emailed even when no stream is given or cub export is off. In
        // that case the method returns false.
        prepareExport();
        emailResults(results, createEmailBody(), htmlPageTitle, extraHtmlComponents, null);
        if (out == null || !isUseCubExport()) {
            return false;
        }
        // The caller's stream is closed here once the HTML is written.
        try (OutputStream myOut = out) {
            results.writeHtml(myOut, htmlPageTitle, extraHtmlComponents, null);
        }
        return true;
    }

    /**
     * Creates the email body from the tool messages.
     *
     * @return msgs String
     */
    protected String createEmailBody() {
        StringBuilder sb = new StringBuilder();
        for (String msg : getTool().getMessages()) {
            sb.append(msg + "\n");
        }
        // Messages that are empty or only whitespace give a null body rather than a blank one.
        if (sb.toString().trim().length() == 0) {
            return null;
        }

        return sb.toString();
    }

    /**
     * Prepare the export by creation the html.
     */
    protected void prepareExport() {
        String headerTitle = "Procedure Complete";
        String headerBody;
        switch (getSaveState()) {
            case SAVED_AS_REQUESTED:
                // A save that touched no audited OIDs reports "no changes" rather than "saved".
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
                headerBody =
                        "Your changes are not saved to the database because errors were detected.";
                break;

            // Covers UNDEFINED, the state left when neither start nor close has set one.
            default:
                headerBody =
                        "A fatal error occurred; the state of this procedure is unknown.";
                break;
        }

        results.setTopRightBanner(getSaveState().getBannerImage());

        // Both texts are encoded here because the header receives them as HTML.
        headerTitle = HtmlEncoder.encodeAttribute(headerTitle);
        headerBody = HtmlEncoder.encodeAttribute(headerBody);

        results.getHeader().setTitle(headerTitle);
        results.getHeader().setDescription(headerBody);
        results.getSections().addComponent("Messages", createMessageComponent());
        // put replaces any earlier "Parameters" entry rather than adding a second one.
        extraHtmlComponents.put("Parameters", createParametersComponent());
        results.getInfoItem().setTitle("Job Setup");
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "Job Name: " + getTool().getJob().getTool().getName(), true,
                true);
        results.getInfoItem().addNote(Checklist.NoteType.PLAIN, "Job ID: " + getTool().getJob().getTool().getId(), true, true);
        updateSummaryItemsForExport(results);
        recordPerformanceTimer(results, extraHtmlComponents);
    }

    /**
     * Creates the html message component of the tool messages.
     *
     * @return html
     */
    protected HtmlComponent createMessageComponent() {
        StringBuilder sb = new StringBuilder();
        for (String msg : getTool().getMessages()) {
            sb.append(HtmlEncoder.encode(msg) + "\n");
        }
        if (sb.toString().trim().length() == 0) {
            sb.append("No messages were written by this procedure.");
        }

        // The messages are already encoded, and the pre block keeps their line breaks.
        HtmlGenericBlock html = new HtmlGenericBlock("<pre>" + sb.toString() + "</pre>");
        return html;
    }

    /**
     * Gets the save state.
     *
     * @return Save state
     */
    public SaveState getSaveState() {
        return saveState;
    }

    /**
     * Commits or rolls back the transaction opened by startPossibleTransaction(),
     * depending on the save behavior and whether processing completed healthily.
     *
     * @param assumeHealthyCompletion boolean
     */
    public void closeUnresolvedTransactions(boolean assumeHealthyCompletion) {
        if (transactionStarted) {
            ParameterConstantsCub.SaveBehavior b = getSaveBehavior();
            // Cleared before the commit or rollback, so a failing broker call or the throw below
            // still leaves the helper free to start a new transaction.
            transactionStarted = false;

            if (b == ParameterConstantsCub.SaveBehavior.SAVE_NEVER) {
                getTool().getBroker().rollbackTransaction();
                saveState = SaveState.UNSAVED_BECAUSE_PREVIEW;
            } else if (b == ParameterConstantsCub.SaveBehavior.SAVE_ZERO_ERRORS) {
                if (assumeHealthyCompletion) {
                    getTool().getBroker().commitTransaction();
                    saveState = SaveState.SAVED_AS_REQUESTED;
                } else {
                    getTool().getBroker().rollbackTransaction();
                    saveState = SaveState.UNSAVED_BECAUSE_ERRORS;
                }
            } else {
                getTool().getBroker().rollbackTransaction();
                saveState = SaveState.UNSAVED_BECAUSE_UNKNOWN;
                // The rollback and saveState are set first, so an unknown behavior never leaves
                // open work behind the exception.
                throw new IllegalStateException("Unexpected condition: " + b);
            }
        }

        /*
         * Protect against a later save of our audit log (if memory leak occurs and
         * this object somehow lives in memory beyond the current procedure instance)
         */
        getResults().getBeanAuditLog().setActive(false);
    }

    /**
     * Start Possible Transaction.
     */
    public void startPossibleTransaction() {
        // Two starts without a close between them are rejected, so an open transaction is never
        // replaced.
        if (transactionStarted) {
            throw new IllegalStateException();
        }

        ParameterConstantsCub.SaveBehavior b = getSaveBehavior();
        // Only SAVE_NEVER and SAVE_ZERO_ERRORS get a transaction. Any other behavior writes
        // directly and counts as saved at once.
        if (b != ParameterConstantsCub.SaveBehavior.SAVE_NEVER
            && b != ParameterConstantsCub.SaveBehavior.SAVE_ZERO_ERRORS) {
            saveState = SaveState.SAVED_AS_REQUESTED;
        } else {
            getTool().getBroker().beginTransaction();
            transactionStarted = true;
        }

        // The audit log records changes from here until closeUnresolvedTransactions turns it off,
        // whether or not a transaction was opened.
        getResults().getBeanAuditLog().setActive(true);
    }

    /**
     * Gets the results.
     *
     * @return Html results Cub
     */
    @Override
    public HtmlResultsCub getResults() {
        return results;
    }



    // Binary flag; whether we've even made it to the point of starting
    // a maybe-transaction.
    private boolean transactionStarted = false;
    private SaveState saveState = SaveState.UNDEFINED;
}
