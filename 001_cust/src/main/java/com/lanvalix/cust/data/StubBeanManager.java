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

/**
 * This class is a dummy bean manager so that a Student's fields can be
 * centrally defined.
 */
@Deprecated
public class StubBeanManager implements AutoCloseable
{
	/**
	 * Root beans keyed by the caller name of each chain.
	 */
	protected Map<String, X2BaseBean> beans = new HashMap();
	protected X2Broker broker;

	/**
	 * This is for keeping track of any stub beans that might have been created
	 * so that they can be removed during the call to close.
	 */
	protected Collection<X2BaseBean> disposableBeans = new HashSet();

	/**
	 * 
	 * @param broker
	 */
	public StubBeanManager(X2Broker broker)
	{
		this.broker = broker;
	}

	/**
	 * @param sourceType
	 * @param methodChainString
	 * @param value
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public synchronized Object store(Class sourceType, String methodChainString, Object value) throws IllegalArgumentException, IllegalAccessException
	{
		MethodChain methodChain = new MethodChain(methodChainString);
		// Resolves the chain against sourceType; the other overload rejects an unresolved element.
		methodChain.realize(sourceType);
		return store(sourceType, methodChain, value);
	}

	/**
	 * @param sourceType
	 * @param methodChain
	 * @param value
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public synchronized Object store(Class sourceType, MethodChain methodChain, Object value) throws IllegalArgumentException, IllegalAccessException
	{
		// After the first call for a caller name, the stored bean is reused whatever sourceType is
		// passed.
		X2BaseBean bean = getBean(methodChain.getCallerName(), sourceType);

		for (int index = 0; index < methodChain.getElements().size(); index++)
		{
			MethodChainElement element = methodChain.getElements().get(index);

			if (element.getMethod() == null)
			{
				throw new IllegalStateException("The call to \"" + element + "\" in \"" + methodChain + "\" has not been realized.");
			}

			String fieldName = element.getMethod().getName();
			// Getter names map to field names: "getPerson" becomes "person". Other prefixes such
			// as "is" are rejected.
			if (!fieldName.startsWith("get"))
			{
				throw new IllegalStateException("The term \"" + element + "\" couldn't be resolved to a java.lang.Field.");
			}
			fieldName = fieldName.substring(3);
			fieldName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);

			// Read before writing so the previous value can be returned.
			Object fieldValue = bean.getFieldValueByBeanPath(fieldName);

			/*
			 * If the current index is the last element in the chain, then store
			 * the value. The person is trying to set a new value for the field.
			 */
			if (index == methodChain.getElements().size() - 1)
			{
				bean.setFieldValueByBeanPath(fieldName, value);
				// Returns the replaced value of the last field; nothing is written for earlier
				// elements unless they were null.
				return fieldValue;
			}

			else
			{

				/*
				 * The value is null, so make a new one...
				 */
				if (fieldValue == null)
				{
					BeanTablePath btp = BeanTablePath.getTable(bean.getClass());
					if (btp == null)
					{
						throw new NullPointerException("No table found for " + bean.getClass().getName());
					}

					BeanTablePath derivedTable = btp.getTable(fieldName);
					if (derivedTable == null)
					{
						throw new NullPointerException("No table found from " + btp.getDatabaseName() + " (" + btp.getBeanType().getSimpleName() + ") to \""
								+ fieldName + "\"");
					}
					btp = derivedTable;

					Class fieldType = btp.getValueType();
					// A missing intermediate bean is created from the related table's type.
					X2BaseBean newBean = X2BaseBean.newInstance(fieldType, getPersistenceKey());

					try
					{
						bean.setFieldValueByBeanPath(fieldName, newBean);
					}
					catch (BeanPathException e)
					{
						// If the relation cannot be set directly, the new bean is saved and linked
						// by its oid field ("person" becomes "personOid"). Only saved beans are
						// recorded for deletion in close.
						broker.saveBeanForced(newBean);
						disposableBeans.add(newBean);
						String newBeanOid = newBean.getOid();
						bean.setFieldValueByBeanPath(fieldName + "Oid", newBeanOid);
					}
					bean = newBean;
				}
				/*
				 * The fieldValue isn't null, so just cast it to an X2BaseBean.
				 * There's no real way to tell if the field is an X2BaseBean
				 * without looking at the table, so just cast it.
				 * 
				 */
				else
				{
					// An intermediate value that is not a bean throws ClassCastException.
					bean = (X2BaseBean) fieldValue;
				}
			}
		}

		// Reached only for a chain with no elements.
		throw new IllegalStateException();
	}

	/**
	 * Returns the stored bean with the varName, creating one of the given type
	 * if none is stored yet.
	 * 
	 * @param varName
	 * @param beanType
	 * @return
	 */
	private X2BaseBean getBean(String varName, Class beanType)
	{
		X2BaseBean bean = beans.get(varName);
		if (bean == null)
		{
			// Root beans are created in memory only and never saved.
			bean = X2BaseBean.newInstance(beanType, getPersistenceKey());
			beans.put(varName, bean);
		}
		return bean;
	}

	/**
	 * @return
	 */
	private BeanManager.PersistenceKey getPersistenceKey()
	{
		return broker.getPersistenceKey();
	}

	/**
	 * Returns a copy of the internal map of beans.
	 * 
	 * @return
	 */
	public synchronized Map<String, X2BaseBean> getBeans()
	{
		// Only the map is copied; the beans themselves are shared.
		return new HashMap(beans);
	}

	/**
	 * Removes any remaining stub beans when this object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// Safe to run after an explicit close, because close empties the set.
		close();
		super.finalize();
	}

	/**
	 * Removes any X2BaseBeans that might have been created through the process
	 * of storing the new values away.
	 */
	@Override
	public synchronized void close()
	{
		for (X2BaseBean bean : disposableBeans)
		{
			// Deletion order follows the HashSet. If a delete throws, the set is not cleared and
			// the remaining beans stay saved.
			broker.deleteBean(bean);
		}
		disposableBeans.clear();
	}
}
