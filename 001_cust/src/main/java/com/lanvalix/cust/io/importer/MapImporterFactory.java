package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.util.MapFilter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A <code>MapImporterFactory</code> creates <code>MapImporter</code> for two-dimensional maps where each row is
 * represented by a map. Each key in the map is the name of a column ("heading") in the source file, and each value
 * represents the value of that column in the row.
 */
public abstract class MapImporterFactory
{
    protected List<MapFilter> m_filters;
    protected File m_sourceFile;
    protected URL m_URL;
    protected String[] m_columnNames;

    /**
     * Constructs a new instance of this factory which produces <code>MapImporter</code> that read its data from the
     * file provided, with no filters.
     * 
     * @param sourceFile
     *            the File filter
     * @throws IOException
     *             if the file cannot be found or is not readable
     */
    protected MapImporterFactory(File sourceFile) throws IOException
    {
        this();
        setSourceFile(sourceFile);
    }

    /**
     * Constructs a new instance of this factory which produces <code>MapImporter</code> that read its data from the URL
     * provided, with no filters.
     * 
     * @param url
     *            the URL of the source data
     */
    protected MapImporterFactory(URL url)
    {
        this();
        setSourceURL(url);
    }

    /**
     * Constructs a new instance of this factory, with no filters, which produces <code>MapImporter</code> that read
     * their data from the given file and work with a given set of column headers.
     * 
     * @param sourceFile
     *            the data file to be read by the <code>MapImporter</code>
     * @param columnNames
     *            the names of the columns; if null, the row representing column names will be parsed at MapImporter
     *            creation time, and the column headers will be looked up from the file
     * @throws IOException
     *             if the file cannot be found or is not readable
     */
    protected MapImporterFactory(File sourceFile, String[] columnNames) throws IOException
    {
        this(sourceFile);
        setColumnNames(columnNames);
    }

    /**
     * Constructs a new instance of this factory, with no filters, which produces <code>MapImporter</code> that read
     * their data from the given URL and work with a given set of column headers.
     * 
     * @param sourceURL
     *            the URL of the data to be read by the <code>MapImporter</code>
     * @param columnNames
     *            the names of the columns; if null, the row representing column names will be parsed at MapImporter
     *            creation time, and the column headers will be looked up from the data source
     */
    protected MapImporterFactory(URL sourceURL, String[] columnNames)
    {
        this(sourceURL);
        setColumnNames(columnNames);
    }

    /**
     * Default constructor that initializes the container of filters
     */
    protected MapImporterFactory()
    {
        m_filters = new ArrayList<MapFilter>();
    }

    /**
     * Set the File from which data is read by each <code>RowImporter</code> or <code>MapImporter</code> constructed by
     * this factory
     * 
     * @param sourceFile
     *            the non-null data file
     * @throws IOException
     *             if the file is not found or not readable
     */
    protected void setSourceFile(File sourceFile) throws IOException
    {
        if (sourceFile == null)
        {
            throw new NullPointerException();
        }
        m_sourceFile = sourceFile;
        if (!sourceFile.exists())
        {
            throw new IOException("This file cannot be found: " + sourceFile.getAbsolutePath());
        }
        if (!sourceFile.canRead())
        {
            throw new IOException("This file cannot be read: " + sourceFile.getAbsolutePath());
        }
    }

    /**
     * Set the source URL from which data is read by each <code>RowImporter</code> or <code>MapImporter</code>
     * constructed by this factory
     * 
     * @param url
     *            the non-null data source URL
     */
    protected void setSourceURL(URL url)
    {
        if (url == null)
        {
            throw new NullPointerException();
        }
        m_URL = url;
    }

    /**
     * Assign the names of the columns for the file. The names are not allowed to be null.
     * 
     * @param columnNames
     *            the names of the columns; if null, the row representing column names will be parsed at MapImporter
     *            creation time, and the column headers will be looked up from the file
     */
    protected void setColumnNames(String[] columnNames)
    {
        if (columnNames != null)
        {
            for (int index = 0; index < columnNames.length; index++)
            {
                if (columnNames[index] == null)
                {
                    throw new NullPointerException("columnNames[" + index + "] is null");
                }
            }
        }
        m_columnNames = columnNames;
    }

    /**
     * Returns the File from which <code>MapImporter</code> instances produced by this
     * <code>MapImporterFactory</code> read their data.
     * 
     * @return the source File, or null if none was set
     */
    public File getFile()
    {
        return m_sourceFile;
    }

    /**
     * Get the names of the columns used by <code>MapImporter</code> instances produced by this
     * <code>MapImporterFactory</code>.
     * 
     * @return the column names in order, or null if they will be looked up later (when the
     *         <code>MapImporter</code> is instantiated)
     */
    public String[] getColumnNames()
    {
        if (m_columnNames == null)
        {
            return null;
        }
        String[] copy = new String[m_columnNames.length];
        System.arraycopy(m_columnNames, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Adds a filter to the list of filters used by <code>MapImporter</code>s generated by this
     * <code>MapImporterFactory</code>. Filters are applied in the order they are added to the <code>MapImporter</code>.
     * 
     * @param filter
     *            the <code>MapFilter</code> to be added to the list
     */
    public void addFilter(MapFilter filter)
    {
        m_filters.add(filter);
    }

    /**
     * Removes a filter from the list used by <code>MapImporter</code>s generated by this
     * <code>MapImporterFactory</code>.
     * 
     * @param filter
     *            the <code>MapFilter</code> to be removed
     */
    public void removeFilter(MapFilter filter)
    {
        m_filters.remove(filter);
    }

    /**
     * Creates a <code>MapImporter</code> with the currently-set filters.
     * 
     * @return a new <code>MapImporter</code> capable of extracting Maps representing the file/data used by
     *         this <code>MapImporterFactory</code> with the current filters
     * @throws Exception
     */
    public MapImporter createMapImporter() throws Exception
    {
        MapImporter returnValue = doCreateMapImporter();
        for (MapFilter filter : m_filters)
        {
            returnValue = new FilteredMapImporter(returnValue, filter);
        }

        return returnValue;
    }

    /**
     * Creates a <code>MapImporter</code> without any filters to the data stated in the implementing class
     * 
     * @return a new <code>MapImporter</code> capable of extracting Maps representing the data used by
     *         this <code>MapImporterFactory</code> without any filters.
     * @throws Exception
     */
    protected abstract MapImporter doCreateMapImporter() throws Exception;
}
