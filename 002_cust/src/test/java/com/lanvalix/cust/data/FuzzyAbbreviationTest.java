/*
 * Checks FuzzyAbbreviation.isAbbreviation against a table of string pairs, each with the expected
 * true or false result. JUnit's Parameterized runner calls data(), builds one test instance per
 * row through the constructor, then runs testAbbreviation on each instance.
 */
package com.lanvalix.cust.data;

import java.util.Arrays;
import java.util.Collection;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class FuzzyAbbreviationTest extends TestCase {
	/**
	 * These three fields hold one table row: the short form, the full form and the expected
	 * outcome.
	 */
	String m_str1;
	String m_str2;
	boolean m_shouldMatch;
	
	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// Rows are {short, full, expected}, and order matters. The same short form can expect
		// different results, such as "Bae" true for "Babe" but false for "Baby".
		return Arrays.asList(new Object[][] {
				{"Gen", "General", true},
				{"G", "General", false},
				
				{"Dr", "Doctor", true},
				{"D", "Doctor", false},
				
				{"Hon", "Honorable", true},
				{"H", "Honorable", false},
				
				{"Bae", "Babe", true},
				{"Bae", "Baby", false},
				
				{"mr", "MISTER", true},
				{"mrs", "Mistress", true},
				{"ms", "Miss", true},
				
				{"prof", "professor", true},
				{"rev", "reverend", true},
				
				{"JR", "junior", true},
				{"Sr", "Senior", true},
				{"St", "Saint", true},
				{"St", "Street", true},
				
				{"Blvd", "boulevand", true},
				
				{"N", "North", true},
				{"S", "South", true},
				{"E", "East", true},
				{"W", "West", true},
				
				{"Agri. Business Finance", "Agriculture Business Finance", true},
				{"Agri. Business Finance", "Agriculture Buziness Finance", false},
				
				{"Sci Dept", "Science Department", true},
				{"Sy Dept", "Science Department", false},
				
				{"Sci Dept", "Science Department", true},
				
				{"Garfunkel & Oates", "Garfunkel and Oates", true},
				});
	}
	
	/**
	 * The runner passes each row's array elements in order.
	 */
	public FuzzyAbbreviationTest(String str1, String str2, boolean shouldMatch) {
		this.m_str1 = str1;
		this.m_str2 = str2;
		this.m_shouldMatch = shouldMatch;
	}

	@Test
	public void testAbbreviation() {
		// The expected flag picks assertTrue or assertFalse, and the failure message quotes both
		// strings.
		if (this.m_shouldMatch) {
			assertTrue("\"" + this.m_str1 + "\" should be equivalent to \"" + this.m_str2 + "\"",
					FuzzyAbbreviation.isAbbreviation(m_str1, m_str2));
		} else {
			assertFalse("\"" + this.m_str1 + "\" should not be equivalent to \"" + this.m_str2 + "\"",
					FuzzyAbbreviation.isAbbreviation(m_str1, m_str2));
		}
	}
}
