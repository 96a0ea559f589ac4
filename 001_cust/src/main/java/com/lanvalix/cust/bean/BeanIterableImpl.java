/*
 * Builds lazy filtered views over any iterable. Each where method returns a new BeanIterableImpl
 * whose source is the current object, so chained calls stack wrappers and a bean reaches the
 * caller only if every filter in the chain accepts it. Nothing is evaluated until iterator()
 * creates a FilteredIterator, which pulls elements through all wrapped layers and skips those its
 * filter rejects. The nested filters check the bean type, compare one field read by bean path, or
 * invert another filter. The terminal methods (getSingleton, toSingletonMap, toCollectionMap,
 * toArray) and sortBy each start a fresh iterator, so every call reads the source again.
 */
package com.lanvalix.cust.bean;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * BeanIterable implementation that filters a source iterable lazily.
 *
 */
public class BeanIterableImpl<B> implements BeanIterable<B> {
    /**
     * The iterable being filtered; it is another BeanIterableImpl when where calls are chained, so
     * iteration passes through every earlier filter first.
     */
    protected final Iterable source;
    /**
     * Applied to each element of source; both fields are set once and are non-null by the
     * constructor's checks.
     */
    protected final BeanFilter filter;
    
    /**
     * Base for the column filters: accepts an object only when it is an instance of beanType or a
     * subclass, and rejects null because Class.isInstance returns false for it.
     */
    public static class FilterClass<T> extends NegatableFilter {
        protected final Class<T> beanType;
        
        public FilterClass(Class<T> beanType) {
            if (beanType == null) {
                throw new NullPointerException();
            }
            this.beanType = beanType;
        }
        
        public Class<T> getBeanType() {
            return beanType;
        }
        
        public boolean accept(Object object) {
            return getBeanType().isInstance(object);
        }
        
    }
    
    /**
     * Degenerate filter - checks to see that a column contains one of multiple
     * values.
     *
     * @param <Z> column type
     * @param <V> value type
     */
    public static class FilterIn<Z extends X2BaseBean, V> extends FilterClass {
        protected final BeanColumnPath<Z, ?, V> column;
        protected final Collection<V> values;
        
        public FilterIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
            // The column is dereferenced here, so a null column fails with NullPointerException
            // before the null check on values.
            super(column.getBeanType());
            if (values == null) {
                throw new NullPointerException();
            }
            this.column = column;
            this.values = values;
        }
        
        /**
         * The type check runs first, so the cast to X2BaseBean is reached only for instances of
         * the column's bean type. The field is read through the path's own get method, unlike
         * ColumnFilter, and matching uses the given collection's contains, so equality follows
         * that collection's rules.
         */
        public boolean accept(Object object) {
            if (!super.accept(object)) {
                return false;
            }
            Object actualValue = ((BeanColumnPath) getBeanColumnPath()).get((X2BaseBean) object);
            return getValues().contains(actualValue);
        }
        
        public Collection<V> getValues() {
            return values;
        }
        
