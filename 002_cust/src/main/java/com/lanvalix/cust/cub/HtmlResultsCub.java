/*
 * Collects the results of a tool run and renders them as one HTML report page. The constructor
 * picks a tabbed or a sequential container for result sections and creates the checklist and
 * header. It also registers two audit logs as listeners on the tool's broker, so saves, queries
 * and query iterations are recorded while the tool runs. Errors reach the checklist through
 * addThrowable, which adds a detailed note only once for each distinct stack trace. After the run,
 * writeHtml loads the stylesheet and script and adds the banner, header, audit sections and caller
 * sections; when the summary parameter is set it also adds a summary view and a script that
 * switches to the detail view.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.ByteDataSource;
import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.DependencyResource;
import com.lanvalix.cust.io.html.HtmlChecklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlNamedContainer;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlSequentialNamedContainer;
import com.lanvalix.cust.io.html.HtmlTabs;
import com.lanvalix.cust.io.importer.BeanAuditLog;
import com.lanvalix.cust.reports.ImportArbor;
import com.lanvalix.cust.util.OidCluster;
import com.x2dev.utils.KeyValuePair;
import com.x2dev.utils.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper class that contains a Checklist that is used to report the results of a tool
 */
public class HtmlResultsCub {
    /**
     * Page component made of a div with an optional title element and an optional description
     * paragraph.
     */
    public static class Header implements HtmlComponent {

        protected String title;
        protected String description;

        public Header(String title, String description) {
            setTitle(title);
            setDescription(description);
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * Sets the title.
         *
         * @param title
         *            the title to set
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Gets the title.
         *
         * @return the title
         */
        public String getTitle() {
            return title;
        }

        @Override
        public void installDependencies(HtmlPage htmlWriter) {
        }

        /**
         * As a page component the header always renders with an h1 title and shows both parts; the
         * page and id arguments are not used.
         */
        @Override
        public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
            writeHtml("h1", writer);
        }

        public void writeHtml(String titleTag, IndentedPrintStream writer) {
            writeHtml(titleTag, true, true, writer);
        }

        /**
         * The title is written only when includeTitle is set and both the title and the tag are
         * non-null and non-empty. The description is written whenever it is non-null and
         * includeDescription is set, even when it is empty. Both are written into the markup as
         * given, with no encoding here.
         */
        public void writeHtml(String titleTag, boolean includeTitle, boolean includeDescription, IndentedPrintStream writer) {
            writer.printPush("<div class=\"Header\">");
            if (this.title != null && includeTitle && titleTag != null && this.title.length() > 0 && titleTag.length() > 0) {
                writer.println(new StringBuilder("<").append(titleTag).append(">").append(this.title)
                .append("</").append(titleTag).append(">")
                .toString());
            }
            if (description != null && includeDescription) {
                writer.println(new StringBuilder("<p>").append(description).toString());
            }
            writer.printPop("</div>");
        }


        /**
         * A null title or description appears as the text "null", so a header built with two nulls
         * prints "null\nnull".
         */
        @Override
        public String toString() {
            return new StringBuilder().append(getTitle()).append("\n").append(getDescription()).toString();
        }
    }

    /**
     * Row limit used by both audit logs when the table limit parameter is absent; it is already
     * set when the constructor calls the log factories.
     */
    protected int defaultTableCapacity = 500;
    protected Checklist checklist;
    protected HtmlNamedContainer sectionContainer;
    protected QueryAuditLog queryAuditLog;
    protected boolean isSummaryViewVisible;
    protected BeanAuditLog beanAuditLog;
    protected Header header;
    protected HtmlOverlayManager overlayManager;
    protected HtmlImage topRightBanner;
    /**
     * Stack trace texts that already have a detailed note; created on first use by addThrowable
     * and kept for the life of this object.
     */
    private Collection<String> processedStackTraces;

