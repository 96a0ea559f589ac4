/*
 * Checks compareNumber over strictly increasing sequences, asserting that each adjacent pair
 * compares negative, plus numbers written differently that must compare equal.
 */
package com.lanvalix.cust.util;

import junit.framework.TestCase;

public class HumanNumberComparatorTest extends TestCase
{
	public void testNumberProgression()
	{
		String[] words = new String[]
		{
			"1",
			"2",
			"10",
			"11",
			"12",
			"13",
			"20",
			"21",
			"22",
			"101",
			"201",
			"202"
		};

		for (int i = 1; i < words.length; i++)
			assertTrue(words[i - 1] + " should be less than " + words[ i],
					 HumanComparator.compareNumber(words[i - 1], words[i]) < 0);
	}

	public void testPrefix()
	{
		String[] words = new String[]
		{
			"Apt 1",
			"Apt 2",
			"Apt 3"
		};

		for (int i = 1; i < words.length; i++)
			assertTrue(words[i - 1] + " should be less than " + words[ i],
					 HumanComparator.compareNumber(words[i - 1], words[i]) < 0);
	}

	public void testUnits()
	{
		String[] words = new String[]
		{
			"8",
			"8B",
			"8D",
			"8m",
			"8P",
			"8p"
		};

		// The bare "8" leaves an empty unit, which sorts first; units then compare ignoring case
		// ('d' < 'm'), and only "8P" vs "8p" falls to case-sensitive order.
		for (int i = 1; i < words.length; i++)
			assertTrue(words[i - 1] + " should be less than " + words[ i],
					 HumanComparator.compareNumber(words[i - 1], words[i]) < 0);
	}

	public void testEquivalence()
	{
		String[] numbers = new String[]
		{
			"5",
			"005",
			"5.0",
		};

		// The decimal pattern matches greedily, so "005" and "5.0" both parse to 5.0.
		for (int i = 1; i < numbers.length; i++)
			assertTrue(numbers[i - 1] + " should equal " + numbers[ i],
					 0 == HumanComparator.compareNumber(numbers[i - 1], numbers[i]));
	}
}
