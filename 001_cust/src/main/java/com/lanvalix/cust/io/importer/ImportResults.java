package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist.Common;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.Checklist.SummaryItem;
import com.lanvalix.cust.io.html.HtmlChecklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlNamedContainer;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlSequentialNamedContainer;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.html.HtmlTabs;
import com.lanvalix.cust.io.importer.SkipAttributeException.Alarm;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.OidCluster;
import com.lanvalix.cust.util.strings.StringExpression;
import com.lanvalix.cust.util.strings.StringLiteral;
import com.x2dev.utils.LoggerUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A data structure that stores audited information about the status of a data import, such as
 * a summary checklist and an audit log of the beans that were changed.
 * <p>
 * This class is also used to display the errors and exceptions that occurred during the import.
 *
 */
public class ImportResults {
    public final static String HTML_ID_ERRORS_AND_WARNINGS = "resultsErrorsAndWarnings";

    /**
     * A header component. Contains information about what kind of data was imported.
     *
     */
    public static class Header implements HtmlComponent {

        protected String title;
        protected String description;

        /**
         * Creates a header with the given title and description.
         */
        public Header(String title, String description) {
            setTitle(title);
            setDescription(description);
        }

        /**
         * Sets the description.
         *
         * @param description
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Get the description.
         *
         * @return the description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the title.
         *
         * @param title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Get the title.
         *
         * @return the title.
         */
        public String getTitle() {
            return title;
        }

        @Override
        public void installDependencies(HtmlPage htmlWriter) {
            // Do nothing.

        }

        @Override
        public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
            writeHtml("h1", writer);
        }

        /**
         * Write the HTML.
         *
         * @param titleTag
         * @param writer
         */
        public void writeHtml(String titleTag, IndentedPrintStream writer) {
            writeHtml(titleTag, true, true, writer);
        }

        /**
         * Write the HTML.
         *
         * @param titleTag
         * @param includeTitle
         * @param includeDescription
         * @param writer
         */
        public void writeHtml(String titleTag, boolean includeTitle, boolean includeDescription, IndentedPrintStream writer) {
            writer.printPush("<div class=\"Header\">");
            // The title is written only when both the title and the tag are non-empty. The
            // description is written whenever it is non-null.
            if (title != null && includeTitle && titleTag != null && title.length() > 0 && titleTag.length() > 0) {
                writer.println("<" + titleTag + ">" + title + "</" + titleTag + ">");
            }
            if (description != null && includeDescription) {
                writer.println("<p>" + description);
            }
            writer.printPop("</div>");
        }

