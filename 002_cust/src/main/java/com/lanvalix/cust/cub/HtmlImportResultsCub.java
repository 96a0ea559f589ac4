/*
 * Collects import errors and warnings row by row during an import, then renders them as an HTML
 * report beside the rows of source data they concern. addThrowable sends each ImportException to
 * ImportExceptionLog.record, which indexes it by row ID and note type and notes whether the row
 * has an error or a warning. getHtmlComponent builds the report component once and caches it. At
 * write time that component reopens the source through the importer factory and turns each
 * selected row into table cells marked with overlay links. Rows it can't find in the source are
 * printed as plain messages instead. The constructor caps the report at 1000 rows.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.io.importer.SkipAttributeException;
import com.lanvalix.cust.io.importer.SkipAttributeException.Alarm;
import com.lanvalix.cust.util.Cell;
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
 * Results for a Cub that reads in a data store and imports a new data store based on the first
 * one. An HtmlImportResultsCub will print messages about any errors or warnings that occurred
 * during the import. It also shows summary information.
 */
public class HtmlImportResultsCub extends HtmlResultsCub {

    /**
     * Written as the id attribute of the DIV that wraps the whole error log in writeHtml.
     */
    public static final String HTML_ID_ERRORS_AND_WARNINGS = "resultsErrorsAndWarnings";

    /**
     * Keeps track of ImportExceptions
     *
     */
    public static class ImportExceptionLog {
        /**
         * Pseudo-column key for the sheet a row came from.
         */
        final protected static String SHEET_ID = ImportExceptionLog.class.getName() + "#sheetID";

        /**
         * Maps from Row IDs to note types, and then finally to the set of errors and warnings that
         * are logged to that rowID.
         */
        protected Map<String, SortedMap<Checklist.NoteType, Collection<ImportException>>> rowIDtoExceptionMap = new LinkedHashMap<>();

        /**
         * Keeps track of rows that have errors
         */
        protected Collection<String> errorRowIDs = new LinkedHashSet<>();

        /**
         * Keeps track of rows that have warnings
         */
        protected Collection<String> warningRowIDs = new LinkedHashSet<>();

        /**
         * What the logger heading is called
         */
        protected String title = "Errors and Warnings";

        /**
         * Maximum number of rows to include in the HTML output.
         */
        protected int capacity;

        /**
         * Capacity counts distinct row IDs shown in the HTML, not exceptions. A capacity of zero
         * or less selects no rows, so the component shows only the no-errors message.
         */
        public int getCapacity() {
            return capacity;
        }

        /**
         * Must be set before the first getHtmlComponent call, because the set of rows to show is
         * fixed when the component is built and then cached.
         */
        public synchronized void setCapacity(int capacity) {
            this.capacity = capacity;
        }

        public synchronized String getTitle() {
            return title;
        }

        public synchronized void setTitle(String title) {
            this.title = title;
        }

        /**
         * Adds the throwable to the map of stuff to print out
         * 
         * @param importException
         */
        public synchronized void record(ImportException importException) {
            // A row may land in both errorRowIDs and warningRowIDs when it has exceptions of both
            // kinds.
            String rowID = importException.getRowID();
            if (!importException.isWarning()) {
                errorRowIDs.add(rowID);
            } else {
                warningRowIDs.add(rowID);
            }

            // The per-row map is created on first use; as a TreeMap it keeps note types in
            // NoteType's natural ordering, which the renderer later walks in reverse.
            SortedMap<Checklist.NoteType, Collection<ImportException>> rowSpecifics = rowIDtoExceptionMap.get(rowID);
            if (rowSpecifics == null) {
                rowSpecifics = new TreeMap<>();
                rowIDtoExceptionMap.put(rowID, rowSpecifics);
            }
            // record only ever files exceptions under ERROR or WARNING, chosen by the same
            // isWarning flag that picked the row set above.
            NoteType noteType = importException.isWarning() ? NoteType.WARNING : NoteType.ERROR;
            Collection<ImportException> knownExceptions = rowSpecifics.get(noteType);
            if (knownExceptions == null) {
                // A LinkedHashSet keeps exceptions in arrival order and stores an exception equal
                // to one already recorded only once.
                knownExceptions = new LinkedHashSet<>();
                rowSpecifics.put(noteType, knownExceptions);
            }
            knownExceptions.add(importException);
        }

