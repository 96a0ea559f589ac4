/*
 * Checks how ImportResults counts and reports the problems of an import. One test adds import
 * exceptions, a skipped attribute and a plain exception to two items, then checks the error and
 * warning counts and the row IDs kept in the exception log. The other two tests write small Excel
 * or CSV inputs to a temporary folder and record failures against their rows. They then render the
 * log as HTML and check that the extra column of a later sheet is shown and that rows past the
 * log's capacity are only counted.
 */
package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L7: the results of an import: errors and warnings by row and by kind.
 */
public class ImportResultsTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void testAddThrowable() {
        ImportResults results = new ImportResults(true, new HtmlOverlayManager());

        // addThrowable returns true when the throwable counts as a problem; this exception is an
        // error of row 1 with no column names.
        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("1", "bad date", "Dates could not be read.", null)));
        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("2", "bad date", "Dates could not be read.", null)));
        // The extra true marks this exception as a warning, so row 2 now has both an error and a
        // warning.
        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("2", "cut", "Text was cut.", null, true)));
        // a skipped attribute without alarm is no problem at all
        assertFalse(results.addThrowable(results.getImportDataItem(),
                SkipAttributeException.Alarm.NONE.create("name", "Person", "3", 0, null)));

        // With false, the error count is 2, one for each of rows 1 and 2, and it stays 2 after the
        // initialization item fails below; with true, it is 1 here and rises to 2 then.
        assertEquals(2, results.getErrorCount(false));
        assertEquals(1, results.getWarningCount(false));
        assertEquals(1, results.getWarningCount(true));
        assertFalse(results.getImportExceptionLog().errorRowIDs.contains("3"));
        assertTrue(results.getImportExceptionLog().warningRowIDs.contains("2"));

        // any other problem is an error of the item
        assertEquals(1, results.getErrorCount(true));
        // A throwable that is not an ImportException still counts as a problem, as the true return
        // shows.
        assertTrue(results.addThrowable(results.getInitializationItem(), new IllegalStateException("broken")));
        assertEquals(2, results.getErrorCount(true));
        assertEquals(2, results.getErrorCount(false));
    }

    @Test
    public void testErrorTableOfSheetsWithMoreColumns() throws Exception {
        File file = new File(m_folder.getRoot(), "courses.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // The Spring sheet has a third column, room, that Fall lacks, and the HTML table must
            // still show it.
            String[][] headers = {{"name", "credits"}, {"name", "credits", "room"}};
            for (int s = 0; s < headers.length; s++) {
                Sheet sheet = workbook.createSheet(s == 0 ? "Fall" : "Spring");
                Row header = sheet.createRow(0);
                Row row = sheet.createRow(1);
                // Each sheet gets a header row and one data row of values v0, v1 and, on Spring,
                // v2.
                for (int c = 0; c < headers[s].length; c++) {
                    header.createCell(c).setCellValue(headers[s][c]);
                    row.createCell(c).setCellValue("v" + c);
                }
            }
            workbook.write(out);
        }
        ImportResults results = new ImportResults(true, new HtmlOverlayManager());
        // Row IDs take the form sheet#row, and the last argument names the column at fault.
        results.addThrowable(results.getImportDataItem(), new ImportException("Fall#1", "bad", "Bad name.", new String[] {"name"}));
        results.addThrowable(results.getImportDataItem(), new ImportException("Spring#1", "bad", "Bad name.", new String[] {"name"}));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IndentedPrintStream writer = new IndentedPrintStream(bytes, true, "UTF-8");
        // The component reads the input through the factory, which is how the room header, found
        // only in the file, can reach the HTML.
        results.getImportExceptionLog().getHtmlComponent(new XlsMapImporterFactory(file), new HtmlOverlayManager())
                .writeHtml(new HtmlPage(bytes, "results"), "log", writer);
        assertTrue(bytes.toString("UTF-8").contains("room"));
    }

    @Test
    public void testRowsPastCapacityAreCounted() throws Exception {
        File file = m_folder.newFile("persons.csv");
        // The file holds a header and three data rows, one for each failure added below.
        Files.write(file.toPath(), "lastName\nA\nB\nC\n".getBytes(StandardCharsets.UTF_8));
        ImportResults results = new ImportResults(true, new HtmlOverlayManager());
        // With a capacity of 1, the log keeps the details of one row only; the other rows are just
        // counted.
        results.getImportExceptionLog().setCapacity(1);
        for (String rowID : new String[] {"1", "2", "3"}) {
            results.addThrowable(results.getImportDataItem(), new ImportException(rowID, "bad row " + rowID, "Bad.", null));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IndentedPrintStream writer = new IndentedPrintStream(bytes, true, "UTF-8");
        results.getImportExceptionLog().getHtmlComponent(new CsvMapImporterFactory(file, CsvFormat.DEFAULT, null),
                new HtmlOverlayManager()).writeHtml(new HtmlPage(bytes, "results"), "log", writer);
        String html = bytes.toString("UTF-8");
        // Three rows failed and one was kept, so the page reports the 2 left out.
        assertTrue(html.contains("there are 2 rows with problems that I did <em>not</em> include"));
        // The message of row 3 is past capacity and must not appear in the page.
        assertFalse(html.contains("bad row 3"));
    }
}
