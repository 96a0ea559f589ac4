package com.lanvalix.cust.io;

import com.x2dev.utils.DataGrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class DataGridParser {

  /**
   * Parse the ascii table printout of a DataGrid.
   *
   * @param in
   * @return the DataGrid containing what's in the printed file.
   * @throws IOException
   */
  public DataGrid parse(final InputStream in) throws IOException {
    DataGrid returnValue = new DataGrid();

    try (Reader r = new InputStreamReader(in, Charset.forName("UTF-8"))) {
      BufferedReader br = new BufferedReader(r);

      // skip leading blank lines
      String line = br.readLine();
      while (line.trim().length() == 0) {
        line = br.readLine();
      }

      /*
       * If the first non-blank line starts with white space, each row carries an extra leading
       * row column.
       */
      boolean containsRowColumn = Character.isWhitespace(line.charAt(0));

      // read the column headers
      line = br.readLine();
      String[] columnHeaders = line.split("\\|");
      for (int a = 0; a < columnHeaders.length; a++) {
        columnHeaders[a] = columnHeaders[a].trim();
      }

      // get the divider
      line = br.readLine();

      // get the first row
      line = br.readLine();
      while (line != null) {
        // at the end of the list, we have a divider and a line saying how many
        // rows were read in.
        if (!isDivider(line) && !(line.length() <= 0)
            && !line.startsWith("Current row number: ")) {
          String[] columns = line.split("\\|");
          returnValue.append();

          // ignore the first column
          for (int a = 1; a < columnHeaders.length; a++) {
            // skip a rowNumber column in the first position
            if (!((a == 1) & columnHeaders[a].equals("rowNumber"))) {
              if (containsRowColumn) {
                returnValue.set(columnHeaders[a], columns[a + 1].trim());
              } else {
                returnValue.set(columnHeaders[a], columns[a].trim());
              }
            }
          }
        }

        line = br.readLine();
      }
    }

    return returnValue;
  }

  /**
   * Returns true if this line is a divider line from the table printout.
   *
   * @param s
   * @return
   */
  private boolean isDivider(String s) {
    if (s.length() == 0) {
      return false;
    }

    // has to start and end with plus signs
    if (s.charAt(0) != '+') {
      return false;
    }
    if (s.charAt(s.length() - 1) != '+') {
      return false;
    }

    // after plus signs removed, must be all hyphens
    s = s.replace("+", "");
    s = s.replace("-", "");

    return (s.length() == 0);
  }
}
