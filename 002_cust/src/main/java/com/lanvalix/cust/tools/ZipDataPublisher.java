package com.lanvalix.cust.tools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A publisher class used to write zipped files.
 *
 */
public class ZipDataPublisher implements DataPublisher
{
    /**
     * Wraps the caller's stream, so closing this publisher also closes that stream.
     */
    private ZipOutputStream m_zipOut;
    private Configuration m_configuration;

    public static class Configuration implements DataPublisherConfiguration<ZipDataPublisher>
    {
        private static final long serialVersionUID = 1L;

        private String m_breakAttribute;
        private DataPublisherConfiguration m_entryConfiguration;

        /**
         * Initializes the object
         *
         * @param breakAttribute if not null, clusters of data entries are evaluated by this breakAttribute
         * @param entryConfiguration
         */
        public Configuration(String breakAttribute, DataPublisherConfiguration entryConfiguration)
        {
            if (entryConfiguration == null)
                throw new NullPointerException();
            m_breakAttribute = breakAttribute;
            m_entryConfiguration = entryConfiguration;
        }

        /**
         * Returns the breakAttribute configured
         * @return
         */
        public String getBreakAttribute()
        {
            return m_breakAttribute;
        }

        /**
         * Returns the configuration used by the publisher to write entries to each file
         * @return
         */
        public DataPublisherConfiguration getEntryConfiguration()
        {
            return m_entryConfiguration;
        }

        @Override
        public ZipDataPublisher create(OutputStream out) throws Exception
        {
            return new ZipDataPublisher(this, out);
        }

        @Override
        public String getFileExtension()
        {
            return "zip";
        }

        /**
         * Creates the publisher used to write entries to each zip file
         * @param out
         * @return
         * @throws Exception
         */
        protected DataPublisher createEntryDataPublisher(OutputStream out) throws Exception
        {
            return getEntryConfiguration().create(out);
        }

        /**
         * Returns the zip entry to write data to.
         *
         * @param data Data used to determine the name of the file in which the data is to be written
         * @param entryPublisher
         * @return
         */
        protected ZipEntry getZipEntry(Collection<String> uniqueZipEntryNames, List<Map<String, Object>> data, DataPublisher entryPublisher)
        {
            String breakAttribute = getBreakAttribute();
            // The entry name comes from the first row only, so every row in the list is expected
            // to carry the same break value.
            Object value = data.get(0).get(breakAttribute);
            String ext = entryPublisher.getConfiguration().getFileExtension();
            String entryName = String.valueOf(value) + "." + ext;
            // A name already used gets a counter starting at 2: "A.csv", then "A-2.csv",
            // "A-3.csv". Adding to the set also reserves the name chosen.
            int ctr = 2;
            while (!uniqueZipEntryNames.add(entryName))
            {
                entryName = String.valueOf(value) + "-" + ctr + "." + ext;
                ctr++;
            }

            return new ZipEntry(entryName);
        }

        /**
         *
         * @param zipOut
         * @param data
         * @return file name of created zip entry, or null if the data failed to have any entries to process.
         * @throws Exception
         */
        public String writeZipEntry(ZipOutputStream zipOut, Collection<String> uniqueZipEntryNames, List<Map<String, Object>> data) throws Exception
        {
            // Nothing is written and no name is reserved for an empty list, so no empty entry
            // appears in the archive.
            if (data.isEmpty())
                return null;

            // The entry is rendered into memory first, so a whole cluster is held in memory at
            // once.
            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
            {
                String returnValue;
                try (DataPublisher publisher = createEntryDataPublisher(byteOut))
                {
                    ZipEntry entry = getZipEntry(uniqueZipEntryNames, data, publisher);

                    // The entry is opened before publishing, but the publisher writes to the
                    // buffer; the zip stream gets the bytes only after the publisher is closed.
                    zipOut.putNextEntry(entry);
                    publisher.publish(data.toArray(new Map[data.size()]));

                    returnValue = entry.getName();
                }
                // the entry publisher is closed first so that all of its output is flushed
                zipOut.write(byteOut.toByteArray());
                return returnValue;
            }
        }
    }

    /**
     * Clustering state kept across publish calls: rows with the same break value pile up here
     * until the value changes or the publisher is closed.
     */
    private Object currentBreakValue = null;
    private List<Map<String, Object>> currentUncommittedCluster = new LinkedList<>();
    /**
     * Entry names used so far in this archive. A break value that comes back after another value
     * gets a suffixed name, not a merged entry.
     */
    private Set<String> m_uniqueZipEntryNames = new HashSet<>();

    /**
     * Initializes the instance.
     *
     * @param configuration The publisher configuration
     * @param out The stream to be piped to the zipfile
     */
    public ZipDataPublisher(Configuration configuration, OutputStream out)
    {
        if (configuration == null)
            throw new NullPointerException();
        if (out == null)
            throw new NullPointerException();
        m_configuration = configuration;
        m_zipOut = new ZipOutputStream(out);
    }

    @Override
    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    protected ZipOutputStream getZipOutputStream()
    {
        return m_zipOut;
    }

    @Override
    public synchronized void close() throws Exception
    {
        // The last cluster is only written here; closing the zip stream without this would drop
        // it.
        if (currentUncommittedCluster.size() > 0)
            getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, currentUncommittedCluster);
        m_zipOut.close();
    }

    @Override
    protected void finalize() throws Exception
    {
        close();
    }

    @Override
    public synchronized void publish(Map<String, Object>... data) throws Exception
    {
        String breakAttribute = getConfiguration().getBreakAttribute();
        for (Map<String, Object> row : data)
        {
            // With no break attribute, the whole array from this call becomes one entry and the
            // loop stops after its first pass. An empty call writes nothing.
            if (breakAttribute == null)
            {
                getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, Arrays.asList(data));
                break;
            }
            else
            {
                Object breakValue = row.get(breakAttribute);
                // Objects.equals lets null break values group together. Rows must arrive sorted or
                // grouped by the break value to end up in one entry.
                if (!Objects.equals(breakValue, currentBreakValue) && currentUncommittedCluster.size() > 0)
                {
                    getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, currentUncommittedCluster);
                    // The list passed to writeZipEntry is this same instance, so it is cleared
                    // only after the entry is fully written.
                    currentUncommittedCluster.clear();
                }
                currentUncommittedCluster.add(row);
                currentBreakValue = breakValue;
            }
        }
    }
}
