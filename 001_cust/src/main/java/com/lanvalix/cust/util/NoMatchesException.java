/*
 * Builds readable messages for a lookup that found no exact value, ranking candidates by
 * FuzzyString's similarity score. The collection form of describe keeps the best candidates up to
 * a limit and counts the rest as skipped. The array form then picks its wording by how many
 * matches remain and whether the best one is close enough to name.
 */
package com.lanvalix.cust.util;

import com.lanvalix.cust.data.FuzzyString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Exception class that is thrown when no match is found for the element
 * that is being searched for.
 *
 */
public class NoMatchesException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A list view over the constructor's array, which describe has already sorted in place when it
	 * held two or more matches.
	 */
	protected List<Match> matches;
	
	public static class Match implements Comparable<Match>
	{
		public final String expected;
		public final String actual;
		public final double match;
		
		public Match(String expected, String actual)
		{
			if(expected == null)
			{
				throw new NullPointerException();
			}
			
			if(actual == null)
			{
				throw new NullPointerException();
			}
			
			this.expected=expected;
			this.actual=actual;
			match=FuzzyString.compare(expected, actual);
		}
		
		/**
		 * Orders by expected text, then by higher score first, then by actual text; with a shared
		 * expected value the best match comes first and the weakest last.
		 */
		public int compareTo(Match o)
		{
			int comparison = expected.compareTo(o.expected);
			
			if(comparison != 0)
			{
				return comparison;
			}
			
			if(match > o.match)
			{
				return -1;
			}
			
			if(match < o.match)
			{
				return 1;
			}
			
			comparison=actual.compareTo(o.actual);
			
			return comparison;
		}
	}
	
	public static String describe(String expectedValue, Collection<String> possibleValues, int maximumMatchesShown)
	{
		int skippedMatches = 0;
		TreeSet<Match> matches=new TreeSet<Match>();
		
		for(String possibleValue : possibleValues)
		{
			// Equal matches collapse in the TreeSet, so a repeated possible value is kept once and
			// not counted as skipped.
			matches.add(new Match(expectedValue, possibleValue));
			
			// drop the weakest match while over the limit
			while(matches.size() > maximumMatchesShown)
			{
				// The descending iterator starts at the weakest match; with a limit of 0, every
				// candidate is dropped and counted.
				Iterator<Match> iter=matches.descendingIterator();
				
				iter.next();
				iter.remove();
				skippedMatches += 1;
			}
		}
		
		return describe(expectedValue, skippedMatches, matches.toArray(new Match[matches.size()]));
	}
	
	public static String describe(String expectedValue, int skippedMatches, Match... matches)
	{
		if(matches.length == 0)
		{
			if(skippedMatches == 0)
			{
				return "\""+expectedValue+"\" was requested, but no possible matches were found.";
			}
			
			if(skippedMatches == 1)
			{
				return "\""+expectedValue+"\" was not found, but "+1+" other possible match was found.";
			}
			
			return "\""+expectedValue+"\" was not found, but "+skippedMatches+" other possible matches were found.";
		}
		
		if(matches.length == 1)
		{
			if(skippedMatches == 0)
			{
				return "\""+expectedValue+"\" was requested, but the only known value is \""+matches[0].actual+"\".";
			}
			
			if(skippedMatches == 1)
			{
				return "\""+expectedValue+"\" was requested, but the only known values are \""+matches[0].actual+"\" and "+1+" other match.";
			}
			
			return "\""+expectedValue+"\" was requested, but the only known values are \""+matches[0].actual+"\" and "+skippedMatches+" other matches.";
		}
		
		// Sorting puts the best match first and reorders the caller's array too.
		Arrays.sort(matches);
			
		StringBuilder sb=new StringBuilder();
		
		sb.append("\""+expectedValue+"\" was not found");
		
		// The best match is named only with more than four characters and a score of at least
		// 0.75. E.g. "Smiht" with "Smith" at 0.8, then "Smyth" and "Jones", and no skips gives:
		// but "Smith" was. Other candidates include "Smyth" and "Jones".
		if(matches[0].actual.length() > 4 && matches[0].match >= 0.75)
		{
			sb.append(", but \""+matches[0].actual+"\" was.");
			
			// When matches were skipped, the list ends with the skip count, so the names are
			// joined by commas only.
			if(skippedMatches > 0)
			{
				sb.append(" Other candidates include ");
				
				for(int a=1; a < matches.length; a++)
				{
					if(a > 1)
					{
						sb.append(", ");
					}
					sb.append("\""+matches[a].actual+"\"");
				}
				
				if(skippedMatches == 1)
				{
					sb.append(" and 1 other match.");
				}
				else
				{
					sb.append(" and "+skippedMatches+" other matches.");
				}
			}
			else if(matches.length == 2)
			{
				sb.append(" The only other candidate is \""+matches[1].actual+"\".");
			}
			else
			{
				sb.append(" Other candidates include ");
				
				for(int a=1; a < matches.length; a++)
				{
					if(a == matches.length-1)
					{
						sb.append(" and ");
					}
					else if(a > 1)
					{
						sb.append(", ");
					}
					
					sb.append("\""+matches[a].actual+"\"");
				}
				
				sb.append(".");
			}
		}
		else
		{
			// No match is close enough, so all of them are listed alike as candidates.
			sb.append(".");
			
			if(skippedMatches > 0)
			{
				sb.append(" Candidates include ");
				
				for(int a=0; a < matches.length; a++)
				{
					if(a > 0)
					{
						sb.append(", ");
					}
					sb.append("\""+matches[a].actual+"\"");
				}
				
				if(skippedMatches == 1)
				{
					sb.append(" and 1 other match.");
				}
				else
				{
					sb.append(" and "+skippedMatches+" other matches.");
				}
			}
			else
			{
				sb.append(" Candidates include ");
				
				for(int a=0; a < matches.length; a++)
				{
					if(a == matches.length-1)
					{
						sb.append(" and ");
					}
					else if(a > 0)
					{
						sb.append(", ");
					}
					
					sb.append("\""+matches[a].actual+"\"");
				}
				
				sb.append(".");
			}
		}
		
		return sb.toString();
	}
	
	public NoMatchesException(String expectedValue, int skippedMatches, Match... matches)
	{
		super(describe(expectedValue, skippedMatches, matches));
		
		this.matches=Arrays.asList(matches);
	}

}
