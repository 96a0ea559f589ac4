package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.TextParser;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Factory for creating a new MapImporter wrapping a CsvFormat.
 */
public class CsvMapImporterFactory extends MapImporterFactory implements TextParser {
    CsvFormat m_format;

    /**
     * Instantiates a new map importer factory.
     *
     * @param file File
     * @param format CsvFormat
     * @param columnNames String[]
     * @throws Exception
     */
    public CsvMapImporterFactory(File file, CsvFormat format, String[] columnNames) throws Exception {
        super(file, columnNames);
        m_format = format == null ? CsvFormat.DEFAULT : format;
        createMapImporter().close();
    }

    /**
     * Instantiates a new map importer factory.
     *
     * @param url URL
     * @param format CsvFormat
     * @param columnNames String[]
     * @throws Exception
     */
    public CsvMapImporterFactory(URL url, CsvFormat format, String[] columnNames) throws Exception {
        super(url, columnNames);
        m_format = format == null ? CsvFormat.DEFAULT : format;
        createMapImporter().close();
    }

    /**
     * @see com.lanvalix.cust.io.importer.MapImporterFactory#doCreateMapImporter()
     */
    @Override
    protected MapImporter doCreateMapImporter() throws Exception {
        RowImporter i;

        if (m_URL != null) {
            i = new CsvRowImporter(m_format, m_URL.openStream());
        } else {
            i = new CsvRowImporter(m_format, m_sourceFile);
        }

        return new MapRowImporter(i, m_columnNames);
    }

    /**
     * @see com.lanvalix.cust.io.TextParser#getCharset()
     */
    @Override
    public Charset getCharset() {
        return m_format.getCharset();
    }
}
