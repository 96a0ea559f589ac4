/*
 * Collects the distinct non-null values of one column for a bean class, optionally filtered by
 * criteria, as sorted match candidates for an expected value. Every constructor ends in the
 * six-argument one, which runs the query and fills the set. The getters then read that state, and
 * createNoMatchException packs it into an exception.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.util.NoMatchesException;
import com.lanvalix.fsc.core.framework.persistence.ColumnQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.business.X2Broker;

import java.util.Iterator;
import java.util.TreeSet;

public class FuzzyColumnMatch<B extends X2BaseBean>
{
	
	/**
	 * Kept sorted by the natural order of Match, and capped at maxRecommendations entries once the
	 * constructor finishes.
	 */
	protected TreeSet<NoMatchesException.Match> matches;
    protected boolean exactMatch;
	/**
	 * Number of entries dropped by the cap, so callers can still report how many candidates
	 * existed.
	 */
	protected int trimCount;
	protected String expectedValue;

	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, BeanColumnPath<B,?,String> path, String expectedValue)
	{
        this(broker, beanClass, new X2Criteria(), path, expectedValue);
	}
	
	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, CharSequence path, String expectedValue)
	{
	    this(broker, beanClass, new X2Criteria(), path, expectedValue);
	}

	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, X2Criteria criteria, BeanColumnPath<B,?,String> path, String expectedValue)
	{
	    // Forms without a limit keep 20 recommendations; forms without criteria pass an empty
	    // X2Criteria.
	    this(broker, beanClass, criteria, path, expectedValue, 20);
	}

	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, X2Criteria criteria, CharSequence path, String expectedValue)
	{
        this(broker, beanClass, criteria, path, expectedValue, 20);
	}

	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, X2Criteria criteria, BeanColumnPath<B,?,String> path, String expectedValue, int maxRecommendations)
	{
		// The path is treated as a CharSequence, and its toString is used as the queried column.
		this(broker, beanClass, criteria, (CharSequence) path, expectedValue, maxRecommendations);
	}

	public FuzzyColumnMatch(X2Broker broker, Class<B> beanClass, X2Criteria criteria, CharSequence path, String expectedValue, int maxRecommendations)
	{
	    matches = new TreeSet<NoMatchesException.Match>();
	    trimCount = 0;

	    // Argument checks run before any query is issued.
	    if (beanClass == null) throw new NullPointerException();
	    if (path == null) throw new NullPointerException();

	    if (expectedValue == null) throw new NullPointerException();
	    this.expectedValue = expectedValue;
		
		ColumnQuery query = new ColumnQuery(beanClass, new String[] {path.toString()}, criteria);
		query.setDistinct(true);

        ReportQueryIterator iter = broker.getReportQueryIteratorByQuery(query);
		try {
			while (iter.hasNext()) {
				Object[] columns = (Object[]) iter.next();
				// Nulls are skipped, so a null column value never becomes a candidate.
				String value = (columns[0] == null) ? null : columns[0].toString();
				if (value == null) continue;

				// Set when any value equals the expected one ignoring case, even if that match is
				// later trimmed.
				if (expectedValue.equalsIgnoreCase(value)) exactMatch = true;
				
				matches.add(new NoMatchesException.Match(expectedValue, value));
				//	prevent too many matches
				if (matches.size() > maxRecommendations) {
					// Evicts the greatest entry after an insert overflows the cap, so the kept set
					// holds the lowest-sorting matches.
					Iterator<NoMatchesException.Match> iter2 = matches.descendingIterator();
					//	remove the last match in sort order
                   	iter2.next();
					iter2.remove();
					trimCount++;
				}
			}
		}
		finally {
			// Closes the iterator even when the loop throws.
			iter.close();
		}
	}

	public String getExpectedValue()
	{
		return expectedValue;
	}

	public boolean isExactMatch()
	{
		return exactMatch;
	}
	
	public int getTotalCount()
	{
		// For example, 25 kept-and-trimmed entries with a cap of 20 give 20 + 5 = 25.
		return trimCount + matches.size();
	}
	
	public int getTrimmedCount()
	{
		return trimCount;
	}
	
	public NoMatchesException.Match[] getMatches()
	{
		return matches.toArray(new NoMatchesException.Match[matches.size()]);
	}

	public NoMatchesException createNoMatchException()
	{
		return new NoMatchesException(getExpectedValue(), getTrimmedCount(), getMatches());
    }

}
