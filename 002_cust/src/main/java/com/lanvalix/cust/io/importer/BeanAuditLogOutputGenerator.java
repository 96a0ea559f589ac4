package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.util.Cell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Presents the changes recorded in a {@link BeanAuditLog} as tables.
 * <p>
 * This class hosts logic for making an output generator for any table generating format.
 */
public abstract class BeanAuditLogOutputGenerator
{
    /**
     * Number of oids of data that is now present that was not present before.
     */
    protected int newOidCount;
    
    /**
     * Number of oids that existed both before and after the import, and were changed.
     */
    protected int modifiedOidCount;
    
    /**
     * Number of oids of data that was available before the import but which was flagged for
     * deletion.
     */
    protected int deletedOidCount;
    
    /**
     * The kind of change (added, updated or deleted) this generator presents.
     */
    protected BeanAuditLog.Type type;
    
    /**
     * The log whose records are presented. The constructor never leaves it null.
     */
    protected BeanAuditLog log;

    /**
     * Construct the audit log output generator. Counts of all OIDs present in the log will be
     * computed and used to determine which bean audit steps should actually generate output steps
     * after data import.
     * 
     * @throws NullPointerException if the log or type are <code>null</code>.
     */
    public BeanAuditLogOutputGenerator(BeanAuditLog log, BeanAuditLog.Type type)
    {
        // Both checks run before anything is read from the log, so a null argument fails here
        // rather than later in generateOutput.
        if (log == null)
        {
            throw new NullPointerException();
        }
        if (type == null)
        {
            throw new NullPointerException();
        }
        // The counts are ints, so these are snapshots taken now. The record count checked against
        // them in generateOutput is read later, from the live log.
        this.newOidCount = log.getNewOidCount();
        this.modifiedOidCount = log.getModifiedOidCount();
        this.deletedOidCount = log.getDeletedOidCount();
        this.type = type;
        this.log = log;
    }
    
    /**
     * Write a warning that the log reached its capacity, so fewer records are shown than were
     * changed.
     *
     * @param params the output parameters, such as {@link BeanAuditTextOutput#KEY_WRITER}.
     * @param oidCount the number of changed oids.
     * @param recordCount the number of records the log kept.
     * 
     * @throws IOException 
     */
    protected abstract void writeWarning(Map params, int oidCount, int recordCount) throws IOException;

    /**
     * Write the header information described by {@link #type}, so one summary can be told apart
     * from another.
     *
     * @param params the output parameters, such as {@link BeanAuditTextOutput#KEY_WRITER}.
     * 
     * @throws IOException 
     */
    protected abstract void writeHeader(Map params) throws IOException;

    /**
     * Create a new object for writing a table with author provided column names.
     *
     * @param params any parameters necessary to facilitate table creation
     * @return a writer for one table
     * @throws IOException 
     */
    protected abstract TableWriter createTableWriter(Map params) throws IOException;
    
    /**
     * Perform any cleanup operations after a summary table is closed, and handle any other final
     * operations (do not close underlying IO streams here.)
     * 
     * @param params the output parameters
     * @throws IOException 
     */
    protected abstract void close(Map params) throws IOException;
    
    /**
     * Writes one table made of {@link com.lanvalix.cust.util.Cell} rows.
     */
    interface TableWriter
    {
        /**
         * Set the caption of the next table using the given string. No other tables will be
         * affected by this call.
         * 
         * @param caption the caption text.
         * @throws IOException 
         */
        void setCaption(String caption) throws IOException;
        
        /**
         * Append a row onto the table. The first row appended holds the column headers.
         * 
         * @param cells the cells of the row
         */
        void append(List<Cell> cells) throws IOException;
        
        /**
         * Close the table and flush all output.
         * 
         * @throws IOException 
         */
        void close() throws IOException;
    }

