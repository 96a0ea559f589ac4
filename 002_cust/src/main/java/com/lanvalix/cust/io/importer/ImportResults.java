/*
 * Gathers the outcome of an import: a per-row log of import exceptions, a checklist whose summary
 * items receive notes, a header, a bean audit log and a container of named HTML sections. The
 * constructor chooses tabs or sequential sections, builds the checklist and header through
 * overridable factory methods, and caps both logs at 1000 rows. addThrowable sends each throwable
 * either into the exception log plus a checklist note, or into an error note linked to an overlay.
 * ImportExceptionLog groups exceptions by row ID and then by note type, and builds its HTML view
 * once, on first request.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.Checklist.Common;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.Checklist.SummaryItem;
import com.lanvalix.cust.io.html.HtmlChecklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlNamedContainer;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlSequentialNamedContainer;
import com.lanvalix.cust.io.html.HtmlTabs;
import com.lanvalix.cust.util.OidCluster;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Encapsulates the results of an import, making them available in several formats.
 */
public class ImportResults {
    public static final String HTML_ID_ERRORS_AND_WARNINGS = "resultsErrorsAndWarnings";

    /**
     * Title and description shown as a Header div; both may be null and are written into the HTML
     * as given.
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
            return description;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public void installDependencies(HtmlPage page) {
            // Nothing needs to be done.
        }

        @Override
        public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
            // Rendered as a page component, the title always uses an h1 tag and both parts are
            // included.
            String titleTag = "h1";
            writeHtml(titleTag, writer);
        }

        public void writeHtml(String titleTag, IndentedPrintStream writer) {
            writeHtml(titleTag, true, true, writer);
        }

        public void writeHtml(String titleTag, boolean includeTitle, boolean includeDescription, IndentedPrintStream writer) {
            writer.printPush("<div class=\"Header\">");
            // The title line is left out if includeTitle is false, or if the title or tag is null
            // or empty.
            if (title != null && includeTitle && titleTag != null && title.length() > 0 && titleTag.length() > 0) {
                writer.println(new StringBuilder("<").append(titleTag).append(">").append(title).append("</").append(titleTag).append(">").toString());
            }
            // Unlike the title, an empty but non-null description is still written.
            if (description != null && includeDescription) {
                writer.println(new StringBuilder("<p>").append(description).toString());
            }
            writer.printPop("</div>");
        }

        @Override
        public String toString() {
            // A null title or description comes out as the text "null", since both String.valueOf
            // and StringBuilder.append turn null into that word.
            StringBuilder result = new StringBuilder(String.valueOf(getTitle())).append("\n");
            result.append(getDescription());
            return result.toString();
        }
    }

    public static class ImportExceptionLog {
        protected static final String SHEET_ID = ImportExceptionLog.class.getName() + "#sheetID";
        /**
         * Rows keep the order in which their first exception was recorded; within a row, note
         * types are sorted by NoteType's natural ordering.
         */
        protected Map<String, SortedMap<NoteType, Collection<ImportException>>> rowIDtoExceptionMap = new LinkedHashMap<>();
        /**
         * Includes rowIDs with at least 1 error.
         */
        protected Collection<String> errorRowIDs = new LinkedHashSet<>();
        /**
         * Rows with at least one warning; a row with both kinds appears here and in errorRowIDs.
         */
        protected Collection<String> warningRowIDs = new LinkedHashSet<>();
        protected String title = "Errors and Warnings";
        /**
         * Starts at 0, and a log left at 0 renders only the "no errors or warnings" block however
         * much it holds.
         */
        protected int capacity;
        // Note: the following is a cache of lazily created data.
        HtmlComponent htmlComponent;

        /**
         * The maximum number of rows included in the HTML component. Rows with errors take priority.
         *
         * @return the capacity
         */
        public int getCapacity() {
            return capacity;
        }

        public synchronized void setCapacity(int newCapacity) {
            this.capacity = newCapacity;
        }

        /**
         * @return the title
         */
        public synchronized String getTitle() {
            return title;
        }

        /**
         * @param newTitle the title to set
         */
        public synchronized void setTitle(String newTitle) {
            this.title = newTitle;
        }

