/*
 * Gives a tool of type ToolJavaSourceCub shared helpers for its parameter map and for reporting
 * its results. saveState copies the session owner into the parameters and may persist them.
 * emailResults reads that owner back when it sends the results page. recordPerformanceTimer and
 * updateSummaryItemsForExport add notes to the results checklist. overlayManager is shared state:
 * it collects the popup content behind links built in emailResults and
 * updateSummaryItemsForExport, and it is added to the emailed summary page. The tool itself is
 * fixed at construction and never null.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.HtmlChecklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.html.HtmlTableConstants;
import com.lanvalix.cust.reports.EmailReportHelper;
import com.lanvalix.cust.tools.ToolInputUtils;
import com.lanvalix.cust.util.Key;
import com.lanvalix.cust.util.OidCluster;
import com.lanvalix.cust.util.TextUtils;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public class ToolHelperCub<T extends ToolJavaSourceCub> implements ParameterConstantsCub {

    /**
     * Stores the session's current owner oid and type in the tool's parameter map. Unless
     * autopopulateParameters is explicitly false, it then persists the parameters for the tool. A
     * failure while saving is logged as SEVERE and swallowed, so saving state never aborts the
     * caller.
     */
    public static void saveState(ToolJavaSourceCub tool, UserDataContainer userData) {
        String ownerOid;
        int ownerType;

        ownerOid = userData.getCurrentOwnerOid();
        ownerType = userData.getCurrentOwnerType();
        PARAM_OWNER_OID.put(tool.getParameters(), ownerOid);
        PARAM_OWNER_TYPE.put(tool.getParameters(), Integer.valueOf(ownerType));
        Boolean autopopulateParams = PARAM_AUTOPOPULATE_PARAMS.get(tool.getParameters());
        // A missing flag counts as true, so parameters are saved by default.
        if (autopopulateParams == null) {
            autopopulateParams = Boolean.TRUE;
        }
        if (autopopulateParams.booleanValue()) {
            try {
                ToolInputUtils.saveParameters(userData, tool.getJob().getTool(), tool.getParameters());
            } catch (Exception e) {
                tool.logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

    /**
     * Keys into the tool's parameter map; the two owner keys carry the class name as a prefix to
     * keep them apart from ordinary tool parameters.
     */
    public static final Key<String> PARAM_OWNER_OID = new Key<String>("ToolHelperCub#ownerOid", String.class);
    public static final Key<Integer> PARAM_OWNER_TYPE = new Key<Integer>("ToolHelperCub#ownerType", Integer.class);
    public static final Key<Boolean> PARAM_AUTOPOPULATE_PARAMS = new Key<Boolean>("autopopulateParameters", Boolean.class);

    private T tool;

    public ToolHelperCub(T tool) {
        // Fails at construction rather than on the first getTool() call, so every other method can
        // assume a tool is present.
        if (tool == null) {
            throw new NullPointerException();
        }

        this.tool = tool;
    }

    /**
     * Accumulates overlay content for every createOverlayLink call made through this helper; the
     * email summary page includes it so those links have content to show.
     */
    protected HtmlOverlayManager overlayManager = new HtmlOverlayManager();
    /**
     * Integer formatter for the default locale, used for record counts; in an English locale 12345
     * becomes "12,345".
     */
    protected NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    /**
     * Fallback used only when the tool's parameters carry no PARAMETER_USE_CUB_EXPORT value.
     */
    protected boolean useCubExport = true;

    public T getTool() {
        return this.tool;
    }

    // //////////////////////////////////////////////////////////
    // CONFIG
    // //////////////////////////////////////////////////////////
    public boolean isUseCubExport() {
        // A parameter value overrides the field; with the field true and no parameter, this
        // returns true.
        return PARAMETER_USE_CUB_EXPORT.get(getTool().getParameters(), Boolean.valueOf(useCubExport)).booleanValue();
    }

    // //////////////////////////////////////////////////////////
    // GET PARAMETERS COMPONENT
    // //////////////////////////////////////////////////////////
    protected HtmlComponent createParametersComponent() {
        HtmlTable table = new HtmlTable();

        // Header
        table.addDependency(HtmlTableConstants.SIMPLE_CSS);
        table.setHtmlClass("Simple");
        table.append("Key", "Type", "Value");

        // The TreeMap copy lists rows sorted by key, which requires all keys to be mutually
        // comparable and non-null; otherwise building it throws.
        Map<String, Object> params = new TreeMap<String, Object>(getTool().getParameters());
        for (Object key : params.keySet()) {
            Object value = params.get(key);

            // Each row holds the key, the value's simple class name or "unknown" for null, and the
            // TextUtils rendering of the value.
            String[] row = new String[] {String.valueOf(key), value == null ? "unknown" : value.getClass().getSimpleName(), TextUtils.toString(value)};

            table.append(row);
        }

        return table;
    }

    // //////////////////////////////////////////////////////////
    // EMAIL RESULTS
    // //////////////////////////////////////////////////////////
    public void emailResults(final HtmlResultsCub results, final String emailBody, final String htmlPageTitle, final Map<String, HtmlComponent> extraHtmlComponents,
                List<HtmlComponent> additionalBlocks) {
        // Emails the results page to the recipients in PARAMETER_EMAIL_RECIPIENTS and records the
        // outcome as a "mail" summary item. The elapsed time covers everything from here to the
        // finally block, including the send.
        long time = System.currentTimeMillis();
        // A one-element array lets the anonymous helper's write method publish the summary item it
        // creates, since a captured local cannot be reassigned.
        final Checklist.SummaryItem[] emailResults = new Checklist.SummaryItem[1];
        try {
            // An empty default yields no recipients, which leads to the early return below.
            String recipients = PARAMETER_EMAIL_RECIPIENTS.get(getTool().getParameters(), "");

            EmailReportHelper helper = new EmailReportHelper(recipients, "results.html", true, getTool().getJob().getTool().getName() + " Results") {

                @Override
                protected void getBodyProperties(ToolJob job, LinkedHashMap<String, String> properties) {
                    // Assumes PARAMETER_FILE is set; its file name is listed among the email body
                    // properties ahead of the inherited ones.
                    properties.put("File", PARAMETER_FILE.get(getTool().getParameters()).getName());
                    super.getBodyProperties(job, properties);
                }


                @Override
                protected String getMessageBody(ToolJob job, Organization organization, User user) {
                    // A caller-supplied body replaces the generated HTML checklist summary
                    // entirely.
                    if (emailBody != null) {
                        return emailBody;
                    }

                    try {
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            // The page is closed by its own try block before out is read, so its
                            // output is complete when decoded as UTF-8.
                            try (HtmlPage page = new HtmlPage(out, "Email Summary")) {
                                page.add(overlayManager);
                                page.add(new HtmlChecklist(results.getChecklist(), false));
                            }

                            String body = new String(out.toByteArray(), "UTF-8");
                            body = removeHyperlinks(body);
                            return body;
                        }
                    } catch (Throwable t) {
                        String str = LoggerUtils.convertThrowableToString(t);
                        getTool().logToolMessage(Level.SEVERE, str, false);
                        return "An error occurred while describing this import.\n\n" + str;
                    }
                }


                @Override
                protected void write(OutputStream out) throws IOException {
                    try {
                        // The finally block creates the mail summary item even if writing the
                        // attachment throws. It is ranked 5 after the audit records item and is
                        // added only after the attachment has been written.
                        results.writeHtml(out, htmlPageTitle, extraHtmlComponents, additionalBlocks);
                    } finally {
                        emailResults[0] = results.getChecklist().addSummaryItem(Checklist.Common.AUDIT_RECORDS.getPriority() + 5, "mail");
                        emailResults[0].setTitle("Email Results");
                        emailResults[0].setDefaultImage(HtmlImage.MAIL_SENT_48);
                        emailResults[0].setErrorImage(HtmlImage.MAIL_ERROR_48);
                    }
                }
            };
            // With neither valid nor malformed addresses there is nothing to send or report, so no
            // summary item is created and no time is recorded.
            if (helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0) {
                return;
            }

            String ownerOid = PARAM_OWNER_OID.get(getTool().getParameters());
            // Expects the owner type that saveState stored; calling intValue on a missing value
            // would throw.
            int ownerType = PARAM_OWNER_TYPE.get(getTool().getParameters()).intValue();

            // A null return is treated as success; otherwise the string is error detail that is
            // shown in an overlay below.
            String error = helper.run(getTool().getJob(), getTool().getOrganization(), ownerOid, ownerType, getTool().getUser());

            // Relies on run having called write, which is where emailResults[0] is assigned.
            for (String badRecipient : helper.getMalformedRecipients()) {
                emailResults[0].addNote(Checklist.NoteType.ERROR, "The email address \"" + badRecipient + "\" is invalid.");
            }

            if (error == null) {
                for (String recipient : helper.getRecipients()) {
                    emailResults[0].addNote(Checklist.NoteType.PLAIN, "This report was emailed to: " + recipient);
                }
            } else {
                // The error detail goes into an overlay behind a "click here" link instead of
                // inline text.
                emailResults[0].addNote(Checklist.NoteType.ERROR, "An error occurred, please " +
                    overlayManager.createOverlayLink("click here", error) +
                    " for details.");
            }
        } finally {

            // The item is null after the early return or if write never ran, and then no time is
            // set.
            if (emailResults[0] != null) {
                time = System.currentTimeMillis() - time;
                emailResults[0].setTime(time);
            }
        }
    }

    // //////////////////////////////////////////////////////////
    // PERFORMANCE TIMER
    // //////////////////////////////////////////////////////////
    /**
     * If a performance timer was stopped, a summary will be appended to the extraHtmlComponents map and the
     * method will return true.
     *
     * @return true if a performance timer was active and stopped
     */
    public boolean recordPerformanceTimer(HtmlResultsCub results, Map<String, HtmlComponent> extraHtmlComponents) {
        PerformanceTimer timer = getTool().getToolMonitor().getPerformanceTimer();
        if (timer != null) {
            String errorMsg = null;

            // The observer thread is captured before stop, and joining it afterwards waits until
            // the profiler has finished collecting data.
            Thread observer = timer.getObserverThread();
            timer.stop();

            if (observer != null) {
                try {
                    observer.join();
                } catch (InterruptedException e) {
                    // On interruption the profiler block is skipped and only an error note is
                    // added below.
                    errorMsg = "An error occurred waiting for the profiler thread to complete.";
                }
            }

            if (errorMsg == null) {
                StringWriter writer = new StringWriter();
                // Performance data is keyed by thread, and only the calling thread's entry is
                // reported.
                PerformanceTimer.PerformanceData data = (PerformanceTimer.PerformanceData) timer.getPerformanceData().get(Thread.currentThread());
                if (data == null) {
                    writer.write("The PerformanceTimer either was not activated or wasn't active long enough to collect samples.");
                } else {
                    try {
                        data.write(writer);
                    } catch (IOException e) {
                        errorMsg = "An error occurred writing the profiler data.";
                    }
                }

                // The empty div with id profilerResults is the anchor that the non-tab note links
                // to. The profiler text is HTML-encoded inside pre. If writing failed, the block
                // still holds whatever was written before the IOException.
                String block = "<div id=\"profilerResults\"></div>" + "<pre>" + HtmlEncoder.encode(writer.toString()) + "</pre>" + "<p>";
                extraHtmlComponents.put("Profiler Results", new HtmlGenericBlock(block));
            }

            // With no results object, only the extraHtmlComponents map is updated.
            if (results != null) {
                // Ranked 30 after the audit records item, so it follows the mail item, which is
                // ranked 5 after it.
                Checklist.SummaryItem resultsItem = results.getChecklist().addSummaryItem(Checklist.Common.AUDIT_RECORDS.getPriority() + 30, "profiler");
                resultsItem.setDefaultImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setErrorImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setTitle("Profiler Results");
                if (errorMsg != null) {
                    resultsItem.addNote(Checklist.NoteType.ERROR, errorMsg);
                } else if (results.isUsingTabs()) {
                    resultsItem.addNote(Checklist.NoteType.PLAIN, "See the section titled \"Profiler Results\" for a detailed technical overview of how time was spent.");
                } else {
                    resultsItem.addNote(Checklist.NoteType.PLAIN, "See the section titled \"<a href=\"#profilerResults\">Profiler Results</a>\" for a detailed technical overview of how time was spent.");
                }
            }

            // Returns true even when an error note was recorded, because a timer was present and
            // stopped.
            return true;
        }

        return false;
    }

    // //////////////////////////////////////////////////////////
    // GET SAVE BEHAVIOR
    // //////////////////////////////////////////////////////////
    public SaveBehavior getSaveBehavior() {
        return ParameterConstantsCub.PARAMETER_SAVE_BEHAVIOR.get(getTool().getParameters());
    }

    // //////////////////////////////////////////////////////////
    // MISC
    // //////////////////////////////////////////////////////////
    protected void updateSummaryItemsForExport(HtmlResultsCub results) {
        // Swaps in export-oriented icons and titles on the standard summary items. It then adds
        // one note to the query item and three notes (new, modified, deleted) to the records audit
        // item.
        results.getRecordsAuditItem().setImage(HtmlImage.DATABASE_WRITE_48);
        results.getQueryAuditItem().setImage(HtmlImage.DATABASE_READ_48);
        results.getInfoItem().setImage(HtmlImage.CONFIGURE_48);
        results.getExecuteItem().setImage(HtmlImage.SPREADSHEET_48);
        results.getExecuteItem().setErrorImage(HtmlImage.GENERIC_FAIL_48);

        // Each cluster's toString becomes the overlay content behind the matching count link.
        OidCluster newBeans = results.getBeanAuditLog().getNewBeanOids();
        OidCluster modifiedBeans = results.getBeanAuditLog().getModifiedBeanOids();
        OidCluster deletedBeans = results.getBeanAuditLog().getDeletedBeanOids();

        Checklist.SummaryItem auditItem = results.getRecordsAuditItem();
        auditItem.setTitle("Database Changes");
        results.getInitializationItem().setTitle("Initialization");

        // ---------------------------------------------------------
        // DatabaseQueryAuditLog / Database Queries
        // ---------------------------------------------------------
        Checklist.SummaryItem queryItem = results.getQueryAuditItem();
        queryItem.setTitle("Database Queries");
        // Count wording: 0 gives "No queries were issued.", 1 gives "1 query issued.", and 2500
        // gives "2,500 queries were issued." in an English locale. That last case uses a general
        // NumberFormat rather than the integer field.
        long c = results.getQueryAuditLog().getQueryCount();
        if (c == 0) {
            queryItem.addNote(Checklist.NoteType.PLAIN, "No queries were issued.");
        } else {
            // Runs before the header title is read into the note below.
            results.getQueryAuditLog().updateHeaderText();

            String html;
            if (c == 1) {
                html = "1 query issued.";
            } else {
                html = NumberFormat.getInstance().format(c) + " queries were issued.";
            }

            // The detail pointer is added only when the query table has rows; with tabs it names
            // the tab, otherwise it links to a page section.
            if (results.getQueryAuditLog().getTableSize() > 0) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;" + results.getQueryAuditLog().getHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "newRecordsPageSection" + "\">&quot;" +
                        results.getQueryAuditLog().getHeader().getTitle() + "&quot;</a> for details.";
                }
            }

            queryItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        // ---------------------------------------------------------
        // New Records
        // ---------------------------------------------------------
        int newBeanCount = results.getBeanAuditLog().getNewOidCount();
        // The singular and plural forms differ in both noun and verb; for example, 3 gives an
        // overlay link "3 new records" followed by " were added."
        if (newBeanCount == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No new records were added to the database.");
        } else {
            String html;
            if (newBeanCount == 1) {
                html = overlayManager.createOverlayLink("1 new record", newBeans.toString()) + " was added.";
            } else {
                html =
                        overlayManager.createOverlayLink(numberFormat.format(newBeanCount) + " new records",
                                newBeans.toString()) + " were added.";
            }

            // The tab or section pointer appears only when the audit log reports a detail summary;
            // the modified and deleted sections below follow the same rule.
            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;" + results.getBeanAuditLog().getNewBeanHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "newRecordsPageSection" + "\">&quot;" +
                        results.getBeanAuditLog().getNewBeanHeader().getTitle() + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        // ---------------------------------------------------------
        // Modified Records
        // ---------------------------------------------------------
        int modifiedBeanCount = results.getBeanAuditLog().getModifiedOidCount();
        // Same pattern as new records, using the modified oids and the modifiedRecordsPageSection
        // anchor.
        if (modifiedBeanCount == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No existing records were changed.");
        } else {
            String html;

            if (modifiedBeanCount == 1) {
                html = overlayManager.createOverlayLink("1 existing record", modifiedBeans.toString()) + " was changed.";
            } else {
                html =
                        overlayManager.createOverlayLink(numberFormat.format(modifiedBeanCount) + " existing records",
                                modifiedBeans.toString()) + " were changed.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;" + results.getBeanAuditLog().getModifiedBeanHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "modifiedRecordsPageSection" + "\">&quot;" +
                        results.getBeanAuditLog().getModifiedBeanHeader().getTitle() + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

        // ---------------------------------------------------------
        // Deleted Records
        // ---------------------------------------------------------
        int deletedBeanCount = results.getBeanAuditLog().getDeletedOidCount();
        // Same pattern again for deleted records, using the deletedRecordsPageSection anchor.
        if (deletedBeanCount == 0) {
            auditItem.addNote(Checklist.NoteType.PLAIN, "No existing records were deleted.");
        } else {
            String html;

            if (deletedBeanCount == 1) {
                html = overlayManager.createOverlayLink("1 existing record", deletedBeans.toString()) + " was deleted.";
            } else {
                html =
                        overlayManager.createOverlayLink(numberFormat.format(deletedBeanCount) + " existing records",
                                deletedBeans.toString()) + " were deleted.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;" + results.getBeanAuditLog().getDeletedBeanHeader().getTitle() + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "deletedRecordsPageSection" + "\">&quot;" +
                        results.getBeanAuditLog().getDeletedBeanHeader().getTitle() + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(Checklist.NoteType.PLAIN, html);
        }

    }

}
