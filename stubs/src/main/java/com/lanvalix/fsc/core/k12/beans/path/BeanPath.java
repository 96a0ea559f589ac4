/* Stand-in for the host's BeanPath: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans.path;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.io.Serializable;

/**
 * A path from a root bean class through relationships to a table ({@link BeanTablePath}) or a
 * column ({@link BeanColumnPath}), e.g. <code>physicalAddress.streetName</code> from Person.
 *
 * @param <T> the root bean type the path starts from
 * @param <P> the type of the path's parent table path
 * @param <V> the type of the value the path leads to
 */
public abstract class BeanPath<T extends X2BaseBean, P, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<T> m_beanType;
    private final BeanTablePath<T, ?, ?> m_parent;
    private final String m_path;
    private final Class<V> m_valueType;

    /**
     * Creates a path.
     *
     * @param beanType the root bean type
     * @param parent the parent table path (null for a root table)
     * @param name the last name of the path ("" for a root table)
     * @param valueType the type of the value the path leads to
     */
    BeanPath(Class<T> beanType, BeanTablePath<T, ?, ?> parent, String name, Class<V> valueType) {
        m_beanType = beanType;
        m_parent = parent;
        m_path = parent == null || parent.getPath().isEmpty() ? name : parent.getPath() + "." + name;
        m_valueType = valueType;
    }

    /**
     * Returns the path that starts at a bean class and follows <code>path</code> (relationship
     * names, then a column or relationship name), or null if a name is unknown.
     *
     * @param beanClass Class
     * @param path String
     * @return BeanPath
     */
    public static BeanPath get(Class beanClass, String path) {
        BeanTablePath table = BeanTablePath.getTable(beanClass);
        String[] names = path.split("\\.");
        for (int i = 0; table != null && i < names.length - 1; i++) {
            table = table.getTable(names[i]);
        }
        if (table == null) {
            return null;
        }
        String last = names[names.length - 1];
        BeanPath returnValue = table.getColumn(last);
        return returnValue != null ? returnValue : table.getTable(last);
    }

    /**
     * Returns the root bean type the path starts from.
     *
     * @return Class&lt;T&gt;
     */
    public Class<T> getBeanType() {
        return m_beanType;
    }

    /**
     * Returns the database name of the table or column the path leads to.
     *
     * @return String
     */
    public abstract String getDatabaseName();

    /**
     * Returns the table path this path continues, or null for a root table.
     *
     * @return BeanTablePath
     */
    public BeanTablePath<T, ?, ?> getParent() {
        return m_parent;
    }

    /**
     * Returns the whole path, e.g. <code>physicalAddress.streetName</code>.
     *
     * @return String
     */
    public String getPath() {
        return m_path;
    }

    /**
     * Returns the type of the value the path leads to (a bean class for a table path).
     *
     * @return Class&lt;V&gt;
     */
    public Class<V> getValueType() {
        return m_valueType;
    }

    /**
     * Paths are equal when they are of the same kind, start at the same bean type and follow the
     * same names.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeanPath)) {
            return false;
        }
        BeanPath other = (BeanPath) obj;
        return (this instanceof BeanTablePath) == (other instanceof BeanTablePath)
                && m_beanType.equals(other.m_beanType) && m_path.equals(other.m_path);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return m_beanType.hashCode() * 31 + m_path.hashCode();
    }

    /**
     * Returns the whole path.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return m_path;
    }
}
