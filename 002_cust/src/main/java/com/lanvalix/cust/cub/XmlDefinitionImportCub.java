/*
 * Runs the platform's XML-definition import with a helper in charge of reading the file and
 * exporting the results. importData hands the whole source file to the helper, which reads rows
 * with the factory built in the anonymous helper subclass. Each row reaches the map-based
 * importRecord, is converted to a column list with a row number, and goes on to the base
 * importRecord. Spreadsheet files use a default table reader; all other files are read as
 * delimited or fixed-width text, based on the XML definition manager's settings. Results go
 * through the helper first, and releaseResources adds any error held by the job to the result
 * grid.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.FixedWidthFormat;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport;
import com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionManager;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

public class XmlDefinitionImportCub extends XmlDefinitionImport implements AbstractImportJavaSourceCub {

	private static final long serialVersionUID = 1L;
	private transient ImportHelperCub helper;
	private transient BrokerCub brokerCub;
	private transient ToolMonitorCub toolMonitor;
	private String customFileName;

	@Override
	protected void exportResults() throws X2BaseException {
	    try {
            // The base export runs only when the helper's exportResults returns false.
            if (!getHelper().exportResults(getResultHandler().getOutputStream())) {
                super.exportResults();
            }
        } catch (RuntimeException | X2BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new X2BaseException(e);
        }
	}

	/**
	 * This is where the map-based importRecord ends up after it converts each row.
	 */
	@Override
	public void importRecord(List record, int lineNumber) throws Exception {
		super.importRecord(record, lineNumber);
	}

	@Override
	public String getCustomFileName() {
	       // Make sure the file name is generated.
        initializeFileInfo();

        if (customFileName != null) {
            return customFileName;
        }

        return super.getCustomFileName();
	}

	@Override
	protected void initialize() throws X2BaseException {
		// Starting the monitor first also builds the converted broker before the base
		// initialization.
		getToolMonitor().start();
		super.initialize();
		initializeFileInfo();
	}

	/**
	 * @see AbstractImportJavaSourceCub#getHelper()
	 */
	@Override
	public synchronized ImportHelperCub getHelper() {
		if (helper == null) {
			// The anonymous subclass replaces createFactory so the file reader follows the layout
			// set in the XML definition.
			helper = new ImportHelperCub(this) {
				/* (non-Javadoc)
				 * @see ImportHelperCub#createFactory(java.io.File)
				 */
				@Override
				protected MapImporterFactory createFactory(File sourceFile) throws Exception
				{
					XmlDefinitionManager xmlDefinitionManager = XmlDefinitionImportCub.this.getXmlManager();
					String encodingName = getTool().getCharacterEncoding();

					// Lowercasing lets names such as "DATA.XLSX" match the spreadsheet branch.
					String filename = sourceFile.getName().toLowerCase();

					if (filename.endsWith(".xls") || filename.endsWith(".xlsx"))
					{
						// Spreadsheets ignore the delimiter, wrapper and field-length settings;
						// only the encoding and the column names are used.
						return TableDataFormat.createDefaultMapImporterFactory(sourceFile, encodingName, getColumnNames());
					}

					// A null encoding falls back to CsvFormat.DEFAULT's charset; an unknown or
					// malformed name makes Charset.forName throw.
					Charset charset = encodingName == null ? CsvFormat.DEFAULT
							.getCharset() : Charset.forName(encodingName);
					TableDataFormat format;

					if (xmlDefinitionManager.isUseValueDelimiters())
					{
						// The wrapper is null when the definition does not use value wrappers;
						// otherwise the char is boxed for CsvFormat.
						Character valueWrapper = xmlDefinitionManager.isUseValueWrappers() ? Character
								.valueOf(xmlDefinitionManager
										.getValueWrapper()) : null;
								format = new CsvFormat(charset,
										xmlDefinitionManager.getValueDelimiter(), valueWrapper);
					} else
					{
						// Without delimiters, the fields are taken as fixed widths from the
						// definition's field lengths.
						int[] fieldLengths = xmlDefinitionManager.getFieldLengths();
						format = new FixedWidthFormat(charset,
								fieldLengths);
					}

					return format.createMapImporterFactory(sourceFile, getColumnNames());
				}

				private String[] getColumnNames() {
					XmlDefinitionManager xmlDefinitionManager = XmlDefinitionImportCub.this.getXmlManager();
					List<String> columnNames = new ArrayList<String>();
					// Null properties are skipped while order is kept, so three direct fields with
					// a null in the middle yield two names: the first and the third dictionary
					// paths.
					for (ModelProperty property : xmlDefinitionManager.getDirectFields())
					{
						if (property != null)
						{
							columnNames.add(property.getDictionaryPath());
						}
					}

					return columnNames.toArray(new String[columnNames.size()]);
				}
			};
		}

		return helper;
	}

	@Override
	public PrivilegeSet getPrivilegeSet() {
		return super.getPrivilegeSet();
	}

	@Override
	public Map getParameters() {
		return super.getParameters();
	}

    private void initializeFileInfo() {
        if (customFileName == null) {
            // nextInt(1000) gives names from "import0.html" to "import999.html"; the name is set
            // only once because customFileName is checked for null first.
            if (getHelper().isUseCubExport()) {
                Random random = new Random();
                customFileName = "import".concat(String.valueOf(random.nextInt(1000))).concat(".html");
                getJob().getInput().setFormat(1);
            }
        }
    }

    @Override
    protected void importData(File sourceFile) throws Exception {
        // Replaces the base file reading entirely: the helper reads the file and calls back into
        // importRecord for each row.
        getHelper().importData(sourceFile);
    }

    @Override
    public void importRecord(  OperationContext inContext,  Map row,  MapImporter mapImporter) throws Exception {
        // Converts the row map into the positional list that the base importRecord expects, using
        // the importer that read the row.
        List<String> columns = getHelper().convertMapToList(row, mapImporter);
        int rowNum = getHelper().getRowNumber(row);

        importRecord(columns, rowNum);
    }

    @Override
    public void incrementSkipCount() {
		super.incrementSkipCount();
	}

	@Override
	public synchronized BrokerCub getBroker() {
		if (brokerCub == null) {
			X2Broker parentBroker = getParentBroker();
			brokerCub = BrokerCubFactory.get().convert(parentBroker);
		}

		return brokerCub;
	}

	/**
	 * Return the parent broker.
	 *
	 * @return X2Broker
	 */
	protected X2Broker getParentBroker() {
		// Calls super to avoid recursing into the overridden getBroker.
		return super.getBroker();
	}

	/**
	 * Creates the tool monitor.
	 *
	 * @param broker BrokerCub
	 * @return ToolMonitorCub
	 */
	protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
		return new ToolMonitorCub(broker, this, getJob());
	}

	/**
	 * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
	 */
	@Override
	protected void saveState(UserDataContainer userData) throws X2BaseException {
		super.saveState(userData);
		ToolHelperCub.saveState(this, userData);
	}


	/**
     * Release resources.
     *
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#releaseResources()
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();

        // The job's throwable is taken only after the base release has finished.
        Throwable t = getJob().getThrowable();

        if (t != null) {
            // Save error to result grid.
            getHelper().getResults().addThrowable(getHelper().getResults().getExecuteItem(), t, true);
            try {
                getHelper().exportResults(null);
            } catch (Exception e) {
                // A failure during this export is logged rather than thrown, so releaseResources
                // still completes and the original error is not masked.
                logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

	/**
	 * Cleanup.
	 * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#cleanup()
	 */
	@Override
	protected void cleanup() {
		try {
			super.cleanup();
		} finally {
			// Inside finally, so the monitor is closed even when the base cleanup throws.
			getToolMonitor().close();
		}
	}

	/**
	 * @see AbstractImportJavaSourceCub#getJob()
	 */
	@Override
	public ToolJob getJob() {
		return super.getJob();
	}

	/**
	 * @see AbstractImportJavaSourceCub#getToolMonitor()
	 */
	@Override
	public synchronized ToolMonitorCub getToolMonitor() {
		if (toolMonitor == null) {
			toolMonitor = createToolMonitor(getBroker());
		}

		return toolMonitor;
	}

	/**
	 * @see AbstractImportJavaSourceCub#getOrganization()
	 */
	@Override
	public Organization getOrganization() {
		return super.getOrganization();
	}

	/**
	 * Gets the user.
	 *
	 * @return User
	 */
	@Override
	public User getUser() {
		return super.getUser();
	}

	/**
	 * Log tool message.
	 *
	 * @param level Level
	 * @param message String
	 * @param systemLog boolean
	 * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#logToolMessage(java.util.logging.Level,
	 *      java.lang.String, boolean)
	 */
	@Override
	public void logToolMessage(Level level, String message, boolean systemLog) {
		super.logToolMessage(level, message, systemLog);
	}

	/**
	 * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#getCharacterEncoding()
	 */
	@Override
	public String getCharacterEncoding() {
		return super.getCharacterEncoding();
	}


}
