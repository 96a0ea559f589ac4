/*
 * Turns arrays to and from a bracketed text list such as [ "1", null, "2" ], handing each element
 * to a component format fixed at construction. format walks the array reflectively, quoting each
 * non-null element after JavaEncoding.encode. parseObject reverses this: it collects quoted or
 * null entries into a list, decodes each and parses it with the same component format, then builds
 * a primitive or object array to match the component type. getType and generateConstructorJava are
 * both derived from the component type and format.
 */
package com.lanvalix.cust.io.format;

import com.lanvalix.cust.io.JavaEncoding;

import java.lang.reflect.Array;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

public class ArrayFormat<K> extends ParameterizedFormat<K[]> {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a format for arrays whose elements use the given component format.
	 *
	 * @param componentType the element type
	 * @param componentFormat the format for each element
	 */
	public ArrayFormat(Class<K> componentType, ParameterizedFormat<K> componentFormat) {
		m_componentFormat = componentFormat;
		m_componentType = componentType;
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
	 */
	@Override
	public String getDescription() {
		return "An array of objects.";
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<K[]> getType() {
		// Creating a one-element array and taking its class yields the array class for the
		// component, e.g. String gives String[] and int gives int[].
		return (Class<K[]>) Array.newInstance(m_componentType, 1).getClass();
	}

	/**
	 * @return the componentType
	 */
	public Class<K> getComponentType() {
		return m_componentType;
	}

	/**
	 * @return the componentFormat
	 */
	public ParameterizedFormat<K> getComponentFormat() {
		return m_componentFormat;
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
	 */
	@Override
	public String generateConstructorJava() {
		// The wrapper name goes inside the generic brackets because type arguments cannot be
		// primitive; for int with an inner format text X this gives new
		// ArrayFormat<java.lang.Integer>( int.class , X ).
		return "new ArrayFormat<" + ClassUtils.primitiveToWrapper(m_componentType).getCanonicalName() + ">( " + m_componentType.getCanonicalName()
				+ ".class , " + m_componentFormat.generateConstructorJava() + " )";
	}

	/**
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object array, StringBuffer toAppendTo, FieldPosition pos) {
		// Remembering the starting length lets the end index grow by exactly what this call
		// appended, even when toAppendTo already holds text.
		int start = toAppendTo.length();
		toAppendTo.append("[ ");
		int size = Array.getLength(array);
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				toAppendTo.append(", ");
			}
			Object e = Array.get(array, i);
			// Null elements are written as the bare word null, unquoted, so parseObject can tell
			// them apart from quoted element text.
			if (e == null) {
				toAppendTo.append("null");
			} else {
				toAppendTo.append("\"");
				String s = m_componentFormat.format(e);
				toAppendTo.append(JavaEncoding.encode(s));
				toAppendTo.append("\"");
			}
		}
		toAppendTo.append(" ]");
		int written = toAppendTo.length() - start;

		pos.setEndIndex(pos.getEndIndex() + written);
		return toAppendTo;
	}

	/**
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object parseObject(String source, ParsePosition pos) {
		K[] returnValue;

		List<Object> list = new ArrayList<Object>();

		int index = pos.getIndex();

		boolean insideBracket = false;
		boolean finishedBracket = false;
		// Scans to the end of source: commas and other characters inside the brackets fall through
		// every branch and are skipped, while any other non-space character before the opening
		// bracket or after the closing one throws.
		for (; index < source.length(); index++) {

			char ch = source.charAt(index);
			if (Character.isWhitespace(ch)) {
				continue;
			} else if (ch == '[') {
				insideBracket = true;
			} else if (ch == ']') {
				if (insideBracket) {
					finishedBracket = true;
				}
			} else if (finishedBracket) {
				throw new IllegalStateException("could not parse: " + source);
			} else if (!insideBracket) {
				throw new IllegalStateException("could not parse: " + source);
			} else if (ch == '"') {
				StringBuffer s = new StringBuffer();
				// Copies up to the next quote; a backslash is kept together with the character
				// after it, so an escaped quote does not end the element and JavaEncoding.decode
				// still sees the escape.
				for (index++; source.charAt(index) != '"'; index++) {
					ch = source.charAt(index);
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
					// Component failures become unchecked to fit the Format signature;
					// ParameterizedFormat.parse wraps any RuntimeException back into a
					// ParseException.
					throw new RuntimeException(e);
				}
				list.add(value);
			} else if (source.substring(index).startsWith("null")) {
				// Adding three here plus the loop's own increment steps past all four letters of
				// null.
				index += 3;
				list.add(null);
			}
		}
		// The scan only stops at the end of input, so the index ends at source.length() whenever
		// no exception was thrown.
		pos.setIndex(index);
		// A primitive component type needs a real primitive array, which list.toArray cannot fill,
		// so each boxed value is unboxed by hand; a null entry makes the cast or unboxing throw.
		if (int.class.equals(m_componentType)) {
			int[] array = new int[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).intValue();
			}
			return array;
		} else if (long.class.equals(m_componentType)) {
			long[] array = new long[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).longValue();
			}
			return array;
		} else if (char.class.equals(m_componentType)) {
			char[] array = new char[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = (Character) list.get(i);
			}
			return array;
		} else if (boolean.class.equals(m_componentType)) {
			boolean[] array = new boolean[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = (Boolean) list.get(i);
			}
			return array;
		} else if (float.class.equals(m_componentType)) {
			float[] array = new float[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).floatValue();
			}
			return array;
		} else if (double.class.equals(m_componentType)) {
			double[] array = new double[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).doubleValue();
			}
			return array;
		} else if (short.class.equals(m_componentType)) {
			short[] array = new short[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).shortValue();
			}
			return array;
		} else if (byte.class.equals(m_componentType)) {
			byte[] array = new byte[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Number) list.get(i)).byteValue();
			}
			return array;
		} else {
			// Object components get a typed array through reflection so toArray fills that array
			// instead of returning an Object[].
			returnValue = (K[]) Array.newInstance(m_componentType, list.size());
			list.toArray(returnValue);
		}
		return returnValue;

	}

	/**
	 * Both fields are set once in the constructor and read by format, parseObject, getType and
	 * generateConstructorJava.
	 */
	ParameterizedFormat<K> m_componentFormat;
	Class<K> m_componentType;

}
