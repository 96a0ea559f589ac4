/* Part of the host stand-in (no host type of this name): the in-memory tables that the stand-in's
   brokers and beans share, one set per district. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * The saved rows of a district: per table, OID to the saved values (Java name to value). Beans
 * read from the store are new objects holding a copy of the row.
 */
public final class BeanStore {
    private static final Map<PersistenceKey, BeanStore> STORES = new HashMap<>();

    private final PersistenceKey m_persistenceKey;
    private final Map<Class, Map<String, Map<String, Object>>> m_tables = new HashMap<>();
    private long m_lastOid;

    private BeanStore(PersistenceKey persistenceKey) {
        m_persistenceKey = persistenceKey;
    }

    /**
     * Returns the store of a district.
     *
     * @param persistenceKey PersistenceKey (may be null)
     * @return BeanStore
     */
    public static synchronized BeanStore get(PersistenceKey persistenceKey) {
        BeanStore store = STORES.get(persistenceKey);
        if (store == null) {
            store = new BeanStore(persistenceKey);
            STORES.put(persistenceKey, store);
        }
        return store;
    }

    private Map<String, Map<String, Object>> table(Class beanClass) {
        Class tableClass = DataDictionary.getTableClass(beanClass);
        if (tableClass == null) {
            throw new IllegalArgumentException(beanClass.getName() + " has no table in the data dictionary");
        }
        Map<String, Map<String, Object>> table = m_tables.get(tableClass);
        if (table == null) {
            table = new LinkedHashMap<>();
            m_tables.put(tableClass, table);
        }
        return table;
    }

    /**
     * Returns a new OID for a bean of the class: the table's prefix and a number, 14 characters.
     *
     * @param beanClass Class
     * @return String
     */
    public synchronized String newOid(Class beanClass) {
        String prefix = DataDictionary.getTablePrefix(beanClass);
        String number = Long.toString(++m_lastOid);
        StringBuilder sb = new StringBuilder(prefix);
        while (sb.length() + number.length() < 14) {
            sb.append('0');
        }
        return sb.append(number).toString();
    }

    /**
     * Returns the current values of a bean's fields as a row (Java name to value).
     *
     * @param bean X2BaseBean
     * @return Map&lt;String, Object&gt;
     */
    private static Map<String, Object> toRow(X2BaseBean bean) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (DataDictionaryField field : DataDictionary.getTableFields(bean.getClass())) {
            row.put(field.getJavaName(), bean.readProperty(field.getJavaName()));
        }
        return row;
    }

    /**
     * Stores a bean's row under its OID and marks the bean saved.
     *
     * @param bean X2BaseBean (with an OID)
     * @return the row it replaced, or null
     */
    public synchronized Map<String, Object> put(X2BaseBean bean) {
        Map<String, Object> previous = table(bean.getClass()).put(bean.getOid(), toRow(bean));
        bean.markSaved();
        return previous;
    }

    /**
     * Puts a row back (or removes it, for a null row): used to undo a save or delete.
     *
     * @param beanClass Class
     * @param oid String
     * @param row Map, or null
     */
    public synchronized void restore(Class beanClass, String oid, Map<String, Object> row) {
        if (row == null) {
            table(beanClass).remove(oid);
        } else {
            table(beanClass).put(oid, row);
        }
    }

    /**
     * Removes a row.
     *
     * @param beanClass Class
     * @param oid String
     * @return the removed row, or null
     */
    public synchronized Map<String, Object> remove(Class beanClass, String oid) {
        return table(beanClass).remove(oid);
    }

    /**
     * Returns the OIDs of a table's rows, in the order they were first saved.
     *
     * @param beanClass Class
     * @return List&lt;String&gt;
     */
    synchronized List<String> getOids(Class beanClass) {
        return new ArrayList<>(table(beanClass).keySet());
    }

    /**
     * Reads a row into a new bean of the class the host instantiates for <code>beanClass</code>.
     *
     * @param beanClass Class
     * @param oid String
     * @return X2BaseBean, or null when no row has that OID
     */
    public synchronized X2BaseBean load(Class beanClass, String oid) {
        Map<String, Object> row = table(beanClass).get(oid);
        if (row == null) {
            return null;
        }
        X2BaseBean bean = X2BaseBean.newInstance(beanClass, m_persistenceKey);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            try {
                PropertyUtils.setSimpleProperty(bean, entry.getKey(), entry.getValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        bean.markSaved();
        return bean;
    }

    /**
     * Returns the stored beans of the query's class that meet its criteria, in its order (by
     * OID when it names none); each is a new bean read from its row.
     *
     * @param query Query (a QueryByCriteria)
     * @return List&lt;X2BaseBean&gt;
     */
    public List<X2BaseBean> select(Query query) {
        return new QueryEvaluator(this).select(query);
    }

    /**
     * Returns the rows of a column query: for each selected bean, the values of the query's
     * attributes (bean paths).
     *
     * @param query ReportQueryByCriteria
     * @return List&lt;Object[]&gt;
     */
    public List<Object[]> selectRows(ReportQueryByCriteria query) {
        return new QueryEvaluator(this).selectRows(query);
    }

    /**
     * Returns the value of an attribute (a bean path, or <code>upper(path)</code>) on a bean.
     *
     * @param bean X2BaseBean
     * @param attribute String
     * @return Object
     */
    public static Object getValue(X2BaseBean bean, String attribute) {
        return QueryEvaluator.value(bean, attribute);
    }
}
