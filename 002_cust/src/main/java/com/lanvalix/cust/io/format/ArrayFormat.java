package com.lanvalix.cust.io.format;

import com.lanvalix.cust.io.JavaEncoding;

import java.lang.reflect.Array;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * This format reads objects from a bracketed, quoted array string and writes objects to one.
 *
 * @param <K>
 *
 */
public class ArrayFormat<K> extends ParameterizedFormat<K[]> {
    private static final long serialVersionUID = 1L;

    ParameterizedFormat<K> m_componentFormat;
    Class<K> m_componentType;

    /**
     * Create this format to handle a particular component type
     * and applying the component format to each component.
     *
     * @param componentType
     * @param componentFormat
     */
    public ArrayFormat(Class<K> componentType, ParameterizedFormat<K> componentFormat) {
        m_componentFormat = componentFormat;
        m_componentType = componentType;
    }

    @Override
    public String getDescription() {
        return "An array of objects.";
    }

    @Override
    public Class<K[]> getType() {
        // The class of a one-element array of the component type is the array type.
        return (Class<K[]>) Array.newInstance(m_componentType, 1).getClass();
    }


    /**
     * Gets the component type used by this format.
     *
     * @return the component type.
     */
    public Class<K> getComponentType() {
        return m_componentType;
    }


    /**
     * Gets the component format.
     *
     * @return the component format
     */
    public ParameterizedFormat<K> getComponentFormat() {
        return m_componentFormat;
    }

    @Override
    public String generateConstructorJava() {
        // Generic type arguments cannot be primitive, so the wrapper goes in the brackets while
        // the class literal stays primitive, e.g. int gives new ArrayFormat<java.lang.Integer>(
        // int.class , ... ).
        return new StringBuilder()
                .append("new ArrayFormat<")
                .append(ClassUtils.primitiveToWrapper(m_componentType).getCanonicalName())
                .append(">( ")
                .append(m_componentType.getCanonicalName())
                .append(".class , ")
                .append(m_componentFormat.generateConstructorJava())
                .append(" )").toString();
    }


    /**
     * Format (not very intelligently yet)
     *
     * @param array the array to be formatted into a string.
     * @param toAppendTo the stringbuffer to append to.
     * @param pos any field position to be updated.
     * @return the stringbuffer, since this is a mutator.
     */
    @Override
    public StringBuffer format(Object array, StringBuffer toAppendTo, FieldPosition pos) {
        // Remember where this call started so only its own characters are counted for the field
        // position.
        int start = toAppendTo.length();
        toAppendTo.append("[ ");
        int size = Array.getLength(array);
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                toAppendTo.append(", ");
            }
            Object e = Array.get(array, i);
            // Null elements are written bare while others are quoted, so a component whose text is
            // "null" still reads back as a value, e.g. two elements with the second null give [
            // "x", null ].
            if (e == null) {
                toAppendTo.append("null");
            } else {
                toAppendTo.append("\"");
                String s = m_componentFormat.format(e);
                // Encoding keeps quotes inside a component from ending the quoted string early.
                toAppendTo.append(JavaEncoding.encode(s));
                toAppendTo.append("\"");
            }
        }
        toAppendTo.append(" ]");
        int written = toAppendTo.length() - start;
        // The end index moves forward by exactly the characters this call appended.
        pos.setEndIndex(pos.getEndIndex() + written);
        return toAppendTo;
    }


    /**
     * Parse an array of objects of type K[].
     *
     * Note that primitive component types are returned as primitive arrays, all other component
     * types as object arrays.
     *
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {

        List<Object> list = new ArrayList<Object>();

        /*
         * Find and isolate the array part.
         */
        int index = pos.getIndex();
        boolean insideBracket = false;
        boolean finishedBracket = false;
        // The scan always runs to the end of the source, so on success the whole remainder is
        // consumed and pos ends at source.length().
        for (; index < source.length(); index++) {

            char ch = source.charAt(index);

            // ignore whitespace
            if (Character.isWhitespace(ch)) {
                // NOP
            }

            // check for start of array
            else if (ch == '[') {
                insideBracket = true;
            }

            // check for end of array
            else if (ch == ']') {
                if (insideBracket) {
                    finishedBracket = true;
                }
            }

            else {

                // Nothing may follow the end of the array.
                if (finishedBracket) {
                    throw new IllegalStateException("could not parse: " + source);
                }

                // Anything else must be inside the brackets.
                if (!insideBracket) {
                    throw new IllegalStateException("could not parse: " + source);
                }


                // parse the string and apply the component format
                if (ch == '"') {
                    StringBuffer s = new StringBuffer();
                    for (index++; source.charAt(index) != '"'; index++) {
                        ch = source.charAt(index);
                        // A backslash is kept together with the next character, so an escaped
                        // quote does not close the string; decoding resolves both afterwards.
                        if (ch == '\\') {
                            s.append('\\');
                            index++;
                            ch = source.charAt(index);
                        } else if (ch == '"') {
                            break;
                        }
                        s.append(ch);
                    }
                    Object value;
                    try {
                        value = m_componentFormat.parseObject(JavaEncoding.decode(s.toString()));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    list.add(value);
                } else if (source.substring(index).startsWith("null")) {
                    // Only three are added because the outer loop's increment steps past the
                    // fourth letter.
                    index += 3;
                    list.add(null);
                }
            }
        }

        pos.setIndex(index);
        // Primitive component types get primitive arrays; unboxing a null element here throws, so
        // only object arrays can hold null.
        if (int.class.equals(m_componentType)) {
            int[] array = new int[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).intValue();
            }
            return array;
        }
        if (long.class.equals(m_componentType)) {
            long[] array = new long[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).longValue();
            }
            return array;
        }
        if (char.class.equals(m_componentType)) {
            char[] array = new char[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Character) list.get(i)).charValue();
            }
            return array;
        }
        if (boolean.class.equals(m_componentType)) {
            boolean[] array = new boolean[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Boolean) list.get(i)).booleanValue();
            }
            return array;
        }
        if (float.class.equals(m_componentType)) {
            float[] array = new float[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).floatValue();
            }
            return array;
        }
        if (double.class.equals(m_componentType)) {
            double[] array = new double[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).doubleValue();
            }
            return array;
        }

        if (short.class.equals(m_componentType)) {
            short[] array = new short[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).shortValue();
            }
            return array;
        }
        if (byte.class.equals(m_componentType)) {
            byte[] array = new byte[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).byteValue();
            }
            return array;
        }

        // The array is created at the exact list size, so toArray fills this typed array rather
        // than returning an Object[].
        Object[] array = (Object[]) Array.newInstance(m_componentType, list.size());

        list.toArray(array);

        return array;
    }

}
