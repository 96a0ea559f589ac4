/*
 * Reads one named value from a map or JSONObject and converts it with the field's formats. A list
 * or object array becomes a typed array through the first ArrayFormat in the formats, with each
 * element parsed from its string form. Any other value is given to each format in turn as its
 * toString(), and the first success wins. Failures are collected, so the caller gets either the
 * single exception or all of them together.
 */
package com.lanvalix.cust.integration;

import com.lanvalix.cust.io.format.ArrayFormat;

import java.lang.reflect.Array;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JSONField<T> {
	String m_name;
	Format[] m_formats;
	boolean m_required;
	
	public JSONField(String name, Format ...formats) {
		this(name, false, formats);
	}
	public JSONField(String name, boolean required, Format ...formats) {
		if (name == null)
			throw new NullPointerException();
		if (formats == null)
			throw new NullPointerException();
		
		m_name = name;
		m_formats = formats;
		m_required = required;
	}
	
	/**
	 * Equality and hashing use only the name, so fields with the same name but different formats
	 * count as duplicates in sets and maps.
	 */
	@Override
	public int hashCode() {
		return m_name.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JSONField))
			return false;
		
		JSONField other = (JSONField)obj;
		return m_name.equals(other.m_name);
	}
	@Override
	public String toString() {
		return m_name;
	}
	
	public T get(Map map) throws Exception {
		Object value = map.get(m_name);
		return format(value);
	}

	public T get(JSONObject object) throws Exception {
		Object value = object.get(m_name);
		return format(value);
	}

	protected T format(Object value) throws Exception {
		if (value == null)
			return null;
		
		List<Exception> exceptions = new ArrayList<>();
		// If no ArrayFormat is among the formats, a list falls through to the scalar path below
		// and is parsed from its toString().
		if (List.class.isInstance(value)) {
			List list = (List)value;

			for (int i = 0 ; i < m_formats.length ; i++) {
				if ((m_formats[i] instanceof ArrayFormat)) {
					ArrayFormat f = (ArrayFormat)m_formats[i];
					Class componentType = f.getComponentType();
					Object newArray = Array.newInstance(componentType, list.size());

					for (int j = 0 ; j < list.size() ; j++) {
						Object component = list.get(j);
						// A null element becomes the string "null" before the component format
						// parses it.
						Array.set(newArray, j, f.getComponentFormat().parse(Objects.toString(component)));
					}
					
					return (T)newArray;
				}
			}
		} else {
			if (value.getClass().isArray()) {
				Object[] array = (Object[])value;

				for (int i = 0 ; i < m_formats.length ; i++) {
					if ((m_formats[i] instanceof ArrayFormat)) {
						ArrayFormat f = (ArrayFormat)m_formats[i];
						Class componentType = f.getComponentType();
						Object newArray = Array.newInstance(componentType, array.length);

						for (int j = 0 ; j < array.length ; j++) {
							Object component = Array.get(array, j);
							Array.set(newArray, j, f.getComponentFormat().parse(Objects.toString(component)));
						}
						
						return (T)newArray;
					}
				}
			}
		}
		
		// With no formats, the raw value is returned without conversion.
		if ((m_formats == null) || (m_formats.length == 0))
			return (T)value;
		
		String valueString = value.toString();
		// Example: with formats {A, B} and the value "x", if A throws and B parses, B's result is
		// returned and A's exception is discarded; if both throw, a MultipleExceptions holding
		// both is thrown.
		for (int i = 0; i < m_formats.length; i++) {
			try {
				return (T)m_formats[i].parseObject(valueString);
			} catch (Exception e) {
				exceptions.add(e);
			}
		}

		if (exceptions.size() == 1)
			throw exceptions.get(0);
		
		throw new MultipleExceptions(exceptions);
	}

	public static class MultipleExceptions extends Exception {
		private static final long serialVersionUID = 1L;
		List<Exception> m_exceptions = new ArrayList<>();
		
		/**
		 * The constructor and the getter both copy the list, so later changes to the passed or
		 * returned list leave the stored exceptions unchanged.
		 */
		public MultipleExceptions(List<Exception> exceptions) {
			m_exceptions.addAll(exceptions);
		}
		
		public List<Exception> getExceptions() {
			return new ArrayList<>(m_exceptions);
		}
	}
}
