/*
 * Stores beans as a multiset: a TreeMap ordered by OidComparator maps each distinct bean to an
 * AtomicInteger count, so adding an equal bean again raises its count instead of adding a key. A
 * ReentrantReadWriteLock guards the map. Readers such as size, contains and the query methods take
 * the read lock, while add, remove and bulk changes take the write lock, relying on reentrancy
 * when one locked method calls another. Query methods wrap the collection in a BeanIterableImpl
 * with an accept-all filter and delegate to it. Iteration goes through MapIterator, which yields
 * each key as many times as its count and uses modCount to detect outside changes, while
 * cachedSize holds the summed counts until a change clears it.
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

/**
 * <p>A collection of Beans.</p>
 * 
 * <p>Beans are kept in a map ordered by oid, with a count for each bean, so
 * the same bean may be added more than once. Two beans are considered to be
 * equal iff they have the same oid; beans without an oid are told apart by
 * identity.</p>
 * 
 * <p><strong>This class implements the {@link BeanIterable} interface and as
 * such, queries like
 * {@link #where(Class)} are available to function on the bean collection.</strong></p>
 * 
 * 
 * @param <B> Type of bean stored by this collection.
 */
public class BeanCollection<B> implements BeanIterable<B>, Collection<B>, Serializable {

    /**
     * An iterator over a map of B -> AtomicInteger entries.
     * Each entry in the map is assumed to have a count greater than 0.
     */
    private static class MapIterator<B> implements Iterator<B> {
        /**
         * Walks the given map's own entries, so removals made through this iterator change the
         * live map.
         */
        Iterator<Map.Entry<B, AtomicInteger>> iter;
        B                                     currentElement;
        /**
         * How many more times currentElement will be returned before moving on to the next entry.
         */
        int                                   remaining = 0;
        AtomicInteger                         currentCount;
        /**
         * Set by next and cleared by remove, so remove is allowed once per next call.
         */
        boolean                               nextCalled = false;
        /**
         * May be null, as in sortBy; then no locking and no modification check take place.
         */
        BeanCollection                        owner;
        long                                  originalModCount;

        MapIterator(Map<B, AtomicInteger> data, BeanCollection owner) {
            this.iter = data.entrySet().iterator();
            this.owner = owner;
            if (this.owner != null) {
                // Snapshot of the owner's modCount; any add, remove or clear made other than
                // through this iterator changes it and makes the next call throw.
                originalModCount = owner.modCount;
            }
            // Preloads the first entry so hasNext can answer from remaining without advancing.
            queueNext();
        }

