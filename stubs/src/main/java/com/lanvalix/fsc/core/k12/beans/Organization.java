/* Stand-in for the host's Organization: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of an organization, e.g. the district (table ORGANIZATION).
 */
public class Organization extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_id;
    private String m_name;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public Organization(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the id.
     *
     * @return String
     */
    public String getId() {
        return m_id;
    }

    /**
     * Sets the id.
     *
     * @param id String
     */
    public void setId(String id) {
        m_id = id;
    }

    /**
     * Returns the name.
     *
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name.
     *
     * @param name String
     */
    public void setName(String name) {
        m_name = name;
    }
}
