/*
 * Parses a text table drawn with '+', '-' and '|' borders into a DataGrid, one grid row per data
 * line. The first non-blank line is the top border and decides whether data lines hold one extra
 * leading cell. The next line names the columns, and every later line that is not a divider, an
 * empty line or a "Current row number: " note becomes a row. isDivider recognises the border
 * lines.
 */
package com.lanvalix.cust.io;

import com.x2dev.utils.DataGrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class DataGridParser {

	public DataGrid parse(InputStream inputStream) throws IOException {
		DataGrid returnValue = new DataGrid();
		try (Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))){
			BufferedReader br = new BufferedReader(reader);
			String line = br.readLine();
			// Skip initial newlines that might be at the beginning of the document.
			while (line.trim().length() == 0) {
				line = br.readLine();
			}

			// A top border starting with whitespace means each data value sits one cell further
			// right than its header, so it is read from components[i+1].
			boolean containsRowColumn = Character.isWhitespace(line.charAt(0));
			// Read column names
			line = br.readLine();
			// Splitting on '|' leaves index 0 holding the text before the first pipe, which is why
			// the column loop starts at 1.
			String[] columnHeaders = line.split("\\|");
			for (int i=0; i<columnHeaders.length; ++i) {
				columnHeaders[i] = columnHeaders[i].trim();
			}
			// Skip the divider below the header row
			line = br.readLine();

			line = br.readLine();
			while (line != null) {
				if (!isDivider(line) && line.length() > 0 && !line.startsWith("Current row number: ")) {
					String components[] = line.split("\\|");

					returnValue.append();

					for (int i=1; i<columnHeaders.length; ++i) {
						// A "rowNumber" header in the first real column is not copied into the
						// grid.
						if (!((i == 1) & columnHeaders[i].equals("rowNumber"))) {
							if (containsRowColumn) {
								returnValue.set(columnHeaders[i], components[i+1].trim());
							} else {
								returnValue.set(columnHeaders[i], components[i].trim());																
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
	 * True only for a non-empty line that starts and ends with '+' and holds nothing but '+' and
	 * '-', e.g. "+---+--+" gives true and "+ a +" gives false.
	 */
	private boolean isDivider(String line) {
		if (line.length() == 0)
			return false;
		if (line.charAt(0) != '+')
			return false;
		if (line.charAt(line.length()-1) != '+')
			return false;
		line = line.replace("+", "");
		line = line.replace("-", "");
		if (line.length() == 0)
			return true;
		return false;
	}
}
