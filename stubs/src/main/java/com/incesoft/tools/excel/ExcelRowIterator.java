/* Stand-in for the host's com.incesoft.tools.excel.ExcelRowIterator (an .xlsx row reader): only the members the cust program calls. */
package com.incesoft.tools.excel;

/**
 * Walks the rows of one sheet, one row at a time.
 */
public interface ExcelRowIterator
{
    /**
     * Places the iterator before the first row.
     */
    void init();

    /**
     * Moves to the next row.
     *
     * @return true if there is such a row
     */
    boolean nextRow();

    /**
     * Returns the number of cells of the current row, up to its last non-empty cell.
     *
     * @return int
     */
    int getCellCount();

    /**
     * Returns the value of a cell of the current row as it is stored: text as text, numbers (and
     * dates, which are numbers) as their plain number text, booleans as TRUE/FALSE, errors as their code
     * (#DIV/0!), formulas as their cached value; an empty cell is null.
     *
     * @param index 0-based column
     * @return String
     */
    String getCellValue(int index);
}
