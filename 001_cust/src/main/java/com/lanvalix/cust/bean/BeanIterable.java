package com.lanvalix.cust.bean;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the API for queries of bean data sets.
 * 
 * @param <B>
 */
public interface BeanIterable<B> extends Iterable<B> {

    /**
     * Filter the result set by records where column equals datum.
     * 
     * @param column
     * @param datum
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereEqualTo(BeanColumnPath<Z, ?, V> column, V datum);

    /**
     * Filter the result set by records whose column value is in data.
     * 
     * @param column
     * @param data
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, Collection<V> data);

    /**
     * Filter the result set by records whose column value is in data.
     * 
     * @param column
     * @param data
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereIn(BeanColumnPath<Z, ?, V> column, V... data);
    
    /**
     * Filters results that exceed datum.
     * 
     * @param column
     * @param datum
     */
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterThan(BeanColumnPath<Z, ?, V> column, V datum);

    /**
     * Filters results that are greater than or equal to datum.
     * 
     * @param column
     * @param datum
     */
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereGreaterOrEqual(BeanColumnPath<Z, ?, V> column, V datum);

    /**
     * Filters results that are lesser than datum.
     * 
     * @param column
     * @param datum
     */
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserThan(BeanColumnPath<Z, ?, V> column, V datum);

    /**
     * Filters results that are lesser than or equal to datum.
     * 
     * @param column
     * @param datum
     */
    public <V extends Comparable, Z extends X2BaseBean> BeanIterable<Z> whereLesserOrEqual(BeanColumnPath<Z, ?, V> column, V datum);

    /**
     * Filters results whose column does not equal datum.
     * 
     * @param column
     * @param datum
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotEqualTo(BeanColumnPath<Z, ?, V> column,
            V datum);

    /**
     * Filter out elements in this set whose bean path value is a member of
     * the given collection.
     * 
     * @param column
     * @param data
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, Collection<V> data);

    /**
     * Filter out elements in this set whose bean path value is a member of
     * the given collection.
     * 
     * @param column
     * @param data
     */
    public <V, Z extends X2BaseBean> BeanIterable<Z> whereNotIn(BeanColumnPath<Z, ?, V> column, V... data);

    /**
     * Select the elements from this BeanIterable that are of the given type
     * or subclass type.
     * 
     * @param <Z>
     * @param clazz
     */
    public <Z> BeanIterable<Z> where(Class<Z> clazz);

    /**
     * Select the elements from this BeanIterable that are accepted
     * by the given filter.
     * 
     * @param <Z>
     * @param filter
     */
    public <Z> BeanIterable<Z> where(BeanFilter filter);

    /**
     * Return the only element in this collection.
     */
    public B getSingleton() throws MultipleMatchesException;

    /**
     * Produce an index that maps the value of a bean path (from each element)
     * to an element. Throw an exception if there is more than one element
     * in this collection whose bean path value is mapped.
     * 
     * @param column
     */
    public <V, Z extends X2BaseBean> Map<V, Z> toSingletonMap(
            BeanColumnPath<Z, ?, V> column) throws MultipleMatchesException;

    /**
     * Produce an index that maps the value of a bean path (from each element)
     * to elements having that value.
     * 
     * @param column
     */
    public <V, Z extends X2BaseBean> Map<V, BeanCollection<Z>> toCollectionMap(BeanColumnPath<Z, ?, V> column);

    /**
     * Produces a snapshot of this collection as an array.
     */
    public Object[] toArray();

    /**
     * Produces a snapshot of this collection as an array.
     * @param dest
     */
    public <T> T[] toArray(T[] dest);
    
    /**
     * Applies an ordering to this iterable by one or more columns, in
     * ascending sequence.
     * @see #sortBy(boolean, BeanColumnPath...)
     * @param columns
     */
    public <Z extends X2BaseBean> BeanIterable<Z> sortBy(
            BeanColumnPath<Z, ?, ?>... columns);

    /**
     * Applies an ordering to this iterable by one or more columns.
     * If columns c1 and c2 are given, the iterable is sorted by c1, and
     * within each group of equal c1, sorted again by c2.
     * 
     * @param ascending if true, sort ascending
     * @param columns bean column paths, in decreasing order of significance,
     * that this iterable should be sorted by.
     */
    public <Z extends X2BaseBean> BeanIterable<Z> sortBy(boolean ascending,
            BeanColumnPath<Z, ?, ?>... columns);
}
