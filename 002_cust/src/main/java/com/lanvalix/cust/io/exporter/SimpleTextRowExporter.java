package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.util.Cell;

import java.util.Arrays;
import java.util.List;

/**
 * Base for exporters that write rows to raw-string files, for formats such as CSV, TSV,
 * Fixed-Width, etc. Only one cell group is allowed; its column names are written as the first row.
 */
public abstract class SimpleTextRowExporter extends RowExporter {
    protected CellGroup m_cellGroup;
    protected boolean m_cellGroupDefined = false;

    @Override
    public void writeCells(CellGroup group, List<Cell<?>> row) throws Exception {
        String[] values = new String[row.size()];

        for (int a = 0; a < row.size(); a += 1) {
            values[a] = row.get(a).toString();
        }

        doWriteCells(group, values);
    }

    private void doWriteCells(CellGroup group, String... values) throws Exception {
        if (m_cellGroupDefined) {
            List<String> columnsA = Arrays.asList(m_cellGroup.getColumnNames());
            List<String> columnsB = Arrays.asList(group.getColumnNames());

            if (!columnsA.equals(columnsB)) {
                throw new IllegalArgumentException("only one group is allowed (" +
                        m_cellGroup.getShortName() +
                        " != " +
                        group.getShortName() +
                        ")");
            }
        }
        else {
            m_cellGroupDefined = true;
            m_cellGroup = group;

            String[] columnNames = m_cellGroup.getColumnNames();

            writeCells(columnNames);
        }

        if (values != null) {
            writeCells(values);
        }
    }

    @Override
    public void writeNoData(CellGroup cellGroup) throws Exception {
        doWriteCells(cellGroup, null);
    }

    /**
     * There is one call to this method per row.
     *
     * @throws Exception
     */
    protected abstract void writeCells(String... values) throws Exception;
}
