/* Stand-in for the host's ModelBroker: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.BeanStore;
import com.lanvalix.fsc.core.k12.beans.QueryIterator;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * The in-memory broker. It works on the beans of the district its privilege set names, which
 * every broker of that district shares: a save stores a copy of the bean's values, a query reads
 * new beans from the stored values. Outside a transaction each save and delete is final; inside
 * one, {@link #rollbackTransaction()} undoes every save and delete since
 * {@link #beginTransaction()}.
 */
public class ModelBroker implements X2Broker {
    /**
     * Undoes one save or delete: puts the previous row back (null: the row was new).
     */
    private static final class Undo {
        final Class m_beanClass;
        final String m_oid;
        final Map<String, Object> m_previousRow;

        Undo(Class beanClass, String oid, Map<String, Object> previousRow) {
            m_beanClass = beanClass;
            m_oid = oid;
            m_previousRow = previousRow;
        }
    }

    private final PrivilegeSet m_privilegeSet;
    private final BeanStore m_store;
    private final Map<String, X2BrokerListener> m_brokerListeners = new LinkedHashMap<>();
    private final List<BrokerConnectionListener> m_connectionListeners = new ArrayList<>();
    private int m_transactionDepth;
    private List<Undo> m_undos = new ArrayList<>();
    private TransactionContainer m_container = new TransactionContainer();

    /**
     * Creates a broker for the district of a privilege set.
     *
     * @param privilegeSet PrivilegeSet
     */
    public ModelBroker(PrivilegeSet privilegeSet) {
        m_privilegeSet = privilegeSet;
        m_store = BeanStore.get(privilegeSet.getPersistenceKey());
    }

    /**
     * @see X2Broker#addBrokerListener(String, X2BrokerListener)
     */
    @Override
    public synchronized void addBrokerListener(String key, X2BrokerListener listener) {
        m_brokerListeners.put(key, listener);
    }

    /**
     * @see X2Broker#getBrokerListener(String)
     */
    @Override
    public synchronized X2BrokerListener getBrokerListener(String key) {
        return m_brokerListeners.get(key);
    }

    /**
     * @see X2Broker#addConnectionListener(BrokerConnectionListener)
     */
    @Override
    public synchronized void addConnectionListener(BrokerConnectionListener listener) {
        m_connectionListeners.add(listener);
    }

    /**
     * @see X2Broker#removeConnectionListener(BrokerConnectionListener)
     */
    @Override
    public synchronized void removeConnectionListener(BrokerConnectionListener listener) {
        m_connectionListeners.remove(listener);
    }

    /**
     * @see X2Broker#beginTransaction()
     */
    @Override
    public synchronized void beginTransaction() {
        m_transactionDepth++;
    }

    /**
     * @see X2Broker#commitTransaction()
     */
    @Override
    public void commitTransaction() {
        TransactionContainer container;
        synchronized (this) {
            if (m_transactionDepth == 0) {
                throw new IllegalStateException("No transaction is open.");
            }
            if (--m_transactionDepth > 0) {
                return;
            }
            container = m_container;
            m_undos = new ArrayList<>();
            m_container = new TransactionContainer();
        }
        tellListeners(X2BrokerListener.Event.TRANSACTION_COMMIT, container);
    }

    /**
     * @see X2Broker#rollbackTransaction()
     */
    @Override
    public void rollbackTransaction() {
        TransactionContainer container;
        synchronized (this) {
            if (m_transactionDepth == 0) {
                throw new IllegalStateException("No transaction is open.");
            }
            for (int i = m_undos.size() - 1; i >= 0; i--) {
                Undo undo = m_undos.get(i);
                m_store.restore(undo.m_beanClass, undo.m_oid, undo.m_previousRow);
            }
            m_transactionDepth = 0;
            container = m_container;
            m_undos = new ArrayList<>();
            m_container = new TransactionContainer();
        }
        tellListeners(X2BrokerListener.Event.TRANSACTION_ROLLBACK, container);
    }

