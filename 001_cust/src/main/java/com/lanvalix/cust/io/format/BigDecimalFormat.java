package com.lanvalix.cust.io.format;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Parses a signed decimal number: an optional sign, digits, and an optional decimal point with digits.
 */
public class BigDecimalFormat extends ParameterizedFormat<BigDecimal> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<BigDecimal> getType() {
        return BigDecimal.class;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        return "This expression should be a decimal number.";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "BigDecimalFormat.GLOBAL";
    }

    /**
     * Appends the number without an exponent.
     *
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        String s = obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : obj.toString();
        toAppendTo.append(s);
        pos.setEndIndex(pos.getBeginIndex() + s.length());
        return toAppendTo;
    }

    /**
     * Reads an optional sign, digits, and an optional decimal point followed by digits; there must be at
     * least one digit.
     *
     * @param source the text
     * @param pos where to start; advanced past the number, or its error index set if there is none
     * @return the number, or null if there is none
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public BigDecimal parseObject(String source, ParsePosition pos) {
        int i = pos.getIndex();
        if (i < source.length() && (source.charAt(i) == '-' || source.charAt(i) == '+')) {
            i++;
        }
        int digits = 0;
        for (; i < source.length() && Character.isDigit(source.charAt(i)); i++) {
            digits++;
        }
        if (i < source.length() && source.charAt(i) == '.') {
            int end = i + 1;
            for (; end < source.length() && Character.isDigit(source.charAt(end)); end++) {
                digits++;
            }
            if (digits > 0) {
                i = end;
            }
        }
        if (digits == 0) {
            pos.setErrorIndex(i);
            return null;
        }
        BigDecimal returnValue = new BigDecimal(source.substring(pos.getIndex(), i));
        pos.setIndex(i);
        return returnValue;
    }

    private BigDecimalFormat() {}

    public static final BigDecimalFormat GLOBAL = new BigDecimalFormat();
}
