package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.sis.tools.reports.GradeReportJavaSource;

import java.util.Map;
import java.util.logging.Level;

/**
 * A wrapper for the Tool objects providing new factories.
 *
 */
public abstract class GradeReportJavaSourceCub extends GradeReportJavaSource implements ToolJavaSourceCub {
    private static final long serialVersionUID = 1L;

    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private transient ToolHelperCub helper;

    /**
     * Gets the broker.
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
     * Gets the parent broker.
     *
     * @return X 2 broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Gets the job.
     *
     * @return Tool job
     */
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
            toolMonitor = createToolMonitor(getBroker());
        }

        return toolMonitor;
    }

    /**
     * Cleanup.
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
     * Initialize.
     */
    @Override
    protected void initialize() {
        getToolMonitor().start();

        super.initialize();
    }

    /**
     * Creates a new ToolMonitor instance for this tool. This does
     * not necessarily have to be the same instance as getToolMonitor. In fact getToolMonitor will call
     * this method to create a tool monitor for itself. The intention of this method is to provide subclasses
     * with an opportunity to return monitoring objects of their own flavor.
     *
     * @param broker BrokerCub
     *
     * @return An instance of the ToolMonitor class.
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * Gets the organization.
     *
     * @return Organization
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
     * Gets the privilege set.
     *
     * @return Privilege set
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    /**
     * Gets the parameters.
     *
     * @return Map
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * Log tool message.
     *
     * @param level Level
     * @param message String
     * @param systemLog boolean
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    /**
     * Gets the helper.
     *
     * @return Tool helper cub
     */
    @Override
    public ToolHelperCub getHelper() {
        if (helper == null) {
            helper = new ToolHelperCub<>(this);
        }

        return helper;
    }
}
