/*
 * Defines a base for exporters that write rows of cells under a CellGroup, which holds ordered
 * column names plus a short name, caption and description stored by key in a property map.
 * Subclasses supply the format details, the list-based writeCells and writeNoData. The varargs and
 * string overloads here all lead into that list-based writeCells, with strings first wrapped into
 * Cell objects. A static helper opens a destination file after creating any missing parent
 * directories and the file itself.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.Key;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RowExporter
        implements AutoCloseable
{
    /**
     * The column array is copied on the way in and on the way out, so neither the constructor
     * argument nor a getter result can change the stored columns.
     */
    public static class CellGroup
    {
        public static final Key<String> KEY_CAPTION = new Key<>("caption", String.class);
        public static final Key<String> KEY_DESCRIPTION = new Key<>("description", String.class);
        public static final Key<String> KEY_SHORT_NAME = new Key<>("short-name", String.class);

        protected String[] m_columnNames;
        /**
         * Stores the short name, caption and description under the KEY_ constants, and equals
         * compares this whole map.
         */
        Map<String, Object> properties = new HashMap<>();

        public CellGroup(String shortName, String caption, String description, String... columnNames)
        {
            if (columnNames == null)
            {
                throw new NullPointerException();
            }
            // A null name is rejected before anything is stored, and the message gives its index:
            // {"id", "name", null} fails with "a = 2".
            for (int a = 0; a < columnNames.length; a++)
            {
                if (columnNames[a] == null)
                {
                    throw new NullPointerException("a = " + a);
                }
            }

            KEY_SHORT_NAME.put(properties, shortName);
            KEY_CAPTION.put(properties, caption);
            KEY_DESCRIPTION.put(properties, description);

            m_columnNames = Arrays.copyOf(columnNames, columnNames.length);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CellGroup))
            {
                return false;
            }

            CellGroup other = (CellGroup) obj;

            String[] myColumns = this.getColumnNames();
            String[] otherColumns = other.getColumnNames();

            // Column order matters, so ["a","b"] and ["b","a"] are not equal even with the same
            // properties.
            if (myColumns.length != otherColumns.length)
            {
                return false;
            }

            for (int i = 0; i < myColumns.length; i++)
            {
                if (!myColumns[i].equals(otherColumns[i])) {
                    return false;
                }

            }

            return this.properties.equals(other.properties);
        }

        public String getCaption()
        {
            return KEY_CAPTION.get(properties);
        }

        public String[] getColumnNames()
        {
            return Arrays.copyOf(m_columnNames, m_columnNames.length);
        }

        public String getDescription()
        {
            return KEY_DESCRIPTION.get(properties);
        }

        public String getShortName()
        {
            return KEY_SHORT_NAME.get(properties);
        }

        @Override
        public int hashCode()
        {
            // Only the short name and description feed the hash, with null read as "", so groups
            // that differ only in caption or columns share a hash and equals tells them apart.
            String shortName = getShortName();
            if (shortName == null)
            {
                shortName = "";
            }
            String description = getDescription();
            if (description == null)
            {
                description = "";
            }
            return shortName.hashCode() ^ description.hashCode();
        }

        @Override
        public String toString()
        {
            return "CellGroup" + properties;
        }
    }

    /**
     * A bare name such as "out.csv" has no parent, so the directory step is skipped, and a failed
     * mkdirs or createNewFile raises IOException.
     */
    public static FileOutputStream createFileOutputStream(File dest) throws IOException
    {
        File parent = dest.getParentFile();
        if (parent != null)
        {
            if (!parent.exists())
            {
                if (!parent.mkdirs())
                {
                    throw new IOException("Failed to call mkdirs for \"" + parent.getAbsolutePath() + "\"");
                }
            }
        }

        if (!dest.exists())
        {
            if (!dest.createNewFile())
            {
                throw new IOException("Failed to create \"" + dest.getAbsolutePath() + "\"");
            }
        }
        // Opened without append, so the content of an existing file is replaced.
        return new FileOutputStream(dest);
    }

    @Override
    public abstract void close() throws Exception;

    public abstract String getFileExtension();

    public abstract TableDataFormat getFormat();

    public abstract String getFormatDescription();

    public void writeCells(CellGroup group, Cell<?>... row) throws Exception
    {
        // Arrays.asList wraps the array as a fixed-size list view, not a copy.
        writeCells(group, Arrays.asList(row));
    }

    public abstract void writeCells(CellGroup group, List<Cell<?>> row) throws Exception;

    public abstract void writeNoData(CellGroup group) throws Exception;

    public void writeStrings(CellGroup group, List<String> row) throws Exception
    {
        // Strings keep their order as cells, and an empty list still reaches writeCells with no
        // cells.
        List<Cell<?>> cells = new ArrayList<>(row.size());
        for (int i = 0; i < row.size(); i++)
        {
            cells.add(new Cell<>(row.get(i)));
        }

        writeCells(group, cells);
    }

    public void writeStrings(CellGroup group, String... rowElements) throws Exception
    {
        writeStrings(group, Arrays.asList(rowElements));
    }
}
