package com.lanvalix.cust.io.importer;

import com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class provides the basic logic for processing a CSV file that may use a textWrapper,
 * such as the " character for wrapping. This is a stricter CSV parser than those using (a delimiter) 
 * as a split/join function. Lines must not contain newlines; multiline cell values are not supported.
 * Cells are not trimmed; trimming can be added in the extender by overriding splitLine(...).
 */
public abstract class CsvTextImportJavaSource extends TextImportJavaSource
{
    private static final long serialVersionUID = 1L;

    /**
     * Is the character that denotes the "cell break", for example it is the "," in excel. 
     */
    protected char m_delimiter = ',';
    
    /**
     * Is the character that denotes a word wrapping, for example it is the " in excel.
     */
    protected char m_wrapper = '"';

    /**
     * Returns a List<String> representing all terms in one line, with the wrappers removed
     * and doubled wrappers inside a wrapped term reduced to a single wrapper.
     *
     * @param line - one CSV line, <b>WITHOUT NEWLINES</b>. This logic currently
     * only works for one-line entries.
     *
     * @throws IllegalArgumentException if a wrapper is not closed, is followed by something
     * other than a delimiter, or occurs anywhere but at the start of a term.
     */
    protected List<String> splitLine(String line, int lineNumber)
    {
        List<String> returnValue = new ArrayList<String> ();
        int pos = 0;
        while(pos < line.length()) // For each term
        {
            char ch = line.charAt(pos); // First character of the term.
            boolean reading = true; // Each term until the logic says otherwise is a normal term.
            StringBuilder sb = new StringBuilder();
            if(ch == m_wrapper) // This is a wrapped cell
            {
                pos++; // Skip the opening wrapper.
                while(reading && pos < line.length())
                {
                    ch = line.charAt(pos); // Get this character to parse.
                    char next = pos + 1 < line.length() ? line.charAt(pos + 1) : (char)0xFFFF;
                    if(ch == m_wrapper) // Wrapper character to be dealt with.
                    {
                        if(next == m_wrapper) // Doubled wrapper stands for a literal wrapper
                        {
                            sb.append(ch);
                            pos++; // This should increment twice.
                        }
                        else // The wrapper probably ends at this position.
                        {
                            reading = false;
                            // Warn the user that they forgot something or the end will not be parsed correctly
                            if(next != m_delimiter && next != (char)0xFFFF)
                            {
                                throw new IllegalArgumentException("The only expected character after a "
                                        + "wrapper is a delimiter. Unexpected character " + next + " at "
                                        + "position " + (pos + 1));
                            }
                        }
                    }
                    else // Any other character to just absorb into the final term.
                    {
                        sb.append(ch);
                    }
                    pos++;
                }

                if(reading) // The closing wrapper was never found
                {
                    throw new IllegalArgumentException("The last term in this row is not correctly closed. "
                            + "This may be the case with multiline cell values, which this parser does not yet support.");
                }
            }
            else if(ch != m_delimiter) // This is a normal cell
            {
                while(reading && pos < line.length())
                {
                    ch = line.charAt(pos);
                    if(ch == m_wrapper) // Just throw an exception if this occurs here
                    {
                        throw new IllegalArgumentException("The wrapper character " + m_wrapper + " should only occur as the first character in a term.");
                    }
                    else if(ch == m_delimiter)
                    {
                        reading = false;
                    }
                    else
                    {
                        sb.append(ch);
                        pos++;
                    }
                }
            }
            // If (ch == m_delimiter) then it just goes right to this next line and then continues
            // Add the new term, whether blank, normal or wrapped
            returnValue.add(sb.toString());
            pos++; // Skip the delimiter that ended this term
        }

        // If the last char is a delimiter
        if(line.length() > 0 && line.charAt(line.length() - 1) == m_delimiter)
        {
            // Add a blank column
            returnValue.add("");
        }

        return returnValue;
    }
}
