/*
 * Base for export tools: a subclass supplies the rows through gatherData, and run either marks the
 * result empty or writes the grid to the job's output and then emails a second copy. The output
 * format comes from the export file type parameter; initializeFileInfo must run before any
 * exporter is built because it sets m_fileType. writeResults sorts the grid, splits it into tabs
 * by a break column and drops hidden columns. It can pass each row through a cell processor, then
 * sends the rows to every exporter and always closes them. For HTML output written to a local
 * folder, an XLS copy is written next to it and linked from the page.
 */
package com.lanvalix.cust.reports;

import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.exporter.CellProcessor;
import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.HtmlRowExporter;
import com.lanvalix.cust.io.exporter.JsonExporter;
import com.lanvalix.cust.io.exporter.RowExporter;
import com.lanvalix.cust.io.exporter.XlsRowExporter;
import com.lanvalix.cust.io.exporter.ZipExporter;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.tools.ResultsWriter;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.SortCriteria;
import com.lanvalix.fsc.core.k12.beans.JobResult;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.LocalResultHandler;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Prototype for an exporter.
 * <p>
 *
 * @see ArborParameterConstants
 * @see RowExporter
 */
public abstract class ExportArbor extends ToolJavaSource implements ArborParameterConstants {
    /**
     * Supported export file types, each with its file extension and tool input format code.
     */
    public enum FileType {
        /**
         * Each constant pairs an extension with the tool input format code stored on the job by
         * initializeFileInfo; CSV_ZIP and JSON use extensions that differ from their names.
         */
        CSV("csv", 0) {
            @Override
            public RowExporter createRowExporter(OutputStream out) throws IOException {
                return new CsvRowExporter(out);
            }
        },
        HTML("html", 1) {
            @Override
            public RowExporter createRowExporter(OutputStream out) throws IOException {
                return new HtmlRowExporter(out, "Results");
            }
        },
        XLS("xls", 3) {
            @Override
            public RowExporter createRowExporter(OutputStream out) throws Exception {
                return new XlsRowExporter(out);
            }
        },
        CSV_ZIP("zip", 6) {
            @Override
            public RowExporter createRowExporter(OutputStream out) throws Exception {
                return new ZipExporter.Csv(CsvFormat.DEFAULT, out);
            }
        },
        JSON("txt", 8) {
            @Override
            public RowExporter createRowExporter(OutputStream out) throws Exception {
                return new JsonExporter(out);
            }
        };


        public final String fileExtension;
        public final int toolInputType;

        private FileType(String fileExtension, int toolInputType) {
            this.fileExtension = fileExtension;
            this.toolInputType = toolInputType;
        }

        public abstract RowExporter createRowExporter(OutputStream out) throws Exception;

        /**
         * Extensions are checked before names, so "txt" finds JSON on the first pass and "json"
         * finds it on the second. A null or unknown value matches nothing and returns null.
         */
        public static FileType forFileExtension(String fileExtension) {
            for (FileType t : values()) {
                if (t.fileExtension.equalsIgnoreCase(fileExtension)) {
                    return t;
                }
            }
            // If the fileExtension is a name like CSV, JSON, & etc.
            // Then find it also.
            for (FileType t : values()) {
                if (t.name().equalsIgnoreCase(fileExtension)) {
                    return t;
                }
            }

            return null;
        }
    }


    /**
     * When null, rows keep the order gatherData produced.
     */
    protected SortCriteria m_sortCriteria;
    /**
     * Only columns mapped to FALSE are hidden; columns missing from the map stay visible.
     */
    protected Map<String, Boolean> m_columnVisibilityMap = new HashMap<>();
    /**
     * When null, only the visible columns are copied into each row's cells.
     */
    protected CellProcessor m_cellProcessor;
    /**
     * Column whose values split the rows into tabs; null keeps all rows in one tab.
     */
    protected String m_breakCriteria;
    protected FileType m_fileType;

    /**
     * Set from the user data in saveState and passed on when results are emailed.
     */
    protected String ownerOid;
    protected int ownerType;
    /**
     * Stays null until initializeFileInfo runs, and serves as that method's run-once guard.
     */
    private String m_customFileName;


    /**
     * 
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
     */
    @Override
    protected void initialize() throws X2BaseException {
        // The file type and the job's output format are fixed here, before run builds any exporter
        // from m_fileType.
        super.initialize();
        initializeFileInfo();
    }

    /**
     * Gets the custom file name.
     * 
     * @return String
     */
    public String getCustomFileName() {
        // Initializes on demand, so the name can be read before initialize; later calls return the
        // same name.
        initializeFileInfo();
        return m_customFileName;
    }


