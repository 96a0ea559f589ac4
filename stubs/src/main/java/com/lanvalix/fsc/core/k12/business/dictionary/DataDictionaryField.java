/* Stand-in for the host's DataDictionaryField: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business.dictionary;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;

import org.apache.commons.lang3.ClassUtils;

/**
 * One column of a table in the data dictionary: its Java name on the bean, its database name,
 * its type and length, and (for a foreign key) the relationship it leads through.
 */
public class DataDictionaryField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class m_beanClass;
    private final String m_tableName;
    private final String m_javaName;
    private final String m_databaseName;
    private final String m_databaseType;
    private final int m_length;
    private final String m_id;
    private final String m_relationshipName;
    private final Class m_relatedClass;

    /**
     * Creates a field of a table.
     *
     * @param beanClass the bean class of the table
     * @param tableName the table's database name
     * @param prefix the table's object prefix (three letters)
     * @param javaName the property name on the bean
     * @param databaseName the database column name
     * @param databaseType "C" character, "N" number, "D" date, "L" logical, "X" text without length
     * @param length the maximum length of a character value (0: none)
     * @param relationshipName for a foreign key: the name of the relationship it leads through
     * @param relatedClass for a foreign key: the bean class it points to
     */
    DataDictionaryField(Class beanClass, String tableName, String prefix, String javaName, String databaseName,
                        String databaseType, int length, String relationshipName, Class relatedClass) {
        m_beanClass = beanClass;
        m_tableName = tableName;
        m_javaName = javaName;
        m_databaseName = databaseName;
        m_databaseType = databaseType;
        m_length = length;
        m_relationshipName = relationshipName;
        m_relatedClass = relatedClass;
        m_id = toId(prefix, databaseName);
    }

    /**
     * The column OID: the lower-case prefix followed by the words of the database name after its
     * prefix, e.g. PSN_NAME_LAST gives psnNameLast.
     */
    private static String toId(String prefix, String databaseName) {
        StringBuilder sb = new StringBuilder(prefix.toLowerCase());
        String[] words = databaseName.split("_");
        for (int i = 1; i < words.length; i++) {
            String word = words[i].toLowerCase();
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Returns the alias users gave the field; the stand-in's fields have none.
     *
     * @return String, or null
     */
    public String getAlias() {
        return null;
    }

    /**
     * Returns the bean class of the field's table.
     *
     * @return Class
     */
    public Class getBeanClass() {
        return m_beanClass;
    }

    /**
     * Returns the database column name, e.g. PSN_NAME_LAST.
     *
     * @return String
     */
    public String getDatabaseName() {
        return m_databaseName;
    }

    /**
     * Returns the database type: "C" character, "N" number, "D" date, "L" logical, "X" text.
     *
     * @return String
     */
    public String getDatabaseType() {
        return m_databaseType;
    }

    /**
     * Returns the maximum length of the database column (0: no limit).
     *
     * @return int
     */
    public int getDatabaseLength() {
        return m_length;
    }

    /**
     * Returns the name of the (boxed) Java class of the field's values, read from the bean
     * class's property.
     *
     * @return String
     */
    public String getJavaObjectType() {
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(m_beanClass).getPropertyDescriptors()) {
                if (descriptor.getName().equals(m_javaName)) {
                    return ClassUtils.primitiveToWrapper(descriptor.getPropertyType()).getName();
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(m_beanClass.getName() + " has no property " + m_javaName);
    }

    /**
     * Returns the column OID, e.g. psnNameLast.
     *
     * @return String
     */
    public String getId() {
        return m_id;
    }

    /**
     * Returns the property name on the bean, e.g. lastName.
     *
     * @return String
     */
    public String getJavaName() {
        return m_javaName;
    }

    /**
     * Returns the maximum length of a character value (0: no limit).
     *
     * @return int
     */
    public int getLength() {
        return m_length;
    }

    /**
     * Returns the bean class a foreign key points to, or null.
     *
     * @return Class
     */
    public Class getRelatedClass() {
        return m_relatedClass;
    }

    /**
     * Returns the name of the relationship a foreign key leads through (e.g. "person" for
     * personOid), or null.
     *
     * @return String
     */
    String getRelationshipName() {
        return m_relationshipName;
    }

    /**
     * Returns the short name shown to users: the Java name split into words.
     *
     * @return String
     */
    public String getUserShortName() {
        StringBuilder sb = new StringBuilder();
        for (char c : m_javaName.toCharArray()) {
            if (sb.length() == 0) {
                sb.append(Character.toUpperCase(c));
            } else {
                if (Character.isUpperCase(c)) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true for a character field.
     *
     * @return boolean
     */
    public boolean isString() {
        return "C".equals(m_databaseType) || "X".equals(m_databaseType);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return m_tableName + "." + m_databaseName;
    }
}
