/*
 * Tests CsvRowImporter, which reads rows from an InputStream under a CsvFormat made of charset,
 * delimiter and text qualifier. Each case wraps an in-memory row from StringDataSource, or a
 * classpath resource, in a stream. It then builds an importer in try-with-resources and calls
 * nextRow to fill a list of cell values. The checks cover trimming of spaces around qualified
 * cells and the line and position that TextParserException reports for malformed qualifiers. They
 * also cover the mandatory-qualifier flag of CsvFormat and a multi-row file with quotes and commas
 * inside cells.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.CsvRowImporter;
import com.lanvalix.cust.io.importer.RowImporter;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import junit.framework.ComparisonFailure;
import junit.framework.TestCase;

import org.junit.Test;

public class CSVRowImporterTest extends TestCase {

  @Test
  public void testWhitespace() throws Exception {
    // Spaces before an opening qualifier and after a closing one are dropped, so " \"two\"" yields
    // two and "\"four\" " yields four.
    String row = "one, \"two\",three,\"four\" ,five";
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try (CsvRowImporter importer = new CsvRowImporter(new CsvFormat(Charset.defaultCharset(), ',', '"'), in)) {
        List<String> cellValues = new ArrayList<>();
        importer.nextRow(cellValues);
        assertEquals("one", cellValues.get(0));
        assertEquals("two", cellValues.get(1));
        assertEquals("three", cellValues.get(2));
        assertEquals("four", cellValues.get(3));
        assertEquals("five", cellValues.get(4));
      }
    }
  }

  @Test
  public void testKnownErrors() throws Exception {
    String row = "one, \"two\" x,three,\"four\" ,five";
    testError(row, 0, 11);

    // A second qualified value after the closed one is also an error, reported at position 11
    // where its opening qualifier stands.
    row = "one, \"two\" \"extra\",three,\"four\" ,five";
    testError(row, 0, 11);

    // A qualifier that follows unqualified text in the same cell is rejected at position 6, the
    // qualifier itself.
    row = "one,x \"two\",three,\"four\" ,five";
    testError(row, 0, 6);

    // A qualifier left open to the end of input gives no position, so the error carries -1 for
    // both line and position, or EOFException is thrown instead.
    row = "one,\"unclosed quotation";
    testError(row, -1, -1);
  }

  /**
   * Expects nextRow on the single row to fail with TextParserException at the given zero-based
   * line and position; the importer is closed before either catch runs.
   */
  private void testError(String row, int lineNumber, int linePosition) throws Exception {
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try (CsvRowImporter importer = new CsvRowImporter(new CsvFormat(Charset.defaultCharset(), ',', '"'), in)) {
        List<String> cellValues = new ArrayList<>();
        importer.nextRow(cellValues);
      }
      // fail throws an assertion error that neither catch clause handles, so a row that parses
      // cleanly fails the test.
      fail("an error was expected");
    } catch (TextParserException e) {
      // Prints the row with a caret under the reported position, so the output shows the offending
      // character.
      System.out.println(row);
      for (int x = 0; x < e.getLinePosition(); x++) {
        System.out.print(' ');
      }
      System.out.println('^');
      assertEquals(lineNumber, e.getLineNumber());
      assertEquals(linePosition, e.getLinePosition());
    } catch (EOFException ex) {
      // an EOFException is also accepted as the expected error
    }
  }

  @Test
  public void testIncludeQualifiers() throws Exception {
    // The I stands for "include qualifiers".
    CsvFormat csvfI = new CsvFormat(Charset.defaultCharset(), ',', '"', true);
    // The O stands for "optional qualifiers"
    CsvFormat csvfO = new CsvFormat(Charset.defaultCharset(), ',', '"', false);

    // With qualifiers required, the unqualified cells "one" and "three" must make nextRow throw.
    String row = "one,\"two\",three";
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try {
        try (CsvRowImporter importer = new CsvRowImporter(csvfI, in)) {
          List<String> cellValues = new ArrayList<>();
          importer.nextRow(cellValues);
          // fail raises AssertionFailedError, an Error rather than an Exception, so the catch
          // below does not swallow it and a lenient parse still fails the test.
          fail("this format should fail, because not all cell values had text qualifiers.");
        }
      } catch (Exception ex) {
        // expected
      }
    }

    // With qualifiers optional, the same mixed row parses and the qualifiers are stripped from
    // "two".
    row = "one,\"two\",three";
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try (CsvRowImporter importer = new CsvRowImporter(csvfO, in)) {
        List<String> cellValues = new ArrayList<>();
        importer.nextRow(cellValues);
        assertEquals("one", cellValues.get(0));
        assertEquals("two", cellValues.get(1));
        assertEquals("three", cellValues.get(2));
      }
    }

    // A row with every cell qualified is accepted by both formats and gives the same values.
    row = "\"one\",\"two\",\"three\"";
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try (CsvRowImporter importer = new CsvRowImporter(csvfI, in)) {
        List<String> cellValues = new ArrayList<>();
        importer.nextRow(cellValues);
        assertEquals("one", cellValues.get(0));
        assertEquals("two", cellValues.get(1));
        assertEquals("three", cellValues.get(2));
      }
    }

    // The same row is read again through a fresh stream, because the previous stream was consumed
    // and closed.
    try (InputStream in = new StringDataSource(row).getInputStream()) {
      try (CsvRowImporter importer = new CsvRowImporter(csvfO, in)) {
        List<String> cellValues = new ArrayList<>();
        importer.nextRow(cellValues);
        assertEquals("one", cellValues.get(0));
        assertEquals("two", cellValues.get(1));
        assertEquals("three", cellValues.get(2));
      }
    }
  }

  @Test
  public void testRowImporter() throws Exception {
    // Expected cells, header first, in file order; some values hold literal double quotes or
    // commas, which the importer must keep inside a single cell.
    String[][] rows = new String[][]{
            {"FrameworkDBID", "Code", "Cluster", "Framework", "Strand", "Topic", "Text", "Grades"},
            new String[]{
                    "12113",
                    "VANR.VAGME.2.B.04.01",
                    "2014 Agriculture and Natural Resources",
                    "Agricultural Mechanics",
                    "2:Technical Knowledge and Skills",
                    "B:Agricultural Machinery and Equipment",
                    "Identify the appropriate use of \"on and off\" fluids.",
                    "Grade:HS"
            },
            new String[]{
                    "9782",
                    "VANR.VANIM.2.J.02.02",
                    "2014 Agriculture and Natural Resources",
                    "Animal Science",
                    "2:Technical Knowledge and Skills",
                    "J:Animal Science Concentration: Companion Animals - Companion Animal Agribusiness Service Skills",
                    "Prepare an advertising message incorporating multimedia, print and/or audio technologies.",
                    "Grade:HS"
            },
            new String[]{
                    "9783",
                    "VANR.VANIM.2.J.02.03",
                    "2014 Agriculture and Natural Resources",
                    "Animal Science",
                    "2:Technical Knowledge and Skills",
                    "J:Animal Science Concentration: Companion Animals - Companion Animal Agribusiness Service Skills",
                    "Research and analyze market information for trends.",
                    "Grade:HS"
            },
            new String[]{
                    "9784",
                    "VANR.VANIM.2.J.02.04",
                    "2014 Agriculture and Natural Resources",
                    "Animal Science",
                    "2:Technical Knowledge and Skills",
                    "J:Animal Science Concentration: Companion Animals - Companion Animal Agribusiness Service Skills",
                    "Identify entrepreneurial opportunities within the pet industry such as Doggie Day Cares and Pet \"Hotels.\"",
                    "Grade:HS"
            },
            new String[]{
                    "9785",
                    "VANR.VANIM.2.J.02.05",
                    "2014 Agriculture and Natural Resources",
                    "Animal Science",
                    "2:Technical Knowledge and Skills",
                    "J:Animal Science Concentration: Companion Animals - Companion Animal Agribusiness Service Skills",
                    "**Advanced** Develop a marketing plan for a companion animal agribusiness.",
                    "Grade:HS"
            }
    };
    // The resource is decoded as UTF-8, whereas the other tests use the platform default charset.
    CsvFormat format = new CsvFormat(Charset.forName("UTF-8"), ',', '"');
    // The path is relative to this class's package on the classpath; getResourceAsStream returns
    // null when the resource is absent, hence the explicit check.
    try (InputStream in = CSVRowImporterTest.class.getResourceAsStream("resources/csv-test.csv")) {
      if (in == null) {
        throw new NullPointerException("Could not load resource "
                + '"' + "resources/csv-test.csv" + '"' + '.');
      }
      try (RowImporter importer = new CsvRowImporter(format, in)) {
        int rowNumber = 0;
        List<String> row = new ArrayList<>();
        // nextRow returns false once no rows remain; the same list is passed on every call, so the
        // size check only holds if nextRow leaves just the current row's cells in it.
        while (importer.nextRow(row)) {
          try {
            // Cells are compared first so that a mismatch names the differing value; the size
            // check after the loop catches extra trailing cells.
            for (int x = 0; x < rows[rowNumber].length; x++) {
              assertEquals(rows[rowNumber][x], row.get(x));
            }
            assertEquals(rows[rowNumber].length, row.size());
            rowNumber++;
          } catch (ComparisonFailure c) {
            System.err.println("rowNumber: " + rowNumber + ", " + "row: " + row);
            throw c;
          }
        }
      }
    }
  }
}
