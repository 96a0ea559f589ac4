/*
 * Checks that a DataGrid printed by its own format method can be read back by DataGridParser. The
 * test grid has three rows and four columns, and some of its values are empty. The rows are
 * compared after printing with every combination of the three format flags.
 */
package com.lanvalix.cust.io;

import com.x2dev.utils.DataGrid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

import org.junit.Test;

public class DataGridParserTest extends TestCase {
    
    @Test
    public void testParser() throws Exception {
        
        DataGrid grid = new DataGrid();
        
        grid.append();
        grid.set("First Name", "Anna");
        grid.set("Last Name", "Field");
        grid.set("Pets", "0");
        // Empty values in different columns check that blank cells survive the round trip rather
        // than being dropped or shifting the columns.
        grid.set("Interests", "");
        
        grid.append();
        grid.set("First Name", "Carl");
        grid.set("Last Name", "Stone");
        grid.set("Pets", "1");
        grid.set("Interests", "Board Games");

        grid.append();
        grid.set("First Name", "Dora");
        grid.set("Last Name", "Brook");
        grid.set("Pets", "");
        grid.set("Interests", "Youtube");

        // The three nested loops over true and false give 2 × 2 × 2 = 8 format variants. Each
        // variant must parse back to rows equal to the original grid.
        for (boolean hideRowNumber : new boolean[] {true, false}) {
            for (boolean lastRowIsSummary : new boolean[] {true, false}) {
                for (boolean showCurrentRow : new boolean[] {true, false}) {
                    System.out.println("Testing hideRowNumber=" + hideRowNumber + ", lastRowIsSummary=" + lastRowIsSummary + ", showCurrentRow=" + showCurrentRow);
                    String str = grid.format(hideRowNumber, lastRowIsSummary, showCurrentRow);
                    System.out.println(str);
                    // The bytes use the platform default charset. This works for the ASCII-only
                    // test values.
                    InputStream inputStream = new ByteArrayInputStream(str.getBytes());
                    DataGrid newGrid = new DataGridParser().parse(inputStream);
                    assertEquals(grid.getRows(), newGrid.getRows());
                }
            }
        }
        
        grid.format(true, true, true);
        
    }

}
