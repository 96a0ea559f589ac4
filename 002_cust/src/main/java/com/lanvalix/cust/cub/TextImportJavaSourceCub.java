/*
 * Adapts the platform's text import tool so that its broker, tool monitor and result reporting
 * come from helper objects, each built lazily on first use. Rows read as maps are turned by the
 * helper into column lists with line numbers, then handed to the inherited row import.
 * Initialization starts the monitor before the parent setup runs, and cleanup closes it in a
 * finally block. When the helper reports its own export is in use, a generated HTML file name and
 * a new input format are set, and the helper writes the results, with the parent export used only
 * when the helper declines.
 */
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
 * Convenience class for building import tools. Allows keeping track of imported rows and tracking
 * import status.
 * <p>
 * API: {@link #initialize()}, {@link #importRecord(OperationContext , Map , MapImporter )}, {@link #getBroker()}
 *
 * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource
 */
public abstract class TextImportJavaSourceCub extends TextImportJavaSource
        implements AbstractImportJavaSourceCub {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized; getHelper rebuilds it when it is null.
     */
    private transient ImportHelperCub helper;

    private transient BrokerCub brokerCub;

    private transient ToolMonitorCub toolMonitor;

    /**
     * Stays null unless the helper's export is in use; while null, the parent's file name is
     * returned.
     */
    private String customFileName;

    @Override
    protected void exportResults() throws X2BaseException {
        try {
            // A false return means the helper did not write the output, so the parent's export
            // runs instead.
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
        // Called here as well because the name may be asked for before initialize runs; the null
        // check inside sets the name at most once.
        initializeFileInfo();
        if (customFileName != null) {
            return customFileName;
        }
        return super.getCustomFileName();
    }

    @Override
    protected void initialize() throws X2BaseException {
        // Started before the parent setup; getToolMonitor also creates the broker through
        // getBroker.
        getToolMonitor().start();

        super.initialize();

        initializeFileInfo();
    }

    @Override
    public synchronized ImportHelperCub getHelper() {
        if (helper == null) {
            helper = new ImportHelperCub(this);
        }
        return helper;
    }

    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    /**
     * Returns mapping of import parameter names to values. See java doc on {@link TextImportJavaSource#getParameters()}.
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * Prepares info for embedded import tool html report.
     */
    private void initializeFileInfo() {
        if (this.customFileName == null && getHelper().isUseCubExport()) {
            // For example, nextInt returning 42 gives "import42.html"; the bound of 1000 allows
            // only 0 to 999, so names can repeat between runs.
            Random random = new Random();
            this.customFileName = new StringBuilder("import").append(random.nextInt(1000)).append(".html").toString();
            getJob().getInput().setFormat(1);
        }
    }

    protected void importData(File sourceFile) throws Exception {
        getHelper().importData(sourceFile);
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#importRecord(com.lanvalix.cust.io.OperationContext,
     *      java.util.Map,
     *      com.lanvalix.cust.io.importer.MapImporter)
     */
    @Override
    public void importRecord(OperationContext inContext, Map row, MapImporter mapImporter) throws Exception {
        // The helper's row number is passed on so the inherited per-line import can report which
        // line each record came from.
        List<String> columns = getHelper().convertMapToList(row, mapImporter);
        int lineNumber = getHelper().getRowNumber(row);
        importRecord(columns, lineNumber);
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#incrementSkipCount()
     */
    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }

    @Override
    public synchronized BrokerCub getBroker() {
        // The first call converts the parent's broker through the factory; later calls return that
        // same cached instance.
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }
        return brokerCub;
    }

    /**
     * Reaches the parent's broker, which getBroker hides by overriding it; subclasses can override
     * this to supply another source broker.
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        // The parent state is stored first, then the helper adds its own.
        ToolHelperCub.saveState(this, userData);
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#releaseResources()
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        // A throwable left on the job is added to the helper's results under the execute item and
        // exported with a null stream. A failure in that export is logged as severe rather than
        // thrown, so releasing resources still finishes.
        Throwable t = getJob().getThrowable();
        if (t != null) {
            this.getHelper().getResults().addThrowable(this.getHelper().getResults().getExecuteItem(), t, true);
            try {
                this.getHelper().exportResults(null);
            } catch (Exception e) {
                this.logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }

    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#cleanup()
     */
    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            // Runs even if the parent cleanup throws; if no monitor exists yet, getToolMonitor
            // creates one just to close it.
            getToolMonitor().close();
        }
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getJob()
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            // The monitor is built on the converted broker, so the broker is created first if
            // needed.
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getOrganization()
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#getUser()
     */
    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#logToolMessage(java.util.logging.Level,
     *      java.lang.String,
     *      boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }

}
