package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.business.X2Broker;

/**
 * Implemented by classes that hold an {@link X2Broker} instance.
 *
 */
public interface HasX2Broker {	
	/**
	 * Return the {@link X2Broker} instance.
	 * 
	 * @return the Broker.
	 */
	public X2Broker getBroker();	
}