    /**
     * Initialize the input format and file type to request
     */
    private void initializeFileInfo() {
        if (m_customFileName == null) {
            m_fileType = getFileType();

            Random random = new Random();
            // nextInt(1000) gives 0 to 999, so a CSV export might be named "export417.csv".
            m_customFileName = "export" + random.nextInt(1000) + "." + m_fileType.fileExtension;

            // Sets the job's output format to match the requested file type.
            getJob().getInput().setFormat(m_fileType.toolInputType);
        }
    }

    /**
     * Gets the file format based on the parameters
     * <p>
     * 
     * @return file format
     */
    protected FileType getFileType() {
        // A null or blank value gives CSV, otherwise the value is looked up by extension or name.
        // For example, "XLS" gives XLS and "pdf" throws below.
        String format = PARAMETER_EXPORT_FILE_TYPE.get(getParameters());

        FileType returnValue;

        if ((format == null) || (format.trim().length() == 0)) {
            returnValue = FileType.CSV;
        } else {
            returnValue = FileType.forFileExtension(format);
        }

        if (returnValue == null) {
            throw new NullPointerException("The file type \"" + format + "\" is not recognized.");
        }

        return returnValue;
    }


    /**
     * 
     * @throws Exception exception
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#run()
     */
    protected void run() throws Exception {
        // The timer is off unless the parameter is set; with it off, the finally block does
        // nothing.
        boolean useTimer = PARAMETER_USE_TIMER.get(getParameters(), Boolean.FALSE).booleanValue();

        PerformanceTimer timer = null;
        if (useTimer) {

            timer = new PerformanceTimer(25, false, null);
            timer.start(true);
        }

        try {
            String name = getJob().getTool().getName();
            String jobId = String.valueOf(getJob().getJobId());
            DataGrid dataGrid = gatherData();
            String[] logParameters = new String[] {name, jobId};
            AppGlobals.getLog().log(Level.INFO, "TLS-00104", logParameters);
            // Lets a cancelled job stop after the possibly long gathering step and before anything
            // is saved.
            ThreadUtils.checkInterrupt();

            // A null or empty result oid, or an oid with no bean, skips the forced save.
            String resultOid = getJob().getJobResultOid();
            if ((resultOid != null) && (resultOid.length() > 0)) {
                X2Broker broker = getBroker();
                JobResult result = (JobResult) broker.getBeanByOid(JobResult.class, resultOid);
                if (result != null) {
                    broker.saveBeanForced(result);
                }
            }

            // With no grid or no rows, no exporter is created and nothing is emailed.
            if ((dataGrid == null) || (dataGrid.rowCount() <= 0)) {
                getResultHandler().setEmpty(true);
            } else {
                saveResults(dataGrid);
            }
        } finally {
            if (timer != null) {
                // The observer is read before stop, and joined afterwards so it has finished
                // before the performance data is written.
                Thread observer = timer.getObserverThread();
                timer.stop();
                if (observer != null) {
                    observer.join();
                }

                try (StringWriter writer = new StringWriter();) {
                    // Only the data recorded for the thread running this job is written to the
                    // tool log.
                    timer.getPerformanceData().get(Thread.currentThread())
                            .write(writer);
                    logToolMessage(Level.INFO, writer.toString(), false);
                }
            }
        }
    }

    /**
     * Saves a log message for this job's tool log, creating a new detail bean if none is given.
     * 
     * @param detail UserToolDetail
     * @param level Level
     * @param message String
     * @return UserToolDetail
     */

    protected UserToolDetail logToolMessage(UserToolDetail detail, Level level, String message) {
        // The given detail is overwritten and saved again, so a caller can pass back the returned
        // bean to update one log entry instead of adding new ones.
        ToolJob job = getJob();
        if (detail == null) {
            detail = (UserToolDetail) X2BaseBean.newInstance(UserToolDetail.class, getBroker().getPersistenceKey());
        }
        detail.setMessage(message);
        detail.setTimestamp(System.currentTimeMillis());
        detail.setType(level.getName());

        detail.setUserToolLogOid(job.getJobLogManager().getUserToolLog().getOid());

        getBroker().saveBeanForced(detail);

        return detail;
    }

    /**
     * 
     * @param userData UserDataContainer
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        // Captures the current owner so emailResults can pass it to the email helper later.
        super.saveState(userData);
        ownerOid = userData.getCurrentOwnerOid();
        ownerType = userData.getCurrentOwnerType();
    }

    protected abstract DataGrid gatherData() throws Exception;


    /**
     * 
     * @param dataGrid DataGrid
     * @throws Exception exception
     */
    protected void saveResults(final DataGrid dataGrid) throws Exception {
        // The adjacent XLS file is requested only for a LocalResultHandler, because
        // getRowExporters casts the handler to that type to find its folder.
        RowExporter[] resultExporters =
                getRowExporters(getResultHandler().getOutputStream(), getResultHandler() instanceof LocalResultHandler);
        writeResults(dataGrid, resultExporters);

        // Runs after the main output is written and closed; the email builds its own exporters and
        // writes the grid again.
        emailResults(dataGrid);
    }

