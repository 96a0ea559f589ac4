/*
 * Renders published rows to a PDF with an inner publisher configuration, then copies only the
 * pages chosen by a Configuration subclass into one output document. Each publish call renders
 * into a fresh in-memory buffer, reads it back with a PdfReader and appends the chosen pages to
 * the shared PdfCopy, so successive calls add pages in call order. The document is opened in the
 * constructor and finished by close, which also closes the output stream.
 */
package com.lanvalix.cust.tools;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Wrapper data publisher that allows cherry-picking pages from the input PDF.
 */
public class PdfSelectPageDataPublisher implements DataPublisher {
    public static abstract class Configuration implements DataPublisherConfiguration<PdfSelectPageDataPublisher> {
        private static final long serialVersionUID = 1L;

        private DataPublisherConfiguration m_innerPdfConfiguration;

        public Configuration(DataPublisherConfiguration innerPdfConfiguration) {
            super();
            if (innerPdfConfiguration == null) {
                throw new NullPointerException();
            }
            m_innerPdfConfiguration = innerPdfConfiguration;
        }

        public DataPublisherConfiguration getInnerPdfConfiguration() {
            return m_innerPdfConfiguration;
        }

        /**
         * Get the page indices
         *
         * @param numberOfPages number of pages in the PDF
         *
         * @return indexes of pages desired
         */
        protected abstract int[] getPageIndices(int numberOfPages, PdfReader reader, Map<String, Object>... data);

        /**
         * Write the PDF into the result
         *
         * @param copy
         * @param pdfFile
         * @param data
         */
        protected void publish(PdfCopy copy, byte[] pdfFile, Map<String, Object>... data)
                throws Exception {
            // The subclass picks the indices and may look at the reader and the rows; iText
            // numbers pages from 1, and an empty array adds no pages.
            ByteArrayInputStream in = new ByteArrayInputStream(pdfFile);
            PdfReader reader = new PdfReader(in);
            try {
                for (int pageIndex : getPageIndices(reader.getNumberOfPages(), reader, data)) {
                    synchronized (this) {
                        copy.addPage(copy.getImportedPage(reader, pageIndex));
                    }
                }
            } finally {
                // The finally releases the reader even if a page copy fails, and freeReader tells
                // the copy it will receive no more pages from this reader.
                reader.close();
                copy.freeReader(reader);
            }
        }

        @Override
        public PdfSelectPageDataPublisher create(OutputStream out) throws Exception {
            return new PdfSelectPageDataPublisher(this, out);
        }

        @Override
        public String getFileExtension() {
            return "pdf";
        }
    }

    private Configuration m_configuration;
    private OutputStream m_out;

    private Document m_document = null;
    private PdfCopy m_copy = null;

    /**
     * Constructor
     *
     * @throws DocumentException
     */
    public PdfSelectPageDataPublisher(Configuration configuration, OutputStream out) throws DocumentException {
        super();
        if (configuration == null) {
            throw new NullPointerException();
        }
        if (out == null) {
            throw new NullPointerException();
        }
        m_configuration = configuration;
        m_out = out;
        m_document = new Document();
        m_copy = new PdfCopy(m_document, out);
        // close shuts the stream itself after the document, so PdfCopy is told not to close it.
        m_copy.setCloseStream(false);

        // The document must be open before PdfCopy accepts pages.
        m_document.open();
    }

    @Override
    public Configuration getConfiguration() {
        return m_configuration;
    }

    @Override
    public synchronized void close() throws IOException {
        // m_out is cleared at the end, so later calls, including the one from finalize, do
        // nothing.
        if (m_out != null) {
            // The proper close sequence is important.
            // close PdfCopy first, then Document
            // the stream needs to be closed last
            try {
                m_copy.close();
            } finally {
                m_document.close();
            }

            m_out.close();
            m_out = null;
        }
    }

    @Override
    protected void finalize() throws Exception {
        close();
    }

    @Override
    public void publish(Map<String, Object>... data) throws Exception {
        // Each call uses its own buffer, so only the copy into m_copy needs the lock.
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
            // The inner publisher is closed before its output is read.
            try (DataPublisher p = getConfiguration().getInnerPdfConfiguration().create(byteOut)) {
                p.publish(data);
            }

            synchronized (this) {
                // The rows are passed along so the subclass can choose pages based on them.
                getConfiguration().publish(m_copy, byteOut.toByteArray(), data);
            }
        }
    }
}
