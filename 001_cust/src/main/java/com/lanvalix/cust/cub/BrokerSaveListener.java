package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.util.List;
import java.util.Map;

public interface BrokerSaveListener 
{

	/**
	 * Record execution of save bean by query.
	 *
	 * @param broker BrokerCub
	 * @param bean X2BaseBean
	 * @param dictionary DataDictionary
	 * @param saveTime long
	 * @param errors List
	 * @param duplicateKeyColumnNames Map
	 * @param success - If true, no exception occurred while saving bean.
	 */
	public void savedBean(BrokerCub broker,
						  X2BaseBean bean,
						  DataDictionary dictionary,
						  long saveTime,
						  List<ValidationError> errors,
						  java.util.Map<String, java.lang.Object> duplicateKeyColumnNames,
						  boolean success);

	/**
	 * Record execution of save bean force by query.
	 *
	 * @param broker BrokerCub
	 * @param bean X2BaseBean
	 * @param dictionary DataDictionary
	 * @param saveTime long
	 * @param isNew boolean
	 * @param setBeanStatus boolean
	 * @param updatedBeans Map
	 * @param not boolean
	 */
	public void savedBeanForced(BrokerCub broker,
								X2BaseBean bean,
								DataDictionary dictionary,
								long saveTime,
								boolean isNew,
								boolean setBeanStatus,
								java.util.Map<String, java.lang.Object> updatedBeans,
								boolean not);

	/**
	 * Record execution of delete by query.
	 *
	 * @param broker BrokerCub
	 * @param bean X2BaseBean
	 * @param deleteTime long
	 * @param errors List
	 */
	public void deletedBean(BrokerCub broker, X2BaseBean bean, long deleteTime, List<ValidationError> errors);


}
