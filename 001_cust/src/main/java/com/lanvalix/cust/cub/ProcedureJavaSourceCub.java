/*
 * Runs a platform procedure with a BrokerCub, a ToolMonitorCub and a ProcedureHelperCub, each
 * built on first use and then reused. The lifecycle hooks tie them together: initialize starts the
 * monitor and may choose an HTML file name, beforeExecute may open a transaction, and afterExecute
 * and cleanup close unresolved transactions. Cleanup closes the monitor in a finally block.
 * Results go through the helper's export, and the parent export runs only when the helper
 * declines. Several getters re-expose inherited members publicly through the Cub interface.
 */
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
 * Procedure base class using a BrokerCub, a tool monitor and a ProcedureHelperCub.
 *
 * ProcedureJavaSourceCub
 */
public abstract class ProcedureJavaSourceCub extends ProcedureJavaSource implements AbstractProcedureJavaSourceCub {
    private static final long serialVersionUID = 1L;

    /**
     * The transient fields are left out of serialization, and their getters rebuild them when they
     * are null.
     */
    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private transient ProcedureHelperCub feedback;
    /**
     * Unlike the fields above, this is serialized, and once set it is never regenerated.
     */
    private String customFileName;

    /**
     * Gets the broker.
     *
     * @return Broker cub
     */
    @Override
    public synchronized BrokerCub getBroker() {
        // The parent broker is converted only once; synchronization keeps concurrent callers on a
        // single instance.
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }

        return brokerCub;
    }

    /**
     * getBroker converts whatever this returns, so overriding it changes the broker that the
     * BrokerCub wraps.
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Export results to HTML.
     *
     * @throws X2BaseException exception
     */
    @Override
    protected void exportResults() throws X2BaseException {
        try {
            // A false return means the helper did not write the output, so the inherited export
            // writes it instead.
            if (!getHelper().exportResults(getResultHandler().getOutputStream())) {
                super.exportResults();
            }
        } catch (RuntimeException | X2BaseException e) {
            // Runtime and X2BaseException errors pass through unchanged, and other checked
            // exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            throw new X2BaseException(e);
        }
    }

    /**
     * Gets the helper.
     *
     * @return Procedure helper cub
     */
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

    /**
     * Gets the tool monitor.
     *
     * @return Tool monitor cub
     */
    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            // Going through getBroker hands the monitor the converted BrokerCub rather than the
            // parent broker.
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    /**
     * Release resources and handles and exceptions.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        // After the parent releases its resources, any job failure is recorded against the execute
        // item and exported with a null stream. An export error is only logged, so releasing still
        // completes.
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
     * Upon errors, we need to roll back the save point.
     *
     */
    @Override
    protected void cleanup() {

        // This passes false, while afterExecute passes true. The finally below closes the monitor
        // even if the parent cleanup throws.
        getHelper().closeUnresolvedTransactions(false);
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }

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
     * Saves the tool state, then the helper's state.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException exception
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

    @Override
    public String getCustomFileName() {
        // This makes sure a generated name exists even when the method is called before
        // initialize.
        initializeFileInfo();
        if (customFileName != null) {
            return customFileName;
        }

        return super.getCustomFileName();
    }

    @Override
    protected void initialize() throws X2BaseException {
        // The monitor starts before the parent initialization runs, so that work happens while the
        // monitor is running.
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    private void initializeFileInfo() {
        if (customFileName == null) {
            if (getHelper().isUseCubExport()) {
                Random random = new Random();
                // nextInt(1000) gives 0 to 999, so a draw of 42 yields "procedure42.html". The
                // job's input format is set to 1 only in the call that generates the name.
                customFileName = "procedure" + random.nextInt(1000) + ".html";
                getJob().getInput().setFormat(1);
            }
        }
    }

    /**
     * For safety's sake; closes the start-the-transaction element.
     *
     */
    @Override
    protected void afterExecute() {
        getHelper().closeUnresolvedTransactions(true);
        super.afterExecute();
    }

    /**
     * Opens a transaction if the save behavior requires one.
     *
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

    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }
}
