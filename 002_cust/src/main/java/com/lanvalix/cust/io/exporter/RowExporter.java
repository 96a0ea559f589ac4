/*
 * Defines the contract for exporters of row-oriented data, together with the CellGroup that
 * describes a table's columns and labels. Callers pass a CellGroup with every row. The varargs and
 * string overloads all lead to the abstract list-based writeCells, so a subclass implements row
 * output once. Exporters are AutoCloseable, and subclasses finish their output in close. A static
 * helper opens a file for writing, creating parent folders and the file when needed.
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

/**
 * All classes that implement a serialization format for row-oriented data.
 */
public abstract class RowExporter implements AutoCloseable {
    /**
     * Describes one table: its ordered column names plus a short name, caption and description
     * kept in a property map.
     */
    public static class CellGroup {
        /**
         * The constructor stores the short name, caption and description under these keys, and the
         * getters read them back through the same keys.
         */
        public static final Key<String> KEY_CAPTION = new Key<>("caption", String.class);
        public static final Key<String> KEY_DESCRIPTION = new Key<>("description", String.class);
        public static final Key<String> KEY_SHORT_NAME = new Key<>("short-name", String.class);

        protected String[] m_columnNames;
        Map<String, Object> properties = new HashMap<>();

        /**
         * Rejects a null column array and any null column name, reporting the bad index, e.g. "a =
         * 2" for the third name. The short name, caption and description may be null. The array is
         * copied, so later changes by the caller do not alter the group.
         */
        public CellGroup(String shortName, String caption, String description, String... columnNames) {
            if (columnNames == null) {
                throw new NullPointerException();
            }

            for (int a = 0; a < columnNames.length; a += 1) {
                if (columnNames[a] == null) {
                    throw new NullPointerException("a = " + a);
                }
            }

            KEY_SHORT_NAME.put(properties, shortName);
            KEY_CAPTION.put(properties, caption);
            KEY_DESCRIPTION.put(properties, description);
            m_columnNames = Arrays.copyOf(columnNames, columnNames.length);
        }

        /**
         * Two groups are equal only when their column names match in order and all their
         * properties are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellGroup)) {
                return false;
            }

            CellGroup other = (CellGroup)obj;
            String[] myColumns = this.getColumnNames();
            String[] otherColumns = other.getColumnNames();

            if (myColumns.length != otherColumns.length) {
                return false;
            }

            for (int a = 0; a < myColumns.length; a += 1) {
                if (!myColumns[a].equals(otherColumns[a])) {
                    return false;
                }
            }

            return properties.equals(other.properties);
        }

        public String getCaption() {
            return KEY_CAPTION.get(properties);
        }

        /**
         * Returns a copy so callers cannot change the group's columns.
         */
        public String[] getColumnNames() {
            return Arrays.copyOf(m_columnNames, m_columnNames.length);
        }

        public String getDescription() {
            return KEY_DESCRIPTION.get(properties);
        }

        public String getShortName() {
            return KEY_SHORT_NAME.get(properties);
        }

        /**
         * Hashes only the short name and description, treating null as the empty string, so equal
         * groups, whose properties are equal, always share a hash. For example, short name stu
         * with no description hashes as "stu".hashCode() ^ 0.
         */
        @Override
        public int hashCode() {
            String shortName = getShortName();

            if (shortName == null) {
                shortName = "";
            }

            String description = getDescription();

            if (description == null) {
                description = "";
            }

            return shortName.hashCode() ^ description.hashCode();
        }

        @Override
        public String toString() {
            return "CellGroup" + properties;
        }
    }

    @Override
    public abstract void close() throws Exception;

    public abstract String getFileExtension();

    public abstract TableDataFormat getFormat();

    public abstract String getFormatDescription();

    /**
     * Wraps the varargs as a list and defers to the list-based writeCells.
     */
    public void writeCells(CellGroup group, Cell<?>... row) throws Exception {
        this.writeCells(group, Arrays.asList(row));
    }

    public abstract void writeCells(CellGroup group, List<Cell<?>> row) throws Exception;

    public abstract void writeNoData(CellGroup cellGroup) throws Exception;

    /**
     * Wraps each string in a Cell, keeping their order, and hands the list to writeCells. An empty
     * list still leads to a writeCells call with no cells.
     */
    public void writeStrings(CellGroup group, List<String> row) throws Exception {
        List<Cell<?>> cells = new ArrayList<Cell<?>>(row.size());

        for (int a = 0; a < row.size(); a += 1) {
            cells.add(new Cell<>(row.get(a)));
        }

        this.writeCells(group, cells);
    }

    public void writeStrings(CellGroup group, String... rowElements) throws Exception {
        this.writeStrings(group, Arrays.asList(rowElements));
    }

    /**
     * @param file must not be null
     * @return a valid OutputStream
     * @throws IOException
     */
    public static FileOutputStream createFileOutputStream(File file) throws IOException {
        // A bare name such as out.json has no parent, so the folder step is skipped. Missing
        // parent folders are created, and a failure is reported with the folder's absolute path.
        File parent = file.getParentFile();

        if ((parent != null) && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Failed to call mkdirs for \"" + parent.getAbsolutePath() + "\"");
            }
        }

        // Creating the file first means a creation failure is reported as an IOException that
        // names its path.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Failed to create \"" + file.getAbsolutePath() + "\"");
            }
        }

        // The stream truncates any existing content, and the caller owns it and must close it.
        return new FileOutputStream(file);
    }
}
