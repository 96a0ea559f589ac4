package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.business.X2BrokerListener;

public interface BrokerTransactionListener extends X2BrokerListener
{


	/**
	 * Trigger notification broker transaction start.
	 *
	 * @param broker Broker
	 * @param isReadOnly boolean
	 */
	public void handleTransactionStart(BrokerCub broker, boolean isReadOnly);


}
