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

public class ExportHelperCub extends ToolHelperCub<AbstractExportJavaSourceCub>
{


	protected SortCriteria sortCriteria;
	protected CellProcessor cellProcessor;

	protected String breakCriteria;

        /**
         * Supported output formats.
         */
        public enum FileType
	{

		CSV ("csv",0) {
			@Override
			public RowExporter createRowExporter(OutputStream out, String characterEncoding, String header)
			throws IOException
			{
				CsvFormat format = characterEncoding == null ? CsvFormat.DEFAULT : CsvFormat.DEFAULT.deriveCharset(Charset.forName(characterEncoding));
				return new CsvRowExporter(format, out, header);
			}
		},
		HTML ("html",1) {
			@Override
			public RowExporter createRowExporter(OutputStream out, String characterEncoding, String header)
			throws IOException
			{
				HtmlRowExporter rowExporter = new HtmlRowExporter(out, "Results");
				if ( header != null )
				{
					HtmlGenericBlock block = new HtmlGenericBlock("<h1>"+HtmlEncoder.encode(header)+"</h1><p>");
					rowExporter.add(block, true);
				}
				return rowExporter;
			} 
			
		},
		XLS ("xls",3) {
			@Override
			public RowExporter createRowExporter(OutputStream out, String characterEncoding, String header) throws Exception
			{
				if ( header != null )
				{
					throw new IllegalArgumentException("XLS data does not support headers. "
							+ "Please select a different output format such as CSV or HTML or remove the header. (\""+header+"\")");
				}
				return new XlsRowExporter(out);
			}
		},
		CSV_ZIP ("zip",6) {
			@Override
			public RowExporter createRowExporter(OutputStream out, String characterEncoding, String header) throws Exception
			{
				if ( header != null )
				{
					throw new IllegalArgumentException("ZIP data does not support headers. "
							+ "Please select a different output format such as CSV or HTML or remove the header. (\""+header+"\")");
				}
				CsvFormat format = characterEncoding == null ? CsvFormat.DEFAULT : CsvFormat.DEFAULT.deriveCharset(Charset.forName(characterEncoding));
				return new ZipExporter.Csv(format, out);
			}
		},
		JSON("txt",8) {
			@Override
			public RowExporter createRowExporter(OutputStream out, String characterEncoding, String header) throws Exception
			{
				if ( header != null )
				{
					throw new IllegalArgumentException("JSON data does not support headers. "
							+ "Please select a different output format such as CSV or HTML or remove the header. (\""+header+"\")");
				}
				return characterEncoding == null ? new JsonExporter(out) : new JsonExporter(out, characterEncoding);
			}
		}
		;

		public final String fileExtension;
		public final int toolInputType;

		private FileType(String fileExtension, int toolInputType)
		{
			this.fileExtension = fileExtension;
			this.toolInputType = toolInputType;
		}

		public abstract RowExporter createRowExporter(OutputStream out, String characterEncoding, String header) throws Exception;

		/**
		 * Find the file type by extension first, then by enum name; both case-insensitive.
		 *
		 * @param fileExtension String
		 * @return FileType, or null if none matches
		 */
		public static FileType forFileExtension(String fileExtension)
		{
			for ( FileType t : values() )
				if ( t.fileExtension.equalsIgnoreCase(fileExtension) )
					return t;
			
			for ( FileType t : values() )
				if ( t.name().equalsIgnoreCase(fileExtension) )
					return t;
			
			return null;
		}

	}

	
	public static class Tab implements Comparable<Tab>
	{


		private static long idCtr = 0L;

		
		/**
		 * Multiple tabs with different labels but the same break value are OK.
		 */
		protected Object breakValue;
		protected String tabName;


		/**
		 * Generate a sheet using the break value and label using the same text, unless the break value is null.
		 *
		 * @param breakValue Object
		 */
		public Tab(Object breakValue)
		{
			this.breakValue = breakValue;
			if ( breakValue == null )
			{
				this.tabName = "Sheet 1";
			}
			else
			{
				this.tabName = String.valueOf(breakValue);
			}
		}
		

		/**
		 * Create a sheet for a given break value with a given name.
		 *
		 * @param breakValue Object
		 * @param tabName String
		 */
		public Tab(Object breakValue, String tabName)
		{
			this.breakValue = breakValue;
			this.tabName = tabName;
		}


		@Override
		/**
		 * Get the hashcode for this object.
		 *
		 * @return int
		 */
		public int hashCode()
		{
			return tabName == null ? -1 : tabName.hashCode();
		}


		@Override
		/**
		 * Report whether the object is equal to this Tab.
		 *
		 * @param obj Object
		 * @return boolean
		 */
		public boolean equals(final Object obj)
		{
			// instanceof is false for nulls, so this handles both.
			if ( ! (obj instanceof Tab) )
				return false;
			
			Tab other = (Tab) obj;

			if ( ! Objects.equals(breakValue, other.breakValue))
				return false;
			if (!Objects.equals(tabName, other.tabName))
				return false;

			return true;
		}


