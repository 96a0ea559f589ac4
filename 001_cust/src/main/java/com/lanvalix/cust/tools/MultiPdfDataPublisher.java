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
 * A Data Publisher to be used when multiple PDFs are being generated in the same report.  The implementation of this
 * DataPublisher will organize input rows and delegate to an inner DataPublisher for the creation of each PDF, based on
 * the given configuration of the publisher.
 *
 */
public class MultiPdfDataPublisher implements DataPublisher {
    private Configuration m_configuration;
    private PdfConcatenator m_concatenator;

    public static class Configuration implements DataPublisherConfiguration<MultiPdfDataPublisher> {
        private static final long serialVersionUID = 1L;

        private String m_breakAttribute;
        private DataPublisherConfiguration m_innerPdfConfiguration;
        private File m_tempDirectory;

        /**
         * Constructs a Configuration for use with the Multi-PDF Data Publisher.
         *
         * @param breakAttribute           - the name of the column in the report that controls the grouping of rows.
         *                                 If this value is the same for consecutive rows, then they will
         *                                 be published together in the same PDF.  If the value is null,
         *                                 then no breaking will occur.
         * @param innerPdfConfiguration    - an inner PDF configuration to be used to group rows
         * @param tempDirectory                   - the directory in which to store temporary PDF files
         */
        public Configuration(
                String breakAttribute,
                DataPublisherConfiguration innerPdfConfiguration,
                File tempDirectory) {
            if (innerPdfConfiguration == null) {
                throw new NullPointerException();
            }

            m_breakAttribute = breakAttribute;
            m_innerPdfConfiguration = innerPdfConfiguration;
            m_tempDirectory = tempDirectory;
        }


        /**
         * Returns the column name for breaking between files being combined or null if none.
         *
         * @return
         */
        public String getBreakAttribute() {
            return m_breakAttribute;
        }

        /**
         * Gets the inner configuration for PDFs that are to be generated internally.
         *
         * @return
         */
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

        private transient PublicByteArrayOutputStream byteOut;

        /**
         * Write the given set of rows as produced from the inner PDF configuration and concatenate those PDFs into the
         * given Pdf concatenator.  All streaming and data passing is handled here.
         *
         * @param concatenator
         * @param rows
         * @throws Exception
         */
        protected void writePdf(PdfConcatenator concatenator, List<Map<String, Object>> rows) throws Exception {
            Map<String, Object>[] rowArray = rows.toArray(new Map[rows.size()]);

            synchronized (this) {
                if (byteOut == null) {
                    byteOut = new PublicByteArrayOutputStream();
                }
            }

            synchronized (byteOut) {
                byteOut.reset();
                try (DataPublisher pdf = getInnerPdfConfiguration().create(byteOut)) {
                    pdf.publish(rowArray);
                }

                concatenator.add(new ByteArrayInputStream(byteOut.getByteArray(), 0, byteOut.size()));
                byteOut.reset();
            }
        }

        /**
         * Returns the File object to user as a temporary directory or null if none.
         *
         * @return
         */
        public File getTempDirectory() {
            return m_tempDirectory;
        }
    }

    private Object currentBreakValue = null;
    private List<Map<String, Object>> currentUncommittedCluster = new LinkedList<Map<String, Object>>();

    /**
     * Constructs a new Multi-PDF data publisher instance.
     *
     * @param configuration - a configuration to be used for this data publisher
     * @param out           - the output stream to publish to
     */
    public MultiPdfDataPublisher(Configuration configuration, OutputStream out) throws DocumentException {
        if (configuration == null) {
            throw new NullPointerException();
        }
        if (out == null) {
            throw new NullPointerException();
        }

        m_configuration = configuration;
        m_concatenator = new PdfConcatenator(out, configuration.getTempDirectory());
    }

    /**
     * Gets the configuration passed to the constructor.
     */
    @Override
    public Configuration getConfiguration() {
        return m_configuration;
    }

    /**
     * Closes a data publisher, readying its internal state to be thrown away.
     */
    @Override
    public synchronized void close() throws Exception {
        if (m_concatenator != null) {

            // Flush last cluster if it has unpublished items.
            if (currentUncommittedCluster.size() > 0) {
                getConfiguration().writePdf(m_concatenator, currentUncommittedCluster);
                currentUncommittedCluster.clear();
            }

            m_concatenator.close();
            m_concatenator = null;
        }
    }

    /**
     * Finalized for DataPublisher - will call close automatically.
     */
    @Override
    protected void finalize() throws Exception {
        close();
    }


    /**
     * Publishes the given rows.
     */
    @Override
    public void publish(Map<String, Object>... data) throws Exception {
        String breakAttribute = getConfiguration().getBreakAttribute();
        for (Map<String, Object> row : data) {
            synchronized (this) {
                if (breakAttribute == null) {
                    getConfiguration().writePdf(m_concatenator, Collections.singletonList(row));
                } else {
                    Object breakValue = row.get(breakAttribute);
                    if (!Objects.equals(breakValue, currentBreakValue)) {
                        if (currentUncommittedCluster.size() > 0) {
                            getConfiguration().writePdf(m_concatenator, currentUncommittedCluster);
                            currentUncommittedCluster.clear();
                        }
                    }

                    currentBreakValue = breakValue;
                    currentUncommittedCluster.add(row);
                }
            }
        }
    }

}
