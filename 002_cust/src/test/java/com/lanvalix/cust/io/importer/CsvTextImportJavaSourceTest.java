/*
 * Tests the comma-and-quote splitting of CsvTextImportJavaSource.splitLine through a small
 * concrete subclass, checking plain, empty, wrapped, escaped and mixed terms and that badly placed
 * or unclosed wrappers raise an exception. Every test builds a fresh parser with the default
 * delimiter ',' and wrapper '"', and passes -1 as the line number.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource;

import java.util.List;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * <b>This class is intended to test split line functionality.</b>
 * 
 * @see CsvTextImportJavaSource
 *
 */
public class CsvTextImportJavaSourceTest extends TestCase
{
    /**
     * Exposes the split line functionality of CsvTextImportJavaSource for testing.
     */
    class MyCsvTextImportJavaSource extends CsvTextImportJavaSource
    {
        private static final long serialVersionUID = 1L;

        /**
         * Sets wrapping, escape and escape-use options on the parent source before any test calls
         * splitLine.
         */
        public MyCsvTextImportJavaSource() {
            this.setValueWrappingMode(TextImportJavaSource.VALUE_WRAPPING_MODE.OPTIONAL);
            this.setEscapeCharacter('\"');
            this.setUseEscapes(true);
        }
        
        /**
         * Returns a fixed zero only to satisfy the parent's abstract contract; splitting never
         * calls it.
         */
        protected int getFieldCount()
        {
            // nop
            return 0;
        }

        protected void importRecord(List<String> record, int lineCount) throws Exception
        {
            // nop
        }
        
        /**
         * Delegates unchanged to the parent parser, so every test exercises that parser's code
         * directly.
         */
        @Override
        protected List<String> splitLine(String line, int lineNumber)
        {
            return super.splitLine(line, lineNumber);
        }

        /**
         * Prints the message key and its parameter to standard error instead of recording them.
         */
        protected void logInvalidRecord(int lineNumber, String key, Object parameter)
        {
            System.err.println(key + ": " + parameter);
        }
    }
    
    @Test
    public void testUnwrappedRow()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        List<String> terms = s.splitLine("one,two,three", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("one", terms.get(0));
        assertEquals("two", terms.get(1));
        assertEquals("three", terms.get(2));
    }
    
    @Test
    public void testUnwrappedEmptyRow()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        // Each leading delimiter adds an empty term, and the trailing delimiter adds one more: two
        // commas give ["", "", ""], so the size is 3, not 2.
        List<String> terms = s.splitLine(",,", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("", terms.get(0));
        assertEquals("", terms.get(1));
        assertEquals("", terms.get(2));
    }

    @Test
    public void testWrappedRow()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        List<String> terms = s.splitLine("\"one\",\"two\",\"three\"", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("one", terms.get(0));
        assertEquals("two", terms.get(1));
        assertEquals("three", terms.get(2));
    }

    @Test
    public void testWrappedRowEscapedQuote()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        // Inside a wrapped term, a doubled wrapper becomes a single one, so "o""ne" yields o"ne;
        // this also works at the start and end of a term.
        List<String> terms = s.splitLine("\"o\"\"ne\",\"\"\"two\",\"three\"\"\"", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("o\"ne", terms.get(0));
        assertEquals("\"two", terms.get(1));
        assertEquals("three\"", terms.get(2));
    }

    @Test
    public void testWrappedDelimiter()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        // A delimiter inside wrappers is kept as text rather than ending the term.
        List<String> terms = s.splitLine("\"one,\",\"tw,o\",\",three\"", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("one,", terms.get(0));
        assertEquals("tw,o", terms.get(1));
        assertEquals(",three", terms.get(2));
    }

    @Test
    public void testWrappedRowWithTrailingWhitespace()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        try
        {
            // After the closing wrapper of "one", the next character is a space rather than a
            // delimiter or the end of the line, so splitLine throws IllegalArgumentException.
            List<String> terms = s.splitLine("\"one\" ,\"two\" ,\"three\" ", -1);
            if (terms != null)
            {
                // fail() throws AssertionFailedError, which is not an IllegalArgumentException, so
                // the test fails if splitting succeeds.
                fail();
            }
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    @Test
    public void testWrappedRowWithLeadingWhitespace()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        try
        {
            // The leading space starts an unwrapped term, and the wrapper that follows it is
            // rejected because a wrapper may only begin a term.
            List<String> terms = s.splitLine(" \"one\", \"two\", \"three\" ", -1);
            if (terms != null)
            {
                fail();
            }
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    @Test
    public void testMixedRow()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        // Wrapped and unwrapped terms may alternate within one line.
        List<String> terms = s.splitLine("one,\"two\",three", -1);
        assertNotNull(terms);
        assertEquals(3, terms.size());
        assertEquals("one", terms.get(0));
        assertEquals("two", terms.get(1));
        assertEquals("three", terms.get(2));
    }

    @Test
    public void testComplexRow()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        // Whitespace in unwrapped terms is kept as written, and whitespace inside wrappers is kept
        // along with commas and doubled quotes, giving 9 terms.
        List<String> terms = s.splitLine(
            "sample,\"sample, with comma\",\"sample \"\"with quotes\"\"\"," +
        	" leading space," +
        	"trailing space ," +
        	"\" leading space with comma ,\"," +
        	"\"trailing space with comma, \"," +
        	"\" leading space with \"\"comma and quotes\"\",\"," +
        	"\"trailing space with \"\"comma and quotes\"\", \"",
            -1);
        assertNotNull(terms);
        assertEquals(9, terms.size());
        assertEquals("sample", terms.get(0));
        assertEquals("sample, with comma", terms.get(1));
        assertEquals("sample \"with quotes\"", terms.get(2));
        assertEquals(" leading space", terms.get(3));
        assertEquals("trailing space ", terms.get(4));
        assertEquals(" leading space with comma ,", terms.get(5));
        assertEquals("trailing space with comma, ", terms.get(6));
        assertEquals(" leading space with \"comma and quotes\",", terms.get(7));
        assertEquals("trailing space with \"comma and quotes\", ", terms.get(8));
    }

    @Test
    public void testWrappedUnclosedValue()
    {
        MyCsvTextImportJavaSource s = new MyCsvTextImportJavaSource();
        try
        {
            // The second term opens a wrapper that is never closed, so the reading loop runs to
            // the end of the line and splitLine throws.
            List<String> terms = s.splitLine("\"one\",\"two", -1);
            if (terms != null)
            {
                // Catching Exception accepts any exception from splitLine, while fail()'s
                // AssertionFailedError is an Error and still escapes, so the test fails when no
                // exception occurs.
                fail();
            }
        }
        catch (Exception e)
        {
            // expected
        }
    }
}
