/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.imports.XlsImportJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.imports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Imports the first sheet of an Excel file (.xls or .xlsx): each row's cells, as the sheet shows
 * them, are handed to {@link #importRecord(List, int)}.
 */
public abstract class XlsImportJavaSource extends ImportJavaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Imports one row.
     *
     * @param record the row's cell texts
     * @param lineNumber 1-based row number
     * @throws Exception if the row cannot be imported
     */
    protected abstract void importRecord(List<String> record, int lineNumber) throws Exception;

    /**
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#importData(java.io.File)
     */
    @Override
    protected void importData(File sourceFile) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(sourceFile, null, true)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                List<String> record = new ArrayList<>();
                for (int index = 0; index < row.getLastCellNum(); index++) {
                    Cell cell = row.getCell(index);
                    record.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                importRecord(record, row.getRowNum() + 1);
            }
        }
    }
}
