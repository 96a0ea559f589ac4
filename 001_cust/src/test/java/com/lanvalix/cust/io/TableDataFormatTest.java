/*
 * Checks that CSV and fixed-width files are read as lists of maps keyed by column header, each
 * also carrying a row ID, and that filters added to a MapImporterFactory act on every row before
 * readRows returns it. Each test writes its input into a JUnit temporary folder, builds a factory
 * from that file, adds filters, then reads through a MapImporter closed by try-with-resources. The
 * last test round-trips a CsvFormat through Java serialization and compares its settings.
 */
package com.lanvalix.cust.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.importer.ImposeMaxNumberLengthFilter;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.util.MapFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L6: reading CSV and fixed-width files as named-column maps, with filters (TableDataFormat and the
 * map importers).
 */
public class TableDataFormatTest {

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
     * files made by write never outlive one test and names may repeat across tests.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        // newFile throws if the folder already holds a file of that name, so each call within one
        // test needs its own name.
        File file = m_folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsCsvRowsAsMaps() throws Exception {
        // Input lines: a header whose middle name is empty, one full row, an empty line, a line of
        // only delimiters, and a line with one value; two maps come out, so both the empty line
        // and the delimiter-only line count as empty.
        File csv = write("people.csv", "name,,amount\nAnn,x,12.3456\n\n,,\nBob\n");
        MapImporterFactory factory = TableDataFormat.createDefaultMapImporterFactory(csv, "UTF-8");
        // A limit of 5 turns 12.3456 into 12.34: five characters, the decimal point included, cut
        // rather than rounded, since rounding would give 12.35.
        factory.addFilter(new ImposeMaxNumberLengthFilter(5, (com.lanvalix.cust.io.importer.ImportResults) null));
        try (MapImporter<String> importer = factory.createMapImporter()) {
            List<Map> rows = importer.readRows();
            // the blank-header column is left out, empty rows are skipped, short rows are padded
            assertEquals(2, rows.size());
            assertEquals("Ann", rows.get(0).get("name"));
            assertEquals("12.34", rows.get(0).get("amount"));
            assertEquals(null, rows.get(0).get(""));
            // ROW_ID values are strings counting from 1 over the rows actually returned: Bob, on
            // the fifth line of the file, gets 2, not 4.
            assertEquals("1", rows.get(0).get(MapImporter.ROW_ID));
            // Bob's line has a single value, so the missing amount comes back as an empty string
            // rather than null.
            assertEquals("", rows.get(1).get("amount"));
            assertEquals("2", rows.get(1).get(MapImporter.ROW_ID));
        }
        try {
            // The catch takes any RuntimeException, so this check passes whatever unchecked
            // exception the factory throws for the .txt file.
            TableDataFormat.createDefaultMapImporterFactory(write("people.txt", "a\n"), null);
            fail();
        } catch (RuntimeException e) {
            // only .csv, .xls and .xlsx
        }
        try {
            // Header a appears twice, and the factory is rejected at creation, before any importer
            // reads a row.
            TableDataFormat.createDefaultMapImporterFactory(write("twice.csv", "a,b,a\n1,2,3\n"), null);
            fail();
        } catch (IllegalArgumentException e) {
            // headers must be unique
        }
    }

    @Test
    public void splitsFixedWidthRowsThroughAFilter() throws Exception {
        // Widths 3 and 4 split each 7-character line by position: abc1234 gives code abc and
        // number 1234.
        FixedWidthFormat format = new FixedWidthFormat(StandardCharsets.UTF_8, new int[] {3, 4});
        File file = write("codes.txt", "abc1234\ndef5678\n");
        MapImporterFactory factory = format.createMapImporterFactory(file, new String[] {"code", "number"});
        // one row becomes two: they get sub-row IDs
        factory.addFilter(new MapFilter<String, String>() {
            @Override
            public Map<String, String>[] filter(Map<String, String> row) {
                Map<String, String> copy = new HashMap<>(row);
                copy.put("code", row.get("code").toUpperCase());
                return new Map[] {row, copy};
            }
        });
        try (MapImporter<String> importer = factory.createMapImporter()) {
            // getColumns lists the given names in order and appends ROW_ID last.
            assertArrayEquals(new String[] {"code", "number", MapImporter.ROW_ID}, importer.getColumns());
            List<Map> rows = importer.readRows();
            assertEquals(4, rows.size());
            assertEquals("DEF", rows.get(3).get("code"));
            assertEquals("5678", rows.get(3).get("number"));
            // A sub-row ID joins the source row number and the position within the filter's output
            // with a dot: the copy made from the second line is 2.2.
            assertEquals("2.2", rows.get(3).get(MapImporter.ROW_ID));
        }
        try {
            // A zero width fails in the constructor, before any file is read.
            new FixedWidthFormat(StandardCharsets.UTF_8, new int[] {3, 0});
            fail();
        } catch (IllegalArgumentException e) {
            // widths are positive
        }
    }

    @Test
    public void csvFormatSurvivesSerialization() throws Exception {
        // Tab as delimiter and a null text qualifier, which getTextQualifier still returns as null
        // after the round trip.
        CsvFormat format = new CsvFormat(StandardCharsets.ISO_8859_1, '\t', null, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(format);
        }
        CsvFormat copy = (CsvFormat) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(format, copy);
        assertEquals('\t', copy.getDelimiter());
        assertEquals(null, copy.getTextQualifier());
        assertEquals(StandardCharsets.ISO_8859_1, copy.getCharset());
        // toString uses the charset's canonical name and spells a tab delimiter as the word tab.
        assertEquals("CSV: ISO-8859-1, delimiter=tab", copy.toString());
    }
}
