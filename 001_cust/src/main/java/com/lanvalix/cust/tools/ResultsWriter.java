/*
 * ResultsWriter renders a prepared data source to a result handler, choosing the output by the job
 * input's format code: 0 is CSV, 1 is HTML, 3 is XLS, and 2 is PDF. CSV, HTML and XLS walk a
 * DataGrid row by row through a RowExporter, with column headers from getColumnNames. PDF goes
 * either to a PublishReportsManager or to the Jasper filler that matches the report's engine
 * version. Before it dispatches, write sets the handler's empty flag, rewinds parameter byte
 * streams, logs and notifies, and rewinds the grid. The column-name strategy is fixed once per
 * class load by a probe of DataGrid's behaviour.
 */
package com.lanvalix.cust.tools;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.HtmlRowExporter;
import com.lanvalix.cust.io.exporter.RowExporter;
import com.lanvalix.cust.io.exporter.XlsRowExporter;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.DataGridIterator;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.School;
import com.lanvalix.fsc.core.k12.business.BeanPathException;
import com.lanvalix.fsc.core.k12.business.PublishReportsManager;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ResultHandler;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.reports.Breakable;
import com.lanvalix.fsc.core.k12.tools.reports.JasperEngine1Filler;
import com.lanvalix.fsc.core.k12.tools.reports.JasperEngine3Filler;
import com.lanvalix.fsc.core.k12.tools.reports.JasperEngine5Filler;
import com.lanvalix.fsc.core.k12.tools.reports.Publishable;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports5.engine.JRException;
import net.sf.jasperreports5.engine.JRField;

public class ResultsWriter {
    /**
     * Implements Breakable and the data source interface of all three Jasper engines, so one
     * instance passes each engine's instanceof check in writePdf and the Breakable cast on the
     * publish path. It yields no records, null field values and no break sub-sources.
     */
    protected static class EmptyJRDataSource
            implements Breakable,
            JRDataSource,
            net.sf.jasperreports3.engine.JRDataSource,
            net.sf.jasperreports5.engine.JRDataSource {

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            return null;
        }

        @Override
        public Object getFieldValue(net.sf.jasperreports3.engine.JRField field)
                throws net.sf.jasperreports3.engine.JRException {
            return null;
        }

        @Override
        public Object getFieldValue(net.sf.jasperreports.engine.JRField field)
                throws net.sf.jasperreports.engine.JRException {
            return null;
        }

        @Override
        public boolean next() {
            // Returning false on the first call means a filler sees zero records.
            return false;
        }

        @Override
        public Collection<Object> getDataSources(String breakCriteria)
                throws BeanPathException, IndexOutOfBoundsException, SQLException {
            // A fresh empty list gives the publish manager no groups to split the report into.
            Collection<Object> returnValue = new ArrayList<Object>();

            return returnValue;
        }

