/*
 * Exports each CellGroup to its own temporary file through a per-group delegate exporter, then
 * packs those files into one zip archive on close. Subclasses pick the delegate format: Csv builds
 * CSV row exporters and FixedWidth builds fixed-width ones. The constructor creates a fresh folder
 * for the temporary files under the application's temporary folder. writeCells and writeNoData
 * route each group to its delegate, creating it on first use. close must come last: it closes
 * every delegate, writes one entry per group in first-use order, then deletes the temporary folder
 * and reports any failures.
 */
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

public abstract class ZipExporter
        extends RowExporter
{
    public static class Csv extends ZipExporter
    {
        CsvFormat m_csvFormat;

        public Csv(File file) throws IOException
        {
            this(CsvFormat.DEFAULT, file);
        }

        public Csv(CsvFormat csvFormat, File file) throws IOException
        {
            super(file);
            if (csvFormat == null)
            {
                throw new NullPointerException();
            }
            m_csvFormat = csvFormat;
        }

        public Csv(OutputStream out) throws IOException
        {
            this(CsvFormat.DEFAULT, out);
        }

        public Csv(CsvFormat csvFormat, OutputStream out) throws IOException
        {
            super(out);
            if (csvFormat == null)
            {
                throw new NullPointerException();
            }
            m_csvFormat = csvFormat;
        }

        @Override
        protected RowExporter createExporter(File file) throws IOException
        {
            // Each group's delegate writes CSV into its own temporary file using the format given
            // at construction.
            return new CsvRowExporter(m_csvFormat, file);
        }
    }

    public static class FixedWidth extends ZipExporter
    {
        FixedWidthFormat m_fixedWidthFormat;

        public FixedWidth(FixedWidthFormat fixedWidthFormat, File file) throws IOException
        {
            super(file);
            if (fixedWidthFormat == null)
            {
                throw new NullPointerException();
            }
            m_fixedWidthFormat = fixedWidthFormat;
        }

        @Override
        protected RowExporter createExporter(File file) throws IOException
        {
            // Each group's delegate writes fixed-width text into its own temporary file using the
            // format given at construction.
            return new FixedWidthRowExporter(m_fixedWidthFormat, file);
        }
    }

    /**
     * Streams the file into out in 4096-byte blocks until read returns -1; only the input is
     * closed, leaving out open so the caller can finish the zip entry.
     */
    protected static void copy(File file, OutputStream out) throws FileNotFoundException, IOException
    {
        byte [] block = new byte[4096];
        try (FileInputStream fileIn = new FileInputStream(file))
        {
            int read = fileIn.read(block);
            while (read != -1)
            {
                out.write(block, 0, read);
                read = fileIn.read(block);
            }
        }
    }

    protected OutputStream m_out;
    protected File m_tmpDir;
    /**
     * Insertion-ordered, so groups appear in the archive in the order they were first written.
     */
    Map<CellGroup, ZipEntryExport> m_entries;

    /**
     * Entry names already used in the archive, consulted by getUniqueName.
     */
    Set<String> m_zipEntryNames;

    public ZipExporter(File file) throws IOException
    {
        this(new FileOutputStream(file));
    }

    public ZipExporter(OutputStream out) throws IOException
    {
        super();
        m_entries = new LinkedHashMap<>();
        m_zipEntryNames = new HashSet<>();
        m_out = out;

        // The root folder is created if it is missing; the unique subfolder holds only this
        // exporter's files and is removed in close.
        File masterTemp = AppGlobals.getRootTemporaryFolder();
        if (!masterTemp.exists() && !masterTemp.mkdirs())
        {
            throw new IOException("File.mkdirs() failed for " + masterTemp.getAbsolutePath());
        }
        try
        {
            m_tmpDir = FolderUtils.createUniqueFolder(masterTemp);
        }
        catch (FolderDoesNotExistException | UniqueFolderNotCreatedException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        String errors = "";

        List<Throwable> exceptions = new ArrayList<>();

        // Closing the zip stream here also closes m_out.
        try (ZipOutputStream zipOut = new ZipOutputStream(m_out))
        {
            for (CellGroup cellGroup : m_entries.keySet())
            {
                ZipEntryExport export = m_entries.get(cellGroup);

                try
                {
                    // A delegate must be closed before copying so that its file is complete; if
                    // closing fails, the group gets no entry, the exception is kept and the loop
                    // moves on.
                    export.m_exporter.close();
                }
                catch (Exception closeException)
                {
                    exceptions.add(closeException);
                    continue;
                }

                // The entry is named from the group's short name and the delegate's extension,
                // e.g. "Grades.csv".
                String entryName = getUniqueName(cellGroup.getShortName(), export.m_exporter.getFileExtension());

                ZipEntry entry = new ZipEntry(entryName);
                zipOut.putNextEntry(entry);
                copy(export.m_file, zipOut);
                zipOut.closeEntry();
            }
        }

        // Cleanup runs after the archive is finished; each failed delete adds a line to errors.
        File [] files = m_tmpDir.listFiles();

        for (File child : files)
        {
            if (!child.delete())
            {
                errors += "File.delete() failed for " + child.getAbsolutePath() + "\n";
            }
        }

        if (!m_tmpDir.delete())
        {
            errors += "File.delete() failed for " + m_tmpDir.getAbsolutePath();
        }

        // The first close failure becomes the cause and the rest are suppressed; the message lists
        // delete failures if there were any, else a generic text.
        if (!exceptions.isEmpty())
        {
            IOException closeFailure = new IOException(
                    errors.length() > 0 ? errors.trim() : "An entry exporter failed to close", exceptions.get(0));
            for (int i = 1; i < exceptions.size(); i++)
            {
                closeFailure.addSuppressed(exceptions.get(i));
            }
            throw closeFailure;
        }

        // Without close failures, delete failures alone still raise an IOException listing them.
        if (errors.length() > 0)
        {
            throw new IOException(errors.trim());
        }
    }

    @Override
    public String getFileExtension()
    {
        return "zip";
    }

    @Override
    public TableDataFormat getFormat()
    {
        return null;
    }

    @Override
    public String getFormatDescription()
    {
        return "Zip archive";
    }

    @Override
    public void writeCells(CellGroup group, List<Cell<?>> row) throws Exception
    {
        ZipEntryExport export = m_entries.get(group);

        if (export == null)
        {
            // The temporary file name does not matter, because the entry is renamed in close.
            File tempFile = File.createTempFile("abc", ".xyz", m_tmpDir);
            RowExporter exporter = createExporter(tempFile);

            export = new ZipEntryExport(tempFile, exporter);

            m_entries.put(group, export);
        }

        export.m_exporter.writeCells(group, row);
    }

    @Override
    public void writeNoData(CellGroup group) throws Exception
    {
        ZipEntryExport export = getZipEntry(group);
        export.m_exporter.writeNoData(group);
    }

    private ZipEntryExport getZipEntry(CellGroup group) throws Exception
    {
        ZipEntryExport export = m_entries.get(group);

        if (export == null)
        {
            File tempFile = File.createTempFile("abc", ".xyz", m_tmpDir);
            RowExporter exporter = createExporter(tempFile);

            export = new ZipEntryExport(tempFile, exporter);

            m_entries.put(group, export);
        }
        return export;
    }

    /**
     * Called once per group on its first use, with that group's temporary file.
     */
    protected abstract RowExporter createExporter(File file) throws IOException;

    protected String getUniqueName(String shortName, String fileExtension)
    {
        if (fileExtension == null)
        {
            throw new NullPointerException("no file extension provided");
        }
        if (shortName == null)
        {
            shortName = "Untitled";
        }

        int ctr = 2;
        String candidateName = shortName + "." + fileExtension;
        // Set.add returns false for a taken name, so repeats of "Grades" give "Grades.csv",
        // "Grades 2.csv", "Grades 3.csv"; a null short name becomes "Untitled", and a missing
        // extension is rejected.
        while (!m_zipEntryNames.add(candidateName))
        {
            candidateName = shortName + " " + ctr + "." + fileExtension;
            ctr++;
        }
        return candidateName;
    }

    /**
     * Pairs a group's temporary file with the delegate writing into it.
     */
    class ZipEntryExport
    {
        RowExporter m_exporter;
        File m_file;

        public ZipEntryExport(File file, RowExporter exporter)
        {
            super();
            m_file = file;
            m_exporter = exporter;
        }

    }
}
