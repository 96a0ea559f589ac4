/*
 * Maps each enum constant's name() string to the constant so the lookup-table superclass can
 * convert between text and constants. It can also emit Java source that rebuilds the same format.
 * The constructor builds the map once, and getType and code generation rely on the stored enum
 * class.
 */
package com.lanvalix.cust.io.format;

import java.util.HashMap;
import java.util.Map;

/**
 * An EnumFormat reads and writes enums to strings using the name() method.
 *
 * Enums are compared in a case-insensitive manner.
 *
 */
public class EnumFormat<T> extends LutFormat<T> {
    private static final long serialVersionUID = 1L;

    Class<T> m_enumType;

    private static <T> Map<String, T> createMap(Class<T> enumType) {
        try {
            T[] constants = enumType.getEnumConstants();
            Map<String, T> map = new HashMap<String, T>();
            for (T constant : constants) {
                // name() is called reflectively on each constant's runtime class.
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

    public EnumFormat(Class<T> enumType) {
        super(createMap(enumType), true);
        m_enumType = enumType;
    }

    @Override
    public Class<T> getType() {
        return m_enumType;
    }

    @Override
    public String generateConstructorJava() {
        // For example, enum type com.x.Color yields "new EnumFormat( com.x.Color.class )".
        return new StringBuilder()
                .append("new EnumFormat( ")
                .append(m_enumType.getCanonicalName().replace("$", "."))
                .append(".class )").toString();
    }
}
