/*
 * Checks that LatinCharacter strips accents and leaves the other characters alone, and that it
 * compares names ignoring both accents and case, with two nulls counted as equal and a null
 * unequal to any text.
 */
package com.lanvalix.cust.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * L2: matching names with and without accents (LatinCharacter).
 */
public class LatinCharacterAccentsTest {

    @Test
    public void accentedNamesAreVariations() {
        assertEquals("Francois Dvorak-Munoz 1", LatinCharacter.removeAccents("Fran\u00e7ois Dvo\u0159\u00e1k-Mu\u00f1oz 1"));
        assertTrue(LatinCharacter.isVariation("J\u00dcRGEN", "jurgen"));
        assertFalse(LatinCharacter.isVariation("J\u00fcrgen", "Jorgen"));
        assertTrue(LatinCharacter.isVariation(null, null));
        assertFalse(LatinCharacter.isVariation("a", null));
    }
}
