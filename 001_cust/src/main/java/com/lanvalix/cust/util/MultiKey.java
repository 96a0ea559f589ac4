/*
 * Combines several values into one map key; two keys are equal only with the same element count
 * and matching elements at every position, with null matching null.
 */
package com.lanvalix.cust.util;

/**
 * A multi key contains a set of keys that, if all match, would indicate that a Map should contain an entry.
 */
public class MultiKey
{
	protected Object[] key;
	
	public MultiKey(Object... objects)
	{
		if(objects == null)
		{
			throw new NullPointerException();
		}
		
		// The array is kept, not copied, so later changes to the caller's array change this key's
		// hash and equality.
		key=objects;
	}
	
	public int hashCode()
	{
		// Sums element hashes, skipping nulls, so ("a","b") and ("b","a") hash alike yet are
		// unequal, since equals compares by position.
		int hash=0;
		
		for(int a=0; a < key.length; a++)
		{
			if(key[a] != null)
			{
				hash += key[a].hashCode();
			}
		}
		
		return hash;
	}
	
	public boolean equals(Object obj)
	{
		if(!(obj instanceof MultiKey))
		{
			return false;
		}
		
		MultiKey other=(MultiKey)obj;
		
		if(key.length != other.key.length)
		{
			return false;
		}
		
		for(int a=0; a < key.length; a++)
		{
			boolean pass;
			
			if(key[a] != null && other.key[a] != null)
			{
				pass=key[a].equals(other.key[a]);
			}
			else if(key[a] == null && other.key[a] == null)
			{
				pass=true;
			}
			else
			{
				pass=false;
			}
			
			if(!pass)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		
		sb.append("[");
		
		for(int a=0; a < key.length; a++)
		{
			// A length above 1 means an element follows the bracket, so separators fall only
			// between elements, e.g. "[a, null]".
			if(sb.length() > 1)
			{
				sb.append(", ");
			}
			
			sb.append(key[a]);
		}
		
		sb.append("]");
		
		return sb.toString();
	}

	public int getElementCount()
	{
		return key.length;
	}
	
	public Object getElement(int i)
	{
		return key[i];
	}
}
