/*
 * Parses integer text into Integer values for AbstractIntegerFormat. The private constructor
 * leaves GLOBAL as the one shared instance, and generateConstructorJava names that instance.
 */
package com.lanvalix.cust.io.format;

/**
 * Parses a signed string of digits.
 */
public class IntegerFormat extends AbstractIntegerFormat<Integer> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Integer";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        return "IntegerFormat.GLOBAL";
    }

    @Override
    protected Integer parseInteger(String source) {
        Integer returnValue;
        // Integer.valueOf accepts an optional sign and decimal digits, so "-12" gives -12. Text
        // outside the int range, such as "2147483648", throws NumberFormatException.
        returnValue = Integer.valueOf(source);
        return returnValue;
    }

    private IntegerFormat() {}

    public static final IntegerFormat GLOBAL = new IntegerFormat();
}
