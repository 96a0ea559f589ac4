package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Wraps a {@link RowImporter} to place the returned columns in a map wherein the key is the column's name. If a
 * particular column header is listed as "" the column will not be imported.
 * 
 * @param <T>
 *            The type of objects to be imported.
 */
public class MapRowImporter<T> extends MapImporter<T> {
    final private static String INVALID_COLUMN = MapRowImporter.class.getName() + "#invalidColumn";

    RowImporter m_rowImporter;
    List<String> m_headerRow = new ArrayList<String>();
    int m_rowNumber = 0;
    List<T> m_scratch = new ArrayList<T>();
    Map additionalProperties = new HashMap();

    /** Constructs a new importer.
     * @param rowImporter
     *            The results will be read from this importer and placed in {@link Map}s keyed by the column names.
     * @param columnNames
     *            If <em>null</em> then the first row in <strong>rowImporter</strong> will be read and the contents
     *            treated as the column names. If the first row of data in <strong>rowImporter</strong> is not column
     *            names then an array of column names with the same number of elements should be explicitly provided. Any
     *            column specified as "" will not be imported.
     * @throws IllegalArgumentException
     *             Thrown if multiple headers for the same column name were specified.*/
    public MapRowImporter(RowImporter<T> rowImporter, String[] columnNames) throws Exception {
        m_rowImporter = rowImporter;
        // get the header values from the first line
        if (columnNames == null) {
            List<T> scratch = new ArrayList<T>();
            rowImporter.nextRow(scratch);

            for (T t : scratch) {
                String columnHeader = t == null ? "" : t.toString();
                m_headerRow.add(columnHeader);
            }
        } else {
            for (String columnName : columnNames) {
                m_headerRow.add(columnName);
            }
        }
        // ensure the headers are unique
        Set<String> headerValidation = new HashSet<String>();
        for (int index = 0; index < m_headerRow.size(); index++) {
            String header = m_headerRow.get(index);
            if (header.trim().length() == 0) {
                m_headerRow.set(index, INVALID_COLUMN);
                continue;
            }
            if (headerValidation.add(m_headerRow.get(index)) == false) {
                throw new IllegalArgumentException("The header \"" + m_headerRow.get(index)
                        + "\" was stated twice. Headers must be unique.");
            }
        }
    }

    public void addProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public String[] getColumns() {
        List<String> columns = new ArrayList<String>(m_headerRow.size());
        for (String header : m_headerRow) {
            if (header.equals(INVALID_COLUMN)) {
                continue;
            }
            columns.add(header);
        }
        return columns.toArray(new String[columns.size()]);
    }

    /** {@inheritDoc} */
    @Override
    public boolean nextMap(Map<String, T> map) throws Exception {
        while (true) {
            boolean returnValue = m_rowImporter.nextRow(m_scratch);
            if (returnValue == false) {
                return false;
            }
            map.clear();
            // put the columns from the line into the map
            boolean isEmpty = true;
            for (int index = 0; index < m_headerRow.size(); index++) {
                String key = m_headerRow.get(index);
                if (INVALID_COLUMN.equals(key)) {
                    continue;
                }
                Object value;
                if (index < m_scratch.size()) {
                    value = (T) m_scratch.get(index);
                } else {
                    value = "";
                }
                map.put(key, (T) value);
                if (value instanceof String && ((String) value).length() > 0) {
                    isEmpty = false;
                }
            }
            if (isEmpty) {
                // skip empty rows
                continue;
            }
            // add a row number
            m_rowNumber++;
            map.put("MapImporter#rowID", (T) Integer.toString(m_rowNumber));
            map.putAll(additionalProperties);
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        m_rowImporter.close();
    }

    @Override
    public String getFormatDescription() {
        return m_rowImporter.getFormatDescription();
    }

    @Override
    public TableDataFormat getFormat() {
        return m_rowImporter.getFormat();
    }


}
