/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.exports;

import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.x2dev.utils.DataGrid;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * The base of export tools. Its run gathers the data ({@link #gatherData()}), hands it to
 * {@link #afterGatherData(DataGrid)} and writes it ({@link #writeResults(DataGrid)}).
 */
public abstract class ExportJavaSource extends ToolJavaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Gathers, hands on and writes the data; an export without rows is marked empty.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#run()
     */
    @Override
    protected void run() throws Exception {
        DataGrid dataGrid = gatherData();
        afterGatherData(dataGrid);
        getResultHandler().setEmpty(dataGrid.isEmpty());
        writeResults(dataGrid);
    }

    /**
     * Gathers the data to export.
     *
     * @return DataGrid
     * @throws Exception if the data cannot be gathered
     */
    protected abstract DataGrid gatherData() throws Exception;

    /**
     * Called with the gathered data before it is written.
     *
     * @param dataGrid DataGrid
     */
    protected void afterGatherData(DataGrid dataGrid) {
        // a hook for subclasses
    }

    /**
     * Writes the data as CSV in the tool's character encoding: the header line if any, a line of
     * the column user names, and one line per row of the columns' values (values holding a comma,
     * quote or line break are quoted).
     *
     * @param dataGrid DataGrid
     * @throws Exception if the data cannot be written
     */
    protected void writeResults(DataGrid dataGrid) throws Exception {
        String encoding = getCharacterEncoding();
        Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        List<?> columns = getColumnNames();
        try (OutputStream out = getResultHandler().getOutputStream();
                Writer writer = new OutputStreamWriter(out, charset)) {
            if (getHeader() != null) {
                writer.write(getHeader() + "\r\n");
            }
            writeLine(writer, getColumnUserNames());
            dataGrid.beforeTop();
            while (dataGrid.next()) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = dataGrid.getCurrentRow().get(String.valueOf(columns.get(i)));
                }
                writeLine(writer, Arrays.asList(values));
            }
        }
    }

    /**
     * Writes one CSV line.
     */
    private static void writeLine(Writer writer, List<?> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            String text = values.get(i) == null ? "" : String.valueOf(values.get(i));
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = '"' + text.replace("\"", "\"\"") + '"';
            }
            line.append(text);
        }
        writer.write(line + "\r\n");
    }

    /**
     * Returns the grid's columns to write, in order.
     *
     * @return List
     */
    public abstract List getColumnNames();

    /**
     * Returns the names shown for the columns, in the order of {@link #getColumnNames()}.
     *
     * @return List
     */
    public abstract List getColumnUserNames();

    /**
     * Returns the comment of the result, or null.
     *
     * @return String
     */
    public abstract String getComment();

    /**
     * Returns a header line written before the data, or null.
     *
     * @return String
     */
    public abstract String getHeader();
}
