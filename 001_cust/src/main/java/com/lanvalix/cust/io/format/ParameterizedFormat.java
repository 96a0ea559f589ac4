package com.lanvalix.cust.io.format;

import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A ParameterizedFormat, in addition to its format and parse methods, has a type parameter.
 *
 */
public abstract class ParameterizedFormat<T> extends Format {
    private static final long serialVersionUID = 1L;

    /**
     * Parses the whole string with parseObject. Throws a ParseException on a parse error, on
     * leftover characters, or when parseObject throws a RuntimeException.
     *
     * @see java.text.Format#parseObject(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public T parse(String source) throws ParseException {
        try {
            ParsePosition pos = new ParsePosition(0);
            Object returnValue = parseObject(source, pos);
            if (pos.getErrorIndex() >= 0) {
                if (source.length() < 100) {
                    System.err.println(source);
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < pos.getErrorIndex(); i++) {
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
        } catch (RuntimeException e) {
            ParseException e2 = new ParseException(e.getMessage(), 0);
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Get the type parameter of this format.
     *
     * @return Class&lt;T&gt;
     */
    public abstract Class<T> getType();

    public abstract String getDescription();

    public abstract String generateConstructorJava();
}
