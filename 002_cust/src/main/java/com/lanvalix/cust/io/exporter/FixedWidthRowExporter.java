package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.FixedWidthFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A RowExporter for a fixed-width columns format.
 */
public class FixedWidthRowExporter extends SimpleTextRowExporter {
    /**
     * This RowExporter's format.
     */
    protected FixedWidthFormat m_format;
    
    /**
     * A writer for writing to the file.
     */
    protected OutputStreamWriter m_writer;

    /**
     * The column widths. 
     */
    protected int[] m_columnWidths;

    /**
     * Create a new FixedWidthRowExporter.
     * @param format The format of the column widths.
     * @param file The file to write.
     */
    public FixedWidthRowExporter(FixedWidthFormat format, File file) throws IOException {
        this(format, new FileOutputStream(file));
    }

    /**
     * Create a new FixedWidthRowExporter.
     * @param format The format of the column widths.
     * @param out An output stream for writing to the file.
     */
    public FixedWidthRowExporter(FixedWidthFormat format, OutputStream out) throws IOException {
        if (format == null) {
            throw new NullPointerException();
        }
        m_format = format;
        m_writer = new OutputStreamWriter(out, format.getCharset());
        m_columnWidths = m_format.getColumnWidths();
    }

    @Override
    public void close() throws IOException {
        m_writer.close();
    }

    @Override
    public String getFormatDescription() {
        return m_format.toString();
    }

    @Override
    public FixedWidthFormat getFormat() {
        return m_format;
    }

    @Override
    protected void writeCells(String... cells) throws Exception {
        int numColumns = cells.length;
        for (int i = 0; i < numColumns; i++) {
            String cell = cells[i];
            if (cell == null) {
                cell = "";
            }
            if (cell.length() > m_columnWidths[i]) {
                throw new IllegalArgumentException("the cell value \"" + cell + "\" for column " + i + " was too long (only " + m_columnWidths[i] + " chars allowed)");
            }
            m_writer.write(cell);
            // Write padding
            for (int j = cell.length(); j < m_columnWidths[i]; j++) {
                m_writer.append(' ');
            }
        }
        m_writer.append('\n');
    }

    @Override
    public String getFileExtension() {
        return "txt";
    }
}
