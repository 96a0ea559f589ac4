package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.FixedWidthFormat;
import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.FolderDoesNotExistException;
import com.x2dev.utils.FolderUtils;
import com.x2dev.utils.UniqueFolderNotCreatedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides the ability to zip up exports containing multiple cell groups and still put each
 * cell group in its own file.
 */
public abstract class ZipExporter extends RowExporter {

    /**
     * Zip exporter whose entries are CSV files. Every cell group is written to its own entry with
     * the same m_csvFormat.
     */
    public static class Csv extends ZipExporter {
        CsvFormat m_csvFormat;

        /**
         * Creates a new CSV zip exporter with the default CSV format. Writes to the specified file.
         * 
         * @param outFile the data file to write to
         * @throws IOException problem with provided file
         */
        public Csv(File outFile) throws IOException {
            // Delegates so that the null check on the format runs in one place.
            this(CsvFormat.DEFAULT, outFile);
        }

        /**
         * Creates a new CSV zip exporter with the specified {@link CsvFormat}. Writes to the
         * specified file.
         * 
         * @param csvFormat the CSV format to use
         * @param outFile the data file to write to
         * @throws IOException problem with provided file
         */
        public Csv(CsvFormat csvFormat, File outFile) throws IOException {
            super(outFile);
            // The output file has already been opened by super(outFile) when this check throws.
            if (csvFormat == null)
                throw new NullPointerException();
            m_csvFormat = csvFormat;
        }

        /**
         * Creates a new CSV zip exporter with the default CSV format. Writes to the specified
         * {@link OutputStream}.
         * 
         * @param out the data stream to write to
         * @throws IOException problem with provided file
         */
        public Csv(OutputStream out) throws IOException {
            this(CsvFormat.DEFAULT, out);
        }

        /**
         * Creates a new CSV zip exporter with the specified {@link CsvFormat}. Writes to the
         * specified {@link OutputStream}.
         * 
         * @param csvFormat the CSV format to use
         * @param out the data stream to write to
         * @throws IOException problem with provided file
         */
        public Csv(CsvFormat csvFormat, OutputStream out) throws IOException {
            super(out);
            if (csvFormat == null)
                throw new NullPointerException();
            m_csvFormat = csvFormat;
        }

        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.ZipExporter#createExporter(java.io.File)
         */
        @Override
        protected RowExporter createExporter(File file) throws IOException {
            return new CsvRowExporter(m_csvFormat, file);
        }
    }


    /**
     * Zip exporter whose entries are fixed-width files. Every cell group gets its own entry, all
     * using the same m_fixedWidthFormat.
     */
    public static class FixedWidth extends ZipExporter {
        FixedWidthFormat m_fixedWidthFormat;


        /**
         * Creates a new fixed-width zip exporter with the specified {@link FixedWidthFormat}.
         * Writes to the specified file.
         * 
         * @param fixedWidthFormat the fixed-width format to use
         * @param outFile the data file to write to
         * @throws IOException problem with provided file
         */
        public FixedWidth(FixedWidthFormat fixedWidthFormat, File outFile) throws IOException {
            super(outFile);
            if (fixedWidthFormat == null)
                throw new NullPointerException();
            m_fixedWidthFormat = fixedWidthFormat;
        }

        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.ZipExporter#createExporter(java.io.File)
         */
        @Override
        protected RowExporter createExporter(File file) throws IOException {
            return new FixedWidthRowExporter(m_fixedWidthFormat, file);
        }
    }


    /**
     * Pairs one cell group's temporary file with the exporter writing into it. close() reads
     * m_file back only after m_exporter has been closed.
     */
    class ZipEntryExport {
        RowExporter m_exporter;
        File m_file;


        public ZipEntryExport(File file, RowExporter exporter) {
            m_file = file;
            m_exporter = exporter;
        }
    }

