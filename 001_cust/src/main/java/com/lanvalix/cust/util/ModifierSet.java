/*
 * Holds a mutable set of Java modifiers that are limited to one declaration target. The target can
 * be a class, interface, method, field or constructor, and modifiers come in either as reflection
 * bit masks or as single enum values. Target fixes which modifiers are allowed. add(Modifier)
 * rejects a disallowed modifier and also rejects a second access modifier, while add(int) drops
 * disallowed bits and then hands each remaining bit to add(Modifier). compareTo sorts static
 * first, then public, protected, package and private, then final, and finally by text.
 */
package com.lanvalix.cust.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModifierSet implements Comparable<ModifierSet>
{
	public final Target m_target;
	
	public static enum Modifier
	{
		PUBLIC(java.lang.reflect.Modifier.PUBLIC, true),
		PRIVATE(java.lang.reflect.Modifier.PRIVATE, true),
		PROTECTED(java.lang.reflect.Modifier.PROTECTED, true),
		STATIC(java.lang.reflect.Modifier.STATIC),
		FINAL(java.lang.reflect.Modifier.FINAL),
		SYNCHRONIZED(java.lang.reflect.Modifier.SYNCHRONIZED),
		VOLATILE(java.lang.reflect.Modifier.VOLATILE),
		TRANSIENT(java.lang.reflect.Modifier.TRANSIENT),
		NATIVE(java.lang.reflect.Modifier.NATIVE),
		ABSTRACT(java.lang.reflect.Modifier.ABSTRACT),
		INTERFACE(java.lang.reflect.Modifier.INTERFACE),
		STRICT(java.lang.reflect.Modifier.STRICT);
		
		boolean isAccessModifier;
		int modifierConstant;
		
		Modifier(int modifierConstant)
		{
			this(modifierConstant, false);
		}
		
		Modifier(int modifierConstant, boolean isAccessModifier)
		{
			this.isAccessModifier=isAccessModifier;
			this.modifierConstant=modifierConstant;
		}
		
		/**
		 * Ranks PUBLIC first, then PROTECTED, then null (no access modifier), leaving PRIVATE
		 * last. For example, compareAccess(PRIVATE, null) returns 1, and two equal arguments
		 * return 0.
		 */
		public static int compareAccess(Modifier access, Modifier access2)
		{
			if(access == PUBLIC && access2 != PUBLIC)
			{
				return -1;
			}else if(access != PUBLIC && access2 == PUBLIC)
			{
				return 1;
			}
	
			if(access == PROTECTED && access2 != PROTECTED)
			{
				return -1;
			}else if(access != PROTECTED && access2 == PROTECTED)
			{
				return 1;
			}
	
			if(access == null && access2 != null)
			{
				return -1;
			}else if(access != null && access2 == null)
			{
				return 1;
			}
			
			return 0;
		}
	}
	
	public static enum Target
	{
		CLASS(
			Modifier.PUBLIC,
			Modifier.PROTECTED,
			Modifier.PRIVATE,
			Modifier.ABSTRACT,
			Modifier.STATIC,
			Modifier.FINAL,
			Modifier.STRICT
		),
		INTERFACE(
			Modifier.PUBLIC,
			Modifier.PROTECTED,
			Modifier.PRIVATE,
			Modifier.ABSTRACT,
			Modifier.STATIC,
			Modifier.STRICT
		),
		METHOD(
			Modifier.PUBLIC,
			Modifier.PROTECTED,
			Modifier.PRIVATE,
			Modifier.ABSTRACT,
			Modifier.STATIC,
			Modifier.FINAL,
			Modifier.SYNCHRONIZED,
			Modifier.NATIVE,
			Modifier.STRICT
		),
		FIELD(
			Modifier.PUBLIC,
			Modifier.PROTECTED,
			Modifier.PRIVATE,
			Modifier.STATIC,
			Modifier.FINAL,
			Modifier.TRANSIENT,
			Modifier.VOLATILE
		),
		CONSTRUCTOR(
			Modifier.PUBLIC,
			Modifier.PROTECTED,
			Modifier.PRIVATE
		);
		
		/**
		 * Read-only view of the modifiers this target accepts. Both add methods check against it.
		 */
		public final Set<Modifier> modifiers;
		
		Target(Modifier... modifiers)
		{
			Set<Modifier> set=new HashSet<Modifier>();

			Collections.addAll(set, modifiers);
			
			this.modifiers=Collections.unmodifiableSet(set);
		}
	}

	private final HashSet<Modifier> m_modifiers=new HashSet<Modifier>();
	
	public ModifierSet(Target target)
	{
		if(target == null)
		{
			throw new NullPointerException();
		}
		
		m_target=target;
	}
	
	public ModifierSet(Target target, int modifiers)
	{
		this(target);
		
		set(modifiers);
	}
	
	/**
	 * Clears the set before adding, so the result reflects only this mask.
	 */
	public void set(int modifiers)
	{
		clear();
		add(modifiers);
	}

	/**
	 * Tests each constant's bit against the mask and silently skips bits the target does not
	 * allow. Modifier.PUBLIC|Modifier.STATIC adds both on FIELD but only PUBLIC on CONSTRUCTOR. A
	 * mask that holds two access bits throws from add(Modifier). Returns true if at least one
	 * modifier was new.
	 */
	public boolean add(int modifiers)
	{
		boolean returnValue=false;
		
		for(Modifier modifier : Modifier.values())
		{
			boolean contains=(modifiers & modifier.modifierConstant) > 0;
			
			if(contains && m_target.modifiers.contains(modifier))
			{
				if(add(modifier))
				{
					returnValue=true;
				}
			}
		}

		return returnValue;
	}
	
	/**
	 * add(Modifier) keeps at most one access modifier, so the first match is the only one. Null
	 * means package access.
	 */
	public Modifier getAccess()
	{
		for(Modifier modifier : m_modifiers)
		{
			if(modifier.isAccessModifier)
			{
				return modifier;
			}
		}
		
		return null;
	}
	
	/**
	 * The target check runs first, so a disallowed modifier throws even if it is a duplicate. A
	 * duplicate returns false before the access check, so re-adding the current access modifier
	 * does not throw.
	 */
	public boolean add(Modifier modifier)
	{
		if(!m_target.modifiers.contains(modifier))
		{
			throw new IllegalArgumentException("A "+m_target.name().toLowerCase()+" cannot use the \""+modifier.name().toLowerCase()+"\" modifier.");
		}
		
		if(m_modifiers.contains(modifier))
		{
			return false;
		}
		
		if(modifier.isAccessModifier)
		{
			Modifier existingAccessModifier=getAccess();
			
			if(existingAccessModifier != null)
			{
				throw new RuntimeException("This set already defines the access level as \""+existingAccessModifier.name().toLowerCase()+"\", so the modifier \""+modifier.name().toLowerCase()+"\" cannot be added.");
			}
		}
		
		m_modifiers.add(modifier);
		
		return true;
	}
	
	/**
	 * Removing the access modifier lets a different one be added afterwards.
	 */
	public boolean remove(Modifier modifier)
	{
		return m_modifiers.remove(modifier);
	}
	
	public boolean contains(Modifier modifier)
	{
		return m_modifiers.contains(modifier);
	}
	
	/**
	 * Words appear in HashSet iteration order, separated by spaces, and trim drops the trailing
	 * space. An empty set gives an empty string.
	 */
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		
		for(Modifier modifier : m_modifiers)
		{
			sb.append(modifier.name().toLowerCase()+" ");
		}
		
		return sb.toString().trim();
	}

	public void clear()
	{
		m_modifiers.clear();
	}

	/**
	 * Later keys only break ties. A private static set sorts before a public non-static one,
	 * because static is compared first.
	 */
	public int compareTo(ModifierSet o)
	{
		boolean static1=this.contains(Modifier.STATIC);
		boolean static2=o.contains(Modifier.STATIC);
		
		if(static1 && !static2)
		{
			return -1;
		}
		else if(!static1 && static2)
		{
			return 1;
		}
		
		int accessLevel1=this.getAccessLevel();
		int accessLevel2=o.getAccessLevel();
		
		if(accessLevel1 < accessLevel2)
		{
			return -1;
		}
		else if(accessLevel1 > accessLevel2)
		{
			return 1;
		}
		
		boolean final1=this.contains(Modifier.FINAL);
		boolean final2=o.contains(Modifier.FINAL);
		
		if(final1 && !final2)
		{
			return -1;
		}
		else if(!final1 && final2)
		{
			return 1;
		}
		
		return this.toString().compareTo(o.toString()); 
	}

	/**
	 * Package access (no access modifier) sits between protected and private, which is why it is 2
	 * and private is 3.
	 */
	private int getAccessLevel()
	{
		if(contains(Modifier.PUBLIC))
		{
			return 0;
		}
		else if(contains(Modifier.PROTECTED))
		{
			return 1;
		}
		else if(contains(Modifier.PRIVATE))
		{
			return 3;
		}
		
		return 2;
	}

	public boolean isEmpty()
	{
		return m_modifiers.isEmpty();
	}

	public Modifier[] toArray()
	{
		return m_modifiers.toArray(new Modifier[m_modifiers.size()]);
	}
}
