package com.lanvalix.cust.io.format;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Parses "true" or "false", ignoring case.
 */
public class BooleanFormat extends ParameterizedFormat<Boolean> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        return "This expression should be true or false.";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "BooleanFormat.GLOBAL";
    }

    /**
     * Appends "true" or "false".
     *
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        String s = obj.toString();
        toAppendTo.append(s);
        pos.setEndIndex(pos.getBeginIndex() + s.length());
        return toAppendTo;
    }

    /**
     * Reads "true" or "false", ignoring case.
     *
     * @param source the text
     * @param pos where to start; advanced past the word, or its error index set if there is none
     * @return the value, or null if neither word is there
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Boolean parseObject(String source, ParsePosition pos) {
        for (Boolean value : new Boolean[] {Boolean.TRUE, Boolean.FALSE}) {
            String word = value.toString();
            if (source.regionMatches(true, pos.getIndex(), word, 0, word.length())) {
                pos.setIndex(pos.getIndex() + word.length());
                return value;
            }
        }
        pos.setErrorIndex(pos.getIndex());
        return null;
    }

    private BooleanFormat() {}

    public static final BooleanFormat GLOBAL = new BooleanFormat();
}
