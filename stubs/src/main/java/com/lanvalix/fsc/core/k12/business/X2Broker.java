/* Stand-in for the host's X2Broker: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.QueryIterator;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * The broker: saves, deletes and queries the beans of a district, in transactions.
 */
public interface X2Broker {

    /**
     * Registers a listener under a key (replacing the one of that key).
     *
     * @param key String
     * @param listener X2BrokerListener
     */
    void addBrokerListener(String key, X2BrokerListener listener);

    /**
     * Returns the listener registered under a key, or null.
     *
     * @param key String
     * @return X2BrokerListener
     */
    X2BrokerListener getBrokerListener(String key);

    /**
     * Registers a connection listener.
     *
     * @param listener BrokerConnectionListener
     */
    void addConnectionListener(BrokerConnectionListener listener);

    /**
     * Removes a connection listener.
     *
     * @param listener BrokerConnectionListener
     */
    void removeConnectionListener(BrokerConnectionListener listener);

    /**
     * Starts a transaction (a nested begin joins the open one).
     */
    void beginTransaction();

    /**
     * Commits the transaction (the outermost commit ends it).
     */
    void commitTransaction();

    /**
     * Rolls the transaction back: every save and delete since it began is undone.
     */
    void rollbackTransaction();

    /**
     * Returns true while a transaction is open.
     *
     * @return boolean
     */
    boolean isInTransaction();

    /**
     * Returns the key of the broker's district.
     *
     * @return PersistenceKey
     */
    PersistenceKey getPersistenceKey();

    /**
     * Deletes a bean.
     *
     * @param bean X2BaseBean
     * @return the errors (none when deleted)
     */
    List<ValidationError> deleteBean(X2BaseBean bean);

    /**
     * Deletes the beans a query selects.
     *
     * @param query Query
     * @return the number deleted
     */
    int deleteByQuery(Query query);

    /**
     * Validates a bean against the data dictionary and saves it if it is valid, giving a new
     * bean its OID.
     *
     * @param bean X2BaseBean
     * @return the validation errors (the bean is saved only when there are none)
     */
    List<ValidationError> saveBean(X2BaseBean bean);

    /**
     * Validates a bean against a data dictionary and saves it if it is valid.
     *
     * @param bean X2BaseBean
     * @param dictionary DataDictionary
     * @return the validation errors (the bean is saved only when there are none)
     */
    List<ValidationError> saveBean(X2BaseBean bean, DataDictionary dictionary);

    /**
     * Saves a bean without validating it.
     *
     * @param bean X2BaseBean
     */
    void saveBeanForced(X2BaseBean bean);

    /**
     * Saves a bean without validating it.
     *
     * @param bean X2BaseBean
     * @param dictionary DataDictionary
     */
    void saveBeanForced(X2BaseBean bean, DataDictionary dictionary);

    /**
     * Saves a bean without validating it.
     *
     * @param bean X2BaseBean
     * @param bypassEvents boolean
     * @param bypassLastModifiedTime boolean
     */
    void saveBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime);

    /**
     * Inserts the row an insert query describes.
     *
     * @param query InsertQuery
     * @return the number of rows inserted
     */
    int executeInsertQuery(InsertQuery query);

    /**
     * Updates the beans an update query selects.
     *
     * @param query UpdateQuery
     * @return the number of beans updated
     */
    int executeUpdateQuery(UpdateQuery query);

    /**
     * Returns the bean of a class with an OID, or null.
     *
     * @param beanClass Class
     * @param oid String
     * @return X2BaseBean
     */
    X2BaseBean getBeanByOid(Class beanClass, String oid);

    /**
     * Returns the first bean a query selects, or null.
     *
     * @param query Query
     * @return X2BaseBean
     */
    X2BaseBean getBeanByQuery(Query query);

    /**
     * Returns the beans a query selects (rows, <code>Object[]</code>, for a column query).
     *
     * @param query Query
     * @return Collection
     */
    Collection getCollectionByQuery(Query query);

    /**
     * Returns the number of beans a query selects.
     *
     * @param query Query
     * @return int
     */
    int getCount(Query query);

    /**
     * Groups the selected beans by the value at a bean path.
     *
     * @param query Query
     * @param groupColumn String
     * @param initialMapSize int
     * @return Map of value to Collection of beans
     */
    Map getGroupedCollectionByQuery(Query query, String groupColumn, int initialMapSize);

    /**
     * Groups the selected beans by the values at several bean paths, one map level per path.
     *
     * @param query Query
     * @param columns String[]
     * @param mapSizes int[]
     * @return Map of maps ending in Collections of beans
     */
    Map getGroupedCollectionByQuery(Query query, String[] columns, int[] mapSizes);

    /**
     * Groups the rows of a column query by their first column.
     *
     * @param query ReportQueryByCriteria
     * @param initialMapSize int
     * @return Map of value to Collection of rows
     */
    Map getGroupedColumnCollectionByQuery(ReportQueryByCriteria query, int initialMapSize);

    /**
     * Maps the selected beans by the value at a bean path (a later bean replaces an earlier one
     * with the same value).
     *
     * @param query Query
     * @param keyColumn String
     * @param initialMapSize int
     * @return Map of value to bean
     */
    Map getMapByQuery(Query query, String keyColumn, int initialMapSize);

    /**
     * Maps the selected beans by two bean paths, outer then inner.
     *
     * @param query Query
     * @param outerKeyColumn String
     * @param innerKeyColumn String
     * @param initialOuterMapSize int
     * @param initialInnerMapSize int
     * @return Map of maps of beans
     */
    Map getNestedMapByQuery(Query query, String outerKeyColumn, String innerKeyColumn, int initialOuterMapSize,
                            int initialInnerMapSize);

    /**
     * Maps the selected beans by several bean paths, one map level per path.
     *
     * @param query Query
     * @param columns String[]
     * @param mapSizes int[]
     * @return Map of maps ending in beans
     */
    Map getNestedMapByQuery(Query query, String[] columns, int[] mapSizes);

    /**
     * Iterates over the beans a query selects.
     *
     * @param query Query
     * @return QueryIterator
     */
    QueryIterator getIteratorByQuery(Query query);

    /**
     * Iterates over the rows (<code>Object[]</code>) of a column query.
     *
     * @param query Query
     * @return ReportQueryIterator
     */
    ReportQueryIterator getReportQueryIteratorByQuery(Query query);

    /**
     * Returns the SQL the query stands for.
     *
     * @param query Query
     * @return String
     */
    String getSelectSql(Query query);

    /**
     * Returns the values of a sub-query's column over the beans it selects.
     *
     * @param query SubQuery
     * @return Collection
     */
    Collection getSubQueryCollectionByQuery(SubQuery query);

    /**
     * Returns the first value of a sub-query's column, or null.
     *
     * @param query SubQuery
     * @return Object
     */
    Object getSubQueryValueByQuery(SubQuery query);

    /**
     * Reads the bean a relationship of a bean leads to.
     *
     * @param bean X2BaseBean
     * @param relationship String
     */
    void retrieveReference(X2BaseBean bean, String relationship);
}
