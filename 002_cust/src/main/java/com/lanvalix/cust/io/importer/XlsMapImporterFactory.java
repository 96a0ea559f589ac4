/*
 * Builds map importers over an Excel workbook, either for one chosen sheet or for all sheets in
 * turn. Each sheet gets a row reader wrapped in a map importer, and a filter adds the sheet name
 * to the front of every row ID. In the all-sheets case, an inner importer holds the current
 * sheet's importer and swaps in the next one when the current sheet runs out of rows.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.MapFilter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class XlsMapImporterFactory extends MapImporterFactory {
    /**
     * Null means every sheet is read in order through MultiSheetMapImporter; otherwise only this
     * zero-based sheet is read.
     */
    final Integer sheetIndex;

    class MultiSheetMapImporter extends MapImporter {
        protected int currentSheet = 0;
        protected MapImporter sheetImporter = null;
        protected TableDataFormat format;
        protected String description;

        /**
         * Opens sheet 0 at once, leaving currentSheet at 1; the format and description of this
         * first sheet are kept for all later sheets.
         */
        public MultiSheetMapImporter() throws Exception {
            sheetImporter = doCreateMapImporter(currentSheet++);
            format = sheetImporter.getFormat();
            description = sheetImporter.getFormatDescription();
        }

        @Override
        public TableDataFormat getFormat() {
            return format;
        }

        @Override
        public boolean nextMap(Map map) throws Exception {
            // When a sheet is exhausted, the next index is opened and read by a recursive call,
            // which also moves past sheets that give no maps.
            boolean returnValue = sheetImporter.nextMap(map);
            if (returnValue == false) {
                MapImporter nextImporter = null;
                try {
                    // A failed open ends the data only once currentSheet has passed the sheet
                    // count. With 2 sheets, opening index 2 leaves currentSheet at 3, which is
                    // above 2, so the error is dropped and false is returned; a failed open of
                    // index 1 leaves it at 2, so the error is rethrown.
                    nextImporter = doCreateMapImporter(currentSheet++);
                } catch (Exception e) {
                    // no further sheets; end of data
                    if (currentSheet <= XlsRowImporter.getSheetNames(m_sourceFile).length) {
                        throw e;
                    }
                }
                if (nextImporter != null) {
                    sheetImporter = nextImporter;
                    returnValue = nextMap(map);
                }
            }
            return returnValue;
        }

        @Override
        public void close() throws IOException {
            sheetImporter.close();
        }

        @Override
        public String[] getColumns() {
            // The columns belong to the sheet being read now, so they can change when sheets
            // switch.
            return sheetImporter.getColumns();
        }

        @Override
        public String getFormatDescription() {
            return description;
        }
    }

    /** Constructs the importer. Every sheet of the file is read in order.
     * @throws Exception */
    public XlsMapImporterFactory(File file) throws Exception {
        this(file, null, (Integer) null);
    }

    public XlsMapImporterFactory(File file, String[] columnNames) throws Exception {
        this(file, columnNames, (Integer) null);
    }

    public XlsMapImporterFactory(File file, String[] columnNames, int sheetIndex) throws Exception {
        this(file, columnNames, Integer.valueOf(sheetIndex));
    }

    private XlsMapImporterFactory(File file, String[] columnNames, Integer sheetIndex) throws Exception {
        super(file, columnNames);
        this.sheetIndex = sheetIndex;
        // Creates one importer and closes it right away, so construction fails when no importer
        // can be made.
        createMapImporter().close();
    }

    @Override
    protected MapImporter doCreateMapImporter() throws Exception {
        if (sheetIndex == null) {
            return new MultiSheetMapImporter();
        } else {
            return doCreateMapImporter(sheetIndex);
        }
    }

    protected MapImporter doCreateMapImporter(final int sheetIndex) throws Exception {
        final XlsRowImporter rowImporter = XlsRowImporter.create(m_sourceFile, sheetIndex);
        MapImporter importer = new MapRowImporter(rowImporter, m_columnNames);

        // add the sheet name to the start of the row ID
        MapFilter filter = new MapFilter() {
            @Override
            public Map[] filter(Map map) throws Exception {
                String id = MapImporter.KEY_ROW_ID.get(map);
                // For example, a row ID of "5" on a sheet named "Data" becomes "Data#5". Each map
                // comes back alone in the array.
                MapImporter.KEY_ROW_ID.put(map, rowImporter.getSheetName() + "#" + id);
                return new Map[] {map};
            }
        };

        importer = new FilteredMapImporter(importer, filter);

        return importer;
    }

}
