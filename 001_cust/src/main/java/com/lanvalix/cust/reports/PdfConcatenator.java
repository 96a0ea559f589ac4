/*
 * Merges PDF inputs page by page into one output PDF through an iText PdfCopy that the constructor
 * opens. Callers build an instance or use the static run helpers, call add once per input, and
 * must call close so that the copy and the document are finished and the close hooks run. When the
 * running page count reaches MEMORY_LEAK_THRESHOLD_PAGE_COUNT and a temp directory was given,
 * installMemorySafeSet uses reflection to replace the writer body's xrefs TreeSet with a set that
 * keeps each entry as a 16-byte record in a temporary file. The teardown hook for that file is
 * queued in closeHooks, so close removes the file.
 */
package com.lanvalix.cust.reports;

import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.PdfCopy;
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

public class PdfConcatenator implements AutoCloseable {
    /**
     * Same as the three-argument form with no temp directory, so the xref set is never moved to a
     * file.
     */
    public static void run(OutputStream out, File[] pdfFiles) throws Exception {
        PdfConcatenator.run(out, pdfFiles, null);
    }

    public static void run(OutputStream out, File[] pdfFiles, File tempDir) throws Exception {
        // try-with-resources runs close even when an add throws, so the copy is closed and the
        // close hooks still run.
        try (PdfConcatenator concatenator = new PdfConcatenator(out, tempDir)) {
            // Inputs are appended in array order, and a null element makes add throw
            // NullPointerException.
            for (File inputFile : pdfFiles) {
                concatenator.add(inputFile);
            }
        }
    }

    /**
     * This is public and mutable. It is the overall page total at which add tries the file-backed
     * xref set. The check uses ==, so the swap is tried at most once per instance while the value
     * is unchanged. For example, with 1000 the 1000th page copied triggers it, even if that page
     * falls in the middle of an input.
     */
    public static int MEMORY_LEAK_THRESHOLD_PAGE_COUNT = 1000;

    /**
     * The constructor opens it, and close closes it after the copy.
     */
    Document document;

    PdfCopy copy;

    /**
     * Running total of pages copied across all add calls; it is not reset for each input.
     */
    int pageCount = 0;

    /**
     * Run in order at the end of close, after the copy and the document are closed, so temp files
     * outlive the writing of the output.
     */
    List<Runnable> closeHooks = new ArrayList<Runnable>();

    /**
     * May be null; when it is null the file-backed xref set is never installed.
     */
    File tempDir;

    public PdfConcatenator(File pdfFile, File tempDir) throws DocumentException, FileNotFoundException, IOException {
        this(new FileOutputStream(pdfFile), tempDir);
    }

    /**
     * Opening the document here lets add copy pages into it straight away.
     */
    public PdfConcatenator(OutputStream out, File tempDir) throws DocumentException {
        this.document = new Document();
        this.copy = new PdfCopy(document, out);

        document.open();

        this.tempDir = tempDir;
    }

    @Override
    public void close() throws Exception {
        // The finally makes the document close and the hooks run even when closing the copy
        // throws. A hook that throws stops the hooks queued after it.
        try {
            this.copy.close();
        } finally {
            this.document.close();

            for (Runnable closeHook : this.closeHooks) {
                closeHook.run();
            }
        }
    }

    public void add(File inputPDFFile) throws FileNotFoundException, IOException, BadPdfFormatException {
        /*
         * Sanity checks
         */
        if (inputPDFFile == null) {
            throw new NullPointerException();
        }
        // Only the file name's extension is checked, ignoring case; the content is checked later
        // by PdfReader.
        if (!inputPDFFile.getName().toLowerCase().endsWith(".pdf")) {
            throw new IllegalArgumentException("This file name does not look like a PDF file: " + inputPDFFile.getAbsolutePath());
        }

        // The stream is opened and closed here, around the copy of its pages.
        try (InputStream in = new FileInputStream(inputPDFFile)) {

            add(in);
        }
    }

