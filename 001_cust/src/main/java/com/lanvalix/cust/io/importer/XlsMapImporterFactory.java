package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.MapFilter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A <code>MapImporterFactory</code> creates <code>MapImporter</code> for two-dimensional maps encoded in a Microsoft
 * Excel workbook.
 */
public class XlsMapImporterFactory extends MapImporterFactory
{
    /**
     * Null means every sheet is read in order.
     */
    final Integer sheetIndex;

    /**
     * A <code>MapImporter</code> that reads the rows of each sheet of the workbook in turn.
     */
    class MultiSheetMapImporter extends MapImporter
    {
        protected int currentSheet;

        protected MapImporter sheetImporter;

        protected TableDataFormat format;

        protected String description;

        /**
         * @throws Exception
         *             if the first sheet cannot be read
         */
        public MultiSheetMapImporter() throws Exception
        {
            this.currentSheet = 0;
            this.sheetImporter = null;
            // The post-increment opens sheet 0 and leaves currentSheet at 1, the index of the next
            // sheet to open. If the first sheet cannot be read, construction fails.
            this.sheetImporter = doCreateMapImporter(currentSheet++);
            // The format and description of the first sheet are reported for the whole workbook.
            this.format = this.sheetImporter.getFormat();
            this.description = this.sheetImporter.getFormatDescription();
        }

        /**
         * @see com.lanvalix.cust.io.importer.MapImporter#getFormat()
         */
        @Override
        public TableDataFormat getFormat()
        {
            return this.format;
        }

        /**
         * @see com.lanvalix.cust.io.importer.MapImporter#nextMap(java.util.Map)
         */
        @Override
        public boolean nextMap(Map map) throws Exception
        {
            boolean returnValue = this.sheetImporter.nextMap(map);
            if (!returnValue)
            {
                try
                {
                    // currentSheet is advanced even if this call throws, so in the catch it is one
                    // past the failed index.
                    this.sheetImporter = doCreateMapImporter(currentSheet++);
                }
                catch (Exception e)
                {
                    // No further sheet could be read; the import ends here
                    if (currentSheet <= XlsRowImporter.getSheetNames(m_sourceFile).length)
                    {
                        // currentSheet <= sheet count means the failed index was a real sheet, so
                        // its error propagates. With 3 sheets, opening index 3 leaves currentSheet
                        // at 4; 4 > 3 ends the import normally.
                        throw e;
                    }
                    return false;
                }
                // Recursing skips sheets that yield no map, adding one stack frame per empty
                // sheet.
                returnValue = nextMap(map);
            }

            return returnValue;
        }

        /**
         * @see com.lanvalix.cust.io.importer.MapImporter#close()
         */
        @Override
        public void close() throws IOException
        {
            // Only the importer of the current sheet is still held here.
            this.sheetImporter.close();
        }

        /**
         * @see com.lanvalix.cust.io.importer.MapImporter#getColumns()
         */
        @Override
        public String[] getColumns()
        {
            return this.sheetImporter.getColumns();
        }

        /**
         * @see com.lanvalix.cust.io.importer.MapImporter#getFormatDescription()
         */
        @Override
        public String getFormatDescription()
        {
            return this.description;
        }
    }

    /**
     * Constructs a factory whose <code>MapImporter</code> reads the rows of
     * all sheets within the workbook, one sheet after another.
     * 
     * @param file
     *            the Excel workbook containing sheets to be imported
     * @throws Exception
     *             if a problem occurs
     */
    public XlsMapImporterFactory(File file) throws Exception
    {
        this(file, null, null);
    }

    /**
     * Constructs a factory whose <code>MapImporter</code> reads the rows of
     * all sheets within the workbook, one sheet after another.
     * 
     * @param file
     *            the Excel workbook containing sheets to be imported
     * @param columnNames
     *            the names of the columns in the row
     * @throws Exception
     *             if a problem occurs
     */
    public XlsMapImporterFactory(File file, String[] columnNames) throws Exception
    {
        this(file, columnNames, null);
    }

    /**
     * Constructs a factory whose <code>MapImporter</code> reads the rows of
     * a single sheet within the workbook.
     * 
     * @param file
     *            the Excel workbook containing sheets to be imported
     * @param columnNames
     *            the names of the columns in the row
     * @param sheetIndex
     *            the 0-based index of the sheet
     * @throws Exception
     *             if a problem occurs
     */
    public XlsMapImporterFactory(File file, String[] columnNames, int sheetIndex) throws Exception
    {
        // Boxing selects the private Integer constructor; passing the int unchanged would resolve
        // to this same constructor.
        this(file, columnNames, Integer.valueOf(sheetIndex));
    }

    /**
     * Constructs a new instance of this factory and loads data from the given Excel file, constructing a
     * <code>MapImporter</code> which will supply the rows contained within the sheet
     * 
     * @param file
     *            the non-null data file
     * @param columnNames
     *            the names of the columns in the row
     * @param sheetIndex
     *            the 0-based Excel sheet index, or null for all
     * @throws Exception
     *             if a problem occurs
     */
    private XlsMapImporterFactory(File file, String[] columnNames, Integer sheetIndex) throws Exception
    {
        super(file, columnNames);

        // This must be assigned before createMapImporter() below, because doCreateMapImporter()
        // reads it.
        this.sheetIndex = sheetIndex;

        // Building and closing one importer makes an unreadable workbook or sheet fail here rather
        // than at the first import.
        createMapImporter().close();
    }

    /**
     * Creates an importer for the configured sheet, or for all sheets if no sheet index was given.
     * 
     * @see com.lanvalix.cust.io.importer.MapImporterFactory#doCreateMapImporter()
     */
    @Override
    protected MapImporter doCreateMapImporter() throws Exception
    {
        MapImporter returnValue;
        if (this.sheetIndex == null)
        {
            returnValue = new MultiSheetMapImporter();
        }
        else
        {
            returnValue = doCreateMapImporter(this.sheetIndex.intValue());
        }

        return returnValue;
    }

    /**
     * Generates a <code>MapImporter</code> capable of importing a specific sheet
     * 
     * @param localSheetIndex
     *            the sheet index
     * @return a <code>MapImporter</code>
     * @throws Exception
     *             if a problem occurs
     */
    protected MapImporter doCreateMapImporter(int localSheetIndex) throws Exception
    {
        final XlsRowImporter rowImporter = XlsRowImporter.create(this.m_sourceFile, localSheetIndex);
        MapImporter i = new MapRowImporter(rowImporter, this.m_columnNames);
        // Prefixes each row ID with the name of its sheet
        MapFilter filter = new MapFilter()
        {
            @Override
            public Map[] filter(Map map) throws Exception
            {
                String id = MapImporter.KEY_ROW_ID.get(map);

                // A row with ID 7 on sheet "Sheet1" becomes "Sheet1#7", which keeps IDs distinct
                // across sheets.
                MapImporter.KEY_ROW_ID.put(map, rowImporter.getSheetName() + "#" + id);
                // The same map, now changed, is returned as the only result.
                return new Map[]
                {
                        map
                };
            }
        };
        i = new FilteredMapImporter(i, filter);

        return i;
    }
}
