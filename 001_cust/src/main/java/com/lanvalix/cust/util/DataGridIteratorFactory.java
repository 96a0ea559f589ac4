/*
 * Keeps a grid and an optional column selection so callers can obtain any number of fresh
 * iterators, each starting again at the first row.
 */
package com.lanvalix.cust.util;

import com.lanvalix.cust.tools.ResultsWriter;
import com.x2dev.utils.DataGrid;

import java.util.Arrays;

public class DataGridIteratorFactory implements TableDataIteratorFactory {
    protected DataGrid m_grid;
    protected String[] m_columnNamesToInclude;

    public DataGridIteratorFactory(DataGrid dataGrid, String... columnNamesToInclude) {
        m_grid = dataGrid;
        m_columnNamesToInclude = columnNamesToInclude;
    }

    @Override
    public DataGridIterator getIterator() {
        return new DataGridIterator(m_grid, m_columnNamesToInclude);
    }
    
    public String[] getColumnNames() {
        // Same default rule as the iterator; a chosen list comes back as a copy, so editing the
        // result leaves the stored selection and later iterators untouched.
        return m_columnNamesToInclude == null || m_columnNamesToInclude.length == 0
                ? ResultsWriter.getColumnNames(m_grid)
                : Arrays.copyOf(m_columnNamesToInclude, m_columnNamesToInclude.length);
    }
}
