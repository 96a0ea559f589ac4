/* Stand-in for the host's OrganizationManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

/**
 * Ties beans to organizations.
 */
public class OrganizationManager {

    /**
     * Sets the organization foreign key (<code>organization1Oid</code>) of a bean whose table has
     * one to the organization's OID.
     *
     * @param bean X2BaseBean
     * @param organization Organization
     */
    public static void setOrganizationOids(X2BaseBean bean, Organization organization) {
        if (DataDictionary.getTableField(bean.getClass(), "organization1Oid") != null) {
            bean.setFieldValueByBeanPath("organization1Oid", organization == null ? null : organization.getOid());
        }
    }
}
