/*
 * Records what a BrokerCub does as a chronological log of event maps kept in the events field,
 * keyed by event ID. The constructor registers six listeners; each one checks that the event came
 * from the wrapped broker and hands it to a record method, which builds the entry through
 * createEvent (ID, summary, type, timestamp, filtered stack trace, optional duration) and then
 * adds type-specific typed values. Transaction starts and ends, connection borrows and returns,
 * and iterator opens and closes are paired: the end event reuses the start's ID with a suffix, and
 * each of the two entries stores the other's ID. When a BeanAuditLog is supplied, saves and
 * deletes go to it and no entry is made for them. Calling close removes the listeners; entries
 * already recorded stay in the map.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.importer.BeanAuditLog;
import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.BrokerConnectionListener;
import com.lanvalix.fsc.core.k12.business.TransactionContainer;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.X2BrokerListener;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.QueryByIdentity;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * Implements AutoCloseable so a try-with-resources block detaches every listener at its end. Until
 * then, each listener callback the broker makes adds at most one entry to the log.
 */
public class BrokerAdapterCub implements AutoCloseable {

	/**
	 * Tells the two iterator kinds apart: getIteratorByQuery events are tagged REGULAR and
	 * getReportQueryIteratorByQuery events REPORT.
	 */
	public enum QueryType {
		REGULAR, REPORT
	}

	/**
	 * STARTED comes from handleTransactionStart; COMMITTED and ROLLED_BACK come from
	 * handleBrokerEvent, and recordTransactionEvent uses them to pair a start with its end.
	 */
	public enum TransactionEventType {
		STARTED, COMMITTED, ROLLED_BACK
	}

	/**
	 * Every listener in this class compares the reporting broker by identity with the wrapped one
	 * and throws IllegalStateException on a mismatch. Registering these listener objects on a
	 * second broker therefore makes that broker's callback fail.
	 */
	private BrokerRetrieveReferenceListener retrieveRefListener = new BrokerRetrieveReferenceListener() {
		@Override
		public void retrievedReference(BrokerCub eventBroker, X2BaseBean bean, String relationship, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordRetrievedReference(bean, relationship, elapsedMillis);
		}
	};

	private BrokerQueryIteratorListener queryIteratorListener = new BrokerQueryIteratorListener() {

		@Override
		public void getIteratorByQueryStarted(BrokerCub eventBroker, Query query, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// An open event has no counts yet, so -1 is passed for retrieved and removed elements
			// and completed is false; recordQueryIterator keeps these values as given.
			recordQueryIterator(true, query, elapsedMillis, -1L, -1L, QueryType.REGULAR, false);
		}

		@Override
		public void getReportQueryIteratorByQueryStarted(BrokerCub eventBroker, Query query, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryIterator(true, query, elapsedMillis, -1L, -1L, QueryType.REPORT, false);
		}

		@Override
		public void getIteratorByQueryClosed(BrokerCub eventBroker, Query query, long elementsRetrieved,
				long elementsRemoved, long elapsedMillis, boolean completed) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// The close event carries the real counts and the completed flag, and
			// recordQueryIterator pairs it with the open event through the same Query object.
			recordQueryIterator(false, query, elapsedMillis, elementsRetrieved, elementsRemoved, QueryType.REGULAR,
					completed);
		}

