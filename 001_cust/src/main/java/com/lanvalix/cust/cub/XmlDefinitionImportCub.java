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

/**
 * Subclass of XmlDefinitionImport which provides CUB enhanced importing.
 *
 */
public class XmlDefinitionImportCub extends XmlDefinitionImport implements AbstractImportJavaSourceCub {
    private static final long serialVersionUID = 1L;

    private transient ImportHelperCub helper;
    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;

    private String customFileName;

    /**
     * CUB Implementation.
     *
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#exportResults()
     */
    @Override
    protected void exportResults() throws X2BaseException {
        try {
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
     * Override to change visibility.
     *
     * @param record List
     * @param lineNumber int
     * @throws Exception exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#importRecord(java.util.List, int)
     */
    @Override
    public void importRecord(List record, int lineNumber) throws Exception {
        super.importRecord(record, lineNumber);
    }

    /**
     * CUB implementation.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getCustomFileName()
     */
    @Override
    public String getCustomFileName() {
        initializeFileInfo();
        if (customFileName != null) {
            return customFileName;
        }
        return super.getCustomFileName();
    }

    /**
     * CUB implementation.
     *
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#initialize()
     *
     */
    @Override
    protected void initialize() throws X2BaseException {
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    /**
     * CUB implementation.
     *
     * @return Import helper cub
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getHelper()
     */
    @Override
    public synchronized ImportHelperCub getHelper() {
        if (helper == null) {
            helper = new ImportHelperCub(this) {
                /**
                 * Create MapImporterFactory.
                 *
                 * @param sourceFile file
                 * @return Map importer factory
                 * @throws Exception exception
                 */
                @Override
                protected MapImporterFactory createFactory(File sourceFile) throws Exception {
                    XmlDefinitionManager m = XmlDefinitionImportCub.this.getXmlManager();
                    String encodingName = getTool().getCharacterEncoding();
                    String filename = sourceFile.getName().toLowerCase();

                    if (!filename.endsWith(".xls") && !filename.endsWith(".xlsx")) {
                        Charset charset = (encodingName == null) ? CsvFormat.DEFAULT.getCharset()
                                : Charset.forName(encodingName);

                        TableDataFormat format;

                        if (m.isUseValueDelimiters()) {
                            Character valueWrapper = (m.isUseValueWrappers()) ? Character.valueOf(m.getValueWrapper())
                                    : null;

                            format = new CsvFormat(charset, m.getValueDelimiter(), valueWrapper);
                        } else {
                            int[] fieldLengths = m.getFieldLengths();

                            format = new FixedWidthFormat(charset, fieldLengths);
                        }

                        return format.createMapImporterFactory(sourceFile, getColumnNames());
                    }
                    return TableDataFormat.createDefaultMapImporterFactory(sourceFile,
                            encodingName,
                            getColumnNames());
                }

                /**
                 * Gets the column names.
                 *
                 * @return String[]
                 */
                private String[] getColumnNames() {
                    XmlDefinitionManager m = XmlDefinitionImportCub.this.getXmlManager();
                    List<String> columnNames = new ArrayList<String>();

                    for (ModelProperty p : m.getDirectFields()) {
                        if (p != null) {
                            columnNames.add(p.getDictionaryPath());
                        }
                    }

                    return columnNames.toArray(new String[columnNames.size()]);
                }
            };

        }
        return helper;
    }

    /**
     * CUB Implementation.
     *
     * @return Privilege set
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getPrivilegeSet()
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    /**
     * CUB Implementation.
     *
     * @return Map
     * @see com.lanvalix.cust.cub.ParameterConstantsCub#getParameters()
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * Initialize file info.
     */
    private void initializeFileInfo() {
        // the customFileName indicates initialize fileInfo has already occurred.
        if (customFileName == null && getHelper().isUseCubExport()) {
            Random random = new Random();
            customFileName = "import" + random.nextInt(1000) + ".html";
            getJob().getInput().setFormat(1);
        }
    }

    /**
     * CUB implementation.
     *
     * @param sourceFile File
     * @throws Exception exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#importData(java.io.File)
     */
    @Override
    protected void importData(File sourceFile) throws Exception {
        getHelper().importData(sourceFile);
    }

    /**
     * Convert the row into the CUB import API.
     *
     * @param inContext Operation Context
     * @param row Map
     * @param mapImporter MapImporter
     * @throws Exception exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#importRecord(com.lanvalix.cust.io.OperationContext,
     *      java.util.Map, com.lanvalix.cust.io.importer.MapImporter)
     */
    @Override
    public void importRecord(OperationContext inContext, Map row, MapImporter mapImporter) throws Exception {
        List<String> columns = getHelper().convertMapToList(row, mapImporter);
        int lineNumber = getHelper().getRowNumber(row);
        importRecord(columns, lineNumber);
    }

    /**
     * Override to change visibility.
     *
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#incrementSkipCount()
     */
    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }

    /**
     * CUB implementation.
     *
     * @return BrokerCub
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getBroker()
     */
    @Override
    public synchronized BrokerCub getBroker() {
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }
        return brokerCub;
    }

    /**
     * Returns the parent class's implementation of getBroker.
     *
     * @return X 2 Broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Return a new ToolMonitor for this java source.
     * Subclasses may override to customize the behavior or the X2ToolMonitor,
     * but MUST call the super implementation to guarantee correct behavior.
     *
     * @param broker BrokerCub
     * @return ToolMonitorCub
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * Save state for the job.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        ToolHelperCub.saveState(this, userData);
    }

    /**
     * Release resources.
     * At this point, if there was an error, add the throwable into the results and export them.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();

        Throwable t = getJob().getThrowable();
        if (t != null) {
            getHelper().getResults().addThrowable(getHelper().getResults().getExecuteItem(), t, true);
            try {
                getHelper().exportResults(null);
            } catch (Exception e) {
                logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }

    }

    /**
     * CUB implementation.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#cleanup()
     *
     */
    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }

    /**
     * CUB Implementation.
     *
     * @return Tool job
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getJob()
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    /**
     * CUB implementation.
     *
     * @return ToolMonitorCub
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getToolMonitor()
     */
    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    /**
     * CUB Implementation.
     *
     * @return Organization
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getOrganization()
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getOrganization()
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    /**
     * CUB Implementation.
     *
     * @return User
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getUser()
     */
    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * CUB implementation.
     *
     * @param level Level
     * @param message String
     * @param systemLog boolean
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#logToolMessage(java.util.logging.Level, java.lang.String,
     *      boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    /**
     * CUB implementation.
     *
     * @return String
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getCharacterEncoding()
     */
    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }
}