    /**
     * Copies all bytes from the file <code>f</code> to the stream <code>output</code>. The
     * output stream is not closed.
     * 
     * @param f
     *        the {@code File} to copy bytes from
     * @param output
     *        the {@code OutputStream} to copy bytes to
     * @throws FileNotFoundException
     *         if <code>f</code> cannot be opened
     * @throws IOException
     *         if an IO error occurs during copying
     */
    protected static void copy(File f, OutputStream output)
            throws FileNotFoundException, IOException {

        // A 4 KB buffer. The loop copies until read() returns -1, so an empty file adds no bytes.
        final int buffer_size = 1024 * 4;
        byte[] buffer = new byte[buffer_size];

        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            n = in.read(buffer);
            while (n != -1) {
                output.write(buffer, 0, n);
                n = in.read(buffer);
            }
        }
    }

    /** maps each cell group to the zip entry export holding its data */
    Map<CellGroup, ZipEntryExport> m_entries;

    /** the temporary folder in which we write our contents */
    protected File m_tmpDir;

    /** the output stream to which the final zip file is written */
    protected OutputStream m_out;

    /** contains a set of zip entry names to prevent duplication */
    Set<String> m_zipEntryNames;


    /**
     * Creates a new zip exporter with the specified file.
     * 
     * @param outFile the data file to write to
     * @throws IOException problem with provided file
     */
    public ZipExporter(File outFile) throws IOException {
        // The target file is created or truncated here, before the temporary folder exists.
        this(new FileOutputStream(outFile));
    }

    /**
     * Creates a new zip exporter with the specified {@link OutputStream}.
     * 
     * @param out the data stream to write to
     * @throws IOException problem with provided file
     */
    public ZipExporter(OutputStream out) throws IOException {
        // Insertion order of first use per group becomes the order of entries in the zip.
        m_entries = new LinkedHashMap<>();
        m_zipEntryNames = new HashSet<>();
        m_out = out;

        // All instances share this root, so each export gets its own subfolder below.
        File masterTemp = AppGlobals.getRootTemporaryFolder();

        // write all of our contents to a temporary folder, then zip it up later
        if (!masterTemp.exists()) {
            if (!masterTemp.mkdirs()) {
                throw new IOException(
                        "File.mkdirs() failed for " + masterTemp.getAbsolutePath());
            }
        }

        // create uniquely named folder in the above path to prevent appending to previous export
        try {
            // A fresh folder per exporter keeps temp files of earlier or parallel exports out of
            // this zip. close() deletes everything in it.
            m_tmpDir = FolderUtils.createUniqueFolder(masterTemp);
        } catch (FolderDoesNotExistException | UniqueFolderNotCreatedException e) {
            throw new IOException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#close()
     */
    @Override
    public void close() throws IOException {
        // Closing the ZipOutputStream also closes m_out. No entry or cleanup error stops the zip
        // from being written; all of them are reported together at the end.
        String errors = "";
        // exceptions from closing the entry exporters are collected here
        List<Throwable> exceptions = new ArrayList<>();

        // our final zip file to write to
        try (ZipOutputStream zip = new ZipOutputStream(m_out)) {
            // for each of our temp files, add each one as an entry, making sure there are no
            // duplicates stored in the zip
            for (CellGroup group : m_entries.keySet()) {
                ZipEntryExport zipEntry = m_entries.get(group);

                try {
                    // Must run before the copy so the entry exporter's buffered output reaches its
                    // temp file. A failed close is recorded, and the entry is still added with
                    // whatever the file holds.
                    zipEntry.m_exporter.close();
                } catch (Exception e) {
                    exceptions.add(e);
                }

                // Entry names come from the group, not the temp file. Repeated names get a number
                // added.
                String uniqueName = getUniqueName(group.getShortName(),
                        zipEntry.m_exporter.getFileExtension());
                ZipEntry entry = new ZipEntry(uniqueName);

                zip.putNextEntry(entry);

                // copy() leaves the zip stream open, so the following entries can still be
                // written.
                copy(zipEntry.m_file, zip);

                zip.closeEntry();
            }
        }

        for (Throwable t : exceptions) {
            errors += "Closing entry exporter failed: " + t + "\n";
        }

        // clean up any leftover exporter files
        for (File f : m_tmpDir.listFiles()) {
            // Only direct children are listed. The folder holds just the flat temp files made in
            // getZipEntry.
            if (!f.delete()) {
                errors += "File.delete() failed for " + f.getAbsolutePath() + "\n";
            }
        }
        // Must come after the files are deleted, because File.delete() fails on a non-empty
        // folder.
        if (!m_tmpDir.delete()) {
            errors += "File.delete() failed for " + m_tmpDir.getAbsolutePath();
        }

        // if problems were encountered somewhere, throw an IOException
        if (errors.length() > 0) {
            // The exception is thrown only after the zip is complete and cleanup has been tried.
            throw new IOException(errors.trim());
        }
    }

    @Override
    public String getFileExtension() {
        return "zip";
    }

    /**
     * Zip exporters defer formatting to other exporters they get contents from, so they have no
     * style or formatting.
     * 
     * @see com.lanvalix.cust.io.exporter.RowExporter#getFormat()
     */
    @Override
    public TableDataFormat getFormat() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#getFormatDescription()
     */
    @Override
    public String getFormatDescription() {
        return "Zip archive";
    }

    /*
     * (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#writeCells(com.lanvalix.cust.io.exporter.
     * RowExporter.CellGroup, java.util.List)
     */
    @Override
    public void writeCells(CellGroup group, List<Cell<?>> row) throws Exception {
        // The first write for a group creates its temp file and exporter. Later writes reuse them.
        ZipEntryExport zip = getZipEntry(group);

        // send the data to our chosen format
        zip.m_exporter.writeCells(group, row);
    }

    /*
     * (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#writeNoData(com.lanvalix.cust.io.exporter.
     * RowExporter.CellGroup)
     */
    @Override
    public void writeNoData(CellGroup group) throws Exception {
        ZipEntryExport zip = getZipEntry(group);

        // send the data to our chosen format
        zip.m_exporter.writeNoData(group);
    }

    /**
     * Returns a {@link ZipEntryExport} (with associated {@link RowExporter} and {@link File}) for
     * use with writing data. If one doesn't exist for the passed in {@link CellGroup}, it is
     * created and added to the list of stored entries.
     * 
     * @param group {@link CellGroup} to try and find zip entry
     * @return a {@link ZipEntryExport} for use with writing
     * @throws Exception
     */
    private ZipEntryExport getZipEntry(CellGroup group) throws Exception {
        ZipEntryExport zip = m_entries.get(group);

        // if we haven't yet seen this group, set up a new temporary file for it, then add it to our
        // lists. it will be written to and removed later
        if (zip == null) {
            // Only the folder matters for this name. The zip entry name is chosen in close().
            File tmp = File.createTempFile("abc", ".xyz", m_tmpDir);
            // The subclass hook decides the entry format. The exporter must write into tmp,
            // because close() copies that file.
            RowExporter exporter = createExporter(tmp);
            zip = new ZipEntryExport(tmp, exporter);
            m_entries.put(group, zip);
        }
        return zip;
    }

    /**
     * Creates the exporters associated with this class.
     * 
     * @param file file to pass to the exporter
     * @return {@link RowExporter}
     */
    protected abstract RowExporter createExporter(File file) throws IOException;

    /**
     * Asserts that in our particular zip we haven't seen this precise combination of name and
     * extension before. This isn't perfect, but it at least prevents requiring the client to know
     * 100% what files exist in the zip file to avoid name collisions. Will always prefer the
     * unadorned short name until it sees a repeat of the exact string, and will add a number
     * starting at 2 for each collision.
     * 
     * @param shortName the name to check against
     * @param fileExtension the file extension to check against
     */
    protected String getUniqueName(String shortName, String fileExtension) {
        // Example: "Students","csv" gives "Students.csv", then "Students 2.csv", then "Students
        // 3.csv". A null short name becomes "Untitled". Numbered names are recorded too, so an
        // existing "Students 2.csv" pushes the next repeat to 3.
        if (fileExtension == null) {
            throw new NullPointerException("no file extension provided");
        }

        if (shortName == null) {
            shortName = "Untitled";
        }

        int ctr = 2;
        String name = shortName + "." + fileExtension;

        while (!m_zipEntryNames.add(name)) {
            name = shortName + " " + ctr + "." + fileExtension;
            ctr++;
        }

        return name;
    }
}
