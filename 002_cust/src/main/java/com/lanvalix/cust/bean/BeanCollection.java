/*
 * Keeps a multiset of beans as a TreeMap from each distinct element to an AtomicInteger count,
 * ordered by an OidComparator that compares OIDs and gives beans without an OID an identity index
 * the first time it sees them. Reads hold the read lock and changes hold the write lock of one
 * ReentrantReadWriteLock. MapIterator expands every key count times and checks modCount, failing
 * once the collection changes other than through that iterator. Query methods wrap the collection
 * in a BeanIterableImpl with an accept-all filter, while sortBy builds a column-sorted array
 * snapshot. Every change must reset cachedSize to null so size() recomputes it.
 */
package com.lanvalix.cust.bean;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BeanCollection<B> implements BeanIterable<B>, Collection<B>, Serializable {
	/**
	 * Map iterator for the keys. Supports counts by returning each key "count"
	 * times over.
	 *
	 * @param <B>
	 *            element type
	 */
	private static class MapIterator<B> implements Iterator<B> {
		Iterator<Map.Entry<B, AtomicInteger>> iter;
		B currentElement;
		/**
		 * How many more times currentElement will be returned; an entry with count 3 yields its
		 * key three times before the iterator moves on.
		 */
		int remaining = 0;
		/**
		 * The live counter stored in the map, so decrementing it in remove() changes the owner's
		 * count directly.
		 */
		AtomicInteger currentCount;
		boolean nextCalled = false;
		/**
		 * Null for the private maps built by sortBy; then no locking, modCount check or identity
		 * cleanup takes place.
		 */
		BeanCollection owner;
		long originalModCount;

		/**
		 * Records the owner's modCount at creation and primes the first entry so hasNext() can
		 * answer from remaining.
		 */
		MapIterator(Map<B, AtomicInteger> data, BeanCollection owner) {
			iter = data.entrySet().iterator();
			this.owner = owner;
			if (this.owner != null) {
				originalModCount = owner.modCount;
			}

			queueNext();
		}

		/**
		 * Moves to the next key to count, if needed.
		 */
		private void queueNext() {
			if (iter.hasNext()) {
				Map.Entry<B, AtomicInteger> entry = iter.next();
				currentElement = entry.getKey();
				currentCount = entry.getValue();
				remaining = currentCount.intValue();
			} else {
				currentCount = null;
				currentElement = null;
				remaining = 0;
			}
		}

		@Override
		public boolean hasNext() {
			validateModCount();

			if (remaining > 0) {
				return true;
			}
			return iter.hasNext();
		}

		@Override
		public B next() {
			validateModCount();

			Lock lock = owner == null ? null : owner.readLock;

			if (lock != null) {
				lock.lock();
			}
			try {
				// Once the current key is used up, moves to the next entry; if there is none,
				// remaining stays 0 and NoSuchElementException follows.
				if (remaining == 0) {
					queueNext();
				}

				if (remaining <= 0) {
					throw new NoSuchElementException();
				}
				remaining--;
				nextCalled = true;
				return currentElement;
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		}

		@Override
		public void remove() {
			validateModCount();

			// remove() is allowed once per call to next(), and not before the first next().
			if (!nextCalled) {
				throw new IllegalStateException();
			}

			Lock lock = owner == null ? null : owner.writeLock;
			if (lock != null) {
				lock.lock();
			}
			try {

				nextCalled = false;
				// Removing the last copy drops the entry and its identity index; otherwise one
				// copy is taken off. With count 2, next() then remove() leaves count 1, and the
				// following next() still returns the same key because remaining was already 1.
				if (currentCount.intValue() == 1) {
					iter.remove();
					if (owner != null) {
						owner.oidComparator.removeIdentity(currentElement);
					}
				} else {
					currentCount.decrementAndGet();
				}

				if (owner != null) {
					owner.cachedSize = null;
					owner.modCount++;
					// Resyncs this iterator with its own change, so it keeps working while other
					// open iterators fail.
					originalModCount = owner.modCount;
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		}

		private void validateModCount() {
			if (owner != null && originalModCount != owner.modCount) {
				throw new ConcurrentModificationException();
			}
		}
	}

	/**
	 * Compares on the given columns, then on OID. If there is no OID it will
	 * compare on identity.
	 */
	static class OidComparator implements Comparator {
		/**
		 * Maps beans that have no OID, by reference, to increasing numbers handed out in the order
		 * they are first compared, so distinct OID-less beans never compare equal.
		 */
		IdentityHashMap<X2BaseBean, Integer> identityMap = new IdentityHashMap<X2BaseBean, Integer>();
		AtomicInteger identityCtr = new AtomicInteger(0);
		BeanColumnPath[] columns;
		boolean ascending;

		OidComparator(boolean ascending, BeanColumnPath... columns) {
			this.columns = columns;
			this.ascending = ascending;
		}

		@Override
		public int compare(Object t1, Object t2) {
			// A null element sorts after everything here, unlike a null column value, which
			// compareColumns puts first.
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t1 == null) {
				return 1;
			}
			if (t2 == null) {
				return -1;
			}

			X2BaseBean b1 = (X2BaseBean) t1;
			X2BaseBean b2 = (X2BaseBean) t2;

			// order by columns, if available
			int i = compareColumns(b1, b2);

			// order by oid(if available), else by identity
			if (i != 0) {
				// ascending only flips the column result; the OID and identity tie-break below
				// always runs ascending.
				return ascending ? i : -i;
			}

			// b1 is registered before the b1 == b2 check, so even comparing a bean with itself
			// gives it an identity index.
			Integer index1 = identityMap.get(b1);
			String oid1 = b1.getOid();
			if (index1 == null && oid1 == null) {
				index1 = new Integer(identityCtr.incrementAndGet());
				identityMap.put(b1, index1);
			}
			if (b1 == b2) {
				return 0;
			}
			Integer index2 = identityMap.get(b2);
			String oid2 = b2.getOid();
			if (index2 == null && oid2 == null) {
				index2 = new Integer(identityCtr.incrementAndGet());
				identityMap.put(b2, index2);
			}

			// Beans seen earlier sort first, e.g. indexes 1 and 2 give -1.
			if (index1 != null && index2 != null) {
				// both have identities, order by identity access
				return index1.compareTo(index2);
			}

			// A registered OID-less bean sorts before a bean that has an OID.
			if (index1 == null && index2 != null) {
				return -1;
			}
			if (index1 != null && index2 == null) {
				return 1;
			}

			// neither have identity
			// order by oid
			return oid1.compareTo(oid2);
		}

		/**
		 * Reads each column's value through its path string; the first column whose values differ
		 * decides, and a null value sorts before a non-null one.
		 */
		private int compareColumns(X2BaseBean b1, X2BaseBean b2) {
			for (BeanColumnPath column : columns) {
				Comparable t1 = (Comparable) b1.getFieldValueByBeanPath(column.toString());
				Comparable t2 = (Comparable) b2.getFieldValueByBeanPath(column.toString());

				// nulls first
				if (t1 == null && t2 != null) {
					return -1;
				}
				if (t1 != null && t2 == null) {
					return 1;
				}
				if (t1 != null && t2 != null) {
					int cmp = t1.compareTo(t2);
					if (cmp != 0) {
						return cmp;
					}
				}
			}
			return 0;
		}

		/**
		 * Restarts numbering from 0; called only by clear(), when no keys remain that use the old
		 * indexes.
		 */
		void clearIdentities() {
			identityMap = new IdentityHashMap<X2BaseBean, Integer>();
			identityCtr = new AtomicInteger(0);
		}

		void removeIdentity(Object o) {
			identityMap.remove(o);
		}
	}

	/**
	 * Passes every bean, so iterables built from this collection start with all its elements.
	 */
	private static final BeanFilter ACCEPT_ALL_FILTER = new BeanFilter() {
		@Override
		public boolean accept(Object bean) {
			return true;
		}
	};

	/**
	 * Sorted map that contains counts for our elements. This is where our actual
	 * data resides.
	 */
	private Map<B, AtomicInteger> map;

	/**
	 * Cached size. Set this to null whenever a change is made.
	 */
	private Integer cachedSize;

	/**
	 * Comparison object to make keys unique and sorted.
	 */
	OidComparator oidComparator;

	/*
	 * reader/writer, access locks
	 */
	protected ReentrantReadWriteLock lock;
	/**
	 * Both views of lock are read by MapIterator through its owner, so they must exist before any
	 * iterator is created.
	 */
	protected ReentrantReadWriteLock.ReadLock readLock;
	protected ReentrantReadWriteLock.WriteLock writeLock;

	/**
	 * Every change increments this; iterators compare it with the value they recorded.
	 */
	long modCount = Long.MIN_VALUE; // optimistic modcounting for iterators

	public BeanCollection() {
		initialize();
	}

	public BeanCollection(Iterable<B> c) {
		this();
		addAll(c);
	}

	public BeanCollection(@SuppressWarnings("unchecked") B... array) {
		this();
		addAll(Arrays.asList(array));
	}

	/**
	 * With no columns the comparator orders by identity index or OID only, so two distinct beans
	 * with the same OID share one key and its count.
	 */
	private void initialize() {
		oidComparator = new OidComparator(true);
		map = new TreeMap<B, AtomicInteger>(oidComparator);

		lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
	}

	/*
	 * Serialization
	 */

	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject accepts only format 0 and throws IOException for anything else.
		out.writeInt(0); // version no., allows us to change the serialized format
		readLock.lock();
		try {
			// Writes the number of distinct keys, not size(), followed by each key and its count.
			out.writeInt(map.size());
			for (Map.Entry<B, AtomicInteger> entry : map.entrySet()) {
				out.writeObject(entry.getKey());
				out.writeInt(entry.getValue().intValue());
			}
		} finally {
			readLock.unlock();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version == 0) {
			// writeObject stores neither the comparator nor the locks, so they are rebuilt here
			// before entries are put back; identity indexes are handed out afresh as entries are
			// inserted.
			initialize();
			writeLock.lock();
			try {
				int size = in.readInt();
				for (int i = 0; i < size; i++) {
					@SuppressWarnings("unchecked") B obj = (B) in.readObject();
					int count = in.readInt();
					map.put(obj, new AtomicInteger(count));
				}
			} finally {
				writeLock.unlock();
			}
		} else {
			throw new IOException("This object was serialized using a newer serialization model.");
		}
	}

	/*
	 * Filtering Methods
	 */

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
		// The read lock covers only the creation of the iterable, not its later use.
		readLock.lock();
		try {
			return getIterable().whereEqualTo(column, value);
		} finally {
			readLock.unlock();
		}
	}

	private BeanIterable<B> getIterable() {
		return new BeanIterableImpl(this, ACCEPT_ALL_FILTER);
	}

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
		readLock.lock();
		try {
			return getIterable().whereIn(column, values);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, V... values) {
		// Wraps the varargs in a list and takes the Collection overload, which does the locking.
		return whereIn(column, Arrays.asList(values));
	}

	@Override
	public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterThan(BeanColumnPath<Z, ?, V> column,
			V value) {
		readLock.lock();
		try {
			return getIterable().whereGreaterThan(column, value);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterOrEqual(
			BeanColumnPath<Z, ?, V> column, V value) {
		readLock.lock();
		try {
			return getIterable().whereGreaterOrEqual(column, value);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserThan(BeanColumnPath<Z, ?, V> column,
			V value) {
		readLock.lock();
		try {
			return getIterable().whereLesserThan(column, value);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserOrEqual(
			BeanColumnPath<Z, ?, V> column, V value) {
		readLock.lock();
		try {
			return getIterable().whereLesserOrEqual(column, value);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
		readLock.lock();
		try {
			return getIterable().whereNotEqualTo(column, value);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
		readLock.lock();
		try {
			return getIterable().whereNotIn(column, values);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, V... values) {
		return whereNotIn(column, Arrays.asList(values));
	}

	@Override
	public <Z extends X2BaseBean> BeanIterable<Z> sortBy(BeanColumnPath<Z, ?, ?>... columns) {
		return sortBy(true, columns);
	}

	@Override
	public <Z extends X2BaseBean> BeanIterable<Z> sortBy(boolean ascending, BeanColumnPath<Z, ?, ?>... columns) {
		readLock.lock();
		try {
			// make sure all columns come from the same bean type
			for (int i = 1; i < columns.length; i++) {
				if (!columns[0].getBeanType().equals(columns[i].getBeanType())) {
					throw new IllegalArgumentException("All columns must originate from the same bean type. "
							+ columns[0].getBeanType().getName() + "#" + columns[0].toString() + "!="
							+ columns[i].getBeanType().getName() + "#" + columns[i].toString());
				}
			}

			// create a new map, sorted by these criteria, and return it
			Map<B, AtomicInteger> newMap = new TreeMap<B, AtomicInteger>(new OidComparator(ascending, columns));

			// filter on beanType
			BeanIterableImpl.FilterClass<Z> typeFilter = new BeanIterableImpl.FilterClass<Z>(columns[0].getBeanType());

			// only keep beans included in the filter
			for (Map.Entry<B, AtomicInteger> entry : this.map.entrySet()) {
				// Only entries accepted by FilterClass for the first column's bean type are kept;
				// the same count objects are shared, not copied.
				if (typeFilter.accept(entry.getKey())) {
					newMap.put(entry.getKey(), entry.getValue());
				}
			}

			// simply create an iterable to return
			Iterator<Z> iter = new MapIterator(newMap, null);
			@SuppressWarnings("unchecked") X2BaseBean[] array =
					(X2BaseBean[]) Array.newInstance(columns[0].getBeanType(), size(newMap));
			int index = 0;
			while (iter.hasNext()) {
				array[index++] = iter.next();
			}

			// The result is a fixed snapshot, so later changes to this collection do not show in
			// it.
			return new BeanIterableImpl(Arrays.asList(array), ACCEPT_ALL_FILTER);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <Z> BeanIterable<Z> where(BeanFilter filter) {
		readLock.lock();
		try {
			return getIterable().where(filter);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <Z> BeanIterable<Z> where(Class<Z> beanType) {
		readLock.lock();
		try {
			return getIterable().where(beanType);
		} finally {
			readLock.unlock();
		}
	}

	/*
	 * Operation Methods
	 */

	@Override
	public B getSingleton() throws MultipleMatchesException {
		readLock.lock();
		try {
			return getIterable().getSingleton();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> Map<V, Z> toSingletonMap(BeanColumnPath<Z, ?, V> column)
			throws MultipleMatchesException {
		readLock.lock();
		try {
			return getIterable().toSingletonMap(column);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <V, Z extends X2BaseBean> Map<V, BeanCollection<Z>> toCollectionMap(BeanColumnPath<Z, ?, V> column) {
		readLock.lock();
		try {
			return getIterable().toCollectionMap(column);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public Iterator<B> iterator() {
		readLock.lock();
		try {
			// The iterator itself takes the locks in next() and remove(); hasNext() takes none.
			return new MapIterator(map, this);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public int size() {
		readLock.lock();
		try {
			// Computed once from the counts and kept until a change sets it back to null.
			if (cachedSize == null) {
				cachedSize = size(map);
			}
			return cachedSize.intValue();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Gets total element count in a map.
	 */
	private static int size(Map<?, AtomicInteger> data) {
		// Adds up all counts, e.g. counts 2 and 1 give 3.
		int sum = 0;
		for (AtomicInteger count : data.values()) {
			sum += count.intValue();
		}
		return sum;
	}

	@Override
	public boolean isEmpty() {
		readLock.lock();
		try {
			return map.isEmpty();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {
		readLock.lock();
		try {
			String oid;
			if (o instanceof X2BaseBean) {
				oid = ((X2BaseBean) o).getOid();
			} else {
				oid = null;
			}

			// An OID-less bean already registered is found by reference without a map lookup.
			if (oidComparator.identityMap.containsKey(o)) {
				return true;
			}

			// An unregistered object with no OID, including any non-bean, is reported absent
			// before the lookup, because the comparator would otherwise register it as a side
			// effect.
			if (oid == null && o != null) {
				return false;
			}

			return map.containsKey(o);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public Object[] toArray() {
		readLock.lock();
		try {
			return toArray(new Object[size()]);
		} finally {
			readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] dest) {
		readLock.lock();
		try {
			int size = size();

			// A larger array is filled from index 0 and its remaining slots are left unchanged.
			if (dest.length < size) {
				dest = (T[]) Array.newInstance(dest.getClass().getComponentType(), size);
			}

			// Reacquiring the read lock here works because the lock is reentrant.
			Iterator<B> i = iterator();
			int j = 0;
			while (i.hasNext()) {
				dest[j++] = (T) i.next();
			}
			return dest;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean add(B e) {
		writeLock.lock();
		try {
			// The lookup and put go through oidComparator, which is where an OID-less bean gets
			// its identity index; equal keys share one counter.
			AtomicInteger n = map.get(e);
			if (n == null) {
				n = new AtomicInteger(0);
				map.put(e, n);
			}
			n.incrementAndGet();
		} finally {
			// Reset in finally, so a failed put still invalidates the cached size; add() always
			// reports true.
			cachedSize = null;
			modCount++;
			writeLock.unlock();
		}
		return true;
	}

	@Override
	public boolean remove(Object o) {
		writeLock.lock();
		try {
			String oid;
			if (o instanceof X2BaseBean) {
				oid = ((X2BaseBean) o).getOid();
			} else {
				oid = null;
			}

			// Same guard as contains(): an unregistered OID-less object returns false without a
			// lookup that would register it.
			if (oid == null && o != null && !oidComparator.identityMap.containsKey(o)) {
				return false;
			}

			AtomicInteger i = map.get(o);
			if (i == null) {
				return false;
			}

			// an item was removed
			if (i.decrementAndGet() == 0) {
				map.remove(o);
				oidComparator.identityMap.remove(o);
			}

			cachedSize = null;
			modCount++;
		} finally {
			writeLock.unlock();
		}
		return true;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		readLock.lock();
		try {
			// An empty argument gives true; each element goes through contains().
			for (Object e : c) {
				if (!contains(e)) {
					return false;
				}
			}
			return true;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean addAll(Collection<? extends B> c) {
		// The cast selects the Iterable overload instead of calling this method again.
		return addAll((Iterable) c);
	}

	/**
	 * The write lock is reentrant, so add() can lock again; since add() always returns true, the
	 * result is true only when c has elements.
	 */
	public boolean addAll(Iterable<? extends B> c) {
		writeLock.lock();
		try {
			int sum = 0;
			for (B e : c) {
				if (add(e)) {
					sum++;
				}
			}
			return sum > 0;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		writeLock.lock();
		try {
			boolean modified = false;
			for (Object x : c) {
				// Repeats until every copy of x is gone, so a key with count 3 is removed three
				// times.
				while (remove(x)) {
					modified = true;
				}
			}
			return modified;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		writeLock.lock();
		try {
			boolean modified = false;
			// A writer may also take the read lock, so the iterator works under the held write
			// lock; each copy is tested separately against c.
			Iterator<B> it = iterator();
			while (it.hasNext()) {
				if (!c.contains(it.next())) {
					it.remove();
					modified = true;
				}
			}
			if (modified) {
				cachedSize = null;
			}
			return modified;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void clear() {
		writeLock.lock();
		try {
			// Identity indexes are reset only together with the keys that used them; modCount
			// moves only when something was removed.
			if (!map.isEmpty()) {
				map.clear();
				oidComparator.clearIdentities();
				modCount++;
			}
		} finally {
			cachedSize = null;
			writeLock.unlock();
		}
	}

	@Override
	public int hashCode() {
		readLock.lock();
		try {
			int h = 0;
			for (Map.Entry<B, AtomicInteger> entry : map.entrySet()) {
				B key = entry.getKey();
				// Sum of each key's hash times its count, so order does not matter; a key hashing
				// to 5 with count 2 adds 10.
				h += (key == null ? 0 : key.hashCode()) * entry.getValue().intValue();
			}
			return h;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean equals(Object obj) {
		readLock.lock();
		try {
			if (!(obj instanceof Collection)) {
				return false;
			}

			// Also holds the other collection's read lock when it is a BeanCollection, so neither
			// side changes during the comparison.
			ReentrantReadWriteLock.ReadLock otherLock = obj instanceof BeanCollection
					? ((BeanCollection) obj).readLock : null;
			if (otherLock != null) {
				otherLock.lock();
			}

			try {
				return BeanCollection.equals(this, ((Collection) obj));
			} finally {
				if (otherLock != null) {
					otherLock.unlock();
				}
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Compares two collections to check if they hold the same elements.
	 */
	static boolean equals(Collection first, Collection second) {
		// sizes must match, and every element of the 1st collection must be
		// in the 2nd collection

		int firstSize = first.size();
		// Both sizes count repeated elements, so counts must add up to the same total.
		int secondSize = second.size();

		if (firstSize != secondSize) {
			return false;
		}

		for (Object x : first) {
			if (!second.contains(x)) {
				return false;
			}
		}

		/*
		 * Remove each element of the 1st collection from a copy of the 2nd, so
		 * that repeated elements are matched by count.
		 */
		LinkedList copy = new LinkedList();
		copy.addAll(second);
		for (Object element : first) {
			if (!copy.remove(element)) {
				// every bean present in 1st collection must be in the 2nd
				// collection
				return false;
			}
		}

		// if there are no additional beans in 2nd collection, it contains all
		// elements in 1st collection.
		return copy.size() == 0;
	}

	@Override
	public BeanCollection<B> clone() {
		readLock.lock();
		try {
			// The Iterable constructor re-adds every copy through a new comparator, so identity
			// indexes are assigned afresh.
			BeanCollection<B> copy = new BeanCollection<B>(this);
			// The total count is the same, so the cached value stays valid.
			copy.cachedSize = cachedSize;
			return copy;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public String toString() {
		// Produces "[a, b]", listing an element once per copy.
		Iterator<B> it = iterator();
		if (!it.hasNext()) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
			B e = it.next();
			sb.append(e);
			if (!it.hasNext()) {
				return sb.append(']').toString();
			}
			sb.append(',').append(' ');
		}
	}
}
