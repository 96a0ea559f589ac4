package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.business.X2Broker;

public interface BrokerCub extends  X2Broker, BrokerCubListeners
{

	/**
	 * Get the parent broker that this Broker sub-classes.
	 *
	 * @return X2Broker parent broker
	 */
	public X2Broker getParentBroker();

}
