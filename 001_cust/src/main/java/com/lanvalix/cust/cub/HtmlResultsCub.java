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
 * Utility class to generate HTML output.
 */
public class HtmlResultsCub {

    /**
     * Utility class for header information.
     * 
     */
    public static class Header implements HtmlComponent {

        /**
         * Instantiates a new header.
         *
         * @param title String
         * @param description String
         */
        public Header(String title, String description) {
            super();
            setTitle(title);
            setDescription(description);
        }

        /**
         * Sets the description.
         *
         * @param description the description to set
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Gets the description.
         *
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the title.
         *
         * @param title the title to set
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

        /**
         * @see com.lanvalix.cust.io.html.HtmlComponent#installDependencies(com.lanvalix.cust.io.html.HtmlPage)
         */
        @Override
        public void installDependencies(HtmlPage htmlWriter) {
            // no dependencies needed
        }

        /**
         * writeHtml.
         *
         * @param page HtmlPage
         * @param id String
         * @param writer IndentedPrintStream
         * @see com.lanvalix.cust.io.html.HtmlComponent#writeHtml(com.lanvalix.cust.io.html.HtmlPage, java.lang.String,
         *      com.lanvalix.cust.io.IndentedPrintStream)
         */
        @Override
        public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
            // The component form always uses an h1 tag and ignores the given id.
            writeHtml("h1", writer);
        }

        /**
         * Writes the header HTML.
         *
         * @param titleTag String
         * @param writer IndentedPrintStream
         */
        public void writeHtml(String titleTag, IndentedPrintStream writer) {
            writeHtml(titleTag, true, true, writer);
        }

        /**
         * Writes the header HTML.
         *
         * @param titleTag String
         * @param includeTitle boolean
         * @param includeDescription boolean
         * @param writer IndentedPrintStream
         */
        public void writeHtml(String titleTag,
                              boolean includeTitle,
                              boolean includeDescription,
                              IndentedPrintStream writer) {
            writer.printPush("<div class=\"Header\">");

            // The title heading is written only when the title and tag are both non-null and
            // non-empty and includeTitle is set.
            if (title != null && includeTitle && titleTag != null && title.length() > 0 && titleTag.length() > 0) {
                writer.println("<" + titleTag + ">" + title + "</" + titleTag + ">");
            }

            // The description is written even when it is an empty string. Only null or
            // includeDescription false suppresses it.
            if (description != null && includeDescription) {
                writer.println("<p>" + description);
            }

            writer.printPop("</div>");
        }

        /**
         * Returns the title and description separated by a newline.
         *
         * @return String
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // String concatenation turns missing parts into the text "null". new Header(null,
            // null).toString() gives "null\nnull".
            return getTitle() + "\n" + getDescription();
        }

        protected String title;
        protected String description;
    }

    protected int defaultTableCapacity = 500;

    protected Checklist checklist;

    protected HtmlNamedContainer sectionContainer;

    protected QueryAuditLog queryAuditLog;

    protected boolean isSummaryViewVisible;

    protected BeanAuditLog beanAuditLog;

    protected Header header;

    protected HtmlOverlayManager overlayManager;

    protected HtmlImage topRightBanner;

    private Collection<String> processedStackTraces;

    /**
     * Instantiates a new html results cub.
     *
     * @param tool ToolJavaSourceCub
     * @param useTabs boolean
     * @param overlayManager HtmlOverlayManager
     */
    public HtmlResultsCub(ToolJavaSourceCub tool, boolean useTabs, HtmlOverlayManager overlayManager) {
        // With tabs off, sections are written one after another under h2 headings, inside a
        // container titled "Results".
        if (useTabs) {
            this.sectionContainer = new HtmlTabs();
        } else {
            this.sectionContainer = new HtmlSequentialNamedContainer("h2", "Results");
        }

        this.overlayManager = overlayManager;
        // These factory methods can be overridden and run from the constructor, so any subclass
        // fields they read are not yet initialized.
        this.checklist = createChecklist();
        this.header = createHeader();
        // The audit logs register with the broker here. They record only saves and queries that
        // happen after this object is created.
        this.beanAuditLog = createBeanAuditLog(tool);
        this.queryAuditLog = createQueryAuditLog(tool);

        // The summary view is off unless the parameter is set. The default is false.
        isSummaryViewVisible =
                ParameterConstantsCub.PARAMETER_BEAN_SHOW_SUMMARY.get(tool.getParameters(), Boolean.valueOf(false))
                        .booleanValue();
    }

