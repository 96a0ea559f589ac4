/* Stand-in for the host's com.incesoft.tools.excel.support.XLSXReaderSupport (an .xlsx row reader): only the members the cust program calls. */
package com.incesoft.tools.excel.support;

import com.incesoft.tools.excel.ExcelRowIterator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the rows of one sheet of an .xlsx file; hands on to POI's XSSF reader.
 */
public class XLSXReaderSupport
{
    private File m_inputFile;
    private XSSFWorkbook m_workbook;
    private XSSFSheet m_sheet;

    /**
     * Sets the file to read.
     *
     * @param inputFile File
     */
    public void setInputFile(File inputFile)
    {
        m_inputFile = inputFile;
    }

    /**
     * Opens the file (read-only) and selects a sheet.
     *
     * @param sheetIndex 0-based sheet
     * @throws IllegalStateException if the file cannot be read as .xlsx
     */
    public void open(int sheetIndex)
    {
        try
        {
            m_workbook = new XSSFWorkbook(OPCPackage.open(m_inputFile, PackageAccess.READ));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read \"" + m_inputFile + "\" as .xlsx", e);
        }
        if (sheetIndex >= m_workbook.getNumberOfSheets())
        {
            m_workbook.getPackage().revert();
        }
        m_sheet = m_workbook.getSheetAt(sheetIndex);
    }

    /**
     * Returns an iterator over the rows of the selected sheet that hold cells.
     *
     * @return ExcelRowIterator
     */
    public ExcelRowIterator rowIterator()
    {
        return new ExcelRowIterator()
        {
            private Iterator<Row> m_rows;
            private Row m_row;

            @Override
            public void init()
            {
                m_rows = m_sheet.rowIterator();
                m_row = null;
            }

            @Override
            public boolean nextRow()
            {
                m_row = m_rows.hasNext() ? m_rows.next() : null;
                return m_row != null;
            }

            @Override
            public int getCellCount()
            {
                return Math.max(0, m_row.getLastCellNum());
            }

            @Override
            public String getCellValue(int index)
            {
                Cell cell = m_row.getCell(index);
                if (cell == null)
                {
                    return null;
                }
                CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType()
                        : cell.getCellType();
                switch (type)
                {
                    case NUMERIC:
                        return NumberToTextConverter.toText(cell.getNumericCellValue());
                    case BOOLEAN:
                        return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                    case STRING:
                        return cell.getStringCellValue();
                    case ERROR:
                        return FormulaError.forInt(cell.getErrorCellValue()).getString();
                    default:
                        return null;
                }
            }
        };
    }

    /**
     * Closes the file.
     *
     * @throws IOException if closing fails
     */
    public void close() throws IOException
    {
        if (m_workbook != null)
        {
            m_workbook.close();
            m_workbook = null;
        }
    }
}