    /**
     * overlayManager is assigned before anything else can call addThrowable, which needs it to
     * build detail links. createChecklist, createHeader and the two log factories are overridable
     * hooks, all called from here.
     */
    public HtmlResultsCub(ToolJavaSourceCub tool, boolean useTabs, HtmlOverlayManager overlayManager) {
        if (useTabs) {
            sectionContainer = new HtmlTabs();
        } else {
            sectionContainer = new HtmlSequentialNamedContainer("h2", "Results");
        }
        this.overlayManager = overlayManager;
        this.checklist = createChecklist();
        this.header = createHeader();
        this.beanAuditLog = createBeanAuditLog(tool);
        this.queryAuditLog = createQueryAuditLog(tool);
        // The parameter defaults to false, so without it only the detail view is rendered and no
        // view-switching script is written.
        this.isSummaryViewVisible = ParameterConstantsCub.PARAMETER_BEAN_SHOW_SUMMARY.get(tool.getParameters(), Boolean.valueOf(false))
                .booleanValue();
    }

    /**
     * Registered as both a save listener and a query listener on the tool's broker, so it only
     * sees activity after construction. Its capacity comes from the bean audit table limit
     * parameter, falling back to defaultTableCapacity.
     */
    protected BeanAuditLog createBeanAuditLog(ToolJavaSourceCub tool) {
        BeanAuditLog result = new BeanAuditLog();
        Integer max = defaultTableCapacity;
        int limit = ParameterConstantsCub.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(tool.getParameters(), max).intValue();
        result.setCapacity(limit);
        tool.getBroker().addSaveListener(result);
        tool.getBroker().addQueryListener(result);
        return result;
    }

    /**
     * Reads the same table limit parameter as the bean audit log, so both tables share one
     * capacity. It listens for query iterators and queries rather than saves.
     */
    protected QueryAuditLog createQueryAuditLog(ToolJavaSourceCub tool) {
        QueryAuditLog result = new QueryAuditLog();
        Integer max = defaultTableCapacity;
        int limit = ParameterConstantsCub.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(tool.getParameters(), max).intValue();
        result.setCapacity(limit);
        tool.getBroker().addQueryIteratorListener(result);
        tool.getBroker().addQueryListener(result);
        return result;
    }

    /**
     * True only when the constructor was given useTabs.
     */
    public boolean isUsingTabs() {
        return (sectionContainer instanceof HtmlTabs);
    }

    public HtmlNamedContainer getSections() {
        return sectionContainer;
    }

    protected Checklist createChecklist() {
        return new Checklist();
    }

