/*
 * Adapts RowExporter to text formats that hold one table. The first write remembers its group and
 * emits the column names as a header row. Later groups must have the same columns. Each row
 * reaches the subclass as strings from each cell's toString.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.util.Cell;

import java.util.Arrays;
import java.util.List;

public abstract class SimpleTextRowExporter extends RowExporter
{
    protected CellGroup m_cellGroup;
    protected boolean m_cellGroupDefined;

    public SimpleTextRowExporter()
    {
        super();
        m_cellGroupDefined = false;
    }

    protected abstract void writeCells(String... row) throws Exception;

    @Override
    public void writeCells(CellGroup group, List<Cell<?>> row) throws Exception
    {
        String[] copy = new String[row.size()];
        for (int a = 0; a < row.size(); a++)
        {
            copy[a] = row.get(a).toString();
        }
        doWriteCells(group, copy);
    }

    private void doWriteCells(CellGroup group, String... values) throws Exception
    {
        if (m_cellGroupDefined)
        {
            // Only column names are compared, so a group with another short name but identical
            // columns is accepted.
            List<String> columnsA = Arrays.asList(m_cellGroup.getColumnNames());
            List<String> columnsB = Arrays.asList(group.getColumnNames());

            if (!columnsA.equals(columnsB))
            {
                throw new IllegalArgumentException(
                        "only one group is allowed (" +
                                m_cellGroup.getShortName() + " != " +
                                group.getShortName() + ")");
            }
        }
        else
        {
            m_cellGroupDefined = true;
            m_cellGroup = group;

            String[] columnNames = m_cellGroup.getColumnNames();
            // A String[] argument selects the abstract String... overload, so the header goes to
            // the subclass as an ordinary row.
            this.writeCells(columnNames);
        }

        // A null values array, as sent by writeNoData, writes the header on first use but no data
        // row.
        if (values != null)
        {
            this.writeCells(values);
        }
    }

    @Override
    public void writeNoData(CellGroup cellGroup) throws Exception
    {
        doWriteCells(cellGroup, (String[]) null);
    }
}