    /**
     * Writes, in order: the header, then the capacity warning if one is needed, then one table per
     * bean type that has records of this type, then close(params). Bean types with no such records
     * produce no table.
     */
    public void generateOutput(Map params) throws IOException
    {
        writeHeader(params);
        
        int oidCount;
        if (type == BeanAuditLog.Type.ADDED)
        {
            oidCount = newOidCount;
        }
        else if (type == BeanAuditLog.Type.UPDATED)
        {
            oidCount = modifiedOidCount;
        }
        else if (type == BeanAuditLog.Type.DELETED)
        {
            oidCount = deletedOidCount;
        }
        else
        {
            // type is non-null after construction, so only a Type constant not handled above
            // reaches this.
            throw new IllegalStateException("Unrecognized type: " + type);
        }

        int beanCount = type.getBeanRecordCount(log);
        // Example: 120 oids changed but only 100 records kept gives writeWarning(params, 120,
        // 100).
        if (oidCount > beanCount)
        {
            writeWarning(params, oidCount, beanCount);
        }
        
        for (BeanAuditLog.BeanTypeLog l : log.logs.values())
        {

            Map<String, Map<String, ?>> map = type.getDataMap(l);
            if (map.size() > 0)
            {
                final TableWriter table;
                {
                    table = createTableWriter(params);
                    if (l.tableName != null)
                    {
                        table.setCaption(l.tableName);
                    }
                
                    // Insertion order matters here. The i-th key must match the i-th header cell,
                    // and the rows below are built by walking allKeys in this order.
                    Set<String> allKeys = new LinkedHashSet<>();
                    allKeys.add(BeanAuditLog.KEY_SOURCE_ROW);
                    allKeys.add(BeanAuditLog.KEY_SOURCE_SHEET);
                    allKeys.add("oid");
                    
                    List<Cell> headerCells = new ArrayList<>();
                    headerCells.add(new Cell("Source Row"));
                    headerCells.add(new Cell("Source Sheet"));
                    headerCells.add(new Cell("Oid"));
                
                    boolean containsSourceRow = false;
                    Collection<String> sheets = new HashSet<>();
                    for (Map<String, ?> row : map.values())
                    {
                        for (String key : row.keySet())
                        {
                            // lastModifiedTime is never given a column.
                            if (key.equals("lastModifiedTime"))
                            {
                                continue;
                            }
                            else if (key.equals(BeanAuditLog.KEY_SOURCE_ROW) &&
                                row.get(BeanAuditLog.KEY_SOURCE_ROW) != null)
                            {
                                // The source row column is kept only if at least one record has a
                                // non-null row. A null row falls through to allKeys.add, which
                                // does nothing because the key is already present.
                                containsSourceRow = true;
                                continue;
                            }
                            else if (key.equals(BeanAuditLog.KEY_SOURCE_SHEET) &&
                                row.get(BeanAuditLog.KEY_SOURCE_SHEET) != null)
                            {
                                // the sheet may be recorded as a state change
                                Object t = row.get(BeanAuditLog.KEY_SOURCE_SHEET);
                                if (t instanceof BeanAuditLog.StateChange)
                                {
                                    t = ((BeanAuditLog.StateChange)t).after;
                                }
                                // The sheet value is cast to String, so any other type throws
                                // ClassCastException.
                                sheets.add((String)t);
                                continue;
                            }
                            
                            if (allKeys.add(key))
                            {
                                Cell cell = new Cell<>(key);
                                headerCells.add(cell);
                            }
                        }
                    }
                    
                    // With one sheet or none, the sheet is implied and its column is dropped.
                    boolean includeSheets = sheets.size() > 1;
                    // Header order starts as row (0), sheet (1), oid (2). Once the row is removed,
                    // the sheet moves to index 0, which is why the second removal also uses 0.
                    if (!containsSourceRow)
                    {
                        allKeys.remove(BeanAuditLog.KEY_SOURCE_ROW);
                        headerCells.remove(0);
                        if (!includeSheets)
                        {
                            allKeys.remove(BeanAuditLog.KEY_SOURCE_SHEET);
                            headerCells.remove(0);
                        }
                    }
                    else if (!includeSheets)
                    {
                        allKeys.remove(BeanAuditLog.KEY_SOURCE_SHEET);
                        // The row column is still at index 0 here, so the sheet is at index 1.
                        headerCells.remove(1);
                    }
                    
                    {
                        table.append(headerCells);
                    }
                    
                    Collection<Map.Entry<String, Map<String, ?>>> entries = map.entrySet();
                    for (Map.Entry<String, Map<String, ?>> entry : entries)
                    {
                        Map<String, ?> properties = entry.getValue();
                        
                        // Columns are the union of keys across all records, so a record can lack
                        // some of them.
                        List<Cell> cells = new ArrayList<>(allKeys.size());
                        for (String key : allKeys)
                        {
                            Object value;
                            if ("oid".equals(key))
                            {
                                // The oid is the map key, not a property of the record.
                                value = entry.getKey();
                            }
                            else
                            {
                                value = properties.get(key);
                            }
                            
                            Cell cell;
                            if (value instanceof BeanAuditLog.StateChange)
                            {
                                BeanAuditLog.StateChange c = (BeanAuditLog.StateChange)value;
                                // The cell shows the new value. A null new value is shown in
                                // italics as "(missing)".
                                cell = new Cell<>(c.after);
                                if (c.after == null)
                                {
                                    cell.setItalic(true);
                                    cell.setValue("(missing)");
                                }
                                // Changes of source row or sheet get no "Was" comment.
                                boolean includePreviousValue = !BeanAuditLog.KEY_SOURCE_ROW.equals(key) && 
                                    !BeanAuditLog.KEY_SOURCE_SHEET.equals(key);
                                    
                                if (includePreviousValue)
                                {
                                    if (c.before instanceof String)
                                    {
                                        // Strings are quoted so blank or padded old values stay
                                        // visible, e.g. Was "abc". A null old value gives "Was
                                        // empty.".
                                        cell.setComment("Was \"" + c.before.toString() + "\"");
                                    }
                                    else if (c.before != null)
                                    {
                                        cell.setComment("Was " + c.before.toString());
                                    }
                                    else
                                    {
                                        cell.setComment("Was empty.");
                                    }
                                }
                            }
                            else
                            {
                                cell = new Cell<>(value);
                                // Null also covers a key this record does not have, because the
                                // columns come from every record.
                                if (value == null)
                                {
                                    cell.setItalic(true);
                                    cell.setValue("(no change)");
                                }
                            }
                            cells.add(cell);
                        }
                        
                        {
                            table.append(cells);
                        }
                    }
                }
                // Each table is closed on its own. close(params) runs once, after all tables.
                table.close();
            }
        }
        
        close(params);
    }
}
