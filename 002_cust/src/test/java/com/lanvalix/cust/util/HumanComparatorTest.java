/*
 * Checks both case-insensitive comparators against the default order of Arrays.sort and against
 * each other. Also checks that compareNumber orders numbers by value, with text around them and
 * with digits shared at the start.
 */
package com.lanvalix.cust.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class HumanComparatorTest extends TestCase
{

	public void testCaseInsensitivity()
	{
		String[] words = new String[]
		{
			"alpha",
			"BETA",
			"gamma",
			"OMEGA"
		};

		Arrays.sort(words);

		assertEquals("BETA", words[0]); // uppercase letters go first, just like ASCII
		assertEquals("OMEGA", words[1]);
		assertEquals("alpha", words[2]);
		assertEquals("gamma", words[3]);

		Arrays.sort(words, HumanComparator.CASE_INSENSITIVE_COMPARATOR);

		assertEquals("alpha", words[0]);
		assertEquals("BETA", words[1]);
		assertEquals("gamma", words[2]);
		assertEquals("OMEGA", words[3]);

		// No two words here differ only by case, so the reversed tie-break never runs and the
		// order matches the one above.
		Arrays.sort(words, HumanComparator.CASE_INSENSITIVE_COMPARATOR_LOWER);

		assertEquals("alpha", words[0]);
		assertEquals("BETA", words[1]);
		assertEquals("gamma", words[2]);
		assertEquals("OMEGA", words[3]);
	}

	public void testUpperVsLower()
	{
		String[] words = new String[]
		{
			"alpha",
			"ALPHA",
			"alPHA",
			"ALpha"
		};

		// All four tie once lowercased, so case-sensitive order decides, and uppercase code points
		// come first: "ALPHA" < "ALpha" < "alPHA" < "alpha".
		Arrays.sort(words, HumanComparator.CASE_INSENSITIVE_COMPARATOR);

		assertEquals("ALPHA", words[0]);
		assertEquals("ALpha", words[1]);
		assertEquals("alPHA", words[2]);
		assertEquals("alpha", words[3]);

		Arrays.sort(words, HumanComparator.CASE_INSENSITIVE_COMPARATOR_LOWER);

		assertEquals("alpha", words[0]);
		assertEquals("alPHA", words[1]);
		assertEquals("ALpha", words[2]);
		assertEquals("ALPHA", words[3]);
	}

	public void testCompareNumber()
	{
		// Plain compareTo goes char by char, so "Apt 10" sorts before "Apt 3" ('1' < '3'); the
		// next block shows compareNumber reversing this.
		assertTrue("Apt 1".compareTo("Apt 2") < 0);
		assertTrue("Apt 2".compareTo("Apt 3") < 0);
		assertTrue("Apt 10".compareTo("Apt 3") < 0);
		assertTrue("Apt 10".compareTo("Apt 22") < 0);
		assertTrue("Apt 22".compareTo("Apt 3") < 0);

		assertTrue(HumanComparator.compareNumber("Apt 1", "Apt 2") < 0);
		assertTrue(HumanComparator.compareNumber("Apt 2", "Apt 3") < 0);
		assertTrue(HumanComparator.compareNumber("Apt 3", "Apt 10") < 0);
		assertTrue(HumanComparator.compareNumber("Apt 10", "Apt 22") < 0);
		assertTrue(HumanComparator.compareNumber("Apt 3", "Apt 22") < 0);

		assertEquals(Integer.valueOf(0), HumanComparator.compareNumber("6A", "6A"));

		assertTrue(HumanComparator.compareNumber("Suite 6A", "Suite 6") > 0);
		assertTrue(HumanComparator.compareNumber("Suite 6", "Suite 6A") < 0);
		assertTrue(HumanComparator.compareNumber("Suite 6A", "Suite 7") < 0);
		assertTrue(HumanComparator.compareNumber("Suite 6", "Suite 7A") < 0);

		assertTrue(HumanComparator.compareNumber("6A", "6") > 0);
		assertTrue(HumanComparator.compareNumber("6", "6A") < 0);
		assertTrue(HumanComparator.compareNumber("6A", "7") < 0);
		assertTrue(HumanComparator.compareNumber("6", "7A") < 0);
	}

	public void testCompareNumberSharingLeadingDigits()
	{
		// In "Room 10" vs "Room 100" the next char after the shared start is a digit, so its
		// trailing "10" is dropped and 10 is compared with 100 whole.
		assertTrue(HumanComparator.compareNumber("Room 10", "Room 100") < 0);
		assertTrue(HumanComparator.compareNumber("Room 100", "Room 10") > 0);
		assertTrue(HumanComparator.compareNumber("12", "101") < 0);
	}

	public void testCompareNumberOverlappingPrefixAndSuffix()
	{
		// The shared start "Apt B" leaves room = min(5, 6) - 5 = 0, so the shared suffix is cut to
		// nothing and "" is compared with "B".
		assertTrue(HumanComparator.compareNumber("Apt B", "Apt BB") < 0);
	}
}
