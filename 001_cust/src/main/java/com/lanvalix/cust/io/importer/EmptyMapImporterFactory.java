/*
 * Builds importers that yield no rows. The flag fixed at construction decides whether
 * doCreateMapImporter returns no importer at all or an EmptyMapImporter over the configured column
 * names.
 */
package com.lanvalix.cust.io.importer;

public class EmptyMapImporterFactory extends MapImporterFactory
{
    boolean m_returnNullMapImporters;
    
    /**
     * 
     * @param columnNames
     * @param returnNullMapImporters if true, createMapImporter() returns null, 
     * otherwise it returns EmptyMapImporter
     */
    public EmptyMapImporterFactory(String[] columnNames, boolean returnNullMapImporters)
    {
        setColumnNames(columnNames);
        m_returnNullMapImporters = returnNullMapImporters;
    }
    
    @Override
    public String[] getColumnNames()
    {
        // The inherited value may be null, and callers here get an empty array in that case.
        String[] names = super.getColumnNames();
        
        if(names == null)
        {
            names = new String[0];
        }
        
        return names;
    }

    @Override
    protected MapImporter doCreateMapImporter() throws Exception
    {
        if(m_returnNullMapImporters)
        {
            return null;
        }
        else
        {
            // Passes the inherited column-name field; EmptyMapImporter turns a null array into an
            // empty one.
            return new EmptyMapImporter<>(m_columnNames);
        }
    }
}
