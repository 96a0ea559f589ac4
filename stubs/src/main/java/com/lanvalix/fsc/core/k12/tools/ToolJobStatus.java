/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.ToolJobStatus: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import com.lanvalix.fsc.core.k12.beans.User;

/**
 * What the host shows of a running job: the job, its tool and its user.
 */
public class ToolJobStatus {
    private final long m_jobId;
    private final Tool m_tool;
    private final User m_user;

    /**
     * Creates the status of a job.
     *
     * @param jobId long
     * @param tool Tool
     * @param user User
     */
    ToolJobStatus(long jobId, Tool tool, User user) {
        m_jobId = jobId;
        m_tool = tool;
        m_user = user;
    }

    /**
     * Returns the job's number.
     *
     * @return long
     */
    public long getJobId() {
        return m_jobId;
    }

    /**
     * Returns the tool's name.
     *
     * @return String
     */
    public String getToolName() {
        return m_tool.getName();
    }

    /**
     * Returns the OID of the tool's bean.
     *
     * @return String
     */
    public String getToolOid() {
        return m_tool.getOid();
    }

    /**
     * Returns the user's login name.
     *
     * @return String
     */
    public String getUserLoginName() {
        return m_user.getLoginName();
    }

    /**
     * Returns the user's name as shown (e.g. "Doe, Jane").
     *
     * @return String
     */
    public String getUserNameView() {
        return m_user.getNameView();
    }
}
