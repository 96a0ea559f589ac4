package com.lanvalix.cust.io.format;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Parses a signed string of digits.
 *
 */
public abstract class AbstractIntegerFormat<T extends Number> extends ParameterizedFormat<T> {
    private static final long serialVersionUID = 1L;

    /**
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer,
     *      java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        toAppendTo.append(obj.toString());
        return toAppendTo;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        return "This expression should be an integer.";
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equality is by class alone, so all instances of one subclass are equal. hashCode matches
        // this.
        return getClass().equals(obj.getClass());
    }


    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Reads an optional minus sign followed by digits and hands that text to
     * {@link #parseInteger(String)}.
     *
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public T parseObject(String source, ParsePosition pos) {
        int i = pos.getIndex();
        // Past the end of the source a space is used instead, so the digit check fails and sets
        // the error index rather than throwing.
        char ch = i < source.length() ? source.charAt(i) : ' ';

        // Only one leading minus is accepted; "--5" fails at the second minus.
        if (ch == '-') {
            i++;
            ch = i < source.length() ? source.charAt(i) : ' ';
        }
        if (!Character.isDigit(ch)) {
            pos.setErrorIndex(i);
            return null;
        }

        // Stops at the first non-digit and leaves the index there. For example, "-42x" from index
        // 0 yields "-42" and index 3.
        for (; i < source.length(); i++) {
            ch = source.charAt(i);
            if (!Character.isDigit(ch)) {
                break;
            }
        }
        // Starts at the original index, so the minus sign is part of the text handed on.
        String substring = source.substring(pos.getIndex(), i);
        T returnValue = parseInteger(substring);
        // Set only after parseInteger returns, so if parsing throws the position is left
        // unchanged.
        pos.setIndex(i);

        return returnValue;
    }

    /**
     * Parse the word as an integer.
     *
     * @param source the text to be parsed
     * @return the parsed value
     */
    protected abstract T parseInteger(String source);
}
