package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.Collection;
import java.util.Map;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

public interface BrokerQueryListener
{

	/**
	 * Record execution of delete by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param count int
	 * @param time long
	 */
	void deletedByQuery(BrokerCub broker, Query query, int count, long time);

	/**
	 * Record execution of insert query.
	 *
	 * @param broker BrokerCub
	 * @param insertQuery InsertQuery
	 * @param count int
	 * @param time long
	 */
	void executedInsertQuery(BrokerCub broker, InsertQuery insertQuery, int count, long time);

	/**
	 * Record execution of update query.
	 *
	 * @param broker BrokerCub
	 * @param updateQuery UpdateQuery
	 * @param count int
	 * @param time long
	 */
	void executedUpdateQuery(BrokerCub broker, UpdateQuery updateQuery, int count, long time);

	/**
	 * Record execution of get bean by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param bean X2BaseBean
	 * @param time long
	 */
	void getBeanByQuery(BrokerCub broker, Query query, X2BaseBean bean, long time);

	/**
	 * Record execution of get collection by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param collection Collection
	 * @param time long
	 */
	void getCollectionByQuery(BrokerCub broker, Query query, Collection collection, long time);

	/**
	 * Record execution of get count by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param value int
	 * @param time long
	 */
	void getCount(BrokerCub broker, Query query, int value, long time);

	/**
	 * Record execution of get Map by query, with grouping by one column.
	 *
	 * @param broker BrokerCub
	 * @param query
	 * @param groupByField
	 * @param indirNum
	 * @param resultMap
	 * @param time long
	 */
	void getGroupedCollectionByQuery(BrokerCub broker,
									 Query query,
									 String groupByField,
									 int indirNum,
									 Map resultMap,
									 long time);

	/**
	 * Record execution of get Map by query, with grouping by multiple columns.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param fields String[]
	 * @param indirNums int[]
	 * @param resultMap Map
	 * @param time long
	 */
	void getGroupedCollectionByQuery(BrokerCub broker,
									 Query query,
									 String[] fields,
									 int[] indirNums,
									 Map resultMap,
									 long time);

	/**
	 * Record execution of get Map by query, with grouping by one column, selecting only one column.
	 *
	 * @param broker BrokerCub
	 * @param query
	 * @param indirNum
	 * @param resultMap
	 * @param time long
	 */
	void getGroupedColumnCollectionByQuery(BrokerCub broker, ReportQueryByCriteria query, int indirNum, Map resultMap, long time);

	/**
	 * Record execution of get Map by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param keyField String
	 * @param indirNum int
	 * @param map Map
	 * @param time long
	 */
	void getMapByQuery(BrokerCub broker, Query query, String keyField, int indirNum, Map map, long time);

	/**
	 * Record execution of get nested Map by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param keyField1 String
	 * @param keyField2 String
	 * @param indirNum1 int
	 * @param indirNum2 int
	 * @param map Map
	 * @param time long
	 */
	void getNestedMapByQuery(BrokerCub broker,
							 Query query,
							 String keyField1,
							 String keyField2,
							 int indirNum1,
							 int indirNum2,
							 Map map,
							 long time);

	/**
	 * Record execution of get nested Map by query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param fields String[]
	 * @param indirNums int[]
	 * @param map Map
	 * @param time long
	 */
	void getNestedMapByQuery(BrokerCub broker, Query query, String[] fields, int[] indirNums, Map map, long time);

	/**
	 * Record query SQL.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param sql String
	 * @param time long
	 */
	void getSelectSql(BrokerCub broker, Query query, String sql, long time);

	/**
	 * Record execution of get subquery collection.
	 *
	 * @param broker BrokerCub
	 * @param subQuery SubQuery
	 * @param collection Collection
	 * @param time long
	 */
	void getSubQueryCollectionByQuery(BrokerCub broker, SubQuery subQuery, Collection collection, long time);

	/**
	 * Record execution of get subquery column value.
	 *
	 * @param broker BrokerCub
	 * @param subQuery SubQuery
	 * @param value Object
	 * @param time long
	 */
	void getSubQueryValueByQuery(BrokerCub broker, SubQuery subQuery, java.lang.Object value, long time);

	/**
	 * Get X2BaseBean by OID.
	 *
	 * @param broker BrokerCub
	 * @param beanClass Class
	 * @param oid String
	 * @param result X2BaseBean
	 * @param time long
	 */
	void getBeanByOid(BrokerCub broker, Class beanClass, String oid, X2BaseBean result, long time);

}
