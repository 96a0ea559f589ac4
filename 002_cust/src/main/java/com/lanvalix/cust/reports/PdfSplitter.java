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
 * Splits a PDF into one PDF file per page and extracts the text of each page, then hands both
 * to processPages.
 */
public abstract class PdfSplitter implements AutoCloseable {

    /**
     * Directory holding the base PDF, the per-page PDF files and their text files. Deleted on close.
     */
    protected File workspaceDir;

    /**
     * Class whose static main(String[]) writes a ".txt" file next to each given PDF file.
     * <p>
     * It is called through reflection.
     */
    protected Class< ? > extractTextClass;

    /**
     * Reads the pdf at basePdfFile and writes the single page at pageNumber into newPdfFile.
     * Pages rotated by 90 or 270 degrees are drawn with a rotating transform.
     *
     * @param basePdfFile
     * @param newPdfFile
     * @param pageNumber in the range 1 to number of pages in the basePdfFile
     * @throws IOException
     * @throws DocumentException
     */
    public static void extractPage(File basePdfFile, File newPdfFile, int pageNumber) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(basePdfFile.getAbsolutePath());
        try {
            Document document = new Document(reader.getPageSizeWithRotation(pageNumber));
            try (FileOutputStream fileOut = new FileOutputStream(newPdfFile);) {
                PdfWriter writer = PdfWriter.getInstance(document, fileOut);

                document.open();
                PdfContentByte cb = writer.getDirectContent();
                PdfImportedPage page = writer.getImportedPage(reader, pageNumber);
                int rotation = reader.getPageRotation(pageNumber);

                if ((rotation == 90) || (rotation == 270)) {
                    cb.addTemplate(page, 0, -1, 1, 0, 0, reader.getPageSizeWithRotation(pageNumber).getHeight());
                } else {
                    cb.addTemplate(page, 1f, 0, 0, 1, 0, 0);
                }

                document.close();
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Construct a PdfSplitter instance, performing these steps:
     * <ol>
     * <li>
     * write pdfIn to a new file in the directory 'workspaceDir'
     * <li>
     * split the new file into individual files for each page of the original input
     * <li>
     * extract the text of each of the individual files using extractTextClass
     * <li>
     * pass the results to processPages
     * </ol>
     *
     * @param tempDir the working directory to create; it must not exist yet. It is removed on close.
     * @param pdfIn the InputStream to read from.
     * @param extractTextClass class with a static main(String[]) writing a ".txt" file next to
     * each given PDF file.
     * @throws Exception if anything important goes wrong.
     */
    public PdfSplitter(File tempDir, InputStream pdfIn, Class< ? > extractTextClass) throws Exception {

        if (tempDir.exists()) {
            throw new IOException("the working directory should not already exist: " + tempDir.getAbsolutePath());
        } else {
            if (!tempDir.mkdirs()) {
                throw new IOException("mkdirs failed for " + tempDir.getAbsolutePath());
            }
        }

        if (extractTextClass == null) {
            throw new NullPointerException();
        }
        this.extractTextClass = extractTextClass;

        this.workspaceDir = tempDir;

        File basePdfFile = new File(tempDir, "base.pdf");

        try (FileOutputStream out = new FileOutputStream(basePdfFile);) {
            write(pdfIn, out);
        }

        SortedMap<Integer, File> pageNumberToFile = split(basePdfFile);

        SortedMap<Integer, String> pageNumberToText = extractText(pageNumberToFile);

        processPages(pageNumberToText, pageNumberToFile);
    }

    /**
     * Handles the split pages. The files live in the workspace directory, which is deleted
     * on close.
     *
     * @param pageNumberToText
     * @param pageNumberToFile
     */
    protected abstract void processPages(SortedMap<Integer, String> pageNumberToText, SortedMap<Integer, File> pageNumberToFile) throws Exception;

    protected void write(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int t = in.read(buf);
        while (t != -1) {
            out.write(buf, 0, t);
            t = in.read(buf);
        }
    }

    /**
     * For a given basePdfFile, write a single page PDF for each of its pages in sequence.
     *
     * @param basePdfFile
     * @return the new files indexed by page number.
     * @throws DocumentException
     * @throws IOException
     */
    protected SortedMap<Integer, File> split(File basePdfFile) throws IOException, DocumentException {
        SortedMap<Integer, File> individualPages = new TreeMap<Integer, File>();

        PdfReader reader = new PdfReader(basePdfFile.getAbsolutePath());
        try {
            int n = reader.getNumberOfPages();

            // The files are named 'page_<number>.pdf', with the number zero-padded
            // to the digit count of n + 1, so they sort by page number.
            int digits = Integer.toString(n + 1).length();

            for (int i = 0; i < n;) {
                int pagenumber = i + 1;

                String filename = String.valueOf(pagenumber);

                while (filename.length() < digits) {
                    filename = "0" + filename;
                }
                filename = "page_" + filename + ".pdf";
                Document document = new Document(reader.getPageSizeWithRotation(pagenumber));
                File newFile = new File(workspaceDir, filename);
                individualPages.put(pagenumber, newFile);
                try (FileOutputStream fileOut = new FileOutputStream(newFile);) {
                    PdfWriter writer = PdfWriter.getInstance(document, fileOut);

                    document.open();
                    PdfContentByte cb = writer.getDirectContent();
                    PdfImportedPage page = writer.getImportedPage(reader, pagenumber);
                    int rotation = reader.getPageRotation(pagenumber);
                    if ((rotation == 90) || (rotation == 270)) {
                        cb.addTemplate(page, 0, -1, 1, 0, 0, reader.getPageSizeWithRotation(pagenumber).getHeight());
                    } else {
                        cb.addTemplate(page, 1f, 0, 0, 1, 0, 0);
                    }
                    document.close();
                }

                i++;
            }
        } finally {
            reader.close();
        }
        return individualPages;
    }

    /**
     * Runs the main method of extractTextClass on each page file and reads the ".txt" file it
     * writes next to the PDF file, as UTF-8.
     *
     * @param individualPages the output of split.
     * @return a SortedMap&lt;Integer, String&gt; in page number order of the text found within them.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    protected SortedMap<Integer, String> extractText(SortedMap<Integer, File> individualPages)
            throws FileNotFoundException, IOException, ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        SortedMap<Integer, String> individualPageText = new TreeMap<Integer, String>();

        Method mainMethod = extractTextClass.getMethod("main", new Class[] {String[].class});

        for (Integer pageNumber: individualPages.keySet()) {
            File file = individualPages.get(pageNumber);

            mainMethod.invoke(null, new Object[] {new String[] {file.getAbsolutePath()}});

            String txtName = file.getName();

            int i2 = txtName.lastIndexOf('.');
            if (i2 != -1) {
                txtName = txtName.substring(0, i2) + ".txt";
            }
            File txtFile = new File(file.getParentFile(), txtName);

            final int outputSize = (int)txtFile.length();

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(outputSize);) {
                try (FileInputStream fileIn = new FileInputStream(txtFile);) {
                    write(fileIn, byteOut);
                }
                individualPageText.put(pageNumber, new String(byteOut.toByteArray(), Charset.forName("UTF-8")));
            }
        }

        return individualPageText;
    }

    @Override
    public void close() throws Exception {
        delete(workspaceDir);
    }

    @Override
    protected void finalize() throws Exception {
        this.close();
    }

    protected void delete(File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child: file.listFiles()) {
                this.delete(child);
            }
        }

        if (!file.delete()) {
            throw new IOException("File.delete() failed for " + file.getAbsolutePath());
        }
    }
}
