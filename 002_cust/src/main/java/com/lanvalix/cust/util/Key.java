package com.lanvalix.cust.util;

import com.lanvalix.cust.io.format.FormatUtils;
import com.lanvalix.cust.io.format.ParameterizedFormat;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.utils.DataGrid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Map;

/**
 * A Key object holds a name into a Map. The Map may be generic (Map&lt;String,
 * Object&gt;) or it may be typed. In both cases, the key does a cast, but with
 * a generic map, the Key also has the chance to convert &quot;intended&quot;
 * String values to the relevant type.
 *
 */
public class Key<T> implements CharSequence, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String m_name;
	protected Class<T> m_type;

	/**
	 * @param name The name of the key or column name.
	 * @throws NullPointerException If name is null.
	 */
	@Deprecated
	public Key(String name)
	{
		if (name == null)
			throw new NullPointerException();
		m_name = name;
	}

	/**
	 * @param name The name of the key or column name.
	 * @param type The type of the object to expect back from a call
	 * to {@link #get(Map)}.
	 */
	public Key(String name, Class<T> type)
	{
		this(name);
		m_type = type;
	}

	/**
	 * Retrieves the type that the value for this key is expected to be.
	 */
	public Class<T> getType()
	{
		return m_type;
	}

	/**
	 * Equality is a matter of comparing symbolic names.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return this.m_name.equals(String.valueOf(obj));
	}

	/**
	 * Retrieves the contents of this key's slot, and performs necessary formatting.
	 *
	 * @param source The map to read from. Can be null.
	 * @return The value, or null if there is none.
	 */
	public T get(Map<?,?> source)
	{
		return get(source, null);
	}

	/**
	 * Retrieves the contents of this key's slot, and performs necessary formatting.
	 *
	 * @param source The map to read from. Can be null.
	 * @param defaultValueIfNull The value to return when a getter normally would return null.
	 * @return The value, or defaultValueIfNull if there is none.
	 */
	public T get(Map<?,?> source, T defaultValueIfNull)
	{
		if (source == null)
			return defaultValueIfNull;

		Object value = source.get(m_name);
		if (value == null)
			return defaultValueIfNull;

		Class<?> valueClass = value.getClass();

		if (m_type != null && String.class.equals(valueClass) && !m_type.equals(String.class))
		{
			String s = (String )value;
			return parseValue(s);
		}
		else return (T) value;
	}

	/**
	 * Converts the given string into the object type described by this
	 * Key object.
	 *
	 * @param s The String to parse.
	 * @return The parsed result.
	 *
	 * @throws RuntimeException If a parse error occurs.
	 * @throws IllegalStateException If the Key lacked a type during
	 * construction.
	 */
	protected T parseValue(String s)
	{
		if (m_type == null)
		{
			throw new IllegalStateException("Please use the constructor that accepts " +
					"a class object to help automatically parse String results.");
		}
		else
		if (String.class.equals(m_type))
			return (T) s;
		else
		{
			ParameterizedFormat[] formats = FormatUtils.getFormat(m_type);
			if (formats.length > 0) // the first available format is used
			{
				try
				{
					return (T )formats[0].parse(s);
				} catch (ParseException e)
				{
					throw new RuntimeException("An error occurred parsing \"" + s	+ "\" " +
							"using a " + formats[0].getClass().getName() + " for key \"" +
							m_name + "\".", e);
				}
			}
			else
				throw new RuntimeException("The key \"" + m_name + "\" mapped to a String, " +
						"but I don't have a default parser to map a String to a " + m_type.getName() + ".");

		}
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public int hashCode()
	{
		return m_name.hashCode();
	}

	/**
	 * Put the value in the map under the key that this object represents.
	 * If value is null, then the map will remove whatever was associated
	 * with this object's key.
	 *
	 * @param target The map to place the value into.
	 * @param value The value to put. Can be null.
	 * @return The original value that was there, in case the caller has
	 * come to learn to rely on {@link Map#put(Object, Object)}'s returned
	 * value.
	 */
	public T put(Map<?,?> target, T value)
	{
		Map map = (Map) target;
		T returnValue;

		if (value == null)
			returnValue = (T) map.remove(m_name);
		else
			returnValue = (T) map.put(m_name, value);
		return returnValue;
	}

	/**
	 * As an alternative to {@link #getName()}, we return the name of the
	 * key in String form.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}

	/**
	 * Places the given data object into the column corresponding to this key.
	 *
	 * @param grid The grid to place this object into.
	 * @param value The object that shall be written out.
	 */
	public void set(DataGrid grid, Object value)
	{
		grid.set(this.getName(), value);
	}

	// implementation of CharSequence follows

	@Override
	public int length()
	{
		return m_name.length();
	}

	@Override
	public char charAt(int index)
	{
		return m_name.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return m_name.subSequence(start, end);
	}

	private void writeObject(ObjectOutputStream stream)
		throws IOException
	{
		stream.writeInt(0); // version ID
		stream.writeObject(m_name);
		stream.writeObject(m_type);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException
	{
		int streamVersion = stream.readInt();

		if (streamVersion == 0)
		{
			m_name = (String) stream.readObject();
			m_type = (Class) stream.readObject();
		}
		else
			throw new RuntimeException("Unsupported internal version: " + streamVersion);
	}

	public static Key<Class<? extends X2BaseBean>> create(String name, Class clazz)
	{
		return new Key(name, clazz);
	}
}
