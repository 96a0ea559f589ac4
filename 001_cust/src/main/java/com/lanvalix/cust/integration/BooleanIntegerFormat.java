/*
 * Converts Boolean values to and from the single characters "1" and "0" through the
 * java.text.Format interface. It exists as one shared instance, GLOBAL, and the constructor code
 * it generates names that instance.
 */
package com.lanvalix.cust.integration;

import com.lanvalix.cust.io.format.ParameterizedFormat;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Parse booleans as "0" or "1".
 */
public class BooleanIntegerFormat extends ParameterizedFormat<Boolean> {

    /**
     * A format for integer booleans.
     */
    public static final BooleanIntegerFormat GLOBAL = new BooleanIntegerFormat();

    /**
     * Constructor.
     */
    private BooleanIntegerFormat() {
        // use GLOBAL
    }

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
        return "This expression is a \"0\" (false) or a \"1\" (true).";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "BooleanIntegerFormat.GLOBAL";
    }

    /**
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
        // object must be a non-null Boolean, because both the cast and the unboxing in the test
        // below depend on it.
        Boolean b = (Boolean) object;

        if (b) {
            toAppendTo.append("1");
        } else {
            toAppendTo.append("0");
        }

        pos.setBeginIndex(pos.getBeginIndex() + 1);

        return toAppendTo;
    }

    /**
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Boolean parseObject(String source, ParsePosition pos) {
        int i = pos.getIndex();

        // Reads exactly one character at the current index, which must lie inside source. Only '1'
        // gives true, so "0", "2" or "t" all give false, and the index always advances by one.
        char ch = source.charAt(i);
        pos.setIndex(i + 1);
        return (ch == '1' ? Boolean.TRUE : Boolean.FALSE);
    }
}
