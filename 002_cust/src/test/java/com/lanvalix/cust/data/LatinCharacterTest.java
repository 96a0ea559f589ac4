/*
 * Checks that getBaseCharacter maps accented letters to their same-case base letter and leaves
 * plain letters unchanged, and that getName returns names from the bundled table.
 */
package com.lanvalix.cust.data;

import junit.framework.TestCase;

public class LatinCharacterTest extends TestCase
{
	public void testChars()
	{
		assertEquals(Character.valueOf('M'), LatinCharacter.getBaseCharacter('M'));
		assertEquals(Character.valueOf('m'), LatinCharacter.getBaseCharacter('m'));
		assertEquals(Character.valueOf('E'), LatinCharacter.getBaseCharacter('\u00c9'));
		// U+2C7F lies outside Latin-1, so the lookup must cover extended Latin blocks as well.
		assertEquals(Character.valueOf('Z'), LatinCharacter.getBaseCharacter('\u2c7f'));
	}

	public void testNames()
	{
		assertEquals("LATIN CAPITAL LETTER E WITH ACUTE", LatinCharacter.getName('\u00c9'));
		assertEquals("LATIN CAPITAL LETTER Z WITH SWASH TAIL", LatinCharacter.getName('\u2c7f'));
	}
	
}
