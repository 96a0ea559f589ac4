package com.lanvalix.cust.data;

/**
 * Measures how alike two strings are.
 */
public class FuzzyString {

	/**
	 * Compares two strings by their Levenshtein edit distance, scaled to the length of the longer one:
	 * <code>1 - distance / max(length)</code>. The comparison is case sensitive.
	 *
	 * @param s1 the first string (may be null)
	 * @param s2 the second string (may be null)
	 * @return 1 for equal strings (two nulls, or two empty strings, are equal), 0 for strings with nothing
	 *         in common or when only one is null, and a value in between otherwise
	 */
	public static double compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2 ? 1 : 0;
		}
		int max = Math.max(s1.length(), s2.length());
		if (max == 0) {
			return 1;
		}
		return 1 - (double) getDistance(s1, s2) / max;
	}

	/**
	 * @param s1 the first string
	 * @param s2 the second string
	 * @return the least number of single-character insertions, deletions and substitutions that turn s1 into s2
	 */
	private static int getDistance(String s1, String s2) {
		int[] previous = new int[s2.length() + 1];
		int[] current = new int[s2.length() + 1];
		for (int j = 0; j <= s2.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= s1.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= s2.length(); j++) {
				int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[s2.length()];
	}
}
