/*
 * Drives each row exporter with small CellGroups and checks the exact text or the parsed structure
 * it writes. A CellGroup carries a name, two descriptive texts and its column headers; exporters
 * write the headers before the first row of a group, and writeNoData writes the headers with no
 * rows. CSV and fixed-width exporters take one group per output and refuse a second, while the
 * HTML, XLS and zip exporters give each distinct group its own tab, sheet or entry, adding a
 * number to a repeated name. Output is read only after close, which for HTML still writes a page
 * when no group came in.
 */
package com.lanvalix.cust.io.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.FixedWidthFormat;
import com.lanvalix.cust.io.exporter.RowExporter.CellGroup;
import com.lanvalix.cust.util.Cell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.junit.Test;

/**
 * L8: exporting rows as CSV, fixed width, HTML, XLS, JSON and zip (the RowExporter family).
 */
public class RowExporterTest {

    /**
     * PEOPLE and CLASSES share the name People but have different columns, which is what produces
     * the People 2 sheet and zip entry below; the two middle strings are the texts the HTML test
     * finds in its page.
     */
    private static final CellGroup PEOPLE = new CellGroup("People", "All people", "Who is who", "name", "age");
    private static final CellGroup CLASSES = new CellGroup("People", null, null, "class");

    @Test
    public void writesCsv() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument is written as the first line, above the header row.
        try (CsvRowExporter exporter = new CsvRowExporter(CsvFormat.DEFAULT, out, "# export")) {
            exporter.writeStrings(PEOPLE, "Doe, Jane", "41");
            // Quotes inside a cell are doubled and the cell is wrapped in quotes, so say "hi"
            // becomes "say ""hi"""; a null cell leaves nothing between the last delimiter and the
            // line end.
            exporter.writeStrings(PEOPLE, "say \"hi\"", null);
            try {
                // The refused group does not break the exporter: the two rows already written
                // still appear in the output.
                exporter.writeStrings(CLASSES, "Math");
                fail();
            } catch (IllegalArgumentException e) {
                // one group per text file
            }
        }
        assertEquals("# export\nname,age\n\"Doe, Jane\",41\n\"say \"\"hi\"\"\",\n", out.toString("UTF-8"));

