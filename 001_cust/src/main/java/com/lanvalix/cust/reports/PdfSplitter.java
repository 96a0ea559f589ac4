package com.lanvalix.cust.reports;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Extracts a PDF and splits it into multiple pages. Each individual page is saved to a File in the
 * given working directory, with file name formatted like so: "page_X.pdf",
 * where X is the page number, left-padded with zeroes. Individual pages are stored in a sorted Map,
 * by their page numbers (starting at 1).
 *
 * <p>
 * Note: a static utility method exists for extracting a single page rather than all of them. See
 * {@link #extractPage(File, File, int)}.
 * </p>
 *
 * <p>
 * Subclasses may implement the abstract method,
 * {@link #processPages(SortedMap, SortedMap)}
 * </p>
 */
public abstract class PdfSplitter implements AutoCloseable {
    /*
     * Instance state fields
     */
    protected File workspaceDir;

    protected Class<?> extractTextClass;

    /*
     * Static Utility Methods
     */
    /**
     * Extract the specified page (by number; 1-based indexing) from {@code basePdfFile} and
     * export it to {@code newPdfFile}.
     *
     * @param basePdfFile
     * @param newPdfFile
     * @param pageNumber 1-based index (first page is 1)
     * @throws IOException
     * @throws DocumentException
     */
    public static void extractPage(File basePdfFile, File newPdfFile, int pageNumber) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(basePdfFile.getAbsolutePath());
        try {
            Document document = new Document(reader.getPageSizeWithRotation(pageNumber));

            try (FileOutputStream fileOut = new FileOutputStream(newPdfFile)) {
                PdfWriter writer = PdfWriter.getInstance(document, fileOut);

                document.open();

                PdfContentByte cb = writer.getDirectContent();

                PdfImportedPage page = writer.getImportedPage(reader, pageNumber);

                // be careful on landscape pages
                int rotation = reader.getPageRotation(pageNumber);
                if ((rotation == 90) || (rotation == 270)) {
                    cb.addTemplate(page, 0, -1f, 1f, 0, 0, reader.getPageSizeWithRotation(pageNumber).getHeight());
                } else {
                    cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
                }

                document.close();
            }
        } finally {
            reader.close();
        }
    }

    /*
     * Constructors
     */

    /**
     * Splits a PDF document and writes individual pages as defined by the main description of this
     * class. The {@link #processPages(SortedMap, SortedMap)} method is invoked immediately after
     * splitting the file.
     *
     * <p>
     * Note: this constructor blocks while loading the PDF, splitting it into individual pages, and
     * calling {@link #processPages(SortedMap, SortedMap)}.
     * </p>
     *
     * @param tempDir
     * @param pdfIn
     * @param extractTextClass
     * @throws IOException
     * @throws DocumentException
     */
    public PdfSplitter(File tempDir, InputStream pdfIn, Class<?> extractTextClass) throws Exception {
        if (tempDir.exists()) {
            throw new IOException("the working directory should not already exist: " + tempDir.getAbsolutePath());
        }

        if (!tempDir.mkdirs()) {
            throw new IOException("mkdirs failed for " + tempDir.getAbsolutePath());
        }

        if (extractTextClass == null) {
            throw new NullPointerException();
        }

        this.extractTextClass = extractTextClass;
        this.workspaceDir = tempDir;

        File basePdfFile = new File(tempDir, "base.pdf");

        try (
                FileOutputStream out = new FileOutputStream(basePdfFile);) {
            write(pdfIn, out);
        }

        SortedMap<Integer, File> pageNumberToFile = split(basePdfFile);
        SortedMap<Integer, String> pageNumberToText = extractText(pageNumberToFile);

        processPages(pageNumberToText, pageNumberToFile);
    }

    /*
     * Abstract Methods
     */
    /**
     * This method is invoked immediately after this object is constructed, and after splitting the
     * PDF file.
     *
     * @param pageNumberToText
     * @param pageNumberToFile
     * @throws Exception
     */
    protected abstract void processPages(SortedMap<Integer, String> pageNumberToText, SortedMap<Integer, File> pageNumberToFile) throws Exception;

    /*
     * Utility Methods
     */
    protected void write(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[4096];

        for (int t = in.read(chunk); t != -1; t = in.read(chunk)) {
            out.write(chunk, 0, t);
        }
    }

    protected SortedMap<Integer, File> split(File basePdfFile) throws IOException, DocumentException {
        SortedMap<Integer, File> individualPages = new TreeMap<Integer, File>();

        PdfReader reader = new PdfReader(basePdfFile.getAbsolutePath());

        try {
            int n = reader.getNumberOfPages();

            int digits = Integer.toString(n + 1).length();

            for (int i = 0; i < n;) {
                String filename;

                {
                    int pagenumber = ++i;

                    filename = String.valueOf(pagenumber);
                    while (filename.length() < digits) {
                        filename = "0" + filename;
                    }

                    filename = "page_" + filename + ".pdf";

                    Document document = new Document(reader.getPageSizeWithRotation(pagenumber));

                    File newFile = new File(this.workspaceDir, filename);

                    individualPages.put(pagenumber, newFile);

                    try (FileOutputStream fileOut = new FileOutputStream(newFile)) {
                        PdfWriter writer = PdfWriter.getInstance(document, fileOut);

                        document.open();

                        PdfContentByte cb = writer.getDirectContent();

                        PdfImportedPage page = writer.getImportedPage(reader, pagenumber);

                        // be careful on landscape pages
                        int rotation = reader.getPageRotation(pagenumber);
                        if ((rotation == 90) || (rotation == 270)) {
                            cb.addTemplate(page, 0, -1f, 1f, 0, 0, reader.getPageSizeWithRotation(pagenumber).getHeight());
                        } else {
                            cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
                        }

                        document.close();
                    }
                }
            }
        } finally {
            reader.close();
        }

        return individualPages;
    }

    protected SortedMap<Integer, String> extractText(SortedMap<Integer, File> individualPages) throws FileNotFoundException, IOException, ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        SortedMap<Integer, String> individualPageText = new TreeMap<Integer, String>();

        Method mainMethod = this.extractTextClass.getMethod("main", String[].class);

        for (Integer pageNumber : individualPages.keySet()) {
            File file = individualPages.get(pageNumber);

            mainMethod.invoke(null, new Object[] {new String[] {file.getAbsolutePath()}});

            String txtName = file.getName();

            {
                int i = txtName.lastIndexOf('.');

                if (i != -1) {
                    txtName = txtName.substring(0, i) + ".txt";
                }
            }

            File txtFile = new File(file.getParentFile(), txtName);

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream((int) txtFile.length())) {
                try (FileInputStream fileIn = new FileInputStream(txtFile);) {
                    write(fileIn, byteOut);
                }

                individualPageText.put(pageNumber, new String(byteOut.toByteArray(), Charset.forName("UTF-8")));
            }
        }

        return individualPageText;
    }

    /* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws Exception {
        delete(this.workspaceDir);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Exception {
        this.close();
    }

    protected void delete(File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();

            for (File child : children) {
                delete(child);
            }
        }

        if (!file.delete()) {
            throw new IOException("File.delete() failed for " + file.getAbsolutePath());
        }
    }
}
