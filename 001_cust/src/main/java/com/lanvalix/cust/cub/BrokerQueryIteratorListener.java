package com.lanvalix.cust.cub;

import org.apache.ojb.broker.query.Query;

public interface BrokerQueryIteratorListener 
{

	/**
	 * Record execution of get iterator query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param startTime long
	 */
	public void getIteratorByQueryStarted(BrokerCub broker, Query query, long startTime);

	/**
	 * Record execution of get grouped report iterator query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param startTime long
	 */
	public void getReportQueryIteratorByQueryStarted(BrokerCub broker, Query query, long startTime);

	/**
	 * Record execution of get iterator query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param startTime long
	 * @param elapsedTime long
	 * @param rowCount long
	 * @param exhausted boolean
	 */
	public void getIteratorByQueryClosed(BrokerCub broker,
									 Query query,
									 long startTime,
									 long elapsedTime,
									 long rowCount,
									 boolean exhausted);

	/**
	 * Record execution of get grouped report iterator query.
	 *
	 * @param broker BrokerCub
	 * @param query Query
	 * @param startTime long
	 * @param elapsedTime long
	 * @param rowCount long
	 * @param exhausted boolean
	 */
	public void getReportQueryIteratorByQueryClosed(BrokerCub broker,
										   Query query,
										   long startTime,
										   long elapsedTime,
										   long rowCount,
										   boolean exhausted);


}
