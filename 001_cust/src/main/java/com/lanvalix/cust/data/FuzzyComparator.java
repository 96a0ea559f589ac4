package com.lanvalix.cust.data;

public interface FuzzyComparator<T>
{
/**
 * Similarity levels on the scale returned by getSimilarity, from MATCH_NONE (0) to MATCH_EXACT (1).
 */
public static final double MATCH_EXACT = 1d;
public static final double MATCH_MOST = .9d;
public static final double MATCH_GOOD = .75d;
public static final double MATCH_SOME = .5d;
public static final double MATCH_SMALL = .25d;
public static final double MATCH_NONE = 0d;

double getSimilarity(T obj1);
}
