/*
 * Reads delimited text one row per call to nextRow, walking the input a character at a time
 * through a LookAheadReader that can peek one character ahead. Delimiter, text qualifier, charset
 * and the all-cells-quoted rule all come from the CsvFormat given at construction. A qualified
 * field keeps delimiters and line breaks as text, and a doubled qualifier inside it stands for one
 * literal qualifier. A CRLF, a lone LF or a lone CR ends a row. The row counter and the reader
 * position together give the row and offset reported in parse errors.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.LookAheadReader;
import com.lanvalix.cust.io.TextParser;
import com.lanvalix.cust.io.TextParserException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

public class CsvRowImporter extends RowImporter<String> implements TextParser
{
    /**
     * A field that grows past this many characters, quoted or not, raises a TextParserException,
     * so 10000 characters is the longest field accepted.
     */
    private static final Integer FIELD_LIMIT = new Integer(10000);
    protected CsvFormat m_format;
    protected LookAheadReader m_reader;
    /**
     * Zero-based row index used in error messages; the finally block in nextRow raises it on every
     * call, including calls that throw or return false.
     */
    protected int m_rowNumber = 0;

    public CsvRowImporter(File file) throws IOException
    {
        this(CsvFormat.DEFAULT, new FileInputStream(file));
    }
    
    public CsvRowImporter(CsvFormat format, File file) throws IOException
    {
        this(format, new FileInputStream(file));
    }
    
    public CsvRowImporter(InputStream in) throws IOException
    {
        this(CsvFormat.DEFAULT, in);
    }
    
    /**
     * @param in InputStream that will be closed by the CsvRowImporter
     */
    public CsvRowImporter(CsvFormat format, InputStream in) throws IOException
    {
        // The format is checked before use because the reader's charset and every parsing rule
        // come from it.
        if(format == null)
        {
            throw new NullPointerException();
        }
        
        m_format = format;
        m_reader = new LookAheadReader(new InputStreamReader(in, format.getCharset()));
    }
    
    @Override
    public void close() throws IOException
    {
        m_reader.close();
    }

    @Override
    public CsvFormat getFormat()
    {
        return m_format;
    }

    @Override
    public String getFormatDescription()
    {
        return m_format.toString();
    }

    /**
     * Clears row, then fills it with the fields of the next row; returns false only when end of
     * input is reached with no field read. Example with a comma delimiter and a double-quote
     * qualifier: input a,"x""y" then LF gives ["a", "x\"y"] and true.
     */
    @SuppressWarnings("null")
    @Override
    public boolean nextRow(List<String> row) throws Exception
    {
        row.clear();
        StringBuffer currentField = null;
        // Position at the start of this row, so error offsets are counted from the row start
        // rather than from the start of the input.
        long lastLineStart = m_reader.getPosition();
        
        boolean usedTextQualifier = false;
        
        Character textQualifier = m_format.getTextQualifier();
        
        try
        {
            while(true)
            {
                char current = m_reader.current();
                
                // EOF
                if(current == (char)0xFFFF)
                {
                    // At end of input a pending field is kept, and a trailing delimiter still
                    // gives an empty last field: "a," gives ["a", ""], while empty input returns
                    // false.
                    if(currentField != null)
                    {
                        row.add(currentField.toString());
                    }
                    else if(row.size() > 0)
                    {
                        row.add("");
                    }
                    
                    return row.size() > 0;
                }
                // TEXT QUALIFIER
                else if(textQualifier != null && current == textQualifier)
                {
                    // we're starting a new field with a text qualifier and we havn't added any text yet
                    if(currentField == null || currentField.toString().trim().length() == 0)
                    {
                        currentField = new StringBuffer();
                        usedTextQualifier = true;
                        m_reader.next();
                        
                        // Reads up to the closing qualifier; line breaks are appended as text
                        // here, so one field may span lines, and end of input before the close
                        // throws EOFException.
                        while(true)
                        {
                            current = m_reader.current();
                            if(current == (char)0xFFFF)
                            {
                                throw new EOFException("unexpected eof while reading a field");
                            }
                            else if(textQualifier.charValue() == current)
                            {
                                // A doubled qualifier appends one qualifier and advances past the
                                // first of the pair; the next() at the loop end then skips the
                                // second.
                                if(textQualifier.charValue() == m_reader.peek(1))
                                {
                                    // skip this char and insert literal text qualifier into text
                                    currentField.append(textQualifier);
                                    m_reader.next();
                                }
                                else
                                {
                                    // Leaves the reader on the closing qualifier; the next() at
                                    // the bottom of the outer loop steps past it.
                                    break; 
                                }
                            }
                            else
                            {
                                currentField.append(current);
                            }
                            
                            if(FIELD_LIMIT != null && currentField.length() > FIELD_LIMIT)
                            {
                                throw new TextParserException("maximum characters allowed in a field", m_rowNumber, 
                                        (int)(m_reader.getPosition() - lastLineStart));
                            }
                            
                            m_reader.next();
                        }
                    }
                    else
                    {
                        // A qualifier after non-whitespace text in the same field, such as ab"c,
                        // is rejected.
                        throw new TextParserException("unexpected text qualifier after already identifying part of a field.", 
                                m_rowNumber, (int)(m_reader.getPosition() - lastLineStart));
                    }
                }
                // DELIMITER
                else if(current == m_format.getDelimiter())
                {
                    if(currentField == null)
                    {
                        row.add("");
                    }
                    else
                    {
                        row.add(currentField.toString());
                    }
                    
                    // Reset so the following field may be unquoted.
                    currentField = null;
                    usedTextQualifier = false;
                }
                // CRLF
                else if(current == '\r' && m_reader.peek(1) == '\n')
                {
                    // Both characters are consumed so the LF is not read as a second, empty row on
                    // the next call.
                    m_reader.next();
                    m_reader.next();
                    
                    if(currentField == null)
                    {
                        row.add("");
                    }
                    else
                    {
                        row.add(currentField.toString());
                    }
                    
                    return true;
                }
                // a lone LF or CR ends the row
                else if(current == '\n' || current == '\r')
                {
                    // An empty line still returns true, with the single field "".
                    m_reader.next();
                    
                    if(currentField == null)
                    {
                        row.add("");
                    }
                    else
                    {
                        row.add(currentField.toString());
                    }
                    
                    return true;
                }
                else
                {
                    if(usedTextQualifier)
                    {
                        // After a closing qualifier only whitespace may follow before the
                        // delimiter or line end, and it is not added to the field.
                        if(Character.isWhitespace(current) == false)
                        {
                            throw new TextParserException("non-whitespace chars observed after a text qualifier", 
                                    m_rowNumber, (int)(m_reader.getPosition() - lastLineStart));
                        }
                    }
                    else
                    {
                        // starting a new field
                        if(currentField == null)
                        {
                            // Under this format an unquoted character that starts a field is an
                            // error.
                            if(m_format.isApplyTextQualifierToAllCells())
                            {
                                throw new TextParserException("this format requires all cells be inside text qualifiers", m_rowNumber, 
                                        (int)(m_reader.getPosition() - lastLineStart));
                            }
                            currentField = new StringBuffer();
                        }
                        
                        currentField.append(current);
                        
                        if(FIELD_LIMIT != null && currentField.length() > FIELD_LIMIT)
                        {
                            throw new TextParserException("maximum characters allowed in a field", m_rowNumber, 
                                    (int)(m_reader.getPosition() - lastLineStart));
                        }
                    }
                }

                m_reader.next();
            }
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        finally
        {
            // Counted even when parsing fails, so the next call reports the following row number.
            m_rowNumber++;
        }
    }
    
    @Override
    public Charset getCharset()
    {
        return m_format.getCharset();
    }
}
