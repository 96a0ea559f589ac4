package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.util.Cell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A generator class producing output based on BeanAuditLog, which captures
 * detailed information about an import operation. An output generator
 * is created for a single BeanAuditLog / Type pair, and writes that log
 * out through the table writers supplied by subclasses.
 *
 */
public abstract class BeanAuditLogOutputGenerator {
    protected int           newOidCount;
    protected int           modifiedOidCount;
    protected int           deletedOidCount;
    protected BeanAuditLog.Type type;
    protected BeanAuditLog  log;

    /**
     * Constructs a new row-count generator for the given log. The "type" flag
     * specifies which type of records should be collected.
     *
     * @param log BeanAuditLog
     * @param type BeanAuditLog.Type
     */
    public BeanAuditLogOutputGenerator(BeanAuditLog log, BeanAuditLog.Type type) {
        if (log == null) {
            throw new NullPointerException();
        }
        if (type == null) {
            throw new NullPointerException();
        }

        // The counts are read once here, but the bean records themselves are read from the log
        // only when generateOutput runs.
        newOidCount      = log.getNewOidCount();
        modifiedOidCount = log.getModifiedOidCount();
        deletedOidCount  = log.getDeletedOidCount();

        this.type = type;
        this.log  = log;

    }

    /**
     * Generate output.
     *
     * @param params Map
     * @throws IOException
     */
    public void generateOutput(Map params) throws IOException {
        // The header is written before the type is checked, so an unrecognized type throws after
        // output has begun.
        writeHeader(params);

        /*
         * Determine the total number of OIDs of the requested type.
         */
        int oidCount;
        // The type picks which counter is compared against the number of records the log kept.
        if (type == BeanAuditLog.Type.ADDED) {
            oidCount = newOidCount;
        } else if (type == BeanAuditLog.Type.UPDATED) {
            oidCount = modifiedOidCount;
        } else if (type == BeanAuditLog.Type.DELETED) {
            oidCount = deletedOidCount;
        } else {
            throw new IllegalStateException("Unrecognized type: " + type);
        }

        /*
         * The number of bean records actually kept by the log. If fewer records were
         * kept than OIDs counted, the log reached its capacity.
         */
        int beanCount = type.getBeanRecordCount(log);

        // warn about capped logs
        if (oidCount > beanCount) {
            // For example, 500 OIDs counted but only 100 records kept gives tables with at most
            // 100 rows, and the warning carries both figures.
            writeWarning(params, oidCount, beanCount);
        }

        Set<String> allKeys;

        for (BeanAuditLog.BeanTypeLog l : log.logs.values()) {

            Map<String, Map<String, ?>> map = type.getDataMap(l);

            // only create the table if there is data
            if (map.size() > 0) {
                // A type with no data for this bean type produces no table at all, not even a
                // header row.
                TableWriter table = createTableWriter(params);

                if (l.tableName != null) {
                    table.setCaption(l.tableName);
                }

                /*
                 * Build the table data in two passes. The first pass
                 * just reads all of the values just to load up all of the
                 * header fields.
                 */
                {
                    // A LinkedHashSet keeps insertion order, so the nth key always lines up with
                    // the nth header cell and with the nth cell of every row written in the second
                    // pass.
                    allKeys = new LinkedHashSet<String>();
                    allKeys.add(BeanAuditLog.KEY_SOURCE_ROW);
                    allKeys.add(BeanAuditLog.KEY_SOURCE_SHEET);
                    allKeys.add("oid");

                    List<Cell> headerCells = new ArrayList<Cell>();
                    headerCells.add(new Cell("Source Row"));
                    headerCells.add(new Cell("Source Sheet"));
                    headerCells.add(new Cell("Oid"));

                    // Stays false when no row holds a non-null source row, in which case the
                    // source row column is dropped.
                    boolean containsSourceRow = false;
                    Collection<String> sheets = new HashSet<String>();

                    for (Map<String, ?> row : map.values()) {
                        for (String key : row.keySet()) {
                            // ignore these keys
                            if (key.equals("lastModifiedTime")) {
                                // lastModifiedTime never becomes a column, so its values are never
                                // written.
                                continue;
                            }

                            // capture the source row
                            else if (key.equals(BeanAuditLog.KEY_SOURCE_ROW)
                                            && row.get(BeanAuditLog.KEY_SOURCE_ROW) != null) // handle null values
                            {
                                containsSourceRow = true;
                                continue;
                            }

                            // capture the sheet name
                            else if (key.equals(BeanAuditLog.KEY_SOURCE_SHEET)
                                            && row.get(BeanAuditLog.KEY_SOURCE_SHEET) != null) // handle null values
                            {
                                Object sheetValue = row.get(BeanAuditLog.KEY_SOURCE_SHEET);
                                if (sheetValue instanceof BeanAuditLog.StateChange) {
                                    sheetValue = ((BeanAuditLog.StateChange) sheetValue).after;
                                }
                                // A sheet value must be a String, or a StateChange whose after
                                // value is a String; anything else fails this cast. For a
                                // StateChange only the after value is counted.
                                sheets.add((String) sheetValue);
                                continue;
                            }

                            // All other keys add as regular table columns.
                            if (allKeys.add(key)) {
                                Cell cell = new Cell(key);
                                headerCells.add(cell);
                            }
                        }
                    }

                    // The sheet column is kept only when rows come from two or more distinct
                    // sheets; a single sheet name for every row adds nothing. Null sheet values
                    // are never counted.
                    boolean includeSheets = sheets.size() > 1;

                    /*
                     * Adjust the header cells as a last step, removing the sheet
                     * / row columns as appropriate.
                     */
                    if (!containsSourceRow) {
                        allKeys.remove(BeanAuditLog.KEY_SOURCE_ROW);
                        // Both source columns sit at the front in the same order as in allKeys, so
                        // removing index 0 drops "Source Row". After that shift, removing index 0
                        // again drops "Source Sheet".
                        headerCells.remove(0);

                        if (!includeSheets) {
                            allKeys.remove(BeanAuditLog.KEY_SOURCE_SHEET);
                            headerCells.remove(0);
                        }
                    } else {
                        if (!includeSheets) {
                            allKeys.remove(BeanAuditLog.KEY_SOURCE_SHEET);
                            // "Source Row" is kept at index 0 here, so "Source Sheet" is at index
                            // 1.
                            headerCells.remove(1);
                        }
                    }

                    // write the header table row
                    table.append(headerCells);
                }

                /*
                 * The second pass writes the rows based on the header represented in allKeys
                 */
                Collection<Entry<String, Map<String, ?>>> entries = map.entrySet();

                for (Iterator<Entry<String, Map<String, ?>>> it = entries.iterator(); it.hasNext();) {
                    Entry<String, Map<String, ?>> entry = it.next();

                    // fetch the row mapping name / value pairs
                    Map<String, ?> properties = entry.getValue();

                    // create each cells
                    List<Cell> cells = new ArrayList<Cell>(allKeys.size());

                    // loop all columns
                    for (String key : allKeys) {
                        Object value;

                        // use the map with the key,
                        // or ID if key = oid
                        if ("oid".equals(key)) {
                            // The OID comes from the row's map key, not from the properties.
                            value = entry.getKey();
                        } else {
                            value = properties.get(key);
                        }

                        // cell is what is finally written to the table formatter
                        Cell cell;

                        // {after} --> the after value is the CellValue
                        // {before} --> added as the comment "Was ..." (or "Was empty.")
                        if (value instanceof BeanAuditLog.StateChange) {
                            BeanAuditLog.StateChange c = (BeanAuditLog.StateChange) value;
                            cell = new Cell(c.after);

                            // A null after value is shown as an italic "(missing)" instead of an
                            // empty cell.
                            if (c.after == null) {
                                cell.setItalic(true);
                                cell.setValue("(missing)");
                            }

                            // Source row and sheet show only their current value and never get a
                            // "Was" comment.
                            boolean includePreviousValue = !BeanAuditLog.KEY_SOURCE_ROW.equals(key)
                                            && !BeanAuditLog.KEY_SOURCE_SHEET.equals(key);

                            if (includePreviousValue) {
                                if (c.before instanceof String) {
                                    cell.setComment("Was \"" + c.before.toString() + "\"");
                                } else if (c.before != null) {
                                    cell.setComment("Was " + c.before.toString());
                                } else {
                                    cell.setComment("Was empty.");
                                }
                            }
                        }

                        // unchanged
                        // {after} --> only, empty is formatted as italics
                        else {
                            cell = new Cell(value);

                            // A key that this row lacks, or that maps to null, is shown as an
                            // italic "(no change)".
                            if (value == null) {
                                cell.setItalic(true);
                                cell.setValue("(no change)");
                            }
                        }

                        // add the cell to the row
                        cells.add(cell);
                    }

                    // write the complete row
                    table.append(cells);
                }

                // close the table
                table.close();
            }
        }

        close(params);
    }

    /**
     * Close.
     *
     * @param params Map
     * @throws IOException
     */
    protected abstract void close(Map params) throws IOException;

    /**
     * Creates the table.
     *
     * @param params Map
     * @return Table writer
     * @throws IOException
     */
    protected abstract TableWriter createTableWriter(Map params) throws IOException;

    /**
     * Write the header data to the output.
     *
     * @param params Map
     * @throws IOException
     */
    protected abstract void writeHeader(Map params) throws IOException;

    /**
     * Write a warning about reaching the cap for the logs.
     *
     * @param params Map
     * @param oidCount int
     * @param recordCount int
     * @throws IOException
     */
    protected abstract void writeWarning(Map params, int oidCount, int recordCount) throws IOException;

    /**
     * The Interface TableWriter.
     */
    interface TableWriter {

        /**
         * Sets the caption.
         *
         * @param caption String
         * @throws IOException
         */
        public void setCaption(String caption) throws IOException;

        /**
         * Append.
         *
         * @param cells List<Cell>
         * @throws IOException
         */
        public void append(List<Cell> cells) throws IOException;

        /**
         * Close.
         *
         * @throws IOException
         */
        public void close() throws IOException;
    }
}
