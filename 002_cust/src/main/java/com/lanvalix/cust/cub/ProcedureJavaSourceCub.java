package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.LoggerUtils;
import com.x2dev.utils.X2BaseException;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Base class for custom procedures.
 * <p>
 * This manages the {@link HtmlResultsCub} for you through {@link ProcedureJavaSourceCub#getHelper()}.
 */
public abstract class ProcedureJavaSourceCub extends ProcedureJavaSource implements AbstractProcedureJavaSourceCub {
    private static final long serialVersionUID = 1L;

    // facades, factories and caches
    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;

    private transient ProcedureHelperCub feedback;

    // prepared on first use of the file info
    private String customFileName;

    @Override
    public synchronized BrokerCub getBroker() {
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }
        return brokerCub;
    }

    /**
     * Returns the broker of the superclass.
     *
     * @return X2Broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    @Override
    protected void exportResults() throws X2BaseException {
        try {
            // Fall back to the default export if the helper did not write the results.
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
    public synchronized ProcedureHelperCub getHelper() {
        if (feedback == null) {
            feedback = new ProcedureHelperCub(this);
        }
        return feedback;
    }

    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        /*
         * If the job failed, add the throwable to the results and export them.
         */
        Throwable t = getJob().getThrowable();
        if (t != null) {
            getHelper().getResults().addThrowable(
                    getHelper().getResults().getExecuteItem(),
                    t,
                    true);
            try {
                getHelper().exportResults(null);
            } catch (Exception e) {
                logToolMessage(Level.SEVERE, LoggerUtils.convertThrowableToString(e), false);
            }
        }
    }

    /**
     * A best practice is to write results last, then call this parent implementation last.
     *
     * This is a safety net that will close any transactions ONLY if the save behavior is
     * {@link SaveBehavior#SAVE_NEVER} or {@link SaveBehavior#SAVE_ZERO_ERRORS}.
     */
    @Override
    protected void cleanup() {
        getHelper().closeUnresolvedTransactions(false /* assumeHealthyCompletion */);
        // Close the tool monitor even if super.cleanup() throws.
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }

    /**
     * Creates the ToolMonitor
     *
     * @param broker BrokerCub
     * @return ToolMonitorCub
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * Saves the state of the superclass and of the helper.
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        ToolHelperCub.saveState(this, userData);
    }

    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * If using A2JC, prepare a dynamic file name.
     *
     * @see ProcedureJavaSource#getCustomFileName()
     * @return String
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
     * Starts the tool monitor before the superclass is initialized.
     *
     * @throws X2BaseException exception
     */
    @Override
    protected void initialize() throws X2BaseException {
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    private void initializeFileInfo() {
        /*
         * Initialize the output file format.
         */
        if (this.customFileName == null && (getHelper().isUseCubExport())) {
            Random random = new Random();
            customFileName = "procedure" + random.nextInt(1000) + ".html";
            getJob().getInput().setFormat(1);
        }
    }

    /**
     * Commits or rolls back the pending transaction according to the save behavior.
     */
    @Override
    protected void afterExecute() {
        getHelper().closeUnresolvedTransactions(true /* assumeHealthyCompletion */);
        super.afterExecute();
    }

    /**
     * Call this to begin beforeExecute() methods.
     * <p>
     * If the save behavior is {@link SaveBehavior#SAVE_NEVER} or
     * {@link SaveBehavior#SAVE_ZERO_ERRORS} a database transaction is started. Once work has started, any
     * call to {@link ProcedureHelperCub#closeUnresolvedTransactions(boolean)} can rollback as necessary.
     */
    @Override
    protected void beforeExecute() {
        getHelper().startPossibleTransaction();
        super.beforeExecute();
    }

    @Override
    public List<String> getMessages() {
        return super.getMessages();
    }

    /**
     * Log the message.
     *
     * @param level a {@link Level} indicating whether the message is a severe error, warning, general information, or
     *        for development-time diagnostics.
     * @param message String
     * @param systemLog boolean
     * @see ProcedureJavaSource#logToolMessage(java.util.logging.Level, String, boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }
}
