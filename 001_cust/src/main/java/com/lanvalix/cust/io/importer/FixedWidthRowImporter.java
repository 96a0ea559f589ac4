/*
 * Splits each line of text into columns of fixed character widths taken from a FixedWidthFormat,
 * reading lines through a LookAheadReader built on the given stream with the format's charset.
 * Column widths are not validated against the line; short lines yield shorter or empty columns.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.FixedWidthFormat;
import com.lanvalix.cust.io.LookAheadReader;
import com.lanvalix.cust.io.TextParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

/** 
 * This class does no validation on the widths of the columns, and does VERY LITTLE parsing
 * as a result, and therefore is extendable for overriding nextRow(List)
 */
public class FixedWidthRowImporter extends RowImporter<String> implements TextParser
{
    FixedWidthFormat m_format;
    InputStream m_in;
    LookAheadReader m_reader;
    /**
     * Width of each column in characters; its length fixes how many fields every row gets.
     */
    int[] m_widths;
    
    public FixedWidthRowImporter(FixedWidthFormat format, File sourceFile) throws IOException
    {
        this(format, new FileInputStream(sourceFile));
    }

    public FixedWidthRowImporter(FixedWidthFormat format, InputStream in) throws IOException
    {
        m_format = format;
        m_in = in;
        m_reader = new LookAheadReader(new InputStreamReader(in, format.getCharset()));
        m_widths = format.getColumnWidths();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            m_reader.close();
        }
        finally
        {
            // The stream is closed in finally so it is still closed if closing the reader throws.
            m_in.close();
        }
    }

    @Override
    public FixedWidthFormat getFormat()
    {
        return m_format;
    }

    @Override
    public String getFormatDescription()
    {
        return m_format.toString();
    }

    @Override
    public boolean nextRow(List<String> row) throws Exception
    {
        row.clear();
        
        String line = m_reader.readLine(10000);
        
        // An empty line is treated like end of input, so reading stops at the first blank line.
        if(line == null || line.length() == 0)
        {
            return false;
        }
        
        int i = 0;
        for(int col=0; col<m_widths.length; col++)
        {
            // Both bounds are clamped to the line length: widths {3,4} on "ABCDE" give "ABC" and
            // "DE", and on "AB" give "AB" and "".
            row.add(line.substring(Math.min(i, line.length()), Math.min(i + m_widths[col], line.length())));
            i += m_widths[col];
        }
        
        return true;
    }
    
    @Override
    public Charset getCharset()
    {
        return m_format.getCharset();
    }
}
