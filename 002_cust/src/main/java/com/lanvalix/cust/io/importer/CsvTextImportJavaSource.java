package com.lanvalix.cust.io.importer;

import com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Very simple code to parse delimited data one row per line.
 * <p>
 * This does not (presently) handle newlines in multiline cells.
 * 
 * @see TextImportJavaSource
 */
public abstract class CsvTextImportJavaSource extends TextImportJavaSource
{

    private static final long serialVersionUID = 1L;

    /*
     * A wrapper character inside a wrapped term is escaped by doubling it.
     */
    protected char m_delimiter = ',';
    protected char m_wrapper = '"';

    /**
     * Break the line into terms, correctly interpreting escaped wrappers, keeping leading and
     * trailing whitespace, and throwing an IllegalArgumentException if a wrapper is found outside
     * the start of a term or a wrapped term is not closed.
     */
    protected List<String> splitLine(String incoming, int lineCount)
    {
        List<String> returnValue = new ArrayList<>();
        for (int a = 0; a < incoming.length(); a++)
        {
            char ch = incoming.charAt(a);
            boolean reading = true;
            StringBuilder sb = new StringBuilder();

            if (ch == m_wrapper)
            {
                // consume the wrapper
                a++;

                while (reading && a < incoming.length())
                {
                    ch = incoming.charAt(a);
                    char next = (a + 1 < incoming.length()) ?
                        incoming.charAt(a + 1) :
                        '\uFFFF';

                    if (ch == m_wrapper)
                    {
                        if (next == m_wrapper)
                        {
                            sb.append(ch);
                            // consume the extra wrapper
                            a++;
                        }
                        else
                        {
                            reading = false;
                            if (!(next == m_delimiter || next == '\uFFFF'))
                            {
                                throw new IllegalArgumentException(
                                    "The only expected character after a wrapper is a delimiter. " +
                                        "Unexpected character " + next + " at position " +
                                        (a + 1));
                            }
                        }
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    a++;
                }
                if (reading)
                {
                    throw new IllegalArgumentException("The last term in this row is not " +
                        "correctly closed. This may be the case with multiline cell values, " +
                        "which this parser does not yet support.");
                }
            }
            else if (ch != m_delimiter)
            {
                while (reading && a < incoming.length())
                {
                    ch = incoming.charAt(a);
                    if (ch == m_wrapper)
                    {
                        throw new IllegalArgumentException("The wrapper character " + m_wrapper +
                            " should only occur as the first character in a term.");
                    }
                    else if (ch == m_delimiter)
                    {
                        reading = false;
                    }
                    else
                    {
                        sb.append(ch);
                        a++;
                    }
                }
            }

            returnValue.add(sb.toString());
        }
        if (!incoming.isEmpty() && incoming.charAt(incoming.length() - 1) == m_delimiter)
        {
            returnValue.add("");
        }
        return returnValue;
    }
}
