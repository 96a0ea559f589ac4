package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.io.importer.XlsMapImporterFactory;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

/**
 * The <code>TableDataFormat</code> class represents a text format suitable of a sequence of rows.
 * These can include CSV and Excel formats.
 *
 */
public abstract class TableDataFormat implements Serializable
{
        private static final long serialVersionUID = 1L;

        protected String m_name;

        /**
         * @param sourceFile File
         * @param encodingName String
         * @return MapImporterFactory
         * @throws Exception Exception
         * @see com.lanvalix.cust.io.TableDataFormat#createDefaultMapImporterFactory(File, String, String[])
         */
        public static MapImporterFactory createDefaultMapImporterFactory(File sourceFile, String encodingName)
                throws Exception
        {
                return createDefaultMapImporterFactory(sourceFile, encodingName, null);
        }

        /**
         * Creates an object that can create a MapImporter, handling the differences in
         * importing different types of files, such at .csv and .xlsx. The charset encoding
         * is only applied to .csv files.
         *
         * @param sourceFile
         * @param encodingName
         * @param columnNames
         * @return MapImporterFactory
         * @throws Exception
         */
        public static MapImporterFactory createDefaultMapImporterFactory(File sourceFile, String encodingName, String[] columnNames)
                throws Exception
        {
                Charset charset = StringUtils.isEmpty(encodingName) ? null : Charset.forName(encodingName);
                MapImporterFactory rVal;
                if (sourceFile.getName().toLowerCase().endsWith(".csv"))
                {
                        CsvFormat format;
                        if (charset != null)
                        {
                                format = CsvFormat.DEFAULT.deriveCharset(charset);
                        }
                        else
                        {
                                format = CsvFormat.DEFAULT;
                        }
                        rVal = format.createMapImporterFactory(sourceFile, columnNames);
                }
                else if (sourceFile.getName().toLowerCase().endsWith("xls")
                        || sourceFile.getName().toLowerCase().endsWith("xlsx"))
                {
                        rVal = new XlsMapImporterFactory(sourceFile, columnNames);
                }
                else
                {
                        throw new RuntimeException("The file " + sourceFile.getName() +
                                " is unsupported. Please use a .csv or .xlsx file.");
                }

                return rVal;
        }

        /**
         * Creates a new MapImporterFactory instance, an object that can be used to create a
         * MapImporter for reading from the given file using the given list of column names.
         * If the column names array is null, then the list should auto-detect the
         * column names.
         *
         * @param sourceFile File
         * @param columnNames String[]
         * @return MapImporterFactory
         *
         * @throws Exception Exception
         */
        public abstract MapImporterFactory createMapImporterFactory(File sourceFile, String[] columnNames) throws Exception;

        /**
         * Creates a new TableDataFormat instance.
         *
         * @param name String
         */
        protected TableDataFormat(String name)
        {
                if (name == null)
                {
                        throw new NullPointerException();
                }
                m_name = name;
        }

        /**
         * to String
         * @return String
         */
        @Override
        public String toString()
        {
                return m_name;
        }

        /**
         * Hash code
         * @return int
         */
        @Override
        public int hashCode()
        {
                return m_name.hashCode();
        }

        /**
         * Equals
         * @param obj Object
         * @return boolean
         */
        @Override
        public boolean equals(Object obj)
        {
                if (!(obj instanceof TableDataFormat))
                {
                        return false;
                }
                if (this == obj)
                {
                        return true;
                }
                return m_name.equals(((TableDataFormat) obj).m_name);
        }

        /**
         * @param ch char
         * @param javaEncoding boolean
         * @return String
         */
        protected static String toString(char ch, boolean javaEncoding)
        {
                if (javaEncoding)
                {
                        if (ch == '\t')
                        {
                                return "\\t";
                        }
                        if (ch == '\b')
                        {
                                return "\\b";
                        }
                        if (ch == '\n')
                        {
                                return "\\n";
                        }
                        if (ch == '\r')
                        {
                                return "\\r";
                        }
                        if (ch == '\f')
                        {
                                return "\\f";
                        }
                        if (ch == '\'')
                        {
                                return "\\'";
                        }
                        if (ch == '\"')
                        {
                                return "\\\"";
                        }
                        if (ch == '\\')
                        {
                                return "\\\\";
                        }
                        return Character.toString(ch);
                }

                if (ch == '\t')
                {
                        return "tab";
                }
                if (ch == ',')
                {
                        return "comma";
                }
                if (ch == ' ')
                {
                        return "space";
                }
                if (ch == '\n')
                {
                        return "new line";
                }
                if (ch == '\r')
                {
                        return "carriage return";
                }
                if (ch == '\'')
                {
                        return "single quote";
                }
                if (ch == '\"')
                {
                        return "double quote";
                }

                return Character.toString(ch);
        }

        /**
         * Returns a String that looks like a constructor for this instance
         *
         * @return String
         */
        public abstract String generateConstructorJava();
}
