package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.utils.DataGrid;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Specifies the criteria for sorting a Map or X2BaseBean.
 *
 * You can do something like this:
 * private SortCriteria sortCriteria;
 * {
 * 		sortCriteria = new SortCriteria("lastName").add("firstName").add("middleName");
 * }
 *
 * In the above example, the sort is performed by lastName, then firstName, then middleName.
 * You can then do something like this:
 *
 * Collections.sort(myStudents, sortCriteria.getBeanComparator());
 */
public class SortCriteria {
    protected SortCriteria m_next;
    protected SortCriteria m_prev;
    protected String m_columnName;
    protected boolean m_ascending;
    protected boolean m_placeNullsFirst;
    protected Comparator m_valueComparator;

    /**
     * This is used to implement the next-column ordering.
     */
    abstract class AbstractComparator<T> implements Comparator<T> {
        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public int compare(T o1, T o2) {
            int result;

            Object v1 = resolveValue(o1, m_columnName);
            Object v2 = resolveValue(o2, m_columnName);

            if (v1 != null && v2 != null) {
                if (m_valueComparator != null) {
                    result = m_valueComparator.compare(v1, v2);
                } else {
                    // validate the object for comparison.
                    validateComparable(v1);
                    validateComparable(v2);

                    Comparable c1 = (Comparable) v1;
                    Comparable c2 = (Comparable) v2;
                    result = c1.compareTo(c2);
                }

                if (!m_ascending) {
                    result = -result;
                }
            } else if (v1 != null) {
                result = m_placeNullsFirst ? 1 : -1;
            } else if (v2 != null) {
                result = m_placeNullsFirst ? -1 : 1;
            } else {
                result = 0;
            }

            // Complex sorts.
            if (result == 0) {
                Comparator<T> compareNext = getNextComparator();
                if (compareNext != null) {
                    result = compareNext.compare(o1, o2);
                }
            }

            return result;
        }

        /**
         * Delegate for operation this will need to do for complex sorts.
         *
         * @return A Comparator that was pre-configured by createCriteria()
         */
        protected abstract Comparator<T> getNextComparator();

        /**
         * Delegates for getting the value specified by column.
         *
         * @param obj The source object to retrieve the data from based on column name.
         * @param column Name of the object property to retrieve.
         * @return The value of the source object from column name.
         */
        protected abstract Object resolveValue(T obj, String column);

        private void validateComparable(Object v1) {
            if (v1 != null && !(v1 instanceof Comparable)) {
                throw new RuntimeException("The column \"" + m_columnName + "\" mapped to a " + v1.getClass().getName()
                        + ", which is not a Comparable.");
            }
        }
    }

    // Mapping the X2BaseBean is quite straightforward...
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
        protected Object resolveValue(X2BaseBean obj, String column) {
            return obj.getFieldValueByBeanPath(column);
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
        protected Object resolveValue(Map<?, ?> obj, String column) {
            return SortCriteria.this.resolveValue(obj, column);
        }

    };

    public SortCriteria(CharSequence columnName) {
        this(columnName, true, false);
    }

    public SortCriteria(CharSequence columnName, boolean ascending, boolean placeNullsFirst) {
        this(columnName, ascending, placeNullsFirst, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public SortCriteria(CharSequence columnName, boolean ascending, boolean placeNullsFirst, Comparator valueComparator) {
        if (columnName == null) {
            throw new NullPointerException();
        }

        m_columnName = String.valueOf(columnName);
        m_ascending = ascending;
        m_placeNullsFirst = placeNullsFirst;
        m_valueComparator = valueComparator;
    }

    public SortCriteria add(CharSequence columnName) {
        return add(columnName, true, false);
    }

    public SortCriteria add(CharSequence columnName, boolean ascending, boolean placeNullsFirst) {
        synchronized (getHead()) {
            SortCriteria newC = createCriteria(columnName, ascending, placeNullsFirst);
            SortCriteria tail = getTail();
            tail.m_next = newC;
            newC.m_prev = tail;
        }

        return this;
    }

    public Comparator<X2BaseBean> getBeanComparator() {
        return m_beanComparator;
    }

    public Comparator<Map<?, ?>> getMapComparator() {
        return m_mapComparator;
    }

    /**
     * Sorts the rows of a DataGrid in place using the map comparator of the head of this SortCriteria chain.
     */
    public void sort(DataGrid dataGrid) {
        Collections.sort(dataGrid.getRows(), getHead().getMapComparator());

    }

    protected SortCriteria createCriteria(CharSequence columnName, boolean ascending, boolean placeNullsFirst) {
        return new SortCriteria(columnName, ascending, placeNullsFirst);
    }

    protected SortCriteria getHead() {
        SortCriteria c = this;
        while (c.m_prev != null) {
            c = c.m_prev;
        }

        return c;
    }

    protected SortCriteria getTail() {
        SortCriteria c = this;
        while (c.m_next != null) {
            c = c.m_next;
        }

        return c;
    }

    protected Object resolveValue(Map<?, ?> obj, String key) {
        Object value = null;
        if (obj.containsKey(key)) {
            value = obj.get(key);
        } else if (key.contains(".")) {
            // Try to resolve this automatically.
            String beanColumn = key.substring(0, key.indexOf('.'));
            Object bean = obj.get(beanColumn);
            if (bean != null) {
                String sortProperty = key.substring(key.indexOf('.') + 1);
                try {
                    value = PropertyUtils.getProperty(bean, sortProperty);
                } catch (Exception e) {
                    value = null;
                }
            }
        }

        return value;
    }
}
