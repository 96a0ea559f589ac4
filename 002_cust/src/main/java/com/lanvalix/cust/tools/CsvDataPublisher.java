package com.lanvalix.cust.tools;

import com.lanvalix.cust.io.exporter.CsvWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A DataPublisher that outputs CSV files.
 */
public class CsvDataPublisher
        implements
        DataPublisher {

    /**
     * Configuration for creating {@link CsvDataPublisher}s.
     */
    public static class Configuration
            implements
            DataPublisherConfiguration<CsvDataPublisher> {
        private static final long serialVersionUID = 1L;

        private String m_nullCellValue;
        private String m_charsetName;
        private boolean m_includeHeaderRow;

        private transient Charset m_charset;

        /**
         * Create a Configuration object.
         *
         * @param nullCellValue The default cell value for null values in the csv file.
         * @param charsetName The name of the character set used when creating the
         *        OutputStreamWriter.
         * @param includeHeaderRow Whether a header row should be prepended to the CSV file.
         * The header row is built from the keys of the first published rows.
         */
        public Configuration(String nullCellValue, String charsetName, boolean includeHeaderRow) {
            super();

            if (charsetName == null) {
                charsetName = "UTF-8";
            }

            if (nullCellValue == null) {
                nullCellValue = "";
            }

            m_includeHeaderRow = includeHeaderRow;
            m_nullCellValue = nullCellValue;
            m_charsetName = charsetName;
            m_charset = Charset.forName(m_charsetName);
        }

        /**
         * Get the default cell value used when a null value is found.
         *
         * @return String
         */
        public String getDefaultNullCellValue() {
            return m_nullCellValue;
        }

        /**
         * Get the {@link Charset} used when creating the OutputStreamWriter in
         * {@link CsvDataPublisher}.
         *
         * @return Charset
         */
        public Charset getCharset() {
            return m_charset;
        }

        /**
         * Get the name of the character set.
         *
         * @return String
         */
        public String getCharsetName() {
            return m_charsetName;
        }

        /**
         * Given an object value, return the text value for the value to output.
         *
         * @param value Object
         * @return String
         */
        public String getText(Object value) {
            String returnValue;
            if (value == null) {
                returnValue = getDefaultNullCellValue();
            } else {
                returnValue = value.toString();
            }
            return returnValue;
        }

        /**
         * @see com.lanvalix.cust.tools.DataPublisherConfiguration#getFileExtension()
         */
        @Override
        public String getFileExtension() {
            return "csv";
        }

        /**
         * @see com.lanvalix.cust.tools.DataPublisherConfiguration#create(java.io.OutputStream)
         */
        @Override
        public CsvDataPublisher create(OutputStream out) throws UnsupportedEncodingException {
            return new CsvDataPublisher(this, out);
        }

        /**
         * Write the object state during object serialization.
         *
         * @param out ObjectOutputStream
         * @throws IOException exception
         */
        @SuppressWarnings("unused")
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(0);
            out.writeBoolean(m_includeHeaderRow);
            out.writeObject(m_nullCellValue);
            out.writeObject(m_charsetName);
        }

        /**
         * Read the object state during object serialization.
         *
         * @param in ObjectInputStream
         * @throws IOException inner input output exception
         * @throws ClassNotFoundException inner class not found exception
         */
        @SuppressWarnings("unused")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            if (version == 0) {
                m_includeHeaderRow = in.readBoolean();
                m_nullCellValue = (String) in.readObject();
                m_charsetName = (String) in.readObject();
                m_charset = Charset.forName(m_charsetName);
            } else {
                throw new IOException("Unsupported internal version: " + version);
            }
        }

        /**
         * Return whether the header row should be included.
         *
         * @return boolean
         */
        public boolean isIncludeHeaderRow() {
            return m_includeHeaderRow;
        }

    }

    private Configuration m_configuration;
    private OutputStreamWriter m_writer;
    private List<String> m_headerRow;

    private int m_rowCount;

    /**
     * Create a CsvDataPublisher with the default field delimiter, qualifier
     * and line delimiter.
     *
     * @param configuration Configuration
     * @param out OutputStream
     */
    public CsvDataPublisher(Configuration configuration, OutputStream out) {
        if (configuration == null) {
            throw new NullPointerException();
        }
        if (out == null) {
            throw new NullPointerException();
        }

        m_configuration = configuration;
        m_writer = new OutputStreamWriter(out, getConfiguration().getCharset());
    }

    /**
     * Get the configuration used in creating {@link CsvDataPublisher} configurations.
     *
     * @return Configuration
     */
    @Override
    public Configuration getConfiguration() {
        return m_configuration;
    }

    /**
     * @return The number of rows written.
     */
    public synchronized int getRowCount() {
        return m_rowCount;
    }

    /**
     * Return the Writer.
     *
     * @return Writer
     */
    protected Writer getWriter() {
        return m_writer;
    }

    /**
     * @see com.lanvalix.cust.tools.DataPublisher#close()
     */
    @Override
    public synchronized void close() throws IOException {
        if (m_writer != null) {
            m_writer.close();
            m_writer = null;
        }
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws IOException {
        close();
    }

    /**
     * @see com.lanvalix.cust.tools.DataPublisher#publish(java.util.Map[])
     */
    @SuppressWarnings("unchecked")
    @Override
    public void publish(Map<String, Object>... data) throws IOException {
        Collection<String> currentKeys = new LinkedHashSet<>();
        for (Map<String, Object> row : data) {
            currentKeys.addAll(row.keySet());
        }

        if (m_headerRow == null) {
            m_headerRow = new ArrayList<>(currentKeys);
            if (getConfiguration().isIncludeHeaderRow()) {
                CsvWriter.write(m_writer,
                        ',',
                        Character.valueOf('"'),
                        true,
                        m_headerRow);
            }
        } else {
            if (!m_headerRow.containsAll(currentKeys)) {
                throw new UnexpectedKeyException(
                        "The required headers for these rows of data don't match preexisting header. "
                                + m_headerRow + " != " + currentKeys, getRowCount() + 1, m_headerRow,
                        currentKeys);
            }
        }

        List<String> values = new ArrayList<>(m_headerRow.size());
        for (Map<String, Object> row : data) {
            values.clear();
            for (String key : m_headerRow) {
                Object value = row.get(key);
                String valueString = getConfiguration().getText(value);
                values.add(valueString);
            }
            synchronized (this) {
                CsvWriter.write(m_writer,
                        ',',
                        Character.valueOf('"'),
                        true,
                        values);
                ++m_rowCount;
            }
        }
    }

    /**
     * An exception depicting which keys were required up to the current line,
     * and the current set of headers.
     */
    public static class UnexpectedKeyException extends IOException {

        int m_lineNumber;
        Collection<String> m_declaredHeaderRow;
        Collection<String> m_requiredHeaders;

        /**
         * @param msg the message
         * @param lineNumber the line the unexpected keys were found on
         * @param declaredHeaderRow the header row already written
         * @param requiredHeaders the headers the new rows require
         */
        public UnexpectedKeyException(String msg,
                                      int lineNumber,
                                      Collection<String> declaredHeaderRow,
                                      Collection<String> requiredHeaders) {
            super(msg);
            m_lineNumber = lineNumber;
            m_declaredHeaderRow = declaredHeaderRow;
            m_requiredHeaders = requiredHeaders;
        }

        /**
         * @return the lineNumber
         */
        public int getLineNumber() {
            return m_lineNumber;
        }

        /**
         * @return the headerRow
         */
        public Collection<String> getDeclaredHeaderRow() {
            return Collections.unmodifiableCollection(m_declaredHeaderRow);
        }

        /**
         * @return the requiredHeaders
         */
        public Collection<String> getRequiredHeaders() {
            return Collections.unmodifiableCollection(m_requiredHeaders);
        }

    }

}