        @Override
        public String toString() {
            // String concatenation prints "null" for an unset title or description.
            return getTitle() + "\n" + getDescription();
        }
    }

    /**
     * Display this log to a reasonable extent. You don't want to log all the rows
     * that have issues, because that could be a lot of rows.
     *
     */
    public static class ImportExceptionLog {
        /**
         * This is a synthetic column key that never appears in row data. Its cell value comes from
         * the sheet part of the row ID.
         */
        protected final static String SHEET_ID = ImportExceptionLog.class.getName() + "#sheetID";

        protected Map<String, SortedMap<NoteType, Collection<ImportException>>> rowIDtoExceptionMap =
                new LinkedHashMap<String, SortedMap<NoteType, Collection<ImportException>>>();
        protected Collection<String> errorRowIDs = new LinkedHashSet<String>();
        protected Collection<String> warningRowIDs = new LinkedHashSet<String>();
        protected String title = "Errors and Warnings";

        protected int capacity;

        /**
         * @return the capacity. The maximum number of rows to report.
         */
        public int getCapacity() {
            return capacity;
        }

        /**
         * Sets the capacity. A capacity of 0 means that no items are reported. Negative
         * numbers are treated as 0.
         *
         * @param i
         */
        public synchronized void setCapacity(int i) {
            this.capacity = i;
        }

        /**
         * Returns the title.
         *
         * @return the title
         */
        public synchronized String getTitle() {
            return title;
        }

        /**
         * Sets the title
         *
         * @param newTitle the title to set
         */
        public synchronized void setTitle(String newTitle) {
            this.title = newTitle;
        }


        /**
         * Records an import exception under its row ID and note type.
         *
         * @param i
         */
        public synchronized void record(ImportException i) {
            String rowID = i.getRowID();
            // A row with both kinds of issue ends up in both ID sets. Within a row and note type,
            // an exception equal to one already recorded is not stored again.
            if (!i.isWarning()) {
                errorRowIDs.add(rowID);
            } else {
                warningRowIDs.add(rowID);
            }
            SortedMap<NoteType, Collection<ImportException>> rowSpecifics = rowIDtoExceptionMap.get(rowID);
            if (rowSpecifics == null) {
                rowSpecifics = new TreeMap<NoteType, Collection<ImportException>>();
                rowIDtoExceptionMap.put(rowID, rowSpecifics);
            }
            NoteType noteType = i.isWarning() ? NoteType.WARNING : NoteType.ERROR;
            Collection<ImportException> knownExceptions = rowSpecifics.get(noteType);
            if (knownExceptions == null) {
                knownExceptions = new LinkedHashSet<ImportException>();
                rowSpecifics.put(noteType, knownExceptions);
            }
            knownExceptions.add(i);
        }

        /**
         * Returns whether an error or warning was encountered in {@link #record(ImportException)}.
         *
         * @return true if there are no warnings or errors, false otherwise.
         */
        public boolean isEmpty() {
            return rowIDtoExceptionMap.isEmpty();
        }


        HtmlComponent htmlComponent;


        public HtmlComponent getHtmlComponent(final MapImporterFactory importerFactory, final HtmlOverlayManager overlayManager) {
            // The component is built once and cached, and rowsToInclude is fixed at that moment.
            // Exceptions recorded after the first call change later counts but not which rows are
            // shown.
            if (htmlComponent == null) {
                htmlComponent = createHtmlComponent(importerFactory, overlayManager);
            }
            return htmlComponent;
        }


        private HtmlComponent createHtmlComponent(final MapImporterFactory importerFactory, final HtmlOverlayManager overlayManager) {
            Collection<String> rowsToInclude = new LinkedHashSet<String>();
            Iterator<String> errorRowIter = this.errorRowIDs.iterator();
            // Error rows take capacity slots first, then any other recorded rows in recording
            // order. A capacity of zero or less leaves the set empty, so the empty branch below is
            // returned.
            while (errorRowIter.hasNext() && rowsToInclude.size() < this.capacity) {
                rowsToInclude.add(errorRowIter.next());
            }
            Iterator<String> allRowIter = this.rowIDtoExceptionMap.keySet().iterator();
            while (allRowIter.hasNext() && rowsToInclude.size() < this.capacity) {
                rowsToInclude.add(allRowIter.next());
            }
            if (rowsToInclude.size() == 0) {
                return new HtmlGenericBlock("There are no errors or warnings.");
            }
            return new HtmlComponent() {
                @Override
                public void installDependencies(HtmlPage htmlWriter) {
                    // The warning icon is installed unconditionally because the capacity notice
                    // below uses it.
                    HtmlImage.WARNING_16.installDependencies(htmlWriter);
                    for (SortedMap<NoteType, Collection<ImportException>> map : rowIDtoExceptionMap.values()) {
                        for (NoteType type : map.keySet()) {
                            HtmlImage image = type.getImage();
                            if (image != null) {
                                image.installDependencies(htmlWriter);
                            }
                        }
                    }
                }

                private boolean includeTargetedColumns() {
                    for (SortedMap<NoteType, Collection<ImportException>> c1 : rowIDtoExceptionMap.values()) {
                        for (Collection<ImportException> c2 : c1.values()) {
                            for (ImportException i: c2) {
                                String[] c = i.getColumnNames();
                                if (c != null && c.length > 0) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }

                @Override
                public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
                    writer.println("<div class=\"Results\" id=\"" + HTML_ID_ERRORS_AND_WARNINGS + "\">");
                    // NumberFormat uses the default locale, so 1500 may be printed as "1,500".
                    NumberFormat f = NumberFormat.getInstance();
                    boolean includeSheetColumn = false;
                    Collection<String> recordedSheets = new HashSet<String>();
                    Iterator<String> rowIDIter = rowsToInclude.iterator();
                    // The scan stops once two distinct sheets are seen. The Sheet column is shown
                    // only when the included rows span more than one sheet, and rows without a
                    // sheet name are not counted.
                    while (rowIDIter.hasNext() && !includeSheetColumn) {
                        String rowID = rowIDIter.next();
                        String sheet = MapImporter.getSheetName(rowID);
                        if (sheet != null) {
                            recordedSheets.add(sheet);
                            includeSheetColumn = recordedSheets.size() > 1;
                        }
                    }
                    LinkedList<HtmlTable> tables = new LinkedList<HtmlTable>();
                    Collection<String> rowIDsInTable = new HashSet<String>();
                    // The source is read again from the start to show each flagged row's data.
                    // try-with-resources closes the importer even if writing fails.
                    try (MapImporter importer = importerFactory.createMapImporter()) {
                        Map<String, Object> rowData = new LinkedHashMap<String, Object>();
                        String[] columns = null;
                        String lastSheet = null;
                        while (importer.nextMap(rowData)) {
                            String rowID = (String) rowData.get("MapImporter#rowID");
                            if (!rowsToInclude.contains(rowID)) {
                                continue;
                            }
                            rowIDsInTable.add(rowID);
                            List<Cell<String>> cellData = new ArrayList<Cell<String>>();
                            Map<NoteType, Collection<ImportException>> allIssues = rowIDtoExceptionMap.get(rowID);
                            if (allIssues == null) {
                                allIssues = new HashMap<NoteType, Collection<ImportException>>();
                            }
                            Map<String, SortedMap<NoteType, Collection<ImportException>>> exceptionsByColumn =
                                    new HashMap<String, SortedMap<NoteType, Collection<ImportException>>>();
                            Collection<String> requiredColumns = new HashSet<String>();
                            requiredColumns.add("MapImporter#rowID");
                            String sheet = MapImporter.getSheetName(rowID);
                            if (sheet == null) {
                                sheet = "Untitled";
                            }
                            if (includeSheetColumn) {
                                requiredColumns.add(SHEET_ID);
                            }

                            // The sheet prefix is stripped only after the full ID has been used
                            // for the exception lookup and the sheet name. Moving this earlier
                            // would break both.
                            rowID = MapImporter.removeSheetName(rowID);
                            // Columns are recomputed on the first row and whenever the sheet
                            // changes, since each sheet can have its own header.
                            if (columns == null || !Objects.equals(sheet, lastSheet)) {
                                columns = getColumns(importer, includeSheetColumn);
                                lastSheet = sheet;
                            }


                            for (NoteType noteType: allIssues.keySet()) {
                                Collection<ImportException> issues = allIssues.get(noteType);
                                for (ImportException issue: issues) {
                                    String[] issueColumns = issue.getColumnNames();
                                    // If the issue names no column that exists in this row, it is
                                    // pinned to the row ID column. Every column is then marked
                                    // required, so none of them is greyed out as unflagged.
                                    issueColumns = filterIssueColumns(rowData.keySet(), issueColumns);
                                    if (issueColumns.length == 0) {
                                        issueColumns = new String[] { "MapImporter#rowID" };
                                        for (String column: columns) {
                                            requiredColumns.add(column);
                                        }
                                    } else {
                                        for (String column: issueColumns) {
                                            requiredColumns.add(column);
                                        }
                                    }
                                    for (String column: issueColumns) {
                                        SortedMap<NoteType, Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                                        if (columnMap == null) {
                                            columnMap = new TreeMap<NoteType, Collection<ImportException>>();
                                            exceptionsByColumn.put(column, columnMap);
                                        }
                                        Collection<ImportException> c = columnMap.get(noteType);
                                        if (c == null) {
                                            c = new LinkedHashSet<ImportException>();
                                            columnMap.put(noteType, c);
                                        }
                                        c.add(issue);
                                    }
                                }
                            }
                            for (String column : columns) {
                                Object v;
                                if ("MapImporter#rowID".equals(column)) {
                                    v = rowID;
                                } else if (SHEET_ID.equals(column)) {
                                    v = sheet;
                                } else {
                                    v = rowData.get(column);
                                }
                                if (v != null) {
                                    v = v.toString();
                                }
                                Cell<String> cell = new Cell<String>((String) v);
                                // Columns that no issue of this row touches get the "Unflagged"
                                // class, which the show and hide links toggle.
                                if (!requiredColumns.contains(column)) {
                                    cell.put(HtmlTable.KEY_CLASS, "Unflagged");
                                }
                                // Missing values are shown as "(missing)" in italics. This text is
                                // escaped like any other value when the links are appended.
                                if (v == null) {
                                    cell.setValue("(missing)");
                                    cell.setItalic(true);
                                }
                                SortedMap<NoteType, Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                                StringBuffer additionalLinks = new StringBuffer();
                                if (columnMap != null) {
                                    // Icons are emitted in the reverse of the TreeMap's key order,
                                    // one overlay link per note type listing all of that type's
                                    // exceptions.
                                    NoteType[] noteTypes = columnMap.keySet().toArray(new NoteType[columnMap.size()]);
                                    for (int a = noteTypes.length - 1; a >= 0; a--) {
                                        Collection<ImportException> c = columnMap.get(noteTypes[a]);
                                        if (c != null) {
                                            Throwable[] t = c.toArray(new Throwable[c.size()]);
                                            String s = overlayManager.createOverlayLink(noteTypes[a].getImage().getHtml(page), t);
                                            additionalLinks.append(s + " ");
                                        }
                                    }
                                }
                                // The cell is marked pre-encoded because raw link markup is
                                // appended. Only the value text is escaped, on the encode line
                                // below.
                                cell.put(HtmlTable.KEY_HTML_ENCODED, Boolean.TRUE);
                                String s = additionalLinks.toString().trim();
                                if (s.length() > 0) {
                                    s = "&nbsp; " + s;
                                }
                                cell.setValue(HtmlEncoder.encode(cell.getValue()) + s);
                                cellData.add(cell);
                            }
                            // A new table starts when the column count changes or when the flagged
                            // columns differ from the previous table's header. Consecutive rows
                            // with the same pattern share one table.
                            if (tables.size() == 0 || tables.peekLast().getHeaders().length != columns.length
                                    || !isUsingSameColumns(tables.peekLast(), requiredColumns)) {
                                tables.add(new HtmlTable());
                                Cell<String>[] headers = new Cell[columns.length];
                                for (int a = 0; a < columns.length; a++) {
                                    if (a == 0) {
                                        headers[a] = new Cell<String>("Row");
                                    } else if (a == 1 && includeSheetColumn) {
                                        headers[a] = new Cell<String>("Sheet");
                                    } else {
                                        headers[a] = new Cell<String>(columns[a]);
                                    }
                                    if (!requiredColumns.contains(columns[a])) {
                                        headers[a].put(HtmlTable.KEY_CLASS, "Unflagged");
                                    }
                                }
                                tables.peekLast().setHeaders(headers);
                                tables.peekLast().setRepeatHeadersAsFooter(false);
                            }
                            Cell<String>[] headers = tables.peekLast().getHeaders();
                            for (int i = 0; i < columns.length; i++) {
                                String column = columns[i];
                                Object v = rowData.get(column);
                                if (v != null) {
                                    Class<?> type = v.getClass();
                                    String sn = type.getSimpleName();
                                    // The header comment collects the simple class names of values
                                    // seen in the column, for example "String Integer". A name is
                                    // skipped if it already appears anywhere in the comment text.
                                    StringExpression hv = headers[i].getComment();
                                    // Append the value's class name to the header comment if not already listed
                                    if (hv == null || !hv.toString().contains(sn)) {
                                        StringExpression newV = new StringLiteral(type.getSimpleName());
                                        if (hv == null) {
                                            hv = newV;
                                        } else {
                                            hv = hv.append(" ").append(newV);
                                        }
                                        headers[i].setComment(hv);
                                    }
                                }
                            }
                            tables.peekLast().append((List) cellData);
                        }

                        // These are included rows that the re-read source never produced. Their
                        // exceptions are printed as plain lines above the tables. The lookup
                        // cannot return null, because the IDs came from this map's keys.
                        Collection<String> leftoverRowIDs = new HashSet<String>(rowsToInclude);
                        leftoverRowIDs.removeAll(rowIDsInTable);
                        for (String leftoverRowID: leftoverRowIDs) {
                            Map<NoteType, Collection<ImportException>> exceptions = rowIDtoExceptionMap.get(leftoverRowID);
                            // ERROR, WARNING and PLAIN always come first in this order. addAll
                            // appends any other recorded note types after them without duplicating
                            // these three.
                            Collection<NoteType> orderedNoteTypes =
                                    new LinkedHashSet<NoteType>(Arrays.asList(NoteType.ERROR, NoteType.WARNING, NoteType.PLAIN));
                            orderedNoteTypes.addAll(exceptions.keySet());
                            for (NoteType type: orderedNoteTypes) {
                                Collection<ImportException> e = exceptions.get(type);
                                if (e != null) {
                                    for (ImportException i: e) {
                                        String msg = i.getMessage();
                                        if (StringUtils.isEmpty(msg)) {
                                            msg = "An unknown error occurred.";
                                        }
                                        String stackTrace = LoggerUtils.convertThrowableToString(i);
                                        // The stack trace and the message are both HTML-encoded.
                                        // An empty or null message gets a generic text.
                                        String s = overlayManager.createOverlayLink(type.getImage().getHtml(page), HtmlEncoder.encode(stackTrace)) + " &nbsp; " + HtmlEncoder.encode(msg);
                                        writer.println(s + "<p> ");
                                    }
                                }
                            }
                        }
                        if (leftoverRowIDs.size() > 0) {
                            writer.println("<br>");
                        }

                        int rowCount = 0;
                        for (HtmlTable table: tables) {
                            rowCount += table.getRowCount();
                        }
                        // Wording depends on the count: exactly one row, up to ten rows, or more
                        // than ten.
                        if (rowCount > 0) {
                            if (rowCount == 1) {
                                writer.println("<p> Below is one row of the source data that contains errors or warnings. ");
                            } else if (rowCount <= 10) {
                                writer.println("<p> Below are some rows of the source data that contain errors or warnings. ");
                            } else {
                                writer.println("<p> Below are several rows of the source data that contain errors or warnings. ");
                            }
                            // The show and hide links are offered only if some recorded exception
                            // names specific columns. Otherwise nothing is ever unflagged.
                            if (includeTargetedColumns()) {
                                writer.println("<a href=\"javascript:void(0);\" onclick=\"showUnusedColumns();\" id=\"ShowUnusedColumns\">Show all columns</a> <a href=\"javascript:void(0);\" onclick=\"hideUnusedColumns()\" class=\"Unflagged\">Hide unflagged columns</a>");
                            }

                            Collection<String> allBadRowIDs = new HashSet<String>();
                            allBadRowIDs.addAll(warningRowIDs);
                            allBadRowIDs.addAll(errorRowIDs);
                            // Rows recorded but neither drawn in a table nor listed as leftovers
                            // were cut off by the capacity. The union of both ID sets counts a row
                            // with both errors and warnings once. For example, 1,500 recorded rows
                            // with 990 in tables and 10 leftovers give 500 omitted rows.
                            int missingRowCount = allBadRowIDs.size() - rowCount - leftoverRowIDs.size();
                            if (missingRowCount > 0) {
                                writer.println("<p>");
                                writer.println(HtmlImage.WARNING_16.getHtml(page));
                                if (missingRowCount == 1) {
                                    writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) + " rows before I reached this log's capacity, so there is 1 row with problems that I did <em>not</em> include in this table.");
                                } else {
                                    writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) + " rows before I reached this log's capacity, so there are " + f.format(missingRowCount) + " rows with problems that I did <em>not</em> include in this table.");
                                }
                            }

                            int tableCtr = 0;
                            for (HtmlTable table: tables) {
                                // Table IDs are numbered from 1, giving for example "id.table1"
                                // and "id.table2".
                                table.writeHtml(page, id + ".table" + ++tableCtr, writer);
                            }
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    writer.println("</div>");
                }

                /**
                 * Returns a non-null array of issueColumns. If none of issueColumns is in
                 * keySet, an empty array is returned; otherwise issueColumns is returned unchanged.
                 *
                 * @param keySet the columns that actually exist in the row.
                 * @param issueColumns The columns that the issue could be located in.
                 * @return issueColumns, or an empty array.
                 */
                private String[] filterIssueColumns(Set<String> keySet, String[] issueColumns) {
                    // A null column list is treated as empty. If any listed column exists, the
                    // whole list is returned, including names absent from the row.
                    if (issueColumns == null) {
                        issueColumns = new String[0];
                    }
                    boolean containsAny = false;
                    for (String column: issueColumns) {
                        if (keySet.contains(column)) {
                            containsAny = true;
                        }
                    }
                    if (!containsAny) {
                        return new String[0];
                    }
                    return issueColumns;
                }

                /**
                 * Return a non-null array of the column names from the importer. Includes the sheet name and row number.
                 *
                 * @param importer
                 * @param includeSheetColumn
                 * @return the column names, starting with the row ID column
                 */
                private String[] getColumns(MapImporter importer, boolean includeSheetColumn) {
                    // Both synthetic columns are removed before being re-inserted so they never
                    // appear twice. The row ID goes first and the sheet, when shown, goes second,
                    // which the header labels rely on.
                    List<String> allColumns = new ArrayList<String>(Arrays.asList(importer.getColumns()));
                    // Remove the row and sheet columns so they can be re-added at the front
                    allColumns.remove("MapImporter#rowID");
                    allColumns.remove(SHEET_ID);
                    allColumns.add(0, "MapImporter#rowID");  // The row coordinates should be first
                    if (includeSheetColumn) {
                        allColumns.add(1, SHEET_ID);
                    }
                    String[] columns = allColumns.toArray(new String[allColumns.size()]);
                    return columns;
                }

                /**
                 * Returns whether the currentTable flags the same columns as requiredColumns.
                 *
                 * @param currentTable
                 * @param requiredColumns
                 * @return true if the flagged columns match
                 */
                private boolean isUsingSameColumns(HtmlTable currentTable, Collection<String> requiredColumns) {
                    Cell<String>[] headers = currentTable.getHeaders();
                    for (Cell<String> header: headers) {
                        String v = header.getValue();
                        if ("Row".equals(v)) {
                            v = "MapImporter#rowID";
                        }
                        if ("Sheet".equals(v)) {
                            v = SHEET_ID;
                        }
                        // A header matches when it is unflagged exactly when its column is not
                        // required. The display labels "Row" and "Sheet" are first mapped back to
                        // their column keys.
                        if ("Unflagged".equals(header.get(HtmlTable.KEY_CLASS)) == requiredColumns.contains(v)) {
                            return false;
                        }
                    }
                    return true;
                }

            };
        }

        /**
         * Returns the count the number of errors in this log.
         *
         * @return The number of non-warnings in the log.
         */
        public synchronized int getErrorCount() {
            int sum = 0;
            for (Map<NoteType, Collection<ImportException>> v: rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> c: v.values()) {
                    for (ImportException e: c) {
                        if (!e.isWarning()) {
                            sum++;
                        }
                    }
                }
            }
            return sum;
        }

        /**
         * Returns the count the number of warnings in this log.
         *
         * @return The number of warnings in the log.
         */
        public synchronized int getWarningCount() {
            int sum = 0;
            for (Map<NoteType, Collection<ImportException>> v: rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> c: v.values()) {
                    for (ImportException e: c) {
                        if (e.isWarning()) {
                            sum++;
                        }
                    }
                }
            }
            return sum;
        }
    }

    protected ImportExceptionLog importExceptionLog;

    protected HtmlChecklist checklist;

    protected HtmlNamedContainer sectionContainer;

    protected BeanAuditLog beanAuditLog;

    protected Header header;

    protected HtmlOverlayManager overlayManager;

    // ====================================================================================

    /**
     * Instantiates a new import results.
     */
    public ImportResults(boolean useTabs, HtmlOverlayManager overlayManager) {
        importExceptionLog =  new ImportExceptionLog();
        beanAuditLog = new BeanAuditLog();
        if (useTabs) {
            sectionContainer = new HtmlTabs();
        } else {
            sectionContainer = new HtmlSequentialNamedContainer("h2", "Results");
        }
        this.overlayManager = overlayManager;
        // These overridable factories run inside the constructor. Overrides must not rely on
        // subclass fields, which are not assigned yet.
        this.checklist = createChecklist();
        this.header = createHeader();
        // Both logs report at most 1000 rows by default.
        this.beanAuditLog.setCapacity(1000);
        this.importExceptionLog.setCapacity(1000);
    }

    /**
     * Returns whether this is using tabs
     *
     * @return true, if is using tabs
     */
    public boolean isUsingTabs() {
        return sectionContainer instanceof HtmlTabs;
    }

    /**
     * Returns the container of the result sections.
     *
     * @return the section container
     */
    public HtmlNamedContainer getSections() {
        return sectionContainer;
    }

    /**
     * Override this to get your expected set of sections.
     *
     * @return summaryChecklist
     */
    protected HtmlChecklist createChecklist() {
        return new HtmlChecklist();
    }

    /**
     * Override this to get your own header.
     * 
     * @return a header with nothing in it
     */
    protected Header createHeader() {
        return new Header(null, null);
    }

    /**
     * Returns the checklist used to summarize the status of the import.
     *
     * @return the summaryChecklist
     */
    public HtmlChecklist getChecklist() {
        return checklist;
    }

    /**
     * Getter for property header.
     *
     * @return Value of property header.
     */
    public Header getHeader() {
        return header;
    }

    /**
     * Returns the item in the checklist used to audit records.
     *
     * @return the Common.AUDIT_RECORDS item
     */
    public SummaryItem getRecordsAuditItem() {
        return checklist.getChecklist().getSummaryItem(Common.AUDIT_RECORDS);
    }

    /**
     * Returns the item in the checklist used to audit queries.
     *
     * @return the Common.AUDIT_QUERIES item
     */
    public SummaryItem getQueryAuditItem() {
        return checklist.getChecklist().getSummaryItem(Common.AUDIT_QUERIES);
    }

    /**
     * Returns the summary item for importing the data (Common.EXECUTE)
     *
     * @return the Common.EXECUTE item
     */
    public SummaryItem getImportDataItem() {
        return checklist.getChecklist().getSummaryItem(Common.EXECUTE);
    }

    /**
     * Returns the Info item in the summary list.
     *
     * @return the Common.INFO item to edit
     */
    public SummaryItem getInfoItem() {
        return checklist.getChecklist().getSummaryItem(Common.INFO);
    }

    /**
     * Returns the summary item, in the summary list, for notes related to the
     * initialization of the importer.
     *
     * @return the INITIALIZATION item to edit
     */
    public SummaryItem getInitializationItem() {
        return checklist.getChecklist().getSummaryItem(Common.INITIALIZATION);
    }

    /**
     * Returns the errorCount.
     *
     * @param countTypesOfErrors Typically false, which counts each cell separately. True means
     *        that each type of error is reported separately
     *
     * @return Value of property errorCount.
     */
    public int getErrorCount(boolean countTypesOfErrors) {
        // True counts the checklist's ERROR notes. False counts each recorded ImportException
        // separately.
        if (countTypesOfErrors) {
            return checklist.getChecklist().getCount(NoteType.ERROR);
        }
        return importExceptionLog.getErrorCount();
    }

    /**
     * Returns the warningCount.
     *
     * @param countTypesOfWarnings Typically false, which counts each cell separately. True means
     *        that each type of warning is reported separately
     *
     * @return Value of property warningCount.
     */
    public int getWarningCount(boolean countTypesOfWarnings) {
        if (countTypesOfWarnings) {
            return checklist.getChecklist().getCount(NoteType.WARNING);
        }
        return importExceptionLog.getWarningCount();
    }

    /**
     * Adds a throwable to the given sectionItem.
     * <p>
     * {@link SkipAttributeException}s without an alarm are ignored.
     *
     * @param sectionItem the item to associate this exception with
     * @param t the throwable to add.
     *
     * @return true if a record of the exception was added (false if it was a SkipAttributeException
     *         without an alarm)
     */
    public boolean addThrowable(SummaryItem sectionItem, Throwable t) {
        // This check runs before ImportException handling, so a skip with no alarm is neither
        // logged nor noted.
        if (t instanceof SkipAttributeException) {
            SkipAttributeException s = (SkipAttributeException) t;
            if (Alarm.NONE.equals(s.getAlarm())) {
                return false;
            }
        }
        if (t instanceof ImportException) {
            // ImportExceptions go into the per-row log, which feeds the counts and tables, and
            // also into the checklist as a note of matching severity.
            importExceptionLog.record((ImportException) t);
            ImportException i = (ImportException) t;
            if (i.isWarning()) {
                sectionItem.addNote(NoteType.WARNING, i.getOverviewMessage());
            } else {
                sectionItem.addNote(NoteType.ERROR, i.getOverviewMessage());
            }
            return true;
        }
        // Any other throwable only becomes an ERROR note with its full details behind an overlay
        // link. It is not put in the exception log, so getErrorCount(false) does not count it.
        String tag = overlayManager.createOverlayLink("See details.", t);
        // String.valueOf turns a null message into the text "null" rather than failing.
        sectionItem.addNote(NoteType.ERROR, HtmlEncoder.encode(String.valueOf(t.getLocalizedMessage())) + " " + tag);
        return true;
    }

    /**
     * Returns a cluster with the OIDs of the new beans created.
     *
     * @return the OIDs of the beans that were created.
     */
    public OidCluster getNewOids() {
        return getBeanAuditLog().getNewBeanOids();
    }

    /**
     * Returns a cluster with the OIDs of the beans modified in the import.
     *
     * @return the OIDs of the beans that were modified (i.e., not deleted or new).
     */
    public OidCluster getModifiedOids() {
        return getBeanAuditLog().getModifiedBeanOids();
    }

    /**
     * Returns a cluster of the OIDs of the beans that were deleted in the import.
     *
     * @return the OIDs of the beans that were deleted (i.e., not modified or new).
     */
    public OidCluster getDeletedOids() {
        return getBeanAuditLog().getDeletedBeanOids();
    }

    /**
     * @return the import exception log
     */
    public ImportExceptionLog getImportExceptionLog() {
        return importExceptionLog;
    }

    /**
     * @return the bean audit log
     */
    public BeanAuditLog getBeanAuditLog() {
        return beanAuditLog;
    }

}