    /**
     * Creates the bean audit log.
     *
     * @param tool ToolJavaSourceCub
     *
     * @return Bean audit log
     */
    protected BeanAuditLog createBeanAuditLog(ToolJavaSourceCub tool) {
        BeanAuditLog log = new BeanAuditLog();
        // The limit falls back to defaultTableCapacity (500). Its initializer runs before this
        // constructor body, but a subclass that changes the field in its own constructor does so
        // too late for this call.
        int limit = ParameterConstantsCub.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(tool.getParameters(),
                (Integer) defaultTableCapacity).intValue();
        log.setCapacity(limit);

        // The bean log receives both save and query events.
        tool.getBroker().addSaveListener(log);
        tool.getBroker().addQueryListener(log);
        return log;
    }

    /**
     * Creates a QueryAuditLog.
     *
     * @param tool ToolJavaSourceCub
     *
     * @return QueryAuditLog
     */
    protected QueryAuditLog createQueryAuditLog(ToolJavaSourceCub tool) {
        QueryAuditLog log = new QueryAuditLog();
        // Uses the same limit parameter and default as the bean audit log.
        int limit = ParameterConstantsCub.PARAMETER_BEAN_AUDIT_TABLE_LIMIT.get(tool.getParameters(),
                (Integer) defaultTableCapacity).intValue();
        log.setCapacity(limit);

        // The query log receives query-iterator and query events.
        tool.getBroker().addQueryIteratorListener(log);
        tool.getBroker().addQueryListener(log);
        return log;
    }

    /**
     * Checks if is using tabs.
     *
     * @return true, if is using tabs
     */
    public boolean isUsingTabs() {
        // Tab mode is decided only by the container type chosen in the constructor.
        return sectionContainer instanceof HtmlTabs;
    }

    /**
     * Returns the sections, which work either as tabs or regular sections.
     * <p>
     * You may add additional sections to this and they will be displayed with the rest.
     *
     * @return the sections
     */
    public HtmlNamedContainer getSections() {
        return sectionContainer;
    }

    /**
     * Returns the Checklist to be used. Override as necessary.
     *
     * @return Checklist
     */
    protected Checklist createChecklist() {
        return new Checklist();
    }

    /**
     * Returns the Header. Override to have default
     * values initialized.
     *
     * @return Header
     */
    protected Header createHeader() {
        // Both values are null, so the header div is written with no title and no description.
        return new Header(null, null);
    }

    /**
     * Gets the checklist.
     *
     * @return Checklist
     * @see com.lanvalix.cust.io.html.Checklist
     */
    public Checklist getChecklist() {
        return checklist;
    }

    /**
     * Gets the header.
     *
     * @return Header
     */
    public Header getHeader() {
        return this.header;
    }

    /**
     * Gets the records audit item.
     *
     * @return Summary item
     */
    public Checklist.SummaryItem getRecordsAuditItem() {
        return checklist.getSummaryItem(Checklist.Common.AUDIT_RECORDS);
    }

    /**
     * Gets the query audit item.
     *
     * @return Summary item
     */
    public Checklist.SummaryItem getQueryAuditItem() {
        return checklist.getSummaryItem(Checklist.Common.AUDIT_QUERIES);
    }

    /**
     * Gets the execute item.
     *
     * @return Summary item
     */
    public Checklist.SummaryItem getExecuteItem() {
        return checklist.getSummaryItem(Checklist.Common.EXECUTE);
    }

    /**
     * Gets the info item.
     *
     * @return Summary item
     */
    public Checklist.SummaryItem getInfoItem() {
        return checklist.getSummaryItem(Checklist.Common.INFO);
    }

    /**
     * Gets the top right banner.
     * 
     * @return Html image
     */
    public HtmlImage getTopRightBanner() {
        return topRightBanner;
    }

    /**
     * Sets a banner to be shown in the top right corner.
     * 
     * @param image
     */
    public void setTopRightBanner(HtmlImage image) {
        this.topRightBanner = image;
    }


    /**
     * Gets the initialization item.
     *
     * @return Summary item
     */
    public Checklist.SummaryItem getInitializationItem() {
        return checklist.getSummaryItem(Checklist.Common.INITIALIZATION);
    }

