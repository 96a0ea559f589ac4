/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.imports;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports a delimited text file line by line: each non-blank line is split into its values
 * ({@link #splitLine(String, int)}) and handed to {@link #importRecord(List, int)}. A line that
 * cannot be split, or whose number of values differs from a positive {@link #getFieldCount()}, is
 * noted as invalid and skipped.
 */
public abstract class TextImportJavaSource extends ImportJavaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Whether values may be wrapped (e.g. in quotes).
     */
    public enum VALUE_WRAPPING_MODE {
        /** Values are never wrapped. */
        NONE,
        /** Values may be wrapped. */
        OPTIONAL,
        /** Every value must be wrapped. */
        REQUIRED
    }

    private VALUE_WRAPPING_MODE m_valueWrappingMode = VALUE_WRAPPING_MODE.OPTIONAL;
    private char m_valueDelimiter = ',';
    private char m_valueWrapper = '"';
    private char m_escapeCharacter = '\\';
    private boolean m_useEscapes;

    /**
     * Returns the number of values of a record, or 0 to accept any number.
     *
     * @return int
     */
    protected abstract int getFieldCount();

    /**
     * Imports one record.
     *
     * @param record the line's values
     * @param lineNumber 1-based
     * @throws Exception if the record cannot be imported
     */
    protected abstract void importRecord(List<String> record, int lineNumber) throws Exception;

    /**
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#importData(java.io.File)
     */
    @Override
    protected void importData(File sourceFile) throws Exception {
        String encoding = getCharacterEncoding();
        Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        try (BufferedReader reader = Files.newBufferedReader(sourceFile.toPath(), charset)) {
            int lineNumber = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                List<String> record;
                try {
                    record = splitLine(line, lineNumber);
                } catch (IllegalArgumentException e) {
                    logInvalidRecord(lineNumber, e.getMessage(), null);
                    incrementSkipCount();
                    continue;
                }
                int fieldCount = getFieldCount();
                if (fieldCount > 0 && record.size() != fieldCount) {
                    logInvalidRecord(lineNumber, "Wrong number of values", record.size() + " instead of " + fieldCount);
                    incrementSkipCount();
                    continue;
                }
                importRecord(record, lineNumber);
            }
        }
    }

    /**
     * Splits a line into its values at the value delimiter. A value may be wrapped (per the
     * wrapping mode) so that it can hold the delimiter; within a wrapped value, when escapes are
     * used, the escape character makes the next character literal (with the wrapper as escape
     * character, a doubled wrapper stands for one).
     *
     * @param line String
     * @param lineNumber int
     * @return List<String>
     * @throws IllegalArgumentException if a wrapped value is not closed, is followed by something
     *         other than a delimiter, or a required wrapper is missing
     */
    protected List<String> splitLine(String line, int lineNumber) {
        List<String> values = new ArrayList<>();
        int pos = 0;
        while (true) {
            StringBuilder value = new StringBuilder();
            boolean wrapped = m_valueWrappingMode != VALUE_WRAPPING_MODE.NONE && pos < line.length()
                    && line.charAt(pos) == m_valueWrapper;
            if (wrapped) {
                pos++;
                boolean closed = false;
                while (!closed && pos < line.length()) {
                    char ch = line.charAt(pos);
                    boolean escaping = m_useEscapes && ch == m_escapeCharacter && pos + 1 < line.length()
                            && (line.charAt(pos + 1) == m_valueWrapper || line.charAt(pos + 1) == m_escapeCharacter);
                    if (escaping) {
                        value.append(line.charAt(pos + 1));
                        pos += 2;
                    } else if (ch == m_valueWrapper) {
                        closed = true;
                        pos++;
                    } else {
                        value.append(ch);
                        pos++;
                    }
                }
                if (!closed) {
                    throw new IllegalArgumentException("Line " + lineNumber + ": a wrapped value is not closed");
                }
                if (pos < line.length() && line.charAt(pos) != m_valueDelimiter) {
                    throw new IllegalArgumentException("Line " + lineNumber + ": unexpected '" + line.charAt(pos)
                            + "' after a wrapped value at position " + pos);
                }
            } else {
                if (m_valueWrappingMode == VALUE_WRAPPING_MODE.REQUIRED) {
                    throw new IllegalArgumentException("Line " + lineNumber + ": a value at position " + pos
                            + " is not wrapped");
                }
                while (pos < line.length() && line.charAt(pos) != m_valueDelimiter) {
                    value.append(line.charAt(pos++));
                }
            }
            values.add(value.toString());
            if (pos >= line.length()) {
                return values;
            }
            pos++; // the delimiter
        }
    }

    /**
     * Sets whether values may be wrapped.
     *
     * @param mode VALUE_WRAPPING_MODE
     */
    public void setValueWrappingMode(VALUE_WRAPPING_MODE mode) {
        m_valueWrappingMode = mode;
    }

    /**
     * Sets the character between values (default comma).
     *
     * @param delimiter char
     */
    protected void setValueDelimiter(char delimiter) {
        m_valueDelimiter = delimiter;
    }

    /**
     * Sets the character values are wrapped in (default double quote).
     *
     * @param wrapper char
     */
    protected void setValueWrapper(char wrapper) {
        m_valueWrapper = wrapper;
    }

    /**
     * Sets the escape character within wrapped values.
     *
     * @param escapeCharacter char
     */
    public void setEscapeCharacter(char escapeCharacter) {
        m_escapeCharacter = escapeCharacter;
    }

    /**
     * Sets whether the escape character is used.
     *
     * @param useEscapes boolean
     */
    public void setUseEscapes(boolean useEscapes) {
        m_useEscapes = useEscapes;
    }
}
