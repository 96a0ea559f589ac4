package com.lanvalix.cust.io.format;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings longest first, and strings of the same length in their natural order.
 */
public class ReverseLengthComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * @return a negative number if s1 is longer than s2 (or as long and before it), 0 only if they are equal
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(String s1, String s2) {
        int comparison = Integer.compare(s2.length(), s1.length());
        if (comparison != 0) {
            return comparison;
        }
        return s1.compareTo(s2);
    }
}
