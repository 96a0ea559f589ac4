package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.utils.DataGrid;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class SortCriteria {
    /**
     * Compares two values from Maps or X2BaseBeans.
     * If the compared values are equal and a next SortCriteria exists,
     * delegates to its comparator. Non-null values are compared with the
     * value comparator if one was specified, otherwise as Comparables.
     */
    abstract class AbstractComparator<T> implements Comparator<T> {
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(T v1, T v2) {
            Object value1 = resolveValue(v1, m_columnName);
            Object value2 = resolveValue(v2, m_columnName);

            int value;

            if ((value1 != null) && (value2 != null)) {
                if (m_valueComparator != null) {
                    value = m_valueComparator.compare(value1, value2);
                } else {
                    validateComparable(value1);
                    validateComparable(value2);

                    Comparable comparable1 = (Comparable) value1;
                    Comparable comparable2 = (Comparable) value2;

                    value = comparable1.compareTo(comparable2);
                }

                if (!m_ascending) {
                    value = -value;
                }
            } else if (value1 != null) {
                value = m_placeNullsFirst ? 1 : -1;
            } else if (value2 != null) {
                value = m_placeNullsFirst ? -1 : 1;
            } else {
                value = 0;
            }

            //Values are the same.
            if (value == 0) {
                //If a next comparator exists, apply it to the objects.
                Comparator<T> nextComparator = getNextComparator();

                if (nextComparator != null) {
                    value = nextComparator.compare(v1, v2);
                }
            }

            return value;
        }

        protected abstract Comparator<T> getNextComparator();
        protected abstract Object resolveValue(T v, String columnName);

        private void validateComparable(Object value) {
            if (value != null && !(value instanceof Comparable)) {
                throw new RuntimeException("The column \"" + m_columnName + "\" mapped to a " + value.getClass().getName() + ", which is not a Comparable.");
            }
        }
    }



    protected SortCriteria m_next;  // Next level for sorting
    protected SortCriteria m_prev;  // Parent or previous order for sorting

    protected java.lang.String m_columnName;
    protected boolean m_ascending;
    protected boolean m_placeNullsFirst;
    protected Comparator m_valueComparator;

    protected Comparator<X2BaseBean> m_beanComparator = new AbstractComparator<X2BaseBean>() {
        @Override
        protected Comparator<X2BaseBean> getNextComparator() {
            Comparator<X2BaseBean> returnValue = null;

            if (m_next != null) {
                returnValue = m_next.getBeanComparator();
            }

            return returnValue;
        }

        @Override
        protected Object resolveValue(X2BaseBean v, String columnName) {
            return v.getFieldValueByBeanPath(columnName);
        }
    };

    protected Comparator<Map<?, ?>> m_mapComparator = new AbstractComparator<Map<?, ?>>() {
        @Override
        protected Comparator<Map<?, ?>> getNextComparator() {
            Comparator<Map<?, ?>> returnValue = null;

            if (m_next != null) {
                returnValue = m_next.getMapComparator();
            }

            return returnValue;
        }

        @Override
        protected Object resolveValue(Map<?, ?> v, String columnName) {
            return SortCriteria.this.resolveValue(v, columnName);
        }
    };

    /**
     * Initializes a new instance of SortCriteria with a column and ascending order
     *
     * @param columnName java.lang.String
     */
    public SortCriteria(java.lang.CharSequence columnName) {
        this(columnName, true, false);
    }

    /**
     * Initializes a new instance of SortCriteria with a column and order (ascending)
     *
     * @param columnName     java.lang.String
     * @param ascending      boolean
     * @param placeNullFirst boolean
     */
    public SortCriteria(java.lang.CharSequence columnName, boolean ascending, boolean placeNullFirst) {
        this(columnName, ascending, placeNullFirst, null);
    }

    /**
     * Initializes the SortCriteria with a specified comparator to use in comparing
     * the mapped values. Note, sorting will throw exceptions if the value mapped
     * to the columnName cannot be cast to a comparator (either explicitly specified
     * or natural)
     *
     * @param columnName      java.lang.String
     * @param ascending       boolean
     * @param placeNullsFirst boolean
     * @param valueComparator Comparator
     */
    public SortCriteria(java.lang.CharSequence columnName, boolean ascending, boolean placeNullsFirst, Comparator valueComparator) {
        super();

        if (columnName == null) {
            throw new NullPointerException();
        }

        m_columnName = String.valueOf(columnName);
        m_ascending = ascending;
        m_placeNullsFirst = placeNullsFirst;
        m_valueComparator = valueComparator;
    }

    /**
     * Adds the column to the current SortCriteria
     * in ascending order
     *
     * @param columnName java.lang.String
     * @return SortCriteria
     */
    public SortCriteria add(java.lang.CharSequence columnName) {
        return add(columnName, true, false);
    }

    /**
     * Add another column to the current SortCriteria.
     *
     * @param columnName     java.lang.String
     * @param ascending      boolean
     * @param placeNullFirst boolean
     * @return SortCriteria
     */
    public SortCriteria add(java.lang.CharSequence columnName, boolean ascending, boolean placeNullFirst) {
        synchronized (getHead()) {
            SortCriteria newC = createCriteria(columnName, ascending, placeNullFirst);
            SortCriteria tail = getTail();
            tail.m_next = newC;
            newC.m_prev = tail;
        }

        return this;
    }

    /**
     * Returns the comparator for comparing X2BaseBeans
     *
     * @return Comparator&lt;X2BaseBean&gt;
     */
    public Comparator<X2BaseBean> getBeanComparator() {
        return m_beanComparator;
    }

    /**
     * Returns the comparator used to compare values mapped in Maps.
     * <p>
     * When comparing, the value of the column is resolved from the map.
     * Null values are placed first or last as configured. If the values
     * compare equal and there is a next SortCriteria, we delegate to it.
     * Otherwise, we compare the natural ordering of the values. If the
     * natural ordering cannot be executed, a runtime exception will be thrown.
     *
     * @return Comparator
     */
    public Comparator<Map<?, ?>> getMapComparator() {
        return m_mapComparator;
    }

    /**
     * Sort the rows in the DataGrid based on this SortCriteria.
     *
     * @param dataGrid com.x2dev.utils.DataGrid
     */
    public void sort(DataGrid dataGrid) {
        Collections.sort(dataGrid.getRows(), getHead().getMapComparator());
    }

    protected SortCriteria createCriteria(java.lang.CharSequence columnName, boolean ascending, boolean placeNullFirst) {
        return new SortCriteria(columnName, ascending, placeNullFirst);
    }

    /**
     * Get the SortCriteria object of the first element in the chain.
     *
     * @return SortCriteria
     */
    protected SortCriteria getHead() {
        SortCriteria c = this;

        while (c.m_prev != null) {
            c = c.m_prev;
        }

        return c;
    }

    /**
     * Get the SortCriteria object associated with the last element in the chain.
     *
     * @return SortCriteria
     */
    protected SortCriteria getTail() {
        SortCriteria c = this;

        while (c.m_next != null) {
            c = c.m_next;
        }

        return c;
    }

    /**
     * Resolve the value of a column in a map. If the map has no entry for the
     * column and the column contains a ".", the part before the first "." is
     * used as the map key and the rest as a bean property path on that value.
     * Returns null if the property cannot be read.
     *
     * @param map    Map
     * @param column String
     * @return Object
     */
    protected Object resolveValue(Map<?, ?> map, String column) {
        Object value = null;

        if (map.containsKey(column)) {
            value = map.get(column);
        }

        else if (column.contains(".")) {
            String beanColumn = column.substring(0, column.indexOf('.'));
            Object bean = map.get(beanColumn);

            if (bean != null) {
                String sortProperty = column.substring(column.indexOf('.') + 1);

                try {
                    value = PropertyUtils.getProperty(bean, sortProperty);
                } catch (Exception t) {
                    value = null;
                }
            }
        }

        return value;
    }
}
