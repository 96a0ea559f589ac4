/*
 * Names a map entry by a string and, when given a class, converts String values found under that
 * name into that class. get reads the map by the name and hands String values to parseValue, which
 * uses the first format FormatUtils offers for the type. put writes the entry, or removes it for
 * null. equals, hashCode and the CharSequence methods all go through the name, and serialization
 * writes a version number ahead of the fields.
 */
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

public class Key<T> implements CharSequence, Serializable
{
	private static final long serialVersionUID = 1L;
	
	protected String m_name;
	/**
	 * Target class for parsing; it is null after the one-argument constructor, and then get
	 * returns stored values as they are.
	 */
	protected Class<T> m_type;
	
	@Deprecated
	public Key(String keyName)
	{
		if(keyName == null)
		{
			throw new NullPointerException();
		}
		
		m_name = keyName;
	}
	
	public Key(String keyName, Class<T> type)
	{
		this(keyName);
		m_type = type;
	}
	
	public Class<T> getType()
	{
		return m_type;
	}
	
	/**
	 * Compares the name with the text of obj, so a Key named "id" equals the String "id" and any
	 * other Key named "id", whatever their types.
	 */
	public boolean equals(Object obj)
	{
		return m_name.equals(String.valueOf(obj));
	}
	
	public T get(Map<?, ?> map)
	{
		return get(map, null);
	}
	
	@SuppressWarnings("unchecked")
	public T get(Map<?, ?> map, T defaultValueIfNull)
	{
		if(map == null)
		{
			return defaultValueIfNull;
		}
		
		Object value=map.get(m_name);
		
		if(value == null)
		{
			return defaultValueIfNull;
		}
		
		Class<?> valueClass=value.getClass();
		
		// Only a String stored for a non-String type is parsed, e.g. "42" under a Key typed
		// Integer. Any other value is returned by unchecked cast, so a mismatch surfaces as
		// ClassCastException where the caller uses it.
		if(m_type != null && String.class.equals(valueClass) && !m_type.equals(String.class))
		{
			String str=(String)value;
			return parseValue(str);
		}
		
		return (T)value;
	}

	@SuppressWarnings({ "unchecked" })
	protected T parseValue(String str)
	{	
		if(m_type == null)
		{
			throw new IllegalStateException("Please use the constructor that accepts a class object to help automatically parse String results.");
		}
		
		if(String.class.equals(m_type))
		{
			return (T)str;
		}
		
		@SuppressWarnings("rawtypes")
		ParameterizedFormat<T>[] formats=FormatUtils.getFormat(m_type); 
		
		// Only the first format is tried; a ParseException is rethrown naming the text, the format
		// class and the key.
		if(formats.length > 0)
		{
			try
			{
				return formats[0].parse(str);
			}
			catch(ParseException e)
			{
				throw new RuntimeException("An error occurred parsing \""+str+"\" using a "+formats[0].getClass().getName()+" for key \""+m_name+"\".", e);
			}
		}
		
		throw new RuntimeException("The key \""+m_name+"\" mapped to a String, but I don't have a default parser to map a String to a "+m_type.getName()+".");
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public int hashCode()
	{
		return m_name.hashCode();
	}

	/**
	 * A null value removes the entry instead of storing null; either way the previous value is
	 * returned.
	 */
	public T put(Map<?, ?> map, T value)
	{
		@SuppressWarnings("unchecked")
		Map<Object, Object> otherRef=(Map<Object, Object>)map;
		
		T returnValue;
		
		if(value == null)
		{
			returnValue=(T)otherRef.remove(m_name);
		}
		else
		{
			returnValue=(T)otherRef.put(m_name, value);
		}
		
		return returnValue;
	}
	
	public String toString()
	{
		return m_name;
	}

	/**
	 * Stores object under the name without checking it against the type.
	 */
	public void set(DataGrid grid, Object object)
	{
		grid.set(getName(), object);
	}
	
	public int length()
	{
		return m_name.length();
	}

	public char charAt(int index)
	{
		return m_name.charAt(index);
	}

	public CharSequence subSequence(int start, int end)
	{
		return m_name.subSequence(start, end);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Version marker that readObject checks; the fields follow in this order and must be read
		// back in the same order.
		out.writeInt(0);
		out.writeObject(m_name);
		out.writeObject(m_type);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int version=in.readInt();
		
		if(version == 0)
		{
			m_name=(String)in.readObject();
			m_type=(Class)in.readObject();
		}
		else
		{
			throw new RuntimeException("Unsupported internal version: "+version); 
		}
	}

	/**
	 * Creates a key whose values are X2BaseBean classes.
	 * @param keyName
	 * @param type
	 * @return Key<Class<? extends X2BaseBean>>
	 */
	public static Key<Class<? extends X2BaseBean>> create(String keyName, Class type) 
	{
		return new Key<Class<? extends X2BaseBean>>(keyName, type);
	}
}
