package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.exporter.CellProcessor;
import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.HtmlRowExporter;
import com.lanvalix.cust.io.exporter.JsonExporter;
import com.lanvalix.cust.io.exporter.RowExporter;
import com.lanvalix.cust.io.exporter.XlsRowExporter;
import com.lanvalix.cust.io.exporter.ZipExporter;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.reports.EmailReportHelper;
import com.lanvalix.cust.tools.ResultsWriter;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.SortCriteria;
import com.lanvalix.fsc.core.k12.beans.JobResult;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.x2dev.utils.DataGrid;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * ExportHelperCub is a class that can be used to simplify the process of designing export tools using the CUB classes.
 *
 */
public class ExportHelperCub extends ToolHelperCub<AbstractExportJavaSourceCub> {
	/**
	 * An enumeration of the types of files that can be handled by this subclass
	 */
	public static enum FileType {
		CSV("csv", 0) {
			@Override
			public RowExporter createRowExporter(final OutputStream os, final String characterEncoding,
					final String header) throws IOException {
				CsvFormat csvFormat = characterEncoding == null ? CsvFormat.DEFAULT
						: CsvFormat.DEFAULT.deriveCharset(Charset.forName(characterEncoding));
				return new CsvRowExporter(csvFormat, os, header);
			}
		},
		HTML("html", 1) {
			@Override
			public RowExporter createRowExporter(final OutputStream os, final String characterEncoding,
					final String header) throws IOException {
				HtmlRowExporter rowExporter = new HtmlRowExporter(os, "Results");
				if (header != null) {
					HtmlGenericBlock block = new HtmlGenericBlock("<h1>" + HtmlEncoder.encode(header) + "</h1>" + "<p>");
					rowExporter.add(block, true);
				}
				return rowExporter;
			}
		},
		XLS("xls", 3) {
			@Override
			public RowExporter createRowExporter(final OutputStream os, final String characterEncoding,
					final String header) throws Exception {
				if (header != null) {
					throw new IllegalArgumentException(
						"XLS data does not support headers. Please select a different output format such as CSV or HTML or remove the header. (\""
								+ header + "\")");
				}
				return new XlsRowExporter(os);
			}
		},
		CSV_ZIP("zip", 6) {
			@Override
			public RowExporter createRowExporter(final OutputStream os, final String characterEncoding,
					final String header) throws Exception {
				if (header != null) {
					throw new IllegalArgumentException(
						"ZIP data does not support headers. Please select a different output format such as CSV or HTML or remove the header. (\""
								+ header + "\")");
				}
				CsvFormat csvFormat = characterEncoding == null ? CsvFormat.DEFAULT
						: CsvFormat.DEFAULT.deriveCharset(Charset.forName(characterEncoding));
				return new ZipExporter.Csv(csvFormat, os);
			}
		},
		JSON("txt", 8) {
			@Override
			public RowExporter createRowExporter(final OutputStream os, final String characterEncoding,
					final String header) throws Exception {
				if (header != null) {
					throw new IllegalArgumentException(
						"JSON data does not support headers. Please select a different output format such as CSV or HTML or remove the header. (\""
								+ header + "\")");
				}
				return characterEncoding == null ? new JsonExporter(os) : new JsonExporter(os, characterEncoding);
			}
		};
		
		public abstract RowExporter createRowExporter(OutputStream os,
				String characterEncoding, String header) throws Exception;
		
		public final String fileExtension;
		public final int toolInputType;
		
		FileType(final String fileExtesion, final int toolInputType) {
			this.fileExtension = fileExtesion;
			this.toolInputType = toolInputType;
		}
		
		/**
		 * Looks up a file type by its extension first, then by its constant name.
		 */
		public static FileType forFileExtension(final String fileExtension) {
			for (FileType type : values()) {
				if (type.fileExtension.equalsIgnoreCase(fileExtension)) {
					return type;
				}
			}
			
			for (FileType type : values()) {
				if (type.name().equalsIgnoreCase(fileExtension)) {
					return type;
				}
			}
			return null;
		}
	}
	
	public static class Tab implements Comparable<Tab> {
		private static long idCtr = 0;
		private long id = idCtr++;
		
		protected Object breakValue;
		protected String tabName;

		public Tab(final Object breakValue) {
			this.breakValue = breakValue;
			if (breakValue == null) {
				tabName = "Sheet 1";
			} else {
				this.tabName = String.valueOf(breakValue);
			}
		}

		public Tab(final Object breakValue, final String tabName) {
			this.breakValue = breakValue;
			this.tabName = tabName;
		}

		@Override
		public int hashCode() {
			return tabName == null ? -1 : tabName.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof Tab)) { return false; }
			Tab other = (Tab) obj;

