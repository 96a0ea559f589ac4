package com.lanvalix.cust.io.format;

import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A ParameterizedFormat is a format which is able to parse a particular field.
 *
 * @param <T>
 *
 *
 */
public abstract class ParameterizedFormat<T> extends Format {
    private static final long serialVersionUID = 1L;

    public ParameterizedFormat() {
        super();
    }


    /**
     * Parse and return the object. This method will throw an exception if there were any
     * characters remaining in the string, or a ParseException is also thrown.
     *
     * @param source the string to be parsed.
     * @return the object that was parsed.
     * @throws ParseException if something went wrong.
     */
    public T parse(String source) throws ParseException {
        try {
            ParsePosition pos = new ParsePosition(0);
            Object returnValue = parseObject(source, pos);
            if (pos.getErrorIndex() >= 0) {
                if (source.length() < 100) {
                    System.err.println(source);
                    StringBuffer sb = new StringBuffer();
                    for (int a = 0; a < pos.getErrorIndex(); a++) {
                        sb.append(' ');
                    }
                    sb.append('^');
                    System.err.println(sb);

                    throw new ParseException("error parsing \"" + source + "\"", pos.getErrorIndex());
                }
                throw new ParseException("error parsing string", pos.getErrorIndex());
            }
            if (pos.getIndex() != source.length()) {
                if (source.length() < 100) {
                    throw new ParseException("characters leftover: \"" + source + "\"", pos.getIndex());
                }
                throw new ParseException("characters leftover", pos.getIndex());
            }
            return (T) returnValue;

        }
        /*
         * Turn runtime exceptions into parse exceptions.
         */
        catch (RuntimeException e) {
            ParseException e2 = new ParseException(e.getMessage(), 0);
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Gets the java type associated with this object.
     *
     * @return the type.
     */
    public abstract Class<T> getType();

    /**
     * Get the description for the format.
     *
     * @return the description.
     */
    public abstract String getDescription();


    /**
     * Generate java code that would construct this exact parameterized format.
     *
     * @return java code that produces an object exactly like this.
     */
    public abstract String generateConstructorJava();

}
