/*
 * Comparison helpers for strings that differ by an embedded number. compareNumber drops '#'
 * characters and trims the text the two strings share at each end, keeping any digits inside the
 * differing part. It then parses what remains as a leading number plus a unit and ranks the two
 * pieces. Two case-insensitive comparators are also provided, which break ties on letter case in
 * opposite directions.
 */
package com.lanvalix.cust.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compare strings as humans would compare them.
 * <pre>
 * Method        | Data value 1 | Data value 2 | Data value 3 | Data value 4
 * ---------------------------------------------------------------------------------------------
 * Typical       | 1            | 10000        | -100         | -10000
 * Human         | -100         | -10000       | 1            | 10000
 * Case-Sensitive| 1-10000-100- | ABCE         | ABCD         | I II II IV V VI VII VIII IX X XI
 * Case-Sensitive| 1-100-10000- | ABCD         | ABCE         | I IV V VI VII IX VIII XI II X III
 * </pre>
 * 
 * TODO: Support zeropadding.
 * 
 *
 */
public class HumanComparator {
    /**
     * Shared boxed results, so compareNumber returns one of these three instances or null.
     */
    static Integer NEGATIVE_ONE = Integer.valueOf(-1);
    static Integer POSITIVE_ONE = Integer.valueOf(1);
    static Integer ZERO = Integer.valueOf(0);

    /**
     * A match needs at least one digit and may start with a sign. For "12kg", the [0-9]* part
     * takes "1" and the final [0-9] takes "2", giving 12.
     */
    public static final Pattern decimalPattern = Pattern.compile("[-+]?[0-9]*\\.?[0-9]");

    /**
     * A representation of one "term" in a string.
     * 
     * 
     * 
     */
    static class Term {
        Double numberValue;
        String unitValue;

        public Term(Double number, String unit) {
            numberValue = number;
            unitValue = unit;
        }

        /**
         * Two numbers compare numerically, and a term with a number sorts before one without.
         * Otherwise units compare case-insensitively with a case-sensitive tiebreak, and a present
         * unit sorts before a missing one.
         */
        int compareTo(Term other) {
            if (numberValue != null && other.numberValue != null) {
                return numberValue.compareTo(other.numberValue);
            } else if (numberValue != null) {
                return -1;
            } else if (other.numberValue != null) {
                return 1;
            } else if (unitValue != null && other.unitValue != null) {
                if (!unitValue.equalsIgnoreCase(other.unitValue)) {
                    return unitValue.toLowerCase().compareTo(other.unitValue.toLowerCase());
                }
                return unitValue.compareTo(other.unitValue);
            } else if (unitValue != null) {
                return -1;
            } else if (other.unitValue != null) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * With no match, the number is null and the whole text is the unit, as with "abc". A match
         * that does not start the text, as in "x12", returns null; compareNumber turns that into a
         * null result.
         */
        static Term parse(String text) {
            Matcher m = decimalPattern.matcher(text);
            String unit = text;
            Double number = null;
            if (m.find()) {
                int start = m.start();
                int end = m.end();
                if (start != 0) {
                    return null;
                }
                number = Double.valueOf(text.substring(start, end));
                unit = text.substring(end);
            }
            return new Term(number, unit);
        }

    }

    public static Comparator<String> CASE_INSENSITIVE_COMPARATOR = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            // For "Abc" against "abc", the lowercased forms are equal, so the tiebreak compares
            // 'A' (65) with 'a' (97) and puts "Abc" first.
            int i = o1.toLowerCase().compareTo(o2.toLowerCase());
            if (i != 0) {
                return i;
            }
            return o1.compareTo(o2);
        }

    };

    public static Comparator<String> CASE_INSENSITIVE_COMPARATOR_LOWER = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            int i = o1.toLowerCase().compareTo(o2.toLowerCase());
            if (i != 0) {
                return i;
            }
            // The negated tiebreak puts "abc" before "Abc".
            return -o1.compareTo(o2);
        }

    };

    /**
     * Returns a boxed -1, 0 or 1, or null when either differing part does not begin with a number.
     */
    public static Integer compareNumber(String str1, String str2) {
        str1 = str1.replace("#", "");
        str2 = str2.replace("#", "");
        String prefix = TextUtils.getSharedPrefix(str1, str2);
        // Both strings are identical once '#' is removed.
        if (prefix.length() == str1.length() && prefix.length() == str2.length()) {
            return ZERO;
        }
        // keep leading digits of the differing numbers out of the shared prefix
        int end = prefix.length();
        // For "Room 19" against "Room 105", the shared prefix "Room 1" is followed by a digit, so
        // its trailing '1' is given back. That leaves 19 against 105, giving -1; without this
        // step, "9" against "05" would give +1.
        if ((end < str1.length() && Character.isDigit(str1.charAt(end))) || (end < str2.length() && Character.isDigit(str2.charAt(end)))) {
            while (end > 0 && Character.isDigit(prefix.charAt(end - 1))) {
                end--;
            }
            prefix = prefix.substring(0, end);
        }
        // keep trailing digits of the differing numbers out of the shared suffix
        String suffix = TextUtils.getSharedSuffix(str1, str2);
        // Caps the suffix so it cannot overlap the prefix in the shorter string, which keeps the
        // substring bounds valid. For "a" against "aa", the prefix is "a" and maxSuffix is 1 - 1 =
        // 0, so the suffix becomes "".
        int maxSuffix = Math.min(str1.length(), str2.length()) - prefix.length();
        if (suffix.length() > maxSuffix) {
            suffix = suffix.substring(suffix.length() - maxSuffix);
        }
        // Leading digits of the suffix belong to the numbers. For "19a" against "29a", the suffix
        // "9a" shrinks to "a", leaving "19" against "29".
        while (suffix.length() > 0 && Character.isDigit(suffix.charAt(0))) {
            suffix = suffix.substring(1);
        }
        try {
            str1 = str1.substring(prefix.length(), str1.length() - suffix.length()).trim();
            str2 = str2.substring(prefix.length(), str2.length() - suffix.length()).trim();
        } catch (RuntimeException re) {
            System.err.println("str1: \"" + str1 + "\"");
            System.err.println("str2: \"" + str2 + "\"");
            System.err.println("prefix: \"" + prefix + "\"");
            System.err.println("suffix: \"" + suffix + "\"");
            throw re;
        }

        // The trim above lets a space between the label and the number still parse, as with "Room
        // " followed by "19".
        Term term1 = Term.parse(str1);
        Term term2 = Term.parse(str2);

        if (term1 == null || term2 == null) {
            return null;
        }

        // Collapses any magnitude into the three shared constants.
        int comparison = term1.compareTo(term2);
        if (comparison == 0) {
            return ZERO;
        } else if (comparison < 0) {
            return NEGATIVE_ONE;
        } else {
            return POSITIVE_ONE;
        }
    }

}
