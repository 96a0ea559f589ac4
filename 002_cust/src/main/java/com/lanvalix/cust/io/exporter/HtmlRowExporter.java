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
 * A RowExporter for an HTML page with a table of data.
 */
public class HtmlRowExporter extends RowExporter implements HtmlTableConstants {

    public static class HtmlFormat extends TableDataFormat {
        private static final long serialVersionUID = 1L;
        protected HtmlFormat() {
            super("html table data");
        }
        @Override
        public MapImporterFactory createMapImporterFactory(File sourceFile, String[] requiredColumnNames) throws Exception {
            throw new UnsupportedOperationException();
        }
        @Override
        public String generateConstructorJava() {
            return "HTMLRowExporter.HTMLFormat";
        }
    }
    /**
     * Shared HTML table format object.
     */
    private static HtmlFormat sharedHTML = new HtmlFormat();

    /**
     * The page that contains the table to write to.
     */
    protected HtmlPage m_htmlPage;

    /**
     * Built up while we're exporting data.
     */
    protected List<HtmlComponent> m_aboveResults = new ArrayList<>();

    /**
     * Built up while we're exporting data.
     */
    protected List<HtmlComponent> m_belowResults = new ArrayList<>();

    /**
     * Map of CellGroup to row data. 
     */
    Map<CellGroup, TabData> m_tabMap = new LinkedHashMap<>();

    /**
     * HTML class applied to the table 
     */
    protected String tableClass;
    
    /**
     * Create a new HtmlRowExporter.
     * @param file The file to write.
     */
    public HtmlRowExporter(File file, String title) throws IOException {
        m_htmlPage = new HtmlPage(file, title);
        m_htmlPage.add(HtmlPage.TOOLTIP_JS);
    }

    /**
     * Create a new HtmlRowExporter.
     * @param out An output stream for writing to the file.
     */
    public HtmlRowExporter(OutputStream out, String title) throws IOException {
        m_htmlPage = new HtmlPage(out, title);
        m_htmlPage.add(HtmlPage.TOOLTIP_JS);
    }

    /**
     * Add extra HTML code to insert either above or below the table.
     * @param html Extra HTML code to insert.
     * @param above Whether to insert it above or below the table.
     */
    public void add(HtmlComponent html, boolean above) {
        if (above) {
            m_aboveResults.add(html);
        } else {
            m_belowResults.add(html);
        }
    }

    /**
     * @return The current HTML page.
     */
    public HtmlPage getPage() {
        return m_htmlPage;
    }

    /**
     * Close this rowExporter and flush all rows to the underlying stream.
     */
    @Override
    public void close() throws IOException {
        try {
            for (HtmlComponent htmlBlock: m_aboveResults) {
                m_htmlPage.add(htmlBlock);
            }

            if (m_tabMap.size() > 1) {
                // If multiple tabs, use tabbed data view 
                HtmlTabs tabs = new HtmlTabs();
                for (CellGroup cellGroup : m_tabMap.keySet()) {
                    String tabName = cellGroup.getShortName();
                    if (tabName == null) {
                        tabName = "Untitled Tab";
                    }

                    // Construct tab
                    TabData data = m_tabMap.get(cellGroup);
                    String[] columnNames = cellGroup.getColumnNames();
                    HtmlTable table = new HtmlTable(data.createDataIterator(), columnNames);
                    if (tableClass != null)
                    	table.setHtmlClass(tableClass);
                    
                    // haz caption?
                    if (cellGroup.getCaption() != null)
                        table.setCaption(cellGroup.getCaption());
                    
                    // Haz Descrip?
                    String description = cellGroup.getDescription();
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
                // If only one tab, use single view (without tabs) 
                CellGroup cellGroup = m_tabMap.keySet().iterator().next();
                TabData data = m_tabMap.get(cellGroup);
                String[] columnNames = cellGroup.getColumnNames();
                HtmlTable table = new HtmlTable(data.createDataIterator(), columnNames);
                if (tableClass != null)
                	table.setHtmlClass(tableClass);
                m_htmlPage.add(table);

            } else {
                HtmlGenericBlock block = new HtmlGenericBlock("<p>No data was available.");
                m_htmlPage.add(block);
            }

            for (HtmlComponent htmlBlock: m_belowResults) {
                m_htmlPage.add(htmlBlock);
            }
        } finally {
            m_htmlPage.close();
        }
    }

    @Override
    public String getFileExtension() {
        return "html";
    }

    public void setTableClass(String tableClass) {
	    this.tableClass = tableClass;
    }
    
    @Override
    public TableDataFormat getFormat() {
    	return HtmlRowExporter.sharedHTML;
    }

    @Override
    public String getFormatDescription() {
        return "HTML-based table data";
    }

    @Override
    public void writeCells(CellGroup cellGroup, List<Cell<?>> row) throws Exception {
        TabData tab = getTabData(cellGroup);
        tab.add(row.toArray(new Cell[row.size()]));
    }

    @Override
    public void writeNoData(CellGroup cellGroup) throws Exception {
        getTabData(cellGroup);
    }

    private TabData getTabData(CellGroup cellGroup) {
        TabData tab = m_tabMap.get(cellGroup);
        if (tab == null) {
            tab = new TabData(cellGroup);
            m_tabMap.put(cellGroup, tab);
        }
        return tab;
    }

    /**
     * Table data for one tab. 
     */
    static class TabData {
        CellGroup m_cellGroup;
        List<Cell<?>[]> m_rows = new ArrayList<>();

        protected TabData(CellGroup cellGroup) {
            m_cellGroup = cellGroup;
        }

        public Iterator<List<Cell<?>>> createDataIterator() {
            return new Iterator<List<Cell<?>>>() {
                int row = 0;

                @Override
                public boolean hasNext() {
                    if (row < m_rows.size()) {
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public List<Cell<?>> next() {
                    List<Cell<?>> returnValue = new ArrayList<>();
                    for (Cell<?> cell : m_rows.get(row)) {
                        returnValue.add(cell);
                    }
                    row++;
                    return returnValue;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        protected void add(Cell<?>[] row) {
            m_rows.add(row);
        }
    }
}
