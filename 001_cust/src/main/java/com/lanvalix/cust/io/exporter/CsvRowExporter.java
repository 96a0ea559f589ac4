/*
 * Writes rows as delimited text through a character writer that uses the format's charset. Every
 * constructor ends in the format, stream and header constructor. That constructor rejects a null
 * format, wraps the stream, and writes the optional header line before any row. writeCells reads
 * the delimiter, the text qualifier and the qualify-all flag from the format on each call, then
 * passes the row to CsvWriter.write. Rows must be written before close, because close shuts the
 * writer and the stream beneath it.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.CsvFormat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * This exports a delimited data set into a CSV format.
 */
public class CsvRowExporter extends SimpleTextRowExporter {
    public static class MissingTextQualifierException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public MissingTextQualifierException(final String msg) {
            super(msg);
        }

    }

    /**
     * Set once in the constructor and never null; writeCells and getFormatDescription read it
     * through getFormat or directly.
     */
    protected CsvFormat m_format;

    /**
     * Wraps the caller's stream; writeCells appends to it and close closes it, which also flushes
     * any buffered text.
     */
    protected OutputStreamWriter m_writer;

    public CsvRowExporter(final File file) throws IOException {
        this(CsvFormat.DEFAULT, file);
    }

    public CsvRowExporter(final CsvFormat format, final File file) throws IOException {
        // The stream is opened by RowExporter.createFileOutputStream, so how the file is created
        // or replaced is decided there.
        this(format, RowExporter.createFileOutputStream(file));
    }

    public CsvRowExporter(final OutputStream out) throws IOException {
        this(CsvFormat.DEFAULT, out);
    }

    /**
     * The Constructor.
     *
     * @param format CsvFormat
     * @param out OutputStream
     * @throws IOException
     */
    public CsvRowExporter(final CsvFormat format, final OutputStream out) throws IOException {
        this(format, out, null);
    }

    /**
     * The Constructor.
     *
     * @param format CsvFormat
     * @param out OutputStream
     * @param header optional header text written before the rows
     * @throws IOException
     */
    public CsvRowExporter(final CsvFormat format, final OutputStream out, final CharSequence header) throws IOException {
        super();
        // Fails with a NullPointerException before any writer is created, so a null format never
        // leaves a half-built exporter holding the stream.
        if (format == null) {
            throw new NullPointerException();
        }
        m_format = format;
        m_writer = new OutputStreamWriter(out, format.getCharset());
        if (header != null) {
            String headerText = header.toString();
            // Ensures the first row starts on its own line: a header "id,name" is written as
            // "id,name\n", while "id,name\n" is written unchanged.
            if (!headerText.endsWith("\n")) {
                headerText = headerText + "\n";
            }
            m_writer.write(headerText);
        }
    }

    /**
     * @see com.lanvalix.cust.io.exporter.SimpleTextRowExporter#getFormat()
     */
    @Override
    public CsvFormat getFormat() {
        return m_format;
    }

    /**
     * @see com.lanvalix.cust.io.exporter.SimpleTextRowExporter#writeCells(java.lang.String[])
     */
    @Override
    public void writeCells(final String... row) throws Exception {
        char delimiter = getFormat().getDelimiter();
        Character textQualifier = getFormat().getTextQualifier();
        // The format is consulted on every row, so the delimiter and qualifier come from whatever
        // m_format holds at the time of the call.
        CsvWriter.write(m_writer, delimiter, textQualifier, getFormat().isApplyTextQualifierToAllCells(), true, row);
    }

    @Override
    public void close() throws IOException {
        // Closing the OutputStreamWriter flushes pending characters and closes the wrapped stream
        // too.
        m_writer.close();
    }

    @Override
    public String getFormatDescription() {
        return m_format.toString();
    }

    /**
     * @see com.lanvalix.cust.io.exporter.RowExporter#getFileExtension()
     */
    @Override
    public String getFileExtension() {
        return "csv";
    }
}
