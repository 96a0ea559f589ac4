/*
 * A lazily filtered view over any Iterable, used to build chained queries on beans. Each where...
 * method wraps the current instance as the source of a new BeanIterableImpl that carries one more
 * filter, so a chain of calls forms a stack of sources. Nothing is tested until iterator() is
 * called, which builds a matching chain of FilteredIterators over source.iterator(). Filters check
 * the bean type first and then read a column value through a BeanColumnPath. The terminal methods
 * getSingleton, toSingletonMap, toCollectionMap and toArray drain one iterator, and sortBy copies
 * the elements into a BeanCollection.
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

public class BeanIterableImpl<B> implements BeanIterable<B> {

  /*
   * filter implementations
   * FilterNegate inverts the result of a child filter
   * FilterClass limits bean types
   * FilterIn extends FilterClass with network of BeanColumnPath and values
   * FilterEqualTo extends ColumnFilter
   * FilterGreaterThan extends ColumnFilter (also supporting "orGreaterThanEquals")
   * FilterLessThan extends ColumnFilter (also supporting "orLessThanEquals")
   */
  public static abstract class NegatableFilter implements BeanFilter {
    /**
     * Lets the where-not methods reuse the positive filter; negating an already negated filter
     * nests another wrapper rather than unwrapping.
     */
    public BeanFilter negate() {
      return new FilterNegate(this);
    }
  }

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

    @Override
    public boolean accept(Object bean) {
      // The negation also covers beans that fail the type check, so a negated column filter
      // accepts null elements and beans of any other type.
      return !getFilter().accept(bean);
    }
  }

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

    @Override
    public boolean accept(Object bean) {
      // isInstance is false for null, so a null element never passes this filter or any subclass
      // of it.
      return getBeanType().isInstance(bean);
    }
  }

  public static class FilterIn<Z extends X2BaseBean, V> extends FilterClass {
    protected final BeanColumnPath<Z, ?, V> column;
    protected final Collection<V> values;

    public FilterIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
      // A null column fails here with a NullPointerException before the values check runs.
      super(column.getBeanType());
      if (values == null) {
        throw new NullPointerException();
      }
      this.column = column;
      this.values = values;
    }

    @Override
    public boolean accept(Object bean) {
      if (!super.accept(bean)) {
        return false;
      }
      // Membership follows the collection's own contains, so a bean whose column value is null
      // matches only if the collection holds null and its contains accepts a null argument.
      Object actualValue = ((BeanColumnPath) getBeanColumnPath()).get((X2BaseBean) bean);
      return getValues().contains(actualValue);
    }

    public Collection<V> getValues() {
      return values;
    }

    public BeanColumnPath<Z, ?, V> getBeanColumnPath() {
      return column;
    }
  }

  public static abstract class ColumnFilter<Z extends X2BaseBean, V> extends FilterClass {
    protected final BeanColumnPath<Z, ?, V> column;
    protected final V value;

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

    @Override
    public boolean accept(Object bean) {
      if (!super.accept(bean)) {
        return false;
      }
      // The value is looked up through the path's string form, unlike FilterIn, which calls the
      // path's get method.
      Object actualValue = ((X2BaseBean) bean).getFieldValueByBeanPath(getBeanColumnPath().toString());
      return acceptField(actualValue);
    }

    protected abstract boolean acceptField(Object actualFieldValue);
  }

  public static class FilterEqualTo<Z extends X2BaseBean, V> extends ColumnFilter<Z, V> {
    public FilterEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
      super(column, value);
    }

    @Override
    protected boolean acceptField(Object actualFieldValue) {
      // Objects.equals lets a null filter value match beans whose field is null.
      return Objects.equals(getValue(), actualFieldValue);
    }
  }

  public static class FilterGreaterThan<Z extends X2BaseBean, V> extends ColumnFilter<Z, V> {
    protected final boolean orEqualTo;

    public FilterGreaterThan(BeanColumnPath<Z, ?, V> column, V value, boolean orEqualTo) {
      super(column, value);
      // The comparison calls compareTo with this value, so null is rejected up front; super has
      // already run, so a null column fails before this check.
      if (value == null) {
        throw new NullPointerException();
      }
      this.orEqualTo = orEqualTo;
    }

    public boolean isOrEqualTo() {
      return orEqualTo;
    }

    @Override
    protected boolean acceptField(Object actualFieldValue) {
      // A non-null field value that is not Comparable raises a ClassCastException at this cast.
      @SuppressWarnings("unchecked")
      Comparable<V> comparable = (Comparable<V>) actualFieldValue;
      // A null field never passes, so beans with an empty field drop out of both strict and
      // inclusive comparisons.
      if (comparable == null) {
        return false;
      }
      // With a field of 5 and a value of 3, the comparison is positive and the bean passes; with a
      // field of 3 the result is 0, which passes only when orEqualTo is set.
      int comparison = comparable.compareTo(getValue());
      if (isOrEqualTo()) {
        return comparison >= 0;
      }
      return comparison > 0;
    }
  }

  public static class FilterLessThan<Z extends X2BaseBean, V> extends ColumnFilter<Z, V> {
    protected final boolean orEqualTo;

    public FilterLessThan(BeanColumnPath<Z, ?, V> column, V value, boolean orEqualTo) {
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
    protected boolean acceptField(Object actualFieldValue) {
      @SuppressWarnings("unchecked")
      Comparable<V> comparable = (Comparable<V>) actualFieldValue;
      if (comparable == null) {
        return false;
      }
      // With a field of 2 and a value of 4, the comparison is negative and the bean passes; a
      // field of 4 gives 0 and passes only when orEqualTo is set.
      int comparison = comparable.compareTo(getValue());
      if (isOrEqualTo()) {
        return comparison <= 0;
      }
      return comparison < 0;
    }
  }

  /*
   * Iterator to apply underlying filter
   */
  protected static class FilteredIterator<B> implements Iterator<B> {

    /**
     * A null in next means that nothing is queued, so an accepted null element is held as this
     * sentinel and turned back into null by next().
     */
    private static final Object NULL_PLACEHOLDER = new Object();

    Iterator iter;
    BeanFilter filter;
    Object next;
    /**
     * True from the moment queueNext runs until next() hands out the queued element; remove relies
     * on this flag.
     */
    boolean lookedAhead;

    FilteredIterator(Iterable source, BeanFilter filter) {
      this.iter = source.iterator();
      this.filter = filter;
    }

    @Override
    public boolean hasNext() {
      // Queues only when nothing is waiting, so repeated hasNext calls do not advance the source.
      if (next == null) {
        queueNext();
      }
      return next != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public B next() {
      if (next == null) {
        queueNext();
      }
      if (next == null) {
        throw new NoSuchElementException();
      }
      B returnValue;
      if (next == NULL_PLACEHOLDER) {
        returnValue = null;
      } else {
        returnValue = (B) next;
      }
      // Clearing both fields makes the following call look ahead again and allows remove for the
      // element just returned.
      next = null;
      lookedAhead = false;
      return returnValue;
    }

    /**
     * Advances the source until the first accepted element or until it runs out; when it runs out,
     * next stays null and lookedAhead stays true.
     */
    private void queueNext() {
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
      // After a look-ahead the source iterator already sits past the element last returned, so
      // delegating would remove the wrong element; remove is refused after hasNext, and after the
      // source is exhausted.
      if (lookedAhead) {
        throw new IllegalStateException();
      }
      iter.remove();
    }
  }

  // class begins

  protected final Iterable source;
  protected final BeanFilter filter;

  public BeanIterableImpl(Iterable<?> source, BeanFilter filter) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(filter);
    this.source = source;
    this.filter = filter;
  }

  @Override
  public Iterator<B> iterator() {
    // Each level of a chained query wraps the iterator of the level below it, so an element
    // reaches the caller only after every filter in the chain has accepted it.
    return new FilteredIterator<B>(source, filter);
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
    return new BeanIterableImpl<Z>(this, new FilterEqualTo<Z, V>(column, value));
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
    return new BeanIterableImpl<Z>(this, new FilterIn<Z, V>(column, values));
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, V... values) {
    // The varargs array is wrapped as a List, so membership uses List.contains and equals.
    return whereIn(column, Arrays.asList(values));
  }

  @Override
  public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterThan(BeanColumnPath<Z, ?, V> column,
      V value) {
    return new BeanIterableImpl<Z>(this, new FilterGreaterThan<Z, V>(column, value, false));
  }

  @Override
  public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterOrEqual(
      BeanColumnPath<Z, ?, V> column, V value) {
    return new BeanIterableImpl<Z>(this, new FilterGreaterThan<Z, V>(column, value, true));
  }

  @Override
  public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserThan(BeanColumnPath<Z, ?, V> column,
      V value) {
    return new BeanIterableImpl<Z>(this, new FilterLessThan<Z, V>(column, value, false));
  }

  @Override
  public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserOrEqual(BeanColumnPath<Z, ?, V> column,
      V value) {
    return new BeanIterableImpl<Z>(this, new FilterLessThan<Z, V>(column, value, true));
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotEqualTo(BeanColumnPath<Z, ?, V> column, V value) {
    return new BeanIterableImpl<Z>(this, new FilterEqualTo<Z, V>(column, value).negate());
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, Collection<V> values) {
    return new BeanIterableImpl<Z>(this, new FilterIn<Z, V>(column, values).negate());
  }

  @Override
  public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, V... values) {
    return whereNotIn(column, Arrays.asList(values));
  }

  @Override
  public BeanIterable where(BeanFilter beanFilter) {
    // Keeps the element type B; a null filter is rejected by the constructor.
    return new BeanIterableImpl<B>(this, beanFilter);
  }

  @Override
  public <Z> BeanIterable<Z> where(Class<Z> beanType) {
    return new BeanIterableImpl<Z>(this, new FilterClass<Z>(beanType));
  }

  /**
   * Returns null both when nothing matches and when the single match is a null element; on a
   * second match it drains the rest so the exception carries every match in iteration order.
   */
  @Override
  public B getSingleton() throws MultipleMatchesException {
    Iterator<B> iter = iterator();
    if (!iter.hasNext()) {
      return null;
    }
    B returnValue = iter.next();
    if (!iter.hasNext()) {
      return returnValue;
    }
    Collection<B> collection = new LinkedList<B>();
    collection.add(returnValue);
    while (iter.hasNext()) {
      collection.add(iter.next());
    }
    throw new MultipleMatchesException(collection);
  }

  @Override
  public <V, Z extends X2BaseBean> Map<V, Z> toSingletonMap(BeanColumnPath<Z, ?, V> column)
      throws MultipleMatchesException {
    Map<V, Z> map = new HashMap<V, Z>();
    Iterator iter = iterator();
    while (iter.hasNext()) {

      @SuppressWarnings("unchecked")
      Z bean = (Z) iter.next();
      // Calling getClass makes a null element fail with a NullPointerException, and a bean of
      // another type fails with this IllegalArgumentException.
      if (!column.getBeanType().isAssignableFrom(bean.getClass())) {
        throw new IllegalArgumentException(bean.getClass().getName() + " != " + column.getBeanType().getName());
      }
      @SuppressWarnings("unchecked")
      V columnValue = (V) bean.getFieldValueByBeanPath(column.getPath());
      // Beans are never null at this point, so a non-null return from put means an earlier bean
      // shared this column value; a null column value is still a valid key.
      Z oldBean = map.put(columnValue, bean);
      if (oldBean != null) {
        // The exception lists the newer bean first, then the one already mapped.
        List beans = Arrays.asList(bean, oldBean);
        throw new MultipleMatchesException("Multiple beans had the same value for \"" + column.getPath() + "\": "
            + columnValue, beans);
      }
    }
    return map;
  }

  @Override
  public <V, Z extends X2BaseBean> Map<V, BeanCollection<Z>> toCollectionMap(BeanColumnPath<Z, ?, V> column) {
    Map<V, BeanCollection<Z>> returnValue = new HashMap<V, BeanCollection<Z>>();
    Iterator iter = iterator();
    while (iter.hasNext()) {

      @SuppressWarnings("unchecked")
      Z bean = (Z) iter.next();
      if (!column.getBeanType().isAssignableFrom(bean.getClass())) {
        throw new IllegalArgumentException(bean.getClass().getName() + " != " + column.getBeanType().getName());
      }
      @SuppressWarnings("unchecked")
      V columnValue = (V) bean.getFieldValueByBeanPath(column.getPath());
      // Beans are grouped in iteration order under each column value, with null allowed as a key.
      BeanCollection<Z> beans = returnValue.get(columnValue);
      if (beans == null) {
        beans = new BeanCollection<Z>();
        returnValue.put(columnValue, beans);
      }
      beans.add(bean);
    }
    return returnValue;
  }

  @Override
  public Object[] toArray() {
    // With a zero-length start, the first element forces a new Object array sized to the element
    // count; an empty view returns that zero-length array.
    return toArray(new Object[0]);
  }

  
  @Override
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] a) {
    // Fills a from its start and returns a itself if every element fits, leaving any slots beyond
    // the last element unchanged.
    int ctr = 0;
    Iterator<B> iter = iterator();
    while (iter.hasNext()) {
      B e = iter.next();
      if (ctr < a.length) {
        a[ctr] = (T) e;
        ctr++;
        continue;
      }
      // For example, with an array of length 2 and 5 elements, 2 are written into a, the 3
      // remaining are collected here, and a new array of length 5 is built.
      List<B> remaining = new LinkedList<B>();
      remaining.add(e);
      while (iter.hasNext()) {
        remaining.add(iter.next());
      }
      // Creating the array from a's component type keeps the runtime type that the cast to T[]
      // needs.
      Object[] newArray = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + remaining.size());
      System.arraycopy(a, 0, newArray, 0, a.length);
      for (@SuppressWarnings("hiding")
      Object s : remaining) {
        newArray[ctr] = s;
        ctr++;

      }
      return (T[]) newArray;
    }
    return a;

  }


  @Override
  public <Z extends X2BaseBean> BeanIterable<Z> sortBy(BeanColumnPath<Z, ?, ?>... columns) {
    // Sorting needs every element, so the view is copied into a BeanCollection, which sorts it.
    return new BeanCollection<Z>(this).sortBy(columns);
  }

  @Override
  public <Z extends X2BaseBean> BeanIterable<Z> sortBy(boolean ascending, BeanColumnPath<Z, ?, ?>... columns) {
    return new BeanCollection<Z>(this).sortBy(ascending, columns);
  }
}
