package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;

import java.util.Map;

/**
 * An implementation of MapImporter that always has zero rows of data.
 */
public class EmptyMapImporter<T> extends MapImporter<T> {

    String[] m_columnNames;

    /**
     * Create an empty MapImporter.
     * 
     * @param columnNames possibly null, like <code>null</code> or an empty String[]
     */
    public EmptyMapImporter(String[] columnNames) {

        if (columnNames != null) {
            m_columnNames = columnNames;

            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i] == null) {
                    throw new NullPointerException("columnNames[" + i + "] is null");
                }
            }
        } else {
            this.m_columnNames = new String[] {};
        }

    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#nextMap(java.util.Map)
     */
    @Override
    public boolean nextMap(Map<String, T> row) throws Exception {
        return false;
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#close()
     */
    @Override
    public void close() {
        // This iterator is always empty.
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#getColumns()
     */
    @Override
    public String[] getColumns() {
        return m_columnNames;
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#getFormatDescription()
     */
    @Override
    public String getFormatDescription() {
        return "Empty";
    }

    /**
     * @see com.lanvalix.cust.io.importer.Importer#getFormat()
     */
    @Override
    public TableDataFormat getFormat() {
        return null;
    }
}
