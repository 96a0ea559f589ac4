/*
 * Builds a lookup format over an enum type by mapping each constant's name() to the constant and
 * passing that map to LutFormat. It also keeps the enum class so getType and
 * generateConstructorJava can report it.
 */
package com.lanvalix.cust.io.format;

import java.util.HashMap;
import java.util.Map;

public class EnumFormat<T> extends LutFormat<T> {
	private static <T> Map<String, T> createMap(Class<T> enumType) {
		try {
			T[] constants = enumType.getEnumConstants();
			Map<String, T> map = new HashMap<String, T>();
			for (T constant : constants) {
				// name() is called by reflection because T is not bounded to Enum. The map key is
				// the exact constant name, case included.
				String name = (String) constant.getClass().getMethod("name").invoke(constant);
				map.put(name, constant);
			}
			return map;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	private static final long serialVersionUID = 1L;

	public EnumFormat(Class<T> enumType) {
		super(createMap(enumType), true);
		m_enumType = enumType;
	}

	@Override
	public Class<T> getType() {
		return m_enumType;
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
	 */
	@Override
	public String generateConstructorJava() {
		// The result is Java source text such as new EnumFormat( pkg.Outer.Inner.class ), with any
		// '$' turned into '.'.
		return "new EnumFormat( " + m_enumType.getCanonicalName().replace("$", ".") + ".class )";
	}

	Class<T> m_enumType;
}
