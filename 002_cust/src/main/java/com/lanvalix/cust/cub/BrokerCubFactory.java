/*
 * Wraps an X2Broker in a dynamic proxy that implements BrokerCub, so callers keep the broker's API
 * while registered listeners hear about saves, deletes, queries, iterators, reference loads and
 * transaction starts. BrokerCubFactory.convert builds a BrokerCubInvocationHandler around the
 * broker, creates the proxy, and then hands the proxy back to the handler, so every listener
 * callback receives the proxy. Each intercepted call is timed in milliseconds and run on the
 * broker; its result and elapsed time then go to a snapshot of the matching listener list.
 * Listener exceptions are logged and never reach the caller, and calls the handler does not
 * recognise go straight to the broker by reflection.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.QueryIterator;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.X2BrokerListener;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.ThreadUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * Holds a replaceable process-wide instance reached through get and set, plus the Method handles
 * used to recognise listener-registration calls on the proxy.
 */
public class BrokerCubFactory {
	/**
	 * Backs one proxy: it owns the wrapped broker, the listener lists for that proxy, and the lock
	 * that serialises its saves. Each listener list is guarded by synchronizing on the list
	 * itself. Readers take array snapshots, so callbacks run outside the lock and may add or
	 * remove listeners without disturbing the loop in progress.
	 */
	static class BrokerCubInvocationHandler implements InvocationHandler, BrokerCubListeners {
		/**
		 * Target of every forwarded and intercepted call; fixed at construction.
		 */
		protected X2Broker broker;
		/**
		 * The proxy built around this handler, passed as the first argument to every listener
		 * callback; null until setBrokerCub runs, which convert does before returning the proxy.
		 */
		protected BrokerCub brokerCub;
		protected List<BrokerTransactionListener> transactionListeners = new ArrayList<>();
		protected List<BrokerSaveListener> saveListeners = new ArrayList<>();
		protected List<BrokerRetrieveReferenceListener> retrieveRefListeners = new ArrayList<>();
		protected List<BrokerQueryListener> queryListeners = new ArrayList<>();
		protected List<BrokerQueryIteratorListener> queryIteratorListeners = new ArrayList<>();
		/**
		 * Reentrant, so a save listener that saves another bean through the same proxy on the same
		 * thread does not block itself; it also makes the listener callbacks for one save finish
		 * before another save on this proxy begins.
		 */
		protected ReentrantLock saveLock = new ReentrantLock();
		/**
		 * Name under which the relay below is registered with the broker; chosen by createKey so
		 * it does not overwrite a listener already registered there.
		 */
		protected String brokerListenerKey;
		/**
		 * Given this handler, so broker-side transaction events can reach the transaction
		 * listeners kept here.
		 */
		protected X2BrokerListener myX2BrokerListener = new BrokerTransactionEventRelay(this);

		public BrokerCubInvocationHandler(X2Broker broker) {
			this.broker = broker;
			// Registration happens once per handler, so each convert call adds one more listener
			// entry to the broker under a distinct key.
			brokerListenerKey = createKey(broker);
			broker.addBrokerListener(brokerListenerKey, myX2BrokerListener);
		}

		/**
		 * Builds eight-letter lowercase candidates from a Random seeded with zero, so the first
		 * candidate is the same on every call. If the broker already has a listener under that
		 * key, the loop draws the next candidate from the same sequence until one is free. With no
		 * other listeners on those keys, a second proxy over the same broker gets the second
		 * candidate, a third proxy the third, and so on.
		 */
		private String createKey(X2Broker x2Broker) {
			Random random = new Random(0L);
			String key;
			do {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					sb.append((char) ('a' + random.nextInt(26)));
				}
				key = sb.toString();
			} while (x2Broker.getBrokerListener(key) != null);
			return key;
		}

