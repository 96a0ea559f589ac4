/*
 * Wraps another importer and runs each source row, read as a case-insensitive string map, through
 * a MapFilter that can turn one row into zero or more output rows. Those rows wait in a queue and
 * nextMap hands them out one at a time. The constructor primes the queue and nextMap refills it as
 * soon as it empties, so an empty queue means the source is exhausted. The column set, input keys
 * and used keys all grow as rows are read, so their getters reflect only what has been read so
 * far.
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

public class FilteredMapImporter <T> extends MapImporter<T>
{
    MapImporter m_mapImporter;
    MapFilter m_filter;
    /**
     * Pending output rows; after each queueNext it is empty only if the source has no more rows.
     */
    LinkedList<Map<String, Object>> m_queue = new LinkedList<Map<String, Object>>();
    /**
     * Starts with the source's columns, then gains every key of each filtered row, keeping
     * first-seen order.
     */
    LinkedHashSet<String> m_columnNames = new LinkedHashSet<String>();
    LinkedHashSet<String> m_inputColumns = new LinkedHashSet<String>();
    int m_subsectionSize = 0;
    int m_subsectionDigits = 0;
    
    /**
     * Keys the source maps report through getUsedKeys, collected after the filter and the row-id
     * lookups have run.
     */
    LinkedHashSet<String> m_usedColumns = new LinkedHashSet<String>();
    
    public FilteredMapImporter(MapImporter<T> mapImporter, MapFilter filter) throws Exception
    {
        if(mapImporter == null)
        {
            throw new NullPointerException();
        }
        
        if(filter == null)
        {
            throw new NullPointerException();
        }

        m_mapImporter = mapImporter;
        m_filter = filter;

        // A null column array from the source fails the loop below with a NullPointerException.
        String[] columnNames = m_mapImporter.getColumns();
        for(String columnName : columnNames)
        {
            m_columnNames.add(columnName);
        }
        
        // Primes the queue, so reading from the source begins during construction.
        queueNext();
    }

    private void queueNext() throws Exception
    {
        // Loops because the filter may return no rows for a source row; such rows are skipped and
        // the next one is read.
        while(m_queue.size() == 0)
        {
            CaseInsensitiveMap<String> src = CaseInsensitiveMap.create(new LinkedHashMap<String, String>(), false);
            if(m_mapImporter.nextMap(src) == false)
            {
                return;
            }
            
            m_inputColumns.addAll(src.keySet());

            // The row id is read before filtering because the filter may rewrite it. The new value
            // is adopted only if it contains the old one: with base "12", new "12.1" is kept,
            // while new "7" leaves "12".
            String base = src.get("MapImporter#rowID");

            Map<String, String>[] converted = m_filter.filter(src);
            String newBase = src.get("MapImporter#rowID");
            if (newBase != null && newBase.contains(base))
            {
                base = newBase;
            }

            // All rows produced from this one source row get their subsection ids from the same
            // base.
            m_filter.applySubsectionIDs(base, converted);

            for(Map e : converted)
            {
                m_queue.add(e);
                m_columnNames.addAll(e.keySet());
            }
            
            m_usedColumns.addAll(src.getUsedKeys());
        }
    }
    
    @Override
    public boolean nextMap(Map<String, T> map) throws Exception
    {
        if(m_queue.size() == 0)
        {
            return false;
        }
        
        Map currentMap = m_queue.removeFirst();
        // Clearing first stops keys from the previous row lingering in the caller's map.
        map.clear();
        map.putAll(currentMap);

        // Refilling right away keeps the emptiness check at the top accurate. A source failure
        // surfaces on this call even though the current row was already copied.
        if(m_queue.size() == 0)
        {
            queueNext();
        }
        
        return true;
    }

    @Override
    public void close() throws IOException
    {
        m_mapImporter.close();
    }

    @Override
    public String[] getColumns()
    {
        // Each call returns a fresh array, which may hold more names later as more rows are
        // filtered.
        return m_columnNames.toArray(new String[m_columnNames.size()]);
    }

    @Override
    public String getFormatDescription()
    {
        return m_mapImporter.getFormatDescription();
    }
    
    public Collection<String> getUsedColumns()
    {
        // Returns a copy, so callers cannot change the internal set; the HashSet drops the
        // insertion order.
        return new HashSet<String>(m_usedColumns);
    }
    
    public Collection<String> getInputColumns()
    {
        return new HashSet<String>(m_inputColumns);
    }

    @Override
    public TableDataFormat getFormat()
    {
        return m_mapImporter.getFormat();
    }
}
