/*
 * Bean manager built from a persistence key that keeps a reference to its
 * RowResult.IteratorBuilder and passes broker borrowing and returning straight to the base class.
 */
package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.beans.BeanManager;

import org.apache.ojb.broker.PersistenceBroker;

class RowResult$IteratorBuilder$1MyBeanManager extends BeanManager
{
	final RowResult.IteratorBuilder iteratorBuilder;
	
	protected RowResult$IteratorBuilder$1MyBeanManager(RowResult.IteratorBuilder builder,PersistenceKey persistenceKey)
	{
		super(persistenceKey);
		iteratorBuilder = builder;
	}

	/**
	 * Redeclaring these protected methods here lets other classes in this package call them on
	 * this manager.
	 */
	@Override
	protected PersistenceBroker borrowBroker()
	{
		return super.borrowBroker();
	}

	@Override
	protected void returnBroker(PersistenceBroker broker)
	{
		super.returnBroker(broker);
	}
}
