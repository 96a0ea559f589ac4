/*
 * Renders the import exception log as HTML: it re-reads the source rows from a fresh importer and
 * shows each requested row as a table row, with icon links on the cells that its exceptions
 * target. Consecutive rows go into one table for as long as their column layout and set of flagged
 * columns stay the same. Requested rows that the importer never produces are listed first as plain
 * messages. After them come a summary sentence, optional show/hide column links, a note about rows
 * beyond the log's capacity, and then the tables.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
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
 * The HTML component that displays import exceptions in detail to an end user.
 *
 */
class ImportExceptionLogHtmlComponent implements HtmlComponent {
    /**
     * Exceptions keyed by full row ID and then by note type; writeHtml reads them for both table
     * rows and leftover rows.
     */
    final ImportResults.ImportExceptionLog exceptionLog;
    /**
     * Row IDs, possibly carrying a sheet name, that are the only rows rendered; elements are cast
     * to String when read.
     */
    private final Collection rowsToInclude;
    /**
     * Supplies the importer that writeHtml opens to re-read the source data; it is closed by
     * try-with-resources.
     */
    private final MapImporterFactory importerFactory;
    /**
     * Builds the clickable icons that open an overlay with exception details.
     */
    private final HtmlOverlayManager overlayManager;

    ImportExceptionLogHtmlComponent(ImportResults.ImportExceptionLog exceptionLog, Collection rowsToInclude, MapImporterFactory importerFactory, HtmlOverlayManager overlayManager) {
        this.exceptionLog = exceptionLog;
        this.rowsToInclude = rowsToInclude;
        this.importerFactory = importerFactory;
        this.overlayManager = overlayManager;
    }

    /**
     * Installs the generic warning icon used by the capacity note, plus the image of each note
     * type present anywhere in the log; types without an image are skipped.
     */
    @Override
    public void installDependencies(HtmlPage htmlWriter) {
        HtmlImage.WARNING_16.installDependencies(htmlWriter);
        for (SortedMap<Checklist.NoteType,Collection<ImportException>> map : exceptionLog.rowIDtoExceptionMap.values()) {
            for (Checklist.NoteType noteType : map.keySet()) {
                HtmlImage image = noteType.getImage();
                if (image != null) {
                    image.installDependencies(htmlWriter);
                }
            }
        }
    }

