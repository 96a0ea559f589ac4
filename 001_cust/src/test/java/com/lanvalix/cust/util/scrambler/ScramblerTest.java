/*
 * Checks that encoding refuses a character missing from the alphabet.
 */
package com.lanvalix.cust.util.scrambler;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * L5: scrambling text over an alphabet with a password (Scrambler).
 */
public class ScramblerTest {

    @Test
    public void refusesACharacterOutsideTheAlphabet() {
        // The alphabet stops at y, so the z in "abz" can't be encoded.
        Scrambler scrambler = new Scrambler("secret", "abcdefghijklmnopqrstuvwxy");
        try {
            scrambler.encode("abz");
            fail();
        } catch (MissingCharacterException e) {
            // The message is expected to quote the missing character.
            assertTrue(e.getMessage().contains("'z'"));
        }
    }
}
