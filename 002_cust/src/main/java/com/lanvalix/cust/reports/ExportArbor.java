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
 * A tool that gathers data into a grid and exports it in the requested file format.
 *
 */
public abstract class ExportArbor extends ToolJavaSource implements ArborParameterConstants {

	/**
	 * The sort criteria to use to sort the results before export.
	 */
	protected SortCriteria m_sortCriteria;

	/**
	 * The cell processor that can filter/rename/add/remove cells
	 */
	protected CellProcessor m_cellProcessor;

	/**
	 * A hacky/shoddy implementation of breaking the results into multiple tabs. Only supports a
	 * single break criterion.
	 */
	protected String m_breakCriteria;

	/**
	 * An enumeration of the file formats that can be exported.
	 *
	 */
	public static enum FileType {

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

		/**
		 * Create the row exporter.
		 *
		 * @throws Exception
		 */
		public abstract RowExporter createRowExporter(OutputStream out) throws Exception;

		/**
		 * Retrieve the file type that uses the provided extension.
		 *
		 * @param fileExtension String
		 * @return File type
		 */
		public static FileType forFileExtension(String fileExtension) {
			for (FileType t : values()) {
				if (t.fileExtension.equalsIgnoreCase(fileExtension))
					return t;
			}

			for (FileType t : values()) {
				if (t.name().equalsIgnoreCase(fileExtension))
					return t;
			}

			// Nothing found
			return null;
		}

	}

	/**
	 * The map of column names -> visibility. If a column isn't in this list, it will default to
	 * visible.
	 */
	protected Map<String, Boolean> m_columnVisibilityMap = new HashMap<>();

	protected FileType m_fileType;

	protected String ownerOid;

	protected int ownerType;

	private String m_customFileName;

	/**
	 * Initialize.
	 */
	@Override
	protected void initialize() throws X2BaseException {
		super.initialize();

		initializeFileInfo();
	}

	public String getCustomFileName() {
		initializeFileInfo();

		return m_customFileName;
	}

	private void initializeFileInfo() {
		if (m_customFileName == null) {
			m_fileType = getFileType();
			Random random = new Random();
			m_customFileName =
					new StringBuilder("export").append(random.nextInt(1000)).append(".").append(m_fileType.fileExtension).toString();
			getJob().getInput().setFormat(m_fileType.toolInputType);
		}
	}

	/**
	 * Look at the parameters in the job and return the file type specified.
	 *
	 * @return File type
	 */
	protected FileType getFileType() {
		String format = PARAMETER_EXPORT_FILE_TYPE.get(getParameters());
		FileType returnValue;
		if (format == null || format.trim().length() == 0) {
			returnValue = FileType.CSV;
		} else {
			returnValue = FileType.forFileExtension(format);
		}

		if (returnValue == null) {
			throw new NullPointerException("The file type \"" + format + "\" is not recognized.");
		}

		return returnValue;
	}

	protected void run() throws Exception {
		boolean useTimer = PARAMETER_USE_TIMER.get(getParameters(), Boolean.FALSE).booleanValue();
		PerformanceTimer timer = null;

		if (useTimer) {
			timer = new PerformanceTimer(25L, false, null);

			timer.start(true);
		}

		try {
			// Perform the query
			String toolName = getJob().getTool().getName();
			String jobId = String.valueOf(getJob().getJobId());

			DataGrid dataGrid = gatherData();

			// Log that we are done gathering data
			Object[] logParameters = new Object[] {toolName, jobId};
			AppGlobals.getLog().log(Level.INFO, "TLS-00104", logParameters);
			ThreadUtils.checkInterrupt();

			// Update the job result
			String resultOid = getJob().getJobResultOid();

			if (resultOid != null && resultOid.length() > 0) {
				X2Broker broker = getBroker();
				JobResult result = (JobResult) broker.getBeanByOid(JobResult.class, resultOid);

				if (result != null) {
					broker.saveBeanForced(result);
				}
			}

			if (dataGrid != null && dataGrid.rowCount() > 0) {
				saveResults(dataGrid);
			} else {
				getResultHandler().setEmpty(true);
			}
		} finally {
			if (timer != null) {
				Thread observer = timer.getObserverThread();

				// Make sure the timer is stopped before reading its data
				timer.stop();

				if (observer != null) {
					observer.join();
				}

				try (StringWriter writer = new StringWriter()) {
					((PerformanceTimer.PerformanceData) timer.getPerformanceData().get(Thread.currentThread())).write(writer);
					logToolMessage(Level.INFO, writer.toString(), false);
				}
			}
		}
	}

