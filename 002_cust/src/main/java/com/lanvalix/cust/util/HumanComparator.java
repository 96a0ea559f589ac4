package com.lanvalix.cust.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A comparator class that sorts in a sorting pattern typically used by
 * humans.
 *
 */
public class HumanComparator
{
    static Integer NEGATIVE_ONE = Integer.valueOf(-1);
    static Integer POSITIVE_ONE = Integer.valueOf(1);
    static Integer ZERO         = Integer.valueOf(0);

	/**
	 * Sorts strings alphabetically, ignoring case.
	 * If two strings differ only in capitalization, they are ordered
	 * in a consistent manner, i.e., in case-sensitive alphabetical order.
	 * As a result, every sort is idempotent.
	 */
	public static Comparator<String> CASE_INSENSITIVE_COMPARATOR = new Comparator<String>()
	{
		@Override
		public int compare(String o1, String o2)
		{
			int i = o1.toLowerCase().compareTo(o2.toLowerCase());
			if (i != 0)
				return i;
			else
				return o1.compareTo(o2);
		}
	};

	/**
	 * Case-insensitive sort that, upon comparing case-insensitive
	 * matching strings, orders them in reverse case-sensitive order.
	 *
	 * In other words, if you have
	 * ["alpha", "ALPHA", "ALpha", "alPHA"]
	 * and you sort with CASE_INSENSITIVE_COMPARATOR,
	 * you'll get ["ALPHA", "ALpha", "alPHA", "alpha"].
	 * But if you sort with CASE_INSENSITIVE_COMPARATOR_LOWER,
	 * you'll get ["alpha", "alPHA", "ALpha", "ALPHA"].
	 */
	public static Comparator<String> CASE_INSENSITIVE_COMPARATOR_LOWER = new Comparator<String>()
	{
		@Override
		public int compare(String o1, String o2)
		{
			int i = o1.toLowerCase().compareTo(o2.toLowerCase());
			if (i != 0)
				return i;
			else
				return -o1.compareTo(o2);
		}
	};

	/**
	 * Compare numbers, even if they have prepended or appended text.
	 * For instance, "7" would be less than "22". For this to be useful,
	 * that should also be true of "Apt 7" and "Apt 22". Having a space
	 * between words and numbers is common, but not reliable. For instance,
	 * "7A" and "7B" -- it may be true that "7A" < "7B" by one sorting criterion
	 * but that "7" < "7A" by another.
	 *
	 * "#" characters are ignored, and the text shared at the start and at the
	 * end of both strings is removed. The remaining parts are compared by their
	 * leading numbers; parts without a leading number are compared
	 * lexicographically.
	 *
	 * @param str1	The first string to compare.
	 * @param str2	The second string to compare.
	 * @return null if either remaining part contains a number that is not at
	 * its beginning. Otherwise, 0 if they are equivalent; negative if str1 is
	 * less than str2; and positive if str1 is greater than str2.
	 * @throws NullPointerException if either str1 or str2 are null.
	 */
	public static Integer compareNumber(String str1, String str2)
	{
		// '#' is dropped from both strings first, so "#7" and "7" are compared as the same number.
		str1 = str1.replace("#", "");
		str2 = str2.replace("#", "");

		String prefix = TextUtils.getSharedPrefix(str1, str2);
		// Identical strings, after dropping '#', are equal without parsing.
		if (prefix.length() == str1.length() && prefix.length() == str2.length())
			return ZERO;
		int end = prefix.length();
		// If the shared prefix ends inside a number, its trailing digits are given back so the
		// number stays whole. For "12" vs "13" the prefix "1" becomes "", and 12 is compared with
		// 13 rather than "2" with "3".
		if ((end < str1.length() && Character.isDigit(str1.charAt(end))) || (end < str2.length() && Character.isDigit(str2.charAt(end))))
			while (prefix.length() > 0 && Character.isDigit(prefix.charAt(prefix.length() - 1)))
				prefix = prefix.substring(0, prefix.length() - 1);
		String suffix = TextUtils.getSharedSuffix(str1, str2);
		// The suffix is capped so it cannot overlap the prefix. For "ab" vs "abab", the prefix
		// "ab" leaves room 0, so the suffix "ab" becomes "".
		int room = Math.min(str1.length(), str2.length()) - prefix.length();
		if (suffix.length() > room)
			suffix = suffix.substring(suffix.length() - room);
		// Leading digits leave the suffix for the same reason. For "5" vs "005" the suffix "5"
		// becomes "", and 5 is compared with 5.
		while (suffix.length() > 0 && Character.isDigit(suffix.charAt(0)))
			suffix = suffix.substring(1);

		// Both strings and their cut points are printed before the exception is rethrown
		// unchanged.
		try
		{
			str1 = str1.substring(prefix.length(), str1.length() - suffix.length()).trim();
			str2 = str2.substring(prefix.length(), str2.length() - suffix.length()).trim();
		} catch (RuntimeException e)
		{
			System.err.println("str1: \"" + str1 + "\"");
			System.err.println("str2: \"" + str2 + "\"");

			System.err.println("prefix: \"" + prefix + "\"");
			System.err.println("suffix: \"" + suffix + "\"");

			throw e;
		}

		// A remaining part with no number gets a null number and keeps its whole text as the unit.
		Term term1 = Term.parse(str1);
		Term term2 = Term.parse(str2);

		if (term1 == null || term2 == null)
			return null;
		else
		{
			// The result is always one of the three shared constants, never some other magnitude.
			int result = term1.compareTo(term2);
			if (result == 0)
				return ZERO;
			else if (result < 0)
				return NEGATIVE_ONE;
			else
				return POSITIVE_ONE;
		}
	}

	static class Term
	{
		Double numberValue;
		String unitValue;

		public Term(Double number, String unit)
		{
			this.numberValue = number;
			this.unitValue   = unit;
		}

		/**
		 * Compares one term to another. A term with a number value is
		 * always less than a term without one. If both terms have number
		 * values, the comparison is made numerically.
		 *
		 * If neither term has a number value, the units are compared
		 * case-insensitively first, then case-sensitively.
		 */
		int compareTo(Term o)
		{
			// Any term with a number sorts before any term without one. Units break no tie between
			// equal numbers.
			if (numberValue != null && o.numberValue != null)
				return numberValue.compareTo(o.numberValue);
			else if (numberValue != null)
				return -1;
			else if (o.numberValue != null)
				return 1;
			else
			if (unitValue != null && o.unitValue != null)
			{
				if (!unitValue.equalsIgnoreCase(o.unitValue))
					return unitValue.toLowerCase().compareTo(o.unitValue.toLowerCase());
				else
				{
					return unitValue.compareTo(o.unitValue);
				}
			}
			else
			if (unitValue != null)
				return -1;
			else if (o.unitValue != null)
				return 1;
			else
				return 0;
		}

		static Term parse(String input)
		{
			Matcher m = decimalPattern.matcher(input);
			Double decimalPart = null;
			if (m.find())
			{
				int start = m.start();
				int end   = m.end();

				// A number found after other text makes the whole comparison undecidable, so
				// compareNumber returns null.
				if (start != 0) // numbers must be at the beginning
					return null;
				else
				{
					// A leading zero and a decimal point do not change the value, so "005" and
					// "5.0" both parse to 5.0.
					decimalPart = Double.valueOf(input.substring(start, end));
					input = input.substring(end);
				}
			}

			return new Term(decimalPart, input);
		}
	}

	/**
	 * Matches a signed or unsigned decimal number anywhere in a string.
	 */
	public final static Pattern decimalPattern = Pattern.compile("[-+]?[0-9]*\\.?[0-9]");
}
