/* Stand-in for the host's UserToolDetail: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of one message of a tool run log (table USER_TOOL_DETAIL).
 */
public class UserToolDetail extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_message;
    private long m_timestamp;
    private String m_type;
    private String m_userToolLogOid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public UserToolDetail(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the message.
     *
     * @return String
     */
    public String getMessage() {
        return m_message;
    }

    /**
     * Sets the message.
     *
     * @param message String
     */
    public void setMessage(String message) {
        m_message = message;
    }

    /**
     * Returns the timestamp.
     *
     * @return long
     */
    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp long
     */
    public void setTimestamp(long timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * Returns the type.
     *
     * @return String
     */
    public String getType() {
        return m_type;
    }

    /**
     * Sets the type.
     *
     * @param type String
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * Returns the user tool log oid.
     *
     * @return String
     */
    public String getUserToolLogOid() {
        return m_userToolLogOid;
    }

    /**
     * Sets the user tool log oid.
     *
     * @param userToolLogOid String
     */
    public void setUserToolLogOid(String userToolLogOid) {
        m_userToolLogOid = userToolLogOid;
    }
}
