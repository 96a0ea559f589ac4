/*
 * Runs a scrambler round trip for each parameter text. It checks that encoding changes the text,
 * that encoding the result again with the same password restores it, and that two different
 * passwords give different output.
 */
package com.lanvalix.cust.util;

import com.lanvalix.cust.util.scrambler.SimpleScrambler;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class SimpleScramblerTest extends TestCase {
	public static final String PASSWORD1 = "Flibbertigibbet";
	public static final String PASSWORD2 = "X";
	
	String m_text;
	
	/**
	 * Each array is passed to the constructor, which stores the text that testScrambler then uses.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> generateParameters() {
		Collection<Object[]> returnValue = new ArrayList<Object[]>();
		
		returnValue.add(new Object[] { "00001" });
		returnValue.add(new Object[] { "00002" });
		returnValue.add(new Object[] { "00003" });
		returnValue.add(new Object[] { "STD00001" });
		returnValue.add(new Object[] { "STD00002" });
		returnValue.add(new Object[] { "STD00003" });
		returnValue.add(new Object[] { "Once upon a midnight dreary." });
		returnValue.add(new Object[] { "We hold these truths to be self evident" });
		returnValue.add(new Object[] { "was it a rat i saw" });
		
		return returnValue;
	}
	
	public SimpleScramblerTest(String text) {
		m_text = text;
	}
	
	@Test
	public void testScrambler() {
		SimpleScrambler scrambler1 = new SimpleScrambler(PASSWORD1);
		String s1 = scrambler1.encode(m_text);
		assertFalse("\"" + m_text + "\" and \"" + s1 + "\" should not be equal.", m_text.equals(s1));
		
		// Encode is expected to be its own inverse, so a second pass with the same password must
		// return the original.
		String s2 = scrambler1.encode(s1);
		assertEquals(m_text, s2);
		
		SimpleScrambler scrambler2 = new SimpleScrambler(PASSWORD2);
		
		String s3 = scrambler2.encode(m_text);
		assertFalse("\"" + m_text + "\" and \"" + s3 + "\" should not be equal.", m_text.equals(s3));
		
		String s4 = scrambler2.encode(s3);
		assertEquals(m_text, s4);
		
		// A one-character password must still scramble differently from the long one.
		assertFalse("\"" + s1 + "\" and \"" + s3 + "\" should not be equal.", s1.equals(s3));
	}
}
