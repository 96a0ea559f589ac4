package com.lanvalix.cust.reports;

import com.lanvalix.cust.tools.HasInputFormat;
import com.lanvalix.cust.tools.ResultsWriter;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.tools.LocalResultHandler;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.reports.ReportDataGrid;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.FolderUtils;
import com.x2dev.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * Generates one subreport per identifier into a temporary folder and passes the resulting files
 * on to be combined.
 *
 * @param <T> the data type used to identify subreports.
 */
public abstract class MultiReportJavaSource<T> extends ToolJavaSource implements HasInputFormat {
    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 1L;

    protected Logger m_logger;
    protected ResultsWriter m_resultsWriter = new ResultsWriter();
    protected int m_subreportCtr = 0;

    /**
     * Returns the iterator over the identifiers of the subreports to generate.
     *
     * @return Iterator<T>
     */
    protected abstract Iterator<T> getSubreportIterator();


    /**
     * Generates each subreport into a temporary folder, saves the combined results and removes
     * the folder afterwards.
     *
     * @throws Exception exception
     */
    protected void run() throws Exception {
        Iterator<T> subreportIter = getSubreportIterator();
        File tempFolderRoot = AppGlobals.getRootTemporaryFolder();
        // Every subreport file is written inside this folder, and the whole folder is deleted in
        // the finally block.
        File subreportDir = FolderUtils.createUniqueFolder(tempFolderRoot);
        Map<T, File> results = new LinkedHashMap<T, File>();
        try {
            T subreportID;

            while (subreportIter.hasNext()) {
                subreportID = subreportIter.next();

                // Checking for interruption between subreports lets a cancelled job stop before
                // the next one starts.
                ThreadUtils.checkInterrupt();

                File subTaskFile = run(subreportDir, subreportID);
                // A null file means the subreport had no rows, so its ID is left out of the map. A
                // duplicate ID replaces the earlier file but keeps its original position.
                if (subTaskFile != null) {
                    log("Created file \"" + subTaskFile.getAbsolutePath() + "\" with length "
                            + subTaskFile.length() + " for ID " + subreportID);
                    results.put(subreportID, subTaskFile);
                }
            }

            // The files are deleted as soon as this call returns, so saveResults must finish using
            // them before then.
            saveResults(results);
        } finally {
            FolderUtils.recursiveRemoveDir(subreportDir, true);
        }
    }

    /**
     * Combines the generated subreport files into the tool's result.
     * 
     * @param results Map<T,File>
     * @throws Exception exception
     */
    protected abstract void saveResults(Map<T, File> results) throws Exception;


    /**
     * Generates one subreport.
     *
     * @param destinationDir File
     * @param subreportID T
     * @return the subreport file, or null if the subreport has no data
     * @throws Exception exception
     */
    protected File run(File destinationDir, T subreportID) throws Exception {
        ReportDataGrid dataGrid = gatherData(subreportID);

        File resultFile = null;
        // gatherData must not return null. Zero rows produce no file.
        if (dataGrid.rowCount() > 0) {
            resultFile = saveResults(destinationDir, dataGrid, subreportID);
        }

        return resultFile;
    }

    /**
     * Saves the results. This implementation uses the subreport format and calls the results
     * writer to write the data through a LocalResultHandler into the destination directory.
     * 
     * @param destinationDir File
     * @param dataGrid ReportDataGrid
     * @param subreportID T
     * @return File
     * @throws Exception exception
     */
    protected File saveResults(File destinationDir, ReportDataGrid dataGrid, T subreportID) throws Exception {
        int format = getSubreportFormat(subreportID);
        String fileExt = getSubreportExtension(format, subreportID);
        // The counter is never reset, so names stay unique across all subreports of this run:
        // subreport0, subreport1, and so on.
        String filename = "subreport" + (m_subreportCtr++) + "." + fileExt;

        LocalResultHandler subResultHandler =
                new LocalResultHandler(destinationDir, filename, format, getJob().getTool());

        subResultHandler.open(getJob(), null);
        try {
            m_resultsWriter.write(this, getJob(), dataGrid, getParameters(), subResultHandler, getBroker());
            // The path is read before the handler is closed in the finally block.
            File destination = new File(subResultHandler.getFilePath());
            return destination;
        } finally {
            subResultHandler.close();
        }
    }

    /**
     * Get the subreport file extension for the given format. <br>
     */
    protected String getSubreportExtension(int format, T subreportID) {
        String ext;

        switch (format) {
            case 0:
                ext = "csv";
                break;

            case 1:
                ext = "html";
                break;

            case 2:
                ext = "pdf";
                break;

            case 3:
                ext = "xls";
                break;

            case 4:
                ext = "doc";
                break;

            case 5:
                ext = "txt";
                break;

            case 6:
                ext = "zip";
                break;

            // Only codes 0 to 6 map to an extension. Any other code throws.
            default:
                throw new IllegalArgumentException("Unsupported file format: " + format);
        }

        return ext;
    }

    protected int getSubreportFormat(T subreportID) {
        // By default every subreport uses the job's format. Overrides can vary it per ID.
        return getJob().getInput().getFormat();
    }

    /**
     * Gets the compiled format of the report with the set format ID if there is one, otherwise
     * that of the tool's own report.
     * 
     * @return the format for the subreport.
     */
    protected InputStream getFormat() {
        InputStream format = null;
        // An id with no matching Report falls back to the tool's own compiled format. That
        // fallback requires the job's tool to be a Report.
        if (m_formatId != null) {
            Criteria criteria = new Criteria();
            criteria.addEqualTo("id", m_formatId);
            QueryByCriteria query = new QueryByCriteria(Report.class, criteria);
            Report alternateFormat = (Report) getBroker().getBeanByQuery(query);
            if (alternateFormat != null) {
                format = new ByteArrayInputStream(alternateFormat.getCompiledFormat());
            }
        }

        if (format == null) {
            Report report = (Report) getJob().getTool();
            format = new ByteArrayInputStream(report.getCompiledFormat());
        }

        return format;
    }


    /**
     * Gathers the data for one subreport.
     * 
     * @param subreportID ID used to identify the subreport.
     * @return The grid with the data needed to generate the subreport.
     * @throws Exception exception
     */
    protected abstract ReportDataGrid gatherData(T subreportID) throws Exception;

    private String m_formatId = null;

    protected void setFormatId(String id) {
        // Setting null restores the default of the tool's own format.
        m_formatId = id;
    }

    /**
     * Logs an informational message.
     * 
     * @param message
     */
    protected void log(String message) {
        // Falls back to a logger named after the concrete subclass when none is set.
        Logger logger = m_logger != null ? m_logger : Logger.getLogger(getClass().getName());
        logger.log(Level.INFO, message);
    }
}
