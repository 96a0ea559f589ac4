/*
 * Renders the audit log entries of one change type (added, updated or deleted) as plain text: a
 * header with title and description, an optional warning when the log ran out of capacity, and a
 * column table. The caller's Writer travels through a parameter map under KEY_WRITER, which
 * write() fills before calling the inherited generateOutput, and every overridden hook here reads
 * it back from that map. Table rows are buffered in memory and only formatted by StringTable when
 * the table writer is closed.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.Key;
import com.lanvalix.cust.util.TableDataIteratorFactory;
import com.lanvalix.cust.util.strings.StringTable;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Create a table summary of a data import in text format.
 * 
 * @see BeanAuditLogOutputGenerator
 */
public class BeanAuditTextOutput extends BeanAuditLogOutputGenerator
{
    /**
     * For configuring the output medium of the text table. 
     */
    protected static final Key<Writer> KEY_WRITER = 
        new Key<Writer>("writer", Writer.class);
    
    /**
     * Returns null instead of an instance when the log has no detail summary, or when the count
     * for the requested type is zero, so callers never get an output that would print nothing. The
     * counts are read from a constructed instance, which is why construction comes before the
     * checks.
     */
    public static BeanAuditTextOutput create(BeanAuditLog log, BeanAuditLog.Type type)
    {
        if (!log.isDetailSummaryAvailable())
        {
            return null;
        }
        
        BeanAuditTextOutput c = new BeanAuditTextOutput(log, type);
        if (c.newOidCount == 0 && type == BeanAuditLog.Type.ADDED)
        {
            return null;
        }
        else if (c.modifiedOidCount == 0 && type == BeanAuditLog.Type.UPDATED)
        {
            return null;
        }
        else if (c.deletedOidCount == 0 && type == BeanAuditLog.Type.DELETED)
        {
            return null;
        }
        return c;
    }

    /**
     * @throws NullPointerException if the log or type are <code>null</code>.
     */
    public BeanAuditTextOutput(BeanAuditLog log, BeanAuditLog.Type type)
    {
        super(log, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeWarning(Map p, int oidCount, int recordCount) throws IOException
    {
        // The map must already hold the writer under KEY_WRITER, as write() arranges.
        Writer writer = KEY_WRITER.get(p);
        
        NumberFormat format = NumberFormat.getInstance();
        // Counts the records left out of the table; for example oidCount 1205 and recordCount 1000
        // give 205, which takes the plural branch.
        int extra = oidCount - recordCount;
        String msg = " I only recorded up to " +
            format.format(recordCount) + " " +
            type.adjective + " records before I reached this log's capacity,";
        // Singular wording is used only when exactly one record was left out.
        if (extra == 1)
        {
            msg+= " so there is " + format.format(extra) + " " +
                type.adjective + " record I did NOT include in this table.";
        }
        else
        {
            msg+= " so there are " + format.format(extra) + " " +
                type.adjective + " records I did NOT include in this table.";
        }
        writer.write(msg + "\n\n");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeHeader(Map p) throws IOException
    {
        Writer writer = KEY_WRITER.get(p);
        ImportResults.Header header = type.getHeader(log);
        // Title and description are each written only when the header and that part are non-null,
        // each followed by a blank line.
        if (header != null && header.getTitle() != null)
        {
            writer.write(header.getTitle() + "\n\n");
        }
        if (header != null && header.getDescription() != null)
        {
            writer.write(header.getDescription() + "\n\n");
        }
    }

    /**
     * Nothing is released here; the writer belongs to the caller and is left open.
     */
    @Override
    public void close(Map params)
    {
        // nop.
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TableWriter createTableWriter(final Map params) throws IOException
    {
        return new TableWriter()
        {
            // The first appended row becomes the column headers, and every later row goes to
            // allCells; nothing reaches the writer until close().
            List<Cell> header = null;
            List<List<Cell<?>>> allCells = new ArrayList<>();
            
            @Override
            public void setCaption(String caption) throws IOException
            {
                Writer writer = KEY_WRITER.get(params);
                writer.write(caption + "\n" + "\n");
            }

            @SuppressWarnings("unchecked")
            @Override
            public void append(List<Cell> cells) throws IOException
            {
                if (header == null)
                {
                    header = new ArrayList<>(cells);
                }
                else
                {
                    // Copies the row so that later changes to the caller's list do not alter the
                    // buffered data.
                    allCells.add(new ArrayList(cells));
                }
            }

            @Override
            public void close() throws IOException
            {
                // Expects append() to have been called at least once, since the header row is read
                // here to size the column array.
                String[] columnHeaders = new String[header.size()];
                for (int a = 0; a < columnHeaders.length; a++)
                {
                    columnHeaders[a] = header.get(a).toString();
                }
                
                // Each call returns a new iterator over the buffered rows, so the table can walk
                // them from the start.
                TableDataIteratorFactory factory = new TableDataIteratorFactory()
                {
                    @Override
                    public Iterator<List<Cell<?>>> getIterator()
                    {
                        return allCells.iterator();
                    }
                };
                
                Writer writer = KEY_WRITER.get(params);
                StringTable t = new StringTable(factory, columnHeaders);
                try
                {
                    t.write(writer);
                }
                catch (IOException e)
                {
                    // The IOException is rethrown unchecked, wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        };
    }
    
    @Override
    public String toString()
    {
        // Renders the whole output into memory; an IOException from the write is rethrown wrapped
        // in a RuntimeException.
        StringWriter writer = new StringWriter();
        try
        {
            write(writer);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }
    
    public void write(Writer writer) throws IOException
    {
        Map params = new HashMap<>();
        KEY_WRITER.put(params, writer);
        
        // Only one branch can match, since type holds a single value; the zero-count checks mirror
        // create(), so an instance built directly with nothing to report writes nothing.
        if (newOidCount > 0 && type == BeanAuditLog.Type.ADDED)
        {
            generateOutput(params);
        }
        
        if (modifiedOidCount > 0 && type == BeanAuditLog.Type.UPDATED)
        {
            generateOutput(params);
        }
        
        if (deletedOidCount > 0 && type == BeanAuditLog.Type.DELETED)
        {
            generateOutput(params);
        }
    }
}
