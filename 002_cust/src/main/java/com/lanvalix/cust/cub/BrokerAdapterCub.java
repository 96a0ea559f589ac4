/*
 * Records the activity of one BrokerCub as an ordered log of event maps, each filed under a
 * generated ID. The constructor attaches six anonymous listeners to the broker. Each listener
 * checks that the event came from that broker and hands it to a record method. The record method
 * builds a map through createEvent and fills it using the typed Key constants. Paired events are
 * cross-linked under KEY_COMPLEMENTARY_EVENT_ID: connection borrow and return, transaction start
 * and commit or rollback, and iterator start and close. When a BeanAuditLog is given, saves and
 * deletes go to it instead of the log, and close detaches every listener while keeping the
 * recorded events.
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
 * Implements AutoCloseable so it can wrap a unit of work in try-with-resources, which detaches the
 * listeners again when the block ends.
 */
public class BrokerAdapterCub implements AutoCloseable {

	/**
	 * Categories of recorded events; the shorthand is also the base of the default event ID in
	 * createEvent, so the first save is "save" and the next is "save #1".
	 */
	public static enum EventType { 
		CONNECTION("connection"), SAVE("save"), DELETE("delete"), TRANSACTION("transaction"), QUERY_OPERATION("operation"), QUERY_RESULT("result"), QUERY_ITERATOR("iterator"), RETRIEVE_REFERENCE("retrieve");
		public final String shorthand;
		EventType(String shorthand) { this.shorthand = shorthand; }
		/**
		 * Returns the first constant whose matches accepts the text, in declaration order, or null
		 * when none does; "Query Result" and "query_result" both resolve to QUERY_RESULT, but a
		 * null text reaches strip and throws NullPointerException.
		 */
		public static EventType get(String text) {
			for (EventType t : values()) {
				if (t.matches(text)) {
					return t;
				}
			}
			return null;
		}
		/**
		 * Tries the shorthand, then the exact constant name, both ignoring case, and last compares
		 * with every non-letter removed, so "retrieve-reference" matches RETRIEVE_REFERENCE.
		 */
		private boolean matches(String value) {
			if (shorthand.equalsIgnoreCase(value)) {
				return true;
			}
			if (name().equalsIgnoreCase(value)) {
				return true;
			}
			if (strip(name()).equalsIgnoreCase(strip(value))) {
				return true;
			}
			
			return false;
		}
		/**
		 * Keeps only characters for which Character.isLetter is true, so digits, underscores,
		 * hyphens and spaces are all dropped.
		 */
		private String strip(String text) {
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < text.length(); index++) {
				char ch = text.charAt(index);
				if (Character.isLetter(ch)) {
					sb.append(ch);
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Tells recordQueryIterator whether the iterator came from a regular query or a report query.
	 */
	public static enum QueryType {
		REGULAR, REPORT
	}
	
	/**
	 * Stage of a transaction; COMMITTED and ROLLED_BACK each close the most recent STARTED event.
	 */
	public static enum TransactionEventType {
		STARTED, COMMITTED, ROLLED_BACK
	}

	/** A listener which gets notified whenever a reference of a bean is retrieved */
	private BrokerRetrieveReferenceListener retrieveRefListener = new BrokerRetrieveReferenceListener() {
		
		@Override
		public void retrievedReference(BrokerCub eventBroker, X2BaseBean bean, String relationship, long duration) {
			// Events from any broker other than the wrapped one raise IllegalStateException
			// instead of being mixed into this log; every listener below repeats this check.
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordRetrievedReference(bean, relationship, duration);
		}
	};
	
	/**
	 * Iterator start and close events both go to recordQueryIterator, which pairs them through the
	 * identity of the Query object.
	 */
	private BrokerQueryIteratorListener queryIteratorListener = new BrokerQueryIteratorListener() {

		@Override
		public void getIteratorByQueryClosed(BrokerCub eventBroker, Query query, long elementsRetrieved, long elementsRemoved, long timeOpen, boolean completed) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryIterator(false, query, timeOpen, elementsRetrieved, elementsRemoved, QueryType.REGULAR, completed);
		}

		@Override
		public void getIteratorByQueryStarted(BrokerCub eventBroker, Query query, long clock) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			// Start events pass the clock value in the duration slot and -1 for both element
			// counts, because nothing has been read yet.
			recordQueryIterator(true, query, clock, -1, -1, QueryType.REGULAR, false);
		}

		@Override
		public void getReportQueryIteratorByQueryClosed(BrokerCub eventBroker, Query query, long elementsRetrieved, long elementsRemoved, long timeOpen, boolean completed) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryIterator(false, query, timeOpen, elementsRetrieved, elementsRemoved, QueryType.REPORT, completed);			
		}

