package com.lanvalix.cust.cub;

import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.debug.PerformanceTimer.PerformanceData;
import com.lanvalix.cust.io.html.Checklist.Common;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.Checklist.SummaryItem;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * ToolJavaSource has a LOT of utility implementations that are useful for auditing and
 * generally managing the internals of child tools. They negatively affect code readability because
 * they are very large and unrelated to the primary functions of the code. In order for the cust
 * framework to avoid adding that complexity to its classes, we made this helper class. This will
 * manage many data-housekeeping pieces of the tool code (audit logging, email reports, etc).
 *
 * @param <T> Type of tool
 */
public class ToolHelperCub<T extends ToolJavaSourceCub> implements ParameterConstantsCub {

    /**
     * Ownership OID of the user who most recently launched this report. This should get updated
     * each time this gets saved, and can generally be used as a blanket cure-all for parameterizing
     * to the current user.
     */
    public static final Key<String> PARAM_OWNER_OID = new Key<>("ToolHelperCub#ownerOid",
            String.class);

    /**
     * Ownership type of the user who most recently launched this report. This should get updated
     * each time this gets saved, and can generally be used as a blanket cure-all for parameterizing
     * to the current user.
     */
    public static final Key<Integer> PARAM_OWNER_TYPE = new Key<>("ToolHelperCub#ownerType",
            Integer.class);

    /**
     * If true, auto-populate the JavaReport's parameters map into the
     * ParameterReportParameterService's requestParameters map
     */
    public static final Key<Boolean> PARAM_AUTOPOPULATE_PARAMS = new Key<>(
            "autopopulateParameters", Boolean.class);


