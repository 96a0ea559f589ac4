/*
 * Renders tabular data as an HTML table written to an IndentedPrintStream. Rows come from a
 * TableDataFactory that hands out a fresh row iterator on each call, so writeHtml and getRowCount
 * can each walk every row separately. The constructors wrap a DataGrid, an Object matrix, or a
 * drained row iterator. The append methods add rows by chaining factories inside a
 * CombinedFactory. writeHtml emits the caption, the header, an optional footer that repeats the
 * headers, and the body rows (each cell rendered by writeCell), then an optional DataTables
 * script.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.DataGridIterator;
import com.lanvalix.cust.util.Key;
import com.lanvalix.cust.util.MatrixIterator;
import com.lanvalix.cust.util.strings.StringExpression;
import com.lanvalix.cust.util.strings.StringHtmlFilter;
import com.lanvalix.cust.util.strings.StringLiteral;
import com.x2dev.utils.DataGrid;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HtmlTable implements HtmlComponent, HtmlTableConstants {

    /**
     * Chains several factories in list order, so the rows of earlier factories come before the
     * rows of later ones.
     */
    static class CombinedFactory implements TableDataFactory {

        List<TableDataFactory> allFactories = new ArrayList<TableDataFactory>();

        @Override
        public Iterator<List<Cell<?>>> createIterator()
        {
            return new Iterator<List<Cell<?>>>() {

                Iterator<TableDataFactory> masterIter = allFactories.iterator();

                Iterator<List<Cell<?>>> currentIter = null;

                @Override
                public boolean hasNext()
                {
                    validate();

                    return currentIter != null && currentIter.hasNext();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }

                // Moves forward until currentIter has a row, or sets it to null once every factory
                // is used up. For example, with factory A having 0 rows and B having 2, the first
                // call drops A's iterator and creates B's.
                private void validate()
                {
                    while (true) {
                        if (currentIter != null) {
                            if (currentIter.hasNext()) {
                                break;
                            }

                            currentIter = null;
                        }

                        if (currentIter==null) {
                            if (!masterIter.hasNext()) {
                                break;
                            }

                            currentIter = masterIter.next().createIterator();
                        }
                    }
                }

                @Override
                public List<Cell<?>> next()
                {
                    validate();

                    // When every factory is exhausted this returns null instead of throwing.
                    return currentIter==null ? null : currentIter.next();
                }

            };
        }
    }

    /**
     * Each call must return a new iterator that starts at the first row, because writeHtml and
     * getRowCount each call it and walk it to the end.
     */
    protected interface TableDataFactory {

        public Iterator<List<Cell<?>>> createIterator();
    }

    /**
     * Masks off the alpha byte, converts to hex and left-pads to six digits. For example,
     * Color(0,0,255) gives getRGB 0xff0000ff, masked to 0xff, so "ff" is padded to "0000ff" and
     * returned as "#0000ff".
     */
    protected static String formatColor(Color color)
    {
        String htmlColor = Integer.toHexString(color.getRGB() & 0xffffff);

        // Add padding
        while (htmlColor.length() < 6) {
            htmlColor = '0' + htmlColor;
        }

        // Result
        htmlColor = '#' + htmlColor;

        return htmlColor;
    }

    /**
     * Shallow copy: the array is new, but the Cell objects are shared with the source.
     */
    private static Cell[] copy(Cell[] array)
    {
        Cell[] copy = new Cell[array.length];

        System.arraycopy(array, 0, copy, 0, copy.length);

        return copy;
    }

    /**
     * A null or empty caption means writeHtml emits no caption element.
     */
    protected String             m_caption = null;

    /**
     * When empty, writeHtml writes neither a thead nor a tfoot.
     */
    protected Cell[]             headers = new Cell[0];

    protected String             m_htmlID = "data";

    /**
     * Written verbatim into the table's class attribute.
     */
    protected String             htmlClass = "display";

    protected boolean            m_repeatHeadersAsFooter = true;

    /**
     * Controls only the thead; the tfoot depends on m_repeatHeadersAsFooter alone.
     */
    protected boolean            m_showHeaders = true;

    /**
     * When true, writeHtml appends a script that calls DataTable() on the table id.
     */
    protected boolean            m_useDataTables = false;

    protected List<DependencyResource> dependencies = new ArrayList<DependencyResource>();

    /**
     * Null after the no-argument constructor; writeHtml and getRowCount then treat the table as
     * having no rows.
     */
    TableDataFactory                dataSrc;

    private static SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

    public HtmlTable(final DataGrid dataGrid)
    {
        this(dataGrid, "data");
    }

    /**
     * Headers come from the grid's column names, and m_showHeaders stays true.
     */
    public HtmlTable(final DataGrid dataGrid, String htmlID)
    {
        this.dataSrc = new TableDataFactory() {

            @Override
            public Iterator<List<Cell<?>>> createIterator()
            {
                return new DataGridIterator(dataGrid);
            }
        };

        m_htmlID = htmlID;

        final List<String> cols = dataGrid.getColumns();

        setHeaders(cols.toArray(new String[cols.size()]));
    }

    public HtmlTable(final Object[][] matrix, final boolean readFirstRowAsHeaders)
    {
        this(matrix, readFirstRowAsHeaders, "data");
    }

    /**
     * With readFirstRowAsHeaders, row 0 becomes the headers and the body skips it. For example, a
     * 3-row matrix gives headers from row 0 and body rows 1 and 2. Without it, m_showHeaders is
     * false and headers stays empty, so no tfoot is written either.
     */
    public HtmlTable(final Object[][] matrix, final boolean readFirstRowAsHeaders, String htmlID)
    {
        this.dataSrc = new TableDataFactory() {

            @Override
            public Iterator<List<Cell<?>>> createIterator()
            {
                // The range copy is made again on every createIterator call; the caller's matrix
                // itself is not changed.
                return new MatrixIterator(readFirstRowAsHeaders ? Arrays.copyOfRange(matrix, 1, matrix.length) : matrix);
            }
        };

        m_htmlID = htmlID;

        if (readFirstRowAsHeaders) {
            final Iterator<List<Cell<?>>> iter = new MatrixIterator(matrix);
            final List<Cell<?>> headerRow = iter.next();

            this.headers = headerRow.toArray(new Cell[headerRow.size()]);
        } else {
            m_showHeaders = false;
        }
    }

    /**
     * Drains the iterator right away into a list, because a plain iterator can be walked only once
     * while the factory must replay the rows. A null headers argument leaves headers empty.
     */
    public HtmlTable(final Iterator<List<Cell<?>>> tableData, String[] headers) {
        final List<List<Cell<?>>> permanentList = new ArrayList<List<Cell<?>>>();

        List<Cell<?>> row;
        while (tableData.hasNext()) {
            row = tableData.next();
            permanentList.add(row);
        }

        this.dataSrc = new TableDataFactory() {

            @Override
            public Iterator<List<Cell<?>>> createIterator()
            {
                return permanentList.iterator();
            }};



        if(headers != null) {
            setHeaders(headers);
        }
    }

    /**
     * Starts with no data source; the append methods can supply headers and rows later.
     */
    public HtmlTable() {

    }

    public String getCaption()
    {
        return m_caption;
    }

    public Cell<String>[] getHeaders()
    {
        return copy(headers);
    }

    /**
     * Adds each resource registered through addDependency to the page, in the order they were
     * added.
     */
    public void installDependencies(HtmlPage page) {
        for (DependencyResource resource : dependencies) {
            page.add(resource);
        }
    }

    public boolean isRepeatHeadersAsFooter()
    {
        return m_repeatHeadersAsFooter;
    }

    public void setCaption(String caption)
    {
        m_caption = caption;
    }

    public void setHeaders(String... columnHeaders)
    {
        Cell[] cells = new Cell[columnHeaders.length];
        for (int i=0; i<cells.length; ++i) {
            cells[i] = new Cell<String>(columnHeaders[i]);
        }
        setHeaders(cells);
    }
    
    /**
     * Copies the array, so later changes to the caller's array do not alter the table's headers.
     */
    public void setHeaders(final Cell... columnHeaders)
    {
        this.headers = copy(columnHeaders);
    }

    public void setRepeatHeadersAsFooter(final boolean b)
    {
        m_repeatHeadersAsFooter = b;
    }

    /**
     * Builds an opening tag, optional bold, italic and strike wrappers, and an optional span, then
     * the value and the closing tags. It prints the result in one step. A null cell writes
     * nothing, so no td or th is emitted for that position.
     */
    protected void writeCell(IndentedPrintStream writer, String cellTag, Cell<?> cell)
    {
        if (cell == null) {
            return;
        }

        // Adds the class attribute and a background style from formatColor only when the cell sets
        // them.
        StringExpression lhs = new StringLiteral("<" + cellTag);
        String customHtmlClass = cell.get(KEY_CLASS);
        if(customHtmlClass != null) {
            lhs = lhs.append(" class=\"" + customHtmlClass + "\"");
        }
        if (cell.getBackground()!=null) {
            lhs = lhs.append(" style=\"background-color:" + formatColor(cell.getBackground()) + "\"");
        }

        StringExpression comment = cell.getComment();
        // Tooltip handlers are added only for a non-empty comment, and the comment text is passed
        // through StringHtmlFilter first.
        if (comment != null  && comment.length() > 0) {
            lhs = lhs.append(" onMouseOver=\"toolTip('");
            lhs = lhs.append(new StringHtmlFilter(comment, true));
            lhs = lhs.append("')\" onMouseOut=\"toolTip()\" ");
        }

        lhs = lhs.append(">");

        String rhs = "</" + cellTag + ">";

        if (cell.isBold()) {
            lhs = lhs.append("<strong>");
            // Closing tags are prepended to rhs so they close in reverse order. For example, bold
            // plus italic yields <strong><i>value</i></strong>.
            rhs = "</strong>" + rhs;
        }

        if (cell.isItalic()) {
            lhs = lhs.append("<i>");
            rhs = "</i>" + rhs;
        }

        if (cell.isStrikeThrough()) {
            lhs = lhs.append("<s>");
            rhs = "</s>" + rhs;
        }
        String styleLHS = "";
        String styleRHS = "";
        Color foreground = cell.getForeground();
        // A font name, a foreground color, or both produce one span whose style holds each
        // property that is set.
        if (cell.getFontName()!=null||foreground!=null) {
            styleLHS = "<span style=\"";
            if (cell.getFontName()!=null) {
                styleLHS += "font-family:" + cell.getFontName() + ";";
            }
            if (foreground!=null) {
                styleLHS += "color:" + formatColor(foreground);
            }
            styleLHS += "\">";
            styleRHS = "</span>";
        }

        Object value = cell.getValue();
        StringExpression valueString = new StringLiteral();
        // A Date value is formatted as yyyy-MM-dd and wrapped in a time element, and this text
        // bypasses the HTML filter.
        if (value instanceof Date) {

            Date date = (Date)value;
            String dateText = YYYYMMDD.format(date);
            dateText = dateText.replace('/', '-');
            valueString = new StringLiteral("<time datetime=\"" + dateText + "\">" + dateText + "</time>");
        }
        else {

            // A StringExpression value is used as it is. Any other value is rendered through
            // cell.toString(), not through the value itself.
            if (value instanceof StringExpression) {

                valueString = (StringExpression)value;
            }
            else {

                valueString = new StringLiteral(cell.toString());
            }

            Boolean isEncoded = cell.get(KEY_HTML_ENCODED);

            // The text is HTML-filtered unless the cell's KEY_HTML_ENCODED entry is Boolean true;
            // a missing entry counts as not encoded.
            if (isEncoded == null || isEncoded == false) {

                valueString = new StringHtmlFilter(valueString, false);
            }
        }
        StringExpression total = lhs.append(styleLHS).append(valueString).append(styleRHS).append(rhs);

        // Print failures are rethrown unchecked, so writeHtml declares no IOException.
        try {
            total.print(writer);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Key = String class.
     */
    public static final Key<String>  KEY_CLASS  = new Key<String>("class", String.class);

    /**
     * When a cell holds true under this key, writeCell outputs its non-date value without HTML
     * filtering.
     */
    public static final Key<Boolean> KEY_HTML_ENCODED = new Key<Boolean>("html-encoded", Boolean.class);

    /**
     * The id argument, not m_htmlID, supplies both the table id and the jQuery selector. Every
     * printPush here is paired with a printPop for the same element.
     */
    @Override
    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
    {
        writer.printPush("<table id=\"" + id + "\" class=\""+htmlClass+"\" cellspacing=\"0\" width=\"100%\">");

        String caption = getCaption();

        if (caption!=null&&caption.length()>0) {
            // Caption text is escaped with HtmlEncoder, unlike header cells, which go through
            // writeCell's own filtering.
            writer.println("<caption>" + HtmlEncoder.encode(caption) + "</caption>");
        }

        if (m_showHeaders) {
            if (headers.length > 0) {
                writer.printPush("<thead>");
                writer.printPush("<tr>");
                for (int i=0; i<headers.length; ++i) {
                    writeCell(writer, "th", headers[i]);
                }
                writer.printPop("</tr>");
                writer.printPop("</thead>");
            }
        }

        // The footer ignores m_showHeaders, so it still appears when the thead is switched off, as
        // long as headers exist.
        if (m_repeatHeadersAsFooter && headers.length > 0) {
            writer.printPush("<tfoot>");
            writer.printPush("<tr>");
            for (int i=0; i<headers.length; ++i) {
                writeCell(writer, "th", headers[i]);
            }
            writer.printPop("</tr>");
            writer.printPop("</tfoot>\n");
        }

        writer.printPush("<tbody>");
        Iterator<List<Cell<?>>> iter = (dataSrc == null ? null : dataSrc.createIterator());

        List<Cell<?>> rowData;
        Cell<?>       tableCell;

        while (iter != null && iter.hasNext()) {

            rowData = iter.next();
            writer.printPush("<tr>");

            // Each row may have its own length; cells are written in list order, and null entries
            // are skipped by writeCell.
            for (int i = 0; i < rowData.size(); i++) {
                tableCell = rowData.get(i);

                writeCell(writer, "td", tableCell);
            }

            writer.printPop("</tr>");
        }

        writer.printPop("</tbody>");
        writer.printPop("</table>");

        if(m_useDataTables) {
            writer.printPush("<script>");
            writer.println("$('#" + id + "').DataTable();");
            writer.printPop("</script>");
        }
    }

    /**
     * While the table has no headers, the first appended row becomes the headers instead of data.
     * For example, new HtmlTable() followed by append("Name","Age") sets the headers, and a later
     * append("Ann","30") adds a body row.
     */
    public void append(final List<Cell> cellData) {
        if (headers==null || headers.length==0) {
            headers = cellData.toArray(new Cell[cellData.size()]);
            return;
        }

        // Wraps the existing source as the first factory of a CombinedFactory, so existing rows
        // stay ahead of appended ones.
        if (!(dataSrc instanceof CombinedFactory)) {
            CombinedFactory created = new CombinedFactory();
            if (dataSrc != null) {
                created.allFactories.add(dataSrc);
            }
            dataSrc = created;
        }


        CombinedFactory combined = (CombinedFactory)dataSrc;

        combined.allFactories.add(new TableDataFactory() {

            @Override
            public Iterator<List<Cell<?>>> createIterator()
            {
                // A singleton iterator yields this one row each time createIterator is called, so
                // the row replays on every walk.
                Iterator iter = Collections.singleton(cellData).iterator();
                return iter;
            }
        });

    }

    /**
     * Wraps each string in a Cell and delegates to append(List); it follows the same headers-first
     * rule.
     */
    public void append(String...cellData) {
        List<Cell> cells = new ArrayList<Cell>(cellData.length);
        for (String s : cellData) {
            cells.add(new Cell(s));
        }

        append(cells);
    }
    
    public void addDependency(DependencyResource dependency) {
        dependencies.add(dependency);
    }

    public String getHtmlClass() {
        return htmlClass;
    }

    public void setHtmlClass(String newHtmlClass) {
        this.htmlClass = newHtmlClass;
    }

    /**
     * Counts rows by walking a fresh iterator to the end, so the cost grows with the number of
     * rows. It returns 0 when dataSrc is null.
     */
    public int getRowCount() {
        int rowCtr = 0;

        Iterator<List<Cell<?>>> iter = (dataSrc == null ? null : dataSrc.createIterator());
        while(iter != null && iter.hasNext()) {
            iter.next();
            ++rowCtr;
        }

        return rowCtr;
    }
}
