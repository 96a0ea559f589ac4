/* Stand-in for the host's X2BaseBean: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.business.BeanPathException;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The base of every bean: a row of a table of the data dictionary, with its OID, its properties
 * (real getters and setters), and the related beans its foreign keys lead to, reached by bean
 * paths such as <code>person.lastName</code>.
 */
public abstract class X2BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String oid;
    private final PersistenceKey m_persistenceKey;
    private boolean m_new = true;
    private Map<String, Object> m_savedValues = new HashMap<>();
    private transient Map<String, X2BaseBean> m_relatedBeans = new HashMap<>();

    /**
     * Creates a new (unsaved) bean of a district.
     *
     * @param persistenceKey PersistenceKey
     */
    public X2BaseBean(PersistenceKey persistenceKey) {
        m_persistenceKey = persistenceKey;
    }

    /**
     * Creates a new bean of the class the host instantiates for <code>beanClass</code>.
     *
     * @param beanClass Class
     * @param persistenceKey PersistenceKey
     * @return X2BaseBean
     */
    public static X2BaseBean newInstance(Class beanClass, PersistenceKey persistenceKey) {
        Class concreteClass = BeanManager.getConcreteType(beanClass);
        try {
            return (X2BaseBean) concreteClass.getConstructor(PersistenceKey.class).newInstance(persistenceKey);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a " + concreteClass.getName(), e);
        }
    }

    /**
     * Returns the OID, null while the bean is not saved.
     *
     * @return String
     */
    public String getOid() {
        return oid;
    }

    /**
     * Sets the OID.
     *
     * @param oid String
     */
    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * Returns the key of the bean's district.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_persistenceKey;
    }

    /**
     * Returns true while the bean has not been saved (nor read from the broker).
     *
     * @return boolean
     */
    public boolean isNew() {
        return m_new;
    }

    /**
     * Returns the fields changed since the bean was last saved or read: column OID to the value
     * it had then.
     *
     * @return Map&lt;String, Object&gt;
     */
    public Map<String, Object> getDirtyMembers() {
        Map<String, Object> dirty = new HashMap<>();
        for (DataDictionaryField field : DataDictionary.getTableFields(getClass())) {
            Object saved = m_savedValues.get(field.getJavaName());
            if (!Objects.equals(saved, readProperty(field.getJavaName()))) {
                dirty.put(field.getId(), saved);
            }
        }
        return dirty;
    }

    /**
     * Returns true if a field changed since the bean was last saved or read (for a new bean: if
     * a field was set).
     *
     * @return boolean
     */
    public boolean isDirty() {
        return !getDirtyMembers().isEmpty();
    }

    /**
     * Returns the value at a bean path: property names separated by dots, every one but the
     * last naming a relationship (e.g. <code>person.lastName</code>). A path through a
     * relationship whose foreign key is empty gives null.
     *
     * @param beanPath String
     * @return Object
     * @throws BeanPathException if a name is neither a property nor a relationship
     */
    public Object getFieldValueByBeanPath(String beanPath) {
        X2BaseBean bean = this;
        String[] names = beanPath.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            bean = bean.getRelatedBean(names[i]);
            if (bean == null) {
                return null;
            }
        }
        String last = names[names.length - 1];
        if (DataDictionary.getRelationshipField(bean.getClass(), last) != null) {
            return bean.getRelatedBean(last);
        }
        return bean.readProperty(last);
    }

    /**
     * Sets the value at a bean path (see {@link #getFieldValueByBeanPath(String)}). The last name
     * must be a property: a relationship is set through its foreign key.
     *
     * @param beanPath String
     * @param value Object
     * @throws BeanPathException if a name is unknown, a related bean is missing, or the last name
     *         is a relationship
     */
    public void setFieldValueByBeanPath(String beanPath, Object value) {
        X2BaseBean bean = this;
        String[] names = beanPath.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            bean = bean.getRelatedBean(names[i]);
            if (bean == null) {
                throw new BeanPathException(beanPath, "no related bean at \"" + names[i] + "\"");
            }
        }
        String last = names[names.length - 1];
        if (DataDictionary.getRelationshipField(bean.getClass(), last) != null) {
            throw new BeanPathException(beanPath, "a relationship is set through its foreign key");
        }
        try {
            PropertyUtils.setSimpleProperty(bean, last, value);
        } catch (NoSuchMethodException e) {
            throw new BeanPathException(beanPath, e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the bean a relationship of this bean leads to (read from the district's beans by
     * the foreign key), or null when the foreign key is empty or names no stored bean.
     *
     * @param relationshipName e.g. "person"
     * @return X2BaseBean
     * @throws BeanPathException if the table has no such relationship
     */
    protected X2BaseBean getRelatedBean(String relationshipName) {
        DataDictionaryField field = DataDictionary.getRelationshipField(getClass(), relationshipName);
        if (field == null) {
            throw new BeanPathException(relationshipName, "no relationship on " + getClass().getSimpleName());
        }
        String foreignKey = (String) readProperty(field.getJavaName());
        if (foreignKey == null) {
            return null;
        }
        if (m_relatedBeans == null) {
            m_relatedBeans = new HashMap<>();
        }
        X2BaseBean related = m_relatedBeans.get(relationshipName);
        if (related == null || !foreignKey.equals(related.getOid())) {
            related = BeanStore.get(m_persistenceKey).load(field.getRelatedClass(), foreignKey);
            m_relatedBeans.put(relationshipName, related);
        }
        return related;
    }

    /**
     * Reads a property by its getter.
     */
    Object readProperty(String name) {
        try {
            return PropertyUtils.getSimpleProperty(this, name);
        } catch (NoSuchMethodException e) {
            throw new BeanPathException(name, e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Marks the bean as saved (or read) with its current values.
     */
    void markSaved() {
        m_new = false;
        m_savedValues = new HashMap<>();
        for (DataDictionaryField field : DataDictionary.getTableFields(getClass())) {
            m_savedValues.put(field.getJavaName(), readProperty(field.getJavaName()));
        }
    }

    /**
     * Two beans are equal when they are the same object, or saved rows of the same table with the
     * same OID.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof X2BaseBean) || oid == null) {
            return false;
        }
        X2BaseBean other = (X2BaseBean) obj;
        return oid.equals(other.oid)
                && Objects.equals(DataDictionary.getTableClass(getClass()), DataDictionary.getTableClass(other.getClass()));
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return oid == null ? System.identityHashCode(this) : oid.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + oid + "]";
    }
}