    /**
     * Adds the details of a Throwable to the item.
     * <p>
     * The detail note for a throwable whose stack trace was already added is skipped.
     *
     * @param item SummaryItem
     * @param t Throwable
     * @param showInSummaryView boolean, true if you'd like it displayed in the summary view
     *
     * @return true
     */
    public boolean addThrowable(Checklist.SummaryItem item, Throwable t, boolean showInSummaryView) {
        // The set is created on the first call and kept for the life of this object, so duplicate
        // detection spans every item and every call.
        if (processedStackTraces == null) {
            processedStackTraces = new HashSet<String>();
        }
        String stacktrace = LoggerUtils.convertThrowableToString(t);
        String msg = t.getLocalizedMessage();
        // A null or empty localized message would leave an error note with no text, so a fixed
        // fallback message is used instead.
        if (StringUtils.isEmpty(msg)) {
            msg = "An unknown error occurred.";
        }

        // A detail note with an overlay link is added only once per distinct stack trace text. Two
        // throwables whose traces print identically count as one, even when they are logged
        // against different items. The summary note below is added again on every call, whether or
        // not the trace is a duplicate.
        if (processedStackTraces.add(stacktrace)) {
            String tag = overlayManager.createOverlayLink("See details.", t);
            item.addNote(Checklist.NoteType.ERROR, HtmlEncoder.encode(msg) + " " + tag, false, true);
        }
        if (showInSummaryView) {
            // The summary note carries only the encoded message, without the overlay link that the
            // detail note has.
            item.addNote(Checklist.NoteType.ERROR, HtmlEncoder.encode(msg), true, false);
        }

        // Always returns true, whether or not a note was added.
        return true;
    }

    /**
     * Returns the oids of the beans that were added.
     *
     * @return Oid cluster
     */
    public OidCluster getNewOids() {
        return getBeanAuditLog().getNewBeanOids();
    }

    /**
     * Returns the oids of the beans that were modified.
     *
     * @return Oid cluster
     */
    public OidCluster getModifiedOids() {
        return getBeanAuditLog().getModifiedBeanOids();
    }

    /**
     * Returns the oids of the beans that were deleted.
     *
     * @return Oid cluster
     */
    public OidCluster getDeletedOids() {
        return getBeanAuditLog().getDeletedBeanOids();
    }

    /**
     * Gets the bean audit log.
     *
     * @return BeanAuditLog
     */
    public BeanAuditLog getBeanAuditLog() {
        return beanAuditLog;
    }

    /**
     * Gets the query audit log.
     *
     * @return QueryAuditLog
     */
    public QueryAuditLog getQueryAuditLog() {
        return queryAuditLog;
    }