	/**
	 * Log a tool result, reusing the provided detail bean if one is given.
	 *
	 * @param detail UserToolDetail
	 * @param level Level
	 * @param message String
	 * @return UserToolDetail
	 */
	protected UserToolDetail logToolMessage(UserToolDetail detail, Level level, String message) {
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

	@Override
	protected void saveState(UserDataContainer userData) throws X2BaseException {
		super.saveState(userData);

		ownerOid = userData.getCurrentOwnerOid();
		ownerType = userData.getCurrentOwnerType();
	}

	protected abstract DataGrid gatherData() throws Exception;

	/**
	 * Take the results and dump them out to the provided exporter.
	 *
	 * @param dataGrid DataGrid
	 * @throws Exception
	 */
	protected void saveResults(DataGrid dataGrid) throws Exception {
		RowExporter[] resultExporters = getRowExporters(getResultHandler().getOutputStream(), getResultHandler() instanceof LocalResultHandler);

		// Write to the results
		writeResults(dataGrid, resultExporters);

		// Email generated report
		emailResults(dataGrid);
	}

	protected void emailResults(final DataGrid dataGrid) {
		String recipients = PARAMETER_EMAIL_RECIPIENTS.get(getParameters(), "");
		final EmailReportHelper helper =
				new EmailReportHelper(recipients, "export." + m_fileType.fileExtension, true, getJob().getTool().getName()) {

					@Override
					protected void write(OutputStream out) throws Exception {
						RowExporter[] resultExporters = ExportArbor.this.getRowExporters(out, false);

						ExportArbor.this.writeResults(dataGrid, resultExporters);
					}
				};

		if (helper.getRecipients().size() != 0 || helper.getMalformedRecipients().size() != 0) {
			String error = helper.run(getJob(), getOrganization(), ownerOid, ownerType, getUser());

			for (String badRecipient : helper.getMalformedRecipients()) {
				logToolMessage(Level.SEVERE, "I couldn't make sense of the email address \"" + badRecipient + "\".", false);
			}

			if (error == null) {
				for (String recipient : helper.getRecipients()) {
					logToolMessage(Level.INFO, "This report was emailed to: " + recipient, false);
				}
			} else {
				logToolMessage(Level.SEVERE, "An error occurred emailing these results.\n" + error, false);
			}
		}
	}

	/**
	 * Write out the data to the provided exporters.
	 *
	 * @throws Exception
	 */
	protected void writeResults(DataGrid dataGrid, RowExporter[] exporters) throws Exception {
		if (m_sortCriteria != null) {
			m_sortCriteria.sort(dataGrid);
		}

		Map<Object, DataGrid> tabs = createTabs(dataGrid);

		try {
			List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(dataGrid));

			for (Object tabKey : tabs.keySet()) {
				DataGrid tabData = tabs.get(tabKey);

				String[] visibleColumns = getColumnsForTab(dataGrid, tabKey, tabData);

				Cell[] rowData = new Cell[visibleColumns.length];
				RowExporter.CellGroup cellGroup = new RowExporter.CellGroup(String.valueOf(tabKey), null, null, visibleColumns);

				tabData.beforeTop();

				boolean wroteData = false;

				while (tabData.next()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> data = tabData.getCurrentRow();

					for (RowExporter exporter : exporters) {
						boolean includeRow = true;

						/*
						 * Create all of the groups of cells that can be passed into the cell
						 * processor so they can modify the cells. {@link LinkedHashMap} is
						 * used so that order will be preserved. This is essential to preserve the
						 * same order as allColumns.
						 */
						Map<String, Cell<?>> cellMap = new LinkedHashMap<>();

						// If there is no cell processor, just add the visible columns
						if (m_cellProcessor == null) {
							for (String column : visibleColumns) {
								Cell newCell = new Cell(data.get(column));
								cellMap.put(column, newCell);
							}
						}
						// Otherwise add all columns
						else {
							for (String column : allColumns) {
								Cell newCell = new Cell(data.get(column));
								cellMap.put(column, newCell);
							}

							// Process the cells. Allow method to filter out the row
							includeRow = m_cellProcessor.process(exporter, dataGrid, tabData, cellGroup, cellMap);
						}

						if (includeRow) {
							// Fill in the visible columns into the rowData array
							int index = 0;
							for (String column : visibleColumns) {
								Cell cell = cellMap.get(column);
								rowData[index++] = cell;
							}

							// Write the data to the exporter
							wroteData = true;
							exporter.writeCells(cellGroup, rowData);
						}
					}
				}

				if (!wroteData) {
					for (RowExporter exporter : exporters) {
						exporter.writeNoData(cellGroup);
					}
				}
			}
		} finally {
			for (RowExporter exporter : exporters) {
				try {
					exporter.close();
				} catch (Exception e) {
					// Something went wrong with the exporter, nothing we can do about that.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Retrieve the columns that are visible for the provided tab.
	 *
	 * @param masterGrid DataGrid
	 * @param tabKey Object
	 * @param tabData DataGrid
	 * @return String array
	 */
	protected String[] getColumnsForTab(DataGrid masterGrid, Object tabKey, DataGrid tabData) {
		List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(masterGrid));

		// Remove all of the columns that are hidden from the user
		List<String> visibleColumns = new ArrayList<>(allColumns);
		for (int index = allColumns.size() - 1; index >= 0; index--) {
			String colName = allColumns.get(index);
			Boolean visible = m_columnVisibilityMap.get(colName);
			if (visible != null && !visible.booleanValue()) {
				visibleColumns.remove(index);
			}
		}

		String[] visibleColumnsArray = visibleColumns.toArray(new String[visibleColumns.size()]);

		return visibleColumnsArray;
	}

	/*
	 * Create the tabs in the export file. This implementation will only break one column into a tab.
	 * This can be overridden to provide your own implementation.
	 */
	protected Map<Object, DataGrid> createTabs(DataGrid dataGrid) {
		Map<Object, DataGrid> tabs = new LinkedHashMap<>();

		// Only create extra tabs if the breaking criteria was specified
		if (m_breakCriteria != null) {
			dataGrid.beforeTop();

			while (dataGrid.next()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = dataGrid.getCurrentRow();

				Object value = data.get(m_breakCriteria);
				DataGrid tab = tabs.get(value);
				if (tab == null) {
					tab = new DataGrid();
					tabs.put(value, tab);
				}

				tab.append(data);
			}
		}

		// The default implementation is simply returning the data grid in one tab.
		else {
			tabs.put(getDefaultTabName(), dataGrid);
		}

		return tabs;
	}

	/**
	 * Retrieve a default name to give to the tab that contains all of the results.
	 *
	 * @return String
	 */
	protected String getDefaultTabName() {
		return "Sheet 1";
	}

	/**
	 * Retrieve the row exporters for this result that writes to the provided output stream.
	 *
	 * @param out OutputStream
	 * @param includeAdjacentFile boolean
	 * @return Row exporter[]
	 * @throws Exception exception
	 */
	protected RowExporter[] getRowExporters(OutputStream out, boolean includeAdjacentFile) throws Exception {
		// Create the row exporters for the primary results file
		RowExporter primaryExporter = m_fileType.createRowExporter(out);
		RowExporter[] exporters = new RowExporter[] {primaryExporter};

		// If the file type is HTML, create a second exporter that will download an XLS file
		if (primaryExporter instanceof HtmlRowExporter && includeAdjacentFile) {
			File dir = ((LocalResultHandler) getResultHandler()).getResultFolder();
			File xlsFile = getUniqueFile(dir, "download.xls");

			// Add a link to the XLS file
			HtmlRowExporter htmlExporter = (HtmlRowExporter) primaryExporter;
			htmlExporter.add(new HtmlGenericBlock("<p>Click <a href=\"" + xlsFile.getName() + "\">here</a> to download these results.<p>"), true);

			exporters = new RowExporter[] {htmlExporter, new XlsRowExporter(xlsFile)};
		}

		return exporters;
	}

	/**
	 * Find a unique File based for the provided directory and file name.
	 *
	 * @param dir File
	 * @param fileName String
	 * @return File
	 */
	protected File getUniqueFile(File dir, String fileName) {
		File file = new File(dir, fileName);

		int ctr = 2;
		String lhs;
		String rhs;
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex == -1) {
			lhs = fileName;
			rhs = "";
		} else {
			lhs = fileName.substring(0, dotIndex);
			rhs = fileName.substring(dotIndex);
		}

		while (file.exists()) {
			file = new File(dir, lhs + " " + (ctr++) + rhs);
		}

		return file;
	}

}
