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
 * Use to display the Audit Log row details in text format.
 */
public class BeanAuditTextOutput extends BeanAuditLogOutputGenerator {

    /** Writer for placing resulting stream. */
    protected static final Key<Writer> KEY_WRITER = new Key("writer", Writer.class);

    /**
     * If the log has detail available, creates a new BeanAuditTextOutput for the given log and
     * type.
     * Returns null if there are no records of the given type.
     *
     * @param log BeanAuditLog
     * @param type Type
     * @return Bean audit text output
     */
    public static BeanAuditTextOutput create(BeanAuditLog log, BeanAuditLog.Type type) {
        if (!log.isDetailSummaryAvailable()) {
            return null;
        }
        BeanAuditTextOutput c = new BeanAuditTextOutput(log, type);

        if (c.newOidCount == 0 && type == BeanAuditLog.Type.ADDED) {
            return null;
        }
        if (c.modifiedOidCount == 0 && type == BeanAuditLog.Type.UPDATED) {
            return null;
        }
        if (c.deletedOidCount == 0 && type == BeanAuditLog.Type.DELETED) {
            return null;
        }

        return c;
    }

    /**
     * Constructs a new BeanAuditTextOutput for the given log and record type.
     *
     * @param log BeanAuditLog
     * @param type BeanAuditLog.Type
     */
    public BeanAuditTextOutput(BeanAuditLog log, BeanAuditLog.Type type) {
        super(log, type);
    }

    /**
     * Closes the output.
     * This is a no-op, since the text table formatting has no dependent markup.
     * @param params Map
     */
    @Override
    public void close(Map params) {
        // do nothing
    }

    /**
     * Creates a table writer that collects the header and rows and writes them
     * as a text table when closed.
     *
     * @param params Map
     * @return Table writer
     * @throws IOException
     */
    @Override
    protected TableWriter createTableWriter(Map params) throws IOException {
        return new TableWriter() {
            List<Cell<?>> header = null;
            List<List<Cell<?>>> allCells = new ArrayList();

            /**
             * Sets the caption.
             *
             * @param caption String
             * @throws IOException
             */
            @Override
            public void setCaption(String caption) throws IOException {
                Writer writer = KEY_WRITER.get(params);
                writer.write(caption + "\n\n");
            }

            /**
             * The first call supplies the headers.
             * Later calls supply the data rows.
             *
             * @param cells List<Cell>
             * @throws IOException
             */
            @Override
            public void append(List<Cell> cells) throws IOException {
                if (header == null) {
                    header = new ArrayList(cells);
                } else {
                    allCells.add(new ArrayList(cells));
                }
            }

            /**
             * Writes the collected rows as a text table.
             *
             * @throws IOException
             */
            @Override
            public void close() throws IOException {
                String[] columnHeaders = new String[header.size()];
                for (int i = 0; i < columnHeaders.length; i++) {
                    columnHeaders[i] = header.get(i).toString();
                }

                TableDataIteratorFactory factory = new TableDataIteratorFactory() {

                    @Override
                    public Iterator<List<Cell<?>>> getIterator() {
                        return allCells.iterator();
                    }
                };

                Writer writer = KEY_WRITER.get(params);
                StringTable t = new StringTable(factory, columnHeaders);

                try {
                    t.write(writer);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            write(writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    /**
     * Write.
     *
     * @param writer Writer
     * @throws IOException
     */
    public void write(Writer writer) throws IOException {
        Map params = new HashMap();
        KEY_WRITER.put(params, writer);

        // generate added table output
        if (newOidCount > 0 && type == BeanAuditLog.Type.ADDED) {
            generateOutput(params);
        }

        if (modifiedOidCount > 0 && type == BeanAuditLog.Type.UPDATED) {
            generateOutput(params);
        }

        if (deletedOidCount > 0 && type == BeanAuditLog.Type.DELETED) {
            generateOutput(params);
        }
    }

    /**
     * Show header.
     *
     * @param params Map
     * @throws IOException
     */
    @Override
    protected void writeHeader(Map params) throws IOException {
        Writer writer = KEY_WRITER.get(params);

        ImportResults.Header header = type.getHeader(log);

        if (header != null) {
            if (header.getTitle() != null) {
                writer.write(header.getTitle() + "\n\n");
            }
        }

        if (header != null) {
            if (header.getDescription() != null) {
                writer.write(header.getDescription() + "\n\n");
            }
        }

    }

    /**
     * Write row-table warning note.
     *
     * @param params Map
     * @param oidCount int
     * @param recordCount int
     * @throws IOException
     */
    @Override
    protected void writeWarning(Map params, int oidCount, int recordCount) throws IOException {
        Writer writer = KEY_WRITER.get(params);

        NumberFormat format = NumberFormat.getInstance();
        int extra = oidCount - recordCount;
        String msg = " I only recorded up to " + format.format(recordCount) + " " + type.adjective
                        + " records before I reached this log's capacity,";

        if (extra == 1) {
            msg += " so there is " + format.format(extra) + " " + type.adjective + " record I did NOT include in this table.";
        } else {
            msg += " so there are " + format.format(extra) + " " + type.adjective + " records I did NOT include in this table.";
        }

        writer.write(msg + "\n\n");
    }
}
