package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Exception class used when multiple matches are found for the element that is
 * being searched for.
 *
 */
public class MultipleMatchesException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	protected Collection m_matches;
	
	public MultipleMatchesException(String msg, Collection matches)
	{
		super(msg);
		
		m_matches = matches;
	}
	
	/**
	 * @return a copy of the matches
	 */
	public Collection getMatches()
	{
		return new ArrayList<Object>(m_matches);
	}

}