        /**
         * True until the first record call, whatever the capacity.
         */
        public boolean isEmpty() {
            return rowIDtoExceptionMap.isEmpty();
        }

        /**
         * Cached report component, built on the first getHtmlComponent call; it reads the live
         * maps when it writes, but its row selection is frozen at creation.
         */
        HtmlComponent htmlComponent;

        /**
         * Once cached, later calls return the first component and ignore the factory and overlay
         * manager they pass.
         */
        public HtmlComponent getHtmlComponent(final MapImporterFactory importerFactory, final HtmlOverlayManager overlayManager) {
            if (htmlComponent == null) {
                htmlComponent = createHtmlComponent(importerFactory, overlayManager);
            }
            return htmlComponent;
        }

        private HtmlComponent createHtmlComponent(final MapImporterFactory importerFactory, final HtmlOverlayManager overlayManager) {
            // Rows with errors take slots first, then remaining slots go to any logged row in
            // recording order. Example with capacity 3 and rows recorded A (warning), B (error), C
            // (warning), D (error): errors give B and D, then A fills the last slot, so C is left
            // out. The set keeps error rows from taking a second slot.
            final Collection<String> rowsToInclude = new LinkedHashSet<>();
            {
                Iterator<String> errorRowIter = errorRowIDs.iterator();
                while (errorRowIter.hasNext() && rowsToInclude.size() < capacity) {
                    rowsToInclude.add(errorRowIter.next());
                }
                Iterator<String> allRowIter = rowIDtoExceptionMap.keySet().iterator();
                while (allRowIter.hasNext() && rowsToInclude.size() < capacity) {
                    rowsToInclude.add(allRowIter.next());
                }
            }

            // Reached when nothing was logged or capacity is zero or less.
            if (rowsToInclude.size() == 0) {
                return new HtmlGenericBlock("There are no errors or warnings.");
            }

            return new HtmlComponent() {

                @Override
                public void installDependencies(HtmlPage htmlWriter) {
                    // The warning icon is installed every time because writeHtml may print it in
                    // the over-capacity notice; after that, icons are installed only for note
                    // types that were actually logged.
                    HtmlImage.WARNING_16.installDependencies(htmlWriter);

                    /**
                     * Install all icons that get used by the entire issue log.
                     */
                    for (Map<NoteType, Collection<ImportException>> v : rowIDtoExceptionMap.values()) {
                        for (Checklist.NoteType noteType : v.keySet()) {
                            HtmlImage image = noteType.getImage();
                            // Note types without an image contribute no dependency.
                            if (image != null) {
                                image.installDependencies(htmlWriter);
                            }
                        }
                    }
                }

                /**
                 * Whether any logged exception targets specific columns. Only then is it useful to
                 * let the user toggle the visibility of unflagged columns.
                 */
                private boolean includeTargetedColumns() {
                    // Scans every logged exception, including rows cut by capacity, and returns on
                    // the first one that names at least one column.
                    for (Map<NoteType, Collection<ImportException>> c1 : rowIDtoExceptionMap.values()) {
                        for (Collection<ImportException> c2 : c1.values()) {
                            for (ImportException i : c2) {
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

                    /**
                     * Wrap the entire error log with a parent DIV.
                     */
                    writer.println("<div class=\"Results\" id=\"" + HTML_ID_ERRORS_AND_WARNINGS + "\">");

                    // Uses the default locale's grouping, so 1000 is printed as, for example,
                    // "1,000".
                    NumberFormat f = NumberFormat.getInstance();

                    /**
                     * Occasionally, data is split up into separate physical sources. Each one can
                     * be represented by a different sheet, which produces a SHEET_ID in
                     * MapImporter. If we detect exceptions from multiple SHEET_ID's, we'll print
                     * them in the table. Otherwise, assume there's only 1 sheet and there is no
                     * need to show the source.
                     */
                    boolean includeSheetColumn = false;
                    // The loop stops as soon as a second distinct sheet name is seen among the
                    // selected rows. Rows from sheets "A" and "B" turn the column on; rows all
                    // from "A", or none with a sheet name, leave it off.
                    Collection<String> recordedSheets = new HashSet<>();

                    Iterator<String> rowIDIter = rowsToInclude.iterator();
                    while (rowIDIter.hasNext() && !includeSheetColumn) {
                        String rowID = rowIDIter.next();
                        String sheet = MapImporter.getSheetName(rowID);
                        if (sheet != null) {
                            recordedSheets.add(sheet);
                            includeSheetColumn = recordedSheets.size() > 1;
                        }
                    }

                    // Consecutive rows that share the same column list and the same flagged
                    // columns go into one table; a change in either starts the next table.
                    LinkedList<HtmlTable> tables = new LinkedList<>();

                    /**
                     * We can only show row IDs that we were able to find from the source data.
                     * If there are errors for rows that don't appear, we'll print them separately
                     * later on.
                     */
                    Collection<String> rowIDsInTable = new HashSet<>();

                    /*
                     * Reopen the data store to read the source rows.
                     */
                    try (MapImporter importer = importerFactory.createMapImporter()) {
                        // The same map is handed to every nextMap call, and each row is read from
                        // it inside the loop.
                        Map<String, Object> rowData = new LinkedHashMap<>();

                        String[] columns = null;
                        String lastSheet = null;
                        while (importer.nextMap(rowData)) {
                            // This ID can still carry a sheet name; rowsToInclude and
                            // rowIDsInTable both use this full form, so the leftover check later
                            // compares like with like.
                            String rowID = (String) rowData.get("MapImporter#rowID");
                            if (rowsToInclude.contains(rowID)) {
                                rowIDsInTable.add(rowID);

                                /**
                                 * Any data we collect, including detected flagged issues, are
                                 * stored in this list.
                                 */
                                List<Cell<String>> cellData = new ArrayList<>();

                                // Defaults to an empty map so the indexing loop below simply does
                                // nothing for a row with no entry.
                                Map<NoteType, Collection<ImportException>> allIssues = rowIDtoExceptionMap.get(rowID);
                                if (allIssues == null) {
                                    allIssues = new HashMap<>();
                                }
                                Map<String, SortedMap<NoteType, Collection<ImportException>>> exceptionsByColumn = new HashMap<>();

                                /**
                                 * The columns that this row's issues point to. A new table is
                                 * started whenever these differ from the flagged columns of the
                                 * current table.
                                 */
                                Collection<String> requiredColumns = new HashSet<>();

                                /* We always need to show the row ID */
                                requiredColumns.add("MapImporter#rowID");

                                /*
                                 * If we need to split things out among multiple sheets, we should
                                 * show what sheet this rowID came from.
                                 */
                                String sheet = MapImporter.getSheetName(rowID);
                                if (sheet == null) {
                                    sheet = "Untitled";
                                }
                                if (includeSheetColumn) {
                                    requiredColumns.add(SHEET_ID);
                                }

                                // From here rowID is only the display form without the sheet name;
                                // the full form was already stored in rowIDsInTable.
                                rowID = MapImporter.removeSheetName(rowID);

                                /*
                                 * Fetch the columns for the first row, and again whenever the
                                 * sheet changes, since each sheet may have different columns.
                                 */
                                if (columns == null || !Objects.equals(sheet, lastSheet)) {
                                    // Because the column list is refreshed only on a sheet change,
                                    // rows from one sheet reuse the same array, which keeps the
                                    // table-split test below stable within a sheet.
                                    columns = getColumns(importer, includeSheetColumn);
                                    lastSheet = sheet;
                                }

                                /**
                                 * Index each issue by the columns it targets. Issues without
                                 * known columns are attached to the row ID and flag all columns.
                                 */
                                for (NoteType noteType : allIssues.keySet()) {
                                    Collection<ImportException> issues = allIssues.get(noteType);

                                    for (ImportException issue : issues) {
                                        String[] issueColumns = issue.getColumnNames();

                                        // An issue whose named columns are all absent from this
                                        // row is treated the same as an issue with no columns.
                                        issueColumns = filterIssueColumns(rowData.keySet(), issueColumns);

                                        // A row-level issue puts its marker on the row ID cell and
                                        // flags every column. Example: an issue naming only "Zip"
                                        // on a row without a "Zip" key marks the Row cell and
                                        // leaves no column Unflagged.
                                        if (issueColumns.length == 0) {
                                            issueColumns = new String[]{"MapImporter#rowID"};
                                            for (String column : columns) {
                                                requiredColumns.add(column);
                                            }
                                        } else {
                                            for (String column : issueColumns) {
                                                requiredColumns.add(column);
                                            }
                                        }
                                        // Builds column, then note type, then exceptions, so each
                                        // cell can later emit one link per note type.
                                        for (String column : issueColumns) {
                                            SortedMap<NoteType, Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                                            if (columnMap == null) {
                                                columnMap = new TreeMap<>();
                                                exceptionsByColumn.put(column, columnMap);
                                            }
                                            Collection<ImportException> c = columnMap.get(noteType);
                                            if (c == null) {
                                                c = new LinkedHashSet<>();
                                                columnMap.put(noteType, c);
                                            }
                                            c.add(issue);
                                        }
                                    }
                                }

                                // Cells follow the order of columns: row ID first, then sheet if
                                // shown, then the importer's columns.
                                for (String column : columns) {
                                    Object v;
                                    if ("MapImporter#rowID".equals(column)) {
                                        v = rowID;
                                    } else if (SHEET_ID.equals(column)) {
                                        v = sheet;
                                    } else {
                                        v = rowData.get(column);
                                    }
                                    // Values are shown as their toString text; null stays null
                                    // here so the missing check below can tell it apart from an
                                    // empty string.
                                    if (v != null) {
                                        v = v.toString();
                                    }
                                    Cell<String> cell = new Cell<>((String) v);

                                    /**
                                     * This allows us to control whether the user can see all
                                     * columns or just the ones that were flagged.
                                     */
                                    if (!requiredColumns.contains(column)) {
                                        // The "Unflagged" class lets the show and hide links in
                                        // the report toggle these cells.
                                        cell.put(HtmlTable.KEY_CLASS, "Unflagged");
                                    }

                                    if (v == null) {
                                        // The placeholder replaces only a null value; it is still
                                        // HTML-encoded below like any other value.
                                        cell.setValue("(missing)");
                                        cell.setItalic(true);
                                    }

                                    SortedMap<NoteType, Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                                    StringBuffer additionalLinks = new StringBuffer();
                                    if (columnMap != null) {
                                        // Walks the note types from last to first in the TreeMap's
                                        // order. Each type yields one overlay link whose icon
                                        // opens every exception of that type for this cell.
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

                                    // Marks the cell value as already encoded, so the table must
                                    // print it as given; the next steps therefore encode the data
                                    // part themselves.
                                    cell.put(HtmlTable.KEY_HTML_ENCODED, Boolean.TRUE);

                                    /*
                                     * Add some horizontal padding between the itemized data value
                                     * and the markers signalling which exceptions happened here:
                                     */
                                    String s = additionalLinks.toString().trim();
                                    if (s.length() > 0) {
                                        s = "&nbsp; " + s;
                                    }
                                    // The data value is encoded before the link HTML is appended;
                                    // encoding after appending would escape the links into visible
                                    // text.
                                    cell.setValue(HtmlEncoder.encode(cell.getValue()) + s);

                                    /**
                                     * Add this cell to the existing list.
                                     */
                                    cellData.add(cell);
                                }

                                /**
                                 * Test if the table is ready to accommodate the cells provided.
                                 * Create a new table if needed.
                                 * If a new table has been created, we may need to update the
                                 * table's headers
                                 */
                                if (tables.size() == 0 || tables.peekLast().getHeaders().length != columns.length || !isUsingSameColumns(tables.peekLast(), requiredColumns)) {
                                    tables.add(new HtmlTable());
                                    Cell[] headers = new Cell[columns.length];
                                    for (int a = 0; a < columns.length; a++) {
                                        // Index 0 is always the row ID because getColumns puts it
                                        // first, and index 1 is the sheet when that column is on,
                                        // so those headers get friendly labels. isUsingSameColumns
                                        // maps these labels back to the keys.
                                        if (a == 0) {
                                            headers[a] = new Cell<>("Row");
                                        } else if (a == 1 && includeSheetColumn) {
                                            headers[a] = new Cell<>("Sheet");
                                        } else {
                                            headers[a] = new Cell<>(columns[a]);
                                        }
                                        // The header's Unflagged marks come from the first row of
                                        // the table; later rows join only if isUsingSameColumns
                                        // finds they match.
                                        if (!requiredColumns.contains(columns[a])) {
                                            headers[a].put(HtmlTable.KEY_CLASS, "Unflagged");
                                        }
                                    }

                                    tables.peekLast().setHeaders(headers);

                                    tables.peekLast().setRepeatHeadersAsFooter(false);
                                }

                                // Either the table just created or the current one being extended.
                                Cell[] headers = tables.peekLast().getHeaders();

                                /* Show the data types of the columns */
                                for (int i = 0; i < columns.length; i++) {
                                    String column = columns[i];
                                    Object v = rowData.get(column);
                                    if (v != null) {
                                        Class type = v.getClass();
                                        String sn = type.getSimpleName();
                                        StringExpression hv = headers[i].getComment();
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

                                // The row is added only after the headers are settled, so every
                                // row in a table matches its headers' column count.
                                tables.peekLast().append(cellData);
                            }
                        }

                        /**
                         * Rows IDs which exist in the exception log but not in the source have
                         * no source data to show, so print the details of their exceptions
                         * instead.
                         */
                        Collection<String> leftoverRowIDs = new HashSet<>(rowsToInclude);
                        leftoverRowIDs.removeAll(rowIDsInTable);
                        for (String leftoverRowID : leftoverRowIDs) {
                            Map<NoteType, Collection<ImportException>> exceptions = rowIDtoExceptionMap.get(leftoverRowID);
                            // ERROR, WARNING and PLAIN are printed first in that order, then any
                            // other note type present; the LinkedHashSet keeps that order and
                            // ignores repeats from the key set.
                            Collection<NoteType> orderedNoteTypes = new LinkedHashSet<>(Arrays.asList(NoteType.ERROR, NoteType.WARNING,
                                    NoteType.PLAIN));

                            orderedNoteTypes.addAll(exceptions.keySet());
                            for (NoteType type : orderedNoteTypes) {
                                Collection<ImportException> e = exceptions.get(type);
                                if (e != null) {
                                    for (ImportException i : e) {
                                        String msg = i.getMessage();
                                        // Covers both null and empty messages, so each line has
                                        // readable text.
                                        if (StringUtils.isEmpty(msg)) {
                                            msg = "An unknown error occurred.";
                                        }
                                        String stackTrace = LoggerUtils.convertThrowableToString(i);
                                        // The icon opens an overlay with the encoded stack trace,
                                        // and the message is encoded too, so neither can inject
                                        // markup.
                                        String s = overlayManager.createOverlayLink(type.getImage().getHtml(page),
                                                HtmlEncoder.encode(stackTrace)) + " &nbsp; " + HtmlEncoder.encode(msg);
                                        writer.println(s + "<p> ");
                                    }
                                }
                            }
                        }
                        // The break is written only when leftover lines were printed, to separate
                        // them from the tables.
                        if (leftoverRowIDs.size() > 0) {
                            writer.println("<br>");
                        }

                        /*
                         * We know which IDs we need to show, but NOT how many actual rows we're
                         * going to be printing until after we attempt to find them.
                         */
                        int rowCount = 0;
                        for (HtmlTable table : tables) {
                            rowCount += table.getRowCount();
                        }

                        if (rowCount > 0) {
                            // Wording depends on the count: exactly one, two to ten, or more than
                            // ten rows.
                            if (rowCount == 1) {
                                writer.println("<p> Below is one row of the source data that contains errors or warnings. ");
                            } else if (rowCount <= 10) {
                                writer.println("<p> Below are some rows of the source data that contain errors or warnings. ");
                            } else {
                                writer.println("<p> Below are several rows of the source data that contain errors or warnings. ");
                            }
                            // The toggle links appear only when some exception targets specific
                            // columns; otherwise every column is flagged and hiding would change
                            // nothing.
                            if (includeTargetedColumns()) {
                                writer.println("<a href=\"javascript:void(0);\" onclick=\"showUnusedColumns();\" id=\"ShowUnusedColumns\">Show all columns</a>"
                                        + " <a href=\"javascript:void(0);\" onclick=\"hideUnusedColumns()\" class=\"Unflagged\">Hide unflagged columns</a>");
                            }

                            Collection<String> allBadRowIDs = new HashSet<>();
                            allBadRowIDs.addAll(warningRowIDs);
                            allBadRowIDs.addAll(errorRowIDs);

                            // Distinct problem rows, minus rows shown in tables, minus leftover
                            // rows printed above, gives the rows left out by capacity. Example:
                            // 1200 problem rows, 990 shown and 10 leftovers give 200. This notice
                            // is printed only when at least one table row exists.
                            int missingRowCount = allBadRowIDs.size() - rowCount - leftoverRowIDs.size();
                            if (missingRowCount > 0) {
                                writer.println("<p>");
                                writer.println(HtmlImage.WARNING_16.getHtml(page));
                                if (missingRowCount == 1) {
                                    writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) + " rows before I reached this log's capacity"
                                            + ", so there is 1 row with problems that I did <em>not</em> include in this table.");
                                } else {
                                    writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) + " rows before I reached this log's capacity"
                                            + ", so there are " + f.format(missingRowCount) + " rows with problems that I did <em>not</em> include in this table.");
                                }
                            }

                            int tableCtr = 0;
                            for (HtmlTable table : tables) {
                                // Each table gets an id under the component's id, such as
                                // "results.table1", "results.table2", and so on.
                                table.writeHtml(page, id + "." + "table" + (++tableCtr), writer);
                            }
                        }

                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    writer.println("</div>");
                }

                // Null becomes an empty array. If at least one named column is a key of the row,
                // the whole original array is returned, including names the row lacks. Example:
                // {"Name","Zip"} on a row with only "Name" returns both; with neither it returns
                // an empty array.
                private String[] filterIssueColumns(Set<String> keySet, String[] issueColumns) {
                    if (issueColumns == null) {
                        issueColumns = new String[0];
                    }
                    boolean containsAny = false;
                    for (String column : issueColumns) {
                        if (keySet.contains(column)) {
                            containsAny = true;
                            break;
                        }
                    }
                    if (!containsAny) {
                        return new String[0];
                    }
                    return issueColumns;
                }

                // Removes any existing row ID and sheet entries before putting the row ID at index
                // 0 and, when enabled, the sheet at index 1, which is the layout the header labels
                // in writeHtml assume. List.remove takes out only the first match.
                private String[] getColumns(MapImporter importer, boolean includeSheetColumn) {
                    /* Figure out what all the columns are, setting up the table headers */
                    List<String> allColumns = new ArrayList<>(Arrays.asList(importer.getColumns()));
                    allColumns.remove("MapImporter#rowID");
                    allColumns.remove(SHEET_ID);
                    allColumns.add(0, "MapImporter#rowID");
                    if (includeSheetColumn) {
                        allColumns.add(1, SHEET_ID);
                    }
                    String[] columns = allColumns.toArray(new String[allColumns.size()]);
                    return columns;
                }

                /**
                 * Verifies that the flagged columns of the current table match the columns
                 * we need to display.
                 * 
                 * @param currentTable
                 * @param requiredColumns
                 */
                private boolean isUsingSameColumns(HtmlTable currentTable, Collection<String> requiredColumns) {
                    Cell[] headers = currentTable.getHeaders();
                    for (Cell header : headers) {
                        String v = (String) header.getValue();
                        /* Special case */
                        if ("Row".equals(v)) {
                            v = "MapImporter#rowID";
                        }
                        if ("Sheet".equals(v)) {
                            v = SHEET_ID;
                        }
                        if ("Unflagged".equals(header.get(HtmlTable.KEY_CLASS)) == requiredColumns.contains(v)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }

        /**
         * Counts exceptions, not rows, across all logged rows, including rows later cut by
         * capacity; an exception recorded twice counts once because of the sets.
         */
        public synchronized int getErrorCount() {
            int sum = 0;
            for (Map<NoteType, Collection<ImportException>> v : rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> c : v.values()) {
                    for (ImportException e : c) {
                        if (!e.isWarning()) {
                            sum++;
                        }
                    }
                }
            }
            return sum;
        }

        /**
         * Same walk as getErrorCount, counting exceptions flagged as warnings.
         */
        public synchronized int getWarningCount() {
            int sum = 0;
            for (Map<NoteType, Collection<ImportException>> v : rowIDtoExceptionMap.values()) {
                for (Collection<ImportException> c : v.values()) {
                    for (ImportException e : c) {
                        if (e.isWarning()) {
                            sum++;
                        }
                    }
                }
            }
            return sum;
        }

    };

    /**
     * One log per cub; addThrowable fills it and getImportExceptionLog exposes the same instance.
     */
    protected ImportExceptionLog importExceptionLog = new ImportExceptionLog();

    public HtmlImportResultsCub(ToolJavaSourceCub tool, boolean useTabs, HtmlOverlayManager overlayManager) {
        super(tool, useTabs, overlayManager);

        // Limits the HTML report to 1000 rows; the over-capacity notice reports the rest.
        getImportExceptionLog().setCapacity(1000);
    }

    /**
     * Returns false for a SkipAttributeException whose alarm is NONE, and true for
     * ImportExceptions, which are recorded and noted here. Everything else goes to the superclass.
     * The skip test runs first, so a silent skip exception is dropped even if it is also an
     * ImportException.
     */
    @Override
    public boolean addThrowable(Checklist.SummaryItem checkItem, Throwable exception, boolean obtrusive) {
        /*
         * A SkipAttributeException without an alarm is not reported.
         */
        if (exception instanceof SkipAttributeException) {
            SkipAttributeException s = (SkipAttributeException) exception;
            if (Alarm.NONE.equals(s.getAlarm())) {
                return false;
            }
        }

        /**
         * Record import exceptions in the log so they can be written out later.
         */
        if (exception instanceof ImportException) {
            // Recording happens before the note is added, so the log is already filled when the
            // summary shows the note.
            ImportException i = (ImportException) exception;
            importExceptionLog.record(i);

            // The summary item gets the short overview message under the note type that matches
            // how record filed the exception.
            if (i.isWarning()) {
                checkItem.addNote(NoteType.WARNING, i.getOverviewMessage(), obtrusive, true);
            } else {
                checkItem.addNote(NoteType.ERROR, i.getOverviewMessage(), obtrusive, true);
            }
            return true;
        }

        return super.addThrowable(checkItem, exception, obtrusive);
    }

    /**
     * Returns the live log rather than a copy, so callers can change capacity or title before the
     * report is built.
     */
    public ImportExceptionLog getImportExceptionLog() {
        return importExceptionLog;
    }
}