        /**
         * An exception equal to one already filed for the same row and note type is not added
         * again, so it is counted once.
         */
        public synchronized void record(ImportException exception) {
            String rowID = exception.getRowID();
            if (!exception.isWarning()) {
                errorRowIDs.add(rowID);
            } else {
                warningRowIDs.add(rowID);
            }
            SortedMap<NoteType, Collection<ImportException>> rowSpecifics = rowIDtoExceptionMap.get(rowID);
            // Row and note-type buckets are created on first use, so every bucket in the map holds
            // at least one exception.
            if (rowSpecifics == null) {
                rowSpecifics = new TreeMap<>();
                rowIDtoExceptionMap.put(rowID, rowSpecifics);
            }
            NoteType noteType = exception.isWarning() ? NoteType.WARNING : NoteType.ERROR;
            Collection<ImportException> knownCollection = rowSpecifics.get(noteType);
            if (knownCollection == null) {
                knownCollection = new LinkedHashSet<>();
                rowSpecifics.put(noteType, knownCollection);
            }
            knownCollection.add(exception);
        }

        /**
         * True only until the first record call.
         */
        public boolean isEmpty() {
            return rowIDtoExceptionMap.isEmpty();
        }

        /**
         * The first call builds and caches the component, and later calls return that same object.
         * Their arguments are then ignored and exceptions recorded since are not shown.
         */
        public HtmlComponent getHtmlComponent(MapImporterFactory importerFactory, HtmlOverlayManager overlayManager) {
            if (htmlComponent == null) {
                htmlComponent = createHtmlComponent(importerFactory, overlayManager);
            }
            return htmlComponent;
        }

        /**
         * Chooses at most capacity rows, error rows first. Example: capacity 2, rows first
         * recorded as r1 (warning), r2 (warning), r3 (error). The first loop takes r3 and the
         * second adds r1, giving {r3, r1}.
         */
        private HtmlComponent createHtmlComponent(MapImporterFactory importerFactory, HtmlOverlayManager overlayManager) {
            Collection<String> rowsToInclude = new LinkedHashSet<>();
            for (Iterator<String> rowIter = errorRowIDs.iterator(); rowIter.hasNext() && rowsToInclude.size() < capacity;) {
                rowsToInclude.add(rowIter.next());
            }
            // This second pass fills the remaining places with rows in first-recorded order; the
            // set ignores error rows already taken.
            for (Iterator<String> rowIter = rowIDtoExceptionMap.keySet().iterator(); rowIter.hasNext() && rowsToInclude.size() < capacity;) {
                rowsToInclude.add(rowIter.next());
            }
            // Happens when nothing was recorded or capacity is 0 or less.
            if (rowsToInclude.size() == 0) {
                return new HtmlGenericBlock("There are no errors or warnings.");
            }
            return new ImportExceptionLogHtmlComponent(this, rowsToInclude, importerFactory, overlayManager);
        }

