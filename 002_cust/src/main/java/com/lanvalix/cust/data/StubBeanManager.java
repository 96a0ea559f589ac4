/*
 * Builds in-memory X2BaseBean graphs from method-chain strings and assigns values at their leaf
 * fields. store fetches or creates one root bean per caller name. It then walks the chain's
 * getter-derived fields, creating intermediate beans where a reference is null. When a reference
 * can only be set through its Oid field, the intermediate bean is saved through the broker and
 * recorded so that close can delete it later.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.reflect.MethodChain;
import com.lanvalix.cust.reflect.MethodChainElement;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.BeanPathException;
import com.lanvalix.fsc.core.k12.business.X2Broker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("rawtypes")
@Deprecated
public class StubBeanManager implements AutoCloseable {
	/**
	 * Root beans keyed by the chain's caller name, so repeated store calls with the same caller
	 * reuse and extend one bean.
	 */
	protected Map<String,X2BaseBean> beans = new HashMap<>();
	protected X2Broker broker;
	/**
	 * Beans persisted only to satisfy foreign-key references; close deletes them and empties this
	 * collection.
	 */
	protected Collection<X2BaseBean> disposableBeans = new HashSet<>();;
	
	public StubBeanManager(X2Broker broker)
	{
		this.broker = broker;
	}
	/**
	 * The chain is realized against the root class first, because the walk throws
	 * IllegalStateException for any element without a resolved method.
	 */
	public synchronized Object store(Class rootClassType,String methodChainString,Object value) throws IllegalArgumentException, IllegalAccessException 
	{
		MethodChain methodChain = new MethodChain(methodChainString);
		methodChain.realize(rootClassType );
		return store(rootClassType,methodChain, value);
	}
	public synchronized Object store(Class rootClassType,MethodChain methodChain,Object value) throws IllegalArgumentException, IllegalAccessException 
	{
		X2BaseBean rootBean = getBean(methodChain.getCallerName(),rootClassType);
		X2BaseBean targetBean = rootBean;

		for(int na=0;na<methodChain.getElements().size();na++)
		{
			MethodChainElement element = (MethodChainElement) methodChain.getElements().get(na);
			if(element.getMethod()==null)
				throw new IllegalStateException("The call to \""+element+"\" in \""+methodChain+"\" has not been realized.");
			String getname = element.getMethod().getName();
			if(!getname.startsWith("get"))
				throw new IllegalStateException("The term \""+element+"\" couldn't be resolved to a java.lang.Field.");
			// Getter names become bean paths by dropping "get" and lowercasing the next letter, so
			// getSchoolName becomes schoolName.
			getname = getname.substring(3);
			getname = Character.toLowerCase(getname.charAt(0))+getname.substring(1);
			Object oldValue = targetBean.getFieldValueByBeanPath(getname);
			
			// On the last element the value is written and the previous field value returned;
			// every earlier element only descends to the next bean.
			if(na==methodChain.getElements().size()-1)
			{
				targetBean.setFieldValueByBeanPath(getname, value);
				return oldValue;
			}
			else
			{
				if(oldValue==null)
				{
					// A null reference is filled by following the current bean's table to the
					// related table, whose value type gives the class of the new intermediate
					// bean.
					BeanTablePath startTable = BeanTablePath.getTable(targetBean.getClass());
					if(startTable==null)
						throw new NullPointerException("No table found for "+targetBean.getClass().getName());
					BeanTablePath	table = startTable.getTable(getname);
					if(table==null)
						throw new NullPointerException("No table found from "+startTable.getDatabaseName()+" ("+startTable
								.getBeanType().getSimpleName()+") to \""+getname+"\"");
					Class beanClass = table.getValueType();
					X2BaseBean tempBean = X2BaseBean.newInstance(beanClass,getPersistenceKey());
					boolean setFKBy2ndElement = false;
					try {
						targetBean.setFieldValueByBeanPath(getname, tempBean);
					} catch (BeanPathException ex) {
						// If direct assignment is rejected, the new bean is force-saved, tracked
						// for deletion, and its oid written to the field named with an "Oid"
						// suffix.
						setFKBy2ndElement = true;
					}
					if(setFKBy2ndElement)
					{
						broker.saveBeanForced(tempBean);
						disposableBeans.add(tempBean);
						String referenceOid = tempBean.getOid();
						targetBean.setFieldValueByBeanPath(getname + "Oid", referenceOid);
					}
					
					targetBean = tempBean;
				}
				else
					targetBean = (X2BaseBean) oldValue;
			}
		}
		// Reached only when the chain has no elements.
		throw new IllegalStateException();
	}
	
	private BeanManager.PersistenceKey getPersistenceKey()
	{
		return broker.getPersistenceKey();
	}
	private X2BaseBean getBean(String callerName,Class beanClass)
	{
		X2BaseBean bean = beans.get(callerName);
		if(bean==null)
		{
			bean = X2BaseBean.newInstance(beanClass,getPersistenceKey());
			beans.put(callerName, bean);
		}
		return bean;
	}

	/**
	 * @return a copy of the beans
	 */
	public synchronized Map<String,X2BaseBean> getBeans() {
		return new HashMap<>(beans);
	}

	@Override
	protected void finalize() throws Throwable {
		// close clears disposableBeans, so running again here after an explicit close deletes
		// nothing twice.
		close(); //backup
		super.finalize();
	}
	@Override
	public synchronized void close() {//Deletes the beans that were saved to satisfy references
		for(X2BaseBean value : disposableBeans)
		{
			broker.deleteBean(value);
		}
		disposableBeans.clear();
	}
	
}
