/*
 * Tests that spreadsheet files are read row by row into maps keyed by each sheet's header row. The
 * write helper builds two sheets, "Fall" and "Spring", with the same layout and saves them to a
 * temporary file. The tests read that file through XlsMapImporterFactory directly or through the
 * factory that TableDataFormat chooses. They check cell values, the sheet#number row IDs and how
 * those IDs sort. Two smaller files built inline cover a repeated header on a later sheet and a
 * formula cell.
 */
package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.TableDataFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L6: reading the rows of .xls and .xlsx files as named-column maps (XlsMapImporterFactory,
 * XlsRowImporter).
 */
public class XlsMapImporterFactoryTest {

    /**
     * Holds every workbook written here and is emptied after each test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Each sheet gets a header row and data at rows 1, 3 and 4, with row 2 never created, so a
     * two-sheet workbook yields six data rows. The workbook is closed after writing and must not
     * be used again by the caller.
     */
    private File write(Workbook workbook, String name) throws Exception {
        for (String sheetName : new String[] {"Fall", "Spring"}) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("credits");
            Row row = sheet.createRow(1);
            // The sheet name goes into the text, so rows from different sheets can be told apart
            // in the results.
            row.createCell(0).setCellValue(sheetName + " course");
            row.createCell(1).setCellValue(3);
            // row 2 is missing: an empty row is skipped
            sheet.createRow(3).createCell(0).setCellValue("Seminar");
            // a row of only a number is not empty
            sheet.createRow(4).createCell(1).setCellValue(4);
        }
        File file = new File(m_folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        workbook.close();
        return file;
    }

    @Test
    public void readsEverySheetOfAnXls() throws Exception {
        File file = write(new HSSFWorkbook(), "courses.xls");
        try (MapImporter importer = new XlsMapImporterFactory(file).createMapImporter()) {
            List<Map> rows = importer.readRows();
            // Six rows means three kept rows on each of the two sheets; the absent row 2 adds
            // nothing.
            assertEquals(6, rows.size());
            assertEquals("Fall course", rows.get(0).get("name"));
            // A numeric cell comes back from the .xls reader as a Double, so the expected value is
            // 3d rather than the int 3.
            assertEquals(3d, rows.get(0).get("credits"));
            assertEquals("Fall#1", rows.get(0).get(MapImporter.ROW_ID));
            // rows.get(1) is the "Seminar" row, whose credits cell was never created; a missing
            // cell reads as an empty string, not null.
            assertEquals("", rows.get(1).get("credits"));
            assertEquals(4d, rows.get(2).get("credits"));
            // The number after # counts the rows kept on that sheet, not the sheet row index. The
            // number-only row at sheet row 4 is the third kept row, so its ID is Fall#3.
            assertEquals("Fall#3", rows.get(2).get(MapImporter.ROW_ID));
            assertEquals("Spring#2", rows.get(4).get(MapImporter.ROW_ID));
        }
        // one sheet only
        try (MapImporter importer = new XlsMapImporterFactory(file, null, 1).createMapImporter()) {
            // The third argument is a sheet index, and 1 selects only "Spring", so its three rows
            // are all that come back.
            List<Map> rows = importer.readRows();
            assertEquals(3, rows.size());
            assertEquals("Spring course", rows.get(0).get("name"));
        }
    }

    @Test
    public void readsAnXlsx() throws Exception {
        File file = write(new XSSFWorkbook(), "courses.xlsx");
        // The caller does not pick a reader here; TableDataFormat supplies the factory that
        // handles this .xlsx file.
        MapImporterFactory factory = TableDataFormat.createDefaultMapImporterFactory(file, null);
        try (MapImporter importer = factory.createMapImporter()) {
            List<Map> rows = importer.readRows();
            assertEquals(6, rows.size());
            assertEquals("Spring course", rows.get(3).get("name"));
            // Only the leading digit is checked, so the assertion holds whether the .xlsx reader
            // returns the credit as a number or as text.
            assertTrue(String.valueOf(rows.get(3).get("credits")).startsWith("3"));
            // Fall's three rows come first, so index 3 is the first Spring row.
            assertEquals("Spring#1", rows.get(3).get(MapImporter.ROW_ID));
            List<String> ids = new ArrayList<>();
            for (Map row : rows) {
                ids.add((String) row.get(MapImporter.ROW_ID));
            }
            // row IDs sort by sheet, then by number
            ids.add("Fall#10");
            // The extra "Fall#10" shows the sort is numeric within a sheet. Plain string order
            // would put "Fall#10" before "Fall#2"; this comparator puts it after Fall#3.
            Collections.sort(ids, MapImporter.ROW_ID_COMPARATOR);
            assertEquals("[Fall#1, Fall#2, Fall#3, Fall#10, Spring#1, Spring#2, Spring#3]", ids.toString());
        }
    }

    @Test
    public void laterSheetWithDuplicateHeaders() throws Exception {
        File file = new File(m_folder.getRoot(), "dup.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (String name : new String[] {"A", "B"}) {
                Sheet sheet = wb.createSheet(name);
                Row header = sheet.createRow(0);
                header.createCell(0).setCellValue("name");
                header.createCell(1).setCellValue("B".equals(name) ? "name" : "x");
                sheet.createRow(1).createCell(0).setCellValue("v");
            }
            wb.write(out);
        }
        try (MapImporter importer = new XlsMapImporterFactory(file).createMapImporter()) {
            importer.readRows();
            // Reaching this line means readRows accepted the repeated header instead of throwing
            // IllegalArgumentException.
            fail("duplicate headers on sheet B were ignored");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("stated twice"));
        }
    }

    @Test
    public void readsTheTextOfAFormula() throws Exception {
        File file = new File(m_folder.getRoot(), "formula.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Fall");
            sheet.createRow(0).createCell(0).setCellValue("name");
            sheet.createRow(1).createCell(0).setCellFormula("\"Ada\"&\" Lovelace\"");
            // Evaluating stores each formula's result in the saved file, so the importer can
            // return the computed text "Ada Lovelace" rather than the formula.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        try (MapImporter importer = new XlsMapImporterFactory(file).createMapImporter()) {
            List<Map> rows = importer.readRows();
            assertEquals("Ada Lovelace", rows.get(0).get("name"));
        }
    }
}
