package com.lanvalix.cust.io.exporter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class CsvWriter {

    /** Write a single record of values. 
     * @param writer The writer to append to.
     */
    public static void write(Writer writer, char delimiter, Character textQualifier, boolean applyTextQualifierToAllCells, boolean appendEndOfLine, String... cells) throws IOException {
        // With no cells, only the optional line end is written.
        for (int i = 0, n = cells.length; i < n; i++) {
            if (i != 0) {
                writer.append(delimiter);
            }
            String s = cells[i];
            // A null cell is written as an empty cell.
            if (s == null) {
                s = "";
            }
            boolean useTextQualifier = applyTextQualifierToAllCells || s.indexOf(delimiter) != -1;
            // The qualifier, '\n' or '\r' in a value forces quoting only when a qualifier is set;
            // without one they are written raw.
            if (textQualifier != null && (s.indexOf(textQualifier) != -1 || s.indexOf('\n') != -1 || s.indexOf('\r') != -1)) {
                useTextQualifier = true;
            }
            if (useTextQualifier) {
                // Text qualifier necessary.
                if (textQualifier == null) {
                    // Reached when quoting is forced or the cell holds the delimiter but no
                    // qualifier is set, e.g. ',' with cell "a,b".
                    throw new CsvRowExporter.MissingTextQualifierException("This data requires a text qualifier, because at least one cell value contains the delimiter.");
                }
                // Open text qualifier
                writer.append(textQualifier);
                // Content
                for (int j = 0, m = s.length(); j < m; j++) {
                    char c = s.charAt(j);
                    // With '"' as qualifier, He said "hi" is written as "He said ""hi""".
                    if (c == textQualifier) {
                        writer.append(textQualifier);
                        writer.append(textQualifier); // Escape with two instances of text qualifier character
                    } else {
                        writer.append(c);
                    }
                }
                // Close text qualifier
                writer.append(textQualifier);
                
            } else {
                // No text qualifier necessary
                writer.append(s);
            }
        }
        if (appendEndOfLine) {
            // Records end with '\n' only, never "\r\n".
            writer.append('\n');
        }
    }

    /** Write a single record of values. 
     * @param writer The writer to append to.
     */
    public static void write(OutputStreamWriter writer, char delimiter, Character textQualifier, boolean appendEndOfLine, List<String> allCells) throws IOException {
        // This overload never forces the qualifier onto every cell.
        write(writer, delimiter, textQualifier, false, appendEndOfLine, allCells.toArray(new String[allCells.size()]));
    }
}