		@Override
		/**
		 * Get the String representation of this object.
		 *
		 * @return String
		 */
		public String toString()
		{
			return getName();
		}


		/**
		 * Get the name of this export sheet.
		 *
		 * @return String
		 */
		public String getName()
		{
			return tabName;
		}


		@Override
		public int compareTo(Tab other)
		{
			int k = getName().compareTo(other.getName());
			if ( k != 0 )
				return k;

			if ( id < other.id )
				return -1;

			if ( id > other.id )
				return 1;

			return 0;
		}

		
		private long id = idCtr++;

	}
	

	public ExportHelperCub(AbstractExportJavaSourceCub exportJavaSourceCub)
	{
		super( exportJavaSourceCub );
	}


	public boolean publishResults(OutputStream out, DataGrid dataGrid) throws Exception
	{
		String resultOid = getTool().getJob().getJobResultOid();
		if ( resultOid != null && resultOid.length() > 0 )
		{
			X2Broker broker = getTool().getBroker();
			JobResult result = (JobResult) broker.getBeanByOid(JobResult.class, resultOid);
			if ( result != null )
			{
				if ( getTool().getComment() != null )
					result.setComments(getTool().getComment());
				
				broker.saveBeanForced(result);
			}
		}
				
		// email the results, if any recipients were given
		emailResults(dataGrid);

		// return true to hint that we've published the output.
		if ( isUseCubExport() )
		{
			try (OutputStream myOut = out)
			{
				writeResults(dataGrid, myOut);
			}
			return true;
		}
		return false;
	}



	/**
	 * Email the results to the recipients given in the email recipients parameter.
	 *
	 * <p>
	 * Invalid addresses and any error while sending are logged as tool messages.
	 */
	public void emailResults(DataGrid dataGrid)
	{

		String recipients = ParameterConstantsCub.PARAMETER_EMAIL_RECIPIENTS.get(getTool().getParameters(), "");

		EmailReportHelper helper = new EmailReportHelper(recipients, "export." + getFileType().fileExtension, true, getTool().getJob().getTool().getName())
		{

			@Override
			protected void write(OutputStream out) throws Exception
			{
				ExportHelperCub.this.writeResults(dataGrid, out);
			}

		};

		// it's annoying to send email to nobody. don't do it.
		if ( helper.getRecipients().size() == 0 && helper.getMalformedRecipients().size() == 0 )
			return;

		String ownerOid = PARAM_OWNER_OID.get(getTool().getParameters());
		int ownerType = PARAM_OWNER_TYPE.get(getTool().getParameters()).intValue();

		String error = helper.run(getTool().getJob(), getTool().getOrganization(), ownerOid, ownerType, getTool().getUser());

		for ( String badRecipient : helper.getMalformedRecipients() )
		{
			getTool().logToolMessage(Level.SEVERE, "The email address \"" + badRecipient + "\" is invalid.", false);
		}

		if ( error == null )
		{
			for ( String recipient : helper.getRecipients() )
				getTool().logToolMessage(Level.INFO, "This report was emailed to: " + recipient + ".", false);
		}
		else
		{
			getTool().logToolMessage(Level.SEVERE, "An error occurred emailing these results.\n" + error, false);
		}
	}


