/* Stand-in for the host's com.lanvalix.fsc.core.k12.web.UserDataContainer: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.web;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A user's session: the user, the current owner (here the organization) and the session's
 * preferences.
 */
public class UserDataContainer {
    private static final int OWNER_TYPE_ORGANIZATION = 1;

    private final User m_user;
    private final Organization m_organization;
    private final PrivilegeSet m_privilegeSet;
    private final Map<String, String> m_sessionPrefs = new HashMap<>();

    /**
     * Creates the session of a user in an organization.
     *
     * @param user User
     * @param organization Organization
     * @param privilegeSet PrivilegeSet
     */
    public UserDataContainer(User user, Organization organization, PrivilegeSet privilegeSet) {
        m_user = user;
        m_organization = organization;
        m_privilegeSet = privilegeSet;
    }

    /**
     * Returns the OID of the current owner, the organization.
     *
     * @return String
     */
    public String getCurrentOwnerOid() {
        return m_organization.getOid();
    }

    /**
     * Returns the type of the current owner: 1, an organization.
     *
     * @return int
     */
    public int getCurrentOwnerType() {
        return OWNER_TYPE_ORGANIZATION;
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
     * Returns the user's temporary folder, creating it.
     *
     * @return File
     */
    public File getUserTempFolder() {
        File folder = new File(AppGlobals.getRootTemporaryFolder(), "user-" + m_user.getOid());
        folder.mkdirs();
        return folder;
    }

    /**
     * Sets a preference of the session.
     *
     * @param key String
     * @param value String
     */
    public void setSessionPref(String key, String value) {
        m_sessionPrefs.put(key, value);
    }

    /**
     * Describes the container: its user's login name and the session's preferences.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "UserDataContainer[" + m_user.getLoginName() + ", session preferences " + m_sessionPrefs + "]";
    }
}