    /**
     * Stores the current owner on the tool's parameters and, unless disabled, saves all of the
     * tool's parameters back to the tool.
     *
     * @param tool java report
     * @param userData UserDataContainer
     */
    public static void saveState(ToolJavaSourceCub tool, UserDataContainer userData) {
        // The owner is written into the parameters before the save below, so the saved parameters
        // always carry the user who launched this run. emailResults later reads the owner type
        // back, so this method must run before it.
        String ownerOid = userData.getCurrentOwnerOid();
        int ownerType = userData.getCurrentOwnerType();

        PARAM_OWNER_OID.put(tool.getParameters(), ownerOid);
        PARAM_OWNER_TYPE.put(tool.getParameters(), Integer.valueOf(ownerType));

        // A missing flag counts as true. Only an explicit Boolean.FALSE stops the parameters from
        // being saved back to the tool.
        Boolean autopopulateParams = PARAM_AUTOPOPULATE_PARAMS.get(tool.getParameters());
        if (autopopulateParams == null) {
            autopopulateParams = Boolean.TRUE;
        }

        if (autopopulateParams.booleanValue()) {
            // A failed save is logged as SEVERE and not rethrown, so the tool run carries on with
            // its in-memory parameters.
            try {
                ToolInputUtils.saveParameters(userData, tool.getJob().getTool(),
                        tool.getParameters());
            } catch (Exception e) {
                tool.logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

    private T tool;

    protected HtmlOverlayManager overlayManager;
    protected NumberFormat numberFormat;
    protected boolean useCubExport = true;

    /**
     * Instantiates a new tool helper cub.
     *
     * @param tool T
     */
    public ToolHelperCub(T tool) {
        // These are set up before the null check, but a null tool still fails construction with a
        // NullPointerException.
        overlayManager = new HtmlOverlayManager();
        numberFormat = NumberFormat.getIntegerInstance();

        if (tool == null) {
            throw new NullPointerException();
        }

        this.tool = tool;
    }

    /**
     * Gets the tool.
     *
     * @return t
     */
    public T getTool() {
        return tool;
    }

    /**
     * Checks if is use cub export.
     *
     * @return true, if is use cub export
     */
    public boolean isUseCubExport() {
        // A value in the tool's parameters takes priority. The useCubExport field, true unless
        // changed, is only the fallback when the parameter is absent.
        return PARAMETER_USE_CUB_EXPORT.get(getTool().getParameters(),
                Boolean.valueOf(useCubExport)).booleanValue();
    }

    /**
     * Generates a simple table representing all of the assigned parameters to this tool.
     *
     * @return Html component
     */
    protected HtmlComponent createParametersComponent() {
        HtmlTable table = new HtmlTable();
        table.addDependency(HtmlTableConstants.SIMPLE_CSS);
        table.setHtmlClass("Simple");
        table.append("Key", "Type", "Value");

        // The TreeMap copy lists parameters sorted by key. All keys must be mutually comparable
        // and non-null, or the copy throws.
        Map params = new TreeMap(getTool().getParameters());
        Iterator it = params.keySet().iterator();

        while (it.hasNext()) {
            Object key = it.next();
            Object value = params.get(key);

            // A null value shows its type as "unknown" rather than failing on getClass().
            table.append(String.valueOf(key),
                    value == null ? "unknown" : value.getClass().getSimpleName(),
                    TextUtils.toString(value));
        }

        return table;
    }

    /**
     * Emails a set of results to the given recipient(s), using the provided html components as the
     * raw data for the report.
     * <p>
     * When email settings are provided, this should be called after the report has completed
     * running because we use the checklist to calculate outcomes and add them to the email.
     *
     * @param results HtmlResultsCub
     * @param emailBody String
     * @param htmlPageTitle String
     * @param extraHtmlComponents Map<String,HtmlComponent
     * @param additionalBlocks List<HtmlComponent>
     */
    public void emailResults(final HtmlResultsCub results, final String emailBody,
            final String htmlPageTitle, final Map<String, HtmlComponent> extraHtmlComponents,
            final List<HtmlComponent> additionalBlocks) {
        // The elapsed time is recorded only if the email summary item was created, which happens
        // inside write() below.
        long time = System.currentTimeMillis();
        /*
         * Display the status and time to send the email. We have to wrap in an array because we
         * need to pass the reference AND keep track of if it was null or not (which doesn't work
         * with a standard variable).
         */
        final SummaryItem[] emailResults = new SummaryItem[1];
        // A one-element array lets the anonymous helper assign the summary item while this method
        // still sees the result and can tell whether it was ever set.
        emailResults[0] = null;

        try {
            // create a helper and use it to help with the email specifics
            String recipients = PARAMETER_EMAIL_RECIPIENTS.get(getTool().getParameters(), "");
            // The subject is the tool's name followed by " Results", and the attachment is named
            // results.html.
            EmailReportHelper helper = new EmailReportHelper(recipients, "results.html", true,
                    getTool().getJob().getTool().getName() + " Results") {
                @Override
                protected void getBodyProperties(ToolJob job,
                        LinkedHashMap<String, String> properties) {
                    /*
                     * Make the file we used part of the email.
                     */
                    properties.put("File",
                            PARAMETER_FILE.get(ToolHelperCub.this.getTool().getParameters()).getName());

                    // The File entry is added before the inherited properties, so in the
                    // LinkedHashMap it comes first in the email body. PARAMETER_FILE must hold a
                    // value here.
                    super.getBodyProperties(job, properties);
                }

                @Override
                protected String getMessageBody(ToolJob job, Organization organization, User user) {
                    // An explicit body replaces the rendered checklist entirely.
                    if (emailBody != null) {
                        return emailBody;
                    }

                    try {
                        // render the checklist into an html page
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
                            // The page is closed by try-with-resources before the bytes are read,
                            // so the output is complete when it is decoded as UTF-8.
                            try (HtmlPage page = new HtmlPage(out, "Email Summary")) {
                                /*
                                 * Important! We MUST add the overlay manager.
                                 */
                                page.add(ToolHelperCub.this.overlayManager);
                                page.add(new HtmlChecklist(results.getChecklist(), false));
                            }

                            // make the html page a string suitable for emails
                            String body = new String(out.toByteArray(), "UTF-8");
                            // Hyperlinks are stripped from the checklist HTML before it becomes
                            // the email body.
                            body = removeHyperlinks(body);

                            return body;
                        }
                    } catch (Throwable t) {
                        // Any failure while rendering is logged, and its stack trace becomes the
                        // message body so the email still goes out.
                        String str = LoggerUtils.convertThrowableToString(t);
                        ToolHelperCub.this.getTool().logToolMessage(Level.SEVERE, str, false);
                        return "An error occurred while describing this import.\n\n" + str;
                    }
                };

                @Override
                protected void write(OutputStream out) throws IOException {
                    // The summary item is added in finally, so it exists even when writeHtml
                    // throws. Its priority of AUDIT_RECORDS + 5 places it among the audit items,
                    // before the profiler item at + 30.
                    try {
                        // create a nice html page of the contents of the report
                        results.writeHtml(out, htmlPageTitle, extraHtmlComponents, additionalBlocks);
                    } finally {
                        /*
                         * Technically we're not done yet. However, we haven't started emailing
                         * because that has to happen after the email is in the file system and its
                         * complete. So, while I'm not really done yet, I'm just as done as I can
                         * ever hope to be at this point.
                         */
                        emailResults[0] = results.getChecklist().addSummaryItem(
                                Common.AUDIT_RECORDS.getPriority() + 5, "mail");
                        emailResults[0].setTitle("Email Results");
                        emailResults[0].setDefaultImage(HtmlImage.MAIL_SENT_48);
                        emailResults[0].setErrorImage(HtmlImage.MAIL_ERROR_48);
                    }
                }
            };

            // Breakout early if we have nothing to do.
            if (helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0) {
                // With no recipients, valid or malformed, nothing is sent and no email summary
                // item is added to the checklist.
                return;
            }

            // Create our UDC surrogate so we can properly let the tool know who to email
            String ownerOid = PARAM_OWNER_OID.get(getTool().getParameters());
            // Unboxing requires saveState to have stored the owner type first, or this throws a
            // NullPointerException.
            int ownerType = PARAM_OWNER_TYPE.get(getTool().getParameters()).intValue();

            // A null return means the send succeeded. Any other value is error text shown through
            // an overlay link.
            String error = helper.run(getTool().getJob(), getTool().getOrganization(), ownerOid,
                    ownerType, getTool().getUser());

            // Malformed addresses are reported even when sending to the valid ones succeeded.
            for (String badRecipient : helper.getMalformedRecipients()) {
                emailResults[0].addNote(NoteType.ERROR,
                        "The email address \"" + badRecipient + "\" is invalid.");

            }

            if (error == null) {
                for (String recipient : helper.getRecipients()) {
                    emailResults[0].addNote(NoteType.PLAIN,
                            "This report was emailed to: " + recipient);
                }
            } else {
                emailResults[0].addNote(NoteType.ERROR, "An error occurred, please "
                        + overlayManager.createOverlayLink("click here", error) + " for details.");
            }
        } finally {
            // The elapsed time includes building the report file and sending the email.
            if (emailResults[0] != null) {
                time = System.currentTimeMillis() - time;
                emailResults[0].setTime(time);
            }
        }
    }

    /**
     * Renders profiler data (if present) to the html results.
     * <p>
     * This needs to be executed while the wrapper class is running b/c the profiler code won't
     * finish until its finished running AND the export is generated by CUB code tooling.
     *
     * @param results HtmlResultsCub
     * @param extraHtmlComponents Map<String,HtmlComponent>
     *
     * @return true if a profiler was actually present
     */
    public boolean recordPerformanceTimer(HtmlResultsCub results,
            Map<String, HtmlComponent> extraHtmlComponents) {
        /*
         * Render the profiler data if activated
         */
        PerformanceTimer timer = getTool().getToolMonitor().getPerformanceTimer();
        if (timer != null) {
            String errorMsg = null;
            /*
             * Wait for the observer thread to completely stop if it is still running
             */
            Thread observer = timer.getObserverThread();
            // The observer thread is captured before stopping the timer so it can be joined
            // afterwards.
            timer.stop();

            if (observer != null) {
                try {
                    // The profiler output is read only after the observer has finished, so the
                    // data is complete. An interrupt skips the output block and only adds an error
                    // note.
                    observer.join();
                } catch (InterruptedException e) {
                    errorMsg = "An error occurred waiting for the profiler thread to complete.";
                }
            }

            /*
             * Create the component
             */
            if (errorMsg == null) {
                StringWriter writer = new StringWriter();
                // Data is looked up for the calling thread only. This must run on the thread that
                // ran the tool, or it finds no samples.
                PerformanceData data =
                        timer.getPerformanceData().get(Thread.currentThread());
                if (data == null) {
                    writer.write(
                            "The PerformanceTimer either was not activated or wasn't active long enough to collect samples.");
                } else {
                    try {
                        data.write(writer);
                    } catch (IOException e) {
                        errorMsg = "An error occurred writing the profiler data.";
                    }
                }

                // The profiler text is HTML-encoded inside a pre block. The profilerResults id is
                // the anchor that the non-tab note below links to.
                String block = "<div id=\"profilerResults\"></div><pre>"
                        + HtmlEncoder.encode(writer.toString()) + "</pre><p>";
                // If writing the data fails, the block is still added with whatever text was
                // written, alongside an error note.
                extraHtmlComponents.put("Profiler Results", new HtmlGenericBlock(block));
            }

            /*
             * Add to the checklist where appropriate.
             */
            if (results != null) {
                SummaryItem resultsItem = results.getChecklist().addSummaryItem(
                        Common.AUDIT_RECORDS.getPriority() + 30, "profiler");
                resultsItem.setDefaultImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setErrorImage(HtmlImage.PROFILER_RESULTS_48);
                resultsItem.setTitle("Profiler Results");
                if (errorMsg != null) {
                    resultsItem.addNote(NoteType.ERROR, errorMsg);
                } else {
                    if (results.isUsingTabs()) {
                        resultsItem.addNote(NoteType.PLAIN,
                                "See the section titled \"Profiler Results\" for a detailed technical overview of how time was spent.");
                    } else {
                        resultsItem.addNote(NoteType.PLAIN,
                                "See the section titled \"<a href=\"#" + "profilerResults"
                                        + "\">Profiler Results</a>\" for a detailed technical overview of how time was spent.");
                    }
                }
            }

            // This returns true whenever a timer exists, even if collecting or writing its data
            // failed.
            return true;
        }

        return false;
    }

    /**
     * Gets the save behavior.
     *
     * @return save behavior
     */
    public SaveBehavior getSaveBehavior() {
        return PARAMETER_SAVE_BEHAVIOR.get(getTool().getParameters());
    }

    /**
     * Updates summary items for export.
     *
     * @param results HtmlResultsCub
     */
    protected void updateSummaryItemsForExport(HtmlResultsCub results) {
        // Here the execute item uses a spreadsheet icon for success and a generic failure icon for
        // errors.
        results.getRecordsAuditItem().setImage(HtmlImage.DATABASE_WRITE_48);
        results.getQueryAuditItem().setImage(HtmlImage.DATABASE_READ_48);
        results.getInfoItem().setImage(HtmlImage.CONFIGURE_48);
        results.getExecuteItem().setImage(HtmlImage.SPREADSHEET_48);
        results.getExecuteItem().setErrorImage(HtmlImage.GENERIC_FAIL_48);

        OidCluster newBeans = results.getBeanAuditLog().getNewBeanOids();
        OidCluster modifiedBeans = results.getBeanAuditLog().getModifiedBeanOids();
        OidCluster deletedBeans = results.getBeanAuditLog().getDeletedBeanOids();

        // Update checklist item descriptions as a result of the summaries
        SummaryItem auditItem = results.getRecordsAuditItem();
        auditItem.setTitle("Database Changes");
        results.getInitializationItem().setTitle("Initialization");

        SummaryItem queryItem = results.getQueryAuditItem();
        queryItem.setTitle("Database Queries");
        // A count of 0 yields only the "No queries" note. In that case the header text is not
        // updated and no link is added.
        long c = results.getQueryAuditLog().getQueryCount();
        if (c == 0) {
            queryItem.addNote(NoteType.PLAIN, "No queries were issued.");
        } else {
            results.getQueryAuditLog().updateHeaderText();

            String html;

            if (c == 1) {
                html = "1 query issued.";
            } else {
                // This uses a fresh locale number format, while the bean counts below use the
                // integer format built in the constructor. For example, 12345 renders as "12,345"
                // in a US locale.
                html = NumberFormat.getInstance().format(c) + " queries were issued.";
            }

            // The pointer to details is added only when the query log has table rows.
            if (results.getQueryAuditLog().getTableSize() > 0) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;" + results.getQueryAuditLog().getHeader().getTitle()
                            + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "newRecordsPageSection" + "\">&quot;"
                            + results.getQueryAuditLog().getHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }

            queryItem.addNote(NoteType.PLAIN, html);
        }

        // Each count below follows the same pattern: 0 gives a plain note, 1 gives singular
        // wording, and more gives plural wording with a formatted count. The count text is an
        // overlay link that shows the matching OIDs.
        int newBeanCount = results.getBeanAuditLog().getNewOidCount();
        if (newBeanCount == 0) {
            auditItem.addNote(NoteType.PLAIN, "No new records were added to the database.");
        } else {
            String html;
            if (newBeanCount == 1) {
                html = overlayManager.createOverlayLink("1 new record", newBeans.toString())
                        + " was added.";
            } else {
                html = overlayManager.createOverlayLink(
                        numberFormat.format(newBeanCount) + " new records", newBeans.toString())
                        + " were added.";
            }

            // The pointer to the detail section appears only when the bean audit log has a detail
            // summary. With tabs it names the tab; otherwise it links to the page-section anchor.
            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;"
                            + results.getBeanAuditLog().getNewBeanHeader().getTitle()
                            + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "newRecordsPageSection" + "\">&quot;"
                            + results.getBeanAuditLog().getNewBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(NoteType.PLAIN, html);
        }

        int modifiedBeanCount = results.getBeanAuditLog().getModifiedOidCount();
        if (modifiedBeanCount == 0) {
            auditItem.addNote(NoteType.PLAIN, "No existing records were changed.");
        } else {
            String html;
            if (modifiedBeanCount == 1) {
                html =
                        overlayManager.createOverlayLink("1 existing record",
                                modifiedBeans.toString()) + " was changed.";
            } else {
                html = overlayManager.createOverlayLink(
                        numberFormat.format(modifiedBeanCount) + " existing records",
                        modifiedBeans.toString()) + " were changed.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;"
                            + results.getBeanAuditLog().getModifiedBeanHeader().getTitle()
                            + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "modifiedRecordsPageSection"
                            + "\">&quot;"
                            + results.getBeanAuditLog().getModifiedBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(NoteType.PLAIN, html);
        }

        int deletedBeanCount = results.getBeanAuditLog().getDeletedOidCount();
        if (deletedBeanCount == 0) {
            auditItem.addNote(NoteType.PLAIN, "No existing records were deleted.");
        } else {
            String html;
            if (deletedBeanCount == 1) {
                html =
                        overlayManager.createOverlayLink("1 existing record",
                                deletedBeans.toString()) + " was deleted.";
            } else {
                html = overlayManager.createOverlayLink(
                        numberFormat.format(deletedBeanCount) + " existing records",
                        deletedBeans.toString()) + " were deleted.";
            }

            if (results.getBeanAuditLog().isDetailSummaryAvailable()) {
                if (results.isUsingTabs()) {
                    html += " See the tab &quot;"
                            + results.getBeanAuditLog().getDeletedBeanHeader().getTitle()
                            + "&quot; for details.";
                } else {
                    html += " See the section <a href=\"#" + "deletedRecordsPageSection" + "\">&quot;"
                            + results.getBeanAuditLog().getDeletedBeanHeader().getTitle()
                            + "&quot;</a> for details.";
                }
            }

            auditItem.addNote(NoteType.PLAIN, html);
        }
    }
}