    protected Header createHeader() {
        return new Header(null, null);
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * This and the other item getters look up one of the checklist's common summary items by key.
     */
    public Checklist.SummaryItem getRecordsAuditItem() {
        return checklist.getSummaryItem(Checklist.Common.AUDIT_RECORDS);
    }

    public Checklist.SummaryItem getQueryAuditItem() {
        return checklist.getSummaryItem(Checklist.Common.AUDIT_QUERIES);
    }

    public Checklist.SummaryItem getExecuteItem() {
        return checklist.getSummaryItem(Checklist.Common.EXECUTE);
    }

    public Checklist.SummaryItem getInfoItem() {
        return checklist.getSummaryItem(Checklist.Common.INFO);
    }

    public HtmlImage getTopRightBanner() {
        return topRightBanner;
    }

    public void setTopRightBanner(HtmlImage image) {
        topRightBanner = image;
    }

    public Checklist.SummaryItem getInitializationItem() {
        return checklist.getSummaryItem(Checklist.Common.INITIALIZATION);
    }

    /**
     * Records an error note on item. The detailed note, with an overlay link to the full
     * throwable, is added only the first time a given stack trace text is seen by this object. The
     * short note is added on every call when showInSummaryView is set. Example: the same exception
     * passed twice with showInSummaryView true gives one detailed note and two short notes. Always
     * returns true.
     */
    public boolean addThrowable(Checklist.SummaryItem item, Throwable t, boolean showInSummaryView) {
        if (processedStackTraces == null) {
            processedStackTraces = new HashSet<String>();
        }

        // Duplicates are detected by comparing the whole stack trace text, so two throwables with
        // the same trace produce only one detailed note.
        String stacktrace = LoggerUtils.convertThrowableToString(t);
        String msg = t.getLocalizedMessage();

        // A null or empty message is replaced so the note never has an empty body.
        if (StringUtils.isEmpty(msg)) {
            msg = "An unknown error occurred.";
        }

        if (processedStackTraces.add(stacktrace)) {
            // The message is HTML-encoded but the link tag is appended as is, because it is
            // already markup.
            String tag = overlayManager.createOverlayLink("See details.", t);
            item.addNote(Checklist.NoteType.ERROR, new StringBuilder(HtmlEncoder.encode(msg)).append(" ").append(tag).toString(), false, true);
        }

        if (showInSummaryView) {
            item.addNote(Checklist.NoteType.ERROR, HtmlEncoder.encode(msg), true, false);
        }
        return true;
    }


    /**
     * The new, modified and deleted OID getters all read from the bean audit log.
     */
    public OidCluster getNewOids() {
        return getBeanAuditLog().getNewBeanOids();
    }

    public OidCluster getModifiedOids() {
        return getBeanAuditLog().getModifiedBeanOids();
    }

    public OidCluster getDeletedOids() {
        return getBeanAuditLog().getDeletedBeanOids();
    }

    public BeanAuditLog getBeanAuditLog() {
        return beanAuditLog;
    }

    public QueryAuditLog getQueryAuditLog() {
        return queryAuditLog;
    }


    /**
     * Builds the whole page inside try-with-resources, so the page is closed when rendering ends
     * or fails. The order of page.add calls is the order of the output, and the summary path
     * depends on that order because its scripts look up elements by id.
     */
    public void writeHtml(OutputStream out, String htmlPageTitle, Map<String, HtmlComponent> extraSections,
            List<HtmlComponent> additionalBlocks) throws IOException {
        try (HtmlPage page = new HtmlPage(out, htmlPageTitle)) {
            initializeHtmlPage(page);
            // These ids are referenced by the generated script, so each must be registered
            // unchanged; the private add method enforces this.
            String summaryId = "summary-view";
            String noJavascriptId = "javascript-prompt";
            String showDetailId = "show-detail-view-button";
            String detailId = "detail-view";
            String deltaDisclaimerId = "delta-disclaimer";

            // The banner is embedded as a PNG data URI fixed to the top right corner.
            // pointer-events none lets clicks reach the content beneath it.
            if (topRightBanner != null) {
                HtmlGenericBlock bannerBlock = new HtmlGenericBlock(new StringBuilder()
                        .append("<img src=\"data:image/png;base64,")
                        .append(topRightBanner.getBase64())
                        .append("\" style=\"position:fixed; top:0;right:0; z-index: 10; pointer-events: none;\"/>")
                        .toString());
                page.add(bannerBlock);
            }

            page.add(getHeader());

            HtmlSequentialNamedContainer summaryView = null;
            HtmlSequentialNamedContainer detailView = new HtmlSequentialNamedContainer();

            // In summary mode the detail view is created hidden and is shown only by the script.
            // Both views render the same checklist: the summary view with true and the detail view
            // with false.
            if (isSummaryViewVisible()) {
                summaryView = new HtmlSequentialNamedContainer();
                summaryView.addComponent("Summary", new HtmlChecklist(getChecklist(), true));
                summaryView.setHeaderVisible(false);
                detailView.setVisible(false);
            }

            detailView.addComponent("Detail", new HtmlChecklist(getChecklist(), false));
            detailView.setHeaderVisible(false);

            // Each audit type gives either a component or null, and a null adds no section.
            HtmlComponent newRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.ADDED);
            HtmlComponent modifiedRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.UPDATED);
            HtmlComponent deletedRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.DELETED);

            if (newRecords != null) {
                getSections().addComponent(getBeanAuditLog().getNewBeanHeader().getTitle(), newRecords);
            }
            if (modifiedRecords != null) {
                getSections().addComponent(getBeanAuditLog().getModifiedBeanHeader().getTitle(), modifiedRecords);
            }
            if (deletedRecords != null) {
                getSections().addComponent(getBeanAuditLog().getDeletedBeanHeader().getTitle(), deletedRecords);
            }

            HtmlComponent queryRecords = getQueryAuditLog().getHtmlComponent(overlayManager);
            if (queryRecords != null) {
                getSections().addComponent(getQueryAuditLog().getHeader().getTitle(), queryRecords);
            }

            // Caller sections follow the audit sections, in the map's iteration order.
            if (extraSections != null) {
                for (Map.Entry<String, HtmlComponent> extra : extraSections.entrySet()) {
                    getSections().addComponent(extra.getKey(), extra.getValue());
                }
            }

