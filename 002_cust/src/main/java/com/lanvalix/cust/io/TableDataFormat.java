package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.io.importer.XlsMapImporterFactory;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses of this class represent factory methods for importing
 * table data stored in a particular format. 
 */
public abstract class TableDataFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    public static MapImporterFactory createDefaultMapImporterFactory(File sourceFile, String encoding) throws Exception {
        return createDefaultMapImporterFactory(sourceFile, encoding, null);
    }

    public static MapImporterFactory createDefaultMapImporterFactory(File sourceFile, String encoding, String[] requiredColumnNames) throws Exception {
        Charset charset = StringUtils.isEmpty(encoding) ? null : Charset.forName(encoding);
        if (sourceFile.getName().toLowerCase().endsWith(".csv")) {
            CsvFormat format = charset != null ? CsvFormat.DEFAULT.deriveCharset(charset) : CsvFormat.DEFAULT;
            return format.createMapImporterFactory(sourceFile, requiredColumnNames);
            
        } else if (sourceFile.getName().toLowerCase().endsWith("xls") || sourceFile.getName().toLowerCase().endsWith("xlsx")) {
            return new XlsMapImporterFactory(sourceFile, requiredColumnNames);
            
        } else {
            throw new RuntimeException("The file " + sourceFile.getName() + " is unsupported. Please use a .csv or .xlsx file.");
        }
    }

    /**
     * Create a new (generic) map importer factory. 
     */
    public abstract MapImporterFactory createMapImporterFactory(File sourceFile, String[] requiredColumnNames) throws Exception;
    
    /**
     * The human-readable name of this TableDataFormat.
     */
    protected String m_name;

    /**
     * Protected constructor.
     * @param name The human-readable name of this TableDataFormat.
     */
    protected TableDataFormat(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        m_name = name;
    }

    @Override
    public String toString() {
        return m_name;
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableDataFormat)) {
            return false;
        } else if (this == o) {
            return true;
        } else {
            return m_name.equals(((TableDataFormat)o).m_name);
        }
    }

    /**
     * Render a character as text, in order
     * to render invisible characters as human-readable
     * text which describes them.
     * 
     * @param javaEncoding
     * If true, non-printable characters will be encoded
     * using Java's escaping syntax (e.g. newlines will
     * be encoded as characters after a '\' escape symbol).
     * 
     * If false, non-printable characters will be translated
     * into readable English words instead, e.g. "new line"
     * for a '\n' character.
     */
    protected static String toString(char c, boolean javaEncoding) {
        if (javaEncoding) {
            // Java syntax.
            return    c == '\t' ? "\\t"                :
                      c == '\b' ? "\\b"                :
                      c == '\n' ? "\\n"                :
                      c == '\r' ? "\\r"                :
                      c == '\f' ? "\\f"                :
                      c == '\'' ? "\\'"                :
                      c == '"'  ? "\\\""               :
                      c == '\\' ? "\\\\"               :
                      Character.toString(c);
        } else {
            // English text.
            return    c == '\t' ? "tab"                :
                      c == ',' ? "comma"              :
                      c == ' '  ? "space"              :
                      c == '\n' ? "new line"           :
                      c == '\r' ? "carriage return"    :
                      c == '\'' ? "single quote"       :
                      c == '"'  ? "double quote"       :
                      Character.toString(c);
        }
    }
    
    public abstract String generateConstructorJava();
}
