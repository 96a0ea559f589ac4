/*
 * Checks that StringTable renders a DataGrid as an ASCII box table. Each test fills a grid row by
 * row with append() followed by set(column, value), builds a StringTable from it and compares the
 * lines of toString() or toString(int) with expected text. The cases cover plain output with and
 * without the row-number column, a cell value long enough to make the output span more lines, and
 * cells whose values are themselves DataGrids, drawn as nested tables.
 */
package com.lanvalix.cust.util.strings;

import com.x2dev.utils.DataGrid;

import junit.framework.TestCase;

public class StringTableTest extends TestCase {

	public void testOutput() {

		DataGrid grid = new DataGrid();

		// Each append() starts a new row, and the set calls after it fill that row; the columns
		// appear in the order they are first set.
		grid.append();
		grid.set("Last Name", "Potter");
		grid.set("First Name", "Harry");

		grid.append();
		grid.set("Last Name", "Granger");
		grid.set("First Name", "Hermione");

		grid.append();
		grid.set("Last Name", "Weasley");
		grid.set("First Name", "Ron");

		StringTable table = new StringTable(grid);
		// Splitting on the newline gives one array entry per rendered line, so each border and row
		// can be checked exactly.
		String[] lines = table.toString().split("\n");

		// The header and its top border are indented four spaces because the row-number column, "|
		// 1 ", has no header. Each column is as wide as its longest text plus a space on either
		// side: "Last Name" is 9 characters against 7 for "Granger", so it gets 11 dashes.
		assertEquals("    +-----------+------------+", lines[0]);
		assertEquals("    | Last Name | First Name |", lines[1]);
		assertEquals("+---+-----------+------------+", lines[2]);
		assertEquals("| 1 | Potter    | Harry      |", lines[3]);
		assertEquals("| 2 | Granger   | Hermione   |", lines[4]);
		assertEquals("| 3 | Weasley   | Ron        |", lines[5]);
		assertEquals("+---+-----------+------------+", lines[6]);
		
		// The flag is changed on the same instance and the table is rendered again; the four-space
		// indent and the number column both disappear while the data columns keep their widths.
		table.setHideRowNumber(true);
		lines = table.toString().split("\n");
		assertEquals("+-----------+------------+", lines[0]);
		assertEquals("| Last Name | First Name |", lines[1]);
		assertEquals("+-----------+------------+", lines[2]);
		assertEquals("| Potter    | Harry      |", lines[3]);
		assertEquals("| Granger   | Hermione   |", lines[4]);
		assertEquals("| Weasley   | Ron        |", lines[5]);
		assertEquals("+-----------+------------+", lines[6]);
	}
	public void testMultilineOutput(){		
		
		DataGrid grid = new DataGrid();

		grid.append();
		grid.set("Last Name", "Potter");
		grid.set("First Name", "Harry");

		grid.append();
		grid.set("Last Name", "Granger");
		grid.set("First Name", "Hermione");

		grid.append();
		grid.set("Last Name", "Well, technically this is \"Snape\", but we also learned he's half Prince in the 6th book, so it should be Snape but you might occasionally see Prince.");
		grid.set("First Name", "Severus");
		
		// The long Last Name value makes the three-row table take twelve lines instead of the
		// seven seen in testOutput.
		String[] lines = new StringTable(grid).toString(9999).split("\n");
		assertEquals(12,lines.length);
	}
	public void testNestedTables(){
		DataGrid master = new DataGrid();
		DataGrid watchlistObject = new DataGrid();
		watchlistObject.append();
		watchlistObject.set("Name","Riddle, Tom");
		watchlistObject.append();
		watchlistObject.set("Name","Malfoy, Draco");
		watchlistObject.append();
		watchlistObject.set("Name","Umbridge, Delores");
		
		DataGrid schoolObject = new DataGrid();
		schoolObject.append();
		schoolObject.set("Name","Hogwarts");
		schoolObject.set("Building","Castle-like");
		schoolObject.set("Security","Mostly Magic");
		
		DataGrid dumbledoreObject = new DataGrid();
		dumbledoreObject.append();
		dumbledoreObject.set("First","Albus");
		dumbledoreObject.set("Brother","Aberforth");
		dumbledoreObject.set("Familiar","Hawkes");
		
		master.append();
		// A DataGrid can be stored as a cell value, and the renderer then draws it as a table
		// inside that cell.
		master.set("Terror Watchlist",watchlistObject);
		master.set("Star Pupil","Granger, Hermione");
		master.set("School",schoolObject);
		master.set("Headmaster",dumbledoreObject);
		
		StringTable table = new StringTable(master);
		// The regex "\\n" splits on the same newline character as "\n" does above.
		String[] lines = table.toString(99999).split("\\n");
		assertEquals("    +---------------------------+-------------------+-----------------------------------------------+--------------------------------------+", lines[0]);
		assertEquals("    | Terror Watchlist          | Star Pupil        | School                                        | Headmaster                           |", lines[1]);
		assertEquals("+---+---------------------------+-------------------+-----------------------------------------------+--------------------------------------+", lines[2]);
		// A nested table keeps its own indented header and row numbers. The outer column is two
		// wider than the nested table: the 25-character watchlist table gets 27 dashes.
		assertEquals("| 1 |     +-------------------+ | Granger, Hermione |     +----------+-------------+--------------+ |     +-------+-----------+----------+ |", lines[3]);
		assertEquals("|   |     | Name              | |                   |     | Name     | Building    | Security     | |     | First | Brother   | Familiar | |", lines[4]);
		assertEquals("|   | +---+-------------------+ |                   | +---+----------+-------------+--------------+ | +---+-------+-----------+----------+ |", lines[5]);
		assertEquals("|   | | 1 | Riddle, Tom       | |                   | | 1 | Hogwarts | Castle-like | Mostly Magic | | | 1 | Albus | Aberforth | Hawkes   | |", lines[6]);
		// Nested tables with fewer lines are padded with blank cell lines up to the tallest cell,
		// here the seven-line watchlist. The outer row number appears only on the first of those
		// lines.
		assertEquals("|   | | 2 | Malfoy, Draco     | |                   | +---+----------+-------------+--------------+ | +---+-------+-----------+----------+ |",lines[7]);
		assertEquals("|   | | 3 | Umbridge, Delores | |                   |                                               |                                      |",lines[8]);
		assertEquals("|   | +---+-------------------+ |                   |                                               |                                      |", lines[9]);
		assertEquals("+---+---------------------------+-------------------+-----------------------------------------------+--------------------------------------+", lines[10]);
	}

}