            // The detail view holds the checklist, a spacer paragraph, then the section container,
            // so in summary mode the audit tables stay hidden along with the detail view.
            detailView.addComponent("filler", new HtmlGenericBlock("<p><br>"));
            detailView.addComponent("sections", getSections());
            if (summaryView != null) {
                // In both modes setView hides the no-javascript prompt. The value 'summary' shows
                // the summary and disclaimer and hides the detail view. Any other value hides the
                // summary, the button and the disclaimer and shows the detail view. The script is
                // added before the elements and calls that use it.
                String setViewJs = new StringBuilder()
                        .append("<script>")
                        .append("function setView(viewName) {\n")
                        .append("\tdocument.getElementById('").append(noJavascriptId).append("').style.display = 'none';\n")
                        .append("\tif('summary'==viewName) {\n")
                        .append("\t    document.getElementById('").append(summaryId).append("').style.display = 'inline';\n")
                        .append("\t    document.getElementById('").append(deltaDisclaimerId).append("').style.display = 'inline';\n")
                        .append("\t    document.getElementById('").append(detailId).append("').style.display = 'none';\n")
                        .append("   } else {\n")
                        .append("\t    document.getElementById('").append(summaryId).append("').style.display = 'none';\n")
                        .append("\t    document.getElementById('").append(showDetailId).append("').style.display = 'none';\n")
                        .append("\t    document.getElementById('").append(deltaDisclaimerId).append("').style.display = 'none';\n")
                        .append("\t    document.getElementById('").append(detailId).append("').style.display = 'inline';\n")
                        .append("   }\n")
                        .append("};")
                        .append("</script>")
                        .toString();
                page.add(new HtmlGenericBlock(setViewJs));
                add(page, summaryId, summaryView);

                String showDetailsButtonText = "Show Details";

                // The counts are read from the checklist of the first HtmlChecklist in each view
                // and compared to choose the disclaimer.
                int summaryErrorCount = ((HtmlChecklist) summaryView.getComponents(HtmlChecklist.class).get(0)).getChecklist()
                        .getCount(Checklist.NoteType.ERROR);
                int summaryWarningCount = ((HtmlChecklist) summaryView.getComponents(HtmlChecklist.class).get(0)).getChecklist()
                        .getCount(Checklist.NoteType.WARNING);
                int detailsErrorCount = ((HtmlChecklist) detailView.getComponents(HtmlChecklist.class).get(0)).getChecklist()
                        .getCount(Checklist.NoteType.ERROR);
                int detailsWarningCount = ((HtmlChecklist) detailView.getComponents(HtmlChecklist.class).get(0)).getChecklist()
                        .getCount(Checklist.NoteType.WARNING);
                String deltaDisclaimer = null;
                Checklist.NoteType deltaDisclaimerType = null;
                // Example: summary 1 error and 2 warnings against detail 3 errors and 2 warnings
                // means only errors differ, so the "additional errors" text is used with the error
                // icon. When both counts differ, the combined text also uses the error icon.
                if ((summaryErrorCount < detailsErrorCount) && (summaryWarningCount < detailsWarningCount)) {
                    deltaDisclaimer = new StringBuilder().append("Click \"").append(showDetailsButtonText).append("\"")
                            .append(" to see additional errors and warnings.").toString();
                    deltaDisclaimerType = Checklist.NoteType.ERROR;
                } else if (summaryErrorCount < detailsErrorCount) {
                    deltaDisclaimer = new StringBuilder().append("Click \"").append(showDetailsButtonText).append("\"")
                            .append(" to see additional errors.").toString();
                    deltaDisclaimerType = Checklist.NoteType.ERROR;
                } else if (summaryWarningCount < detailsWarningCount) {
                    deltaDisclaimer = new StringBuilder().append("Click \"").append(showDetailsButtonText).append("\"")
                            .append(" to see additional warnings.").toString();
                    deltaDisclaimerType = Checklist.NoteType.WARNING;
                }

                HtmlGenericBlock deltaDisclaimerBlock;
                // With no difference an empty div still carries the disclaimer id, so setView
                // always finds the element it styles.
                if (deltaDisclaimer != null) {
                    deltaDisclaimerBlock = new HtmlGenericBlock(
                            new StringBuilder().append("<div class=\"Header\" id=\"").append(deltaDisclaimerId).append("\">")
                                    .append("<table><tr><td> &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp; </td><td>")
                                    .append(deltaDisclaimerType.getImage().getHtml(page))
                                    .append("</td><td>").append(HtmlEncoder.encode(deltaDisclaimer)).append("</td></tr></table>")
                                    .append("</div>")
                                    .toString());
                } else {
                    deltaDisclaimerBlock = new HtmlGenericBlock(
                            new StringBuilder().append("<div id=\"").append(deltaDisclaimerId).append("\"></div>").toString());
                }
                add(page, deltaDisclaimerId, deltaDisclaimerBlock);

                // The prompt is visible by default and hidden by setView, so it stays on screen
                // only when scripts do not run.
                HtmlSequentialNamedContainer noJavascriptDiv = new HtmlSequentialNamedContainer();
                noJavascriptDiv.addComponent("no javascript warning", new HtmlGenericBlock(new StringBuilder()
                        .append("<div class=\"Header\">")
                        .append("This page requires enabled javascript to show further details.")
                        .append("</div>")
                        .toString()));
                noJavascriptDiv.setHeaderVisible(false);
                add(page, noJavascriptId, noJavascriptDiv);

                // The script placed right after the button wires its click to setView('detail'),
                // which also hides the button.
                HtmlGenericBlock showDetailButton = new HtmlGenericBlock(new StringBuilder()
                        .append("<div class=\"Header\">")
                        .append("<button type=\"button\" id=\"").append(showDetailId).append("\">")
                        .append(showDetailsButtonText)
                        .append("</button>")
                        .append("</div>")
                        .append("<script>")
                        .append("document.getElementById('").append(showDetailId).append("').onclick = function() { setView('detail'); }")
                        .append("</script>")
                        .toString());
                add(page, showDetailId, showDetailButton);
                add(page, detailId, detailView);
                // This runs after every element with a referenced id has been written, then
                // switches to the summary view.
                page.add(new HtmlGenericBlock("<script>setView('summary');</script>"));
            } else {
                // Without a summary view the detail view is visible from the start and no script
                // is needed.
                add(page, detailId, detailView);
            }
            // Additional blocks come last, after both views.
            if (additionalBlocks != null) {
                for (HtmlComponent additionalBlock : additionalBlocks) {
                    page.add(additionalBlock);
                }
            }
        }
    }

    protected boolean isSummaryViewVisible() {
        return this.isSummaryViewVisible;
    }

    /**
     * page.add returns the id it actually registered. A changed id would leave the scripts
     * pointing at a missing element, so any difference throws IllegalStateException while the page
     * is being built.
     */
    private void add(HtmlPage page, String requiredId, HtmlComponent component) {
        String registeredId = page.add(requiredId, component);
        if (!requiredId.equals(registeredId)) {
            throw new IllegalStateException(
                    new StringBuilder().append("The id \"").append(requiredId).append("\" was converted to \"")
                            .append(registeredId)
                            .append("\".").toString());
        }
    }

    /**
     * Registers the overlay manager and the tooltip script, then adds ImportArbor.css and
     * ImportArbor.js as dependency resources, loaded from the classpath relative to the
     * ImportArbor class. A missing resource makes getResourceAsStream return null, and reading
     * from it then throws NullPointerException.
     */
    protected void initializeHtmlPage(HtmlPage page) throws IOException {
        page.add(overlayManager);
        page.add(HtmlPage.TOOLTIP_JS);
        KeyValuePair[] resources = {
                new KeyValuePair(ImportArbor.class, "ImportArbor.css"),
                new KeyValuePair(ImportArbor.class, "ImportArbor.js")
        };
        for (KeyValuePair<Class, String> resource : resources) {
            byte[] data = getBytes(resource.getKey().getResourceAsStream(resource.getValue()));
            page.add(new DependencyResource(new ByteDataSource(resource.getValue(), data)));
        }
    }

    /**
     * Reads the whole stream in 4096-byte blocks until read returns -1, and closes the stream
     * before returning the collected bytes.
     */
    private byte[] getBytes(InputStream in) throws IOException {
        try (InputStream source = in) {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] block = new byte[4096];
                for (int count = source.read(block); count != -1; count = source.read(block)) {
                    buffer.write(block, 0, count);
                }
                return buffer.toByteArray();
            }
        }
    }
}