    /**
     * Returns true as soon as any exception in the whole log, not only in the included rows, names
     * at least one column, which is when the show/hide column links are worth offering.
     */
    private boolean includeTargetedColumns() {
        for (SortedMap<Checklist.NoteType,Collection<ImportException>> m : exceptionLog.rowIDtoExceptionMap.values()) {
            for (Collection<ImportException> c : m.values()) {
                for (ImportException i : c) {
                    String[] c2 = i.getColumnNames();
                    if (c2 != null && c2.length > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
        writer.println("<div class=\"Results\" id=\"resultsErrorsAndWarnings\">");
        // Formats counts in the default locale, for example 1234 as "1,234" in English locales.
        NumberFormat f = NumberFormat.getInstance();

        //if the log includes sheet names, then there's more than one sheet; thus add an additional column when listing the row ID's
        boolean includeSheetColumn = false;
        {//add an additional column to the results table if and only if there are multiple sheet names
            // The scan stops at the second distinct sheet name, and IDs without a sheet name are
            // ignored, so rows from one sheet never get a Sheet column.
            Collection<String> recordedSheets = new HashSet<String>();
            Iterator<String> rowIDIter = rowsToInclude.iterator();
            while (rowIDIter.hasNext() && ! includeSheetColumn) {
                String rowID = rowIDIter.next();
                String sheet = MapImporter.getSheetName(rowID);
                if (sheet != null) {
                    recordedSheets.add(sheet);
                    includeSheetColumn = recordedSheets.size() > 1;
                }
            }
        }

       
        // Tables in display order; a new one is appended whenever a row's layout or flagged
        // columns differ from the previous table's.
        LinkedList<HtmlTable> tables = new LinkedList<HtmlTable>();
        // Requested IDs actually met in the importer's output; the IDs not met become the
        // leftovers written as plain messages.
        Collection<String> rowIDsInTable = new HashSet<String>();

        try (MapImporter importer = importerFactory.createMapImporter()) {
            Map<String, Object> rowData = new LinkedHashMap<String, Object>();
            String[] columns = null;
            String lastSheet = null;
            while (importer.nextMap(rowData)) {
                // Full row ID, still including any sheet name, so it matches the keys in
                // rowsToInclude and the exception log.
                String rowID = (String) rowData.get("MapImporter#rowID");
                if (rowsToInclude.contains(rowID)) {
                    rowIDsInTable.add(rowID);
                    List<Cell<String>> cellData = new ArrayList<Cell<String>>();
                    Map<Checklist.NoteType,Collection<ImportException>> allIssues = exceptionLog.rowIDtoExceptionMap.get(rowID);
                    // A row with no logged exceptions gets an empty map so the loops below simply
                    // add nothing.
                    if (allIssues == null) {
                        allIssues = new HashMap<Checklist.NoteType,Collection<ImportException>>();
                    }
                    // Regroups this row's issues by column and then by note type; the TreeMap
                    // keeps note types in their natural order for the icon loop below.
                    Map<String,SortedMap<Checklist.NoteType,Collection<ImportException>>> exceptionsByColumn = new HashMap<String,SortedMap<Checklist.NoteType,Collection<ImportException>>>();
                    // Columns that stay visible when unflagged columns are hidden; the row ID is
                    // always one of them.
                    Collection<String> requiredColumns = new HashSet<String>();
                    requiredColumns.add("MapImporter#rowID");

                    String sheet = MapImporter.getSheetName(rowID);
                    if (sheet == null) {
                        sheet = "Untitled";
                    }
                    if (includeSheetColumn) {
                        requiredColumns.add(ImportResults.ImportExceptionLog.SHEET_ID);
                    }
                    // The ID is stripped only after the sheet name and membership check have used
                    // the full form; the stripped value is what the Row cell shows.
                    rowID = MapImporter.removeSheetName(rowID);
                
                    // Columns are recomputed on the first row and whenever the sheet changes,
                    // since each sheet can have its own headers.
                    if (columns == null || ! Objects.equals(sheet, lastSheet)) {
                        //columns is undefined or unsynced
                        columns = getColumns(importer, includeSheetColumn);
                        lastSheet = sheet;
                    }

                    for (Checklist.NoteType noteType : allIssues.keySet()) {
                        Collection<ImportException> issues = allIssues.get(noteType);
                        for (ImportException issue : issues) {
                            String[] issueColumns = issue.getColumnNames();
                            issueColumns = filterIssueColumns(rowData.keySet(), issueColumns);
                            // No usable column names means the issue concerns the whole row: its
                            // icon goes on the Row cell and every column is flagged.
                            if (issueColumns.length == 0) {
                                //this problem does not target any specific column; instead it targets the entire row
                                issueColumns = new String[] {"MapImporter#rowID"};
                                for (String column : columns) {
                                    requiredColumns.add(column);
                                }
                            } else {
                                //this problem actually targets specific columns
                                for (String column : issueColumns) {
                                    requiredColumns.add(column);
                                }
                            }
                            // Each issue lands in a per-column, per-type LinkedHashSet, so
                            // duplicates collapse and first-seen order is kept.
                            for (String column : issueColumns) {
                                SortedMap<Checklist.NoteType,Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                                if (columnMap == null) {
                                    columnMap = new TreeMap<Checklist.NoteType,Collection<ImportException>>();
                                    exceptionsByColumn.put(column, columnMap);
                                }
                                Collection<ImportException> c = columnMap.get(noteType);
                                if (c == null) {
                                    c = new LinkedHashSet<ImportException>();
                                    columnMap.put(noteType,c);
                                }
                                c.add(issue);
                            }
                        }
                    }
                        

                    for (String column : columns) {
                        Object v;
                        // Synthetic columns are filled locally: Row shows the stripped ID, Sheet
                        // shows the sheet name or "Untitled".
                        if ("MapImporter#rowID".equals(column)) {
                            v = rowID;
                        } else if (ImportResults.ImportExceptionLog.SHEET_ID.equals(column)) {
                            v = sheet;
                        } else {
                            v = rowData.get(column);
                        }
                        if (v != null) {
                            v = v.toString();
                        }
                        Cell<String> cell = new Cell<String>( (String) v);
                        if (! requiredColumns.contains(column)) {
                            cell.put(HtmlTable.KEY_CLASS, "Unflagged");
                        }
                        // Null values display as italic "(missing)"; this text is HTML-encoded
                        // below like any other value.
                        if (v == null) {
                            cell.setValue("(missing)");
                            cell.setItalic(true);
                        }
                        SortedMap<Checklist.NoteType,Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
                        StringBuffer additionalLinks = new StringBuffer();
                        if (columnMap != null) {
                            Checklist.NoteType[] noteTypes = columnMap.keySet().toArray(new Checklist.NoteType[columnMap.size()]);
                            // Walks note types from last to first in sorted order, so the type
                            // that sorts last gets the leftmost icon.
                            for (int k = noteTypes.length-1; k >= 0; --k) {
                                Collection<ImportException> c = columnMap.get(noteTypes[k]);
                                if (c != null) {
                                    Throwable[] t = c.toArray(new Throwable[c.size()]);
                                    String s = overlayManager.createOverlayLink(noteTypes[k].getImage().getHtml(page), t);
                                    additionalLinks.append(s + " ");
                                }
                            }
                        }
                        // Marks the value as pre-encoded because it mixes encoded cell text with
                        // raw link HTML.
                        cell.put(HtmlTable.KEY_HTML_ENCODED, Boolean.TRUE);
                        String s = additionalLinks.toString().trim();
                        if (s.length() > 0) {
                            // A non-breaking space separates the icons from the value only when
                            // there is at least one icon.
                            s = "&nbsp; " + s;
                        }
                        cell.setValue(HtmlEncoder.encode(cell.getValue()) + s);
                        cellData.add(cell);
                    }

                    // A new table starts when none exists, when the column count changes, or when
                    // the previous table's flagged headers differ from this row's required
                    // columns.
                    if (tables.size() == 0 || tables.peekLast().getHeaders().length != columns.length || ! isUsingSameColumns(tables.peekLast(), requiredColumns)) {
                        tables.add(new HtmlTable());
                        Cell[] headers = new Cell[columns.length];
                        for (int k = 0; k < columns.length; ++k) {
                            // Position 0 is always the row ID and position 1 is the sheet when
                            // that column is on, matching the order from getColumns.
                            if (k == 0) {
                                headers[k] = new Cell<String>("Row");
                            } else if (k == 1 && includeSheetColumn) {
                                headers[k] = new Cell<String>("Sheet");
                            } else {
                                headers[k] = new Cell<String>(columns[k]);
                            }
                            if (! requiredColumns.contains(columns[k])) {
                                headers[k].put(HtmlTable.KEY_CLASS, "Unflagged");
                            }
                        }
                        tables.peekLast().setHeaders(headers);
                        tables.peekLast().setRepeatHeadersAsFooter(false);
                    }
                    //TODO: if we ever focus on columns from multiple spreadsheets, then they better have the same data types, which is not currently enforced
                    Cell[] headers = tables.peekLast().getHeaders();
                    for (int i = 0; i < columns.length; ++i) {
                        String column = columns[i];
                        Object v = rowData.get(column);
                        if (v != null) {
                            Class type = v.getClass();
                            String sn = type.getSimpleName();
                            StringExpression hv = headers[i].getComment();
                            if (hv == null || ! hv.toString().contains(sn)) {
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
                    // Raw cast because the table's append signature does not take a List of
                    // Cell<String> directly.
                    tables.peekLast().append((List) cellData);
                }
            }

            // Requested IDs that the importer never produced; they cannot be placed in a table, so
            // their messages are written on their own.
            Collection<String> leftoverRowIDs = new HashSet<String>(rowsToInclude);
            leftoverRowIDs.removeAll(rowIDsInTable);
            for (String leftoverRowID : leftoverRowIDs) {
                Map<Checklist.NoteType,Collection<ImportException>> exceptions = exceptionLog.rowIDtoExceptionMap.get(leftoverRowID);
                // ERROR, WARNING and PLAIN are listed first; addAll then appends any other types
                // present, and the LinkedHashSet keeps the first positions.
                Collection<Checklist.NoteType> orderedNoteTypes = new LinkedHashSet<Checklist.NoteType>( Arrays.asList(new Checklist.NoteType[] {Checklist.NoteType.ERROR, Checklist.NoteType.WARNING, Checklist.NoteType.PLAIN}));
                orderedNoteTypes.addAll(exceptions.keySet());
                for (Checklist.NoteType type : orderedNoteTypes) {
                    Collection<ImportException> e = exceptions.get(type);
                    if (e != null) {
                        for (ImportException i : e) {
                            String msg = i.getMessage();
                            if (StringUtils.isEmpty(msg)) {
                                msg = "An unknown error occurred.";
                            }
                            String stackTrace = LoggerUtils.convertThrowableToString(i);
                            // The icon's overlay shows the encoded stack trace; the encoded
                            // message follows it on the same line.
                            String s = overlayManager.createOverlayLink(type.getImage().getHtml(page), HtmlEncoder.encode(stackTrace)) + " &nbsp; " + HtmlEncoder.encode(msg);
                            writer.println(s + "<p> ");
                        }
                    }
                }
            }
            if (leftoverRowIDs.size() > 0) {
                writer.println("<br>");
            }
            
            // Total data rows across all tables; it picks the summary wording and feeds the
            // capacity calculation.
            int rowCount = 0;
            for (HtmlTable table : tables) {
                rowCount += table.getRowCount();
            }
            if (rowCount > 0) {
                // Wording by count: exactly 1, then 2 to 10, then more than 10.
                if (rowCount == 1) {
                    writer.println("<p> Below is one row of the source data that contains errors or warnings. ");
                } else if (rowCount <= 10) {
                    writer.println("<p> Below are some rows of the source data that contain errors or warnings. ");
                } else {
                    writer.println("<p> Below are several rows of the source data that contain errors or warnings. ");
                }
                if (includeTargetedColumns()) {
                    writer.println("<a href=\"javascript:void(0);\" onclick=\"showUnusedColumns();\" id=\"ShowUnusedColumns\">Show all columns</a> <a href=\"javascript:void(0);\" onclick=\"hideUnusedColumns()\" class=\"Unflagged\">Hide unflagged columns</a>");
                }

                //the number of bad rows may exceed our capacity, so make some kind of disclaimer if there are too many rows (which means we couldn't actually show them all)
                Collection<String> allBadRowIDs = new HashSet<String>();
                allBadRowIDs.addAll(exceptionLog.warningRowIDs);
                allBadRowIDs.addAll(exceptionLog.errorRowIDs);
                // Distinct bad rows minus those shown in tables or as leftovers; for example, 120
                // bad IDs, 100 table rows and 5 leftovers give 15 unrecorded rows.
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
                for (HtmlTable table : tables) {
                    // Tables get ids of the form id + ".table1", id + ".table2" and so on, in
                    // display order.
                    table.writeHtml(page, id + ".table" + (++tableCtr), writer);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception x) {
            throw new RuntimeException(x);
        }

        writer.println("</div>");
    }

    /**
     * A null array becomes empty. If none of the names is a key of the row, an empty array is
     * returned and the issue becomes a whole-row issue. Otherwise the original array is returned
     * intact, including names absent from the row; for example, {"A","Z"} against keys {A,B} stays
     * {"A","Z"}.
     */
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
        if (! containsAny) {
            return new String[0];
        }
        return issueColumns;
    }

    /**
     * Puts the row ID first and the sheet column second when requested, then the importer's
     * columns in their own order. Any existing occurrence of either key is removed first so it is
     * not listed twice; List.remove drops only the first occurrence.
     */
    private String[] getColumns(MapImporter importer, boolean includeSheetColumn) {
        List<String> allColumns = new ArrayList<String>( Arrays.asList(importer.getColumns()) );
        allColumns.remove("MapImporter#rowID");
        allColumns.remove(ImportResults.ImportExceptionLog.SHEET_ID);
        allColumns.add(0,"MapImporter#rowID");
        if (includeSheetColumn) {
            allColumns.add(1,ImportResults.ImportExceptionLog.SHEET_ID);
        }
        String[] columns = allColumns.toArray(new String[allColumns.size()]);
        return columns;
    }

    /**
     * Maps the "Row" and "Sheet" labels back to their keys, then returns false on the first header
     * whose Unflagged class disagrees with whether that column is required now. A real column
     * named "Row" or "Sheet" is mapped in the same way, and the column count is checked by the
     * caller.
     */
    private boolean isUsingSameColumns(HtmlTable currentTable, Collection<String> requiredColumns) {
        for (Cell<String> header : currentTable.getHeaders()) {
            String v = header.getValue();
            if ("Row".equals(v)) {
                v = "MapImporter#rowID";
            }
            if ("Sheet".equals(v)) {
                v = ImportResults.ImportExceptionLog.SHEET_ID;
            }
            if ("Unflagged".equals(header.get(HtmlTable.KEY_CLASS)) == requiredColumns.contains(v)) {
                return false;
            }

        }
        return true;
    }
}
