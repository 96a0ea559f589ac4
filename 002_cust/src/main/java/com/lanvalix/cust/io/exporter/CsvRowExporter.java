package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.CsvFormat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A RowExporter for a CSV format.
 */
public class CsvRowExporter extends SimpleTextRowExporter {
    public static class MissingTextQualifierException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public MissingTextQualifierException(String message) {
            super(message);
        }
    }

    /**
     * This RowExporter's format.
     */
    protected CsvFormat m_format;
    
    /**
     * A writer for writing to the file.
     */
    protected OutputStreamWriter m_writer;

    /**
     * Create a new CsvRowExporter.
     * @param file The file to write.
     */
    public CsvRowExporter(File file) throws IOException {
        this(CsvFormat.DEFAULT, file);
    }

    /**
     * Create a new CsvRowExporter.
     * @param format The format of the CSV file.
     * @param file The file to write.
     */
    public CsvRowExporter(CsvFormat format, File file) throws IOException {
        this(format, RowExporter.createFileOutputStream(file));
    }

    /**
     * Create a new CsvRowExporter.
     * @param out An output stream for writing to the file.
     */
    public CsvRowExporter(OutputStream out) throws IOException {
        this(CsvFormat.DEFAULT, out);
    }

    /**
     * Create a new CsvRowExporter.
     * @param format The format of the CSV file.
     * @param out An output stream for writing to the file.
     */
    public CsvRowExporter(CsvFormat format, OutputStream out) throws IOException {
        this(format, out, null);
    }
    
    /**
     * Create a new CsvRowExporter.
     * @param format The format of the CSV file.
     * @param out An output stream for writing to the file.
     * @param headerContent An optional header of metadata (or any text at all)
     * to place at the top of the CSV file.
     */
    public CsvRowExporter(CsvFormat format, OutputStream out, CharSequence headerContent) throws IOException {
        if (format == null) {
            throw new NullPointerException();
        }
        m_format = format;
        m_writer = new OutputStreamWriter(out, format.getCharset());
        if (headerContent != null) {
            String s = headerContent.toString();
            if (!s.endsWith("\n")) {
                s += "\n";
            }
            m_writer.write(s);
        }
    }

    @Override
    public CsvFormat getFormat() {
        return m_format;
    }

    @Override
    public void writeCells(String... cells) throws Exception {
        char delimiter = getFormat().getDelimiter();
        Character textQualifier = getFormat().getTextQualifier();
        CsvWriter.write(m_writer, delimiter, textQualifier, getFormat().isApplyTextQualifierToAllCells(), true, cells);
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
    public String getFileExtension() {
        return "csv";
    }
}