    protected void emailResults(final DataGrid dataGrid) {
        // With the default empty string there are no recipients, so the check below skips
        // emailing.
        String recipients = PARAMETER_EMAIL_RECIPIENTS.get(getParameters(), "");
        // The attachment is named "export." plus the extension of m_fileType, for example
        // "export.xls".
        EmailReportHelper helper =
                new EmailReportHelper(recipients, "export." + m_fileType.fileExtension, true, getJob().getTool()
                        .getName()) {

                    @Override
                    protected void write(OutputStream out) throws Exception {
                        // Passing false keeps the emailed copy to the primary format only, with no
                        // adjacent file.
                        RowExporter[] resultExporters = getRowExporters(out, false);
                        writeResults(dataGrid, resultExporters);
                    }
                };

        // Runs when at least one address was parsed, whether valid or malformed. Malformed ones
        // are logged as severe even if sending succeeds.
        if ((helper.getRecipients().size() != 0) || (helper.getMalformedRecipients().size() != 0)) {
            String error = helper.run(getJob(), getOrganization(), ownerOid, ownerType, getUser());
            for (String badRecipient : helper.getMalformedRecipients()) {
                logToolMessage(Level.SEVERE,
                        "I couldn't make sense of the email address \"" + badRecipient + "\".", false);
            }
            if (error == null) {
                for (String recipient : helper.getRecipients()) {
                    logToolMessage(Level.INFO, "This report was emailed to: " + recipient, false);
                }
            }

            else {
                logToolMessage(Level.SEVERE, "An error occurred emailing these results.\n" + error, false);
            }
        }
    }


