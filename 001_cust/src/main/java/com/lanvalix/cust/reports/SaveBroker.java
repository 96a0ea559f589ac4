package com.lanvalix.cust.reports;

import com.lanvalix.cust.io.importer.BrokerSaveListener;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveBroker implements SaveAuditListener {
	protected X2Broker broker;
	protected List<BrokerSaveListener> saveListeners = new ArrayList<>();

	public SaveBroker(X2Broker broker) {
		if (broker == null) throw new NullPointerException();
		this.broker = broker;
	}

	/**
	 * Add a SaveAuditListener.
	 * 
	 * @param saveListener BrokerSaveListener
	 */
	@Override
	public void addSaveAuditListener(BrokerSaveListener saveListener) {
		saveListeners.add(saveListener);
	}

	/**
	 * Remove a SaveAuditListener.
	 * 
	 * @param saveListener BrokerSaveListener
	 */
	@Override
	public void removeSaveAuditListener(BrokerSaveListener saveListener) {
		saveListeners.remove(saveListener);
	}

	/**
	 * Delete the specified X2BaseBean.
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#deleteBean(X2BaseBean bean)} that adds the
	 * call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 * @return List
	 */
	public List deleteBean(X2BaseBean bean) {
		List list = broker.deleteBean(bean);

		for (BrokerSaveListener l : saveListeners) {
			l.deletedBean(bean);
		}

		return list;
	}

	/**
	 * Persists the bean changes (or not when a roll back happens).
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#saveBean(X2BaseBean bean)} that adds the
	 * call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 * @return List
	 */
	public List saveBean(X2BaseBean bean) {
		Map<String, Object> dirtyMembers = new HashMap(bean.getDirtyMembers());
		boolean wasNew = bean.isNew();
		List<ValidationError> errors = broker.saveBean(bean);

		for (BrokerSaveListener l : saveListeners) {
			l.savedBean(bean, null, errors, dirtyMembers, wasNew);
		}

		return errors;
	}

	/**
	 * Persists the bean changes (or not when a roll back happens) with the given
	 * com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary.
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#saveBean(X2BaseBean bean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary dictionary)}
	 * that adds the call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 * @param dictionary DataDictionary
	 * @return List
	 */
	public List saveBean(X2BaseBean bean, DataDictionary dictionary) {
		Map<String, Object> dirtyMembers = new HashMap(bean.getDirtyMembers());
		boolean wasNew = bean.isNew();
		List errors = broker.saveBean(bean, dictionary);

		for (BrokerSaveListener l : saveListeners) {
			l.savedBean(bean, dictionary, errors, dirtyMembers, wasNew);
		}

		return errors;
	}

	/**
	 * Persists the bean changes (or not when a roll back happens), forcing the save.
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#saveBeanForced(X2BaseBean bean)} that adds
	 * the call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 */
	public void saveBeanForced(X2BaseBean bean) {
		Map<String, Object> dirtyMembers = new HashMap(bean.getDirtyMembers());
		boolean wasNew = bean.isNew();
		broker.saveBeanForced(bean);

		for (BrokerSaveListener l : saveListeners) {
			l.savedBeanForced(bean, false, false, null, dirtyMembers, wasNew);
		}
	}

	/**
	 * Persists the bean changes (or not when a roll back happens) with the given Data Dictionary,
	 * forcing the save.
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#saveBeanForced(X2BaseBean bean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary dictionary)}
	 * that adds the call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 * @param dictionary DataDictionary
	 */
	public void saveBeanForced(X2BaseBean bean, DataDictionary dictionary) {
		Map<String, Object> dirtyMembers = new HashMap(bean.getDirtyMembers());
		boolean wasNew = bean.isNew();
		broker.saveBeanForced(bean, dictionary);

		for (BrokerSaveListener l : saveListeners) {
			l.savedBeanForced(bean, false, false, dictionary, dirtyMembers, wasNew);
		}
	}

	/**
	 * Persists the bean changes (or not when a roll back happens), forcing the save with the given
	 * bypassEvents and bypassLastModifiedTime flags.
	 * <p>
	 * This is a wrapper method for
	 * {@link com.lanvalix.fsc.core.k12.business.X2Broker#saveBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime)}
	 * that adds the call to all save listeners.
	 * 
	 * @param bean X2BaseBean
	 * @param bypassEvents boolean
	 * @param bypassLastModifiedTime boolean
	 */
	public void saveBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime) {
		Map<String, Object> dirtyMembers = new HashMap(bean.getDirtyMembers());
		boolean wasNew = bean.isNew();
		broker.saveBeanForced(bean, bypassEvents, bypassLastModifiedTime);

		for (BrokerSaveListener l : saveListeners) {
			l.savedBeanForced(bean, bypassEvents, bypassLastModifiedTime, null, dirtyMembers, wasNew);
		}
	}
}
