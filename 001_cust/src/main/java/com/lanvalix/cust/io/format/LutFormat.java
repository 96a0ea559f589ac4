package com.lanvalix.cust.io.format;

import com.lanvalix.cust.util.TextUtils;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Parse a String to an Object in a look-up-table.
 *
 */
public abstract class LutFormat<T> extends ParameterizedFormat<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Create the Format.
     *
     * @param values The Objects to be formatted
     * @param ignoreCase whether parsing ignores case
     */
    protected LutFormat(Map<String, T> values, boolean ignoreCase) {
        if (values == null) {
            throw new NullPointerException();
        }
        m_map.putAll(values);
        m_ignoreCase = ignoreCase;
    }

    /**
     * @return the lookup strings
     */
    public String[] getStrings() {
        return m_map.keySet().toArray(new String[m_map.size()]);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LutFormat)) {
            return false;
        }
        LutFormat<?> other = (LutFormat<?>) obj;
        return m_ignoreCase == other.m_ignoreCase && m_map.equals(other.m_map) && getClass().equals(other.getClass());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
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

    /**
     * Print an Object to the StringBuffer. First find the value which corresponds to the object
     * to be formatted, then print the corresponding key.
     *
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        for (String key : m_map.keySet()) {
            T value = m_map.get(key);
            if (value.equals(obj)) {
                toAppendTo.append(key);
                pos.setEndIndex(pos.getBeginIndex() + key.length());
                return toAppendTo;
            }
        }
        throw new RuntimeException("Unrecognized object: " + obj);
    }

    /**
     * Parse a String to an Object. Uses the longest match to the beginning of the substring.
     *
     * @param source The String to be parsed
     * @param pos The position to start parsing at. Will be advanced to the end of the parsed String.
     *        Will not be set upon error.
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public T parseObject(String source, ParsePosition pos) {
        String substring = source.substring(pos.getIndex());
        if (m_ignoreCase) {
            substring = substring.toLowerCase();
        }
        for (String key : m_map.keySet()) {
            String key2 = key;
            if (m_ignoreCase) {
                key2 = key2.toLowerCase();
            }
            if (substring.startsWith(key2)) {
                T returnValue = m_map.get(key);
                pos.setIndex(pos.getIndex() + key.length());
                return returnValue;
            }
        }
        // try again but with alphanumeric characters only.
        substring = TextUtils.stripToAlphanumericChars(substring).toLowerCase();
        for (String key : m_map.keySet()) {
            String key2 = key.toLowerCase();
            key2 = TextUtils.stripToAlphanumericChars(key2);
            if (substring.startsWith(key2)) {
                T returnValue = m_map.get(key);
                pos.setIndex(source.length());
                return returnValue;
            }
        }
        throw new RuntimeException("Unrecognized string: " + source);
    }

    Map<String, T> m_map = new TreeMap<String, T>(new ReverseLengthComparator());
    boolean m_ignoreCase;
}