	protected Tab createTab(Object breakValue)
	{
		return new Tab(breakValue);
	}

	
	/**
	 * Break out the DataGrid into Tab objects. Without break criteria, return a single tab containing the master grid;
	 * otherwise one tab per distinct break value.
	 *
	 * @return Map mapping tab to data grid
	 */
	protected Map<Tab, DataGrid> createTabs(DataGrid dataGrid)
	{
		Map<Tab, DataGrid> tabs = new LinkedHashMap<>();
		if ( breakCriteria == null )
		{
			tabs.put(createTab(null), dataGrid);
		}
		else
		{
			Map<Object,Tab> tabMap = new HashMap<>();
			dataGrid.beforeTop();
			while ( dataGrid.next() )
			{
				Map<String, Object> data = dataGrid.getCurrentRow();
				Object breakValue = data.get(breakCriteria);
				Tab tab = tabMap.get(breakValue);
				if ( tab == null )
				{
					tab = createTab(breakValue);
					tabMap.put(breakValue, tab);
				}

				DataGrid tabGrid = tabs.get(tab);
				if ( tabGrid == null )
				{
					tabGrid = new DataGrid();
					tabs.put(tab, tabGrid);
				}
				tabGrid.append(data);
				
			}
		}
		return tabs;
	}

	
	public void writeResults(DataGrid masterDataGrid, OutputStream out) throws Exception
	{
		if ( sortCriteria != null )
			sortCriteria.sort(masterDataGrid);
		
		Map<Tab, DataGrid> tabs = createTabs(masterDataGrid);

		List<String> allColumns = Arrays.asList(ResultsWriter.getColumnNames(masterDataGrid));
		
		try (RowExporter exporter = getFileType().createRowExporter(out, getTool().getCharacterEncoding(), getTool().getHeader()) )
		{
			// tabs that wrote data successfully, for error reporting
			Collection<Tab> passedTabs = new LinkedHashSet<>();
			
			for ( Map.Entry<Tab,DataGrid> tabEntry : tabs.entrySet() )
			{
				LinkedHashMap<String,String> names;

				names = getColumnsForTab(masterDataGrid, tabEntry.getKey(), tabEntry.getValue());
				
				Cell[] rowData = new Cell[names.size()];
				
				String[] visibleColumnNames = names.values().toArray(new String[names.size()]);
				String[] visibleColumns = names.keySet().toArray(new String[names.size()]);

				RowExporter.CellGroup cellGroup = new RowExporter.CellGroup(tabEntry.getKey().getName(), null, null, visibleColumnNames);

				boolean wroteData = false;

				for ( Map<String, Object> row : tabEntry.getValue().getRows() )
				{
					boolean includeRow = true;
					Map<String,Cell<?>> cellMap = new LinkedHashMap<>();
					if( cellProcessor == null )
					{
						for( String column : visibleColumns )
						{
							Cell newCell = new Cell<>(row.get(column));
							cellMap.put(column, newCell);
						}
					}
					else
					{
						for( String column : allColumns )
						{
							Cell newCell = new Cell<>(row.get(column));
							cellMap.put(column, newCell);
						}
						includeRow = cellProcessor.process(exporter, masterDataGrid, tabEntry.getValue(), cellGroup, cellMap);
					}
					if ( includeRow )
					{
						for ( int a=0; a<rowData.length; a++ )
						{
							String column = visibleColumns[a];
							rowData[a] = cellMap.get(column);
						}
						wroteData = true;
						try
						{
							exporter.writeCells(cellGroup, rowData);
						}
						catch ( RuntimeException e )
						{
							// let the user know that some tabs may have printed before the error.
							// Not much more we can say, since if there were multiple tabs this one might not be the cause.
							if ( passedTabs.size() == 1 )
								throw new RuntimeException("The tab \""+passedTabs.iterator().next().getName()+"\" published, but the tab \""+tabEntry.getKey().getName()+"\" failed to publish.",e);
							else if ( passedTabs.size() > 1 )
								throw new RuntimeException("Some tabs ("+passedTabs+") published, but the tab \""+tabEntry.getKey().getName()+"\" failed to publish.",e);
							
							// just throw it on.
							throw e;
						}
					}
				}
				
				if ( ! wroteData )
				{
					exporter.writeNoData(cellGroup);
					continue;
				}
				
				// if we got here we can count this tab as a success
				passedTabs.add(tabEntry.getKey());
			}
		}
	}


	/**
	 * Get the names of the columns to export. The key is the column name and the value is the name of
	 * the column header to print.
	 *
	 * <p>A LinkedHashMap can be returned to dictate the order of the columns.</p>
	 *
	 * @return map of column name to header name
	 */
	protected LinkedHashMap<String,String> getColumnsForTab(DataGrid masterGrid, Tab tab, DataGrid tabData)
	{
		LinkedHashMap<String, String> columnToHumanName = new LinkedHashMap<>();
		List<String> humanNames = getTool().getColumnUserNames();
		List<String> actualColumnNames = getTool().getColumnNames();
		if ( humanNames.size() != actualColumnNames.size() )
			throw new IllegalStateException("getColumnUserNames() and getColumnNames() returned lists of different sizes: "+actualColumnNames+" vs "+humanNames);

		for ( int a = 0; a < actualColumnNames.size(); a++)
		{
			columnToHumanName.put(actualColumnNames.get(a), humanNames.get(a));
		}
		return columnToHumanName;
	}


	public String getBreakCriteria()
	{
		return breakCriteria;
	}

	public void setBreakCriteria(String newBreakCriteria)
	{
		breakCriteria = newBreakCriteria;
	}
	
	public CellProcessor getCellProcessor()
	{
		return cellProcessor;
	}


	public void setCellProcessor( CellProcessor newCellProcessor)
	{
		cellProcessor = newCellProcessor;
	}

	public SortCriteria getSortCriteria()
	{
		return sortCriteria;
	}


	public void setSortCriteria( SortCriteria newSortCriteria)
	{
		sortCriteria = newSortCriteria;
	}


	public FileType getFileType()
	{
		String format = ParameterConstantsCub.PARAMETER_EXPORT_FILE_TYPE.get(getTool().getParameters());
		FileType returnValue = format == null || format.trim().length() == 0 ? FileType.CSV : FileType.forFileExtension(format);
		if ( returnValue == null )
			throw new NullPointerException("The file type \""+format+"\" is not recognized.");

		return returnValue;
	}

}
