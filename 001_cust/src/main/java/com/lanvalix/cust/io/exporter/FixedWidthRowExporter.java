/*
 * Writes each row as one line of space-padded columns, with widths taken from the format. The
 * constructor wraps the stream in a writer using the format's charset and copies the column widths
 * once. writeCells pads each cell to its column's width and ends the line with "\n". A row may
 * have fewer cells than there are widths, which gives a shorter line. A row with more cells than
 * widths fails with an index error once it passes the last width.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.FixedWidthFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * This class exports data to a fixed-width (space padded) format.
 */
public class FixedWidthRowExporter extends SimpleTextRowExporter {

    protected FixedWidthFormat m_format;

    protected OutputStreamWriter m_writer;

    /**
     * Indexed by column position: cell i of each row is padded to m_columnWidths[i].
     */
    protected int[] m_columnWidths;

    /**
     * The Constructor.
     *
     * @param format FixedWidthFormat
     * @param file File
     * @throws IOException
     */
    public FixedWidthRowExporter(final FixedWidthFormat format, final File file) throws IOException {
        this(format, new FileOutputStream(file));
    }

    /**
     * The Constructor.
     *
     * @param format FixedWidthFormat
     * @param out OutputStream
     * @throws IOException
     */
    public FixedWidthRowExporter(final FixedWidthFormat format, final OutputStream out) throws IOException {
        super();
        // Checked before use, so a null format fails here rather than partway through setting the
        // fields.
        if (format == null) {
            throw new NullPointerException();
        }
        m_format = format;
        m_writer = new OutputStreamWriter(out, format.getCharset());
        // Widths are read only once, so later changes to the format do not affect rows written by
        // this exporter.
        m_columnWidths = m_format.getColumnWidths();
    }

    /**
     * @see com.lanvalix.cust.io.exporter.RowExporter#close()
     */
    @Override
    public void close() throws IOException {
        m_writer.close();
    }

    @Override
    public String getFormatDescription() {
        return m_format.toString();
    }

    /**
     * @see com.lanvalix.cust.io.exporter.SimpleTextRowExporter#getFormat()
     */
    @Override
    public FixedWidthFormat getFormat() {
        return m_format;
    }

    /**
     * @see com.lanvalix.cust.io.exporter.SimpleTextRowExporter#writeCells(java.lang.String[])
     */
    @Override
    protected void writeCells(final String... row) throws Exception {
        final int size = row.length;
        for (int column = 0; column < size; column++) {
            String value = row[column];
            // A null cell is treated as empty, so its column is filled entirely with spaces.
            if (value == null) {
                value = "";
            }
            // Longer values are rejected, not cut: with width 5, "abcdef" (6 chars) throws
            // IllegalArgumentException. Cells earlier in the same row have already been written to
            // the writer by then.
            if (value.length() > m_columnWidths[column]) {
                throw new IllegalArgumentException("the cell value \"" + value + "\" for column " + column + " was too long (only " + m_columnWidths[column] + " chars allowed)");
            }
            m_writer.write(value);

            // Pad space to get the required width
            for (int padIndex = value.length(); padIndex < m_columnWidths[column]; padIndex++) {
                m_writer.append(' ');
            }
        }
        // Every row ends with a bare "\n", whatever the platform's line separator.
        m_writer.append('\n');
    }

    /**
     * @see com.lanvalix.cust.io.exporter.RowExporter#getFileExtension()
     */
    @Override
    public String getFileExtension() {
        return "txt";
    }

}