		@Override
		public void getReportQueryIteratorByQueryStarted(BrokerCub eventBroker, Query query, long clock) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryIterator(true, query, clock, -1, -1, QueryType.REPORT, false);			
		}
		
	};
	
	/**
	 * Write operations (delete, insert, update) go to recordQueryOperation with their row count;
	 * every read goes to recordQueryResult with whatever the broker returned.
	 */
	private BrokerQueryListener queryListener = new BrokerQueryListener() {

		@Override
		public void deletedByQuery(BrokerCub eventBroker, Query query, int rowsAffected, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryOperation(query, rowsAffected, duration);
		}

		@Override
		public void executedInsertQuery(BrokerCub eventBroker, InsertQuery query, int rowsAffected, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryOperation(query, rowsAffected, duration);			
		}

		@Override
		public void executedUpdateQuery(BrokerCub eventBroker, UpdateQuery query, int rowsAffected, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryOperation(query, rowsAffected, duration);
		}

		@Override
		public void getBeanByQuery(BrokerCub eventBroker, Query query, X2BaseBean bean, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, bean, duration);			
		}

		@Override
		public void getCollectionByQuery(BrokerCub eventBroker, Query query, Collection collection, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, collection, duration);
		}

		@Override
		public void getCount(BrokerCub eventBroker, Query query, int count, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			// The int count is boxed to Integer, so the summary ends in "Integer" and no size key
			// is set.
			recordQueryResult(query, count, duration);			
		}

		@Override
		public void getGroupedCollectionByQuery(BrokerCub eventBroker, Query query, String groupColumn, int columnIndex, Map collectionMap, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, collectionMap, duration);			
		}

		@Override
		public void getGroupedCollectionByQuery(BrokerCub eventBroker, Query query, String[] groupColumn, int[] columnIndex, Map collectionMap, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, collectionMap, duration);			
		}

		@Override
		public void getGroupedColumnCollectionByQuery(BrokerCub eventBroker, ReportQueryByCriteria query, int columnIndex, Map map, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, map, duration);			
		}

		@Override
		public void getMapByQuery(BrokerCub eventBroker, Query query, String columnKey, int columnIndex, Map map, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, map, duration);			
		}

		@Override
		public void getNestedMapByQuery(BrokerCub eventBroker, Query query, String outerColumnKey, String innerColumnKey, int outerColumnindex, int innerColumnIndex, Map map, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, map, duration);			
		}

		@Override
		public void getNestedMapByQuery(BrokerCub eventBroker, Query query, String[] columnKey, int[] columnIndex, Map map, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, map, duration);			
		}

		@Override
		public void getSelectSql(BrokerCub eventBroker, Query query, String selectSql, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			// The generated SQL string is recorded as the result, so its summary ends in "String".
			recordQueryResult(query, selectSql, duration);			
		}

		@Override
		public void getSubQueryCollectionByQuery(BrokerCub eventBroker, SubQuery query, Collection collection, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, collection, duration);			
		}

		@Override
		public void getSubQueryValueByQuery(BrokerCub eventBroker, SubQuery query, Object value, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			recordQueryResult(query, value, duration);			
		}
		
		@Override
		public void getBeanByOid(BrokerCub eventBroker, Class beanClass, String oid, X2BaseBean bean, long duration) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			
			// No Query is given for a lookup by oid, so one is built: a new bean of the requested
			// class gets the oid in its "oid" column and is wrapped in a QueryByIdentity, which
			// gives recordQueryResult a base class for its summary.
			X2BaseBean requester = X2BaseBean.newInstance(beanClass, eventBroker.getPersistenceKey());
			 
			BeanTablePath btp = BeanTablePath.getTable(requester.getClass());
			BeanColumnPath oidCol = btp.getColumn("oid");
			oidCol.set(requester, oid);
			
			QueryByIdentity query = new QueryByIdentity(requester);
			recordQueryResult(query, bean, duration);			
		}

		
		
	};
	
	private BrokerSaveListener saveListener = new BrokerSaveListener() {

		@Override
		public void savedBean(BrokerCub eventBroker, X2BaseBean savedBean, DataDictionary dictionary, long duration, List<ValidationError> errors, Map<String, Object> originalValues, boolean isNewBean) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// A regular save carries validation errors, and both bypass flags are recorded as
			// false.
			recordSavedBean(savedBean, dictionary, errors, duration, false, false, originalValues, isNewBean);
		}

		@Override
		public void savedBeanForced(BrokerCub eventBroker, X2BaseBean savedBean, DataDictionary dictionary, long duration, boolean bypassEvents, boolean bypassLastModifiedTime, Map<String, Object> originalValues, boolean isNewBean) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// A forced save has no validation errors, so null is passed and recordSavedBean leaves
			// KEY_VALIDATION_ERRORS unset.
			recordSavedBean(savedBean, dictionary, null, duration, bypassEvents, bypassLastModifiedTime, originalValues, isNewBean);
		}

		@Override
		public void deletedBean(BrokerCub eventBroker, X2BaseBean deletedBean, long duration, List<ValidationError> errors) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			recordDeletedBean(deletedBean, duration, errors);
		}
		
	};

	private BrokerConnectionListener connectionListener = new BrokerConnectionListener() {

		@Override
		public void handleConnectionEvent(BrokerConnectionListener.BrokerConnectionEvent event) {
			// Connection events carry their broker on the event itself instead of as a parameter.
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
			// Any event other than TRANSACTION_COMMIT is recorded as a rollback.
			TransactionEventType type = (event == X2BrokerListener.Event.TRANSACTION_COMMIT ? TransactionEventType.COMMITTED : TransactionEventType.ROLLED_BACK); 
			recordTransactionEvent(type, false, container);
		}

		@Override
		public void handleTransactionStart(BrokerCub eventBroker, boolean hadTransactionAlready) {
			if (eventBroker != broker) {
				throw new IllegalStateException();
			}
			// hadTransactionAlready is stored under KEY_TRANSACTION_WAS_IN; the start still pushes
			// a new ID, so each start needs its own commit or rollback to pop it.
			recordTransactionEvent(TransactionEventType.STARTED, hadTransactionAlready, null);
		}
		
	};
	
	/**
	 * Each key's name is this class's name plus a suffix, which keeps these entries apart from the
	 * property names that connection event data copies into the same map.
	 */
	public static final Key<String> KEY_EVENT_ID = new Key<String>(BrokerAdapterCub.class.getName()+"#eventId", String.class);
	public static final Key<String> KEY_SUMMARY = new Key<String>(BrokerAdapterCub.class.getName()+"#summary", String.class);
	public static final Key<Long> KEY_TIMESTAMP = new Key<Long>(BrokerAdapterCub.class.getName()+"#timestamp", Long.class);
	public static final Key<String> KEY_STACKTRACE = new Key<String>(BrokerAdapterCub.class.getName()+"#stacktrace", String.class);
	public static final Key<Long> KEY_DURATION = new Key<Long>(BrokerAdapterCub.class.getName()+"#duration", Long.class);
	public static final Key<EventType> KEY_EVENT_TYPE = new Key<EventType>(BrokerAdapterCub.class.getName()+"#eventType", EventType.class);

	/**
	 * The keys from here on are set only by the record methods that have that data, so readers
	 * must allow for them being absent.
	 */
	public static final Key<List<ValidationError>> KEY_VALIDATION_ERRORS = new Key<List<ValidationError>>(BrokerAdapterCub.class.getName()+"#validationErrors", List.class);
	public static final Key<Map<String, Object>> KEY_BEAN_MAP = new Key<Map<String, Object>>(BrokerAdapterCub.class.getName()+"#beanState", Map.class);
	public static final Key<DataDictionary> KEY_SAVE_DATA_DICTIONARY = new Key<DataDictionary>(BrokerAdapterCub.class.getName()+"#dataDictionary", DataDictionary.class);
	public static final Key<Boolean> KEY_SAVE_BYPASS_EVENTS = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#bypassEvents", Boolean.class);
	public static final Key<Boolean> KEY_SAVE_BYPASS_LAST_MODIFIED_TIME = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#bypassLastModifiedTime", Boolean.class);
	public static final Key<Boolean> KEY_SAVE_NEW_BEAN = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#isNewBean", Boolean.class);
	public static final Key<Map<String, Object>> KEY_SAVE_DIRTY_MEMBERS = new Key<Map<String, Object>>(BrokerAdapterCub.class.getName()+"#dirtyMembers", Map.class);
	public static final Key<TransactionEventType> KEY_TRANSACTION_TYPE = new Key<TransactionEventType>(BrokerAdapterCub.class.getName()+"#transactionType", TransactionEventType.class);
	public static final Key<Boolean> KEY_TRANSACTION_WAS_IN = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#transactionWasIn", Boolean.class);

	public static final Key<String> KEY_RELATIONSHIP = new Key<String>(BrokerAdapterCub.class.getName()+"#relationship", String.class);
	public static final Key<X2BaseBean> KEY_BEAN = new Key<X2BaseBean>(BrokerAdapterCub.class.getName()+"#bean", X2BaseBean.class);
	
	/**
	 * Set on both events of a pair, each pointing at the other's ID.
	 */
	public static final Key<String> KEY_COMPLEMENTARY_EVENT_ID = new Key<String>(BrokerAdapterCub.class.getName()+"#complement", String.class);

	public static final Key<Query> KEY_QUERY = new Key<Query>(BrokerAdapterCub.class.getName()+"#query", Query.class);
	public static final Key<Object> KEY_QUERY_RESULT = new Key<Object>(BrokerAdapterCub.class.getName()+"#queryResult", Object.class);
	public static final Key<Class> KEY_QUERY_RESULT_TYPE = new Key<Class>(BrokerAdapterCub.class.getName()+"#queryResultType", Class.class);
	public static final Key<Integer> KEY_QUERY_RESULT_SIZE = new Key<Integer>(BrokerAdapterCub.class.getName()+"#queryResultCount", Integer.class);
	public static final Key<Integer> KEY_QUERY_OPERATION_COUNT = new Key<Integer>(BrokerAdapterCub.class.getName()+"#queryOperationCount", Integer.class);
	public static final Key<Boolean> KEY_QUERY_ITERATOR_START = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#queryIteratorStart", Boolean.class);
	public static final Key<Long> KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED = new Key<Long>(BrokerAdapterCub.class.getName()+"#queryIteratorRetrieved", Long.class);
	public static final Key<Long> KEY_QUERY_ITERATOR_ELEMENTS_REMOVED = new Key<Long>(BrokerAdapterCub.class.getName()+"#queryIteratorRemoved", Long.class);
	public static final Key<QueryType> KEY_QUERY_ITERATOR_TYPE = new Key<QueryType>(BrokerAdapterCub.class.getName()+"#queryIteratorType", QueryType.class);
	public static final Key<Boolean> KEY_QUERY_ITERATOR_COMPLETED = new Key<Boolean>(BrokerAdapterCub.class.getName()+"#queryIteratorCompleted", Boolean.class);

	protected final BrokerCub broker;
	/**
	 * Keyed by event ID; the LinkedHashMap keeps recording order, and getEvents hands out this
	 * same map, so later events appear in it.
	 */
	protected Map<String, Map<String, Object>> events = new LinkedHashMap<String, Map<String, Object>>();
	/**
	 * Compared by reference, so a close event pairs with a start only when the broker passes the
	 * same Query object; it maps each open iterator to its start event ID.
	 */
	private Map<Query, String> unclosedQueryToIDMap = new IdentityHashMap<Query, String>();
	/**
	 * Holds the IDs of started transactions not yet committed or rolled back; a stack, so nested
	 * transactions close in last-in-first-out order.
	 */
	private Stack<String> transactionIDs = new Stack<String>();
	/**
	 * Holds the IDs of borrowed connections not yet returned, matched last-in-first-out like
	 * transactions.
	 */
	private Stack<String> connectionIDs = new Stack<String>();
	/**
	 * When true, query result objects themselves are kept in the events, and not just their type
	 * and size.
	 */
	private boolean includeQueryResults;
	/**
	 * When non-null, receives saves and deletes in place of this log.
	 */
	private BeanAuditLog beanAuditLog;
	
	public BrokerAdapterCub(BrokerCub broker, boolean includeQueryResults, BeanAuditLog beanAuditLog) {
		this.broker = broker;
		this.beanAuditLog = beanAuditLog;
		// Listeners are attached before anything else is set, so events fire into this object from
		// the moment the constructor runs.
		broker.addQueryIteratorListener(queryIteratorListener);
		broker.addQueryListener(queryListener);
		broker.addSaveListener(saveListener);
		broker.addConnectionListener(connectionListener);
		broker.addTransactionListener(transactionListener);
		broker.addRetrieveReferenceListener(retrieveRefListener);
		setIncludeQueryResults(includeQueryResults);
	}
	
	public boolean isIncludeQueryResults() {
		return includeQueryResults;
	}

	public void setIncludeQueryResults(boolean includeQueryResults) {
		this.includeQueryResults = includeQueryResults;
	}

	public Map<String, Map<String, Object>> getEvents() {
		// Returns the internal map and not a copy.
		return events;
	}

	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordTransactionEvent(TransactionEventType type, boolean wasInTransaction, TransactionContainer container) {
		// Commit and rollback pop the latest start ID and derive their own from it: a first start
		// "transaction" is closed as "transaction-c", and a second start "transaction #1" rolled
		// back becomes "transaction #1-r". With an empty stack no ID is requested, and the default
		// shorthand is used.
		String summary;
		
		String requestedID = null;
		String complementaryID = null;
		if (type == TransactionEventType.COMMITTED) {
			complementaryID = transactionIDs.size() > 0 ? transactionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-c" : null;
			summary = "Committed";
		} else
		if (type == TransactionEventType.ROLLED_BACK) {
			complementaryID = transactionIDs.size() > 0 ? transactionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-r" : null;
			summary = "Rolled back";
		} else
		if (type == TransactionEventType.STARTED) {
			summary = "Started";
		} else {
			// Only a null type reaches this branch.
			throw new RuntimeException("Unrecognized event type: " + type);
		}
		
		Map<String, Object> newEvent = createEvent(EventType.TRANSACTION, null, -1, summary, requestedID);
		
		if (type == TransactionEventType.STARTED) {
			// The ID is pushed only after createEvent, because conflict resolution may have
			// changed the requested ID.
			transactionIDs.push(KEY_EVENT_ID.get(newEvent));
		}
		
		KEY_TRANSACTION_TYPE.put(newEvent, type);
		KEY_TRANSACTION_WAS_IN.put(newEvent, wasInTransaction);
		
		// Links the pair both ways, so the start event also learns the ID of its commit or
		// rollback.
		if (complementaryID != null) {
			String myID = KEY_EVENT_ID.get(newEvent);
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryID);
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryID), myID);
		}
		return newEvent;
	}
	
	/**
	 * One counter per event type, starting at zero; the first conflict gets " #1". The sequence is
	 * shared across all requested IDs of that type, so numbers may skip.
	 */
	private Map<EventType, AtomicLong> idCtrs = new HashMap<EventType, AtomicLong>();
	/**
	 * Every ID ever assigned, so an ID is never reused, even for a different event.
	 */
	private Collection<String> ids = new HashSet<String>();
	
	/**
	 * Creates the event.  Checks for a key conflict.
	 * @param eventType how to categorize this event
	 * @param properties data associated with the event
	 * @param duration how long it took to invoke the data.  Leave at -1 if there is no such duration
	 * @param summary a quick summary of the event that can help a reader
	 * @param requestedID pass a requested ID which, if possible, will be assigned to this event
	 * @return the newly created event map
	 */
	private Map<String, Object> createEvent(EventType eventType, Map properties, long duration, String summary, String requestedID) {
		// A null type is rejected before any state changes, so the ID sets stay untouched.
		if (eventType == null) {
			throw new NullPointerException();
		}
		
		Map<String, Object> event = new HashMap<String, Object>();
		
		// Caller properties go in first, before the standard entries are written.
		if (properties != null) {
			event.putAll(properties);
		}

		if (requestedID == null) {
			requestedID = eventType.shorthand;
		}
		
		// Resolves a taken ID by appending one counter suffix: a third save gets "save #2" if the
		// SAVE counter was at 1. Only one attempt is made.
		if (ids.contains(requestedID)) {
			long idCtr;
			synchronized(idCtrs) {
				AtomicLong counter = idCtrs.get(eventType);
				if (counter == null) {
					counter = new AtomicLong(0L);
					idCtrs.put(eventType, counter);
				}
				idCtr = counter.incrementAndGet();
			}
			
			requestedID += " #" + idCtr;
		}
		
		// If the suffixed ID is also already taken, an exception is thrown instead of retrying.
		if (ids.add(requestedID) == false) {
			throw new IllegalStateException("The ID \"" + requestedID + "\" is already in use.");
		}
		
		KEY_EVENT_ID.put(event, requestedID);
		KEY_SUMMARY.put(event, summary);
		KEY_EVENT_TYPE.put(event, eventType);
		// Wall-clock milliseconds at recording time, which is inside the listener callback.
		KEY_TIMESTAMP.put(event, System.currentTimeMillis());
		KEY_STACKTRACE.put(event, getStackTrace());
		
		// A negative duration, passed as -1 by callers, means the event has none, and the key is
		// left out.
		if (duration >= 0) {
			KEY_DURATION.put(event, duration);
		}

		// store the event
		events.put(requestedID, event);
		
		return event;
	}
	
	private String getStackTrace() {
		// Builds a newline-joined trace of the current thread, dropping the leading frames.
		// BrokerCub is in this same package, so the broker's own leading frames are skipped
		// together with this adapter's and listeners' frames, and the trace starts at the first
		// outside caller.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		
		String packageName = BrokerAdapterCub.class.getName();
		// Cuts the class name at its last dot, giving the package prefix this class lives in.
		packageName = packageName.substring(0, packageName.lastIndexOf('.'));
		
		for (int index = 0; index < elements.length; index++) {
			String className = elements[index].getClassName();
			
			boolean include = true;
			// The first frame is normally Thread.getStackTrace itself and is always dropped.
			if (elements[index].getMethodName().equals("getStackTrace") && elements[index].getClassName().equals("java.lang.Thread") && index == 0) {
				include = false;
			} 
			
			// skip this package's leading frames
			if (include && className.startsWith(packageName)) {
				// Package frames are dropped only while nothing has been appended; once an outside
				// frame is kept, later package frames deeper in the stack are kept too.
				include = sb.length() > 0;
			}
			
			if (include) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(elements[index].toString());
			}
		}
		
		return sb.toString();
	}

	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordConnectionEvent(BrokerConnectionListener.BrokerConnectionEvent event) {
		// Turns the enum name into a sentence: CONNECTION_BORROWED becomes "connection borrowed",
		// then "Connection borrowed".
		String summary = event.getType().toString().toLowerCase().replace("_", " ");
		summary = Character.toUpperCase(summary.charAt(0)) + summary.substring(1);
		
		String requestedID = null;
		String complementaryID = null;
		// Only a return closes a pair, popping the most recent borrow; for an ID of "connection
		// #4" the return is "connection #4-r".
		if (event.getType() == BrokerConnectionListener.EventType.CONNECTION_RETURNED) {
			complementaryID = connectionIDs.size() > 0 ? connectionIDs.pop() : null;
			requestedID = complementaryID != null ? complementaryID + "-r" : null;
		}
		
		// The connection event's own data is copied into the recorded map as its base properties.
		Map<String, Object> newEvent = createEvent(EventType.CONNECTION, event.getData(), -1, summary, requestedID);
		
		if (event.getType() == BrokerConnectionListener.EventType.CONNECTION_BORROWED) {
			// Only borrow events are pushed, so events of other kinds are logged unpaired.
			connectionIDs.push(KEY_EVENT_ID.get(newEvent));
		}
		
		if (complementaryID != null) {
			String myID = KEY_EVENT_ID.get(newEvent);
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryID);
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryID), myID);
		}
		
		return newEvent;
	}
	
	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordDeletedBean(X2BaseBean bean, long duration, List<ValidationError> errors) {
		// With an audit log present, the delete is passed on and not logged here, and the caller
		// receives null.
		if (beanAuditLog != null) {
			beanAuditLog.deletedBean(broker, bean, duration, errors);
			return null;
		}
		
		// The bean's oid serves as the summary; the bean's non-null column values are snapshotted
		// at recording time.
		Map<String, Object> newEvent = createEvent(EventType.DELETE, null, duration, bean.getOid(), null);
		KEY_BEAN_MAP.put(newEvent, getBeanMap(bean));
		if (errors != null) {
			// The error list is copied, so later changes by the broker do not alter the event.
			KEY_VALIDATION_ERRORS.put(newEvent, new ArrayList(errors));
		}
		
		return newEvent;
	}
	
	/**
	 * A map in the form column -> value that contains persisted (non-null) values of the provided bean.
	 */
	public static Map<String, Object> getBeanMap(X2BaseBean bean) {
		// Keys are the column paths' string forms, and null columns are left out, so a missing key
		// means the value was null.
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
	
	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordSavedBean(X2BaseBean bean, DataDictionary dictionary, List<ValidationError> errors, long duration, boolean bypassEvents, boolean bypassLastModifiedTime, Map<String, Object> dirtyMembers, boolean newBean) {
		// Like deletes, saves go to the audit log when one is set, and null is returned.
		if (beanAuditLog != null) {
			beanAuditLog.savedBean(broker, bean, dictionary, duration, errors, dirtyMembers, newBean);
			return null;
		}

		Map<String, Object> newEvent = createEvent(EventType.SAVE, null, duration, bean.getOid(), null);
		KEY_BEAN_MAP.put(newEvent, getBeanMap(bean));
		
		if (errors != null) {
			KEY_VALIDATION_ERRORS.put(newEvent, new ArrayList(errors));
		}

		if (dictionary != null) {
			KEY_SAVE_DATA_DICTIONARY.put(newEvent, dictionary);
		}
		KEY_SAVE_BYPASS_EVENTS.put(newEvent, bypassEvents);
		KEY_SAVE_BYPASS_LAST_MODIFIED_TIME.put(newEvent, bypassLastModifiedTime);
		KEY_SAVE_NEW_BEAN.put(newEvent, newBean);
		
		// A new bean gets an empty dirty map, whatever map was passed; for an existing bean the
		// map must be non-null, since the conversion reads it.
		if (newBean) {
			KEY_SAVE_DIRTY_MEMBERS.put(newEvent, new HashMap<String, Object>());
		} else {
			KEY_SAVE_DIRTY_MEMBERS.put(newEvent, convertKeyFromOidToJavaName(bean.getClass(), dirtyMembers));
		}
		
		return newEvent;
	}

	/**
	 * Converts the provided map's keys to be java names
	 * @param beanClass the class stemming the provided map
	 * @param map uses the column name (oid) as the key
	 */
	public static Map<String, Object> convertKeyFromOidToJavaName(Class beanClass, Map<String, Object> map) {
		// Walks the table's columns and copies each entry whose key is a column oid under that
		// column's path string; keys that match no column are dropped.
		Map<String, Object> newMap = new HashMap<String, Object>();
		
		BeanTablePath btp = BeanTablePath.getTable(beanClass);
		for (BeanColumnPath bcp : btp.getColumns()) {
			String columnOid = bcp.getColumnOid();
			if (map.containsKey(columnOid)) {
				newMap.put(bcp.toString(), map.get(columnOid));
			}
		}
		
		return newMap;
	}

	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordRetrievedReference(X2BaseBean bean, String relationship, long duration) {
		Map properties = new HashMap<String, Object>();
		// Relationship and bean go in as properties so that createEvent copies them into the new
		// event.
		KEY_RELATIONSHIP.put(properties, relationship);
		KEY_BEAN.put(properties, bean);
		
		// The summary is the bean's oid, then "#", then the relationship name.
		String summary = bean.getOid() + "#" + relationship;
		Map<String, Object> newEvent = createEvent(EventType.RETRIEVE_REFERENCE, properties, duration, summary, null);
		
		return newEvent;
	}


	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordQueryResult(Query query, Object queryResult, long duration) {
		Class baseClass = query.getBaseClass();
		
		// Builds summaries such as "Person; list[3];", "map[0];" when there is no base class, or
		// "Person; null" when the result was null.
		String summary = baseClass == null ? "" : baseClass.getSimpleName() + "; ";

		if (queryResult instanceof List) {
			summary += "list[" + ((List)queryResult).size() + "];";
		} else
		if (queryResult instanceof Map) {
			summary += "map[" + ((Map)queryResult).size() + "];";
		} else {
			summary += queryResult == null ? "null" : queryResult.getClass().getSimpleName();
		}

		Map<String, Object> newEvent = createEvent(EventType.QUERY_RESULT, null, duration, summary, null);
		
		KEY_QUERY.put(newEvent, query);

		// Without this flag only the type and size are kept, so large results are not held by the
		// log.
		if (isIncludeQueryResults()) {
			KEY_QUERY_RESULT.put(newEvent, queryResult);
		}
		
		if (queryResult != null) {
			KEY_QUERY_RESULT_TYPE.put(newEvent, queryResult.getClass());
		}
		
		// Sizes are recorded for List and Map results only; a Collection that is neither gets its
		// class name in the summary and no size.
		if (queryResult instanceof List) {
			KEY_QUERY_RESULT_SIZE.put(newEvent, ((List)queryResult).size());
		}
		
		if (queryResult instanceof Map) {
			KEY_QUERY_RESULT_SIZE.put(newEvent, ((Map)queryResult).size());
		}
		
		return newEvent;
	}

	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordQueryOperation(Query query, int affectedRows, long duration) {
		// Gives summaries like "UpdateQuery for Person; 4 records."; the query must have a base
		// class here, unlike in recordQueryResult.
		String summary = query.getClass().getSimpleName() + " for " + query.getBaseClass().getSimpleName() + "; " + affectedRows + " records.";

		Map<String, Object> newEvent = createEvent(EventType.QUERY_OPERATION, null, duration, summary, null);

		KEY_QUERY.put(newEvent, query);
		KEY_QUERY_OPERATION_COUNT.put(newEvent, affectedRows);
		
		return newEvent;
	}

	/**
	 * Creates an event map consisting of the information provided by the listener.
	 */
	protected Map<String, Object> recordQueryIterator(boolean started, Query query, long duration, long retrieved, long removed, QueryType queryType, boolean completed) {
		String requestedID = null;
		String complementaryEventId = null;
		
		String summary;
		if (started) {
			// Start summaries read "Regular query for Person" or "Report query for Person".
			summary = queryType.toString().toLowerCase();
			summary = Character.toUpperCase(summary.charAt(0)) + summary.substring(1);
			summary += " query for " + query.getBaseClass().getSimpleName();
		} else {
			// Removing the entry ends the pairing; a close with no recorded start gets a plain
			// numbered "iterator" ID and no link.
			complementaryEventId = unclosedQueryToIDMap.remove(query);
			if (complementaryEventId != null) {
				// Completed and aborted closes both use "-c", so only KEY_QUERY_ITERATOR_COMPLETED
				// tells them apart.
				requestedID = complementaryEventId + "-c";
			}
			summary = "Iterator ";
			if (completed) {
				summary += "completed.";
			} else {
				summary += "aborted.";
			}
		}
		
		Map<String, Object> newEvent = createEvent(EventType.QUERY_ITERATOR, null, duration, summary, requestedID);
		
		String myID = KEY_EVENT_ID.get(newEvent);
		if (started) {
			// A second start with the same Query object before its close replaces this entry, so
			// the close pairs with the later start.
			unclosedQueryToIDMap.put(query, myID);
		}
		
		if (complementaryEventId != null) {
			KEY_COMPLEMENTARY_EVENT_ID.put(newEvent, complementaryEventId);
			KEY_COMPLEMENTARY_EVENT_ID.put(getEvents().get(complementaryEventId), myID);
		}
		
		KEY_QUERY.put(newEvent, query);
		KEY_QUERY_ITERATOR_START.put(newEvent, started);
		// Start events store -1 here; close events store the counts the iterator reported.
		KEY_QUERY_ITERATOR_ELEMENTS_RETRIEVED.put(newEvent, retrieved);
		KEY_QUERY_ITERATOR_ELEMENTS_REMOVED.put(newEvent, removed);
		KEY_QUERY_ITERATOR_TYPE.put(newEvent, queryType);
		KEY_QUERY_ITERATOR_COMPLETED.put(newEvent, completed);
		
		return newEvent;
	}

	@Override
	public void close() {
		// Only the listeners are detached; the events already recorded and the pending pairing
		// state stay in place.
		broker.removeQueryIteratorListener(queryIteratorListener);
		broker.removeQueryListener(queryListener);
		broker.removeSaveListener(saveListener);
		broker.removeConnectionListener(connectionListener);
		broker.removeTransactionListener(transactionListener);
		broker.removeRetrieveReferenceListener(retrieveRefListener);
	}
}
