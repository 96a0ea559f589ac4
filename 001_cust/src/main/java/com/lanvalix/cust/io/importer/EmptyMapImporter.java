/*
 * Supplies an importer with a fixed set of column names but no rows: nextMap always reports false
 * and leaves the given map untouched, and close has nothing to release.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;

import java.util.Map;

/**
 * EmptyMapImporter that only returns columnNames.
 */
public class EmptyMapImporter <T> extends MapImporter<T>
{
    /**
     * Holds the caller's array as given, not a copy; it is never null once the constructor
     * finishes.
     */
    String[] m_columnNames;
    
    public EmptyMapImporter(String[] columnNames)
    {
        if(columnNames == null)
        {
            m_columnNames = new String[0];
        }
        else
        {
            m_columnNames = columnNames;
            
            // Rejects any null element and names its index, so {"a", null} throws "columnNames[1]
            // is null".
            for(int i = 0; i < columnNames.length; i++)
            {
                if(columnNames[i] == null)
                {
                    throw new NullPointerException("columnNames[" + i + "] is null");
                }
            }
        }
    }

    @Override
    public boolean nextMap(Map<String, T> map) throws Exception
    {
        return false;
    }

    @Override
    public void close()
    {
        // do nothing
    }

    @Override
    public String[] getColumns()
    {
        return m_columnNames;
    }

    @Override
    public String getFormatDescription()
    {
        return "Empty";
    }

    @Override
    public TableDataFormat getFormat()
    {
        return null;
    }
}
