/* Stand-in for the host's PrivilegeSet: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

import java.io.Serializable;

/**
 * The privileges of a user session, in the district its key names. The stand-in grants every
 * privilege; brokers made from it work on that district's beans.
 */
public class PrivilegeSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PersistenceKey m_persistenceKey;

    /**
     * Creates the privileges of a session in a district.
     *
     * @param persistenceKey PersistenceKey
     */
    public PrivilegeSet(PersistenceKey persistenceKey) {
        m_persistenceKey = persistenceKey;
    }

    /**
     * Returns the key of the district.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_persistenceKey;
    }
}
