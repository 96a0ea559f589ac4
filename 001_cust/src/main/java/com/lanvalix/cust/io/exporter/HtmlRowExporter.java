/*
 * Collects rows in memory, grouped by CellGroup, and builds the HTML page only when close is
 * called. writeCells and writeNoData both register their group through getTabData. A group that
 * only reported no data still gets an empty table, and groups keep the order in which they were
 * first seen. close adds the components queued for above the results and then the results
 * themselves. The results are tabbed tables for several groups, one plain table for a single
 * group, or a no-data message for none. The below-results components follow, and the page is
 * closed even if building it fails. Components must be added before close to appear at all.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.html.HtmlTableConstants;
import com.lanvalix.cust.io.html.HtmlTabs;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.util.Cell;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inserts data into an HTML document.
 */
public class HtmlRowExporter extends RowExporter implements HtmlTableConstants {
    /**
     * The Class HtmlFormat.
     */
    public static class HtmlFormat extends TableDataFormat {

        private static final long serialVersionUID = 1L;

        /**
         * The Constructor.
         */
        protected HtmlFormat() {
            super("html table data");
        }

        /**
         * @see com.lanvalix.cust.io.TableDataFormat#createMapImporterFactory(java.io.File,
         *      java.lang.String[])
         */
        @Override
        public MapImporterFactory createMapImporterFactory(final File sourceFile, final String[] columnNames) throws Exception {
            // Reading HTML table data is not offered, so any request for an importer factory from
            // this format throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public String generateConstructorJava() {
            return "HTMLRowExporter.HTMLFormat";
        }

    }

    /**
     * Data for a single tab in the HTML report document.
     */
    static class TabData {
        /**
         * Holds one group's rows in the order they were written.
         */
        CellGroup m_cellGroup;
        /**
         * Each entry is an array of references to the same Cell objects the caller passed in.
         */
        List<Cell<?>[]> m_rows = new ArrayList<Cell<?>[]>();

        /**
         * The Constructor.
         *
         * @param cellGroup CellGroup
         */
        protected TabData(final CellGroup cellGroup) {
            m_cellGroup = cellGroup;
        }

