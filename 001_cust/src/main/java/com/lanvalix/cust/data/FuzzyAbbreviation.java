/*
 * Decides whether one string could abbreviate another. isAbbreviation normalizes both strings
 * through reformat and checks with isSubset that the first is an in-order subsequence of the
 * second. It then demands a minimum length ratio that loosens as the abbreviation grows. The
 * static replacement table is filled once at class load and only read afterwards.
 */
package com.lanvalix.cust.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compare two strings to determine if one is an abbreviation of another.
 *
 */
public class FuzzyAbbreviation
{
	/**
	 * Whole-word substitutions used by reformat; only complete words match, so "2nd" is replaced
	 * but "22nd" is not.
	 */
	private static Map<String, String> REPLACEMENTS = new HashMap<String, String>();

	static
	{
		REPLACEMENTS.put("&", "and");
		REPLACEMENTS.put("+", "and");
		REPLACEMENTS.put("1", "one");
		REPLACEMENTS.put("2", "two");
		REPLACEMENTS.put("3", "three");
		REPLACEMENTS.put("4", "four");
		REPLACEMENTS.put("5", "five");
		REPLACEMENTS.put("6", "six");
		REPLACEMENTS.put("7", "seven");
		REPLACEMENTS.put("8", "eight");
		REPLACEMENTS.put("9", "nine");
		REPLACEMENTS.put("10", "ten");
		REPLACEMENTS.put("1st", "first");
		REPLACEMENTS.put("2nd", "second");
		REPLACEMENTS.put("3rd", "third");
		REPLACEMENTS.put("4th", "fourth");
		REPLACEMENTS.put("5th", "fifth");
		REPLACEMENTS.put("6th", "sixth");
		REPLACEMENTS.put("7th", "seventh");
		REPLACEMENTS.put("8th", "eighth");
		REPLACEMENTS.put("9th", "ninth");
		REPLACEMENTS.put("10th", "tenth");
	}

	/**
	 * str1 is the candidate short form. Example: "2nd Ave" against "Second Avenue" gives
	 * "secondave" (9) and "secondavenue" (12), and the overlap of 0.75 beats 0.43 - 0.25/3 ≈
	 * 0.347.
	 */
	public static boolean isAbbreviation(String str1, String str2)
	{
		if (str1 == null)
			throw new NullPointerException();

		if (str2 == null)
			throw new NullPointerException();

		str1 = reformat(str1);
		str2 = reformat(str2);

		boolean returnValue = isSubset(str1, str2);
		if (returnValue)
		{
			double min = str1.length();
			double max = str2.length();
			double overlap = min / max;

			// For an empty str1 the bar is negative infinity, so it matches any non-empty str2;
			// two empty strings give NaN and fail.
			double requiredOverlap = 0.43 - 0.25 / Math.pow(min, 0.5);

			returnValue = overlap >= requiredOverlap;
		}

		return returnValue;
	}

	public static boolean isSubset(String small, String big)
	{
		if (small == null)
			throw new NullPointerException();

		if (big == null)
			throw new NullPointerException();

		if (small.length() > big.length())
			return false;

		int bigPos = 0;
		for (int index = 0; index < small.length(); index++)
		{
			char ch = small.charAt(index);
			// Taking the earliest match after the previous hit is enough to decide whether the
			// ordered subsequence exists.
			int pos = big.indexOf(ch, bigPos);
			if (pos == -1)
				return false;
			else
				bigPos = pos + 1;
		}

		return true;
	}

	/**
	 * Replace number, ordinals, etc. with their plain text equivalent.
	 */
	private static String reformat(String str)
	{
		// Lowercase
		str = str.toLowerCase();


		// Remove non-alphanumeric characters
		StringBuffer sb = new StringBuffer();
		List<String> words = new ArrayList<>();
		for (int index = 0; index < str.length(); index++)
		{
			char ch = str.charAt(index);

			// Whitespace ends a word, while other punctuation is dropped without splitting, so
			// "a.b" becomes "ab".
			if (Character.isWhitespace(ch))
			{
				if (sb.length() > 0)
				{
					words.add(sb.toString());
					sb.delete(0, sb.length());
				}
			}
			else if (Character.isLetterOrDigit(ch))
			{
				sb.append(ch);
			}
		}
		if (sb.length() > 0)
			words.add(sb.toString());


		// Swap words
		for (int index = 0; index < words.size(); index++)
		{
			String word = words.get(index);
			String replacement = REPLACEMENTS.get(word);
			if (replacement != null)
			{
				if (replacement.length() == 0)
				{
					words.remove(index);
					index--;
				}
				else
				{
					words.set(index, replacement);
				}
			}
		}


		StringBuffer raw = new StringBuffer();
		for (String word : words)
		{
			raw.append(word);
		}

		return raw.toString();
	}
}
