package com.lanvalix.cust.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModifierSet
implements Comparable<ModifierSet>
{
	/**
	 * Each target lists the modifiers it accepts. add(int) skips other bits silently, while
	 * add(Modifier) rejects them.
	 */
	public enum Target
	{
		CLASS
		(Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE, Modifier.ABSTRACT,
				Modifier.STATIC, Modifier.FINAL, Modifier.STRICT),

		INTERFACE
		(Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE, Modifier.ABSTRACT,
				Modifier.STATIC, Modifier.STRICT, Modifier.INTERFACE),

		METHOD
		(Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE, Modifier.ABSTRACT,
				Modifier.STATIC, Modifier.FINAL, Modifier.SYNCHRONIZED, Modifier.NATIVE,
				Modifier.STRICT),

		FIELD
		(Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE,
				Modifier.STATIC, Modifier.FINAL,
				Modifier.TRANSIENT, Modifier.VOLATILE),

		CONSTRUCTOR
		(Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE);

		public final Set<Modifier> modifiers;

		/**
		 * The set is built once per constant and wrapped, so callers cannot change what a target
		 * allows.
		 */
		Target(Modifier ... modifiers)
		{
			Set<Modifier> m = new HashSet<Modifier>();
			java.util.Collections.addAll(m, modifiers);

			this.modifiers = java.util.Collections.unmodifiableSet(m);
		}
	}

	public enum Modifier
	{
		/**
		 * Only these three count as access modifiers, and a set holds at most one of them.
		 */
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
		STRICT(java.lang.reflect.Modifier.STRICT),
		;

		int modifierConstant;
		boolean isAccessModifier;

		Modifier(int modifier)
		{
			this(modifier, false);
		}

		Modifier(int modifierConstant, boolean isAccessModifier)
		{
			this.isAccessModifier = isAccessModifier;
			this.modifierConstant = modifierConstant;
		}

		/**
		 * Compares two access modifiers: public comes first, then
		 * protected; among the rest, null comes before any modifier.
		 *
		 * @param access
		 * @param access2
		 * @return The standard comparison integer.
		 */
		public static int compareAccess(Modifier access, Modifier access2)
		{
			if (access == Modifier.PUBLIC && access2 != Modifier.PUBLIC)
				return -1;
			else
			if (access != Modifier.PUBLIC && access2 == Modifier.PUBLIC)
				return 1;

			if (access == Modifier.PROTECTED && access2 != Modifier.PROTECTED)
				return -1;
			else
			if (access != Modifier.PROTECTED && access2 == Modifier.PROTECTED)
				return 1;

			if (access == null && access2 != null)
				return -1;
			else
			if (access != null && access2 == null)
				return 1;
			else
				return 0;
		}
	}

	private final HashSet<Modifier> m_modifiers;
	public final Target m_target;

	public ModifierSet(Target targetObject)
	{
		m_modifiers = new HashSet<Modifier>();
		if (targetObject == null)
			throw new NullPointerException();
		m_target = targetObject;
	}

	/**
	 * An access conflict in the bits makes set throw part way, leaving the set cleared and only
	 * partly refilled.
	 */
	public ModifierSet(Target t, int modifiers)
	{
		this(t);
		set(modifiers);
	}

	/**
	 * Clears out any modifiers that are in the set, then
	 * sets the modifiers to the ones contained in the given
	 * integer.
	 *
	 * @param modifiers A combination of values in the {@link Modifier}
	 * enum.
	 */
	public void set(int modifiers)
	{
		this.clear();
		this.add(modifiers);
	}

	/**
	 * Adds more modifiers to this object's existing collection.
	 *
	 * @param modifiers A combination of values in the {@link Modifier}
	 * enum.
	 * @return true If at least one of the set values in the integer was
	 * new (i.e., the set was changed).
	 */
	public boolean add(int modifiers)
	{
		boolean returnValue = false;

		// The values are visited in declaration order. If both PUBLIC and PRIVATE bits are given,
		// PUBLIC is added and PRIVATE then throws.
		for (Modifier m : Modifier.values())
		{
			// Every constant is a single positive bit, so a test for > 0 is the same as != 0.
			boolean contains = ((modifiers & m.modifierConstant) > 0);
			if (contains && m_target.modifiers.contains(m))
			{
				if (this.add(m))
					returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Retrieves the access level for the modifier.
	 * @return null, if no access level has been set.
	 */
	public Modifier getAccess()
	{
		// add allows at most one access modifier, so the first one found is the only one.
		for (Modifier m : m_modifiers)
		{
			if (m.isAccessModifier)
				return m;
		}
		return null;
	}

	public boolean add(Modifier m)
	{
		if (!m_target.modifiers.contains(m))
			throw new IllegalArgumentException("A " + m_target.name().toLowerCase() +
					" cannot use the " +
					"\"" + m.name().toLowerCase() + "\" modifier.");
		else
		{
			if (m_modifiers.contains(m))
				return false;
			else
			{
				// A second access level is refused instead of replacing the first. Call remove
				// first to change it.
				if (m.isAccessModifier)
				{
					Modifier existingAccessModifier = getAccess();
					if (existingAccessModifier != null)
						throw new RuntimeException("This set already defines the access level as " +
								"\"" + existingAccessModifier.name().toLowerCase() + "\", so the " +
								"modifier \"" + m.name().toLowerCase() + "\" cannot be added.");
				}
				m_modifiers.add(m);

				return true;
			}
		}
	}

	public boolean remove(Modifier m)
	{
		return m_modifiers.remove(m);
	}

	public boolean contains(Modifier m)
	{
		return m_modifiers.contains(m);
	}

	@Override
	public String toString()
	{
		// The words follow the hash set's iteration order, not declaration order.
		StringBuffer sb = new StringBuffer();

		for (Modifier m : m_modifiers)
			sb.append(m.name().toLowerCase() + " ");
		return sb.toString().trim();
	}

	public void clear()
	{
		m_modifiers.clear();
	}

	/**
	 * <ol>
	 *  <li>Static fields and methods precede non-static ones.</li>
	 *  <li>Public, protected, package (no access modifier), and
	 *  private modifiers appear in that order.</li>
	 *  <li>Final modifiers come before non-final ones.</li>
	 *  <li>The rest of the modifiers are sorted lexicographically,
	 *  by comparing the results of {@link #toString()}.</li>
	 * </ol>
	 *
	 */
	@Override
	public int compareTo(ModifierSet o)
	{
		boolean static1 = contains(Modifier.STATIC);
		boolean static2 = o.contains(Modifier.STATIC);

		if (static1 && !static2)
			return -1;
		else
		if (!static1 && static2)
			return 1;
		else
		{
			// The numbers are ordering ranks only: package (2) sorts between protected (1) and
			// private (3).
			int accessLevel1 = this.getAccessLevel();
			int accessLevel2 = o.getAccessLevel();

			if (accessLevel1 < accessLevel2)
				return -1;
			else
			if (accessLevel1 > accessLevel2)
				return 1;
			else
			{
				boolean final1 = contains(Modifier.FINAL);
				boolean final2 = o.contains(Modifier.FINAL);

				if (final1 && !final2)
					return -1;
				else
				if (!final1 && final2)
					return 1;

				else
					return this.toString().compareTo(o.toString());
			}
		}
	}

	/**
	 * Ranks: public 0, protected 1, package 2, private 3.
	 */
	private int getAccessLevel()
	{
		if (contains(Modifier.PUBLIC))
			return 0;
		else
		if (contains(Modifier.PROTECTED))
			return 1;
		else
		if (contains(Modifier.PRIVATE))
			return 3;
		else // package (default)
			return 2;
	}

	public boolean isEmpty()
	{
		return m_modifiers.isEmpty();
	}

	/**
	 * Recollects the set as an array of modifier objects.
	 *
	 * @return The set of modifiers in the array.
	 */
	public Modifier[]  toArray()
	{
		return m_modifiers.toArray(new Modifier[m_modifiers.size()]);
	}
}
