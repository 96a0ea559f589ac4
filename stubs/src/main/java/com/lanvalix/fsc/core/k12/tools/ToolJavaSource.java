/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.ToolJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.X2BaseException;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;

/**
 * The base of every tool's Java source. A {@link ToolJob} creates the tool, hands it what it needs,
 * then calls {@link #saveState(UserDataContainer)}, {@link #initialize()}, {@link #run()},
 * {@link #releaseResources()} and {@link #cleanup()}.
 */
public abstract class ToolJavaSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient ToolJob m_job;
    private transient X2Broker m_broker;
    private transient Organization m_organization;
    private transient User m_user;
    private transient PrivilegeSet m_privilegeSet;
    private transient Map<String, Object> m_parameters;
    private transient ResultHandler m_resultHandler;

    /**
     * Hands the tool what its job gives it.
     */
    void setUp(ToolJob job,
               X2Broker broker,
               Organization organization,
               User user,
               PrivilegeSet privilegeSet,
               Map<String, Object> parameters,
               ResultHandler resultHandler) {
        m_job = job;
        m_broker = broker;
        m_organization = organization;
        m_user = user;
        m_privilegeSet = privilegeSet;
        m_parameters = parameters;
        m_resultHandler = resultHandler;
    }

    /**
     * Keeps what the tool needs of the user's session; called before {@link #initialize()}.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException if the state cannot be kept
     */
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        // the base class keeps nothing of the session
    }

    /**
     * Prepares the tool; called before {@link #run()}.
     *
     * @throws X2BaseException if the tool cannot run
     */
    protected void initialize() throws X2BaseException {
        // the base class has nothing to prepare
    }

    /**
     * Does the tool's work and writes its result.
     *
     * @throws Exception if the work fails
     */
    protected abstract void run() throws Exception;

    /**
     * Releases what the run held; called after {@link #run()}, also when it failed.
     */
    protected void releaseResources() {
        // the base class holds nothing
    }

    /**
     * Cleans up; called last, also when the run failed.
     */
    protected void cleanup() {
        // the base class has nothing to clean up
    }

    /**
     * Asks the host to run the job on its application server; the stand-in has one server, where
     * the job runs anyway.
     */
    protected void runOnApplicationServer() {
        AppGlobals.getLog().log(Level.FINE, "Job " + m_job.getJobId() + " runs on this server");
    }

    /**
     * Returns the name the result is offered under, or null for the host's name.
     *
     * @return String
     */
    public String getCustomFileName() {
        return null;
    }

    /**
     * Returns the character encoding of files the tool reads and writes: the parameter
     * <code>characterEncoding</code>, or null for the platform's.
     *
     * @return String
     */
    public String getCharacterEncoding() {
        return (String) getParameter("characterEncoding");
    }

    /**
     * Returns the job running the tool.
     *
     * @return ToolJob
     */
    public ToolJob getJob() {
        return m_job;
    }

    /**
     * Returns the broker.
     *
     * @return X2Broker
     */
    public X2Broker getBroker() {
        return m_broker;
    }

    /**
     * Returns the organization.
     *
     * @return Organization
     */
    public Organization getOrganization() {
        return m_organization;
    }

    /**
     * Returns the user running the tool.
     *
     * @return User
     */
    public User getUser() {
        return m_user;
    }

    /**
     * Returns the user's privileges.
     *
     * @return PrivilegeSet
     */
    public PrivilegeSet getPrivilegeSet() {
        return m_privilegeSet;
    }

    /**
     * Returns the tool's parameters (the input file is the parameter <code>file</code>).
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getParameters() {
        return m_parameters;
    }

    /**
     * Returns one parameter.
     *
     * @param key String
     * @return Object
     */
    protected Object getParameter(String key) {
        return m_parameters.get(key);
    }

    /**
     * Returns the handler the result is written to.
     *
     * @return ResultHandler
     */
    protected ResultHandler getResultHandler() {
        return m_resultHandler;
    }

    /**
     * Saves a message as a UserToolDetail of the job's log, and writes it to the host's log too if
     * <code>systemLog</code>.
     *
     * @param level Level
     * @param message String
     * @param systemLog boolean
     */
    public void logToolMessage(Level level, String message, boolean systemLog) {
        UserToolDetail detail = (UserToolDetail) X2BaseBean.newInstance(UserToolDetail.class,
                m_broker.getPersistenceKey());
        detail.setMessage(message);
        detail.setTimestamp(System.currentTimeMillis());
        detail.setType(level.getName());
        detail.setUserToolLogOid(m_job.getJobLogManager().getUserToolLog().getOid());
        m_broker.saveBeanForced(detail);
        if (systemLog) {
            AppGlobals.getLog().log(level, message);
        }
    }
}