        /**
         * Moves to the next map entry and reloads remaining from its count, or sets all three
         * fields to null or 0 at the end. Example: entries {A:2, B:1} give A, A, then this loads B
         * with remaining 1.
         */
        private void queueNext() {
            if (iter.hasNext()) {
                Map.Entry<B, AtomicInteger> e = iter.next();
                currentElement = e.getKey();
                currentCount = e.getValue();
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
            // Counts are assumed above zero, so one more map entry means at least one more
            // element.
            return iter.hasNext();
        }

        @Override
        public B next() {
            validateModCount();
            Lock lock = owner == null ? null : owner.readLock;
            if (lock != null)
                lock.lock();
            try {
                // Advance only once every copy of the current entry has been returned.
                if (remaining == 0) {
                    queueNext();
                }
                if (remaining > 0) {
                    remaining--;
                    nextCalled = true;
                    return currentElement;
                }
                throw new NoSuchElementException();
            } finally {
                if (lock != null)
                    lock.unlock();
            }
        }

        @Override
        public void remove() {
            validateModCount();
            if (!nextCalled) {
                throw new IllegalStateException();
            }
            Lock lock = owner == null ? null : owner.writeLock;
            if (lock != null)
                lock.lock();
            try {
                nextCalled = false;
                // The last copy removes the whole entry and its comparator identity index;
                // otherwise only the count drops, which the owner sees because its map holds the
                // same AtomicInteger.
                if (currentCount.intValue() == 1) {
                    iter.remove();
                    if (owner != null)
                        owner.oidComparator.removeIdentity(currentElement);
                } else {
                    currentCount.decrementAndGet();
                }
                if (owner != null) {
                    // Clearing the cached size and bumping modCount makes other iterators fail
                    // fast, while resyncing this iterator's snapshot lets it keep working.
                    owner.cachedSize = null;
                    // Adjust modcount of owner to accommodate the removal.
                    owner.modCount++;
                    originalModCount = owner.modCount;
                }
            } finally {
                if (lock != null)
                    lock.unlock();
            }
        }

        private void validateModCount() {
            if (owner != null && originalModCount != owner.modCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Orders beans first by the configured columns, then by oid, falling back to an identity index
     * for beans without an oid. The comparator keeps state: comparing an oid-less bean registers
     * it in identityMap, so the TreeMap's own comparisons during put hand out indices in
     * first-seen order.
     */
    static class OidComparator implements Comparator {

        /**
         * Keys are compared by reference, so two distinct oid-less beans never share an index.
         */
        IdentityHashMap<X2BaseBean, Integer> identityMap = new IdentityHashMap<X2BaseBean, Integer>();
        /**
         * Running index counter; the first oid-less bean seen gets 1.
         */
        AtomicInteger                        identityCtr = new AtomicInteger(0);
        BeanColumnPath[]                     columns;
        /**
         * Affects only the column result; the oid and identity tie-break keep their own order.
         */
        boolean                              ascending;

        OidComparator(boolean ascending, BeanColumnPath... columns) {
            this.columns = columns;
            this.ascending = ascending;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object t1, Object t2) {
            if (t1 == null && t2 == null)
                return 0;
            if (t1 == null)
                // t1 is null and t2 is not, so t1 is greater (nulls sort last)
                return 1;
            if (t2 == null)
                // t2 is null and t1 is not, so t2 is greater
                return -1;

            X2BaseBean b1 = (X2BaseBean) t1;
            X2BaseBean b2 = (X2BaseBean) t2;

            String oid1 = null;
            String oid2 = null;

            // First compare using columns. Bail early if order is determined.
            int i = compareColumns(b1, b2);
            if (i != 0) {
                // Negation flips the column order for descending sorts; with no columns
                // compareColumns returns 0 and this step is skipped.
                return ascending ? i : -i;
            }

            // Beans without an oid get an identity index so they can still be ordered.
            Integer index1 = identityMap.get(b1);
            // An index already in identityMap is kept even if the bean has since got an oid, so
            // such a bean stays ordered by its index.
            oid1 = b1.getOid();
            if (index1 == null && oid1 == null) {
                // Registration happens before the reference check, so comparing an oid-less bean
                // with itself, as TreeMap.put does for the first key of an empty map, still gives
                // it an index.
                index1 = new Integer(identityCtr.incrementAndGet());
                identityMap.put(b1, index1);
            }
            // If b1 and b2 are the same reference, then return 0.
            if (b1 == b2) {
                return 0;
            }

            Integer index2 = identityMap.get(b2);
            oid2 = b2.getOid();
            if (index2 == null && oid2 == null) {
                index2 = new Integer(identityCtr.incrementAndGet());
                identityMap.put(b2, index2);
            }

            // Both beans indexed: order by first sighting, e.g. index 3 before index 5.
            if (index1 != null && index2 != null) {
                return index1.compareTo(index2);
            }

            // A bean ordered by oid sorts before one ordered by identity index; b1 with an oid
            // against b2 without gives -1.
            if (index1 == null && index2 != null) {
                return -1;
            } else if (index1 != null && index2 == null) {
                return 1;
            } else {
                // Neither bean has an index here, and an oid-less bean always receives one above,
                // so both oids are non-null. Distinct beans with the same oid return 0 and the map
                // treats them as one key.
                return oid1.compareTo(oid2);
            }
        }

        /**
         * Compare the properties of the two beans, using columns.
         * The first column whose values differ decides the order; a null
         * value is ordered before a non-null value.
         * 
         * @param b1
         * @param b2
         * @return a negative value if b1 is less than b2 by the columns;
         *         0 if equal by the columns;
         *         a positive value if b1 is greater than b2.
         */
        private int compareColumns(X2BaseBean b1, X2BaseBean b2) {
            // Stays 0 when every column is equal or both values are null.
            int compStatus = 0;
            /*
             * Iterate columns in order. Compare components using natural order.
             * For the first column not equal, use the sign of that as the
             * comparison.
             */
            for (BeanColumnPath column : columns) {
                // Each value is read through the column's string path and must be Comparable; with
                // no columns the loop does nothing.
                Comparable t1 = (Comparable) b1.getFieldValueByBeanPath(column.toString());
                Comparable t2 = (Comparable) b2.getFieldValueByBeanPath(column.toString());

                if (t1 == null && t2 != null) {
                    compStatus = -1; // Null lesser than value.
                    break;
                } else if (t1 != null && t2 == null) {
                    compStatus = 1; // value greater than null.
                    break;
                } else if (t1 != null && t2 != null) {
                    int i = t1.compareTo(t2);
                    if (i != 0) {
                        compStatus = i;
                        break;
                    }
                }
            }
            return compStatus;
        }

        /**
         * Replaces the map and restarts numbering at 0; clear calls it only after emptying the
         * keyed map, so no key depends on the old indices.
         */
        void clearIdentities() {
            identityMap = new IdentityHashMap<X2BaseBean, Integer>();
            identityCtr = new AtomicInteger(0);
        }

        /**
         * Called once a bean's last copy leaves the map, so its index is not kept.
         */
        void removeIdentity(Object o) {
            identityMap.remove(o);
        }
    }

    /**
     * Filter that accepts all elements.
     */
    private static final BeanFilter ACCEPT_ALL_FILTER = new BeanFilter() {
        @Override
        public boolean accept(Object bean) {
            return true;
        }
    };

    /**
     * Rebuilt by initialize, both at construction and in readObject.
     */
    protected ReentrantReadWriteLock           lock;
    protected ReentrantReadWriteLock.ReadLock  readLock;
    protected ReentrantReadWriteLock.WriteLock writeLock;

    // Orders beans by oid; beans without an oid are given a running
    // identity index by the comparator.
    OidComparator oidComparator;

    /**
     * Each value is at least 1 while its entry is present; an entry whose count reaches 0 is
     * removed.
     */
    private Map<B, AtomicInteger> map;

    /**
     * Sum of all counts, or null once a change has made it stale; size() refills it lazily.
     */
    private Integer cachedSize;

    /**
     * Iterators only compare it for inequality, so the start value serves just as a base for
     * increments.
     */
    long modCount = Long.MIN_VALUE;

    /**
     * Construct a BeanCollection.
     */
    public BeanCollection() {
        initialize();
    }

    /**
     * Construct a BeanCollection holding the elements of an iterable bean source.
     * 
     * @param c
     */
    public BeanCollection(Iterable<B> c) {
        this();
        // Each element goes through add, so duplicates raise counts rather than forming new keys.
        addAll(c);
    }

    /**
     * Construct a BeanCollection whose elements are defined by the input array.
     * Modifications to the elements of the array after this method is issued
     * has no affect on the data in the BeanCollection.
     * 
     * @param array
     */
    public BeanCollection(B... array) {
        this();
        addAll(Arrays.asList(array));
    }

    private void initialize() {
        // With no columns this comparator orders purely by oid and identity index.
        oidComparator = new OidComparator(true);
        map = new TreeMap<B, AtomicInteger>(oidComparator);
        lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    /**
     * Writes version 0, the number of distinct entries, then each bean followed by its count,
     * holding the read lock so the map stays steady. No default fields are written, so readObject
     * must rebuild the locks and comparator itself.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Write the serialization version.
        out.writeInt(0);
        // Write map to stream
        readLock.lock();
        try {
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
            // The locks and comparator are not in the stream, so they are created before entries
            // are put back; oid-less beans get fresh identity indices in stream order.
            initialize();
            writeLock.lock();
            try {
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    B obj = (B) in.readObject();
                    int count = in.readInt();
                    // Counts come back as written, so a bean saved with count 3 returns as three
                    // copies.
                    map.put(obj, new AtomicInteger(count));
                }
            } finally {
                writeLock.unlock();
            }
        } else {
            throw new IOException("This object was serialized using a newer serialization model.");
        }

    }

    @Override
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
        readLock.lock();
        try {
            // The read lock covers only building the query on a fresh wrapper of this collection.
            return getIterable().whereEqualTo(column, value);
        } finally {
            readLock.unlock();
        }
    }

    private BeanIterable<B> getIterable() {
        // Wraps this collection itself, not a copy, with a filter that accepts every element.
        return new BeanIterableImpl<B>(this, ACCEPT_ALL_FILTER);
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
        // Wraps the varargs in a list and reuses the collection overload.
        return whereIn(column, Arrays.asList(values));
    }

    @Override
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterThan(BeanColumnPath<Z, ?, V> column, V value) {
        readLock.lock();
        try {
            return getIterable().whereGreaterThan(column, value);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterOrEqual(BeanColumnPath<Z, ?, V> column, V value) {
        readLock.lock();
        try {
            return getIterable().whereGreaterOrEqual(column, value);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserThan(BeanColumnPath<Z, ?, V> column, V value) {
        readLock.lock();
        try {
            return getIterable().whereLesserThan(column, value);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserOrEqual(BeanColumnPath<Z, ?, V> column, V value) {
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
            // Precondition: All columns must have the same root bean type.
            for (int i = 1; i < columns.length; i++) {
                if (!columns[0].getBeanType().equals(columns[i].getBeanType())) {
                    throw new IllegalArgumentException("All columns must originate from the same bean type. "
                            + columns[0].getBeanType().getName() + "#" + columns[0].toString() + "!="
                            + columns[i].getBeanType().getName() + "#" + columns[i].toString());
                }
            }

            // Create a copy of this map using a OidComparator that
            // will compare by the columns given by the user.
            TreeMap newMap = new TreeMap(new OidComparator(ascending, columns));
            // Elements the type filter for the first column's bean type rejects are left out of
            // the sorted result.
            BeanIterableImpl.FilterClass<Z> typeFilter = new BeanIterableImpl.FilterClass<Z>(columns[0].getBeanType());
            for (Map.Entry<B, AtomicInteger> entry : map.entrySet()) {
                if (typeFilter.accept(entry.getKey())) {
                    newMap.put(entry.getKey(), entry.getValue());
                }
            }

            // Pull an iterator out and dump them into a view.
            Iterator<Z> iter = new MapIterator<Z>(newMap, null);
            // Length is the sum of counts in newMap, so each copy fills one slot; {A:2, B:1} gives
            // length 3 filled A, A, B.
            Z[] array = (Z[]) Array.newInstance(columns[0].getBeanType(),
                    size(newMap));
            int ctr = 0;
            while (iter.hasNext()) {
                array[ctr++] = iter.next();
            }
            // Sort is already achieved in the underlying array.
            return new BeanIterableImpl<Z>(Arrays.asList(array), ACCEPT_ALL_FILTER);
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
    public <V, Z extends X2BaseBean> Map<V, Z> toSingletonMap(BeanColumnPath<Z, ?, V> column) throws MultipleMatchesException {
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

    /**
     * Do not call remove on the iterator while a bean iterable is in use!
     */
    @Override
    public Iterator<B> iterator() {
        readLock.lock();
        try {
            // The read lock is held only while the iterator is built; later next and remove calls
            // take the lock themselves.
            return new MapIterator<B>(map, this);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public int size() {
        readLock.lock();
        try {
            // Recomputed only after a change has set cachedSize to null.
            if (cachedSize == null)
                cachedSize = size(map);
            return cachedSize;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Sums the counts, so {A:2, B:1} gives 3 while the map holds 2 keys.
     */
    private static int size(Map<?, AtomicInteger> data) {
        int sum = 0;
        for (AtomicInteger ctr : data.values()) {
            sum += ctr.intValue();
        }
        return sum;
    }

    @Override
    public boolean isEmpty() {
        readLock.lock();
        try {
            // No entry has count 0, so no keys means no elements.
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
            // A bean the comparator has indexed counts as present at once. The check comes first
            // so an unknown oid-less bean returns false without reaching map.containsKey, whose
            // comparisons could give it a new identity index.
            if (oidComparator.identityMap.containsKey(o)) {
                return true;
            }
            if (oid == null && o != null) {
                return false;
            }
            // Beans with an oid are found by comparison, so a distinct bean with the same oid
            // counts as contained.
            return map.containsKey(o);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        readLock.lock();
        try {
            // size() and the nested calls take the read lock again, which the reentrant lock
            // allows.
            return toArray(new Object[size()]);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] dest) {
        readLock.lock();
        try {
            int size = size();
            // A larger destination is filled from index 0, and its remaining slots are left as
            // they were.
            if (dest.length < size) {
                dest = (T[]) Array.newInstance(dest.getClass().getComponentType(), size);
            }
            Iterator iter = iterator();
            int i = 0;
            while (iter.hasNext()) {
                dest[i] = (T) iter.next();
                i++;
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
            // Lookup compares by oid, so adding another instance with an existing oid only raises
            // that entry's count and keeps the first instance as the key.
            AtomicInteger n = map.get(e);
            if (n == null) {
                n = new AtomicInteger(0);
                map.put(e, n);
            }
            n.incrementAndGet();
            return true;
        } finally {
            // In finally, so the cached size and modCount change even if the comparator throws
            // during lookup or put.
            cachedSize = null;
            modCount++;
            writeLock.unlock();
        }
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
            // An oid-less bean the comparator never indexed cannot be in the map, and returning
            // here keeps map.get from giving it an index.
            if (oid == null && o != null && !oidComparator.identityMap.containsKey(o)) {
                return false;
            }
            AtomicInteger i = map.get(o);
            if (i == null) {
                return false;
            }
            // Removes one copy; the key and its identity index go only when the count reaches
            // zero, so count 2 becomes 1 and the entry stays.
            if (i.decrementAndGet() == 0) {
                map.remove(o);
                oidComparator.identityMap.remove(o);
            }
            cachedSize = null;
            modCount++;
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        readLock.lock();
        try {
            for (Object e : c)
                if (!contains(e))
                    return false;
            return true;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean addAll(Collection<? extends B> c) {
        // The cast selects the Iterable overload instead of recursing into this one.
        return addAll((Iterable<? extends B>) c);
    }
    
    /**
     * Include all elements from an iterable.
     * @param c
     * @return true if any element was added
     */
    public boolean addAll(Iterable<? extends B> c) {
        writeLock.lock();
        try {
            // add always returns true, so the result is true exactly when c yields at least one
            // element.
            int sum = 0;
            for (B e : c)
                if (add(e))
                    sum++;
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
            for (Object x : c)
                while (remove(x))
                    modified = true;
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
            // The write-lock holder can still take the read lock here, and the iterator's remove
            // retakes the write lock; both are reentrant. Removing through the iterator keeps its
            // modCount snapshot in step.
            Iterator<B> it = iterator();
            while (it.hasNext()) {
                // Each copy is tested on its own, using c's contains.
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
            if (!map.isEmpty()) {
                // Clear the map at once rather than removing each element.
                map.clear();
                // Indices are reset only together with the map, so no remaining key depends on
                // them.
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
                // Each entry adds its key's hash XOR its count, e.g. hash 10 with count 3 adds 9;
                // summing makes the result independent of entry order.
                h += (key == null ? 0 : key.hashCode()) ^ entry.getValue().intValue();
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
            if (!(obj instanceof Collection<?>))
                return false;

            ReentrantReadWriteLock.ReadLock otherLock;
            if (obj instanceof BeanCollection) {
                // The other collection's read lock is held too, taken after this one's, so neither
                // side changes during the comparison.
                otherLock = ((BeanCollection) obj).readLock;
            } else
                otherLock = null;
            if (otherLock != null) {
                otherLock.lock();
            }
            try {
                return equals(this, (Collection<?>) obj);
            } finally {
                if (otherLock != null)
                    otherLock.unlock();
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Equality of collections.
     * Two collections are equal iff they are of the same size and have the same
     * elements found in them.
     */
    static boolean equals(Collection c1, Collection c2) {
        int s1 = c1.size();
        int s2 = c2.size();
        // For a BeanCollection the size sums counts, so duplicates take part in this check.
        if (s1 != s2) {
            return false;
        }
        // Short circuit if an element of c1 is missing from c2.
        for (Object x : c1) {
            if (!c2.contains(x))
                return false;
        }

        // Duplicate the collection without destroying it
        Collection copy = new LinkedList();
        // Removing from a LinkedList copy, which uses equals, matches copies one for one. Example:
        // c1 [a, a, b] against c2 [a, b, b] passes size and containment, but the second removal of
        // a fails on [b, b] and returns false.
        copy.addAll(c2);
        for (Object x : c1) {
            if (!copy.remove(x))
                return false;
        }
        return copy.size() == 0;
    }

    /**
     * Copies the collection while holding its read lock.
     */
    @Override
    public BeanCollection clone() {
        readLock.lock();
        try {
            // Copies through the Iterable constructor; the bean references are shared, and counts
            // carry over because the iterator repeats each bean by its count. Copying cachedSize
            // spares a recount.
            BeanCollection copy = new BeanCollection(this);
            copy.cachedSize = cachedSize;
            return copy;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String toString() {
        // The iterator repeats beans by count, so a bean with count 2 prints twice, as in [A, A,
        // B].
        Iterator<B> it = iterator();
        if (!it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            B e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }
}
