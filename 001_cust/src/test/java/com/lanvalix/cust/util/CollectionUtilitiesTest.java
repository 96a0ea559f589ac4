/*
 * Tests four small utilities. MultiKey is a map key built from several parts, nulls included.
 * SubsetIterator walks only the list elements of given types. MatrixIterator turns an array of
 * rows into lists of Cells. ModifierSet holds one member's modifiers, enforces which ones a target
 * may have and orders sets by kind of member.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.util.ModifierSet.Modifier;
import com.lanvalix.cust.util.ModifierSet.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * L17: collection utilities not covered elsewhere (MultiKey, SubsetIterator, MatrixIterator, ModifierSet).
 */
public class CollectionUtilitiesTest {

    @Test
    public void multiKeyMapsOnAllItsParts() {
        Map<MultiKey, String> map = new HashMap<>();
        // Lookups match only when every part is equal and in the same position: ("a", 1, null) and
        // the two-part ("a", null) both miss.
        map.put(new MultiKey("a", null, 1), "first");
        assertEquals("first", map.get(new MultiKey("a", null, 1)));
        assertEquals(null, map.get(new MultiKey("a", 1, null)));
        assertEquals(null, map.get(new MultiKey("a", null)));
        assertEquals("[a, null, 1]", new MultiKey("a", null, 1).toString());
    }

    @Test
    public void iteratesASubsetByType() {
        List<Object> list = new ArrayList<>(Arrays.asList("a", 1, null, 2.5, "b", 'c'));
        // Only String and Double elements are returned, so 1, null and 'c' are passed over.
        SubsetIterator<Object> iter = new SubsetIterator<>(list, String.class, Double.class);
        List<Object> seen = new ArrayList<>();
        while (iter.hasNext()) {
            Object next = iter.next();
            seen.add(next);
            if (next instanceof Double) {
                // remove deletes the element last returned from the underlying list, so 2.5 leaves
                // the list while the skipped elements stay.
                iter.remove();
            }
        }
        assertEquals(Arrays.asList("a", 2.5, "b"), seen);
        assertEquals(Arrays.asList("a", 1, null, "b", 'c'), list);
        try {
            // remove before any next has nothing to delete and throws IllegalStateException.
            new SubsetIterator<>(list, Long.class).remove();
            fail();
        } catch (IllegalStateException e) {
            // nothing returned yet
        }
    }

    @Test
    public void iteratesAMatrixAsCells() {
        // Each inner array becomes a list of Cells holding its values, and the empty row yields an
        // empty list.
        MatrixIterator iter = new MatrixIterator(new Object[][] {{"a", 1}, {}});
        List<Cell<?>> row = iter.next();
        assertEquals("a", row.get(0).getValue());
        assertEquals(1, row.get(1).getValue());
        assertTrue(iter.next().isEmpty());
        assertFalse(iter.hasNext());
    }

    @Test
    public void keepsModifiersOfATarget() throws Exception {
        // The modifiers are read from s_constant at the bottom of the class: private, static and
        // final.
        ModifierSet field = new ModifierSet(Target.FIELD,
                CollectionUtilitiesTest.class.getDeclaredField("s_constant").getModifiers());
        assertEquals(Modifier.PRIVATE, field.getAccess());
        assertTrue(field.contains(Modifier.STATIC) && field.contains(Modifier.FINAL));
        // add returns false when the modifier is already present.
        assertFalse(field.add(Modifier.FINAL));
        try {
            // The set already holds PRIVATE, and a second access level is refused.
            field.add(Modifier.PUBLIC);
            fail();
        } catch (RuntimeException e) {
            // one access level
        }
        try {
            // The target limits which modifiers may be added; STATIC is refused for a constructor.
            new ModifierSet(Target.CONSTRUCTOR).add(Modifier.STATIC);
            fail();
        } catch (IllegalArgumentException e) {
            // constructors are not static
        }
        // static first, then by access: public, protected, package, private
        ModifierSet publicMember = new ModifierSet(Target.METHOD, java.lang.reflect.Modifier.PUBLIC);
        ModifierSet packageMember = new ModifierSet(Target.METHOD);
        // The static private field sorts before the public method, because static members come
        // first.
        assertTrue(field.compareTo(publicMember) < 0);
        assertTrue(publicMember.compareTo(packageMember) < 0);
        assertTrue(packageMember.compareTo(new ModifierSet(Target.METHOD, java.lang.reflect.Modifier.PRIVATE)) < 0);
    }

    /**
     * Exists only so its modifiers can be read by reflection above.
     */
    private static final int s_constant = 1;
}
