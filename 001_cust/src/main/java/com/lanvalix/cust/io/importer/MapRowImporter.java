package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MapRowImporter provides a row-by-row analysis of a file or other
 * presentation of data, where each row is analyzed as a Map<String, T>
 *
 * @param <T>
 */
public class MapRowImporter<T> extends MapImporter<T> {
    // Marks columns whose header is blank; such columns are left out of the rows
    private static final String INVALID_COLUMN = MapRowImporter.class.getName() + "#invalidColumn";
    RowImporter m_rowImporter;
    List<String> m_headerRow;
    int m_rowNumber = 0;
    List<T> m_scratch;
    Map additionalProperties;

    /**
     * Constructs an MapImporter from a RowImporter, extracting the first row
     * from the provided rowImporter as the headers for the columns
     *
     * @param rowImporter
     * @param columnNames
     *            names of the columns; if null, the first row will be assumed
     *            to represent the names of the columns
     * @throws Exception
     */
    public MapRowImporter(RowImporter<T> rowImporter, String[] columnNames)
        throws Exception {
        this.m_headerRow = new ArrayList<String>();
        this.m_scratch = new ArrayList<T>();
        this.additionalProperties = new HashMap();
        this.m_rowImporter = rowImporter;
        if (columnNames == null) {
            List<T> scratch = new ArrayList<T>();
            rowImporter.nextRow(scratch);

            for (T t : scratch) {
                String columnHeader = t == null ? "" : t.toString();
                this.m_headerRow.add(columnHeader);
            }
        } else {
            for (String columnName : columnNames) {
                this.m_headerRow.add(columnName);
            }
        }

        Set<String> headerValidation = new HashSet<String>();
        for (int index = 0; index < m_headerRow.size(); index++) {
            String header = this.m_headerRow.get(index);
            if (header.trim().length() == 0) {
                this.m_headerRow.set(index, INVALID_COLUMN);
            } else {
                if (!headerValidation.add(this.m_headerRow.get(index))) {
                    throw new IllegalArgumentException("The header \""
                            + this.m_headerRow.get(index)
                            + "\" was stated twice. Headers must be unique.");
                }
            }
        }
    }

    /**
     * Adds a property to all rows produced by this <code>MapRowImporter</code>
     *
     * @param key
     * @param value
     */
    public void addProperty(String key, Object value) {
        this.additionalProperties.put(key, value);
    }

    /**
     * Return the column names for this importer.
     *
     * @return an array of columns (if any) associated with this importer
     */
    @Override
    public String[] getColumns() {
        List<String> columns = new ArrayList<String>(m_headerRow.size());
        for (String header : m_headerRow) {
            if (!header.equals(INVALID_COLUMN)) {
                columns.add(header);
            }
        }

        return columns.toArray(new String[columns.size()]);
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#nextMap(java.util.Map)
     */
    @Override
    public boolean nextMap(Map<String, T> map) throws Exception {
        while (true) {
            boolean returnValue = m_rowImporter.nextRow(m_scratch);
            if (!returnValue) {
                return false;
            }
            map.clear();

            boolean isEmpty = true;
            for (int index = 0; index < this.m_headerRow.size(); index++) {
                String key = this.m_headerRow.get(index);
                if (!INVALID_COLUMN.equals(key)) {
                    Object value;
                    if (index < this.m_scratch.size()) {
                        value = this.m_scratch.get(index);
                    } else {
                        value = "";
                    }

                    map.put(key, (T) value);

                    if (value != null && !"".equals(value)) {
                        isEmpty = false;
                    }
                }
            }

            if (!isEmpty) {
                this.m_rowNumber++;

                map.put(MapImporter.ROW_ID, (T) Integer.toString(this.m_rowNumber));
                map.putAll(this.additionalProperties);
                return true;
            }
        }
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#close()
     */
    @Override
    public void close() throws IOException {
        this.m_rowImporter.close();
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#getFormatDescription()
     */
    @Override
    public String getFormatDescription() {
        return this.m_rowImporter.getFormatDescription();
    }


    /**
     * @see com.lanvalix.cust.io.importer.MapImporter#getFormat()
     */
    @Override
    public TableDataFormat getFormat() {
        return this.m_rowImporter.getFormat();
    }
}
