/* Stand-in for the host's UserToolLog: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of the log of a tool run (table USER_TOOL_LOG).
 */
public class UserToolLog extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_title;
    private String m_logDetails;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public UserToolLog(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the title.
     *
     * @return String
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * Sets the title.
     *
     * @param title String
     */
    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * Returns the log details.
     *
     * @return String
     */
    public String getLogDetails() {
        return m_logDetails;
    }

    /**
     * Sets the log details.
     *
     * @param logDetails String
     */
    public void setLogDetails(String logDetails) {
        m_logDetails = logDetails;
    }
}