    /**
     * Writes the data grid, split into tabs, to each of the given exporters and closes them.
     * <p>
     * 
     * @param dataGrid DataGrid
     * @param exporters RowExporter[]
     * @throws Exception exception
     */
    protected void writeResults(DataGrid dataGrid, RowExporter[] exporters) throws Exception {
        // Sorting happens before tabbing, and createTabs appends rows in grid order, so each tab
        // keeps the sort.
        if (m_sortCriteria != null) {
            m_sortCriteria.sort(dataGrid);
        }

        Map<Object, DataGrid> tabs = createTabs(dataGrid);

        try {
            // Column names come from the whole grid, so a cell processor also sees hidden columns.
            List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(dataGrid));

            for (Object tabKey : tabs.keySet()) {
                DataGrid tabData = tabs.get(tabKey);

                String[] visibleColumns = getColumnsForTab(dataGrid, tabKey, tabData);
                // One array is reused for every row and exporter; each slot is overwritten before
                // writeCells is called.
                Cell[] rowData = new Cell[visibleColumns.length];

                // The tab key becomes the group label, so a null break value is labelled "null".
                RowExporter.CellGroup cellGroup =
                        new RowExporter.CellGroup(String.valueOf(tabKey), null, null, visibleColumns);

                tabData.beforeTop();
                boolean wroteData = false;
                while (tabData.next()) {
                    Map<String, Object> data = tabData.getCurrentRow();
                    // The cell map is rebuilt for each exporter, so changes a processor makes for
                    // one exporter do not reach the next.
                    for (RowExporter exporter : exporters) {
                        // Tracks whether to include the row in the export
                        boolean includeRow = true;

                        // If we are running a cell processor, put all of the columns in the map...
                        Map<String, Cell<?>> cellMap = new LinkedHashMap<>();
                        if (m_cellProcessor == null) {
                            for (String column : visibleColumns) {
                                Cell newCell = new Cell<>(data.get(column));
                                cellMap.put(column, newCell);
                            }
                        } else {
                            for (String column : allColumns) {
                                Cell newCell = new Cell<>(data.get(column));
                                cellMap.put(column, newCell);
                            }

                            // A false result drops this row for this exporter only.
                            includeRow = m_cellProcessor.process(exporter, dataGrid, tabData, cellGroup, cellMap);
                        }

                        if (includeRow) {
                            // Cells are taken in visible column order; a column the processor
                            // removed from the map gives a null cell.
                            for (int col = 0; col < rowData.length; col++) {
                                String column = visibleColumns[col];
                                rowData[col] = cellMap.get(column);
                            }

                            // One row written by any exporter counts, so an exporter that dropped
                            // every row gets no writeNoData call in that case.
                            wroteData = true;
                            exporter.writeCells(cellGroup, rowData);
                        }
                    }
                }



                // Each exporter is told the tab had no rows, so the tab still appears in the
                // output.
                if (!wroteData) {
                    for (RowExporter exporter : exporters) {
                        exporter.writeNoData(cellGroup);
                    }
                }
            }
        } finally {
            // Every exporter is closed even after a failure; a close error is only printed, so the
            // remaining exporters still close.
            for (RowExporter exporter : exporters) {
                try {
                    exporter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Visibility is worked out from the master grid's columns, so every tab gets the same list
     * here.
     */
    protected String[] getColumnsForTab(DataGrid masterGrid, Object tabKey, DataGrid tabData) {
        // Determine which columns we want to use.
        List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(masterGrid));
        List<String> visibleColumns = new ArrayList<>(allColumns);
        // Walking backwards keeps remove(i) from shifting entries not yet checked. For example,
        // [a, b, c] with {b: false} gives [a, c].
        for (int i = allColumns.size() - 1; i >= 0; i--) {
            String colName = allColumns.get(i);
            Boolean b = m_columnVisibilityMap.get(colName);
            if ((b != null) && !b.booleanValue()) {
                visibleColumns.remove(i);
            }
        }
        String[] visibleColumnsArray = visibleColumns.toArray(new String[visibleColumns.size()]);

        return visibleColumnsArray;
    }

    /**
     * The single default tab is the grid passed in, not a copy. Grouping iterates the grid and
     * leaves its cursor at the end, which is why writeResults rewinds each tab.
     */
    protected Map<Object, DataGrid> createTabs(DataGrid dataGrid) {
        Map<Object, DataGrid> tabs = new LinkedHashMap<>();

        if (m_breakCriteria == null) {
            tabs.put(getDefaultTabName(), dataGrid);
        } else {
            dataGrid.beforeTop();
            while (dataGrid.next()) {
                Map<String, Object> data = dataGrid.getCurrentRow();
                Object value = data.get(m_breakCriteria);

                // The LinkedHashMap keeps tabs in order of first appearance and accepts a null
                // key. Break values A, B, A give tab A with two rows, then tab B with one.
                DataGrid tab = tabs.get(value);
                if (tab == null) {
                    tab = new DataGrid();
                    tabs.put(value, tab);
                }

                tab.append(data);
            }
        }

        return tabs;
    }

    protected String getDefaultTabName() {
        return "Sheet 1";
    }

    /**
     * Creates the exporters that write to the given stream; for HTML output an adjacent XLS file
     * can be added.
     * <p>
     *
     * @param out OutputStream
     * @param includeAdjacentFile boolean
     * @return RowExporter[]
     * @throws Exception exception
     */
    protected RowExporter[] getRowExporters(OutputStream out, boolean includeAdjacentFile) throws Exception {
        // Depends on m_fileType being set by initializeFileInfo beforehand.
        RowExporter primaryExporter = m_fileType.createRowExporter(out);
        RowExporter[] exporters = new RowExporter[] {primaryExporter};

        // If the Main Option is HTML, add an Adjacent XLS generation...
        if ((primaryExporter instanceof HtmlRowExporter) && includeAdjacentFile) {
            File dir = ((LocalResultHandler) getResultHandler()).getResultFolder();

            File xlsFile = getUniqueFile(dir, "download.xls");

            HtmlRowExporter htmlExporter = (HtmlRowExporter) primaryExporter;
            // The link uses only the file name, so it resolves only because the XLS file is
            // written into the same folder as the HTML result.
            htmlExporter.add(
                    new HtmlGenericBlock(
                            "<p>Click <a href=\"" + xlsFile.getName() + "\">here</a> to download these results.<p>"),
                    true);

            // Both exporters receive the same rows from writeResults and are closed together
            // there.
            exporters = new RowExporter[] {htmlExporter, new XlsRowExporter(xlsFile)};
        }

        return exporters;
    }

    /**
     * Appends a space and a counter before the extension until no file exists. For "download.xls",
     * an existing file gives "download 2.xls", then "download 3.xls"; "readme" without a dot gives
     * "readme 2".
     */
    protected File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        int ctr = 2;

        final String lhs;
        final String rhs;
        // The last dot splits the name, so "a.b.xls" keeps "a.b" as its stem.
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            lhs = fileName;
            rhs = "";
        } else {
            lhs = fileName.substring(0, i);
            rhs = fileName.substring(i);
        }

        while (file.exists()) {
            file = new File(dir, lhs + " " + ctr + rhs);
            ctr++;
        }

        return file;
    }
}