		/**
		 * Dispatches each proxy call. The method name and runtime argument types pick an
		 * instrumented wrapper, and the ten listener-registration methods are recognised by Method
		 * equality. Anything else is invoked reflectively on the broker. Void wrappers return
		 * void.class, which the proxy discards for void methods. A call whose arguments fail the
		 * instanceof checks, such as saveBean(null), skips the listeners and goes straight to the
		 * broker.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			ThreadUtils.checkInterrupt();
			// Reflection passes null for a no-argument call; an empty array lets matches and the
			// length checks treat every call alike.
			if (args == null) {
				args = new Object[0];
			}
			// Returns the wrapped broker itself, not the proxy, so calls made on the result are
			// not reported to any listener.
			if (matches(method, "getParentBroker", args) && (args.length == 0)) {
				return broker;
			}
			if (matches(method, "deleteBean", args) && (args.length == 1) && X2BaseBean.class.isInstance(args[0])) {
				return deleteBean((X2BaseBean) args[0]);
			}
			if (matches(method, "saveBean", args) && (args.length == 1) && X2BaseBean.class.isInstance(args[0])) {
				return saveBean((X2BaseBean) args[0]);
			}
			if (matches(method, "saveBean", args) && (args.length == 2) && X2BaseBean.class.isInstance(args[0])
					&& DataDictionary.class.isInstance(args[1])) {
				return saveBean((X2BaseBean) args[0], (DataDictionary) args[1]);
			}
			if (matches(method, "saveBeanForced", args) && (args.length == 1) && X2BaseBean.class.isInstance(args[0])) {
				saveBeanForced((X2BaseBean) args[0]);
				return void.class;
			}
			if (matches(method, "saveBeanForced", args) && (args.length == 2) && X2BaseBean.class.isInstance(args[0])
					&& DataDictionary.class.isInstance(args[1])) {
				saveBeanForced((X2BaseBean) args[0], (DataDictionary) args[1]);
				return void.class;
			}
			// The three-argument forced save unboxes its two flags; reflection supplies them as
			// Boolean because the parameters are primitive.
			if (matches(method, "saveBeanForced", args) && (args.length == 3) && X2BaseBean.class.isInstance(args[0])
					&& Boolean.class.isInstance(args[1]) && Boolean.class.isInstance(args[2])) {
				saveBeanForced((X2BaseBean) args[0], ((Boolean) args[1]).booleanValue(),
						((Boolean) args[2]).booleanValue());
				return void.class;
			}
			// Iterator calls may return a wrapper that reports iteration statistics when it
			// closes; see getIteratorByQuery.
			if (matches(method, "getIteratorByQuery", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getIteratorByQuery((Query) args[0]);
			}
			if (matches(method, "getReportQueryIteratorByQuery", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getReportQueryIteratorByQuery((Query) args[0]);
			}
			if (matches(method, "deleteByQuery", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return deleteByQuery((Query) args[0]);
			}
			if (matches(method, "executeInsertQuery", args) && (args.length == 1)
					&& (args[0] instanceof InsertQuery)) {
				return executeInsertQuery((InsertQuery) args[0]);
			}
			if (matches(method, "executeUpdateQuery", args) && (args.length == 1)
					&& (args[0] instanceof UpdateQuery)) {
				return executeUpdateQuery((UpdateQuery) args[0]);
			}
			if (matches(method, "getBeanByQuery", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getBeanByQuery((Query) args[0]);
			}
			if (matches(method, "getCollectionByQuery", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getCollectionByQuery((Query) args[0]);
			}
			if (matches(method, "getCount", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getCount((Query) args[0]);
			}
			// Two overloads share this name and length three; the single-column form is tried
			// first and needs a String and a Number, so an array-based call falls through to the
			// next check.
			if (matches(method, "getGroupedCollectionByQuery", args) && (args.length == 3)
					&& (args[0] instanceof Query) && (args[1] instanceof String) && (args[2] instanceof Number)) {
				return getGroupedCollectionByQuery((Query) args[0], (String) args[1], ((Number) args[2]).intValue());
			}
			// The column-array form accepts either an int[] or a Number[] for the map sizes; a
			// Number[] is converted element by element, e.g. {Integer 10, Long 5} becomes {10, 5}.
			if (matches(method, "getGroupedCollectionByQuery", args) && (args.length == 3)
					&& (args[0] instanceof Query) && (args[1] instanceof String[]) && (args[2] instanceof Number[] || args[2] instanceof int[])) {
				int[] intArray = args[2] instanceof int[] ? (int[]) args[2] : convertToIntArray((Number[]) args[2]);
				return getGroupedCollectionByQuery((Query) args[0], (String[]) args[1], intArray);
			}
			if (matches(method, "getGroupedColumnCollectionByQuery", args) && (args.length == 2)
					&& (args[0] instanceof ReportQueryByCriteria) && (args[1] instanceof Number)) {
				return getGroupedColumnCollectionByQuery((ReportQueryByCriteria) args[0],
						((Number) args[1]).intValue());
			}
			if (matches(method, "getMapByQuery", args) && (args.length == 3) && (args[0] instanceof Query)
					&& (args[1] instanceof String) && (args[2] instanceof Number)) {
				return getMapByQuery((Query) args[0], (String) args[1], ((Number) args[2]).intValue());
			}
			if (matches(method, "getNestedMapByQuery", args) && (args.length == 5) && (args[0] instanceof Query)
					&& (args[1] instanceof String) && (args[2] instanceof String) && (args[3] instanceof Number)
					&& (args[4] instanceof Number)) {
				return getNestedMapByQuery((Query) args[0], (String) args[1], (String) args[2],
						((Number) args[3]).intValue(), ((Number) args[4]).intValue());
			}
			if (matches(method, "getNestedMapByQuery", args) && (args.length == 3) && (args[0] instanceof Query)
					&& (args[1] instanceof String[]) && (args[2] instanceof Number[])) {
				// The sizes arrive as a Number[] and are narrowed to ints before delegating.
				int[] intArray = convertToIntArray((Number[]) args[2]);
				return getNestedMapByQuery((Query) args[0], (String[]) args[1], intArray);
			}
			if (matches(method, "getSelectSql", args) && (args.length == 1) && (args[0] instanceof Query)) {
				return getSelectSql((Query) args[0]);
			}
			if (matches(method, "getSubQueryCollectionByQuery", args) && (args.length == 1)
					&& (args[0] instanceof SubQuery)) {
				return getSubQueryCollectionByQuery((SubQuery) args[0]);
			}
			if (matches(method, "getSubQueryValueByQuery", args) && (args.length == 1) && (args[0] instanceof SubQuery)) {
				return getSubQueryValueByQuery((SubQuery) args[0]);
			}
			if (matches(method, "getBeanByOid", args) && (args.length == 2) && (args[0] instanceof Class)
					&& (args[1] instanceof String)) {
				return getBeanByOid((Class) args[0], (String) args[1]);
			}
			if (matches(method, "retrieveReference", args) && (args.length == 2) && (args[0] instanceof X2BaseBean)
					&& (args[1] instanceof String)) {
				retrieveReference((X2BaseBean) args[0], (String) args[1]);
				return void.class;
			}
			// Has no parameters, so a matching name and an empty argument list are enough.
			if (matches(method, "beginTransaction", args)) {
				beginTransaction();
				return void.class;
			}
			// Listener registration is matched by comparing the Method object with handles looked
			// up on BrokerCub at class load, not by name; the casts rely on the proxy passing
			// arguments of the declared types.
			if (method_addSaveListener.equals(method)) {
				addSaveListener((BrokerSaveListener) args[0]);
				return void.class;
			}
			if (method_removeSaveListener.equals(method)) {
				removeSaveListener((BrokerSaveListener) args[0]);
				return void.class;
			}
			if (method_addRetrieveReferenceListener.equals(method)) {
				addRetrieveReferenceListener((BrokerRetrieveReferenceListener) args[0]);
				return void.class;
			}
			if (method_removeRetrieveReferenceListener.equals(method)) {
				removeRetrieveReferenceListener((BrokerRetrieveReferenceListener) args[0]);
				return void.class;
			}
			if (method_addQueryListener.equals(method)) {
				addQueryListener((BrokerQueryListener) args[0]);
				return void.class;
			}
			if (method_removeQueryListener.equals(method)) {
				removeQueryListener((BrokerQueryListener) args[0]);
				return void.class;
			}
			if (method_addQueryIteratorListener.equals(method)) {
				addQueryIteratorListener((BrokerQueryIteratorListener) args[0]);
				return void.class;
			}
			if (method_removeQueryIteratorListener.equals(method)) {
				removeQueryIteratorListener((BrokerQueryIteratorListener) args[0]);
				return void.class;
			}
			if (method_addTransactionListener.equals(method)) {
				addTransactionListener((BrokerTransactionListener) args[0]);
				return void.class;
			}
			if (method_removeTransactionListener.equals(method)) {
				removeTransactionListener((BrokerTransactionListener) args[0]);
				return void.class;
			}
			// Every call not intercepted above runs on the broker unchanged, including toString,
			// hashCode and equals, which the proxy also routes through invoke.
			try {
				return method.invoke(broker, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so a broker exception surfaces with its own type,
				// as it would on a direct call.
				throw e.getCause();
			}
		}

		/**
		 * Reads the transaction state before beginning, so each listener learns whether this begin
		 * was nested inside an open transaction. Listeners run only after the broker has started
		 * the transaction, and a listener failure is only logged.
		 */
		protected void beginTransaction() {
			boolean wasInTransaction = broker.isInTransaction();
			broker.beginTransaction();
			for (BrokerTransactionListener l : getTransactionListeners()) {
				try {
					l.handleTransactionStart(brokerCub, wasInTransaction);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
		}

		/**
		 * Times the lookup with wall-clock milliseconds around the broker call alone, so listener
		 * work is not counted; every query wrapper below uses the same pattern. If the broker
		 * throws, no listener is notified.
		 */
		protected X2BaseBean getBeanByOid(Class beanType, String beanOid) {
			long time = System.currentTimeMillis();
			X2BaseBean returnValue = broker.getBeanByOid(beanType, beanOid);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getBeanByOid(brokerCub, beanType, beanOid, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		/**
		 * Passes the single value, possibly null, to listeners exactly as the broker returned it.
		 */
		protected Object getSubQueryValueByQuery(SubQuery subQuery) {
			long time = System.currentTimeMillis();
			Object returnValue = broker.getSubQueryValueByQuery(subQuery);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getSubQueryValueByQuery(brokerCub, subQuery, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		/**
		 * Treats SQL generation as a query event, passing the generated text to listeners.
		 */
		protected String getSelectSql(Query query) {
			long time = System.currentTimeMillis();
			String sql = broker.getSelectSql(query);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getSelectSql(brokerCub, query, sql, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return sql;
		}

		/**
		 * Listeners get a read-only view of the outer map while the caller receives the broker's
		 * map itself. The view is shallow, so inner maps stay modifiable through it.
		 */
		protected Map getNestedMapByQuery(Query query, String outerKeyColumn, String innerKeyColumn,
				int initialOuterMapSize, int initialInnerMapSize) {
			long time = System.currentTimeMillis();
			Map map = broker.getNestedMapByQuery(query, outerKeyColumn, innerKeyColumn, initialOuterMapSize,
					initialInnerMapSize);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getNestedMapByQuery(brokerCub, query, outerKeyColumn, innerKeyColumn, initialOuterMapSize,
							initialInnerMapSize, listenerMap, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		protected Map getNestedMapByQuery(Query query, String[] columns, int[] initialMapSizes) {
			long time = System.currentTimeMillis();
			Map map = broker.getNestedMapByQuery(query, columns, initialMapSizes);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getNestedMapByQuery(brokerCub, query, columns, initialMapSizes, listenerMap, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		/**
		 * Keyed by the named column, with the same read-only view rule. A null map from the broker
		 * would make unmodifiableMap throw before any listener runs.
		 */
		protected Map getMapByQuery(Query query, String keyColumn, int initialMapSize) {
			long time = System.currentTimeMillis();
			Map map = broker.getMapByQuery(query, keyColumn, initialMapSize);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getMapByQuery(brokerCub, query, keyColumn, initialMapSize, listenerMap, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		/**
		 * Takes a ReportQueryByCriteria; invoke routes other query types straight to the broker.
		 */
		protected Map getGroupedColumnCollectionByQuery(ReportQueryByCriteria reportQueryByCriteria,
				int initialMapSize) {
			long time = System.currentTimeMillis();
			Map map = broker.getGroupedColumnCollectionByQuery(reportQueryByCriteria, initialMapSize);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getGroupedColumnCollectionByQuery(brokerCub, reportQueryByCriteria, initialMapSize, listenerMap,
							time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		/**
		 * Each listener receives its own clones of the column and size arrays, so one listener
		 * altering them cannot change what the next listener or the caller sees.
		 */
		protected Map getGroupedCollectionByQuery(Query query, String[] columnKeys, int[] mapSizes) {
			long time = System.currentTimeMillis();
			Map map = broker.getGroupedCollectionByQuery(query, columnKeys, mapSizes);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getGroupedCollectionByQuery(brokerCub, query, columnKeys.clone(),
							mapSizes.clone(), listenerMap, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		/**
		 * Narrows each boxed number with intValue, so a Double 2.9 becomes 2 and a Long above
		 * Integer.MAX_VALUE wraps; a null element throws NullPointerException.
		 */
		private static int[] convertToIntArray(Number[] numbers) {
			int[] returnValue = new int[numbers.length];
			for (int i = 0; i < numbers.length; i++) {
				returnValue[i] = numbers[i].intValue();
			}
			return returnValue;
		}

		/**
		 * Declared to return Object, but the value is the broker's map unchanged.
		 */
		protected Object getGroupedCollectionByQuery(Query query, String groupColumn, int initialMapSize) {
			long time = System.currentTimeMillis();
			Map map = broker.getGroupedCollectionByQuery(query, groupColumn, initialMapSize);
			time = System.currentTimeMillis() - time;
			Map listenerMap = Collections.unmodifiableMap(map);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getGroupedCollectionByQuery(brokerCub, query, groupColumn, initialMapSize, listenerMap, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return map;
		}

		/**
		 * The count is a primitive, so listeners see it as returned with no defensive copy needed.
		 */
		protected int getCount(Query query) {
			long time = System.currentTimeMillis();
			int returnValue = broker.getCount(query);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getCount(brokerCub, query, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		/**
		 * Listeners see an unmodifiable view backed by the caller's collection rather than a copy.
		 */
		protected Collection getCollectionByQuery(Query query) {
			long time = System.currentTimeMillis();
			Collection collection = broker.getCollectionByQuery(query);
			time = System.currentTimeMillis() - time;
			Collection listenerCollection = Collections.unmodifiableCollection(collection);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getCollectionByQuery(brokerCub, query, listenerCollection, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return collection;
		}

		protected X2BaseBean getBeanByQuery(Query query) {
			long time = System.currentTimeMillis();
			X2BaseBean bean = broker.getBeanByQuery(query);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getBeanByQuery(brokerCub, query, bean, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return bean;
		}

		protected Collection getSubQueryCollectionByQuery(SubQuery subQuery) {
			long time = System.currentTimeMillis();
			Collection collection = broker.getSubQueryCollectionByQuery(subQuery);
			time = System.currentTimeMillis() - time;
			Collection listenerCollection = Collections.unmodifiableCollection(collection);
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.getSubQueryCollectionByQuery(brokerCub, subQuery, listenerCollection, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return collection;
		}

		/**
		 * The update, insert and delete wrappers run the statement first, then pass the
		 * affected-row count to listeners through the executed and deleted callbacks.
		 */
		protected int executeUpdateQuery(UpdateQuery updateQuery) {
			long time = System.currentTimeMillis();
			int returnValue = broker.executeUpdateQuery(updateQuery);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.executedUpdateQuery(brokerCub, updateQuery, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		protected int executeInsertQuery(InsertQuery insertQuery) {
			long time = System.currentTimeMillis();
			int returnValue = broker.executeInsertQuery(insertQuery);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.executedInsertQuery(brokerCub, insertQuery, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		/**
		 * Deletes by query are reported to query listeners; only deleteBean reaches save
		 * listeners.
		 */
		protected int deleteByQuery(Query query) {
			long time = System.currentTimeMillis();
			int returnValue = broker.deleteByQuery(query);
			time = System.currentTimeMillis() - time;
			for (BrokerQueryListener l : getQueryListeners()) {
				try {
					l.deletedByQuery(brokerCub, query, returnValue, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return returnValue;
		}

		/**
		 * Wraps the broker's iterator so iterator listeners learn when iteration ends, how many
		 * rows were read and removed, and whether the rows were used up. It closes itself when
		 * hasNext first reports no more rows, on an explicit close, or at finalization, and
		 * notifies listeners once. Every override except the constructor is synchronized on the
		 * wrapper, so the counters and the closed flag stay consistent across threads.
		 */
		class ClosingQueryIterator extends QueryIterator {

			QueryIterator delegate;
			/**
			 * Snapshot taken when the iterator was opened, so listeners added later are not told
			 * about this iterator's close.
			 */
			BrokerQueryIteratorListener[] listeners;
			Query query;
			/**
			 * Start of the wrapper's lifetime; close measures elapsed time from here, so it covers
			 * the iteration rather than the open time already reported at start.
			 */
			long time = System.currentTimeMillis();
			boolean closed = false;
			/**
			 * Counts only next calls made while a row was available.
			 */
			long nextCtr = 0L;
			long removeCtr = 0L;

			ClosingQueryIterator(Query query, QueryIterator delegate,
					BrokerQueryIteratorListener[] listeners) {
				// The superclass is constructed from a BeanManager and the query; an empty
				// anonymous BeanManager subclass built on the broker's persistence key meets that
				// requirement.
				super(new BeanManager(BrokerCubInvocationHandler.this.broker.getPersistenceKey()) {
				}, query);
				this.delegate = delegate;
				this.query = query;
				this.listeners = listeners;
				// the inherited iterator is never used; all calls go to the delegate
				super.close();
			}

			/**
			 * Idempotent through the closed flag, so the auto-close in hasNext, an explicit close
			 * and finalize together notify listeners once. It asks the delegate for more rows
			 * before closing it, and the last listener argument is true when nothing was left. A
			 * loop that read all 20 rows gives nextCtr 20 and true; one that stopped after 5 of 20
			 * gives 5 and false.
			 */
			@Override
			public synchronized void close() {
				if (closed) {
					return;
				}
				closed = true;
				boolean hasNext = delegate.hasNext();
				delegate.close();
				long elapsed = System.currentTimeMillis() - time;
				for (BrokerQueryIteratorListener l : listeners) {
					try {
						l.getIteratorByQueryClosed(brokerCub, query, nextCtr, removeCtr, elapsed, !hasNext);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
			}

			/**
			 * Lets listeners still hear about iterators that callers drop without closing, though
			 * only when the garbage collector finalizes the wrapper.
			 */
			@Override
			protected void finalize() {
				close();
			}

			/**
			 * Reports the delegate's key rather than that of the BeanManager handed to the
			 * superclass.
			 */
			@Override
			public synchronized BeanManager.PersistenceKey getPersistenceKey() {
				return delegate.getPersistenceKey();
			}

			/**
			 * Closes on the first false, so a plain while-hasNext loop fires the close callback
			 * without an explicit close.
			 */
			@Override
			public synchronized boolean hasNext() {
				ThreadUtils.checkInterrupt();
				boolean returnValue = delegate.hasNext();
				if (!returnValue) {
					close();
				}
				return returnValue;
			}

			/**
			 * Calls hasNext first so the counter rises only for an available row; on an exhausted
			 * iterator that check closes the wrapper before the delegate's next is called.
			 */
			@Override
			public synchronized Object next() {
				if (hasNext()) {
					nextCtr++;
				}
				return delegate.next();
			}

			/**
			 * The count rises before the delegate is asked, so a remove the delegate rejects with
			 * an exception is still counted.
			 */
			@Override
			public synchronized void remove() {
				removeCtr++;
				delegate.remove();
			}
		}

		/**
		 * Wraps the iterator only when iterator listeners exist; with none, the caller gets the
		 * broker's own iterator. The started callback receives only the time taken to open the
		 * iterator, and the wrapper times the iteration itself separately.
		 */
		protected QueryIterator getIteratorByQuery(Query query) {
			long time = System.currentTimeMillis();
			QueryIterator iter = broker.getIteratorByQuery(query);
			time = System.currentTimeMillis() - time;
			BrokerQueryIteratorListener[] listeners = getQueryIteratorListeners();
			if (listeners.length > 0) {
				for (BrokerQueryIteratorListener l : listeners) {
					try {
						l.getIteratorByQueryStarted(brokerCub, query, time);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
				iter = new ClosingQueryIterator(query, iter, listeners);
				return iter;
			}
			return iter;
		}

		/**
		 * The same close-tracking wrapper for report query iterators, reporting through the
		 * report-specific started and closed callbacks. It also counts rows read through the
		 * bean-building next(Class, String[]).
		 */
		class ClosingQueryReportIterator extends ReportQueryIterator {

			ReportQueryIterator delegate;
			BrokerQueryIteratorListener[] listeners;
			Query query;
			long time = System.currentTimeMillis();
			boolean closed = false;
			long nextCtr = 0L;
			long removeCtr = 0L;

			ClosingQueryReportIterator(Query query,
					ReportQueryIterator iter, BrokerQueryIteratorListener[] listeners) {
				super(new BeanManager(BrokerCubInvocationHandler.this.broker.getPersistenceKey()) {
				}, query);
				this.delegate = iter;
				this.query = query;
				this.listeners = listeners;
				// the inherited iterator is never used; all calls go to the delegate
				super.close();
			}

			@Override
			protected void finalize() {
				close();
			}

			protected Iterator getIterator(PersistenceBroker persistenceBroker,
					Query query) {
				return null;
			}

			/**
			 * Counted the same way as the plain next: the hasNext check runs first and may close
			 * the wrapper.
			 */
			@Override
			public synchronized X2BaseBean next(Class beanClass, String[] columns) {
				if (hasNext()) {
					nextCtr++;
				}
				return (X2BaseBean) delegate.next(beanClass, columns);
			}

			/**
			 * Same once-only close as the bean iterator, but listeners get the report-query closed
			 * callback.
			 */
			@Override
			public synchronized void close() {
				if (closed) {
					return;
				}
				closed = true;
				boolean hasNext = delegate.hasNext();
				delegate.close();
				long elapsed = System.currentTimeMillis() - time;
				for (BrokerQueryIteratorListener l : listeners) {
					try {
						l.getReportQueryIteratorByQueryClosed(brokerCub, query, nextCtr, removeCtr, elapsed,
								!hasNext);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
			}

			@Override
			public BeanManager.PersistenceKey getPersistenceKey() {
				return delegate.getPersistenceKey();
			}

			@Override
			public synchronized boolean hasNext() {
				ThreadUtils.checkInterrupt();
				boolean returnValue = delegate.hasNext();
				if (!returnValue) {
					close();
				}
				return returnValue;
			}

			@Override
			public synchronized Object next() {
				if (hasNext()) {
					nextCtr++;
				}
				return delegate.next();
			}

			@Override
			public synchronized void remove() {
				removeCtr++;
				delegate.remove();
			}
		}

		/**
		 * Mirrors getIteratorByQuery for report queries; with no iterator listeners, the broker's
		 * iterator is returned untouched.
		 */
		protected ReportQueryIterator getReportQueryIteratorByQuery(Query query) {
			long time = System.currentTimeMillis();
			ReportQueryIterator iter = broker.getReportQueryIteratorByQuery(query);
			time = System.currentTimeMillis() - time;
			BrokerQueryIteratorListener[] listeners = getQueryIteratorListeners();
			if (listeners.length > 0) {
				for (BrokerQueryIteratorListener l : listeners) {
					try {
						l.getReportQueryIteratorByQueryStarted(brokerCub, query, time);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
				iter = new ClosingQueryReportIterator(query, iter, listeners);
				return iter;
			}
			return iter;
		}

		/**
		 * Checks a reflected method against a name and the runtime arguments. The name and
		 * parameter count must agree, a primitive parameter needs its exact wrapper type, and a
		 * reference parameter accepts null or any instance. A Query parameter passed null
		 * therefore matches, so invoke's own instanceof checks are what route such a call past the
		 * listeners.
		 */
		private boolean matches(Method method, String methodName, Object[] args) {
			if (!methodName.equals(method.getName())) {
				return false;
			}
			Class[] paramTypes = method.getParameterTypes();
			if (paramTypes.length != args.length) {
				return false;
			}
			for (int i = 0; i < paramTypes.length; i++) {
				if (paramTypes[i].isPrimitive()) {
					if (paramTypes[i] == int.class) {
						if (!(args[i] instanceof Integer)) {
							return false;
						}
					} else if (paramTypes[i] == byte.class) {
						if (!(args[i] instanceof Byte)) {
							return false;
						}
					} else if (paramTypes[i] == short.class) {
						if (!(args[i] instanceof Short)) {
							return false;
						}
					} else if (paramTypes[i] == long.class) {
						if (!(args[i] instanceof Long)) {
							return false;
						}
					} else if (paramTypes[i] == float.class) {
						if (!(args[i] instanceof Float)) {
							return false;
						}
					} else if (paramTypes[i] == double.class) {
						if (!(args[i] instanceof Double)) {
							return false;
						}
					} else if (paramTypes[i] == boolean.class) {
						if (!(args[i] instanceof Boolean)) {
							return false;
						}
					} else if (paramTypes[i] == char.class) {
						if (!(args[i] instanceof Character)) {
							return false;
						}
					} else {
						// The eight primitive types are handled above; void is the only other
						// primitive class, and it cannot be a parameter type.
						return false;
					}
				} else {
					if ((args[i] != null) && !paramTypes[i].isInstance(args[i])) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Duplicates are allowed: adding the same listener twice makes it receive each event
		 * twice, and remove drops one occurrence.
		 */
		@Override
		public void addSaveListener(BrokerSaveListener saveListener) {
			synchronized (saveListeners) {
				saveListeners.add(saveListener);
			}
		}

		@Override
		public void removeSaveListener(BrokerSaveListener saveListener) {
			synchronized (saveListeners) {
				saveListeners.remove(saveListener);
			}
		}

		@Override
		public void addRetrieveReferenceListener(BrokerRetrieveReferenceListener retrieveRefListener) {
			synchronized (retrieveRefListeners) {
				retrieveRefListeners.add(retrieveRefListener);
			}
		}

		@Override
		public void removeRetrieveReferenceListener(BrokerRetrieveReferenceListener retrieveRefListener) {
			synchronized (retrieveRefListeners) {
				retrieveRefListeners.remove(retrieveRefListener);
			}
		}

		@Override
		public void addQueryListener(BrokerQueryListener queryListener) {
			synchronized (queryListeners) {
				queryListeners.add(queryListener);
			}
		}

		@Override
		public void removeQueryListener(BrokerQueryListener queryListener) {
			synchronized (queryListeners) {
				queryListeners.remove(queryListener);
			}
		}

		@Override
		public void addQueryIteratorListener(BrokerQueryIteratorListener queryIteratorListener) {
			synchronized (queryIteratorListeners) {
				queryIteratorListeners.add(queryIteratorListener);
			}
		}

		@Override
		public void removeQueryIteratorListener(BrokerQueryIteratorListener queryIteratorListener) {
			synchronized (queryIteratorListeners) {
				queryIteratorListeners.remove(queryIteratorListener);
			}
		}

		/**
		 * Copies the list under its lock so dispatch loops iterate a stable array; a listener that
		 * registers or removes listeners during a callback affects only later events.
		 */
		protected BrokerSaveListener[] getSaveListeners() {
			BrokerSaveListener[] listeners;
			synchronized (saveListeners) {
				listeners = saveListeners.toArray(new BrokerSaveListener[saveListeners.size()]);
			}
			return listeners;
		}

		protected BrokerRetrieveReferenceListener[] getRetrieveReferenceListeners() {
			BrokerRetrieveReferenceListener[] listeners;
			synchronized (retrieveRefListeners) {
				listeners = retrieveRefListeners
						.toArray(new BrokerRetrieveReferenceListener[retrieveRefListeners.size()]);
			}
			return listeners;
		}

		protected BrokerQueryListener[] getQueryListeners() {
			BrokerQueryListener[] listeners;
			synchronized (queryListeners) {
				listeners = queryListeners
						.toArray(new BrokerQueryListener[queryListeners.size()]);
			}
			return listeners;
		}

		protected BrokerTransactionListener[] getTransactionListeners() {
			BrokerTransactionListener[] listeners;
			synchronized (transactionListeners) {
				listeners = transactionListeners
						.toArray(new BrokerTransactionListener[transactionListeners.size()]);
			}
			return listeners;
		}

		protected BrokerQueryIteratorListener[] getQueryIteratorListeners() {
			BrokerQueryIteratorListener[] listeners;
			synchronized (queryIteratorListeners) {
				listeners = queryIteratorListeners
						.toArray(new BrokerQueryIteratorListener[queryIteratorListeners.size()]);
			}
			return listeners;
		}

		/**
		 * Runs without saveLock, unlike the saves; save listeners receive the broker's error list
		 * as returned.
		 */
		protected List deleteBean(X2BaseBean bean) {
			long time = System.currentTimeMillis();
			List errors = broker.deleteBean(bean);
			time = System.currentTimeMillis() - time;
			for (BrokerSaveListener l : getSaveListeners()) {
				try {
					l.deletedBean(brokerCub, bean, time, errors);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
			return errors;
		}

		/**
		 * Snapshots the dirty members and the new flag before the broker call, so listeners see
		 * the changed members and new-ness as they stood before the save, whatever the save does
		 * to the bean. The snapshot is an unmodifiable copy shared by all listeners. Listeners are
		 * called even when errors come back, and they run while saveLock is still held.
		 */
		protected List saveBean(X2BaseBean bean) {
			saveLock.lock();
			try {
				Map<String, Object> dirtyMembers = Collections
						.unmodifiableMap(new HashMap<String, Object>(bean.getDirtyMembers()));
				boolean wasNew = bean.isNew();
				long time = System.currentTimeMillis();
				List<ValidationError> errors = broker.saveBean(bean);
				time = System.currentTimeMillis() - time;
				for (BrokerSaveListener l : getSaveListeners()) {
					try {
						// Null stands for "no data dictionary" in this overload.
						l.savedBean(brokerCub, bean, null, time, errors, dirtyMembers, wasNew);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
				return errors;
			} finally {
				saveLock.unlock();
			}
		}

		/**
		 * Logs a failing listener at SEVERE, with a fallback message when the exception has none,
		 * so one listener's failure neither stops the others nor reaches the caller.
		 */
		protected void handleUncaughtException(Exception e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "An unknown error occurred.";
			}
			AppGlobals.getLog().log(Level.SEVERE, msg, e);
		}

		/**
		 * Same as the one-argument save, but the dictionary goes both to the broker and to the
		 * listeners.
		 */
		protected List saveBean(X2BaseBean bean, DataDictionary dictionary) {
			saveLock.lock();
			try {
				Map<String, Object> dirtyMembers = Collections
						.unmodifiableMap(new HashMap<String, Object>(bean.getDirtyMembers()));
				boolean wasNew = bean.isNew();
				long time = System.currentTimeMillis();
				List<ValidationError> errors = broker.saveBean(bean, dictionary);
				time = System.currentTimeMillis() - time;
				for (BrokerSaveListener l : getSaveListeners()) {
					try {
						l.savedBean(brokerCub, bean, dictionary, time, errors, dirtyMembers, wasNew);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
				return errors;
			} finally {
				saveLock.unlock();
			}
		}

		/**
		 * Forced saves return no errors, so listeners get no error list; this overload reports
		 * both bypass flags as false.
		 */
		protected void saveBeanForced(X2BaseBean bean) {
			saveLock.lock();
			try {
				Map<String, Object> dirtyMembers = Collections
						.unmodifiableMap(new HashMap<String, Object>(bean.getDirtyMembers()));
				boolean wasNew = bean.isNew();
				long time = System.currentTimeMillis();
				broker.saveBeanForced(bean);
				time = System.currentTimeMillis() - time;
				for (BrokerSaveListener l : getSaveListeners()) {
					try {
						l.savedBeanForced(brokerCub, bean, null,
								time, false, false, dirtyMembers, wasNew);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
			} finally {
				saveLock.unlock();
			}
		}

		protected void saveBeanForced(X2BaseBean bean, DataDictionary dictionary) {
			saveLock.lock();
			try {
				Map<String, Object> dirtyMembers = Collections
						.unmodifiableMap(new HashMap<String, Object>(bean.getDirtyMembers()));
				boolean wasNew = bean.isNew();
				long time = System.currentTimeMillis();
				broker.saveBeanForced(bean, dictionary);
				time = System.currentTimeMillis() - time;
				for (BrokerSaveListener l : getSaveListeners()) {
					try {
						l.savedBeanForced(brokerCub, bean, dictionary,
								time, false, false, dirtyMembers, wasNew);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
			} finally {
				saveLock.unlock();
			}
		}

		/**
		 * Passes the caller's two flags through to the broker and reports them unchanged to
		 * listeners.
		 */
		protected void saveBeanForced(X2BaseBean bean, boolean bypassEvents, boolean bypassLastModifiedTime) {
			saveLock.lock();
			try {
				Map<String, Object> dirtyMembers = Collections
						.unmodifiableMap(new HashMap<String, Object>(bean.getDirtyMembers()));
				boolean wasNew = bean.isNew();
				long time = System.currentTimeMillis();
				broker.saveBeanForced(bean, bypassEvents, bypassLastModifiedTime);
				time = System.currentTimeMillis() - time;
				for (BrokerSaveListener l : getSaveListeners()) {
					try {
						l.savedBeanForced(brokerCub, bean, null,
								time, bypassEvents, bypassLastModifiedTime, dirtyMembers, wasNew);
					} catch (Exception e) {
						handleUncaughtException(e);
					}
				}
			} finally {
				saveLock.unlock();
			}
		}

		/**
		 * Notifies reference listeners only after the broker has loaded the relationship; a broker
		 * exception skips them.
		 */
		protected void retrieveReference(X2BaseBean bean, String relationship) {
			long time = System.currentTimeMillis();
			broker.retrieveReference(bean, relationship);
			time = System.currentTimeMillis() - time;
			for (BrokerRetrieveReferenceListener l : getRetrieveReferenceListeners()) {
				try {
					l.retrievedReference(brokerCub, bean, relationship, time);
				} catch (Exception e) {
					handleUncaughtException(e);
				}
			}
		}

		/**
		 * Must run once, right after the proxy is created and before it is used; rejecting null
		 * keeps listener callbacks from receiving a null source.
		 */
		void setBrokerCub(BrokerCub brokerCub) {
			if (brokerCub == null) {
				throw new NullPointerException();
			}
			this.brokerCub = brokerCub;
		}

		@Override
		public void addTransactionListener(BrokerTransactionListener transactionListener) {
			synchronized (transactionListeners) {
				transactionListeners.add(transactionListener);
			}
		}

		@Override
		public void removeTransactionListener(BrokerTransactionListener transactionListener) {
			synchronized (transactionListeners) {
				transactionListeners.remove(transactionListener);
			}
		}
	}

	/**
	 * Shared instance; set can swap in a subclass whose convert behaves differently.
	 */
	static BrokerCubFactory factory = new BrokerCubFactory();

	public static BrokerCubFactory get() {
		return factory;
	}

	/**
	 * Returns the previous factory so the caller can put it back later; null is rejected so get
	 * never returns null.
	 */
	public static BrokerCubFactory set(BrokerCubFactory newFactory) {
		if (newFactory == null) {
			throw new NullPointerException();
		}
		BrokerCubFactory oldFactory = factory;
		factory = newFactory;
		return oldFactory;
	}

	/**
	 * Resolved once at class initialisation; invoke compares incoming Methods against these with
	 * equals.
	 */
	static Method method_addSaveListener = getMethod("addSaveListener",
			new Class[] { BrokerSaveListener.class });
	static Method method_removeSaveListener = getMethod("removeSaveListener",
			new Class[] { BrokerSaveListener.class });
	static Method method_addRetrieveReferenceListener = getMethod("addRetrieveReferenceListener",
			new Class[] { BrokerRetrieveReferenceListener.class });
	static Method method_removeRetrieveReferenceListener = getMethod("removeRetrieveReferenceListener",
			new Class[] { BrokerRetrieveReferenceListener.class });
	static Method method_addQueryListener = getMethod("addQueryListener",
			new Class[] { BrokerQueryListener.class });
	static Method method_removeQueryListener = getMethod("removeQueryListener",
			new Class[] { BrokerQueryListener.class });
	static Method method_addQueryIteratorListener = getMethod("addQueryIteratorListener",
			new Class[] { BrokerQueryIteratorListener.class });
	static Method method_removeQueryIteratorListener = getMethod("removeQueryIteratorListener",
			new Class[] { BrokerQueryIteratorListener.class });
	static Method method_addTransactionListener = getMethod("addTransactionListener",
			new Class[] { BrokerTransactionListener.class });
	static Method method_removeTransactionListener = getMethod("removeTransactionListener",
			new Class[] { BrokerTransactionListener.class });

	/**
	 * Wraps a missing or inaccessible method in a RuntimeException, which during static
	 * initialisation makes loading of this class fail.
	 */
	private static Method getMethod(String methodName, Class[] paramTypes) {
		try {
			return BrokerCub.class.getMethod(methodName, paramTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This returns a proxy object that implements BrokerCub while the original
	 * X2Broker object is used as the delegate object. If the X2Broker object is
	 * already a BrokerCub object then it will be returned. Each time this method
	 * is called a new BrokerCub object is created.
	 * 
	 * @param broker X2Broker
	 * @return BrokerCub
	 */
	public BrokerCub convert(X2Broker broker) {
		// A broker that is already a BrokerCub, including a proxy from an earlier call, is not
		// wrapped again, so one call is not reported twice through stacked proxies.
		if (broker instanceof BrokerCub) {
			return (BrokerCub) broker;
		}
		// A fresh handler per call gives each proxy its own listener lists and save lock, even
		// over the same broker.
		BrokerCubInvocationHandler handler = new BrokerCubInvocationHandler(broker);
		BrokerCub returnValue = (BrokerCub) Proxy.newProxyInstance(this.getClass().getClassLoader(),
				new Class[] { BrokerCub.class }, handler);
		// Links the handler to its proxy so listener callbacks receive the proxy; nothing can call
		// the handler before this, since the proxy has not been returned yet.
		handler.setBrokerCub(returnValue);
		return returnValue;
	}

}
