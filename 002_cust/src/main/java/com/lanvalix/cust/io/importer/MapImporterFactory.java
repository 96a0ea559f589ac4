/*
 * Abstract base for building MapImporter instances from a file or URL, with optional column names
 * and a list of row filters. Constructors validate and store the source through the setters.
 * createMapImporter asks the subclass for a raw importer through doCreateMapImporter, then wraps
 * it in one FilteredMapImporter per registered filter. A filter must be added before
 * createMapImporter is called to affect that importer.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.util.MapFilter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class MapImporterFactory {
    protected String[] m_columnNames;

    protected File m_sourceFile;

    protected URL m_URL;

    /**
     * The order of additions decides the wrapping order in createMapImporter. Duplicates are
     * allowed and each one wraps once, and removeFilter drops only the first equal entry.
     */
    protected List<MapFilter> m_filters = new ArrayList<MapFilter>();

    protected MapImporterFactory() {
    }

    protected MapImporterFactory(File sourceFile) throws IOException {
        setSourceFile(sourceFile);
    }

    protected MapImporterFactory(URL url) {
        setSourceURL(url);
    }

    protected MapImporterFactory(File sourceFile, String[] columnNames) throws IOException {
        this(sourceFile);
        setColumnNames(columnNames);
    }

    protected MapImporterFactory(URL sourceURL, String[] columnNames) {
        this(sourceURL);
        setColumnNames(columnNames);
    }

    protected void setSourceFile(File sourceFile) throws IOException {
        if (sourceFile == null) {
            throw new NullPointerException();
        }
        // The file is stored before the existence and readability checks, so the field stays set
        // even when an IOException is thrown.
        this.m_sourceFile = sourceFile;
        if (! sourceFile.exists()) {
            throw new IOException("This file cannot be found: " + sourceFile.getAbsolutePath());
        }
        if (! sourceFile.canRead()) {
            throw new IOException("This file cannot be read: " + sourceFile.getAbsolutePath());
        }
    }

    protected void setSourceURL(URL url) {
        if (url == null) {
            throw new NullPointerException();
        }
        this.m_URL = url;
    }

    protected void setColumnNames(String[] columnNames) {
        // A null array is accepted and means no column names, and only null entries inside a
        // non-null array are rejected. The caller's array itself is kept, not a copy.
        if (columnNames != null) {
            for (int i = 0; i < columnNames.length; ++i) {
                if (columnNames[i] == null) {
                    throw new NullPointerException("columnNames[" + i + "] is null");
                }
            }
        }
        this.m_columnNames = columnNames;
    }

    public File getFile() {
        return this.m_sourceFile;
    }

    public String[] getColumnNames() {
        if (this.m_columnNames == null) {
            return null;
        }
        String[] copy = new String[this.m_columnNames.length]; //prevent external modification of m_columnNames
        System.arraycopy(this.m_columnNames, 0, copy, 0, copy.length);
        return copy;
    }

    public void addFilter(MapFilter filter) {
        this.m_filters.add(filter);
    }

    public void removeFilter(MapFilter filter) {
        this.m_filters.remove(filter);
    }

    public MapImporter createMapImporter() throws Exception {
        MapImporter importer = doCreateMapImporter();
        for (MapFilter filter : m_filters) {
            // Each pass wraps the previous result, so the first-added filter sits innermost next
            // to the raw importer and the last-added one is outermost.
            importer = new FilteredMapImporter<>(importer, filter);
        }
        return importer;
    }

    protected abstract MapImporter doCreateMapImporter() throws Exception;
}
