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
 * Parent class for tools that style the results and export them.
 *
 */
public abstract class MultiReportJavaSource<T> extends ToolJavaSource implements HasInputFormat {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The logger that the tool should write to.
	 */
	protected Logger m_logger;
	/**
	 * This object outputs the ResultsGrid as CSV but allows you to override it to be more fancy
	 */
	protected ResultsWriter m_resultsWriter = new ResultsWriter();

	protected int m_subreportCtr = 0;

	/*
	 * This is used to provide an ID of a format to use instead of the one associated with the
	 * tool.
	 */
	private String m_formatId = null;

	/**
	 * Retrieve an iterator of the objects passed in so it will be easy to iterate through them for
	 * report generation.
	 *
	 * @return Iterator<T>
	 */
	protected abstract Iterator<T> getSubreportIterator();

	protected void run() throws Exception {
		Iterator<T> subreportIter = getSubreportIterator();

		// Get a unique temp folder for the subreports. It will be deleted later.
		File tempFolderRoot = AppGlobals.getRootTemporaryFolder();
		File subreportDir = FolderUtils.createUniqueFolder(tempFolderRoot);

		// Insertion order follows the iterator. A repeated ID replaces the earlier file for that
		// ID.
		Map<T, File> results = new LinkedHashMap<>();
		try {
			while (subreportIter.hasNext()) {
				T subreportID = subreportIter.next();
				// Checked once per subreport, so cancelling stops between subreports and skips
				// saveResults entirely.
				ThreadUtils.checkInterrupt();
				File subTaskFile = run(subreportDir, subreportID);
				if (subTaskFile != null) {
					log("Created file \"" + subTaskFile.getAbsolutePath() + "\" with length " + subTaskFile.length() + " for ID " + subreportID);
					results.put(subreportID, subTaskFile);
				}
			}

			// This is called inside the try because the finally block deletes every file in the
			// map, so implementations must copy or consume them before returning.
			saveResults(results);
		} finally {
			// Recursively remove the folder in the temporary directory to clean up
			FolderUtils.recursiveRemoveDir(subreportDir, true);
		}
	}

	protected abstract void saveResults(Map<T, File> results) throws Exception;

	protected File run(File destinationDir, T subreportID) throws Exception {
		ReportDataGrid dataGrid = gatherData(subreportID);

		// An empty grid produces no file, so that ID is left out of the results map.
		if (dataGrid.rowCount() > 0) {
			return saveResults(destinationDir, dataGrid, subreportID);
		}

		return null;
	}

	/**
	 * Take the data grid provided, create the results, and save the results file in the provided
	 * directory. The filename will be determined during execution.
	 *
	 * @param destinationDir File
	 * @param dataGrid ReportDataGrid
	 * @param subreportID T
	 * @return File
	 * @throws Exception
	 */
	protected File saveResults(File destinationDir, ReportDataGrid dataGrid, T subreportID) throws Exception {
		// Delegate to the results writer.
		int format = getSubreportFormat(subreportID);
		String fileExt = getSubreportExtension(format, subreportID);
		// The counter keeps file names unique inside the shared folder, e.g. the third file
		// written as format 2 becomes "subreport2.pdf". It is never reset, so numbering continues
		// across runs of the same instance.
		String filename = new StringBuilder("subreport").append(m_subreportCtr++).append(".").append(fileExt).toString();
		LocalResultHandler subResultHandler = new LocalResultHandler(destinationDir, filename, format, getJob().getTool());

		subResultHandler.open(getJob(), null);

		try {
			// Write the data to the provided file
			m_resultsWriter.write(this, getJob(), dataGrid, getParameters(), subResultHandler, getBroker());

			// Return a handle to the file that was created.
			File destination = new File(subResultHandler.getFilePath());
			return destination;
		} finally {
			// Closing in finally releases the handler even when writing fails.
			subResultHandler.close();
		}
	}

	/**
	 * Take the input format provided and return the file extension that can be used.
	 *
	 * @param format File format
	 * @return String
	 */
	protected String getSubreportExtension(int format, T subreportID) {
		String fileExt;
		switch (format) {
			case 0:
				fileExt = "csv";
				break;

			case 1:
				fileExt = "html";
				break;

			case 2:
				fileExt = "pdf";
				break;

			case 3:
				fileExt = "xls";
				break;

			case 4:
				fileExt = "doc";
				break;

			case 5:
				fileExt = "txt";
				break;

			case 6:
				fileExt = "zip";
				break;

			// An unknown format code throws, which aborts the whole run, not just this subreport.
			default:
				throw new IllegalArgumentException("Unsupported file format: " + format);

		}
		return fileExt;
	}

	/**
	 * Retrieve the format that should be used for the sub report returned.
	 *
	 * @param subreportID T
	 * @return Format
	 */
	protected int getSubreportFormat(T subreportID) {
		// By default every subreport uses the job's format. Override this to vary the format by
		// ID.
		return getJob().getInput().getFormat();
	}

	protected InputStream getFormat() {
		InputStream format = null;

		// Check for an ID that identifies another format to retrieve.
		if ((m_formatId != null)) {
			Criteria criteria = new Criteria();
			criteria.addEqualTo("id", m_formatId);

			QueryByCriteria query = new QueryByCriteria(Report.class, criteria);

			Report alternateFormat = (Report) getBroker().getBeanByQuery(query);
			if (alternateFormat != null) {
				format = new ByteArrayInputStream(alternateFormat.getCompiledFormat());
			}
		}

		// Retrieve the current tool's format if one was not set by the above block.
		if (format == null) {
			// This assumes the running tool is a Report.
			Report report = (Report) getJob().getTool();
			format = new ByteArrayInputStream(report.getCompiledFormat());
		}
		return format;
	}

	/**
	 * Retrieve the data to put in the report for the provided subreport ID.
	 *
	 * @param subreportId T
	 * @return ReportDataGrid
	 */
	protected abstract ReportDataGrid gatherData(T subreportId) throws Exception;

	/**
	 * Passing null restores the tool's own format.
	 */
	protected void setFormatId(String id) {
		m_formatId = id;
	}

	/**
	 * Log the provided messages.
	 *
	 * @param message String
	 */
	protected void log(String message) {
		// Without a set logger, log under the runtime subclass name.
		Logger logger = m_logger != null ? m_logger : Logger.getLogger(getClass().getName());
		logger.log(Level.INFO, message);
	}

}
