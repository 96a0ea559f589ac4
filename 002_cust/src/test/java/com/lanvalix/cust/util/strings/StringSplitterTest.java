/*
 * Runs StringSplitter.split over a table of cases with JUnit's Parameterized runner. Each row of
 * data() is passed to the constructor as one test instance, holding an input, a delimiter, an
 * optional block reader and the expected terms. test() splits the input and checks first the term
 * count, then each term in order.
 */
package com.lanvalix.cust.util.strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.lanvalix.cust.util.strings.StringSplitter.BalancedParenthesesBlockReader;
import com.lanvalix.cust.util.strings.StringSplitter.BlockReader;
import com.lanvalix.cust.util.strings.StringSplitter.SqlStringLiteralBlockReader;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class StringSplitterTest  extends TestCase {
	private static final Character SPACE = ' ';
	private static final Character COMMA = ',';
    String m_inputString ="";
	Character m_delimiter = null;
	BlockReader m_reader = null;
	/**
	 * Expected terms in order; an empty string stands for a term between adjacent delimiters or at
	 * either end of the input.
	 */
	String [] m_expectedTokens;

    public StringSplitterTest (String inputString, Character delimiter, BlockReader reader, String... expectedTokens)
    {
        m_inputString = inputString;
        m_delimiter = delimiter;
        m_reader = reader;
        m_expectedTokens = expectedTokens;
    }

	@Parameterized.Parameters
	public static Collection<Object []> data() {
		// Each row must follow the constructor's parameter order. Without a reader, "ONE  TWO"
		// gives "ONE","","TWO"; with a parentheses or quote reader, "('a or b','c or d')" stays
		// one term even though it holds spaces.
		return Arrays.asList(new Object[][]{
				{"ONE TWO THREE", SPACE, null, new String[]{"ONE","TWO","THREE"}},  // normal splitting case
				{"ONE  TWO", SPACE, null, new String[]{"ONE","","TWO"}},  // normal splitting case
				{" ONE TWO", SPACE, null, new String[]{"","ONE","TWO"}},  // normal splitting case
				{"ONE TWO ", SPACE, null, new String[]{"ONE","TWO",""}},  // normal splitting case
				{"WHERE PRD_OID IN ('a or b','c or d')", SPACE, new BalancedParenthesesBlockReader(),
						new String[]{"WHERE","PRD_OID","IN","('a or b','c or d')"}},
				{"WHERE PRD_OID IN ('a or b','c or d')", SPACE, new SqlStringLiteralBlockReader(),
						new String[]{"WHERE","PRD_OID","IN","('a or b','c or d')"}},
				{"WHERE PRD_OID IN ('1','2'),WHERE PRD_OID IN ('3','4')",COMMA, new BalancedParenthesesBlockReader(),
						new String[]{"WHERE PRD_OID IN ('1','2')","WHERE PRD_OID IN ('3','4')"}},
				{"' ''hello'', ''goodbye'' ',' ''hola'', ''adios'' '",",".toCharArray()[0], new SqlStringLiteralBlockReader(),
						new String[]{"' ''hello'', ''goodbye'' '", "' ''hola'', ''adios'' '"}},  // two terms
				{"('a', 'b', '('),('c','(')",COMMA, new BalancedParenthesesBlockReader('(',')',new SqlStringLiteralBlockReader()),
						new String[]{"('a', 'b', '(')", "('c','(')"}},  // two terms
		});
	}


	@Test
    public void test() {
		// A null row reader becomes an empty array, because split calls readBlock on every element
		// it is given.
		BlockReader[] readers = m_reader==null ? new BlockReader[0] : new BlockReader[] {m_reader};
		List<String> tokens = StringSplitter.split(m_inputString, m_delimiter, readers);
		// Checking the count first keeps the per-index loop below within the bounds of the
		// expected array.
		assertEquals(tokens.toString()+" not equal to "+Arrays.asList(m_expectedTokens), m_expectedTokens.length, tokens.size());
		for(int i=0;i<tokens.size();++i) {
			assertEquals("term: " + i, m_expectedTokens[i], tokens.get(i));
		}
	}
}
