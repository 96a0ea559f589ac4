/*
 * Walks a DataGrid's rows in order, turning each row map into a list of Cells ordered by the
 * chosen column names. DataGridIteratorFactory creates one per request.
 */
package com.lanvalix.cust.util;

import com.lanvalix.cust.tools.ResultsWriter;
import com.x2dev.utils.DataGrid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataGridIterator implements Iterator<List<Cell<?>>> {
    String[] m_columns;
    Iterator<Map<String, Object>> m_iterator;
    int m_row = 0;

    public DataGridIterator(DataGrid dataGrid, String... columnNamesToInclude) {
        // With no names given, every column reported by ResultsWriter is used; a given array fixes
        // both which columns appear and their order.
        m_columns = columnNamesToInclude == null || columnNamesToInclude.length == 0
                ? ResultsWriter.getColumnNames(dataGrid)
                : columnNamesToInclude;
        m_iterator = dataGrid.getRows().iterator();
    }

    @Override
    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    @Override
    public List<Cell<?>> next() {
        List<Cell<?>> returnValue = new ArrayList<>();
        Map<String, Object> currentRow = m_iterator.next();

        for (int column = 0; column < m_columns.length; column++) {
            String key = m_columns[column];
            // A name the row map does not contain yields whatever get returns for it, so the
            // cell's value may be null.
            Object value = currentRow.get(key);
            returnValue.add(new Cell(value));
        }

        m_row++;
        return returnValue;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
