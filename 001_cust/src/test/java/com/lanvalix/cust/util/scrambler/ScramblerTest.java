package com.lanvalix.cust.util.scrambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * L5: scrambling text over an alphabet with a password (Scrambler).
 */
public class ScramblerTest {

    @Test
    public void scramblingTwiceGivesTheText() {
        // an odd alphabet (one character is its own partner) and an odd length (a middle character stays)
        String alphabet = "abcdefghijklmnopqrstuvwxy";
        Scrambler scrambler = new Scrambler("secret", alphabet);
        String text = "thequickbrownfoxjumpsoverthelazydog".replace('z', 'a');
        String scrambled = scrambler.encode(text);
        assertFalse(text.equals(scrambled));
        assertEquals(text.length(), scrambled.length());
        for (char ch : scrambled.toCharArray()) {
            assertTrue(alphabet.indexOf(ch) >= 0);
        }
        assertEquals(text, scrambler.encode(scrambled));
        assertEquals(scrambled, new Scrambler("secret", alphabet).encode(text));
        assertFalse(scrambled.equals(new Scrambler("other", alphabet).encode(text)));
        // null is the empty password
        assertEquals(new Scrambler("", alphabet).encode(text), new Scrambler(null, alphabet).encode(text));
        try {
            scrambler.encode("abz");
            fail();
        } catch (MissingCharacterException e) {
            assertTrue(e.getMessage().contains("'z'"));
        }
    }
}
