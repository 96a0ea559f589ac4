/*
 * Wraps another map importer and passes each raw row through a filter that may turn it into zero
 * or more rows. Those rows are buffered in a queue and handed out one per nextMap call. The
 * constructor fills the queue, and nextMap refills it only once it is drained, so an empty queue
 * means the wrapped importer has run out. Column names grow as filtered rows bring new keys, and
 * sets of input and used columns are gathered for stats.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.CaseInsensitiveMap;
import com.lanvalix.cust.util.MapFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>
 * A MapImporter that wraps another MapImporter and translates the data you receive.
 * </p>
 * <p>
 * Each row of the wrapped MapImporter is passed through a MapFilter, which may turn it into zero or more rows.
 * </p>
 */
public class FilteredMapImporter<T> extends MapImporter<T> {
    MapImporter m_mapImporter;
    MapFilter m_filter;
    /**
     * Filtered rows not yet returned, oldest first; between calls it is empty only once the input
     * is exhausted.
     */
    LinkedList<Map<String, Object>> m_queue = new LinkedList<Map<String, Object>>();

    /**
     * Starts with the wrapped importer's columns and gains each key of every queued row, so
     * getColumns can grow as reading proceeds.
     */
    LinkedHashSet<String> m_columnNames = new LinkedHashSet<String>();

    /*
     * These next fields are tracked to help calculate stats.
     */
    LinkedHashSet<String> m_inputColumns = new LinkedHashSet<String>();
    
    int m_subsectionSize = 0;
    
    int m_subsectionDigits = 0;
    
    /**
     * Keys that the raw rows report through getUsedKeys after filtering.
     */
    LinkedHashSet<String> m_usedColumns = new LinkedHashSet<String>();

    public FilteredMapImporter(MapImporter<T> rawImporter, MapFilter filter) throws Exception {
        if (rawImporter == null) {
            throw new NullPointerException();
        }

        if (filter == null) {
            throw new NullPointerException();
        }

        m_mapImporter = rawImporter;
        m_filter = filter;

        String[] columnNames = m_mapImporter.getColumns();

        for (String columnName : columnNames) {
            m_columnNames.add(columnName);
        }

        // Filling the queue here lets nextMap detect the end of data by queue size alone.
        queueNext();
    }

    private void queueNext() throws Exception {
        // Loops because a filter may return no rows for a raw row, and that must not look like the
        // end of input.
        while (m_queue.size() == 0) {
            CaseInsensitiveMap<String> rawRowData;

            rawRowData = CaseInsensitiveMap.create(new LinkedHashMap<String,String>(), false);

            if (m_mapImporter.nextMap(rawRowData)) {
                /*
                 * Track column names for stats.
                 */

                m_inputColumns.addAll(rawRowData.keySet());

                /*
                 * Apply filter
                 */

                String beforeFilterRowID = (String) rawRowData.get("MapImporter#rowID");

                Map<String, Object>[] modifiedRowData = m_filter.filter(rawRowData);

                String afterFilterRowID = (String) rawRowData.get("MapImporter#rowID");

                /*
                 * If rowID has changed, but maintains its identity, accept the change.
                 */

                if (afterFilterRowID != null) {
                    // E.g. before "12" and after "12-a": "12-a" contains "12", so it becomes the
                    // base for subsection IDs, while an unrelated "99" is ignored.
                    if (afterFilterRowID.contains(beforeFilterRowID)) {
                        beforeFilterRowID = afterFilterRowID;
                    }
                }

                /*
                 * Vivify subsection IDs if necessary
                 */

                m_filter.applySubsectionIDs(beforeFilterRowID, modifiedRowData);

                /*
                 * Queue modified row data
                 */

                for (Map<String, Object> modifiedMap : modifiedRowData) {
                    m_queue.add(modifiedMap);
                    m_columnNames.addAll(modifiedMap.keySet());
                }

                /*
                 * Track column for stats.
                 */

                m_usedColumns.addAll(rawRowData.getUsedKeys());
            } else {
                // Wrapped importer is exhausted, so the queue stays empty and later nextMap calls
                // return false.
                return;
            }
        }
    }

    @Override
    public boolean nextMap(Map<String, T> row) throws Exception {
        if (m_queue.size() == 0) {
            return false;
        }

        Map returnMap = m_queue.removeFirst();

        // Cleared first so keys from the caller's previous row don't remain in this one.
        row.clear();
        row.putAll(returnMap);

        // Refilled right after removal so an empty queue on the next call still means end of data.
        if (m_queue.size() == 0) {
            queueNext();
        }

        return true;
    }

    @Override
    public void close() throws IOException {
        m_mapImporter.close();
    }

    @Override
    public String[] getColumns() {
        return m_columnNames.toArray(new String[m_columnNames.size()]);
    }

    @Override
    public String getFormatDescription() {
        return m_mapImporter.getFormatDescription();
    }

    /**
     * Returns a copy, so callers cannot alter the tracked set; insertion order is not kept.
     */
    public Collection<String> getUsedColumns() {
        return new HashSet<String>(m_usedColumns);
    }

    public Collection<String> getInputColumns() {
        return new HashSet<String>(m_inputColumns);
    }

    /**
     * @see com.lanvalix.cust.io.importer.Importer#getFormat()
     */
    @Override
    public TableDataFormat getFormat() {
        return m_mapImporter.getFormat();
    }
}