    private void tellListeners(X2BrokerListener.Event event, TransactionContainer container) {
        List<X2BrokerListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(m_brokerListeners.values());
        }
        for (X2BrokerListener listener : listeners) {
            listener.handleBrokerEvent(event, container, this);
        }
    }

    /**
     * @see X2Broker#isInTransaction()
     */
    @Override
    public synchronized boolean isInTransaction() {
        return m_transactionDepth > 0;
    }

    /**
     * @see X2Broker#getPersistenceKey()
     */
    @Override
    public PersistenceKey getPersistenceKey() {
        return m_privilegeSet.getPersistenceKey();
    }

    /**
     * @see X2Broker#deleteBean(X2BaseBean)
     */
    @Override
    public synchronized List<ValidationError> deleteBean(X2BaseBean bean) {
        if (bean.getOid() != null) {
            Map<String, Object> previous = m_store.remove(bean.getClass(), bean.getOid());
            if (previous != null && m_transactionDepth > 0) {
                m_undos.add(new Undo(bean.getClass(), bean.getOid(), previous));
                m_container.deleted(bean);
            }
        }
        return new ArrayList<>();
    }

    /**
     * @see X2Broker#deleteByQuery(Query)
     */
    @Override
    public synchronized int deleteByQuery(Query query) {
        List<X2BaseBean> beans = m_store.select(query);
        for (X2BaseBean bean : beans) {
            deleteBean(bean);
        }
        return beans.size();
    }

    /**
     * @see X2Broker#saveBean(X2BaseBean)
     */
    @Override
    public List<ValidationError> saveBean(X2BaseBean bean) {
        return saveBean(bean, DataDictionary.getDistrictDictionary(getPersistenceKey()));
    }

    /**
     * Checks every character field of the bean's table against its length.
     *
     * @see X2Broker#saveBean(X2BaseBean, DataDictionary)
     */
    @Override
    public synchronized List<ValidationError> saveBean(X2BaseBean bean, DataDictionary dictionary) {
        List<ValidationError> errors = new ArrayList<>();
        for (DataDictionaryField field : DataDictionary.getTableFields(bean.getClass())) {
            if ("C".equals(field.getDatabaseType()) && field.getLength() > 0) {
                Object value = bean.getFieldValueByBeanPath(field.getJavaName());
                if (value != null && value.toString().length() > field.getLength()) {
                    errors.add(new ValidationError(ValidationError.FIELD_TOO_LONG,
                            new Object[] {field.getDatabaseName(), Integer.valueOf(field.getLength()), value}));
                }
            }
        }
        if (errors.isEmpty()) {
            saveBeanForced(bean);
        }
        return errors;
    }

    /**
     * @see X2Broker#saveBeanForced(X2BaseBean)
     */
    @Override
    public synchronized void saveBeanForced(X2BaseBean bean) {
        if (bean.getOid() == null) {
            bean.setOid(m_store.newOid(bean.getClass()));
        }
        Map<String, Object> previous = m_store.put(bean);
        if (m_transactionDepth > 0) {
            m_undos.add(new Undo(bean.getClass(), bean.getOid(), previous));
            m_container.saved(bean);
        }
    }

    /**
     * @see X2Broker#saveBeanForced(X2BaseBean, DataDictionary)
     */
    @Override
    public void saveBeanForced(X2BaseBean bean, DataDictionary dictionary) {
        saveBeanForced(bean);
    }

    /**
     * @see X2Broker#saveBeanForced(X2BaseBean, boolean, boolean)
     */
    @Override
    public void saveBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime) {
        saveBeanForced(bean);
    }

    /**
     * @see X2Broker#executeInsertQuery(InsertQuery)
     */
    @Override
    public synchronized int executeInsertQuery(InsertQuery query) {
        X2BaseBean bean = X2BaseBean.newInstance(query.getBaseClass(), getPersistenceKey());
        for (Map.Entry<String, Object> entry : query.getValues().entrySet()) {
            bean.setFieldValueByBeanPath(entry.getKey(), entry.getValue());
        }
        saveBeanForced(bean);
        return 1;
    }

    /**
     * @see X2Broker#executeUpdateQuery(UpdateQuery)
     */
    @Override
    public synchronized int executeUpdateQuery(UpdateQuery query) {
        List<X2BaseBean> beans = m_store.select(query);
        for (X2BaseBean bean : beans) {
            for (Map.Entry<String, Object> entry : query.getValues().entrySet()) {
                bean.setFieldValueByBeanPath(entry.getKey(), entry.getValue());
            }
            saveBeanForced(bean);
        }
        return beans.size();
    }

    /**
     * @see X2Broker#getBeanByOid(Class, String)
     */
    @Override
    public X2BaseBean getBeanByOid(Class beanClass, String oid) {
        return oid == null ? null : m_store.load(beanClass, oid);
    }

    /**
     * @see X2Broker#getBeanByQuery(Query)
     */
    @Override
    public X2BaseBean getBeanByQuery(Query query) {
        List<X2BaseBean> beans = m_store.select(query);
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * @see X2Broker#getCollectionByQuery(Query)
     */
    @Override
    public Collection getCollectionByQuery(Query query) {
        return select(query);
    }

    /**
     * The beans a query selects, or the rows of a column query.
     */
    private List select(Query query) {
        if (query instanceof ReportQueryByCriteria) {
            return m_store.selectRows((ReportQueryByCriteria) query);
        }
        return m_store.select(query);
    }

    /**
     * @see X2Broker#getCount(Query)
     */
    @Override
    public int getCount(Query query) {
        return m_store.select(query).size();
    }

    /**
     * @see X2Broker#getGroupedCollectionByQuery(Query, String, int)
     */
    @Override
    public Map getGroupedCollectionByQuery(Query query, String groupColumn, int initialMapSize) {
        return getGroupedCollectionByQuery(query, new String[] {groupColumn}, new int[] {initialMapSize});
    }

    /**
     * @see X2Broker#getGroupedCollectionByQuery(Query, String[], int[])
     */
    @Override
    public Map getGroupedCollectionByQuery(Query query, String[] columns, int[] mapSizes) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (X2BaseBean bean : m_store.select(query)) {
            Map<Object, Object> level = getInnerMap(map, bean, columns);
            ((Collection) level.computeIfAbsent(BeanStore.getValue(bean, columns[columns.length - 1]),
                    k -> new ArrayList<>())).add(bean);
        }
        return map;
    }

    /**
     * @see X2Broker#getGroupedColumnCollectionByQuery(ReportQueryByCriteria, int)
     */
    @Override
    public Map getGroupedColumnCollectionByQuery(ReportQueryByCriteria query, int initialMapSize) {
        Map<Object, Collection<Object[]>> map = new LinkedHashMap<>();
        for (Object[] row : m_store.selectRows(query)) {
            map.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
        }
        return map;
    }

    /**
     * @see X2Broker#getMapByQuery(Query, String, int)
     */
    @Override
    public Map getMapByQuery(Query query, String keyColumn, int initialMapSize) {
        return getNestedMapByQuery(query, new String[] {keyColumn}, new int[] {initialMapSize});
    }

    /**
     * @see X2Broker#getNestedMapByQuery(Query, String, String, int, int)
     */
    @Override
    public Map getNestedMapByQuery(Query query, String outerKeyColumn, String innerKeyColumn,
                                   int initialOuterMapSize, int initialInnerMapSize) {
        return getNestedMapByQuery(query, new String[] {outerKeyColumn, innerKeyColumn},
                new int[] {initialOuterMapSize, initialInnerMapSize});
    }

    /**
     * @see X2Broker#getNestedMapByQuery(Query, String[], int[])
     */
    @Override
    public Map getNestedMapByQuery(Query query, String[] columns, int[] mapSizes) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (X2BaseBean bean : m_store.select(query)) {
            getInnerMap(map, bean, columns).put(BeanStore.getValue(bean, columns[columns.length - 1]), bean);
        }
        return map;
    }

    /**
     * Returns the map that holds the bean's last key: one nested map per key column before it.
     *
     * @param map the outermost map
     * @param bean X2BaseBean
     * @param columns the key columns, outermost first
     * @return Map
     */
    private static Map<Object, Object> getInnerMap(Map<Object, Object> map, X2BaseBean bean, String[] columns) {
        Map<Object, Object> level = map;
        for (int i = 0; i < columns.length - 1; i++) {
            level = (Map<Object, Object>) level.computeIfAbsent(BeanStore.getValue(bean, columns[i]),
                    k -> new LinkedHashMap<>());
        }
        return level;
    }

    /**
     * @see X2Broker#getIteratorByQuery(Query)
     */
    @Override
    public QueryIterator getIteratorByQuery(Query query) {
        return new QueryIterator(new BeanManager(getPersistenceKey()), query);
    }

    /**
     * @see X2Broker#getReportQueryIteratorByQuery(Query)
     */
    @Override
    public ReportQueryIterator getReportQueryIteratorByQuery(Query query) {
        return new ReportQueryIterator(new BeanManager(getPersistenceKey()), query);
    }

    /**
     * Returns a SELECT statement built from the query's table, columns and criteria.
     *
     * @see X2Broker#getSelectSql(Query)
     */
    @Override
    public String getSelectSql(Query query) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query instanceof ReportQueryByCriteria) {
            sql.append(String.join(", ", ((ReportQueryByCriteria) query).getAttributes()));
        } else {
            sql.append('*');
        }
        sql.append(" FROM ").append(DataDictionary.getTableName(query.getBaseClass()));
        if (query instanceof QueryByCriteria && ((QueryByCriteria) query).getCriteria() != null
                && !((QueryByCriteria) query).getCriteria().isEmpty()) {
            sql.append(" WHERE ").append(((QueryByCriteria) query).getCriteria());
        }
        return sql.toString();
    }

    /**
     * @see X2Broker#getSubQueryCollectionByQuery(SubQuery)
     */
    @Override
    public Collection getSubQueryCollectionByQuery(SubQuery query) {
        List<Object> values = new ArrayList<>();
        for (Object[] row : m_store.selectRows(query)) {
            values.add(row[0]);
        }
        return values;
    }

    /**
     * @see X2Broker#getSubQueryValueByQuery(SubQuery)
     */
    @Override
    public Object getSubQueryValueByQuery(SubQuery query) {
        List<Object[]> rows = m_store.selectRows(query);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /**
     * @see X2Broker#retrieveReference(X2BaseBean, String)
     */
    @Override
    public void retrieveReference(X2BaseBean bean, String relationship) {
        bean.getFieldValueByBeanPath(relationship);
    }
}
