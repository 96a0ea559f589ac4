/*
 * Checks that differently spelled keys reach one entry, that getUsedKeys records each spelling
 * given to put, and that null values print and hash by normalized key.
 */
package com.lanvalix.cust.util;

import java.util.Set;

import junit.framework.TestCase;

import org.junit.Test;

public class CaseInsensitiveMapTest extends TestCase
{
    @Test
    public void testStorage()
    {
        CaseInsensitiveMap map = CaseInsensitiveMap.create(false);
        assertFalse(map.containsKey("First Name"));
        assertNull(map.put("FirstName", "Robin"));
        assertEquals("Robin", map.get("FirstName"));
        assertEquals("Robin", map.get("First Name"));
        assertEquals("Robin", map.get("first_name"));
        Set<String> set = map.getUsedKeys();
        assertEquals(1, set.size());
        assertTrue(set.contains("FirstName"));
        // "_FirstName" normalizes to the same key, so put replaces the value, returns "Robin", and
        // the entry now records two assigned spellings.
        assertEquals("Robin", map.put("_FirstName", "Casey"));
        set = map.getUsedKeys();
        assertEquals(2, set.size());
        assertTrue(set.contains("FirstName"));
        assertTrue(set.contains("_FirstName"));
    }

    @Test
    public void testNullValue()
    {
        CaseInsensitiveMap<String> map = CaseInsensitiveMap.create(false);
        map.put("Last Name", null);
        // toString exposes the normalized key, not the spelling "Last Name".
        assertEquals("{lastname=null}", map.toString());
        CaseInsensitiveMap<String> other = CaseInsensitiveMap.create(false);
        other.put("lastName", null);
        // Equal because hashCode uses only normalized keys and values, and both spellings
        // normalize alike.
        assertEquals(map.hashCode(), other.hashCode());
    }
}
