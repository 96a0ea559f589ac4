/* Stand-in for the host's School: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of a school (table SCHOOL).
 */
public class School extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_name;
    private String m_organization1Oid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public School(PersistenceKey persistenceKey) {
        super(persistenceKey);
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

    /**
     * Returns the organization1 oid.
     *
     * @return String
     */
    public String getOrganization1Oid() {
        return m_organization1Oid;
    }

    /**
     * Sets the organization1 oid.
     *
     * @param organization1Oid String
     */
    public void setOrganization1Oid(String organization1Oid) {
        m_organization1Oid = organization1Oid;
    }
}
