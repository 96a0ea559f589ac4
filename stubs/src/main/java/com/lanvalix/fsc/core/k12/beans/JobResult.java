/* Stand-in for the host's JobResult: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of the kept result of a tool job (table JOB_RESULT).
 */
public class JobResult extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_comments;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public JobResult(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the comments.
     *
     * @return String
     */
    public String getComments() {
        return m_comments;
    }

    /**
     * Sets the comments.
     *
     * @param comments String
     */
    public void setComments(String comments) {
        m_comments = comments;
    }
}
