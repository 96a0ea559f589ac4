/* Stand-in for the host's com.x2dev.utils.DataGrid: only the members the cust program calls. */
package com.x2dev.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory grid: a list of rows, each a map of column name to value, with a cursor on the
 * current row. Before the first row the cursor is -1; after the last, it equals the row count.
 */
public class DataGrid
{
    private final List<Map<String, Object>> m_rows = new ArrayList<>();
    private int m_currentRow = -1;

    /**
     * Creates an empty grid.
     */
    public DataGrid()
    {
        // no rows
    }

    /**
     * Appends an empty row and makes it the current row.
     */
    public void append()
    {
        append(new LinkedHashMap<String, Object>());
    }

    /**
     * Appends the given map as a row (the map itself is kept, not a copy) and makes it the current
     * row.
     *
     * @param row Map<String, Object>
     */
    public void append(Map<String, Object> row)
    {
        m_rows.add(row);
        m_currentRow = m_rows.size() - 1;
    }

    /**
     * Sets a column's value in the current row.
     *
     * @param column String
     * @param value Object
     */
    public void set(String column, Object value)
    {
        getCurrentRow().put(column, value);
    }

    /**
     * Returns the current row (the grid's own map).
     *
     * @return Map<String, Object>
     * @throws IllegalStateException if the cursor is before the first or after the last row
     */
    public Map<String, Object> getCurrentRow()
    {
        if (m_currentRow < 0 || m_currentRow >= m_rows.size())
        {
            throw new IllegalStateException("No current row (row " + m_currentRow + " of " + m_rows.size() + ")");
        }
        return m_rows.get(m_currentRow);
    }

    /**
     * Returns the grid's own list of rows; changes to it (e.g. sorting) change the grid.
     *
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getRows()
    {
        return m_rows;
    }

    /**
     * Returns the column names found in the rows, in the order they first appear (row by row, key by
     * key).
     *
     * @return List<String>
     */
    public List<String> getColumns()
    {
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, Object> row : m_rows)
        {
            columns.addAll(row.keySet());
        }
        return new ArrayList<>(columns);
    }

    /**
     * Moves the cursor before the first row.
     */
    public void beforeTop()
    {
        m_currentRow = -1;
    }

    /**
     * Moves the cursor to the next row.
     *
     * @return true if there is such a row, false if the cursor went past the last row
     */
    public boolean next()
    {
        if (m_currentRow + 1 < m_rows.size())
        {
            m_currentRow++;
            return true;
        }
        m_currentRow = m_rows.size();
        return false;
    }

    /**
     * Returns the cursor: the 0-based index of the current row, -1 before the first row, the row
     * count after the last.
     *
     * @return int
     */
    public int currentRowNumber()
    {
        return m_currentRow;
    }

    /**
     * Moves the cursor to the given 0-based row; -1 is before the first row and the row count is
     * after the last.
     *
     * @param row int
     * @throws IndexOutOfBoundsException if <code>row</code> is outside -1..rowCount()
     */
    public void gotoRow(int row)
    {
        if (row < -1 || row > m_rows.size())
        {
            throw new IndexOutOfBoundsException("Row " + row + " of " + m_rows.size());
        }
        m_currentRow = row;
    }

    /**
     * Returns the number of rows.
     *
     * @return int
     */
    public int rowCount()
    {
        return m_rows.size();
    }

    /**
     * Returns true if the grid has no rows.
     *
     * @return boolean
     */
    public boolean isEmpty()
    {
        return m_rows.isEmpty();
    }

    /**
     * Prints the grid as a text table: a header of the column names between dividers, one line per
     * row, and a closing divider. Values are shown by <code>String.valueOf</code>, null as blank.
     *
     * @param hideRowNumber leave out the leading column of 1-based row numbers
     * @param lastRowIsSummary put a divider before the last row
     * @param showCurrentRow add a last line "Current row number: n" with the cursor
     * @return String
     */
    public String format(boolean hideRowNumber, boolean lastRowIsSummary, boolean showCurrentRow)
    {
        List<String> columns = getColumns();
        int[] widths = new int[columns.size()];
        for (int column = 0; column < widths.length; column++)
        {
            widths[column] = columns.get(column).length();
            for (Map<String, Object> row : m_rows)
            {
                widths[column] = Math.max(widths[column], text(row.get(columns.get(column))).length());
            }
        }
        int numberWidth = String.valueOf(m_rows.size()).length();

        StringBuilder divider = new StringBuilder("+");
        for (int width : widths)
        {
            divider.append(repeat('-', width + 2)).append('+');
        }
        String rowDivider = (hideRowNumber ? "" : "+" + repeat('-', numberWidth + 2)) + divider;
        String indent = hideRowNumber ? "" : repeat(' ', numberWidth + 3);

        StringBuilder out = new StringBuilder();
        out.append(indent).append(divider).append('\n');
        out.append(indent).append(line(columns.toArray(new String[0]), widths)).append('\n');
        out.append(rowDivider).append('\n');
        for (int index = 0; index < m_rows.size(); index++)
        {
            if (lastRowIsSummary && index > 0 && index == m_rows.size() - 1)
            {
                out.append(rowDivider).append('\n');
            }
            if (!hideRowNumber)
            {
                out.append("| ").append(pad(String.valueOf(index + 1), numberWidth, true)).append(' ');
            }
            String[] values = new String[columns.size()];
            for (int column = 0; column < values.length; column++)
            {
                values[column] = text(m_rows.get(index).get(columns.get(column)));
            }
            out.append(line(values, widths)).append('\n');
        }
        out.append(rowDivider).append('\n');
        if (showCurrentRow)
        {
            out.append("Current row number: ").append(m_currentRow).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns one table line "| a | b |" with each cell padded to its width.
     *
     * @param cells String[]
     * @param widths int[]
     * @return String
     */
    private static String line(String[] cells, int[] widths)
    {
        StringBuilder line = new StringBuilder("|");
        for (int column = 0; column < cells.length; column++)
        {
            line.append(' ').append(pad(cells[column], widths[column], false)).append(" |");
        }
        return line.toString();
    }

    /**
     * Pads a string with spaces to the width, on the left or on the right.
     *
     * @param value String
     * @param width int
     * @param alignRight boolean
     * @return String
     */
    private static String pad(String value, int width, boolean alignRight)
    {
        String padding = repeat(' ', width - value.length());
        return alignRight ? padding + value : value + padding;
    }

    /**
     * Returns a string of <code>count</code> times the character.
     *
     * @param ch char
     * @param count int
     * @return String
     */
    private static String repeat(char ch, int count)
    {
        char[] chars = new char[Math.max(0, count)];
        Arrays.fill(chars, ch);
        return new String(chars);
    }

    /**
     * Returns the text of a cell value: blank for null.
     *
     * @param value Object
     * @return String
     */
    private static String text(Object value)
    {
        return value == null ? "" : String.valueOf(value);
    }
}
