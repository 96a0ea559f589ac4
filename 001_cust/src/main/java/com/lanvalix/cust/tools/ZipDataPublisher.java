/*
 * Splits a stream of row maps into zip entries, grouping consecutive rows that share the value of
 * a configured break attribute. ZipDataPublisher buffers the current run of rows, and when the
 * break value changes or the publisher is closed it hands the run to Configuration.writeZipEntry.
 * That method renders the run with a nested entry publisher into memory, then copies the bytes
 * into the zip stream. Entry names come from the first row's break value plus the entry format's
 * extension. A counter suffix keeps names unique. close must be called to flush the last run and
 * finish the archive.
 */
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

public class ZipDataPublisher implements DataPublisher {
    
    private ZipOutputStream m_zipOut;
    private Configuration m_configuration;

    public static class Configuration implements DataPublisherConfiguration<ZipDataPublisher> {
        private static final long serialVersionUID = 1L;

        private String m_breakAttribute;
        /**
         * Builds the publisher that formats each entry's content; the constructor rejects null, so
         * entry creation can always rely on it.
         */
        private DataPublisherConfiguration m_entryConfiguration;

        public Configuration(String breakAttribute, DataPublisherConfiguration entryConfiguration) {
            if (entryConfiguration == null) {
                throw new NullPointerException();
            }
            
            m_breakAttribute = breakAttribute;
            m_entryConfiguration = entryConfiguration;
        }
        
        public String getBreakAttribute() {
            return m_breakAttribute;
        }
        
        public DataPublisherConfiguration getEntryConfiguration() {
            return m_entryConfiguration;
        }

        @Override
        public ZipDataPublisher create(OutputStream out) throws Exception {
            return new ZipDataPublisher(this, out);
        }

        @Override
        public String getFileExtension() {
            return "zip";
        }

        /**
         * Creates the data publisher to write zip entries.
         * @param out the stream the entry is written to
         * @return the entry data publisher
         */
        protected DataPublisher createEntryDataPublisher(OutputStream out) throws Exception {
            return getEntryConfiguration().create(out);
        }

        /**
         * Names are tracked in the shared collection, whose add returns false for a repeat.
         * Example: break value A with extension csv gives A.csv, then A-2.csv, then A-3.csv for
         * later runs with the same value.
         */
        protected ZipEntry getZipEntry(Collection<String> uniqueZipEntryNames, List<Map<String, Object>> data, DataPublisher entryPublisher) {
            String breakAttribute = getBreakAttribute();
            Object value = data.get(0).get(breakAttribute);
            String ext = entryPublisher.getConfiguration().getFileExtension();
            String entryName = String.valueOf(value) + "." + ext;
            int ctr = 2;
            while (!uniqueZipEntryNames.add(entryName)) {
                entryName = String.valueOf(value) + "-" + ctr + "." + ext;
                ctr++;
            }

            return new ZipEntry(entryName);
        }
        /**
         * Writes a zipEntry to the given zipOut.
         * @param zipOut
         * @param uniqueZipEntryNames
         * @param data
         * @return The name given to the ZipEntry, or null if data is empty.
         * @throws Exception
         */
         public String writeZipEntry(ZipOutputStream zipOut, Collection<String> uniqueZipEntryNames, List<Map<String, Object>> data) throws Exception {
            if (data.isEmpty()) {
                return null;
            }

            // The entry publisher writes into a memory buffer rather than straight into the zip
            // stream. This keeps it from closing or otherwise touching the zip stream.
            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
                String returnValue;
                // Closing this inner publisher before copying the buffer ensures that any output
                // it emits on close lands in the entry.
                try (DataPublisher publisher = createEntryDataPublisher(byteOut);) {
                    ZipEntry entry = getZipEntry(uniqueZipEntryNames, data, publisher);
                    // putNextEntry must precede the write below so the bytes belong to this entry;
                    // it also ends the previous entry.
                    zipOut.putNextEntry(entry);

                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Map<String, Object>[] array = data.toArray(new Map[data.size()]);

                    publisher.publish(array);
                    returnValue = entry.getName();
                }
                zipOut.write(byteOut.toByteArray());
                return returnValue;
            }
         }
    }

     /**
      * Break value of the most recently buffered row; it is compared against each incoming row to
      * detect a boundary.
      */
     private Object currentBreakValue = null;
     /**
      * Rows seen since the last committed entry; they are written only when the break value
      * changes or on close.
      */
     private List<Map<String, Object>> currentUncommittedCluster = new LinkedList<Map<String, Object>>();
     /**
      * Shared across every entry of this archive so that repeated break values get distinct names.
      */
     private Set<String> m_uniqueZipEntryNames = new HashSet<String>();

    public ZipDataPublisher(Configuration configuration, OutputStream out) {
        if (configuration == null) {
            throw new NullPointerException();
        }
        if (out == null) {
            throw new NullPointerException();
        }
        
        m_configuration = configuration;

        m_zipOut = new ZipOutputStream(out);
    }

    @Override
    public Configuration getConfiguration() {
        return m_configuration;
    }
    
    protected ZipOutputStream getZipOutputStream() {
        return m_zipOut;
    }
    
    @Override
    public synchronized void close() throws Exception {
        // Commit the current cluster (if it exists).
        if (currentUncommittedCluster.size() > 0) {
            // The final run never meets a differing break value, so it is written only here.
            getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, currentUncommittedCluster);
        }
        
        m_zipOut.close();
    }
    
    @Override
    protected void finalize() throws Exception {
        close();
    }
    
    @Override
    public synchronized void publish(Map<String, Object>... data) throws Exception {
        String breakAttribute = getConfiguration().getBreakAttribute();
        for (Map<String, Object> row : data) {
            if (breakAttribute == null) {
                // Without a break attribute, all rows go into a single entry.
                getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, Arrays.asList(data));
                break;
            } else {
                Object breakValue = row.get(breakAttribute);
                // If break value differs, then commit cluster.
                if (!Objects.equals(breakValue, currentBreakValue) && currentUncommittedCluster.size() > 0) {
                    getConfiguration().writeZipEntry(m_zipOut, m_uniqueZipEntryNames, currentUncommittedCluster);
                    currentUncommittedCluster.clear();
                }
                currentUncommittedCluster.add(row);

                currentBreakValue = breakValue;
            }
        }
    }
}
