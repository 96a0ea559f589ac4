/*
 * Tests ReflectionUtils lookups against the small Base and Codes fixtures. The lookups cover
 * fields filtered by flags and a name pattern, methods by name and argument types, and static
 * fields found by their value. Lookups with more than one match throw MultipleMatchException,
 * which lists every match.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * L15: finding fields, methods and constants by reflection.
 */
public class ReflectionUtilsTest {

    /**
     * Supplies an inherited constant, an inherited field and a method that Codes overrides.
     */
    static class Base {
        public static final int ONE = 1;
        protected String name;

        public Object get() {
            return name;
        }
    }

    /**
     * TWO and DEUX share the value 2, and the two set overloads share a name, so both kinds of
     * lookup can be made ambiguous.
     */
    static class Codes extends Base {
        public static final int TWO = 2;
        public static final int DEUX = 2;
        private int count;

        @Override
        public Object get() {
            return count;
        }

        public void set(String s) {
            name = s;
        }

        public void set(Object o) {
            name = String.valueOf(o);
        }
    }

    private static Set<String> names(Field[] fields) {
        Set<String> names = new TreeSet<>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    @Test
    public void testGetFields() {
        // With the last flag false only fields declared in Codes are returned; setting it adds
        // Base's ONE and name.
        assertEquals(Set.of("TWO", "DEUX", "count"), names(ReflectionUtils.getFields(Codes.class, null, false, false, false)));
        assertEquals(Set.of("TWO", "DEUX", "count", "ONE", "name"),
                names(ReflectionUtils.getFields(Codes.class, null, false, false, true)));
        // With the middle flags set, the instance fields count and name drop out, leaving the
        // three public static final constants.
        assertEquals(Set.of("TWO", "DEUX", "ONE"), names(ReflectionUtils.getFields(Codes.class, null, true, true, true)));
        // The pattern "n.*" is matched against field names, so only name passes.
        assertEquals(Set.of("name"), names(ReflectionUtils.getFields(Codes.class, "n.*", false, false, true)));
    }

    @Test
    public void testGetMethodAndConstant() throws Exception {
        assertEquals(Codes.class.getMethod("set", String.class), ReflectionUtils.getMethod(Codes.class, "set", String.class));
        // an overridden method is found once, in the subclass
        assertEquals(Codes.class.getMethod("get"), ReflectionUtils.getMethod(Codes.class, "get", (Class[]) null));
        // A name with no method returns null rather than throwing.
        assertNull(ReflectionUtils.getMethod(Codes.class, "put", (Class[]) null));
        try {
            // Null parameter types match by name alone, so both set overloads match.
            ReflectionUtils.getMethod(Codes.class, "set", (Class[]) null);
            fail();
        } catch (ReflectionUtils.MultipleMatchException e) {
            assertEquals(2, e.getMatches().size());
        }

        // The value 1 belongs only to ONE, which is found in the superclass Base.
        assertEquals("ONE", ReflectionUtils.getStaticFieldByValue(Codes.class, 1, null).getName());
        // The pattern "T.*" drops DEUX, leaving one match for 2.
        assertEquals("TWO", ReflectionUtils.getStaticFieldByValue(Codes.class, 2, "T.*").getName());
        // No static field holds 3, so the result is null.
        assertNull(ReflectionUtils.getStaticFieldByValue(Codes.class, 3, null));
        try {
            ReflectionUtils.getStaticFieldByValue(Codes.class, 2, null);
            fail();
        } catch (ReflectionUtils.MultipleMatchException e) {
            assertEquals(2, e.getMatches().size());
        }
    }

    @Test
    public void testGetMethodWithNarrowerArgument() throws Exception {
        // a parameter of a wider type takes a narrower argument
        assertEquals(Codes.class.getMethod("set", Object.class), ReflectionUtils.getMethod(Codes.class, "set", Integer.class));
    }
}
