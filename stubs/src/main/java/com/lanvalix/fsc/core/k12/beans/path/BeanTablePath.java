/* Stand-in for the host's BeanTablePath: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans.path;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A path to a table: the root table of a bean class, or the table a relationship leads to.
 *
 * @param <T> the root bean type
 * @param <P> the type of the parent table path
 * @param <Z> the bean type of the table
 */
public class BeanTablePath<T extends X2BaseBean, P, Z> extends BeanPath<T, P, Z> {
    private static final long serialVersionUID = 1L;

    private static final Map<Class, BeanTablePath> ROOTS = new HashMap<>();

    /**
     * A list of column paths.
     */
    public static class ColumnList extends ArrayList<BeanColumnPath> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Creates a table path.
     *
     * @param beanType the root bean type
     * @param parent the parent table path, null for a root
     * @param name the relationship name, "" for a root
     * @param tableType the bean class of the table
     */
    BeanTablePath(Class<T> beanType, BeanTablePath<T, ?, ?> parent, String name, Class<Z> tableType) {
        super(beanType, parent, name, tableType);
    }

    /**
     * Returns the root table path of a bean class (of the class that holds its table), or null if
     * the class has no table.
     *
     * @param beanClass Class
     * @return BeanTablePath
     */
    public static synchronized BeanTablePath getTable(Class beanClass) {
        Class tableClass = DataDictionary.getTableClass(beanClass);
        if (tableClass == null) {
            return null;
        }
        BeanTablePath table = ROOTS.get(tableClass);
        if (table == null) {
            table = new BeanTablePath(tableClass, null, "", tableClass);
            ROOTS.put(tableClass, table);
        }
        return table;
    }

    /**
     * Returns the root table paths of all tables.
     *
     * @return Collection&lt;BeanTablePath&gt;
     */
    public static Collection<BeanTablePath> getAllTables() {
        List<BeanTablePath> tables = new ArrayList<>();
        for (Class tableClass : DataDictionary.getTableClasses()) {
            tables.add(getTable(tableClass));
        }
        return tables;
    }

    /**
     * Returns the path of a column of this table, or null.
     *
     * @param javaName the column's Java name, e.g. "lastName"
     * @return BeanColumnPath
     */
    public BeanColumnPath<T, ?, ?> getColumn(String javaName) {
        DataDictionaryField field = DataDictionary.getTableField(getValueType(), javaName);
        return field == null ? null : new BeanColumnPath(getBeanType(), this, field);
    }

    /**
     * Returns the paths of all columns of this table. (The list's own type keeps its elements
     * typed as column paths even where this table path is used as a raw type.)
     *
     * @return ColumnList
     */
    public ColumnList getColumns() {
        ColumnList columns = new ColumnList();
        for (DataDictionaryField field : DataDictionary.getTableFields(getValueType())) {
            columns.add(new BeanColumnPath(getBeanType(), this, field));
        }
        return columns;
    }

    /**
     * Returns the database name of the table.
     *
     * @see com.lanvalix.fsc.core.k12.beans.path.BeanPath#getDatabaseName()
     */
    @Override
    public String getDatabaseName() {
        return DataDictionary.getTableName(getValueType());
    }

    /**
     * Returns the path of the table a relationship of this table leads to, or null.
     *
     * @param relationshipName String, e.g. "person"
     * @return BeanTablePath
     */
    public BeanTablePath<T, ?, ?> getTable(String relationshipName) {
        DataDictionaryField field = DataDictionary.getRelationshipField(getValueType(), relationshipName);
        return field == null ? null
                : new BeanTablePath(getBeanType(), this, relationshipName, field.getRelatedClass());
    }
}