    /**
     * Writes out all of the information in this object to the stream.
     *
     * @param out OutputStream
     * @param htmlPageTitle String
     * @param extraSections Map<String,HtmlComponent>
     * @param additionalBlocks List<HtmlComponent>
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void writeHtml(OutputStream out,
                          String htmlPageTitle,
                          Map<String, HtmlComponent> extraSections,
                          List<HtmlComponent> additionalBlocks)
            throws IOException {
        // The page is closed when this block exits, including when an exception is thrown.
        try (HtmlPage page = new HtmlPage(out, htmlPageTitle)) {
            initializeHtmlPage(page);

            String summaryId = "summary-view";
            String noJavascriptId = "javascript-prompt";
            String showDetailId = "show-detail-view-button";
            String detailId = "detail-view";
            String deltaDisclaimerId = "delta-disclaimer";

            // The banner is inlined as a base64 PNG data URI. It uses fixed positioning with
            // z-index 10, and pointer-events none stops it from blocking clicks on the content
            // beneath it.
            if (topRightBanner != null) {
                HtmlGenericBlock bannerBlock = new HtmlGenericBlock("<img src=\"data:image/png;base64,"
                        + topRightBanner.getBase64()
                        + "\" style=\"position:fixed; top:0;right:0; z-index: 10; pointer-events: none;\"/>");

                page.add(bannerBlock);
            }

            page.add(getHeader());

            HtmlSequentialNamedContainer summaryView = null;
            HtmlSequentialNamedContainer detailView = new HtmlSequentialNamedContainer();
            if (isSummaryViewVisible()) {
                summaryView = new HtmlSequentialNamedContainer();
                summaryView.addComponent("Summary", new HtmlChecklist(getChecklist(), true));
                summaryView.setHeaderVisible(false);
                // The detail view starts hidden when a summary exists. Only setView('detail')
                // shows it.
                detailView.setVisible(false);
            }

            detailView.addComponent("Detail", (new HtmlChecklist(getChecklist(), false)));
            detailView.setHeaderVisible(false);

            // create the main content sections

            HtmlComponent newRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.ADDED);

            HtmlComponent modifiedRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.UPDATED);

            HtmlComponent deletedRecords = getBeanAuditLog().getHtmlComponent(BeanAuditLog.Type.DELETED);

            // A null component from the audit log means the section is left out entirely.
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

            // Extra sections are added after the audit sections, in the map's iteration order.
            if (extraSections != null) {
                for (Map.Entry<String, HtmlComponent> entry : extraSections.entrySet()) {
                    getSections().addComponent(entry.getKey(), entry.getValue());
                }
            }

            // Combine the checklist and sections into a detail section.
            detailView.addComponent("filler", new HtmlGenericBlock("<p><br>"));
            // The section container is placed in the detail view only after all sections have been
            // added. Sections added through getSections() before this call also appear.
            detailView.addComponent("sections", getSections());

            // If summary and detail sections will be displayed, add javascript to toggle between the two.
            if (summaryView != null) {
                String showDetailsButtonText = "Show Details";
                StringBuilder setViewJs = new StringBuilder();
                setViewJs.append("<script>function setView(viewName) {\n");
                // setView hides the no-javascript prompt first. The prompt therefore stays visible
                // only when scripts do not run.
                setViewJs.append("\tdocument.getElementById('").append(noJavascriptId)
                        .append("').style.display = 'none';\n");
                setViewJs.append("\tif('summary'==viewName) {\n");
                setViewJs.append("\t    document.getElementById('").append(summaryId)
                        .append("').style.display = 'inline';\n");
                setViewJs.append("\t    document.getElementById('").append(deltaDisclaimerId)
                        .append("').style.display = 'inline';\n");
                setViewJs.append("\t    document.getElementById('").append(detailId)
                        .append("').style.display = 'none';\n");
                setViewJs.append("   } else {\n");
                setViewJs.append("\t    document.getElementById('").append(summaryId)
                        .append("').style.display = 'none';\n");
                // Switching to detail hides the button, and the summary branch never shows it
                // again. The page's own controls switch only one way, from summary to detail.
                setViewJs.append("\t    document.getElementById('").append(showDetailId)
                        .append("').style.display = 'none';\n");
                setViewJs.append("\t    document.getElementById('").append(deltaDisclaimerId)
                        .append("').style.display = 'none';\n");
                setViewJs.append("\t    document.getElementById('").append(detailId)
                        .append("').style.display = 'inline';\n");
                setViewJs.append("   }\n");
                setViewJs.append("};</script>");
                page.add(new HtmlGenericBlock(setViewJs.toString()));

                add(page, summaryId, summaryView);

                // get(0) relies on each view holding exactly one HtmlChecklist, the ones added
                // when the views were built.
                int summaryErrorCount =
                        summaryView.getComponents(HtmlChecklist.class).get(0).getChecklist()
                                .getCount(Checklist.NoteType.ERROR);
                int summaryWarningCount =
                        summaryView.getComponents(HtmlChecklist.class).get(0).getChecklist()
                                .getCount(Checklist.NoteType.WARNING);
                int detailsErrorCount =
                        detailView.getComponents(HtmlChecklist.class).get(0).getChecklist()
                                .getCount(Checklist.NoteType.ERROR);
                int detailsWarningCount =
                        detailView.getComponents(HtmlChecklist.class).get(0).getChecklist()
                                .getCount(Checklist.NoteType.WARNING);

                String deltaDisclaimer = null;
                Checklist.NoteType deltaDisclaimerType = null;
                // A disclaimer appears only when the summary shows fewer notes than the detail
                // view. For example, summary 1 error / 0 warnings against detail 3 errors / 2
                // warnings gives "additional errors and warnings" with the error icon. If only
                // warnings are missing, the warning icon is used.
                if (summaryErrorCount < detailsErrorCount && summaryWarningCount < detailsWarningCount) {
                    deltaDisclaimer =
                            "Click \"" + showDetailsButtonText + "\" to see " + "additional errors and warnings.";
                    deltaDisclaimerType = Checklist.NoteType.ERROR;
                } else if (summaryErrorCount < detailsErrorCount) {
                    deltaDisclaimer = "Click \"" + showDetailsButtonText + "\" to see " + "additional errors.";
                    deltaDisclaimerType = Checklist.NoteType.ERROR;
                } else if (summaryWarningCount < detailsWarningCount) {
                    deltaDisclaimer = "Click \"" + showDetailsButtonText + "\" to see " + "additional warnings.";
                    deltaDisclaimerType = Checklist.NoteType.WARNING;
                }
                HtmlGenericBlock deltaDisclaimerBlock;
                if (deltaDisclaimer != null) {
                    deltaDisclaimerBlock = new HtmlGenericBlock("<div class=\"Header\" id=\"" + deltaDisclaimerId +
                            "\">" + "<table><tr><td> &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp;  &nbsp; </td>" +
                            "<td>" +
                            deltaDisclaimerType.getImage().getHtml(page) +
                            "</td>" +
                            "<td>" + HtmlEncoder.encode(deltaDisclaimer) + "</td>" +
                            "</tr></table></div>");
                } else {
                    // An empty div is still added under the same id, because setView changes the
                    // style of this element in both branches and would fail if it were absent.
                    deltaDisclaimerBlock = new HtmlGenericBlock("<div id=\"" + deltaDisclaimerId + "\"></div>");
                }
                add(page, deltaDisclaimerId, deltaDisclaimerBlock);

                HtmlSequentialNamedContainer noJavascriptDiv = new HtmlSequentialNamedContainer();
                noJavascriptDiv.addComponent("no javascript warning",
                        new HtmlGenericBlock(
                                "<div class=\"Header\">" +
                                        "This page requires enabled javascript to show further details." +
                                        "</div>"));
                noJavascriptDiv.setHeaderVisible(false);
                add(page, noJavascriptId, noJavascriptDiv);

                // The onclick script is written directly after the button, so the element already
                // exists when the script runs.
                HtmlGenericBlock showDetailButton = new HtmlGenericBlock(
                        "<div class=\"Header\">" +
                                "<button type=\"button\" id=\"" + showDetailId + "\">" + showDetailsButtonText
                                + "</button>" +
                                "</div>" +
                                "<script>document.getElementById('" + showDetailId
                                + "').onclick = function() { setView('detail'); }</script>");
                add(page, showDetailId, showDetailButton);
                add(page, detailId, detailView);

                // This call must come after every element that setView touches has been added,
                // because getElementById can only find elements that already exist in the page.
                page.add(new HtmlGenericBlock("<script>setView('summary');</script>"));
            } else {
                // Without a summary view, no toggle script or button is written, and the detail
                // view is shown on its own.
                add(page, detailId, detailView);
            }

            if (additionalBlocks != null) {
                for (HtmlComponent additionalBlock : additionalBlocks) {
                    page.add(additionalBlock);
                }
            }
        }

    }

    /**
     * If the summary view is visible if it is present.
     *
     * @return true, if is summary view visible
     */
    protected boolean isSummaryViewVisible() {
        return isSummaryViewVisible;
    }

