/*
 * Splits published rows into groups, renders each group as a separate PDF through an inner
 * publisher configuration, and joins those PDFs into one output with a PdfConcatenator. Without a
 * break attribute every row is its own group; with one, consecutive rows sharing a value are
 * buffered and flushed when the value changes. close flushes the last buffered group before
 * closing the concatenator, so it must be called for that group to appear.
 */
package com.lanvalix.cust.tools;

import com.lanvalix.cust.io.PublicByteArrayOutputStream;
import com.lanvalix.cust.reports.PdfConcatenator;
import com.lowagie.text.DocumentException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A data publisher that takes in other PDF data publisher configurations and
 * applies them to a concatenation of the writer data set classes.
 */
public class MultiPdfDataPublisher implements DataPublisher {
    public static class Configuration implements DataPublisherConfiguration<MultiPdfDataPublisher> {
        private static final long serialVersionUID = 1L;

        private String m_breakAttribute;
        private DataPublisherConfiguration m_innerPdfConfiguration;
        private File m_tempDirectory;

        /**
         * Scratch buffer reused by every writePdf call on this configuration; being transient it
         * is not serialized and is recreated lazily on first use.
         */
        private transient PublicByteArrayOutputStream byteOut;

        public Configuration(String breakAttribute,
                DataPublisherConfiguration innerPdfConfiguration, File tempDirectory) {
            super();
            if (innerPdfConfiguration == null) {
                throw new NullPointerException();
            }
            m_breakAttribute = breakAttribute;
            m_innerPdfConfiguration = innerPdfConfiguration;
            m_tempDirectory = tempDirectory;
        }

        public String getBreakAttribute() {
            return m_breakAttribute;
        }

        public DataPublisherConfiguration getInnerPdfConfiguration() {
            return m_innerPdfConfiguration;
        }

        @Override
        public MultiPdfDataPublisher create(OutputStream out) throws Exception {
            return new MultiPdfDataPublisher(this, out);
        }

        @Override
        public String getFileExtension() {
            return "pdf";
        }

        /**
         * Renders one group as a complete PDF in memory and appends it to the concatenator. The
         * rows are copied to an array first, so callers may clear their list afterwards.
         */
        protected void writePdf(PdfConcatenator concatenator, List<Map<String, Object>> data) throws Exception {
            @SuppressWarnings("unchecked")
            Map<String, Object>[] rows = data.toArray(new Map[data.size()]);

            // Locking on the configuration makes concurrent first calls share a single buffer.
            synchronized (this) {
                if (byteOut == null) {
                    byteOut = new PublicByteArrayOutputStream();
                }
            }

            // Publishers created from the same configuration share this buffer, so the whole
            // render-and-append sequence holds its lock.
            synchronized (byteOut) {
                byteOut.reset();
                // The try-with-resources closes the inner publisher before the bytes are read, so
                // its PDF is finished.
                try (DataPublisher publisher = getInnerPdfConfiguration().create(byteOut)) {
                    publisher.publish(rows);
                }
                // The stream is bounded by size(), so only the bytes written for this group are
                // passed on.
                concatenator.add(new ByteArrayInputStream(byteOut.getByteArray(), 0, byteOut.size()));
                byteOut.reset();
            }
        }

        public File getTempDirectory() {
            return m_tempDirectory;
        }
    }

    private Configuration m_configuration;
    private PdfConcatenator m_concatenator;

    /**
     * Break value of the pending group; it starts null, and since Objects.equals treats two nulls
     * as equal, rows lacking the attribute group together.
     */
    private Object currentBreakValue = null;
    private List<Map<String, Object>> currentUncommittedCluster = new LinkedList<>();

    /**
     * Constructor
     *
     * @throws DocumentException
     */
    public MultiPdfDataPublisher(Configuration configuration, OutputStream out) throws DocumentException {
        super();

        if (configuration == null) {
            throw new NullPointerException();
        }
        if (out == null) {
            throw new NullPointerException();
        }

        m_configuration = configuration;
        m_concatenator = new PdfConcatenator(out, configuration.getTempDirectory());
    }

    @Override
    public Configuration getConfiguration() {
        return m_configuration;
    }

    @Override
    public synchronized void close() throws Exception {
        // m_concatenator is set to null after closing, so a second call, including the one from
        // finalize, does nothing.
        if (m_concatenator != null) {
            if (currentUncommittedCluster.size() > 0) {
                getConfiguration().writePdf(m_concatenator, currentUncommittedCluster);
                currentUncommittedCluster.clear();
            }
            m_concatenator.close();
            m_concatenator = null;
        }
    }

    @Override
    protected void finalize() throws Exception {
        close();
    }

    @Override
    public void publish(Map<String, Object>... data) throws Exception {
        String breakAttribute = getConfiguration().getBreakAttribute();

        for (Map<String, Object> row : data) {
            synchronized (this) {
                if (breakAttribute == null) {
                    getConfiguration().writePdf(m_concatenator, Collections.singletonList(row));
                } else {
                    // This code waits until the break value changes to write.
                    Object breakValue = row.get(breakAttribute);
                    // Groups are runs of consecutive equal values: values A, A, B, A give three
                    // sections [A, A], [B], [A]. The size check skips the flush for the very first
                    // row.
                    if (!Objects.equals(breakValue, currentBreakValue) &&
                            currentUncommittedCluster.size() > 0) {
                        getConfiguration().writePdf(m_concatenator, currentUncommittedCluster);
                        currentUncommittedCluster.clear();
                    }
                    currentBreakValue = breakValue;
                    currentUncommittedCluster.add(row);
                }
            }
        }
    }
}
