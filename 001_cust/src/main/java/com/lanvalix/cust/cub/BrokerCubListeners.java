package com.lanvalix.cust.cub;

public interface BrokerCubListeners 
{

	/**
	 * Add a transaction listener to this Broker.
	 *
	 * @param listener BrokerTransactionListener
	 */
	public void addTransactionListener(BrokerTransactionListener listener);

	/**
	 * Remove a transaction listener from this Broker.
	 *
	 * @param listener BrokerTransactionListener
	 */
	public void removeTransactionListener(BrokerTransactionListener listener);

	/**
	 * Add listener for broker reference retrieval.
	 *
	 * @param listener
	 */
	public void addRetrieveReferenceListener(BrokerRetrieveReferenceListener listener);

	/**
	 * Remove reference retrieval listener.
	 *
	 * @param listener
	 */
	public void removeRetrieveReferenceListener(BrokerRetrieveReferenceListener listener);

	/**
	 * Adds the save listener.
	 *
	 * @param listener BrokerSaveListener
	 */
	public void addSaveListener(BrokerSaveListener listener);

	/**
	 * Removes the save listener.
	 *
	 * @param listener BrokerSaveListener
	 */
	public void removeSaveListener(BrokerSaveListener listener);

	/**
	 * Adds the query listener.
	 *
	 * @param listener BrokerQueryListener
	 */
	public void addQueryListener(BrokerQueryListener listener);

	/**
	 * Removes the query listener.
	 *
	 * @param listener BrokerQueryListener
	 */
	public void removeQueryListener(BrokerQueryListener listener);

	/**
	 * Adds the query iterator listener.
	 *
	 * @param listener BrokerQueryIteratorListener
	 */
	public void addQueryIteratorListener(BrokerQueryIteratorListener listener);

	/**
	 * Removes the query iterator listener.
	 *
	 * @param listener BrokerQueryIteratorListener
	 */
	public void removeQueryIteratorListener(BrokerQueryIteratorListener listener);


}
