/*
 * Writes one row of cell values as delimited text, wrapping a cell in the text qualifier when
 * quoting is forced or the content needs it. The list overload turns its values into an array and
 * calls the varargs method with forced quoting off. Both write straight to the caller's writer and
 * neither flushes nor closes it.
 */
package com.lanvalix.cust.io.exporter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes delimited rows of text to a writer.
 */
public class CsvWriter {

    /**
     * Appends a row to the writer.
     *
     * @param writer Writer
     * @param delimiter char
     * @param textQualifier Character
     * @param alwaysApplyTextQualifier boolean
     * @param appendNewLine boolean
     * @param row String...
     * @throws IOException
     */
    public static void write(final Writer writer, final char delimiter, final Character textQualifier, final boolean alwaysApplyTextQualifier, final boolean appendNewLine, final String... row) throws IOException {
        int size = row.length;
        for (int columnIndex = 0; columnIndex < size; columnIndex++) {
            // The delimiter goes before every cell except the first, so a row of n cells gets n-1
            // delimiters.
            if (columnIndex != 0) {
                writer.append(delimiter);
            }
            String value = row[columnIndex];
            // A null cell is written as an empty cell, so the column count stays the same.
            if (value == null) {
                value = "";
            }
            boolean requiresTextQualifier = alwaysApplyTextQualifier || value.indexOf(delimiter) != -1;
            if (textQualifier != null && (value.indexOf(textQualifier) != -1 || value.indexOf('\n') != -1 || value.indexOf('\r') != -1)) {
                requiresTextQualifier = true;
            }

            if (!requiresTextQualifier) {
                writer.append(value);
            } else {
                // Quoting is required but there is no qualifier, because quoting was forced or the
                // value contains the delimiter.
                if (textQualifier == null) {
                    throw new CsvRowExporter.MissingTextQualifierException("This data requires a text qualifier, because at least one cell value contains the delimiter.");
                }
                writer.append(textQualifier.charValue());
                int length = value.length();
                for (int charIndex = 0; charIndex < length; charIndex++) {
                    char ch = value.charAt(charIndex);
                    // Embedded qualifiers are doubled. With '"' as the qualifier, the value a"b is
                    // written as "a""b".
                    if (ch == textQualifier.charValue()) {
                        writer.append(textQualifier.charValue());
                        writer.append(textQualifier.charValue());
                    } else {
                        writer.append(ch);
                    }
                }
                writer.append(textQualifier.charValue());
            }
        }
        // Only '\n' ends the row, whatever the platform's line separator is.
        if (appendNewLine) {
            writer.append('\n');
        }
    }

    public static void write(final OutputStreamWriter writer, final char delimiter, final Character textQualifier, final boolean appendNewLine, final List<String> values) throws IOException {
        write(writer, delimiter, textQualifier, false, appendNewLine, values.toArray(new String[values.size()]));
    }
}
