/*
 * Renders tabular data as a boxed plain-text table written to a Writer. write goes over the
 * factory's rows twice. The first pass measures each column from its header and its cell text, and
 * the second pass prints using those widths. toStrings turns each cell into one or more lines: it
 * wraps long strings and renders a nested DataGrid as a table of its own. Each row is printed as
 * many text lines as its tallest cell needs. Rows outside the m_minRow..m_maxRow range are skipped
 * in both passes but still counted, so printed row numbers stay one-based positions in the full
 * data.
 */
package com.lanvalix.cust.util.strings;

import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.DataGridIteratorFactory;
import com.lanvalix.cust.util.TableDataIteratorFactory;
import com.x2dev.utils.DataGrid;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringTable extends StringExpression {

    private static final long serialVersionUID = 1L;
    /**
     * Wrapping applies only to String cell values. Nested grids and other values are never cut to
     * this limit.
     */
    protected int m_lineLimit = 30; // maximum characters per line

    protected TableDataIteratorFactory m_factory;
    /**
     * m_minRow and m_maxRow are zero-based and inclusive. The default range shows every row.
     */
    protected int m_minRow = 0;
    protected int m_maxRow = Integer.MAX_VALUE;
    protected String[] m_columnNames;
    protected boolean m_hideRowNumber;


    public StringTable(TableDataIteratorFactory factory, String... columnNames) {
        m_factory = factory;
        m_columnNames = columnNames;
    }


    /**
     * With no column names given, every column the grid reports is included.
     */
    public StringTable(DataGrid grid, String... columnNamesToInclude) {
        if (columnNamesToInclude.length == 0)
            columnNamesToInclude = grid.getColumns().toArray(new String[grid.getColumns().size()]);
        DataGridIteratorFactory f = new DataGridIteratorFactory(grid, columnNamesToInclude);
        m_factory = f;
        m_columnNames = f.getColumnNames();
    }


    public void setLineLimit(int lineLimit) {
        m_lineLimit = lineLimit;
    }


    public int getLineLimit() {
        return m_lineLimit;
    }


    public void setRowMin(int rowMin) {
        m_minRow = rowMin;
    }


    public void setRowMax(int rowMax) {
        m_maxRow = rowMax;
    }


    public int getRowMin() {
        return m_minRow;
    }


    public int getRowMax() {
        return m_maxRow;
    }


    public void setHideRowNumber(boolean hideRowNumber) {
        m_hideRowNumber = hideRowNumber;
    }


    public boolean isHideRowNumber() {
        return m_hideRowNumber;
    }


    /**
     * If the cell's value is a String, split it on newline.
     * Also introduce some artificial newlines so no line
     * is over the line limit.
     * A nested DataGrid is rendered as a table of its own.
     */
    protected String[] toStrings(Cell<?> cell) {
        // Splits a string on newlines, then breaks any piece longer than m_lineLimit at the last
        // whitespace at or before that index, dropping that whitespace character.
        Object value = cell.getValue();
        if (value instanceof DataGrid) {
            // The nested table copies the hide-row-number setting but keeps the default line limit
            // of 30, not this table's limit.
            StringTable nestedGrid = new StringTable((DataGrid) value);
            nestedGrid.setHideRowNumber(isHideRowNumber());
            String[] lines = nestedGrid.toString(999999999).split("\\n");
            return lines;
        }
        if (value instanceof String) {
            String masterStr = (String) value;
            String[] lines = masterStr.split("\\n");
            List<String> returnValue = new ArrayList<>();

            for (String line : lines) {
                if (line.length() > m_lineLimit) {
                    // Need to split it up
                    while (line.length() > m_lineLimit) {
                        // Example with limit 10 and "hello big world": charAt(10) is 'w', the scan
                        // moves back to the space at index 9, and the result is "hello big"
                        // followed by "world".
                        int i = m_lineLimit;
                        char ch = line.charAt(i);
                        while (i > 0 && !Character.isWhitespace(ch))
                            ch = line.charAt(--i);
                        if (Character.isWhitespace(ch)) {
                            String substring = line.substring(0, i);
                            returnValue.add(substring);
                            line = line.substring(i + 1);
                        } else {
                            // No whitespace was found before the limit, so the line is kept whole
                            // and left longer than the limit.
                            returnValue.add(line);
                            line = "";
                        }
                    }
                }
                returnValue.add(line);
            }
            return returnValue.toArray(new String[returnValue.size()]);
        }
        // Values that are neither a grid nor a string become a single line from the cell's
        // toString.
        return new String[] {cell.toString()};
    }


    @Override
    public void write(Writer writer) throws IOException {
        // The first pass only measures. Widths must be known before the header and the top border
        // can be written.
        Iterator<List<Cell<?>>> iter = m_factory.getIterator();
        int[] columnWidths = new int[m_columnNames.length];

        // Define basis widths for each column (equal to their column name's
        // length)
        for (int i = 0; i < m_columnNames.length; i++) {
            columnWidths[i] = m_columnNames[i].length();
        }
        int rowIndex = 0;

        // Widen these based on actual value
        int lastPrintedRow = 0;
        while (iter.hasNext()) {
            List<Cell<?>> row = iter.next();
            if (rowIndex >= m_minRow && rowIndex <= m_maxRow) {
                for (int i = 0; i < row.size(); i++) {
                    Cell<?> cell = row.get(i);
                    String[] text = toStrings(cell);
                    for (int j = 0; j < text.length; j++)
                        columnWidths[i] = Math.max(columnWidths[i], text[j].length());
                }
                lastPrintedRow = rowIndex;
            }
            rowIndex++;
        }

        // determine the width of the row number column
        int zeroethColumnWidth = Integer.toString(lastPrintedRow + 1).length();

        StringBuilder separatorLine = new StringBuilder();
        // The top border writes spaces where the separator has dashes, so the row-number column is
        // not boxed at the top or beside the header.
        if (!m_hideRowNumber) {
            separatorLine.append('+');
            writer.append(' ');
            for (int i = 0; i < zeroethColumnWidth + 2; i++) {
                separatorLine.append('-');
                writer.append(' ');
            }
        }

        for (int i = 0; i < columnWidths.length; i++) {
            separatorLine.append('+');
            writer.append('+');
            // The +2 covers the "| " before each value and the space after it.
            for (int j = 0; j < columnWidths[i] + 2; j++) {
                separatorLine.append('-');
                writer.append('-');
            }
        }
        separatorLine.append('+');
        writer.write("+\n");

        // write the column names
        if (!m_hideRowNumber) {
            writer.write("  ");
            writer.write(padRight("", zeroethColumnWidth));
            writer.write(" ");
        }
        for (int i = 0; i < columnWidths.length; i++) {
            writer.write("| ");
            String header = m_columnNames[i];
            header = padRight(header, columnWidths[i]);
            writer.write(header);
            writer.write(" ");
        }
        writer.write("|\n");
        writer.write(separatorLine.toString() + '\n');
        // print the table data
        iter = m_factory.getIterator();
        rowIndex = 0;
        while (iter.hasNext()) {
            List<Cell<?>> row = iter.next();
            if (rowIndex >= m_minRow && rowIndex <= m_maxRow) {
                String[][] matrix = new String[row.size()][];
                int maxRows = 1;
                for (int i = 0; i < row.size(); i++) {
                    Cell<?> cell = row.get(i);
                    String[] text = toStrings(cell);
                    matrix[i] = text;
                    maxRows = Math.max(maxRows, text.length);
                }
                // A row takes up maxRows text lines. The row number appears only on the first
                // line, and shorter cells are padded with blanks.
                for (int j = 0; j < maxRows; j++) {
                    if (!m_hideRowNumber) {
                        writer.write("| ");
                        String rowText = j == 0 ? Integer.toString(rowIndex + 1) : "";
                        rowText = padRight(rowText, zeroethColumnWidth);
                        writer.write(rowText);
                        writer.write(" ");
                    }
                    for (int i = 0; i < row.size(); i++) {
                        // Column name may be longer than row values
                        writer.write("| ");
                        String text[] = matrix[i];
                        String t = j < text.length ? text[j] : "";
                        t = padRight(t, columnWidths[i]);
                        writer.write(t);
                        writer.write(" ");
                    }

                    writer.write("|\n");
                }
            }
            rowIndex++;
        }
        writer.write(separatorLine.toString() + '\n');
    }


    /**
     * Pads with spaces up to length but never cuts text, so a value wider than its column would
     * push the border out.
     */
    private String padRight(String text, int length) {
        StringBuffer sb = new StringBuffer(text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

}
