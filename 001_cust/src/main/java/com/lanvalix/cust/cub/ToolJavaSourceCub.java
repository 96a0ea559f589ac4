package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.tools.ToolJob;

import java.util.Map;
import java.util.logging.Level;

/**
 * All CubXxxJavaReports have many methods in common, and this interface indicates all of those
 * common pieces.
 *
 * @param <T> Helper type
 */
public interface ToolJavaSourceCub<T extends ToolHelperCub> {

    /**
     * Gets the helper.
     *
     * @return t
     */
    T getHelper();

    /**
     * Gets the parameters.
     *
     * @return Map
     */
    Map getParameters();

    /**
     * Gets the privilege set.
     *
     * @return Privilege set
     */
    PrivilegeSet getPrivilegeSet();

    /**
     * Gets the job.
     *
     * @return Tool job
     */
    ToolJob getJob();

    /**
     * Get an Organization bean.
     *
     * @return Organization
     */
    Organization getOrganization();

    /**
     * Get a User bean.
     *
     * @return User
     */
    User getUser();

    /**
     * Get a broker.
     *
     * @return BrokerCub
     */
    BrokerCub getBroker();

    /**
     * Gets the tool monitor.
     *
     * @return Tool monitor cub
     */
    ToolMonitorCub getToolMonitor();

    /**
     * Write a message to the log file.
     *
     * @param messageLevel Level
     * @param message String
     * @param systemLog boolean
     */
    void logToolMessage(Level messageLevel, String message, boolean systemLog);

}