    /**
     * Add a component and ensure the id was actually set to the same as was specified.
     *
     * @param page HtmlPage
     * @param requiredId String
     * @param component HtmlComponent
     */
    private void add(HtmlPage page, String requiredId, HtmlComponent component) {
        // Every fixed id used here is looked up by getElementById in the generated script. If the
        // page registered a changed id, the script would find no element. Failing here avoids
        // writing a page whose view toggle is broken.
        String registeredId = page.add(requiredId, component);
        if (!requiredId.equals(registeredId)) {
            throw new IllegalStateException(
                    "The id \"" + requiredId +
                            "\" was converted to \"" + registeredId + "\".");
        }
    }

    /**
     * Initializes an HtmlPage with the default resources used by HtmlResultsCub.
     *
     * @param page HtmlPage
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected void initializeHtmlPage(HtmlPage page) throws IOException {
        page.add(overlayManager);
        // The overlay manager and tooltip script are added before the page content that uses them.
        page.add(HtmlPage.TOOLTIP_JS);

        // Both resources are loaded relative to the ImportArbor class through getResourceAsStream.
        KeyValuePair<Class, String>[] resources = new KeyValuePair[] {
                new KeyValuePair<Class, String>(ImportArbor.class, "ImportArbor.css"),
                new KeyValuePair<Class, String>(ImportArbor.class, "ImportArbor.js")
        };

        for (KeyValuePair<Class, String> resource : resources) {
            // getBytes closes the stream it is given.
            byte[] data = getBytes(resource.getKey().getResourceAsStream(resource.getValue()));
            page.add(new DependencyResource(new ByteDataSource(resource.getValue(), data)));
        }
    }

    /**
     * Get the bytes from a stream.
     *
     * @param in InputStream
     *
     * @return byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] getBytes(InputStream in) throws IOException {
        // The stream passed in is closed on return or on an exception, so the caller must not
        // reuse it.
        try (InputStream tempIn = in) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];

                // The loop reads in blocks of up to 4096 bytes until read returns -1 at end of
                // stream.
                int read = tempIn.read(buffer);
                while (read != -1) {
                    out.write(buffer, 0, read);
                    read = tempIn.read(buffer);
                }

                return out.toByteArray();
            }
        }
    }

}
