package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

public interface BrokerRetrieveReferenceListener 
{

	/**
	 * Record retrieval of a reference.
	 *
	 * @param broker BrokerCub
	 * @param receiver X2BaseBean
	 * @param referenceName String
	 * @param time long
	 */
	public void retrievedReference(BrokerCub broker, X2BaseBean receiver, String referenceName, long time);

}
