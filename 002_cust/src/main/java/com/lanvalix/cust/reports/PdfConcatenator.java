package com.lanvalix.cust.reports;

import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.x2dev.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Concatenates PDF files page by page. It is essentially a wrapper around PdfCopy, which writes
 * each imported page to the output as it goes.
 */
public class PdfConcatenator implements AutoCloseable {

    /**
     * A convenience method to combine PDF files.
     *
     * @param out
     * @param pdfFiles
     * @throws Exception
     */
    public static void run(OutputStream out, File[] pdfFiles) throws Exception {
        run(out, pdfFiles, null);
    }

    /**
     * A convenience method to combine PDF files. If a temporary directory is given, then once
     * MEMORY_LEAK_THRESHOLD_PAGE_COUNT pages have been added, the writer's cross-reference set is
     * moved into a temporary file in that directory. That file holds 16 bytes per object number
     * and may be sparsely populated.
     *
     * @param out
     * @param pdfFiles - pages from these files are added in order onto the OutputStream out.
     * @param tempDir - the directory where we will store any temporary files, or null.
     * @throws Exception
     */
    public static void run(OutputStream out, File[] pdfFiles, File tempDir) throws Exception {
        try (PdfConcatenator concatenator = new PdfConcatenator(out, tempDir)) {
            for (File inputFile: pdfFiles) {
                concatenator.add(inputFile);
            }
        }
    }

    /**
     * Number of added pages after which the cross-reference set of the writer is replaced by a
     * file-backed set (only when a temporary directory is available).
     */
    public static int MEMORY_LEAK_THRESHOLD_PAGE_COUNT = 1000;

    /**
     * An optional temporary directory, only used and required when the file-backed set is
     * installed.
     */
    File tempDir;

    /**
     * Low level IO classes for writing to the output file.
     */
    Document document;
    PdfCopy copy;

    /**
     * How many pages have been added. Used to decide when to install the file-backed set.
     */
    int pageCount = 0;

    /**
     * Added by {@code installMemorySafeSet}, executed in {@code close}.
     */
    List<Runnable> closeHooks = new ArrayList<Runnable>();

    /**
     * Set up object for reading, concatenating, and writing PDFs.
     *
     * @param pdfFile
     * @throws DocumentException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public PdfConcatenator(File pdfFile, File tempDir) throws DocumentException, FileNotFoundException, IOException {
        this(new FileOutputStream(pdfFile), tempDir);
    }

    /**
     * Set up object for reading, concatenating, and writing PDFs.
     *
     * @param out
     * @throws DocumentException
     */
    public PdfConcatenator(OutputStream out, File tempDir) throws DocumentException {
        document = new Document();

        // Initialize the PdfCopy file.
        copy = new PdfCopy(document, out);
        document.open();

        this.tempDir = tempDir;
    }

    /**
     * Close the copy and the document, then run the close hooks.
     */
    @Override
    public void close() throws Exception {
        try {
            copy.close();
        } finally {
            document.close();

            for (Runnable closeHook: closeHooks) {
                closeHook.run();
            }
        }
    }