        // This format has a null text qualifier, so a cell holding the comma delimiter cannot be
        // quoted and writeStrings throws MissingTextQualifierException.
        try (CsvRowExporter exporter = new CsvRowExporter(new CsvFormat(StandardCharsets.UTF_8, ',', null),
                new ByteArrayOutputStream())) {
            exporter.writeStrings(PEOPLE, "Doe, Jane", "41");
            fail();
        } catch (CsvRowExporter.MissingTextQualifierException e) {
            // a delimiter in a cell needs a text qualifier
        }
    }

    @Test
    public void writesFixedWidth() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each cell is padded with spaces to its width, 5 then 3: the header becomes name plus one
        // space and age, and the row Ann plus two spaces and 7 plus two spaces.
        FixedWidthRowExporter exporter = new FixedWidthRowExporter(
                new FixedWidthFormat(StandardCharsets.UTF_8, new int[] {5, 3}), out);
        exporter.writeNoData(PEOPLE);
        exporter.writeStrings(PEOPLE, "Ann", "7");
        try {
            // Annabel has 7 characters against a width of 5; the row is refused and none of it
            // reaches the output.
            exporter.writeStrings(PEOPLE, "Annabel", "7");
            fail();
        } catch (IllegalArgumentException e) {
            // too wide for its column
        }
        exporter.close();
        assertEquals("name age\nAnn  7  \n", out.toString("UTF-8"));
    }

    @Test
    public void writesHtml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (HtmlRowExporter exporter = new HtmlRowExporter(out, "Report")) {
            // Cell text is HTML-escaped: the angle brackets come out as &lt; and &gt;.
            exporter.writeStrings(PEOPLE, "Ann <A>", "7");
        }
        String html = out.toString("UTF-8");
        assertTrue(html, html.contains("Report"));
        assertTrue(html, html.contains("Ann &lt;A&gt;"));
        assertTrue(html, html.contains("age"));

        out = new ByteArrayOutputStream();
        try (HtmlRowExporter exporter = new HtmlRowExporter(out, "Report")) {
            exporter.writeNoData(PEOPLE);
            exporter.writeStrings(new CellGroup("Classes", null, null, "class"), "Math");
        }
        html = out.toString("UTF-8");
        // two groups: one tab each, the description above the table
        assertTrue(html, html.contains("Who is who") && html.contains("Math") && html.contains("All people"));

        out = new ByteArrayOutputStream();
        // An exporter closed with no group written still produces a page, carrying a no-data
        // message.
        new HtmlRowExporter(out, "Report").close();
        assertTrue(out.toString("UTF-8").contains("No data was available."));
    }

    @Test
    public void writesXls() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Dropping the slash and both brackets gives StudentsTeachers all of them here, 33
        // characters; cutting to 28 leaves StudentsTeachers all of them.
        CellGroup longName = new CellGroup("Students/Teachers [all of them here]", null, null, "n");
        try (XlsRowExporter exporter = new XlsRowExporter(out)) {
            // writeCells keeps the Integer as a number, so the age is stored as a numeric cell
            // rather than as text.
            exporter.writeCells(PEOPLE, new Cell<>("Ann"), new Cell<>(Integer.valueOf(7)));
            // writeNoData still creates a sheet holding the header row, which is why three sheets
            // are counted.
            exporter.writeNoData(CLASSES);
            exporter.writeStrings(longName, "x");
        }
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(3, workbook.getNumberOfSheets());
            HSSFSheet sheet = workbook.getSheet("People");
            assertEquals("age", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
            assertEquals(7d, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
            // same short name, other columns: a second sheet; reserved characters out, 28 characters at most
            assertEquals("class", workbook.getSheet("People 2").getRow(0).getCell(0).getStringCellValue());
            assertEquals("StudentsTeachers all of them", workbook.getSheetName(2));
        }
    }

    @Test
    public void writesJson() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonExporter exporter = new JsonExporter(out, "UTF-8")) {
            // The quote, slash and newline in the name come out as backslash-quote,
            // backslash-slash and backslash-n; the null age is written as an empty string.
            exporter.writeStrings(PEOPLE, "A \"q\"/b\n", null);
            Map<String, Object> map = new LinkedHashMap<>();
            // Numbers in a list are written as strings and a null element as an empty string.
            map.put("list", Arrays.asList(1, null));
            map.put("map", new TreeMap<>(Map.of("k", "v")));
            // A byte array is written as Base64 text.
            map.put("bytes", "hi".getBytes(StandardCharsets.UTF_8));
            exporter.writeMap(map);
        }
        String json = out.toString("UTF-8");
        // The expected text fixes the whitespace exactly: one tab per nesting level, a blank line
        // after the opening bracket, a space after the comma between list items, and the nested
        // map on a single line.
        assertEquals("[\n\n\t{\n\t\t\"name\": \"A \\\"q\\\"\\/b\\n\",\n\t\t\"age\": \"\"\n\t},"
                + "\n\t{\n\t\t\"list\": [\n\t\t\t\"1\", \n\t\t\t\"\"\n\t\t],\n\t\t\"map\": {\"k\" : \"v\"},"
                + "\n\t\t\"bytes\": \"aGk=\"\n\t}\n]", json);
    }

    @Test
    public void writesAZipOfCsvFiles() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ZipExporter.Csv writes each group to its own CSV entry named after the group.
        try (ZipExporter exporter = new ZipExporter.Csv(out)) {
            exporter.writeStrings(PEOPLE, "Ann", "7");
            exporter.writeStrings(CLASSES, "Math");
            // A group with a null name goes into an entry named Untitled.csv, holding only its
            // header line.
            exporter.writeNoData(new CellGroup(null, null, null, "empty"));
        }
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // Entries are kept in archive order, so the map's toString shows the order in which
            // groups were first written.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        assertEquals("{People.csv=name,age\nAnn,7\n, People 2.csv=class\nMath\n, Untitled.csv=empty\n}",
                entries.toString());
    }

    @Test
    public void quotesLineBreaksInCsv() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CsvRowExporter exporter = new CsvRowExporter(CsvFormat.DEFAULT, out)) {
            // A line break inside a cell makes the cell quoted, and the newline is kept as it is
            // between the quotes.
            exporter.writeStrings(PEOPLE, "Ann\nLee", "7");
        }
        assertEquals("name,age\n\"Ann\nLee\",7\n", out.toString("UTF-8"));
    }
}