        /**
         * Counts exceptions, not rows: a row holding three errors adds 3.
         */
        public synchronized int getErrorCount() {
            int result = 0;
            for (Map<NoteType, Collection<ImportException>> rowNoteTypeMap: rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> rowNoteTypeList: rowNoteTypeMap.values()) {
                    for (Iterator<ImportException> exceptionIter = rowNoteTypeList.iterator(); exceptionIter.hasNext();) {
                        ImportException exception = exceptionIter.next();
                        if (!exception.isWarning()) {
                            result++;
                        }
                    }
                }
            }
            return result;
        }

        public synchronized int getWarningCount() {
            int result = 0;
            for (Map<NoteType, Collection<ImportException>> rowNoteTypeMap: rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> rowNoteTypeList: rowNoteTypeMap.values()) {
                    for (Iterator<ImportException> exceptionIter = rowNoteTypeList.iterator(); exceptionIter.hasNext();) {
                        ImportException exception = exceptionIter.next();
                        if (exception.isWarning()) {
                            result++;
                        }
                    }
                }
            }
            return result;
        }
    }
    /**
     * The exception log and bean audit log exist from construction; the checklist and header come
     * from the factory methods.
     */
    protected ImportExceptionLog importExceptionLog = new ImportExceptionLog();
    protected HtmlChecklist checklist;
    protected HtmlNamedContainer sectionContainer;
    protected BeanAuditLog beanAuditLog = new BeanAuditLog();
    protected Header header;
    protected HtmlOverlayManager overlayManager;

    /**
     * createChecklist and createHeader are called from here, so a subclass override runs before
     * that subclass's own field initializers.
     */
    public ImportResults(boolean useTabs, HtmlOverlayManager overlayManager) {
        if (useTabs) {
            this.sectionContainer = new HtmlTabs();
        } else {
            this.sectionContainer = new HtmlSequentialNamedContainer("h2", "Results");
        }
        this.overlayManager = overlayManager;
        this.checklist = createChecklist();
        this.header = createHeader();
        // Both logs limit how many rows their HTML output shows; recording itself is not limited.
        beanAuditLog.setCapacity(1000);
        importExceptionLog.setCapacity(1000);
    }

    public boolean isUsingTabs() {
        return sectionContainer instanceof HtmlTabs;
    }

    public HtmlNamedContainer getSections() {
        return sectionContainer;
    }

    /**
     * Override for subclass-specific effects
     */
    protected HtmlChecklist createChecklist() {
        return new HtmlChecklist();
    }

    /**
     * Override for subclass-specific effects
     */
    protected Header createHeader() {
        return new Header(null, null);
    }

    public HtmlChecklist getChecklist() {
        return checklist;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * These item getters look up fixed Common keys in the checklist's underlying Checklist.
     */
    public SummaryItem getRecordsAuditItem() {
        return checklist.getChecklist().getSummaryItem(Checklist.Common.AUDIT_RECORDS);
    }

    public SummaryItem getQueryAuditItem() {
        return checklist.getChecklist().getSummaryItem(Checklist.Common.AUDIT_QUERIES);
    }

    /**
     * @return the checklist's EXECUTE SummaryItem
     */
    public SummaryItem getImportDataItem() {
        return checklist.getChecklist().getSummaryItem(Common.EXECUTE);
    }

    /**
     * @return the checklist's INFO SummaryItem
     */
    public SummaryItem getInfoItem() {
        return checklist.getChecklist().getSummaryItem(Common.INFO);
    }

    public SummaryItem getInitializationItem() {
        return checklist.getChecklist().getSummaryItem(Common.INITIALIZATION);
    }

    /**
     * With true, the result is the number of ERROR notes in the checklist, which may differ from
     * the logged count. With false, it is every error exception in the log.
     */
    public int getErrorCount(boolean countTypesOfErrors) {
        if (countTypesOfErrors) {
            return checklist.getChecklist().getCount(NoteType.ERROR);
        } else {
            return importExceptionLog.getErrorCount();
        }
    }

    /**
     * Works like getErrorCount, but for WARNING notes and warning exceptions.
     */
    public int getWarningCount(boolean countTypesOfWarnings) {
        if (countTypesOfWarnings) {
            return checklist.getChecklist().getCount(NoteType.WARNING);
        } else {
            return importExceptionLog.getWarningCount();
        }
    }

    /**
     * Adds a note for t to the SummaryItem. ImportExceptions are also recorded in the importExceptionLog.
     *
     * @param item the SummaryItem
     * @param t the Throwable
     * @return false if t is a SkipAttributeException with no alarm, otherwise true.
     */
    public boolean addThrowable(SummaryItem item, Throwable t) {
        // A SkipAttributeException whose alarm is NONE is dropped: nothing is logged and no note
        // is added. Any other alarm falls through to the checks below.
        if (t instanceof SkipAttributeException) {
            SkipAttributeException skipException = (SkipAttributeException) t;
            if (SkipAttributeException.Alarm.NONE.equals(skipException.getAlarm())) {
                return false;
            }
        }
        if (t instanceof ImportException) {
            // The log keeps the full exception, while the checklist note carries only its overview
            // message, filed as a warning or an error to match the log.
            importExceptionLog.record((ImportException) t);
            ImportException importException = (ImportException) t;
            if (importException.isWarning()) {
                item.addNote(NoteType.WARNING, importException.getOverviewMessage());
            } else {
                item.addNote(NoteType.ERROR, importException.getOverviewMessage());
            }
            return true;
        }
        // Any other throwable becomes an ERROR note with an overlay link. Its message is
        // HTML-encoded, and a null message is shown as "null".
        String tag = overlayManager.createOverlayLink("See details.", t);
        item.addNote(NoteType.ERROR, new StringBuilder(HtmlEncoder.encode(String.valueOf(t.getLocalizedMessage()))).append(" ").append(tag).toString());
        return true;
    }

    /**
     * The OID getters delegate to the bean audit log.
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

    public ImportExceptionLog getImportExceptionLog() {
        return importExceptionLog;
    }

    public BeanAuditLog getBeanAuditLog() {
        return beanAuditLog;
    }
}
