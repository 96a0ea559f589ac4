/*
 * Adapts the platform's Java-source import tool so that a helper can take over row import and
 * result export, while this class exposes protected base-class members to that helper.
 * Synchronized getters build the helper, a converted broker and a tool monitor on first use and
 * cache them. Building the monitor also builds the broker. The monitor is started at the start of
 * initialize and closed in cleanup. Rows from a map importer are flattened into column lists and
 * passed to the list-based importRecord.
 */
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
 * The abstract parent of all import tools.
 */
public abstract class ImportJavaSourceCub extends ImportJavaSource implements AbstractImportJavaSourceCub {

    private static final long serialVersionUID = 1L;

    private transient ImportHelperCub helper;
    private transient ToolMonitorCub toolMonitor;
    private transient BrokerCub brokerCub;
    private String customFileName;


    /**
     * Exports the processing results.
     */
    @Override
    protected void exportResults() throws X2BaseException {
        try {
            // The helper's export runs first, and the base export is used only when the helper
            // returns false.
            if (!(getHelper().exportResults(getResultHandler().getOutputStream()))) {
                super.exportResults();
            }
        } catch (RuntimeException | X2BaseException e) {
            throw e;
        } catch (Exception e) {
            // Runtime and X2Base exceptions were rethrown unchanged above, so only other checked
            // exceptions are wrapped here.
            throw new X2BaseException(e);
        }
    }

    /**
     * Returns the generated HTML file name when the custom export is used.
     */
    @Override
    public String getCustomFileName() {
        // Also called here so the name exists even if this getter runs before initialize; the null
        // check inside keeps an existing name from being replaced.
        initializeFileInfo();
        if (this.customFileName != null) {
            return this.customFileName;
        }
        return super.getCustomFileName();
    }

    @Override
    protected void initialize() throws X2BaseException {
        // The monitor starts before the base setup, and creating it first creates the broker
        // through getBroker.
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    @Override
    public synchronized ImportHelperCub getHelper() {
        if (this.helper == null) {
            this.helper = new ImportHelperCub(this);
        }
        return this.helper;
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
        // The name is generated at most once per instance, and only when the helper reports the
        // custom export is in use; otherwise getCustomFileName falls back to the base name.
        if (this.customFileName == null && getHelper().isUseCubExport()) {
            Random rand = new Random();
            // nextInt(1000) gives 0 to 999, so a draw of 457 yields "import457.html".
            this.customFileName = new StringBuilder().append("import").append(rand.nextInt(1000)).append(".html").toString();
            getJob().getInput().setFormat(1);
        }
    }

    protected void importData(File sourceFile) throws Exception {
        getHelper().importData(sourceFile);
    }

    @Override
    public void importRecord(OperationContext inContext, Map row, MapImporter mapImporter) throws Exception {
        // The map row is turned into an ordered column list and paired with the helper's row
        // number before the list-based importRecord runs.
        List<String> columns = getHelper().convertMapToList(row, mapImporter);
        int lineNumber = getHelper().getRowNumber(row);
        importRecord(columns, lineNumber);
    }

    /**
     * Overridden to expose this method to the helper.
     */
    @Override
    public void incrementSkipCount() {
        super.incrementSkipCount();
    }

    @Override
    public synchronized BrokerCub getBroker() {
        if (this.brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            // The base broker is converted once; later calls return the cached BrokerCub.
            this.brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }
        return this.brokerCub;
    }

    /**
     * Subclasses can override this to supply the broker that getBroker converts.
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        // Reached once, from getToolMonitor, which passes the cached broker.
        return new ToolMonitorCub(broker, this, getJob());
    }


    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        // The helper's state is saved after the base state.
        ToolHelperCub.saveState(this, userData);
    }

    /**
     * Releases any optional resources when the job is completed.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();

        // Log any unhandled exception and generate our custom result file.
        Throwable t = getJob().getThrowable();
        // Only a job that ended with a throwable records it on the execute item and has the helper
        // export results, passing a null stream.
        if (t != null) {

            getHelper().getResults().addThrowable(getHelper().getResults().getExecuteItem(),
                    t, true);

            try {
                getHelper().exportResults(null);
            } catch (Exception e) {
                // An export failure is logged instead of thrown, so it does not leave
                // releaseResources.
                logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

    /**
     * Cleanup any resources used during the import.
     *
     */
    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            // In finally so the monitor is closed even when the base cleanup throws.
            getToolMonitor().close();
        }
    }

    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (this.toolMonitor == null) {
            this.toolMonitor = createToolMonitor(getBroker());
        }
        return this.toolMonitor;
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
