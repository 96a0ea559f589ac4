/*
 * Runs an XLS import whose work goes through an ImportHelperCub. importData and each row's
 * importRecord are passed to the helper, which turns a row map into a column list and row number
 * before importRecord(List, int) is called. The helper, a BrokerCub wrapping the parent broker,
 * and a ToolMonitorCub are created lazily by synchronized getters. In the lifecycle, initialize
 * starts the monitor and fixes the output name, exportResults lets the helper write the results,
 * saveState also records owner and parameters, releaseResources reports a job failure, and cleanup
 * closes the monitor. Several overrides only widen access for the helper.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.imports.XlsImportJavaSource;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

public abstract class XlsImportJavaSourceCub extends XlsImportJavaSource implements AbstractImportJavaSourceCub {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so these are rebuilt lazily by their getters after deserialization.
     */
    private transient ImportHelperCub helper;
    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private String customFileName;

    protected int getFieldCount() {
        return 0;
    }

    @Override
    protected void exportResults() throws X2BaseException {
        try {
            // A false return means the helper wrote nothing, so the parent's export runs instead.
            // Checked exceptions other than X2BaseException are wrapped.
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
        // May be called before initialize, so the name is settled here as well.
        initializeFileInfo();
        if (customFileName != null) {
            return customFileName;
        }
        return super.getCustomFileName();
    }

    @Override
    protected void initialize() throws X2BaseException {
        // The monitor starts before the parent's initialization runs, so that step falls inside
        // it.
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

    // ==================================================
    // first, some accessors so Helper can access them
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    // ==================================================
    private void initializeFileInfo() {
        // Runs once. When cub export is on, it picks a name from "import0.html" to
        // "import999.html" and sets the job input format; otherwise the parent's name is used.
        if (customFileName == null && getHelper().isUseCubExport()) {
            Random random = new Random();

            customFileName = "import" + random.nextInt(1000) + ".html";
            getJob().getInput().setFormat(1);
        }
    }

    /**
     * Import the data specified by the sourceFile parameter.
     *
     * @param sourceFile The source file containing the data.
     * @throws Exception Thrown if an issue occurs during the import.
     */
    protected void importData(File sourceFile) throws Exception {
        getHelper().importData(sourceFile);
    }

    @Override
    public synchronized BrokerCub getBroker() {
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();

            // The parent broker is converted once and reused on every later call.
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }

        return brokerCub;
    }

    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     *  Converts the row map to a list of columns with the {@link ImportHelperCub} and passes it on to
     *  importRecord(List, int).
     *
     * @param inContext OperationContext
     * @param row Map<String,String>
     * @param mapImporter MapImporter
     * @exception Exception on error
     */
    @Override
    public void importRecord(OperationContext inContext, Map row, MapImporter mapImporter) throws Exception {
        List<String> columns;
        int lineNumber;

        columns = getHelper().convertMapToList(row, mapImporter);
        // The row number comes from the row map through the helper and is passed with the columns.
        lineNumber = getHelper().getRowNumber(row);

        importRecord(columns, lineNumber);
    }

    // //////////////////////////////////////////////////
    // ImportJavaSource accessors for subclass
    // //////////////////////////////////////////////////
    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }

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
            // A job failure is recorded as an error on the execute item. The results are then
            // exported with no stream, and any failure there is only logged.
            getHelper().getResults().addThrowable(getHelper().getResults().getExecuteItem(), t, true);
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
            // The monitor is closed even if the parent cleanup throws.
            getToolMonitor().close();
        }
    }

    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    // ========================================================

    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }

        return toolMonitor;
    }

    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    @Override
    public User getUser() {
        return super.getUser();
    }

    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }
}