			if (!Objects.equals(breakValue, other.breakValue)) { return false; }
			if (!Objects.equals(tabName, other.tabName)) { return false; }
			return true;
		}

		@Override
		public String toString() {
			return getName();
		}

		public String getName() {
			return tabName;
		}

		@Override
		public int compareTo(final Tab other) {
			int result = getName().compareTo(other.getName());
			if (result != 0) { return result; }
			 
			if (id < other.id) { return -1; }
			if (id > other.id) { return 1; }
			return 0;
		}

	}
	
	protected SortCriteria sortCriteria;
	protected CellProcessor cellProcessor;
	protected String breakCriteria;
	
	/**
	 * Instantiates a new export helper cub.
	 *
	 * @param classCub the export tool
	 */
	public ExportHelperCub(AbstractExportJavaSourceCub classCub)
	{
		super(classCub);
	}

	
	/**
	 * Publishes the results as a download to a client
	 *
	 * @param outputStream
	 *            OutputStream
	 * @param dataGrid
	 *            DataGrid
	 * @return boolean true if the results were written by this helper
	 */
	public boolean publishResults(final OutputStream outputStream, final DataGrid dataGrid) throws Exception {
		String myJobOid = getTool().getJob().getJobResultOid();
		if (myJobOid != null && myJobOid.length() > 0) {
			X2Broker broker = getTool().getBroker();
			JobResult myJob = (JobResult) broker.getBeanByOid(JobResult.class, myJobOid);
			if (myJob != null) {
				if (getTool().getComment() != null) {
					myJob.setComments(getTool().getComment());
				}
				broker.saveBeanForced(myJob);
			}
		}
		
		emailResults(dataGrid);
		
		if (isUseCubExport()) {
			try (OutputStream myOut = outputStream) {
				writeResults(dataGrid, myOut);
			}
			return true;
		}
		
		return false;
	}


	/**
	 * Emails the results of the given grid
	 *
	 * @param dataGrid DataGrid
	 */
	public void emailResults(DataGrid dataGrid) {
		String recipients = ParameterConstantsCub.PARAMETER_EMAIL_RECIPIENTS.get(getTool().getParameters(), "");
		EmailReportHelper helper = new EmailReportHelper(recipients, "export." + getFileType().fileExtension, true, getTool().getJob().getTool().getName()) {
			@Override
			protected void write(OutputStream out) throws Exception {
				writeResults(dataGrid, out);
			}
		};
		
		if (helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0) {
			return;
		}
		
		String ownerOid = ToolHelperCub.PARAM_OWNER_OID.get(getTool().getParameters());
		int ownerType = ToolHelperCub.PARAM_OWNER_TYPE.get(getTool().getParameters());
		String error = helper.run(getTool().getJob(), getTool().getOrganization(), ownerOid, ownerType, getTool().getUser());
		
		
		for (String malFormedRecipient : helper.getMalformedRecipients()) {
			getTool().logToolMessage(Level.SEVERE, "The email address \"" + malFormedRecipient + "\" is invalid.", false);
		}
		
		if (error == null) {
			// No error message = success
			for (String recipient : helper.getRecipients()) {
				getTool().logToolMessage(Level.INFO, "This report was emailed to: " + recipient + ".", false);
			}
		} else {
			getTool().logToolMessage(Level.SEVERE, "An error occurred emailing these results." + "\n" + error, false);
		}
	}

	
	protected Tab createTab(final Object breakValue) {
		return new Tab(breakValue);
	}

	/**
	 * Splits the grid into one grid per distinct break value, or a single tab when no break criteria is set.
	 */
	protected Map<Tab, DataGrid> createTabs(final DataGrid tabData) {
		Map<Tab, DataGrid> tabs = new LinkedHashMap<>();
		if (breakCriteria == null) {
			tabs.put(createTab(null), tabData);
		} else {
			Map<Object, Tab> tabMap = new HashMap<>();
			tabData.beforeTop();
			while (tabData.next()) {
				Map<String, Object> row = tabData.getCurrentRow();
				Object breakValue = row.get(breakCriteria);
				Tab tab = tabMap.get(breakValue);
				if (tab == null) {
					tab = createTab(breakValue);
					tabMap.put(breakValue, tab);
				}
				
				DataGrid grid = tabs.get(tab);
				if (grid == null) {
					grid = new DataGrid();
					tabs.put(tab, grid);
				}
				
				grid.append(row);
			}
		}
		return tabs;
	}
	
	/**
	 * Writes the results of a report to a stream. This should be used over the
	 * other methods because it will inspect the file extension and output it in
	 * the appropriate format
	 *
	 * @param masterDataGrid DataGrid
	 * @param os OutputStream
	 * @throws Exception Exception occurred while writing the results
	 */
	public void writeResults(final DataGrid masterDataGrid, final OutputStream os) throws Exception {
		if (sortCriteria != null) {
			sortCriteria.sort(masterDataGrid);
		}
		
		Map<Tab, DataGrid> tabs = createTabs(masterDataGrid);
		
		List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(masterDataGrid));
		
		try (RowExporter rowExporter = getFileType().createRowExporter(os, getTool().getCharacterEncoding(), getTool().getHeader())) {
			Collection<Tab> passedTabs = new LinkedHashSet<>();
			for (Map.Entry<Tab, DataGrid> tabEntry : tabs.entrySet()) {
				LinkedHashMap<String, String> arr = getColumnsForTab(masterDataGrid, tabEntry.getKey(), tabEntry.getValue());
				Cell[] dataRow = new Cell[arr.size()];
				String[] tempArray = arr.values().toArray(new String[arr.size()]);
				int excelColumn = 0;

				String[] columnNames = arr.keySet().toArray(new String[arr.size()]);

				RowExporter.CellGroup cellGroup = new RowExporter.CellGroup(tabEntry.getKey().getName(), null, null, tempArray);

				boolean writtenAtLeastOneRow = false;
				for (Object rowObject : tabEntry.getValue().getRows()) {
					Map<String, Object> data = (Map) rowObject;
					boolean rowOk = true;

					// Find and write data
					Map<String, Cell<?>> cells = new LinkedHashMap<>();
					if (cellProcessor == null) {
						// Without a cell processor only the visible
						// columns are needed
						for (String key : columnNames) {
							Cell newCell = new Cell<>(data.get(key));
							cells.put(key, newCell);
						}
					} else {
						// The cell processor receives every column
						for (String key : allColumns) {
							Cell newCell = new Cell<>(data.get(key));
							cells.put(key, newCell);
						}

						rowOk = cellProcessor.process(rowExporter, masterDataGrid, tabEntry.getValue(), cellGroup, cells);
					}

					if (rowOk) {
						// Move data to row
						for (excelColumn = 0; excelColumn < dataRow.length; excelColumn++) {
							String key = columnNames[excelColumn];
							dataRow[excelColumn] = cells.get(key);
						}

						writtenAtLeastOneRow = true;

						try {
							rowExporter.writeCells(cellGroup, dataRow);
						} catch (RuntimeException re) {
							if (passedTabs.size() == 1) {
								throw new RuntimeException("The tab \"" + passedTabs.iterator().next().getName() + "\" published, but the tab \"" + tabEntry.getKey().getName() + "\" failed to publish.", re);
							} else if (passedTabs.size() > 1) {
								throw new RuntimeException("Some tabs (" + passedTabs + ") published, but the tab \"" + tabEntry.getKey().getName() + "\" failed to publish.", re);
							}
							throw re;
						}
					}
				}

				if (!writtenAtLeastOneRow) {
					rowExporter.writeNoData(cellGroup);
				} else {
					passedTabs.add(tabEntry.getKey());
				}
			}
		}
	}

	/**
	 * Gets the columns for a tab.
	 *
	 * @param masterGrid the entire push data grid
	 * @param tab the tab
	 * @param tabData the tab data grid
	 * @return a mapping of column name to column human name
	 */
	protected LinkedHashMap<String, String> getColumnsForTab(final DataGrid masterGrid, final Tab tab, final DataGrid tabData) {
		LinkedHashMap<String, String> columnToHumanName = new LinkedHashMap<>();
		List<String> humanNames = getTool().getColumnUserNames();
		List<String> actualColumnNames = getTool().getColumnNames();
		
		if (humanNames.size() != actualColumnNames.size()) {
			throw new IllegalStateException("getColumnUserNames() and getColumnNames() returned lists of different sizes: " + actualColumnNames + " vs " + humanNames);
		}
		
		for (int i = 0; i < actualColumnNames.size(); i++) {
			columnToHumanName.put(actualColumnNames.get(i), humanNames.get(i));
		}
		
		return columnToHumanName;
	}

	/**
	 * Gets the break criteria.
	 *
	 * @return String
	 */
	public String getBreakCriteria() {
		return breakCriteria;
	}
	
	/**
	 * Sets the break criteria.
	 *
	 * @param newBreakCriteria String
	 */
	public void setBreakCriteria(final String newBreakCriteria) {
		this.breakCriteria = newBreakCriteria;
	}
	
	/**
	 * Gets the cell processor.
	 *
	 * @return CellProcessor
	 */
	public CellProcessor getCellProcessor() {
		return cellProcessor;
	}
	
	/**
	 * Sets the cell processor.
	 *
	 * @param newCellProcessor CellProcessor
	 */
	public void setCellProcessor(final CellProcessor newCellProcessor) {
		this.cellProcessor = newCellProcessor;
	}
	
	/**
	 * Gets the sort criteria of the grid.
	 *
	 * @return SortCriteria
	 */
	public SortCriteria getSortCriteria()
	{
		return sortCriteria;
	}
	
	/**
	 * Sets the sort criteria of the grid.
	 *
	 * @param newSortCriteria SortCriteria
	 */
	public void setSortCriteria(final SortCriteria newSortCriteria)
	{
		this.sortCriteria = newSortCriteria;
	}
	
	/**
	 * Returns the format in which the results should be returned. Defaults to
	 * {@link FileType#CSV CSV} if not specified
	 *
	 * @return FileType
	 */
	public FileType getFileType() {
		String format = ParameterConstantsCub.PARAMETER_EXPORT_FILE_TYPE.get(getTool().getParameters());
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
}
