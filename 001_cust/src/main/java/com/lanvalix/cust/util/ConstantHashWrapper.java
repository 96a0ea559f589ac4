package com.lanvalix.cust.util;

import java.util.Objects;

/**
 * Wrap an object so that it's hashCode will not change.
 * Some objects may change their hashCode, which can ruin certain collections.
 *
 */
public class ConstantHashWrapper<T> {
	protected T m_value;
	protected int m_hashCode;

	/**
	 * Wraps the object's hashCode using the identity hashcode.
	 * So even if the object doesn't change it's hashcode, if two different objects
	 * are equal via equals(), but aren't the same object, it will use the identity hashcode,
	 * resulting in a different hashcode and therefore unequals between ConstantHashWrappers.
	 * 
	 *
	 * @param <T>
	 */
	public static class Identity<T> extends ConstantHashWrapper<T> {
		public Identity(T value) {
			super(value);
		}

		@Override
		protected int getHashCode(T value) {
			return System.identityHashCode(value);
		}

		/**
		 * Same reference only, matching the identity hash.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConstantHashWrapper) {
				obj = ((ConstantHashWrapper) obj).m_value;
			}
			return m_value == obj;
		}
	}

	/**
	 * The hash is taken once, so later hashCode changes don't strand the wrapper in a hash
	 * collection. getHashCode runs during construction, so overrides must not read subclass
	 * fields. The base version throws NullPointerException on null.
	 */
	public ConstantHashWrapper(T value) {
		m_value = value;
		m_hashCode = getHashCode(value);
	}

	protected int getHashCode(T value) {
		return value.hashCode();
	}

	public T getValue() {
		return m_value;
	}

	@Override
	public int hashCode() {
		return m_hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Other wrappers are unwrapped, so a wrapper equals its bare value.
		if (obj instanceof ConstantHashWrapper) {
			obj = ((ConstantHashWrapper) obj).m_value;
		}
		return Objects.equals(m_value, obj);
	}

	@Override
	public String toString() {
		return m_value.toString();
	}
}
