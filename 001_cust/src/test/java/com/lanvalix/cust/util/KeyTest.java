/*
 * Tests Key, a named and typed handle that reads a map entry by name and converts stored text to
 * the key's type. It also covers writing through a key, serializing a key, and reading an
 * OperationContext's values through a key.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.OperationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * L12: typed keys into maps and into an operation's context (Key, OperationContext).
 */
public class KeyTest {

    /**
     * Named "count" with type Integer; the tests store text under that name to show conversion.
     */
    private static final Key<Integer> COUNT = new Key<>("count", Integer.class);

    @Test
    public void readsTypedValuesFromMaps() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("count", "42");
        // The stored text "42" is converted to the Integer 42.
        assertEquals(Integer.valueOf(42), COUNT.get(map));
        // With a null map the default value 7 is returned.
        assertEquals(Integer.valueOf(7), COUNT.get(null, 7));
        // put returns the previous raw value, still the text "42", not a converted Integer.
        assertEquals("42", COUNT.put(map, 43));
        assertEquals(Integer.valueOf(43), COUNT.get(map));
        // Putting null removes the entry instead of storing null.
        COUNT.put(map, null);
        assertFalse(map.containsKey("count"));
        // A key counts as equal to the plain string of its name.
        assertTrue(COUNT.equals("count"));

        map.put("count", "many");
        try {
            // Text that does not parse as an Integer throws, and the message quotes the value.
            COUNT.get(map);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("\"many\""));
        }
        map.put("m", "x");
        try {
            // Map has no conversion from text, so even a present value fails.
            new Key<>("m", Map.class).get(map);
            fail();
        } catch (RuntimeException e) {
            // no format turns text into a map
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(COUNT);
        }
        Key<?> copy = (Key<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The key read back from the stream still finds "count" and converts "5" to 5.
        assertEquals(Integer.valueOf(5), copy.get(Collections.singletonMap("count", "5")));
    }

    @Test
    public void keepsAnOperationsValues() {
        // Built with nulls only, which is enough to store and read values.
        OperationContext context = new OperationContext(null, null, null);
        context.set("count", "3");
        // The context stored the text "3", and reading it through COUNT converts it to 3.
        assertEquals(Integer.valueOf(3), context.get(COUNT));
    }
}