        /**
         * Create a new iterator over the stored rows.
         *
         * @return Iterator<List<Cell<?>>>
         */
        public Iterator<List<Cell<?>>> createDataIterator() {
            // Each call gives a fresh iterator starting at the first row, so a table can read the
            // same stored data independently.
            return new Iterator<List<Cell<?>>>() {
                int row = 0;

                /**
                 * @see java.util.Iterator#hasNext()
                 */
                @Override
                public boolean hasNext() {
                    // Compares against the current size, so rows added after the iterator was
                    // created are still reached.
                    return this.row < TabData.this.m_rows.size();
                }

                /**
                 * @see java.util.Iterator#next()
                 */
                @Override
                public List<Cell<?>> next() {
                    List<Cell<?>> returnValue = new ArrayList<Cell<?>>();
                    // Copies the stored array into a new list for each row; calling next past the
                    // end fails in m_rows.get with an index error.
                    for (Cell<?> cell : TabData.this.m_rows.get(this.row)) {
                        returnValue.add(cell);
                    }
                    this.row++;
                    return returnValue;
                }

                /**
                 * @see java.util.Iterator#remove()
                 */
                @Override
                public void remove() {
                    // Stored rows cannot be removed through the iterator.
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Adds a row.
         *
         * @param row Cell<?>[]
         */
        protected void add(final Cell<?>[] row) {
            m_rows.add(row);
        }
    }

    /**
     * One instance serves every exporter; getFormat returns it.
     */
    private static HtmlFormat sharedHTML = new HtmlFormat();

    /**
     * Created by the constructor; close writes everything into it and then closes it.
     */
    protected HtmlPage m_htmlPage;

    /**
     * Held back until close, then placed before the result tables in the order given.
     */
    protected List<HtmlComponent> m_aboveResults = new ArrayList<HtmlComponent>();

    /**
     * Held back until close, then placed after the result tables in the order given.
     */
    protected List<HtmlComponent> m_belowResults = new ArrayList<HtmlComponent>();

    /**
     * Insertion order gives tab order; groups are matched by CellGroup equality.
     */
    Map<CellGroup, TabData> m_tabMap = new LinkedHashMap<CellGroup, TabData>();

    /**
     * Null means tables get no class attribute; only read in close.
     */
    protected String tableClass;

    /**
     * Instantiates a new HTML row exporter.
     *
     * @param file File
     * @param title String
     * @throws IOException
     */
    public HtmlRowExporter(final File file, final String title) throws IOException {
        m_htmlPage = new HtmlPage(file, title);
        // Added first, so the tooltip script comes before every component placed on the page
        // later.
        m_htmlPage.add(HtmlPage.TOOLTIP_JS);
    }

    /**
     * Instantiates a new HTML row exporter.
     *
     * @param out OutputStream
     * @param title String
     * @throws IOException
     */
    public HtmlRowExporter(final OutputStream out, final String title) throws IOException {
        m_htmlPage = new HtmlPage(out, title);
        m_htmlPage.add(HtmlPage.TOOLTIP_JS);
    }

    /**
     * Call add to insert any extra HTML components to this document.
     *
     * @param html
     * @param aboveResults if false, the component will be appended to the
     *        bottom of the document.
     */
    public void add(final HtmlComponent html, final boolean aboveResults) {
        if (aboveResults) {
            m_aboveResults.add(html);
        } else {
            m_belowResults.add(html);
        }
    }

    public HtmlPage getPage() {
        return m_htmlPage;
    }

    @Override
    public void close() throws IOException {
        try {
            for (HtmlComponent htmlBlock : m_aboveResults) {
                m_htmlPage.add(htmlBlock);
            }

            // More than one group produces tabs, one per group, each holding that group's table
            // and optional description.
            if (m_tabMap.size() > 1) {
                HtmlTabs tabs = new HtmlTabs();
                for (CellGroup cellGroup : m_tabMap.keySet()) {
                    String tabName = cellGroup.getShortName();
                    // A group without a short name still gets a visible tab label.
                    if (tabName == null) {
                        tabName = "Untitled Tab";
                    }
                    TabData data = m_tabMap.get(cellGroup);
                    String[] columnNames = cellGroup.getColumnNames();

                    HtmlTable table = new HtmlTable(data.createDataIterator(), columnNames);
                    if (tableClass != null) {
                        table.setHtmlClass(tableClass);
                    }
                    if (cellGroup.getCaption() != null) {
                        table.setCaption(cellGroup.getCaption());
                    }

                    String description = cellGroup.getDescription();
                    // The description is HTML-encoded so its text shows literally; a null or empty
                    // description leaves the tab with just the table.
                    if (description != null && description.length() > 0) {
                        description = HtmlEncoder.encode(description);
                        HtmlComponent intro = new HtmlGenericBlock(description);

                        tabs.addComponent(tabName, intro, table);
                    } else {
                        tabs.addComponent(tabName, table);
                    }

                }
                m_htmlPage.add(tabs);
            } else if (m_tabMap.size() == 1) {
                CellGroup cellGroup = m_tabMap.keySet().iterator().next();
                TabData data = m_tabMap.get(cellGroup);
                String[] columnNames = cellGroup.getColumnNames();

                HtmlTable table = new HtmlTable(data.createDataIterator(), columnNames);
                if (tableClass != null) {
                    table.setHtmlClass(tableClass);
                }
                m_htmlPage.add(table);
            } else {
                HtmlGenericBlock block = new HtmlGenericBlock("<p>No data was available.");
                m_htmlPage.add(block);
            }

            for (HtmlComponent htmlBlock : m_belowResults) {
                m_htmlPage.add(htmlBlock);
            }
        } finally {
            // Runs even when building the page throws, so the page is always closed; the exception
            // still propagates to the caller.
            m_htmlPage.close();
        }
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#getFileExtension()
     */
    @Override
    public String getFileExtension() {
        return "html";
    }

    /**
     * Assigns all tables in this page to this CSS "class" name. If set to
     * non-null, the tables will use <code>class="(tableclass)"</code>.
     *
     * @param newTableClass CSS class name
     */
    public void setTableClass(final String newTableClass) {
        tableClass = newTableClass;
    }

    @Override
    public TableDataFormat getFormat() {
        return sharedHTML;
    }

    @Override
    public String getFormatDescription() {
        return "HTML-based table data";
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#writeCells(com.lanvalix.cust.io.exporter.RowExporter.CellGroup, java.util.List)
     */
    @Override
    public void writeCells(final CellGroup group, final List<Cell<?>> row) throws Exception {
        // Only the cells are stored, copied into a new array; later changes to the caller's list
        // do not alter the stored row.
        TabData tab = getTabData(group);
        tab.add(row.toArray(new Cell[row.size()]));
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#writeNoData(com.lanvalix.cust.io.exporter.RowExporter.CellGroup)
     */
    @Override
    public void writeNoData(final CellGroup cellGroup) throws Exception {
        // Registers the group without adding a row, so it still shows up as a tab or table with no
        // rows.
        getTabData(cellGroup);
    }

    private TabData getTabData(final CellGroup group) {
        // Creates the group's entry the first time it is seen, which fixes its position in the tab
        // order.
        TabData tab = m_tabMap.get(group);
        if (tab == null) {
            tab = new TabData(group);
            m_tabMap.put(group, tab);
        }
        return tab;
    }
}