    /**
     * Append the input file to the resulting concatenated PDF.
     *
     * @param inputPDFFile
     * @throws BadPdfFormatException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void add(File inputPDFFile) throws FileNotFoundException, IOException, BadPdfFormatException {
        if (inputPDFFile == null) {
            throw new NullPointerException();
        }
        if (!inputPDFFile.getName().toLowerCase().endsWith(".pdf")) {
            throw new IllegalArgumentException(
                    new StringBuilder("This file name does not look like a PDF file: ").append(inputPDFFile.getAbsolutePath()).toString());
        }

        try (InputStream in = new FileInputStream(inputPDFFile);) {
            add(in);
        }
    }

    /**
     * Append the input stream to the resulting concatenated PDF.
     *
     * @param in
     * @throws BadPdfFormatException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void add(InputStream in) throws FileNotFoundException, IOException, BadPdfFormatException {
        PdfReader pdfReader = new PdfReader(in);

        try {
            PdfImportedPage page;

            for (int pageI = 1; pageI <= pdfReader.getNumberOfPages(); pageI++) {
                ThreadUtils.checkInterrupt();

                page = copy.getImportedPage(pdfReader, pageI);
                copy.addPage(page);

                pageCount++;

                if ((pageCount == MEMORY_LEAK_THRESHOLD_PAGE_COUNT) && (tempDir != null)) {
                    installMemorySafeSet();
                }
            }
        } finally {
            pdfReader.close();
            copy.freeReader(pdfReader);
        }
    }

    /**
     * A TreeSet whose operations all throw UnsupportedOperationException. Subclasses override only
     * the operations they support.
     */
    private static class UnsupportedTreeSet<T> extends TreeSet<T> {
        @Override
        public Iterator iterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator descendingIterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public NavigableSet descendingSet() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(Object e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public NavigableSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public NavigableSet headSet(Object toElement, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public NavigableSet tailSet(Object fromElement, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedSet subSet(Object fromElement, Object toElement) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedSet headSet(Object toElement) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedSet tailSet(Object fromElement) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Comparator comparator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T first() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T last() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object lower(Object e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object floor(Object e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object ceiling(Object e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object higher(Object e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public T pollFirst() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T pollLast() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object clone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean equals(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray(Object[] a) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection c) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A set of iText cross-reference entries stored in a RandomAccessFile, one 16-byte record per
     * object number.
     */
    static class ITextRandomAccessFileTreeSet extends UnsupportedTreeSet {

        private static Field s_FIELD_TYPE;
        private static Field s_FIELD_OFFSET;
        private static Field s_FIELD_REFNUM;
        private static Field s_FIELD_GENERATION;
        static Constructor s_CONSTRUCTOR;

        private File file;
        RandomAccessFile raf;

        static class TearDownRunnable implements Runnable {
            private ITextRandomAccessFileTreeSet set;

            TearDownRunnable(ITextRandomAccessFileTreeSet set) {
                this.set = set;
            }

            @Override
            synchronized public void run() {
                if (set == null) {
                    return;
                }

                try {
                    set.tearDown();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    set = null;
                }
            }

        };

        /**
         * @param tempDir the directory in which the backing temporary file is created. The file
         *        is deleted by tearDown (see also finalize).
         */
        public ITextRandomAccessFileTreeSet(File tempDir) throws IOException {
            file = File.createTempFile("rafData", ".data", tempDir);
            this.raf = new RandomAccessFile(file, "rw");
        }

        public Runnable createTearDownHook() {
            return new TearDownRunnable(this);
        }

        @Override
        protected void finalize() throws IOException {
            tearDown();
        }

        protected synchronized boolean tearDown() throws IOException {
            if (raf == null) {
                return false;
            }

            try {
                raf.close();
            } finally {
                // yes, if this fails, we get no exception thrown
                file.delete();
            }

            return true;
        }

        // iterates over the records in file order
        @Override
        public Iterator iterator() {
            return new Iterator() {
                long myPos = 0;

                @Override
                public boolean hasNext() {
                    try {
                        if (myPos < raf.length()) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Object next() {
                    try {
                        raf.seek(myPos);

                        Object returnValue = s_CONSTRUCTOR.newInstance(
                                raf.readInt(),
                                raf.readInt(),
                                raf.readInt(),
                                raf.readInt());
                        myPos = raf.getFilePointer();

                        return returnValue;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                }
            };
        }

        @Override
        public Object last() {
            try {
                // length of a record is 16 bytes
                raf.seek(raf.length() - 16);

                return s_CONSTRUCTOR.newInstance(
                        raf.readInt(),
                        raf.readInt(),
                        raf.readInt(),
                        raf.readInt());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object first() {
            try {
                raf.seek(0);

                return s_CONSTRUCTOR.newInstance(
                        raf.readInt(),
                        raf.readInt(),
                        raf.readInt(),
                        raf.readInt());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean add(Object e) {
            try {
                // The entry class is not accessible, so its constructor and fields are looked up
                // by reflection from the first added element.
                if (s_FIELD_TYPE == null) {
                    s_CONSTRUCTOR = e.getClass().getDeclaredConstructor(
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE);
                    s_FIELD_TYPE = e.getClass().getDeclaredField("type");
                    s_FIELD_OFFSET = e.getClass().getDeclaredField("offset");
                    s_FIELD_REFNUM = e.getClass().getDeclaredField("refnum");
                    s_FIELD_GENERATION = e.getClass().getDeclaredField("generation");

                    s_CONSTRUCTOR.setAccessible(true);
                    s_FIELD_TYPE.setAccessible(true);
                    s_FIELD_OFFSET.setAccessible(true);
                    s_FIELD_REFNUM.setAccessible(true);
                    s_FIELD_GENERATION.setAccessible(true);
                }

                Integer refnum;
                refnum = (Integer)s_FIELD_REFNUM.get(e);

                Integer type;
                type = (Integer)s_FIELD_TYPE.get(e);

                Integer offset;
                offset = (Integer)s_FIELD_OFFSET.get(e);

                Integer generation;
                generation = (Integer)s_FIELD_GENERATION.get(e);

                // Each entry takes up 16 bytes (four 4-byte integers) and is stored at the position
                // given by its object number, so the file stays sorted by refnum and may be sparse.
                long pos = refnum * 16;
                raf.seek(pos);

                this.raf.writeInt(type);
                this.raf.writeInt(refnum);
                this.raf.writeInt(offset);
                this.raf.writeInt(generation);

                return true;
            } catch (RuntimeException e2) {
                throw e2;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Replace the cross-reference set of the writer's body with a file-backed set in the temporary
     * directory, copying the existing entries into it. The backing file is removed on close.
     *
     * @return false if the file-backed set could not be created, leaving the iText library unchanged.
     */
    protected boolean installMemorySafeSet() {
        ITextRandomAccessFileTreeSet replacementSet;

        try {
            replacementSet = new ITextRandomAccessFileTreeSet(tempDir);
        } catch (Exception e) {

            // we'll live on
            AppGlobals.getLog().log(Level.WARNING, "An error occurred configuring a memory optimization for PdfConcatenator.", e);
            return false;
        }

        final String xrefName = "xrefs";
        Field bodyField;
        try {
            bodyField = PdfWriter.class.getDeclaredField("body");
            bodyField.setAccessible(true);
            PdfWriter.PdfBody body = (PdfWriter.PdfBody)bodyField.get(copy);

            Field xrefField = PdfWriter.PdfBody.class.getDeclaredField(xrefName);
            xrefField.setAccessible(true);

            TreeSet originalSet = (TreeSet)xrefField.get(body);

            this.closeHooks.add(replacementSet.createTearDownHook());

            for (Object obj: originalSet) {
                replacementSet.add(obj);
            }

            xrefField.set(body, replacementSet);
        } catch (RuntimeException e) {
            throw (RuntimeException)e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return true;
    }

}
