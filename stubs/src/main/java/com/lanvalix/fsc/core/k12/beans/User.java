/* Stand-in for the host's User: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of a user account (table USER_INFO).
 */
public class User extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_loginName;
    private String m_nameView;
    private String m_personOid;
    private String m_organization1Oid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public User(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the login name.
     *
     * @return String
     */
    public String getLoginName() {
        return m_loginName;
    }

    /**
     * Sets the login name.
     *
     * @param loginName String
     */
    public void setLoginName(String loginName) {
        m_loginName = loginName;
    }

    /**
     * Returns the name view.
     *
     * @return String
     */
    public String getNameView() {
        return m_nameView;
    }

    /**
     * Sets the name view.
     *
     * @param nameView String
     */
    public void setNameView(String nameView) {
        m_nameView = nameView;
    }

    /**
     * Returns the person oid.
     *
     * @return String
     */
    public String getPersonOid() {
        return m_personOid;
    }

    /**
     * Sets the person oid.
     *
     * @param personOid String
     */
    public void setPersonOid(String personOid) {
        m_personOid = personOid;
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
