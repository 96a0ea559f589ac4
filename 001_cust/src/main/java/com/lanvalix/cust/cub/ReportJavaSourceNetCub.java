/*
 * Runs a report tool against a BrokerCub that wraps the parent broker, together with a
 * ToolMonitorCub. The broker and the monitor are created lazily on first use and cached.
 * initialize starts the monitor before the superclass initializes, and cleanup closes it even if
 * the superclass cleanup throws. The remaining overrides make superclass accessors public for
 * ToolJavaSourceCub.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet;
import com.x2dev.utils.X2BaseException;

import java.util.Map;
import java.util.logging.Level;

public abstract class ReportJavaSourceNetCub extends ReportJavaSourceNet implements ToolJavaSourceCub {

    private static final long serialVersionUID = 1L;

    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private transient ToolHelperCub helper;

    /*
     * (non-Javadoc)
     *
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getBroker()
     */
    @Override
    public synchronized BrokerCub getBroker() {
        // The converted broker is cached, so every caller shares the same BrokerCub for the life
        // of the tool.
        if (brokerCub==null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }
        return brokerCub;
    }

    /**
     * Calls super.getBroker explicitly, because getBroker is overridden here and calling it would
     * come back to the wrapper.
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Exposes the superclass's job publicly; createToolMonitor() passes it
     * to the tool monitor.
     *
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getJob()
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor==null) {
            // getBroker is called first, so the monitor always receives the wrapped broker.
            toolMonitor = createToolMonitor(getBroker());
        }
        return toolMonitor;
    }

    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            // Placed in finally so that the monitor is closed even when the superclass cleanup
            // fails.
            getToolMonitor().close();
        }
    }

    @Override
    protected void initialize() throws X2BaseException {
        // The monitor is started before the superclass initialization runs, so that work happens
        // while the monitor is running.
        getToolMonitor().start();
        super.initialize();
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

    @Override
    public PrivilegeSet getPrivilegeSet() {
        return super.getPrivilegeSet();
    }

    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    @Override
    public ToolHelperCub getHelper() {
        if (helper==null) {
            helper = new ToolHelperCub<>(this);
        }
        return helper;
    }

}
