/*
 * Tests FixedWidthRowImporter, which splits each line into cells by the column widths of a
 * FixedWidthFormat. The first test reads a bundled resource file and checks a header row and the
 * rows after it. The second test checks how the importer handles a line shorter than the total of
 * the widths.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.FixedWidthRowImporter;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class FixedWidthRowImporterTest extends TestCase {

	public void testRowImporter() throws Exception {
		// The widths add up to 13+22+46+53+54+124+627+8 = 947 characters per line, and the last
		// width covers the grade column.
		int[] columnWidths = new int[] {13, 22, 46, 53, 54, 124, 627, 8};
		FixedWidthFormat format = new FixedWidthFormat(
				Charset.forName("UTF-8"), columnWidths);

		// The resource name has no leading slash, so it is looked up in the resources folder
		// beside this class's package.
		try (InputStream in = FixedWidthRowImporterTest.class.getResourceAsStream("resources/mini_voc_tech.prn")) {
			try (FixedWidthRowImporter importer = new FixedWidthRowImporter(format, in)) {
				// The same list is passed to every nextRow call. The index assertions after each
				// call only hold if the importer refills the list from index 0 with the new row.
				List<String> row = new ArrayList<String>();
				importer.nextRow(row);
				// Cells are trimmed before comparing because a fixed-width cell keeps the padding
				// that fills it to its width.
				assertEquals("FrameworkDBID", row.get(0).trim());
				assertEquals("Code", row.get(1).trim());
				assertEquals("Cluster", row.get(2).trim());
				assertEquals("Framework", row.get(3).trim());
				assertEquals("Strand", row.get(4).trim());
				assertEquals("Topic", row.get(5).trim());
				assertEquals("Text", row.get(6).trim());
				assertEquals("Grades", row.get(7).trim());

				importer.nextRow(row);
				assertEquals("12398", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01", row.get(1).trim());
				assertEquals("2014 Agriculture and Natural Resources", row.get(2).trim());
				assertEquals("Agricultural Mechanics", row.get(3).trim());
				assertEquals("1:Safety and Health Knowledge and Skills", row.get(4).trim());
				assertEquals("A:Fundamentals of Health and Safety", row.get(5).trim());
				assertEquals("Describe and apply health and safety regulations.", row.get(6).trim());
				assertEquals("Grade:HS", row.get(7).trim());

				importer.nextRow(row);
				assertEquals("12399", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.01", row.get(1).trim());
				assertEquals("2014 Agriculture and Natural Resources", row.get(2).trim());
				assertEquals("Agricultural Mechanics", row.get(3).trim());
				assertEquals("1:Safety and Health Knowledge and Skills", row.get(4).trim());
				assertEquals("A:Fundamentals of Health and Safety", row.get(5).trim());
				// This long sentence must fit inside the 627-character text column and come back
				// as one cell.
				assertEquals("Identify, describe and apply health and safety regulations that apply to specific tasks and "
						+ "jobs. Students must complete a safety credential program, e.g., "
						+ "Occupational Safety and Health Administration 10, CareerSafe "
						+ "and ServSafe.", row.get(6).trim());
				assertEquals("Grade:HS", row.get(7).trim());

				// From here on only the first two columns are checked. This confirms that rows
				// keep advancing in order.
				importer.nextRow(row);
				assertEquals("12400", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.02", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12401", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.03", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12402", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.04", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12403", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.05", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12404", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.01.06", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12405", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.02", row.get(1).trim());

				importer.nextRow(row);
				assertEquals("12406", row.get(0).trim());
				assertEquals("VANR.VAGME.1.A.02.01", row.get(1).trim());			

			}
		}
	}

	public void testLineShorterThanColumns() throws Exception {
		// Three columns of width 3 need 9 characters, but the line below has only 6.
		FixedWidthFormat format = new FixedWidthFormat(Charset.forName("UTF-8"), new int[] {3, 3, 3});
		try (InputStream in = new StringDataSource("abcdef\n").getInputStream();
				FixedWidthRowImporter importer = new FixedWidthRowImporter(format, in)) {
			List<String> row = new ArrayList<String>();
			// A short line still counts as a row, so nextRow returns true.
			assertTrue(importer.nextRow(row));
			// The missing third column comes back as an empty cell, not as an absent element, and
			// the newline is not part of any cell.
			assertEquals("[abc, def, ]", row.toString());
		}
	}
}