		@Override
		public void getReportQueryIteratorByQueryClosed(BrokerCub eventBroker, Query query, long elementsRetrieved,
				long elementsRemoved, long elapsedMillis, boolean completed) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryIterator(false, query, elapsedMillis, elementsRetrieved, elementsRemoved, QueryType.REPORT,
					completed);
		}
	};

	private BrokerQueryListener queryListener = new BrokerQueryListener() {
		@Override
		public void deletedByQuery(BrokerCub eventBroker, Query query, int count, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryOperation(query, count, elapsedMillis);
		}

		@Override
		public void executedInsertQuery(BrokerCub eventBroker, InsertQuery query, int count, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryOperation(query, count, elapsedMillis);
		}

		@Override
		public void executedUpdateQuery(BrokerCub eventBroker, UpdateQuery query, int count, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryOperation(query, count, elapsedMillis);
		}

		@Override
		public void getBeanByQuery(BrokerCub eventBroker, Query query, X2BaseBean bean, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, bean, elapsedMillis);
		}

		@Override
		public void getCollectionByQuery(BrokerCub eventBroker, Query query, Collection collection, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, collection, elapsedMillis);
		}

		@Override
		public void getCount(BrokerCub eventBroker, Query query, int count, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, count, elapsedMillis);
		}

		@Override
		public void getGroupedCollectionByQuery(BrokerCub eventBroker, Query query, String groupColumn,
				int initialMapSize, Map map, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getGroupedCollectionByQuery(BrokerCub eventBroker, Query query, String[] columnKeys, int[] mapSizes,
				Map map, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getGroupedColumnCollectionByQuery(BrokerCub eventBroker, ReportQueryByCriteria query,
				int initialMapSize, Map map, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getMapByQuery(BrokerCub eventBroker, Query query, String keyColumn, int initialMapSize, Map map,
				long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getNestedMapByQuery(BrokerCub eventBroker, Query query, String outerKeyColumn, String innerKeyColumn,
				int initialOuterMapSize, int initialInnerMapSize, Map map, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getNestedMapByQuery(BrokerCub eventBroker, Query query, String[] columns, int[] initialMapSizes,
				Map map, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, map, elapsedMillis);
		}

		@Override
		public void getSelectSql(BrokerCub eventBroker, Query query, String sql, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, sql, elapsedMillis);
		}

		@Override
		public void getSubQueryCollectionByQuery(BrokerCub eventBroker, SubQuery query, Collection collection,
				long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, collection, elapsedMillis);
		}

		@Override
		public void getSubQueryValueByQuery(BrokerCub eventBroker, SubQuery query, Object value, long elapsedMillis) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordQueryResult(query, value, elapsedMillis);
		}

		@Override
		public void getBeanByOid(BrokerCub eventBroker, Class beanType, String beanOid, X2BaseBean bean, long time) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// The OID lookup supplies no Query object. A blank bean of the requested type is
			// created, its oid column is set, and a QueryByIdentity is wrapped around it so the
			// lookup is logged like any other query result.
			X2BaseBean emptyBean = X2BaseBean.newInstance(beanType, eventBroker.getPersistenceKey());
			BeanColumnPath oidColumn = BeanTablePath.getTable(emptyBean.getClass()).getColumn("oid");
			oidColumn.set(emptyBean, beanOid);
			QueryByIdentity query = new QueryByIdentity(emptyBean);
			recordQueryResult(query, bean, time);
		}
	};

	private BrokerSaveListener saveListener = new BrokerSaveListener() {
		public void savedBean(BrokerCub eventBroker, X2BaseBean bean, DataDictionary dictionary, long elapsedMillis,
				List<ValidationError> errors, Map<String, Object> dirtyMembers, boolean newBean) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// A normal save carries validation errors, and both bypass flags are recorded as
			// false.
			recordSavedBean(bean, dictionary, errors, elapsedMillis, false, false, dirtyMembers, newBean);
		}

		public void savedBeanForced(BrokerCub eventBroker, X2BaseBean bean, DataDictionary dictionary,
				long elapsedMillis, boolean bypassEvents, boolean bypassLastModifiedTime,
				Map<String, Object> dirtyMembers, boolean newBean) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// A forced save has no error list, so null is passed and the saved entry gets no
			// KEY_VALIDATION_ERRORS value.
			recordSavedBean(bean, dictionary, null, elapsedMillis, bypassEvents, bypassLastModifiedTime, dirtyMembers,
					newBean);
		}

		@Override
		public void deletedBean(BrokerCub eventBroker, X2BaseBean bean, long elapsedMillis,
				List<ValidationError> errors) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordDeletedBean(bean, elapsedMillis, errors);
		}
	};

	private BrokerConnectionListener connectionListener = new BrokerConnectionListener() {
		@Override
		public void handleConnectionEvent(BrokerConnectionListener.BrokerConnectionEvent event) {
			if (event.getBroker() != broker) {
				throw new IllegalStateException();
			}
			recordConnectionEvent(event);
		}
	};

	private BrokerTransactionListener transactionListener = new BrokerTransactionListener() {

		@Override
		public void handleBrokerEvent(X2BrokerListener.Event event, TransactionContainer container, X2Broker eventBroker) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// Any event other than TRANSACTION_COMMIT, not only an explicit rollback, is logged as
			// ROLLED_BACK.
			TransactionEventType type = event == X2BrokerListener.Event.TRANSACTION_COMMIT
					? TransactionEventType.COMMITTED : TransactionEventType.ROLLED_BACK;
			recordTransactionEvent(type, false, container);
		}

		@Override
		public void handleTransactionStart(BrokerCub eventBroker, boolean wasInTransaction) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// A start has no container, and wasInTransaction is kept so nested starts can be told
			// apart from outer ones.
			recordTransactionEvent(TransactionEventType.STARTED, wasInTransaction, null);
		}

	};

	/**
	 * Specifies the event's type.
	 */
	public enum EventType {
		/**
		 * The shorthand is the default ID that createEvent uses for each event of this type. The
		 * first save is "save", the next "save #1", then "save #2".
		 */
		CONNECTION("connection"),
		SAVE("save"),
		DELETE("delete"),
		TRANSACTION("transaction"),
		QUERY_OPERATION("operation"),
		QUERY_RESULT("result"),
		QUERY_ITERATOR("iterator"),
		RETRIEVE_REFERENCE("retrieve");

		public final String shorthand;

		EventType(String shorthand) {
			this.shorthand = shorthand;
		}

		/**
		 * Gets the EventType which matches the specified string. Matches case
		 * insensitive by default. It is recommended to use the Enum's name or
		 * the shorthand version. To dodge conflicts, spaces and such will be
		 * removed, and then it will be case-insensitive matched and compared.
		 * 
		 * Returns null if no match is found.
		 */
		public static EventType get(String s) {
			// Constants are tried in declaration order and the first match wins.
			for (EventType t : values()) {
				if (t.matches(s)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Returns true if the specified string describes this object. Matches
		 * case insensitive by default. It is recommended to use the Enum's name
		 * or the shorthand version. To dodge conflicts, spaces and such will be
		 * removed, and then it will be case-insensitive matched and compared.
		 */
		private boolean matches(String str) {
			// Checks run from cheapest to loosest. First the exact shorthand, then the exact
			// constant name, both ignoring case, and last a letters-only comparison. For "query
			// result" the last check compares "queryresult" with "QUERYRESULT" and matches
			// QUERY_RESULT. The shorthand itself is never stripped.
			if (shorthand.equalsIgnoreCase(str)) {
				return true;
			}
			if (name().equalsIgnoreCase(str)) {
				return true;
			}
			if (strip(name()).equalsIgnoreCase(strip(str))) {
				return true;
			}
			return false;
		}

		/**
		 * Keeps only characters for which Character.isLetter is true, so underscores, spaces,
		 * digits and punctuation are all removed.
		 */
		private String strip(String str) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if (Character.isLetter(ch)) {
					sb.append(ch);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Every key's name is this class's fully qualified name plus a "#" suffix. The event maps are
	 * plain HashMaps, and these typed keys are used both to fill them and to read them back.
	 */
	public static final Key<String> KEY_EVENT_ID = new Key<String>(BrokerAdapterCub.class.getName() + "#eventId",
			String.class);
	public static final Key<String> KEY_SUMMARY = new Key<String>(BrokerAdapterCub.class.getName() + "#summary",
			String.class);
	public static final Key<Long> KEY_TIMESTAMP = new Key<Long>(BrokerAdapterCub.class.getName() + "#timestamp",
			Long.class);
	public static final Key<String> KEY_STACKTRACE = new Key<String>(BrokerAdapterCub.class.getName() + "#stacktrace",
			String.class);
	public static final Key<Long> KEY_DURATION = new Key<Long>(BrokerAdapterCub.class.getName() + "#duration",
			Long.class);
	public static final Key<EventType> KEY_EVENT_TYPE = new Key<EventType>(BrokerAdapterCub.class.getName() + "#eventType",
			EventType.class);
	/**
	 * List.class and Map.class cannot be typed as Class of a parameterized type, so the raw cast
	 * is needed to build these generic keys.
	 */
	public static final Key<List<ValidationError>> KEY_VALIDATION_ERRORS = new Key<List<ValidationError>>(
			BrokerAdapterCub.class.getName() + "#validationErrors",
			(Class) List.class);
	public static final Key<Map<String, Object>> KEY_BEAN_MAP = new Key<Map<String, Object>>(
			BrokerAdapterCub.class.getName() + "#beanState", (Class) Map.class);
	public static final Key<DataDictionary> KEY_SAVE_DATA_DICTIONARY = new Key<DataDictionary>(BrokerAdapterCub.class
			.getName() + "#dataDictionary", DataDictionary.class);
	public static final Key<Boolean> KEY_SAVE_BYPASS_EVENTS = new Key<Boolean>(BrokerAdapterCub.class.getName()
			+ "#bypassEvents", Boolean.class);
	public static final Key<Boolean> KEY_SAVE_BYPASS_LAST_MODIFIED_TIME = new Key<Boolean>(BrokerAdapterCub.class
			.getName() + "#bypassLastModifiedTime", Boolean.class);
	public static final Key<Boolean> KEY_SAVE_NEW_BEAN = new Key<Boolean>(BrokerAdapterCub.class.getName()
			+ "#isNewBean", Boolean.class);
	public static final Key<Map<String, Object>> KEY_SAVE_DIRTY_MEMBERS = new Key<Map<String, Object>>(
			BrokerAdapterCub.class.getName() + "#dirtyMembers", (Class) Map.class);
	public static final Key<TransactionEventType> KEY_TRANSACTION_TYPE = new Key<TransactionEventType>(
			BrokerAdapterCub.class.getName() + "#transactionType", TransactionEventType.class);
	public static final Key<Boolean> KEY_TRANSACTION_WAS_IN = new Key<Boolean>(BrokerAdapterCub.class.getName()
			+ "#transactionWasIn", Boolean.class);
	public static final Key<String> KEY_RELATIONSHIP = new Key<String>(BrokerAdapterCub.class.getName()
			+ "#relationship", String.class);
	public static final Key<X2BaseBean> KEY_BEAN = new Key<X2BaseBean>(BrokerAdapterCub.class.getName() + "#bean",
			X2BaseBean.class);
	public static final Key<String> KEY_COMPLEMENTARY_EVENT_ID = new Key<String>(BrokerAdapterCub.class.getName()
			+ "#complement", String.class);
	public static final Key<Query> KEY_QUERY = new Key<Query>(BrokerAdapterCub.class.getName() + "#query", Query.class);
	public static final Key<Object> KEY_QUERY_RESULT = new Key<Object>(BrokerAdapterCub.class.getName()
			+ "#queryResult", Object.class);
	public static final Key<Class> KEY_QUERY_RESULT_TYPE = new Key<Class>(BrokerAdapterCub.class.getName()
			+ "#queryResultType", Class.class);
	public static final Key<Integer> KEY_QUERY_RESULT_SIZE = new Key<Integer>(BrokerAdapterCub.class.getName()
			+ "#queryResultCount", Integer.class);
	public static final Key<Integer> KEY_QUERY_OPERATION_COUNT = new Key<Integer>(BrokerAdapterCub.class.getName()
			+ "#queryOperationCount", Integer.class);
	public static final Key<Boolean> KEY_QUERY_ITERATOR_START = new Key<Boolean>(BrokerAdapterCub.class.getName()
			+ "#queryIteratorStart", Boolean.class);
	public static final Key<Long> KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED = new Key<Long>(BrokerAdapterCub.class.getName()
			+ "#queryIteratorRetrieved", Long.class);
	public static final Key<Long> KEY_QUERY_ITERATOR_ELEMENTS_REMOVED = new Key<Long>(BrokerAdapterCub.class
			.getName() + "#queryIteratorRemoved", Long.class);
	public static final Key<QueryType> KEY_QUERY_ITERATOR_TYPE = new Key<QueryType>(BrokerAdapterCub.class.getName()
			+ "#queryIteratorType", QueryType.class);
	public static final Key<Boolean> KEY_QUERY_ITERATOR_COMPLETED = new Key<Boolean>(BrokerAdapterCub.class.getName()
			+ "#queryIteratorCompleted", Boolean.class);

	/*
	 * Variables.
	 */

	protected final BrokerCub broker;
	/**
	 * A LinkedHashMap, so iteration follows the order in which events were created. The shown code
	 * never removes entries, which keeps complementary IDs resolvable through getEvents.
	 */
	protected Map<String, Map<String, Object>> events = new LinkedHashMap<String, Map<String, Object>>();

	// Maps query to event ID.
	private Map<Query, String> unclosedQueryToIDMap = new IdentityHashMap<Query, String>();

	// Used to track matching transactions.
	private Stack<String> transactionIDs = new Stack<String>();

	// Used to match connection events.
	private Stack<String> connectionIDs = new Stack<String>();

	/**
	 * Controls only whether recordQueryResult stores the result object itself; the result's type
	 * and size are recorded either way.
	 */
	private boolean includeQueryResults;

	/**
	 * When this is non-null, recordSavedBean and recordDeletedBean forward to it and make no log
	 * entry.
	 */
	private BeanAuditLog beanAuditLog;

	/**
	 * All six listeners are registered before includeQueryResults is assigned, and they stay
	 * registered until close.
	 */
	public BrokerAdapterCub(BrokerCub broker, boolean includeQueryResults, BeanAuditLog auditLog) {
		this.broker = broker;
		this.beanAuditLog = auditLog;
		broker.addQueryIteratorListener(queryIteratorListener);
		broker.addQueryListener(queryListener);
		broker.addSaveListener(saveListener);
		broker.addConnectionListener(connectionListener);
		broker.addTransactionListener(transactionListener);
		broker.addRetrieveReferenceListener(retrieveRefListener);
		setIncludeQueryResults(includeQueryResults);
	}


	/*
	 * Getters/setters.
	 */

	public boolean isIncludeQueryResults() {
		return includeQueryResults;
	}

	public void setIncludeQueryResults(boolean includeQueryResults) {
		this.includeQueryResults = includeQueryResults;
	}

	/**
	 * Returns the live map, not a copy, so callers see events recorded later and can change the
	 * log.
	 */
	public Map<String, Map<String, Object>> getEvents() {
		return events;
	}

	// Handles transactions.
	protected Map<String, Object> recordTransactionEvent(TransactionEventType type, boolean wasInTransaction,
			TransactionContainer container) {
		// A commit or rollback pops the most recent unmatched start (LIFO, so the innermost nested
		// transaction closes first) and takes that start's ID plus "-c" or "-r". For example
		// "transaction #2" pairs with "transaction #2-c". With an empty stack the ID stays null,
		// createEvent falls back to "transaction" plus a counter, and no link is made.
		String requestedID = null;
		String complementaryID = null;
		String summary;
		if (type == TransactionEventType.COMMITTED) {
			complementaryID = transactionIDs.size() > 0 ? transactionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-c" : null;
			summary = "Committed";
		} else if (type == TransactionEventType.ROLLED_BACK) {
			complementaryID = transactionIDs.size() > 0 ? transactionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-r" : null;
			summary = "Rolled back";
		} else if (type == TransactionEventType.STARTED) {
			summary = "Started";
		} else {
			// Cannot be reached with the three current constants; it only fires if a new
			// TransactionEventType is added without being handled here.
			throw new RuntimeException("Unrecognized event type: " + type);
		}
		Map<String, Object> newEvent = createEvent(EventType.TRANSACTION, null, -1L, summary, requestedID);
		if (type == TransactionEventType.STARTED) {
			// The ID is pushed only after createEvent, because only then is it known whether a
			// counter suffix was added.
			transactionIDs.push(KEY_EVENT_ID.get(newEvent));
		}

		KEY_TRANSACTION_TYPE.put(newEvent, type);
		KEY_TRANSACTION_WAS_IN.put(newEvent, wasInTransaction);
		if (complementaryID != null) {
			String myID = KEY_EVENT_ID.get(newEvent);
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryID);
			// Writes the back link into the start entry so each of the two entries names the
			// other. This depends on the start entry still being in events.
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryID), myID);
		}
		return newEvent;
	}

	/**
	 * One counter per event type, created lazily at zero, so the first collision for a type gets
	 * suffix " #1". The ids set holds every ID issued, and it is what createEvent checks for
	 * collisions.
	 */
	private Map<EventType, AtomicLong> idCtrs = new HashMap<EventType, AtomicLong>();
	private Collection<String> ids = new HashSet<String>();

	/**
	 * insert into the events map.
	 * 
	 * @param eventType the event type
	 * @param properties the properties
	 * @param duration the duration
	 * @param summary the summary
	 * @param requestedID the requested id
	 */
	private Map<String, Object> createEvent(EventType eventType, Map properties, long duration, String summary,
			String requestedID) {
		// Builds the entry, registers its ID in ids, and stores it in events. Every record method
		// goes through here.
		if (eventType == null) {
			throw new NullPointerException();
		}
		Map<String, Object> event = new HashMap<String, Object>();
		if (properties != null) {
			// Caller properties are copied first, so the standard keys written below replace any
			// entries that share their names.
			event.putAll(properties);
		}

		if (requestedID == null) {
			requestedID = eventType.shorthand;
		}
		// A taken ID gets " #n" from the type's counter. The counter is shared across all IDs of
		// that type, so suffixes grow across different base IDs. For example "transaction-c" is
		// free on the first commit, while a second "transaction" start becomes "transaction #1".
		if (ids.contains(requestedID)) {
			long idCtr;
			// Only the counter lookup and increment are synchronized; ids and events are updated
			// without a lock.
			synchronized (idCtrs) {
				AtomicLong counter = idCtrs.get(eventType);
				if (counter == null) {
					counter = new AtomicLong(0L);
					idCtrs.put(eventType, counter);
				}
				idCtr = counter.incrementAndGet();
			}
			requestedID += " #" + idCtr;
		}
		// Still throws if even the suffixed ID is already in ids, so an event ID is never reused
		// or overwritten in events.
		if (!ids.add(requestedID)) {
			// Duplicate found.
			throw new IllegalStateException("The ID \"" + requestedID + "\" is already in use.");
		}

		KEY_EVENT_ID.put(event, requestedID);
		KEY_SUMMARY.put(event, summary);
		KEY_EVENT_TYPE.put(event, eventType);
		// The timestamp is taken when the event is recorded, which is after the broker operation
		// has finished.
		KEY_TIMESTAMP.put(event, System.currentTimeMillis());
		KEY_STACKTRACE.put(event, getStackTrace());
		// A negative duration means "none". Transaction and connection events pass -1, so their
		// entries have no KEY_DURATION.
		if (duration >= 0) {
			KEY_DURATION.put(event, duration);
		}
		events.put(requestedID, event);
		return event;
	}

	/**
	 * Builds a newline-separated trace of the current thread that leaves out the
	 * Thread.getStackTrace frame and the leading run of frames from this class's package. For this
	 * class the prefix is "com.lanvalix.cust.cub", and because startsWith is used, subpackages
	 * count as well.
	 */
	private String getStackTrace() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		String packageName = BrokerAdapterCub.class.getName();
		packageName = packageName.substring(0, packageName.lastIndexOf('.'));
		for (int i = 0; i < elements.length; i++) {
			String className = elements[i].getClassName();

			boolean include = true;

			// Skip the first one if it's the getStackTrace() method.
			if (elements[i].getMethodName().equals("getStackTrace")
					&& elements[i].getClassName().equals("java.lang.Thread") && i == 0) {
				include = false;
			}

			// Skip leading frames from this package.
			if (include && className.startsWith(packageName)) {
				// A package frame is kept only after some frame has already been appended. Frames
				// from this package that appear below the first outside caller therefore stay in
				// the trace.
				include = sb.length() > 0;
			}

			if (include) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(elements[i].toString());
			}
		}
		return sb.toString();
	}

	// Handles connection events.
	protected Map<String, Object> recordConnectionEvent(BrokerConnectionListener.BrokerConnectionEvent event) {
		// Turns the event type's string into a sentence. If toString gives the constant name,
		// CONNECTION_BORROWED becomes "Connection borrowed".
		String summary = event.getType().toString().toLowerCase().replace("_", " ");
		summary = Character.toUpperCase(summary.charAt(0)) + summary.substring(1);

		String requestedID = null;
		String complementaryID = null;
		// A return pops the latest unmatched borrow and takes its ID plus "-r", for example
		// "connection" then "connection-r". Types other than borrowed and returned neither push
		// nor pop.
		if (event.getType() == BrokerConnectionListener.EventType.CONNECTION_RETURNED) {
			complementaryID = connectionIDs.size() > 0 ? connectionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-r" : null;
		}
		// The connection event's data map is copied in as extra properties.
		Map<String, Object> newEvent = createEvent(EventType.CONNECTION, event.getData(), -1L, summary, requestedID);
		if (event.getType() == BrokerConnectionListener.EventType.CONNECTION_BORROWED) {
			connectionIDs.push(KEY_EVENT_ID.get(newEvent));
		}

		if (complementaryID != null) {
			String myID = KEY_EVENT_ID.get(newEvent);
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryID);
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryID), myID);
		}
		return newEvent;
	}
	
	// Handles deleted beans.
	protected Map<String, Object> recordDeletedBean(X2BaseBean bean, long elapsedMillis,
			List<ValidationError> errors) {
		// With an audit log the method returns null, so callers must not rely on getting an entry
		// back.
		if (beanAuditLog != null) {
			beanAuditLog.deletedBean(broker, bean, elapsedMillis, errors);
		}
		else {
			// The summary is the bean's OID. The bean map is a snapshot of its non-null column
			// values at this point, and the errors are copied into a new list so later changes to
			// the broker's list do not alter the entry.
			Map<String, Object> newEvent = createEvent(EventType.DELETE, null, elapsedMillis, bean.getOid(), null);
			KEY_BEAN_MAP.put(newEvent, getBeanMap(bean));
			if (errors != null) {
				KEY_VALIDATION_ERRORS.put(newEvent, new ArrayList<ValidationError>(errors));
			}
			return newEvent;
		}
		return null;
	}

	// Converts a bean into a map.
	public static Map<String, Object> getBeanMap(X2BaseBean bean) {
		if (bean == null) {
			throw new NullPointerException();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		BeanTablePath btp = BeanTablePath.getTable(bean.getClass());
		for (BeanColumnPath bcp : btp.getColumns()) {
			Object value = bcp.get(bean);
			if (value != null) {
				map.put(bcp.toString(), value);
			}
		}
		return map;
	}

	// Handles saved beans.
	protected Map<String, Object> recordSavedBean(X2BaseBean bean, DataDictionary dictionary,
			List<ValidationError> errors, long elapsedMillis, boolean bypassEvents, boolean bypassLastModifiedTime,
			Map<String, Object> dirtyMembers, boolean newBean) {
		if (beanAuditLog != null) {
			beanAuditLog.savedBean(broker, bean, dictionary, elapsedMillis, errors, dirtyMembers, newBean);
		}
		else {
			Map<String, Object> newEvent = createEvent(EventType.SAVE, null, elapsedMillis, bean.getOid(), null);
			KEY_BEAN_MAP.put(newEvent, getBeanMap(bean));
			if (errors != null) {
				KEY_VALIDATION_ERRORS.put(newEvent, new ArrayList<ValidationError>(errors));
			}
			if (dictionary != null) {
				KEY_SAVE_DATA_DICTIONARY.put(newEvent, dictionary);
			}
			KEY_SAVE_BYPASS_EVENTS.put(newEvent, bypassEvents);
			KEY_SAVE_BYPASS_LAST_MODIFIED_TIME.put(newEvent, bypassLastModifiedTime);
			KEY_SAVE_NEW_BEAN.put(newEvent, newBean);
			// A new bean gets an empty dirty map whatever was passed in. An existing bean's dirty
			// members are re-keyed from column OIDs to column paths.
			if (newBean) {
				KEY_SAVE_DIRTY_MEMBERS.put(newEvent, new HashMap<String, Object>());
			} else {
				KEY_SAVE_DIRTY_MEMBERS.put(newEvent, convertKeyFromOidToJavaName(bean.getClass(), dirtyMembers));
			}
			return newEvent;
		}
		return null;
	}

	// Re-keys a map from column OIDs to the columns' Java names.
	public static Map<String, Object> convertKeyFromOidToJavaName(Class beanClass, Map<String, Object> map) {
		// Walks the columns of the bean class's table and copies a value only when its column OID
		// is a key in the input. Input keys that match no column are dropped.
		Map<String, Object> newMap = new HashMap<String, Object>();
		BeanTablePath btp = BeanTablePath.getTable(beanClass);
		for (BeanColumnPath bcp : btp.getColumns()) {
			String s = bcp.getColumnOid();
			if (map.containsKey(s)) {
				newMap.put(bcp.toString(), map.get(s));
			}
		}
		return newMap;
	}

	// Handles retrieved references.
	protected Map<String, Object> recordRetrievedReference(X2BaseBean bean, String relationship,
			long elapsedMillis) {
		// Relationship and bean go in as properties that createEvent copies. The bean object
		// itself is stored, not a snapshot of its values.
		Map properties = new HashMap();
		KEY_RELATIONSHIP.put(properties, relationship);
		KEY_BEAN.put(properties, bean);
		// For example, a bean with OID X and relationship "school" gives "X#school".
		String summary = bean.getOid() + "#" + relationship;
		Map<String, Object> newEvent = createEvent(EventType.RETRIEVE_REFERENCE, properties, elapsedMillis, summary,
				null);
		return newEvent;
	}

	// Handles query results.
	protected Map<String, Object> recordQueryResult(Query query, Object value, long elapsedMillis) {
		// The base class may be null, in which case the summary has no class prefix. A list of 12
		// beans of class Foo gives "Foo; list[12];", and getCount gives "Foo; Integer".
		Class baseClass = query.getBaseClass();
		String summary = baseClass == null ? "" : baseClass.getSimpleName() + "; ";

		// Only List and Map get a size in the summary and in KEY_QUERY_RESULT_SIZE; any other
		// Collection shows just its class name.
		if (value instanceof List) {
			summary += "list[" + ((List) value).size() + "];";
		} else if (value instanceof Map) {
			summary += "map[" + ((Map) value).size() + "];";
		} else {
			summary += value == null ? "null" : value.getClass().getSimpleName();
		}
		Map<String, Object> newEvent = createEvent(EventType.QUERY_RESULT, null, elapsedMillis, summary, null);
		KEY_QUERY.put(newEvent, query);

		// The raw result is kept only when includeQueryResults is set; type and size below are
		// recorded regardless.
		if (isIncludeQueryResults()) {
			KEY_QUERY_RESULT.put(newEvent, value);
		}

		if (value != null) {
			KEY_QUERY_RESULT_TYPE.put(newEvent, value.getClass());
		}

		if (value instanceof List) {
			KEY_QUERY_RESULT_SIZE.put(newEvent, ((List) value).size());
		}

		if (value instanceof Map) {
			KEY_QUERY_RESULT_SIZE.put(newEvent, ((Map) value).size());
		}
		return newEvent;
	}

	// Handles query operations.
	protected Map<String, Object> recordQueryOperation(Query query, int count, long elapsedMillis) {
		// For example, an UpdateQuery on Foo that changed 3 rows gives "UpdateQuery for Foo; 3
		// records."
		String summary = query.getClass().getSimpleName() + " for " + query.getBaseClass().getSimpleName() + "; "
				+ count + " records.";
		Map<String, Object> newEvent = createEvent(EventType.QUERY_OPERATION, null, elapsedMillis, summary, null);
		KEY_QUERY.put(newEvent, query);
		KEY_QUERY_OPERATION_COUNT.put(newEvent, count);
		return newEvent;
	}

	// Handles query iterators.
	// Uses the query to match start and completion.
	// The same query should never be used in two different query iterators.
	protected Map<String, Object> recordQueryIterator(boolean started, Query query, long elapsedMillis,
			long elementsRetrieved, long elementsRemoved, QueryType type, boolean completed) {
		// Opening an iterator creates an entry such as "Regular query for Foo" and maps the Query
		// object, by identity, to that entry's ID. Closing looks up and removes that mapping,
		// takes the ID plus "-c", and links the two entries. A close with no recorded open gets a
		// plain counter ID such as "iterator #3" and no link.
		String requestedID = null;
		String complementaryEventId = null;
		String summary;
		if (started) {
			summary = type.toString().toLowerCase();
			summary = Character.toUpperCase(summary.charAt(0)) + summary.substring(1);
			summary += " query for " + query.getBaseClass().getSimpleName();
		} else {
			// Removing the mapping means a Query object that is reused later pairs with its new
			// open event, not with the old one. IdentityHashMap matches the same object only,
			// never an equal query.
			complementaryEventId = unclosedQueryToIDMap.remove(query);
			if (complementaryEventId != null) {
				requestedID = complementaryEventId + "-c";
			}
			summary = "Iterator ";
			if (completed) {
				summary += "completed.";
			} else {
				summary += "aborted.";
			}
		}
		Map<String, Object> newEvent = createEvent(EventType.QUERY_ITERATOR, null, elapsedMillis, summary, requestedID);
		String myID = KEY_EVENT_ID.get(newEvent);
		if (started) {
			// The mapping is stored after createEvent because the final ID, possibly with a
			// suffix, is only known then.
			unclosedQueryToIDMap.put(query, myID);
		}

		if (complementaryEventId != null) {
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryEventId);
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryEventId), myID);
		}
		KEY_QUERY.put(newEvent, query);
		KEY_QUERY_ITERATOR_START.put(newEvent, started);
		KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED.put(newEvent, elementsRetrieved);
		KEY_QUERY_ITERATOR_ELEMENTS_REMOVED.put(newEvent, elementsRemoved);
		KEY_QUERY_ITERATOR_TYPE.put(newEvent, type);
		KEY_QUERY_ITERATOR_COMPLETED.put(newEvent, completed);
		return newEvent;
	}

	@Override
	public void close() {
		// Removes the same listener instances added in the constructor, so no more entries are
		// recorded; the events already logged stay in getEvents.
		broker.removeQueryIteratorListener(queryIteratorListener);
		broker.removeQueryListener(queryListener);
		broker.removeSaveListener(saveListener);
		broker.removeConnectionListener(connectionListener);
		broker.removeTransactionListener(transactionListener);
		broker.removeRetrieveReferenceListener(retrieveRefListener);
	}

}
