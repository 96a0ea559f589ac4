package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Cub-style import superclass that uses TextImportJavaSource as its parent.
 */
public abstract class TextImportJavaSourceCub extends TextImportJavaSource
        implements AbstractImportJavaSourceCub {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    private transient ImportHelperCub helper;

    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;

    private String customFileName;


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

    @Override
    public String getCustomFileName() {
        initializeFileInfo();

        if (customFileName != null) {
            return customFileName;
        }

        return super.getCustomFileName();
    }

    @Override
    protected void initialize() throws X2BaseException {
        getToolMonitor().start();

        super.initialize();

        initializeFileInfo();
    }

    /**
     * Gets the import helper, creating it on first use.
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
     * Get the privilege set.
     *
     * @return Privilege set
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    /**
     * Get the parameters.
     *
     * @return Map
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    private void initializeFileInfo() {
        /*
         * When using CUB's import helper, we have to make up a filename as given
         * JavaSource's don't actually have one assigned to them. The filename can be any value
         * except null AS LONG AS it also has an extension which matches a known MIME type.
         */
        if (customFileName == null && getHelper().isUseCubExport()) {
            Random random = new Random();

            // Usually gives the file a different name each time this code runs
            customFileName = "import" + random.nextInt(1000) + ".html";

            // this is the magic...
            getJob().getInput().setFormat(1);
        }
    }

    /**
     * Imports the given data file through the helper.
     *
     * @param dataFile File
     * @throws Exception exception
     */
    protected void importData(File dataFile) throws Exception {
        getHelper().importData(dataFile);
    }

    /**
     * implement from parent; execute for each imported row.
     *
     * @param inContext the deepest instance of this class
     * @param rowMap Map
     * @param importer MapImporter
     * @throws Exception exception
     */
    @Override
    public void importRecord(OperationContext inContext, Map rowMap, MapImporter importer)
            throws Exception {
        List<String> row = getHelper().convertMapToList(rowMap, importer);

        int lineNumber = getHelper().getRowNumber(rowMap);

        importRecord(row, lineNumber);
    }

    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }

    /**
     * Gets the broker cub.
     *
     * @return Broker cub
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
     * Gets the parent broker for the CubWrapper.
     *
     * @return X2 broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Creates a Cub-style ToolMonitor for this tool.
     *
     * @param broker BrokerCub
     *
     * @return ToolMonitorCub
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);

        ToolHelperCub.saveState(this, userData);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();

        Throwable t = getJob().getThrowable();
        if (t != null) {
            getHelper().getResults().addThrowable(getHelper().getResults().getExecuteItem(), t,
                    true);

            try {
                getHelper().exportResults(null);
            } catch (Exception e) {
                logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }

    /**
     * returns a reference to the job.
     *
     * @return tool job
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    /**
     * @return the cub-style ToolMonitor which should be used with this tool.
     */
    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    /**
     * Get an Organization bean.
     *
     * @return Organization
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    /**
     * Get a User bean.
     *
     * @return User
     */
    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * Write a message to the log file.
     *
     * @param messageLevel Level
     * @param message String
     * @param systemLog boolean
     */
    @Override
    public void logToolMessage(Level messageLevel, String message, boolean systemLog) {
        super.logToolMessage(messageLevel, message, systemLog);
    }

    /**
     * Get the Character Encoding.
     *
     * @return Character Encoding
     */
    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }
}