        @Override
        public Object getBreakValue() {
            return null;
        }
    }

    /**
     * Whether DataGrid#getColumns reflects columns added to rows after they
     * were appended. When it doesn't, getColumnNames scans the rows to collect
     * the full set of columns.
     */
    private static boolean IS_DATA_GRID_GET_COLUMNS_BUG_RESOLVED = isGetColumnsMethodBugResolved();

    /*
     * Public constants
     */
    public static final String LOG_DATA_PREPARED = "TLS-00104";

    /**
     * Probe: row one holds only A and row two only B, and then C is put into row one after both
     * were appended. If getColumns now reports three names, it tracks keys added later; any other
     * count selects the scanning fallback in getColumnNames.
     */
    private static boolean isGetColumnsMethodBugResolved() {
        DataGrid test = new DataGrid();
        Map<String, Object> row1 = new HashMap<String, Object>();
        row1.put("A", "A");
        test.append(row1);
        Map<String, Object> row2 = new HashMap<String, Object>();
        row2.put("B", "B");
        test.append(row2);
        List<Map<String, Object>> rows = test.getRows();
        if (rows == null) {
            /*
             * Rows are not accessible, so the test can't be run; treat getColumns as reliable.
             */
            return true;
        }
        test.getRows().get(0).put("C", "C");
        return test.getColumns().size() == 3;
    }

    /*
     * Public methods
     */

    /**
     * Set the result content on the result handler.
     *
     * @param toolSrc ToolJavaSource
     * @param job ToolJob
     * @param dataSource Object
     * @param parameters Map<String,Object>
     * @param broker X2Broker
     * @throws Exception exception
     */
    public void write(ToolJavaSource toolSrc,
                      ToolJob job,
                      Object dataSource,
                      Map<String, Object> parameters,
                      X2Broker broker)
            throws Exception {
        // Same as the full overload, using the job's own result handler.
        write(toolSrc, job, dataSource, parameters, job.getResultHandler(), broker);
    }

    /**
     * Sets the result content on the result handler.
     *
     * @param toolSrc ToolJavaSource
     * @param job ToolJob
     * @param dataSource Object
     * @param parameters Map<String,Object>
     * @param resultHandler ResultHandler
     * @param broker X2Broker
     * @throws Exception exception
     */
    public void write(ToolJavaSource toolSrc,
                      ToolJob job,
                      Object dataSource,
                      Map<String, Object> parameters,
                      ResultHandler resultHandler,
                      X2Broker broker)
            throws Exception {
        Tool tool = job.getTool();

        // Set before any output is written. Per isEmpty, only an empty DataGrid or a null source
        // counts as empty.
        resultHandler.setEmpty(isEmpty(dataSource));

        // If parameters, reset the InputStream marks.
        if (parameters != null) {
            // Streams among the parameters may already have been read. reset returns each one to
            // its mark, which is its start unless it was marked, so this fill reads the whole
            // stream again.
            Object[] parameterKeys = parameters.keySet().toArray(new Object[parameters.size()]);
            for (Object parameterKey : parameterKeys) {
                Object value = parameters.get(parameterKey);
                if (value instanceof ByteArrayInputStream) {
                    ByteArrayInputStream stream = (ByteArrayInputStream) value;
                    stream.reset();
                }
            }
        }

        // Runs once the data is ready and before any format-specific output, so the prep time and
        // the formatting notice cover only data preparation.
        logDataPrepared(job);

        // Checked after logging and before any bytes reach the output stream.
        ThreadUtils.checkInterrupt();

        DataGrid grid = dataSource instanceof DataGrid ? (DataGrid) dataSource : null;
        if (grid != null) {
            // Puts the cursor before the first row so row iteration starts from the top.
            grid.beforeTop();
        }

        /*
         * Optimization: if not a DataGrid,
         * then columns names are irrelevant to the writers,
         * so don't waste time grinding through the rows to get them.
         */
        String[] columnNames = grid == null ? null : getColumnNames(grid);

        // Format codes: 0 CSV, 1 HTML, 2 PDF, 3 XLS. Any other code throws below, after the empty
        // flag and the log entry are already set.
        switch (job.getInput().getFormat()) {
            case 0:
                // Protected hook, so a subclass can change the CSV settings for this path.
                CsvFormat csvFormat = getDefaultCsvFormat();
                writeCsv(new DataGridIterator(grid), csvFormat, resultHandler.getOutputStream(), columnNames);
                break;
            case 1:
                writeHtml(new DataGridIterator(grid), resultHandler.getOutputStream(), columnNames, null);
                break;
            case 2:
                // The PDF path needs the tool to be a Report and toolSrc to implement
                // HasInputFormat; otherwise these casts throw ClassCastException.
                String engineVersion = ((Report) tool).getEngineVersion();
                validateEngineVersion(engineVersion);
                InputStream inputFormat = ((HasInputFormat) toolSrc).getInputFormat();

                // Publishing also needs toolSrc to supply a school and an organization, and the
                // data source to be Breakable.
                if (PublishReportsManager.isPublishing(job, dataSource, toolSrc)) {
                    School school = ((HasSchool) toolSrc).getSchool();
                    Organization organization = ((HasOrganization) toolSrc).getOrganization();

                    writePublishPDF(toolSrc, job, (Breakable) dataSource, parameters, inputFormat,
                            school, organization, broker, engineVersion);
                } else {
                    writePdf(toolSrc, job, dataSource, parameters, inputFormat,
                            resultHandler, engineVersion, broker);

                }
                break;
            case 3:
                writeXls(new DataGridIterator(grid), resultHandler.getOutputStream(), columnNames);
                break;
            default:
                throw new RuntimeException("Unsupported format: " + job.getInput().getFormat());
        }
    }

    /**
     * Gets the column names using the best known strategy (fixed or otherwise).
     *
     * @param grid DataGrid
     * @return String[]
     * @see #IS_DATA_GRID_GET_COLUMNS_BUG_RESOLVED
     */
    public static String[] getColumnNames(DataGrid grid) {
        String[] returnValue;
        // Fast path: getColumns is trusted to include every key in the rows.
        if (IS_DATA_GRID_GET_COLUMNS_BUG_RESOLVED) {
            returnValue = grid.getColumns().toArray(new String[grid.getColumns().size()]);
        } else {
            // The scan moves the grid's cursor, so the finally block puts it back on this row even
            // if the scan throws.
            int originalRowIndex = grid.currentRowNumber();
            try {
                // The LinkedHashSet keeps getColumns' order first and then adds new keys in the
                // order rows reveal them, dropping duplicates. For example, columns [A, B] plus a
                // row with keys B and C give [A, B, C].
                LinkedHashSet<String> columns = new LinkedHashSet<>(grid.getColumns());
                grid.beforeTop();
                while (grid.next()) {
                    Map<String, Object> row = grid.getCurrentRow();
                    columns.addAll(row.keySet());

                }
                returnValue = columns.toArray(new String[columns.size()]);
            } finally {
                grid.gotoRow(originalRowIndex);
            }
        }
        return returnValue;
    }

    public void writeXls(Iterator<List<Cell<?>>> dataIter, OutputStream outputStream, String[] columnNames)
            throws Exception {
        // Try-with-resources closes the exporter whether or not writing succeeds.
        try (RowExporter exporter = new XlsRowExporter(outputStream);) {
            writeExporter(dataIter, exporter, columnNames);
        }
    }


    public void writeHtml(Iterator<List<Cell<?>>> dataIter, OutputStream outputStream, String[] columnNames, String title)
            throws Exception {
        try (RowExporter exporter = new HtmlRowExporter(outputStream, title);) {
            writeExporter(dataIter, exporter, columnNames);
        }
    }

    /**
     * Protected so subclasses can supply their own default; writeCsv also falls back to it when
     * given a null format.
     */
    protected CsvFormat getDefaultCsvFormat() {
        return CsvFormat.DEFAULT;
    }

    public void writeCsv(Iterator<List<Cell<?>>> dataIter, CsvFormat format, OutputStream output, String[] columnNames)
            throws Exception {
        if (format == null) {
            format = getDefaultCsvFormat();
        }
        try (RowExporter exporter = new CsvRowExporter(format, output);) {
            writeExporter(dataIter, exporter, columnNames);
        }
    }

    public void writeExporter(Iterator<List<Cell<?>>> dataIter, RowExporter exporter, String[] columnNames) throws Exception {
        // Every row goes out under a single group named "Data", headed by columnNames; the array
        // is null when the source was not a DataGrid.
        RowExporter.CellGroup defaultCellGroup = new RowExporter.CellGroup("Data", null, null, columnNames);

        while (dataIter.hasNext()) {
            List<Cell<?>> row = dataIter.next();
            exporter.writeCells(defaultCellGroup, row);
        }
    }

    /**
     * Writes the PDF to the page using a PublishReportsManager.
     *
     * @param toolSrc ToolJavaSource
     * @param job ToolJob
     * @param dataSource Breakable
     * @param parameters Map<String,Object>
     * @param inputFormat InputStream
     * @param school School
     * @param organization Organization
     * @param broker X2Broker
     * @param engineVersion String
     * @throws X2BaseException exception
     */
    public void writePublishPDF(ToolJavaSource toolSrc,
                                ToolJob job,
                                Breakable dataSource,
                                Map<String, Object> parameters,
                                InputStream inputFormat,
                                School school,
                                Organization organization,
                                X2Broker broker,
                                String engineVersion)
            throws X2BaseException {
        // Checked here as well because this method is public and can be called without going
        // through write.
        validateEngineVersion(engineVersion);

        boolean isEmpty = isEmpty(dataSource);

        // An empty source becomes EmptyJRDataSource, which is also Breakable, so the manager gets
        // a real object that yields no rows.
        if (isEmpty) {
            // Replace an empty data source with one that yields no rows.
            dataSource = new EmptyJRDataSource();
        }

        // Built through a protected factory so a subclass can supply its own manager.
        PublishReportsManager publishManager = createPublishManager(job,
                inputFormat,
                parameters,
                dataSource,
                (Publishable) toolSrc,
                school, organization, broker);

        publishManager.publishReport();
    }

    /**
     * Creates an instance of a PublishReportsManager.
     *
     * @param job ToolJob
     * @param inputFormat InputStream
     * @param parameters Map<String,Object>
     * @param dataSource Breakable
     * @param toolSrc Publishable
     * @param school School
     * @param organization Organization
     * @param broker X2Broker
     * @return Publish reports manager
     */
    protected PublishReportsManager createPublishManager(ToolJob job,
                                                         InputStream inputFormat,
                                                         Map<String, Object> parameters,
                                                         Breakable dataSource,
                                                         Publishable toolSrc,
                                                         School school,
                                                         Organization organization,
                                                         X2Broker broker) {
        return new PublishReportsManager(job,
                inputFormat,
                parameters,
                dataSource,
                toolSrc,
                school,
                organization,
                broker);
    }

    /**
     * Validates an engine version.
     *
     * @param engineVersion String
     * @throws X2BaseException exception
     */
    protected void validateEngineVersion(String engineVersion)
            throws X2BaseException {
        // Only these three exact strings pass; a null version fails, because equals is called on
        // the literal. A failure raises TLS-00008 with the rejected version.
        boolean validEngine =
                "1.0.2".equals(engineVersion) ||
                        "3.0.1".equals(engineVersion) ||
                        "5.5.0".equals(engineVersion);

        if (!validEngine) {
            throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00008",
                    new Object[] {engineVersion});
        }
    }

    /**
     * Writes a PDF result to the page.
     *
     * @param toolSrc ToolJavaSource
     * @param job ToolJob
     * @param dataSource Object
     * @param parameters Map<String,Object>
     * @param inputFormat InputStream
     * @param resultHandler ResultHandler
     * @param engineVersion String
     * @param broker X2Broker
     * @throws X2BaseException exception
     * @throws IOException exception
     */
    public void writePdf(ToolJavaSource toolSrc,
                         ToolJob job,
                         Object dataSource,
                         Map<String, Object> parameters,
                         InputStream inputFormat,
                         ResultHandler resultHandler,
                         String engineVersion,
                         X2Broker broker)
            throws X2BaseException, IOException {
        validateEngineVersion(engineVersion);

        // isEmpty treats null as empty, so after this swap dataSource is never null and the
        // getClass calls below cannot fail on null.
        boolean isEmpty = isEmpty(dataSource);
        if (isEmpty) {
            // Replace an empty data source with one that yields no rows.
            dataSource = new EmptyJRDataSource();
        }

        // Each branch checks that the source implements that engine's JRDataSource and raises
        // TLS-00007 with the class name and version if not. Because the version was validated
        // above, exactly one branch runs.
        if ("1.0.2".equals(engineVersion)) {
            if (!(dataSource instanceof JRDataSource)) {
                throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00007",
                        new Object[] {dataSource.getClass().toString(), engineVersion});
            }

            JRDataSource jasperSource = (JRDataSource) dataSource;

            JasperEngine1Filler.fillReport(inputFormat, parameters, jasperSource, job, resultHandler, broker);
        } else if ("3.0.1".equals(engineVersion)) {
            if (!(dataSource instanceof net.sf.jasperreports3.engine.JRDataSource)) {
                throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00007",
                        new Object[] {dataSource.getClass().toString(), engineVersion});
            }

            net.sf.jasperreports3.engine.JRDataSource jasperSource =
                    (net.sf.jasperreports3.engine.JRDataSource) dataSource;

            JasperEngine3Filler.fillReport(inputFormat, parameters, jasperSource, job, resultHandler, broker);
        } else if ("5.5.0".equals(engineVersion)) {
            if (!(dataSource instanceof net.sf.jasperreports5.engine.JRDataSource)) {
                throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00007",
                        new Object[] {dataSource.getClass().toString(), engineVersion});
            }

            // For the 5.5.0 engine the job's format is forced to 2 during the fill. The finally
            // block restores the previous code even if filling throws.
            int oldFormat = job.getInput().getFormat();
            try {
                job.getInput().setFormat(2);
                net.sf.jasperreports5.engine.JRDataSource jasperSource =
                        (net.sf.jasperreports5.engine.JRDataSource) dataSource;

                JasperEngine5Filler.fillReport(inputFormat, parameters, jasperSource, job, resultHandler, broker);
            } finally {
                job.getInput().setFormat(oldFormat);
            }
        }
    }

    /**
     * Returns whether the data source holds no data. A null data source counts as empty.
     *
     * @param dataSource Object
     * @return true, if is empty
     */
    protected boolean isEmpty(Object dataSource) {
        // Other non-null objects, such as a JRDataSource with no rows, count as not empty, because
        // only a DataGrid can be inspected here.
        if (dataSource instanceof DataGrid) {
            return ((DataGrid) dataSource).isEmpty();
        }
        return dataSource == null;
    }

    /**
     * Logs that data has been prepared.
     *
     * @param job ToolJob
     */
    protected void logDataPrepared(ToolJob job) {
        String name = job.getTool().getName();
        String jobId = String.valueOf(job.getJobId());
        String[] logParameters = new String[] {name, jobId};
        AppGlobals.getLog().log(Level.INFO, LOG_DATA_PREPARED, logParameters);
        // Records the end of preparation in the job log and then signals that formatting has
        // begun, in that order.
        job.getJobLogManager().updatePrepTime();
        job.notifyFormatting();
    }
}
