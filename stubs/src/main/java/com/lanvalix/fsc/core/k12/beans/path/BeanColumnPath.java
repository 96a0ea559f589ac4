/* Stand-in for the host's BeanColumnPath: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans.path;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.apache.commons.lang3.ClassUtils;

/**
 * A path to a column: a field of the root table or of a table reached through relationships.
 *
 * @param <T> the root bean type
 * @param <P> the type of the parent table path
 * @param <V> the (boxed) type of the column's values
 */
public class BeanColumnPath<T extends X2BaseBean, P, V> extends BeanPath<T, P, V> {
    private static final long serialVersionUID = 1L;

    private final DataDictionaryField m_field;

    /**
     * Creates the path of a field of the parent table.
     *
     * @param beanType the root bean type
     * @param parent the table path holding the field
     * @param field DataDictionaryField
     */
    BeanColumnPath(Class<T> beanType, BeanTablePath<T, ?, ?> parent, DataDictionaryField field) {
        super(beanType, parent, field.getJavaName(), valueType(parent.getValueType(), field.getJavaName()));
        m_field = field;
    }

    /**
     * The boxed type of a bean property.
     */
    private static Class valueType(Class beanClass, String javaName) {
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
                if (descriptor.getName().equals(javaName)) {
                    return ClassUtils.primitiveToWrapper(descriptor.getPropertyType());
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(beanClass.getName() + " has no property " + javaName);
    }

    /**
     * Returns the column's value on a root bean (null when a relationship on the way is empty).
     *
     * @param bean T
     * @return V
     */
    public V get(T bean) {
        return (V) bean.getFieldValueByBeanPath(getPath());
    }

    /**
     * Returns the column's value on a root bean, reading related beans through a broker (the
     * bean's own district when the broker is null).
     *
     * @param bean T
     * @param broker X2Broker, or null
     * @return V
     */
    public V get(T bean, X2Broker broker) {
        if (broker == null) {
            return get(bean);
        }
        String[] names = getPath().split("\\.");
        X2BaseBean current = bean;
        BeanTablePath table = BeanTablePath.getTable(bean.getClass());
        for (int i = 0; i < names.length - 1 && current != null; i++) {
            BeanTablePath next = table.getTable(names[i]);
            String foreignKey = (String) current.getFieldValueByBeanPath(
                    DataDictionary.getRelationshipField(table.getValueType(), names[i]).getJavaName());
            current = foreignKey == null ? null : broker.getBeanByOid(next.getValueType(), foreignKey);
            table = next;
        }
        return current == null ? null : (V) current.getFieldValueByBeanPath(names[names.length - 1]);
    }

    /**
     * Sets the column's value on a root bean.
     *
     * @param bean T
     * @param value V
     */
    public void set(T bean, V value) {
        bean.setFieldValueByBeanPath(getPath(), value);
    }

    /**
     * Returns the column OID, e.g. psnNameLast.
     *
     * @return String
     */
    public String getColumnOid() {
        return m_field.getId();
    }

    /**
     * Returns the database column name, e.g. PSN_NAME_LAST.
     *
     * @see com.lanvalix.fsc.core.k12.beans.path.BeanPath#getDatabaseName()
     */
    @Override
    public String getDatabaseName() {
        return m_field.getDatabaseName();
    }

    /**
     * Returns the data dictionary field of the column.
     *
     * @param broker X2Broker (its district's dictionary)
     * @return DataDictionaryField
     */
    public DataDictionaryField getField(X2Broker broker) {
        return m_field;
    }
}