    /**
     * Copies every page of one PDF in order and adds each one to the running count. The caller
     * owns the stream, and this method does not close it.
     */
    public void add(InputStream in) throws FileNotFoundException, IOException, BadPdfFormatException {
        PdfReader reader = new PdfReader(in);
        try {
            // PDF page numbers start at 1, so the loop covers 1 through getNumberOfPages
            // inclusive.
            for (int pageIndex = 1; pageIndex <= reader.getNumberOfPages(); pageIndex++) {

                /*
                 * Check for a thread interrupt.
                 */
                ThreadUtils.checkInterrupt();

                this.copy.addPage(copy.getImportedPage(reader, pageIndex));

                this.pageCount++;

                // The return value is ignored, so if the swap fails the concatenation goes on with
                // the writer's own set.
                if (this.pageCount == MEMORY_LEAK_THRESHOLD_PAGE_COUNT && this.tempDir != null) {
                    installMemorySafeSet();
                }
            }
        } finally {
            // Runs even when a page copy throws partway through, so the reader is closed and
            // released from the copy in every case.
            reader.close();
            this.copy.freeReader(reader);
        }
    }

    /**
     * Overrides the common TreeSet, SortedSet, NavigableSet and Collection operations to throw. A
     * subclass therefore works only through the methods it overrides itself, and the overridden
     * calls fail instead of acting on the empty inherited tree.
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
     * Set that keeps its entries in a random-access temp file. Each entry is written as four ints
     * (type, refnum, offset, generation) starting at byte refnum*16. Iteration therefore walks the
     * entries in refnum order, and adding a refnum a second time overwrites its record. Of the
     * operations the parent overrides, only add, iterator, first and last work; the rest throw.
     */
    static class ITextRandomAccessFileTreeSet extends UnsupportedTreeSet {
        /**
         * Close hook that tears the set down at most once. It drops its reference in the finally,
         * even if the teardown throws, and wraps an IOException in a RuntimeException.
         */
        static class TearDownRunnable implements Runnable {
            private ITextRandomAccessFileTreeSet set;

            TearDownRunnable(ITextRandomAccessFileTreeSet set) {
                this.set = set;
            }

            @Override
            public synchronized void run() {
                if (this.set == null) {
                    return;
                }

                try {
                    this.set.tearDown();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    this.set = null;
                }
            }
        }

        private File file;

        private RandomAccessFile raf;

        public ITextRandomAccessFileTreeSet(File tempDir) throws IOException {
            // The backing file gets a generated name inside tempDir, and tearDown deletes it.
            this.file = File.createTempFile("rafData", ".data", tempDir);

            this.raf = new RandomAccessFile(this.file, "rw");
        }

        public Runnable createTearDownHook() {
            return new TearDownRunnable(this);
        }

        @Override
        protected void finalize() throws IOException {
            tearDown();
        }

        /**
         * Closes the file handle and then deletes the file; the delete still runs when close
         * throws. Returns false when raf is null.
         */
        protected synchronized boolean tearDown() throws IOException {
            if (this.raf == null) {
                return false;
            }

            try {
                this.raf.close();
            } finally {
                this.file.delete();
            }

            return true;
        }

