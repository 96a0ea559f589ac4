/*
 * Creates importers for a fixed-width text file. Each importer is a FixedWidthRowImporter wrapped
 * in a MapRowImporter that keys its values by the column names. The constructor opens and closes
 * one importer, so a bad file or format fails at construction rather than on first use. The
 * format's charset is also exposed through the TextParser interface.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.FixedWidthFormat;
import com.lanvalix.cust.io.TextParser;

import java.io.File;
import java.nio.charset.Charset;

public class FixedWidthMapImporterFactory extends MapImporterFactory implements TextParser
{
    FixedWidthFormat m_format;

    public FixedWidthMapImporterFactory(File sourceFile, FixedWidthFormat format, String[] columnNames) throws Exception
    {
        super(sourceFile, columnNames);
        
        if(format == null)
        {
            throw new NullPointerException();
        }

        // Must be set before the validating createMapImporter call below, because
        // doCreateMapImporter reads it.
        m_format = format;
        
        // validate
        createMapImporter().close();
    }
    
    @Override
    protected MapImporter doCreateMapImporter() throws Exception
    {
        // Each call builds a new row importer, so every importer reads the file independently from
        // the start.
        RowImporter rowImporter = new FixedWidthRowImporter(m_format, m_sourceFile);
        return new MapRowImporter<>(rowImporter, m_columnNames);
    }

    @Override
    public Charset getCharset()
    {
        return m_format.getCharset();
    }
}