        public BeanColumnPath<Z, ?, V> getBeanColumnPath() {
            return column;
        }
    }
    
    /**
     * All filters that can validly be negated should extend this top-level
     * class.
     */
    public static abstract class NegatableFilter implements BeanFilter {
        /**
         * Return a filter which inverts the logic of this filter
         * @return the inverted filter
         */
        public BeanFilter negate() {
            // Wraps rather than flips, so negating twice gives a FilterNegate around a
            // FilterNegate, not the original filter.
            return new FilterNegate(this);
        }
    }
    
    public static abstract class ColumnFilter<Z extends X2BaseBean, V> extends FilterClass {
        protected final BeanColumnPath<Z, ?, V> column;
        protected final V value;
        
        /**
         * The value is not null-checked here: FilterEqualTo accepts null, while the comparison
         * subclasses reject it in their own constructors.
         */
        public ColumnFilter(BeanColumnPath<Z, ?, V> column, V value) {
            super(column.getBeanType());
            this.column = column;
            this.value = value;
        }
        
        public V getValue() {
            return value;
        }
        
        public BeanColumnPath<Z, ?, V> getBeanColumnPath() {
            return column;
        }
        
        public boolean accept(Object object) {
            if (!super.accept(object)) {
                return false;
            }
            // The field is looked up by the path's string form, and acceptField sees only that
            // value, never the bean.
            Object actualValue = ((X2BaseBean) object).getFieldValueByBeanPath(
                    getBeanColumnPath().toString());
            return acceptField(actualValue);
        }
        
        /**
         * Returns whether the given value of the field specified by this filter's
         * path is accepted.
         * 
         * @param fieldVal
         * @return true if the field value is accepted
         */
        protected abstract boolean acceptField(Object fieldVal);
        
    }
    
    public static class FilterEqualTo<Z extends X2BaseBean, V> extends ColumnFilter<Z, V> {
        public FilterEqualTo(BeanColumnPath<Z, ?, V> path, V value) {
            super(path, value);
        }
        
        @Override
        protected boolean acceptField(Object fieldVal) {
            // Objects.equals lets a null filter value match beans whose field is null, e.g.
            // whereEqualTo(path, null) keeps exactly those beans.
            return Objects.equals(getValue(), fieldVal);
        }
    }
    
    /**
     * Inverts any filter, including its type check: a bean of another type, which the wrapped
     * column filter rejects, is accepted here, so whereNotEqualTo and whereNotIn pass such beans
     * through.
     */
    public static class FilterNegate implements BeanFilter {
        protected final BeanFilter filter;
        
        public FilterNegate(BeanFilter filter) {
            if (filter == null) {
                throw new NullPointerException();
            }
            
            this.filter = filter;
        }
        
        public BeanFilter getFilter() {
            return filter;
        }
        
        public boolean accept(Object object) {
            return !getFilter().accept(object);
        }
    }
    
    /**
     * Filter where a certain column-value is greater than the specified value
     * @see BeanIterable#whereGreaterThan(BeanColumnPath,Comparable) 
     */
    public static class FilterGreaterThan<Z extends X2BaseBean, V> 
        extends ColumnFilter<Z,V> {
        /**
         * When true, a field equal to the value also matches; set by whereGreaterOrEqual versus
         * whereGreaterThan.
         */
        protected final boolean orEqualTo;
        
        /**
         * Constructs a new FilterGreaterThan
         * @param column the column (path) value to select for comparison
         * @param value the value to beat
         * @param orEqualTo whether it should also match if it's equal to value
         */
        public FilterGreaterThan(BeanColumnPath<Z,?,V> column, V value, boolean orEqualTo) {
            super(column, value);
            // Checked after super so the column is validated first; a null value could not serve
            // as the compareTo argument.
            if (value == null) {
                throw new NullPointerException();
            }
            this.orEqualTo = orEqualTo;
        }
        
        public boolean isOrEqualTo() {
            return orEqualTo;
        }
        
        @Override
        protected boolean acceptField(Object fieldVal) {
            // A null field never matches, whatever the bound.
            if (fieldVal == null) {
                return false;
            }
            // The field value's compareTo is called with the filter value, so a field that is not
            // Comparable raises ClassCastException. Example: field 5, value 3 gives k > 0 and
            // matches; field 3, value 3 gives k = 0 and matches only when orEqualTo is set.
            @SuppressWarnings("unchecked")
            int k = ((Comparable)fieldVal).compareTo(getValue());
            if (isOrEqualTo()) {
                return k >= 0;
            }
            else {
                return k > 0;
            }
        }
    }
    
    /**
     * Filter where a certain column-value is lesser than the specified value
     * @see BeanIterable#whereLesserThan(BeanColumnPath,Comparable) 
     */
    public static class FilterLessThan<Z extends X2BaseBean, V> 
        extends ColumnFilter<Z,V> {
        protected final boolean orEqualTo;
        
        /**
         * Constructs a new FilterLessThan
         * @param column the column (path) value to select for comparison
         * @param value the value to beat
         * @param orEqualTo whether it should also match if it's equal to value
         */
        public FilterLessThan(BeanColumnPath<Z,?,V> column, V value, boolean orEqualTo) {
            super(column, value);
            if (value == null) {
                throw new NullPointerException();
            }
            this.orEqualTo = orEqualTo;
        }
        
        public boolean isOrEqualTo() {
            return orEqualTo;
        }
        
        @Override
        protected boolean acceptField(Object fieldVal) {
            // As in FilterGreaterThan, a null field never matches.
            if (fieldVal == null) {
                return false;
            }
            // Mirror of FilterGreaterThan: field 2, value 3 gives k < 0 and matches; equal values
            // match only when orEqualTo is set.
            @SuppressWarnings("unchecked")
            int k = ((Comparable)fieldVal).compareTo(getValue());
            if (isOrEqualTo()) {
                return k <= 0;
            }
            else {
                return k < 0;
            }
        }
    }
    
    /**
     * Filtered iterator implementation
     * See {@link BeanIterableImpl}
     *
     * @param <B>
     */
    protected static class FilteredIterator<B> implements java.util.Iterator<B> {
        /** Placeholder object to use if the source contained a null value */
        private static final Object NULL_PLACEHOLDER = new Object();

        /**
         * The source iterator; only queueNext advances it.
         */
        Iterator iter;
        BeanFilter filter;
        /**
         * The accepted element waiting to be returned; null means nothing is queued, which is why
         * an accepted null element is held as NULL_PLACEHOLDER instead.
         */
        Object next;
        /**
         * True once queueNext has advanced iter past the element last returned by next(); remove()
         * must then refuse, because iter.remove() would act on the queued element instead.
         */
        boolean lookedAhead;
        
        FilteredIterator(Iterable source, BeanFilter filter) {
            this.iter = source.iterator();
            this.filter = filter;
        }
        
        @Override
        public boolean hasNext() {
            // Queues only when nothing is pending, so repeated hasNext calls do not skip elements.
            if (next == null) {
                queueNext();
            }
            return next != null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public B next() {
            // Lets next() work without a prior hasNext call.
            if (next == null) {
                queueNext();
            }
            if (next == null) {
                throw new NoSuchElementException();
            }
            B returnValue;
            // Turns the sentinel back into the null element the source actually held.
            if (next == NULL_PLACEHOLDER) {
                returnValue = null;
            } else {
                returnValue = (B) next;
            }
            // Clearing both makes the following call scan afresh and makes remove() allowed again.
            next = null;
            lookedAhead = false;
            return returnValue;
        }
        
        private void queueNext() {
            // Scans until an element passes the filter or the source runs out; on exhaustion next
            // stays null and hasNext returns false. Null elements reach the filter too: type-based
            // filters reject them, and their negations accept them.
            next = null;
            lookedAhead = true;
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (filter.accept(obj)) {
                    if (obj == null) {
                        next = NULL_PLACEHOLDER;
                    } else {
                        next = obj;
                    }
                    return;
                }
            }
        }

        @Override
        public void remove() {
            // Allowed only right after next() with no hasNext in between; for example next(),
            // hasNext(), remove() throws IllegalStateException. Otherwise the call is delegated to
            // the source iterator.
            if (lookedAhead) {
                throw new IllegalStateException();
            }
            iter.remove();
        }
    }

    
    /**
     * Creates a new BeanIterable that filters the given source using the given filter
     */
    public BeanIterableImpl(Iterable<?> source, BeanFilter filter) {
        // Null arguments fail here at construction, not on first iteration.
        Objects.requireNonNull(source);
        Objects.requireNonNull(filter);
        this.source = source;
        this.filter = filter;
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<B> iterator() {
        // Each call gets its own iterator over a fresh source iterator, so several iterations can
        // run independently.
        return new FilteredIterator<B>(source, filter);
    }

    public <V, Z extends X2BaseBean> BeanIterable<Z> whereEqualTo(
            BeanColumnPath<Z, ?, V> column, V value) {
        // The new view's source is this, so filters stack: whereEqualTo(a, 1).whereIn(b, list)
        // keeps a bean only if both filters accept it.
        return new BeanIterableImpl<Z>(this, new FilterEqualTo<Z, V>(column, value));
    }
    
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(
            BeanColumnPath<Z, ?, V> column, Collection<V> values) {
        return new BeanIterableImpl<Z>(this, new FilterIn<Z, V>(column, values));
    }
    
    @SuppressWarnings("unchecked")
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(
            BeanColumnPath<Z, ?, V> column, V... values) {
        // The varargs array is viewed as a fixed-size list and handled by the Collection overload.
        return whereIn(column, Arrays.asList(values));
    }

    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterThan(BeanColumnPath<Z,?,V> column, V value) {
        return new BeanIterableImpl<Z>(this, new FilterGreaterThan<Z,V>(column, value, false));
    }

    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterOrEqual(BeanColumnPath<Z,?,V> column, V value) {
        return new BeanIterableImpl<Z>(this, new FilterGreaterThan<Z,V>(column, value, true));
    }

    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserThan(BeanColumnPath<Z,?,V> column, V value) {
        return new BeanIterableImpl<Z>(this, new FilterLessThan<Z,V>(column, value, false));
    }

    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserOrEqual(BeanColumnPath<Z,?,V> column, V value) {
        return new BeanIterableImpl<Z>(this, new FilterLessThan<Z,V>(column, value, true));
    }

    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotEqualTo(
            BeanColumnPath<Z, ?, V> column, V value) {
        // Negating the equality filter also keeps beans of other types and beans whose field is
        // null while the value is not.
        return new BeanIterableImpl<Z>(this, new FilterEqualTo<Z, V>(column, value).negate());
    }

    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(
            BeanColumnPath<Z, ?, V> column, Collection<V> values) {
        return new BeanIterableImpl<Z>(this, new FilterIn<Z, V>(column, values).negate());
    }

    @SuppressWarnings("unchecked")
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(
            BeanColumnPath<Z, ?, V> column, V... values) {
        return whereNotIn(column, Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    public BeanIterable where(BeanFilter beanFilter) {
        return new BeanIterableImpl(this, beanFilter);
    }
    
    @SuppressWarnings("unchecked")
    public <Z> BeanIterable<Z> where(Class<Z> beanType) {
        // Narrows the view to beanType; its elements can then be cast to Z.
        return new BeanIterableImpl(this, new FilterClass<Z>(beanType));
    }

    /**
     * Returns null when nothing matches, which looks the same as a single accepted null element.
     * With two or more matches it drains the iterator so the exception carries every match, e.g.
     * three matches give a collection of three.
     */
    public B getSingleton()
            throws MultipleMatchesException {
        Iterator<B> i = iterator();
        if (!i.hasNext()) {
            return null;
        }
        B returnValue = i.next();
        if (!i.hasNext()) {
            return returnValue;
        }
        Collection<B> collection = new LinkedList<B>();
        collection.add(returnValue);
        while (i.hasNext()) {
            collection.add(i.next());
        }
        throw new MultipleMatchesException(collection);
    }

    public <V, Z extends X2BaseBean> Map<V, Z> toSingletonMap(
            BeanColumnPath<Z, ?, V> column)
            throws MultipleMatchesException {
        Map<V, Z> map = new HashMap<V, Z>();
        for (Iterator i = iterator(); i.hasNext();) {
            X2BaseBean bean = (X2BaseBean) i.next();
            
            // Every element must be an instance of the column's bean type; a mismatch throws
            // IllegalArgumentException naming both classes, and a null element fails at
            // getClass().
            if (!column.getBeanType().isAssignableFrom(bean.getClass())) {
                throw new IllegalArgumentException(
                        bean.getClass().getName() + " != " + column.getBeanType().getName());
            }
            
            @SuppressWarnings("unchecked")
            V columnValue = (V) bean.getFieldValueByBeanPath(column.getPath());
            
            // Beans are never null here, so a non-null result from put means the key was already
            // present. The exception lists only the new and the earlier bean, not every duplicate.
            // A null column value is a valid key in a HashMap.
            Z oldBean = map.put(columnValue, (Z) bean);
            if (oldBean != null) {
                List l = Arrays.asList(new X2BaseBean[] { bean, oldBean });
                throw new MultipleMatchesException(
                        "Multiple beans had the same value for \"" + column.getPath() + "\": " 
                        + columnValue,
                        l);
            }
        }
        return map;
    }
    
    /**
     * Converts this iterable into an iterable broken into collections based on key value
     */
    @Override
    @SuppressWarnings("rawtypes")
    public <V, Z extends X2BaseBean> Map<V, BeanCollection<Z>> toCollectionMap(
            BeanColumnPath<Z, ?, V> column) {
        // Groups beans by column value into one BeanCollection per distinct value; a group is
        // created when its value is first seen, and a null value forms its own group.
        Map<V, BeanCollection<Z>> returnValue = new HashMap<V, BeanCollection<Z>>();
        for (Iterator i = iterator(); i.hasNext();) {
            X2BaseBean bean = (X2BaseBean) i.next();
            
            // Same type rule as toSingletonMap: a mismatched bean throws instead of being skipped.
            if (!column.getBeanType().isAssignableFrom(bean.getClass())) {
                throw new IllegalArgumentException(
                        bean.getClass().getName() + " != " + column.getBeanType().getName());
            }
            
            @SuppressWarnings("unchecked")
            V columnValue = (V) bean.getFieldValueByBeanPath(column.getPath());
            
            BeanCollection<Z> c = returnValue.get(columnValue);
            if (c == null) {
                c = new BeanCollection<Z>();
                returnValue.put(columnValue, c);
            }
            ((BeanCollection) c).add(bean);
        }
        return returnValue;
    }
    
    /**
     * Should **NOT** be used: memory-intensive
     * 
     * use getSingleton(), toSingletonMap(), toCollectionMap() if possible.
     */
    public Object[] toArray() {
        // Starting from an empty array makes the overflow branch size the result to exactly the
        // number of matches.
        return toArray(new Object[0]);
    }

    /**
     * Should *NOT* be used: memory-intensive
     * 
     * use getSingleton(), toSingletonMap(), toCollectionMap() if possible.
     */
    @SuppressWarnings("hiding") // this is really bad code if B isn't either T or parent of T
	@Override
    public <T> T[] toArray(T[] a) {
        // Fills a from index 0. If every match fits, a itself is returned and slots after the last
        // match keep their old contents. Example: a of length 2 and 5 matches: two go into a, the
        // third triggers the branch below with 3 remaining, and a new array of length 5 is
        // returned.
        int ctr = 0;
        for (Iterator<B> iter = iterator(); iter.hasNext();) {
            B e = iter.next();
            if (ctr < a.length) {
                @SuppressWarnings("unchecked") 
                T t_e = (T) e;
                a[ctr] = t_e;
                ++ctr;
            } else {
                // a was too small - make a bigger one
                List<B> remaining = new LinkedList<B>();
                remaining.add(e);
                while (iter.hasNext()) {
                    remaining.add(iter.next());
                }
                @SuppressWarnings("unchecked") 
                T[] newArray = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + remaining.size());
                System.arraycopy(a, 0, newArray, 0, a.length);
                for (B e2: remaining) {
                    @SuppressWarnings("unchecked") 
                    T t_e = (T) e2;
                    // ctr equals a.length on entry to this loop, so the remaining elements go
                    // right after the copied prefix.
                    newArray[ctr] = t_e;
                    ++ctr;
                }
                return newArray;
            }
        }
        return a;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <Z extends X2BaseBean> BeanIterable<Z> sortBy(
    		BeanColumnPath<Z, ?, ?>... columns) {
        // Copies the whole filtered view into a BeanCollection and sorts that, so the source is
        // drained at this point.
        return new BeanCollection<Z>((Iterable<Z>) this).sortBy(columns);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <Z extends X2BaseBean> BeanIterable<Z> sortBy(
            boolean ascending, BeanColumnPath<Z, ?, ?>... columns) {
        // Same as the overload above, with the direction passed through to BeanCollection.
        return new BeanCollection<Z>((Iterable<Z>) this).sortBy(ascending, columns);
    }
}
