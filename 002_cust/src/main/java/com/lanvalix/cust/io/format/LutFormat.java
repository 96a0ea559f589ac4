package com.lanvalix.cust.io.format;

import com.lanvalix.cust.util.TextUtils;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A LutFormat is constructed with a map that maps strings to values, so objects are
 * written as strings, and read as values.
 *
 * @param <T>
 *
 */
public abstract class LutFormat<T> extends ParameterizedFormat<T> {
    private static final long serialVersionUID = 1L;
    Map<String, T> m_map = new TreeMap<String, T>(new ReverseLengthComparator());
    boolean m_ignoreCase;


    /**
     * Create a parameterized format which looks up strings within a particular map.
     *
     * @param values the map which is used to read and write values as strings.
     * @param ignoreCase whether strings are matched ignoring case.
     */
    protected LutFormat(Map<String, T> values, boolean ignoreCase) {
        if (values == null) {
            throw new NullPointerException();
        }
        m_map.putAll(values);
        m_ignoreCase = ignoreCase;
    }

    /**
     * Get strings corresponding to the values in this lookup map.
     *
     * @return string values.
     */
    public String[] getStrings() {
        return m_map.keySet().toArray(new String[m_map.size()]);
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LutFormat)) {
            return false;
        }
        LutFormat<?> other = (LutFormat<?>) obj;
        if (this.m_ignoreCase == other.m_ignoreCase
                && this.m_map.equals(other.m_map)
                && this.getClass().equals(other.getClass())) {
            return true;
        }
        return false;
    }


    @Override
    public int hashCode() {
        return getClass().hashCode();
    }


    @Override
    public String getDescription() {
        SortedSet<String> sortedValues = new TreeSet<String>(m_map.keySet());
        StringBuffer sb = new StringBuffer();
        sb.append("This expression should be: ");
        int ctr = 0;
        for (String value : sortedValues) {
            if (ctr == sortedValues.size() - 1) {
                sb.append(" or ");
            } else if (ctr != 0) {
                sb.append(", ");
            }
            sb.append(value);
            ctr++;
        }
        return sb.toString();
    }


    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        for (Iterator iterator = m_map.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = m_map.get(key);
            if (value.equals(obj)) {
                toAppendTo.append(key);
                pos.setEndIndex(pos.getBeginIndex() + key.length());
                return toAppendTo;
            }
        }
        throw new RuntimeException("Unrecognized object: " + obj);
    }


    @Override
    public T parseObject(String source, ParsePosition pos) {
        String substring = source.substring(pos.getIndex());
        if (m_ignoreCase) {
            substring = substring.toLowerCase();
        }
        for (String key : m_map.keySet()) {
            String candidate = key;
            if (m_ignoreCase) {
                candidate = candidate.toLowerCase();
            }
            if (substring.startsWith(candidate)) {
                T returnValue = m_map.get(key);
                pos.setIndex(pos.getIndex() + key.length());
                return returnValue;
            }
        }

        /*
         * Okay, it's a hail mary pass. The source string has to start with the contents of one of
         * the values. After removing all non-alphanumeric characters from the source string
         * and after lowercasing it, we can check if it starts with one of the values.
         */
        substring = TextUtils.stripToAlphanumericChars(substring).toLowerCase();
        for (String key : m_map.keySet()) {
            String candidate = key;
            candidate = candidate.toLowerCase();
            candidate = TextUtils.stripToAlphanumericChars(candidate);
            if (substring.startsWith(candidate)) {
                T returnValue = m_map.get(key);
                pos.setIndex(source.length());
                return returnValue;
            }
        }
        throw new RuntimeException("Unrecognized string: " + source);
    }


}
