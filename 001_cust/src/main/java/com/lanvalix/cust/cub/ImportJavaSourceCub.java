package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Subclass of ImportJavaSource for use with custom CUB utilities.
 * 
 */
public abstract class ImportJavaSourceCub extends ImportJavaSource implements AbstractImportJavaSourceCub {

    private static final long serialVersionUID = 1L;

    private transient ImportHelperCub helper;
    private transient ToolMonitorCub toolMonitor;
    private transient BrokerCub brokerCub;

    private String customFileName;

    /**
     * exportResults.
     */
    @Override
    protected void exportResults() throws com.x2dev.utils.X2BaseException {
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
     * initialize.
     */
    @Override
    protected void initialize() throws com.x2dev.utils.X2BaseException {
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }


    /**
     * Returns the helper.
     * 
     * @return Import helper cub
     */
    @Override
    public synchronized ImportHelperCub getHelper() {
        if (helper == null) {
            helper = new ImportHelperCub(this);
        }
        return helper;
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getPrivilegeSet()
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getParameters()
     */
    @Override
    public java.util.Map getParameters() {
        return super.getParameters();
    }


    /**
     * Initializes the file name and job format when the CUB export is used.
     *
     */
    private void initializeFileInfo() {
        if (customFileName == null && getHelper().isUseCubExport()) {
            Random random = new Random();
            customFileName = "import" + random.nextInt(1000) + ".html";
            getJob().getInput().setFormat(1);
        }
    }


    /**
     * Imports the data from the source file using the helper.
     *
     * @param sourceFile File
     * @throws Exception exception
     */
    protected void importData(File sourceFile) throws Exception {
        getHelper().importData(sourceFile);
    }

    /**
     * Import record.
     *
     * @param inContext OperationContext
     * @param row Map
     * @param mapImporter MapImporter
     * @throws Exception exception
     */
    @Override
    public void importRecord(OperationContext inContext,
                             Map row,
                             MapImporter mapImporter)
            throws Exception {
        List<String> columns = getHelper().convertMapToList(row, mapImporter);
        int lineNumber = getHelper().getRowNumber(row);
        importRecord(columns, lineNumber);
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#incrementSkipCount()
     */
    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }


    /**
     * getBroker.
     *
     * @return BrokerCub
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getBroker()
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
     * getParentBroker.
     *
     * @return X2Broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }


    /**
     * Creates a monitor for use with the tool.
     *
     * @param broker BrokerCub
     * @return ToolMonitorCub
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * saveState.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        ToolHelperCub.saveState(this, userData);
    }


    /**
     * releaseResources.
     *
     * @see com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource#releaseResources()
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
     * cleanup.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#cleanup()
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
     * Provides access to the non-cub implementation of getJob.
     *
     * @return Tool job
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }


    /**
     * Returns the monitor used by this tool.
     *
     * @return ToolMonitorCub
     */
    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }


    /**
     * Provides access to the non-cub implementation of getOrganization.
     *
     * @return Organization
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }


    /**
     * Provides access to the non-cub implementation of getUser.
     *
     * @return User
     */
    @Override
    public User getUser() {
        return super.getUser();
    }


    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#logToolMessage(
     *      java.util.logging.Level, java.lang.String, boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }


    /**
     * getCharacterEncoding().
     *
     * @return String
     */
    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }
}
