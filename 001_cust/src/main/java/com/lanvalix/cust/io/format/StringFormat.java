package com.lanvalix.cust.io.format;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Takes the rest of the text as it is.
 */
public class StringFormat extends ParameterizedFormat<String> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<String> getType() {
        return String.class;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        return "This expression can be any text.";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "StringFormat.GLOBAL";
    }

    /**
     * Appends the object's toString().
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
     * Takes the rest of the text, from the position to the end.
     *
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public String parseObject(String source, ParsePosition pos) {
        String returnValue = source.substring(pos.getIndex());
        pos.setIndex(source.length());
        return returnValue;
    }

    private StringFormat() {}

    public static final StringFormat GLOBAL = new StringFormat();
}
