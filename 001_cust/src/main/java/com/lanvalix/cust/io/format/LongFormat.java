/*
 * Parses integer text into Long values for AbstractIntegerFormat. GLOBAL is the single shared
 * instance because the constructor is private, and generateConstructorJava refers to it by name.
 */
package com.lanvalix.cust.io.format;

/**
 * Parses a signed string of digits.
 *
 */
public class LongFormat extends AbstractIntegerFormat<Long> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<Long> getType() {
        return Long.class;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "LongFormat.GLOBAL";
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Long";
    }

    private LongFormat() {

    }

    @Override
    protected Long parseInteger(String source) {
        Long returnValue;
        // Long.valueOf throws NumberFormatException for non-numeric text or values beyond the long
        // range, such as "9223372036854775808".
        returnValue = Long.valueOf(source);
        return returnValue;
    }


    public static final LongFormat GLOBAL = new LongFormat();
}