        @Override
        public Iterator iterator() {

            // Reads records one after another from the start of the file. Each next seeks to its
            // own saved position first, because first, last and add move the shared file pointer.
            return new Iterator() {
                long myPos = 0;

                @Override
                public boolean hasNext() {
                    try {
                        // Iteration ends at the file length, so it visits every 16-byte slot up to
                        // the highest refnum written.
                        return this.myPos < ITextRandomAccessFileTreeSet.this.raf.length();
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
                    Object returnValue;

                    try {
                        ITextRandomAccessFileTreeSet.this.raf.seek(this.myPos);

                        // Java evaluates arguments left to right, so the four ints are read in the
                        // same order add wrote them.
                        returnValue = s_CONSTRUCTOR.newInstance(ITextRandomAccessFileTreeSet.this.raf.readInt(), ITextRandomAccessFileTreeSet.this.raf.readInt(), ITextRandomAccessFileTreeSet.this.raf.readInt(), ITextRandomAccessFileTreeSet.this.raf.readInt());

                        // After the four readInt calls the pointer has moved exactly 16 bytes, to
                        // the start of the next slot.
                        this.myPos = ITextRandomAccessFileTreeSet.this.raf.getFilePointer();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    return returnValue;
                }
            };
        }

        @Override
        public Object last() {
            try {
                // The last record starts 16 bytes before the end of the file; it is the slot of
                // the highest refnum written.
                this.raf.seek(this.raf.length() - 16);

                return s_CONSTRUCTOR.newInstance(this.raf.readInt(), this.raf.readInt(), this.raf.readInt(), this.raf.readInt());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object first() {
            try {
                this.raf.seek(0);

                return s_CONSTRUCTOR.newInstance(this.raf.readInt(), this.raf.readInt(), this.raf.readInt(), this.raf.readInt());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean add(Object e) {
            try {
                // The first element added fixes the reflective constructor and field handles for
                // its class. They are static and shared by every instance.
                if (s_FIELD_TYPE == null) {
                    s_CONSTRUCTOR = e.getClass().getDeclaredConstructor(int.class, int.class, int.class, int.class);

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

                Integer refnum = (Integer) s_FIELD_REFNUM.get(e);
                Integer type = (Integer) s_FIELD_TYPE.get(e);
                Integer offset = (Integer) s_FIELD_OFFSET.get(e);
                Integer generation = (Integer) s_FIELD_GENERATION.get(e);

                // Each reference number has a fixed slot: refnum 3 is written at byte 48 and fills
                // bytes 48 to 63.
                long pos = refnum * 16;

                this.raf.seek(pos);
                this.raf.writeInt(type);
                this.raf.writeInt(refnum);
                this.raf.writeInt(offset);
                this.raf.writeInt(generation);

                return true;
            } catch (RuntimeException runtimeFailure) {
                throw runtimeFailure;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        private static Field s_FIELD_TYPE;

        private static Field s_FIELD_OFFSET;

        private static Field s_FIELD_REFNUM;

        private static Field s_FIELD_GENERATION;

        static Constructor s_CONSTRUCTOR;
    }

    /**
     * Uses reflection to reach PdfWriter's private body field and that body's xrefs TreeSet. It
     * copies each current entry into a new file-backed set, then puts the new set in place of the
     * old one so later entries go to the file. Returns false only when the temp set cannot be
     * created; reflection failures surface as a RuntimeException.
     */
    protected boolean installMemorySafeSet() {

        try {
            ITextRandomAccessFileTreeSet replacementSet;

            try {
                replacementSet = new ITextRandomAccessFileTreeSet(this.tempDir);
            } catch (Exception e) {
                AppGlobals.getLog().log(Level.WARNING, "An error occurred configuring a memory optimization for PdfConcatenator.", e);

                /*
                 * If anything went wrong above, just return false and we'll go with the normal
                 * (and potentially memory-leaky) behavior
                 */
                return false;
            }

            Field bodyField = PdfWriter.class.getDeclaredField("body");

            bodyField.setAccessible(true);

            PdfWriter.PdfBody body = (PdfWriter.PdfBody) bodyField.get((Object) this.copy);

            Field xrefField = PdfWriter.PdfBody.class.getDeclaredField("xrefs");

            xrefField.setAccessible(true);

            @SuppressWarnings("unchecked")
            TreeSet<Object> originalSet = (TreeSet<Object>) xrefField.get(body);

            // The hook is registered before the entries are copied, so close removes the temp file
            // even if the copying or the field update throws.
            this.closeHooks.add(replacementSet.createTearDownHook());

            for (Object obj : originalSet) {
                replacementSet.add(obj);
            }

            // The field is replaced only after all existing entries are in the file, so the writer
            // never sees a partly filled set.
            xrefField.set(body, replacementSet);

            return true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
