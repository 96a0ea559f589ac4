package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over every combination that takes one element from each of several arrays (their Cartesian
 * product). The last array varies fastest. Elements may be null.
 */
public class CombinationIterator<T> implements Iterator<List<T>> {
    protected List<T[]> m_arrays;
    /* the index in each array of the next combination; null when there is none */
    protected int[] m_indexes;

    /**
     * @param arrays the arrays; each combination holds one element of each, in the order of the list
     */
    public CombinationIterator(List<T[]> arrays) {
        m_arrays = arrays;
        m_indexes = new int[arrays.size()];
        for (T[] array : arrays) {
            if (array.length == 0) {
                m_indexes = null;
            }
        }
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return m_indexes != null;
    }

    /**
     * @return the next combination: one element of each array, in the order of the list
     * @see java.util.Iterator#next()
     */
    @Override
    public List<T> next() {
        if (m_indexes == null) {
            throw new NoSuchElementException();
        }
        List<T> combination = new ArrayList<>(m_indexes.length);
        for (int i = 0; i < m_indexes.length; i++) {
            combination.add(m_arrays.get(i)[m_indexes[i]]);
        }

        // advance like an odometer, the last array fastest
        int i = m_indexes.length - 1;
        while (i >= 0 && ++m_indexes[i] == m_arrays.get(i).length) {
            m_indexes[i] = 0;
            i--;
        }
        if (i < 0) {
            m_indexes = null;
        }
        return combination;
    }
}
