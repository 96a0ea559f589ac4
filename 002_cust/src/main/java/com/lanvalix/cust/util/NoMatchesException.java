package com.lanvalix.cust.util;

import com.lanvalix.cust.data.FuzzyString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * This exception is thrown when there are no matches.  This class makes it
 * easier to describe what was being looked for, and what was found.
 *
 */
public class NoMatchesException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    protected List<Match> matches;

    /**
     * Class representing one possible match for this NoMatchesException.
     */
    public static class Match implements Comparable<Match>
    {
        /**
         * The string that was expected.  This will be the same for all Match
         * objects in a single NoMatchesException.
         */
        public final String expected;
        /**
         * The actually possible value for a string.
         */
        public final String actual;
        /**
         * Indicates how closely expected and actual match (1 is good, zero is bad)
         */
        public final double match;

        /**
         * Constructor
         */
        public Match(String expected, String actual)
        {
            if (expected==null)
                throw new NullPointerException();
            if (actual==null)
                throw new NullPointerException();
            this.expected = expected;
            this.actual = actual;
            this.match = FuzzyString.compare(expected, actual);
        }

        /**
         * First compares by what was originally being matched for.  This means
         * that all of these matches will be clustered near each other if we
         * have a collection of several.  Then compares based on the match
         * value, then alphabetically by possible value.
         */
        @Override
        public int compareTo(Match o)
        {
            int k = this.expected.compareTo(o.expected);
            if (k!=0)
                return k;
            else if (this.match>o.match)
                return -1;
            else if (this.match<o.match)
                return 1;
            k = this.actual.compareTo(o.actual);
            return k;
        }
    }

    /**
     * @return a human-readable description about the given string and what we
     * were expecting it to match, that tailors itself to whatever the given
     * criteria is.  This method selects up to maximumMatchesShown matches from
     * a Collection of possible matches.
     */
    public static String describe(String expectedValue, Collection<String> possibleValues, int maximumMatchesShown)
    {
        int skippedMatches = 0;
        // A SortedSet that is capped to maximumMatchesShown size.
        TreeSet<Match> matches = new TreeSet<Match>();
        for (String possibleValue : possibleValues)
        {
            matches.add(new Match(expectedValue, possibleValue));
            while (matches.size()>maximumMatchesShown)
            {
                Iterator<Match> iter = matches.descendingIterator();
                iter.next();
                iter.remove();
                skippedMatches++;
            }
        }
        return describe(expectedValue, skippedMatches, matches.toArray(new Match[matches.size()]));
    }

    /**
     * @return a human-readable description about the given string and what we
     * were expecting it to match, that tailors itself to whatever the given
     * criteria is.  This method takes the NoMatchesException.Match values to
     * show in the message; skippedMatches contains how many matches we have
     * excluded.
     */
    public static String describe(String expectedValue, int skippedMatches, Match... matches)
    {
        if (matches.length==0)
        {
            if (skippedMatches==0)
                return new StringBuilder("\"").append(expectedValue).append("\" was requested, but no possible matches were found.").toString();
            else if (skippedMatches==1)
                return new StringBuilder("\"").append(expectedValue).append("\" was not found, but 1 other possible match was found.").toString();
            else
                return new StringBuilder("\"").append(expectedValue).append("\" was not found, but ").append(skippedMatches).append(" other possible matches were found.").toString();
        }
        else
        if (matches.length==1)
        {
            if (skippedMatches==0)
                return new StringBuilder("\"").append(expectedValue).append("\" was requested, but the only known value is \"").append(matches[0].actual).append("\".").toString();
            else if (skippedMatches==1)
                return new StringBuilder("\"").append(expectedValue).append("\" was requested, but the only known values are \"").append(matches[0].actual).append("\" and 1 other match.").toString();
            else
                return new StringBuilder("\"").append(expectedValue).append("\" was requested, but the only known values are \"").append(matches[0].actual).append("\" and ").append(skippedMatches).append(" other matches.").toString();
        }
        else
        {
            Arrays.sort(matches);
            StringBuilder sb = new StringBuilder();
            sb.append(new StringBuilder("\"").append(expectedValue).append("\" was not found").toString());
            // If the top match is so good we'll use "but ___ was."
            if (matches[0].actual.length()>4 && matches[0].match>=0.75d)
            {
                sb.append(new StringBuilder(", but \"").append(matches[0].actual).append("\" was.").toString());
                if (skippedMatches>0)
                {
                    sb.append(" Other candidates include ");
                    for (int a=1; a<matches.length; a++)
                    {
                        if (a>1)
                            sb.append(", ");
                        sb.append(new StringBuilder("\"").append(matches[a].actual).append("\"").toString());
                    }
                    if (skippedMatches==1)
                        sb.append(" and 1 other match.");
                    else
                        sb.append(new StringBuilder(" and ").append(skippedMatches).append(" other matches.").toString());
                }
                else
                {
                    if (matches.length==2)
                        sb.append(new StringBuilder(" The only other candidate is \"").append(matches[1].actual).append("\".").toString());
                    else
                    {
                        sb.append(" Other candidates include ");
                        for (int a=1; a<matches.length; a++)
                        {
                            if (a==matches.length-1)
                                sb.append(" and ");
                            else if (a>1)
                                sb.append(", ");
                            sb.append(new StringBuilder("\"").append(matches[a].actual).append("\"").toString());
                        }
                        sb.append(".");
                    }
                }
            }
            // Otherwise, we'll use "Candidates include X, Y and Z."
            else
            {
                sb.append(".");
                if (skippedMatches>0)
                {
                    sb.append(" Candidates include ");
                    for (int a=0; a<matches.length; a++)
                    {
                        if (a>0)
                            sb.append(", ");
                        sb.append(new StringBuilder("\"").append(matches[a].actual).append("\"").toString());
                    }
                    if (skippedMatches==1)
                        sb.append(" and 1 other match.");
                    else
                        sb.append(new StringBuilder(" and ").append(skippedMatches).append(" other matches.").toString());
                }
                else
                {
                    sb.append(" Candidates include ");
                    for (int a=0; a<matches.length; a++)
                    {
                        if (a==matches.length-1)
                            sb.append(" and ");
                        else if (a>0)
                            sb.append(", ");
                        sb.append(new StringBuilder("\"").append(matches[a].actual).append("\"").toString());
                    }
                    sb.append(".");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Constructor
     */
    public NoMatchesException(String expectedValue, int skippedMatches, Match... matches)
    {
        super(describe(expectedValue, skippedMatches, matches));
        this.matches = Arrays.asList(matches);
    }
}
