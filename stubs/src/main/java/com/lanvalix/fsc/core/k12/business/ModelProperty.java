/* Stand-in for the host's ModelProperty: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.io.Serializable;

/**
 * A property of the data model: a bean path from a bean class to a field.
 */
public class ModelProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class m_beanClass;
    private final String m_beanPath;

    /**
     * Creates the property at a bean path.
     *
     * @param beanClass the class the path starts from
     * @param beanPath e.g. <code>person.lastName</code>
     */
    public ModelProperty(Class beanClass, String beanPath) {
        m_beanClass = beanClass;
        m_beanPath = beanPath;
    }

    /**
     * Returns the path as column OIDs: each relationship by its foreign key's OID, then the
     * field's OID (e.g. <code>usrPsnOid.psnNameLast</code>); unknown names stay as they are.
     *
     * @return String
     */
    public String getDictionaryPath() {
        StringBuilder sb = new StringBuilder();
        Class current = m_beanClass;
        String[] names = m_beanPath.split("\\.");
        for (int i = 0; i < names.length; i++) {
            DataDictionaryField field = null;
            if (current != null) {
                field = i < names.length - 1 ? DataDictionary.getRelationshipField(current, names[i])
                        : DataDictionary.getTableField(current, names[i]);
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(field == null ? names[i] : field.getId());
            current = field == null ? null : field.getRelatedClass();
        }
        return sb.toString();
    }

    /**
     * Returns the field the path leads to, or null if it leads to none.
     *
     * @return DataDictionaryField
     */
    public DataDictionaryField getField() {
        Class current = m_beanClass;
        String[] names = m_beanPath.split("\\.");
        for (int i = 0; i < names.length - 1 && current != null; i++) {
            DataDictionaryField relationship = DataDictionary.getRelationshipField(current, names[i]);
            current = relationship == null ? null : relationship.getRelatedClass();
        }
        return current == null ? null : DataDictionary.getTableField(current, names[names.length - 1]);
    }

    /**
     * Returns the bean path.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return m_beanPath;
    }
}
