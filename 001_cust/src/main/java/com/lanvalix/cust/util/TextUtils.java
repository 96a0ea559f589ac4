package com.lanvalix.cust.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Static methods dealing with text formatting.
 *
 */
public class TextUtils {
    /**
     * Returns the given file size in the following formats:
     *
     * 824 bytes
     * 268.6 KB
     * 64.5 MB
     * 1.8 GB
     *
     * @param fileSizeInBytes
     */
    public static String formatFileSize(long fileSizeInBytes) {
        DecimalFormat DF = new DecimalFormat("0.0");
        // Each unit divides by 1024, e.g. 1536 bytes gives 1.5 KB. TB is the last unit, so larger
        // sizes stay in TB.
        if (fileSizeInBytes < 1024) {
            return fileSizeInBytes + " bytes";
        }
        double d = (double) fileSizeInBytes;
        d /= 1024.0;
        if (d < 1024.0) {
            return DF.format(d) + " KB";
        }

        d /= 1024.0;
        if (d < 1024.0) {
            return DF.format(d) + " MB";
        }

        d /= 1024.0;
        if (d < 1024.0) {
            return DF.format(d) + " GB";
        }

        d /= 1024.0;
        return DF.format(d) + " TB";
    }

    /**
     * Optionally case-insensitive. Ignores separator chars (spaces, hyphens, etc.)
     * when trying to make the match.
     *
     * @param list
     * @param searchPhrase
     * @param ignoreCase
     */
    public static boolean containsMatchingAlphanumericChars
        (String[] list, String searchPhrase, boolean ignoreCase) {

        if (null == searchPhrase || null == list) {
            return false;
        }

        // Both sides are stripped, so "ab-c" matches "AB C" when ignoreCase is set.
        searchPhrase = stripToAlphanumericChars(searchPhrase);

        for (String e : list) {
            e = stripToAlphanumericChars(e);
            if (ignoreCase) {
                if (e.equalsIgnoreCase(searchPhrase)) {
                    return true;
                }
            } else {
                if (e.equals(searchPhrase)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * @param text
     */
    public static String stripToAlphanumericChars(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * NimbleExpression->Nimble Expression
     * @param text
     */
    public static String convertToHumanExpression
        (String text, boolean makeLowerCase) {

        StringBuffer sb = new StringBuffer();
        // This holds the case of the previous letter. Null means the start of the text or the
        // position just after a non-letter.
        Boolean uppercase = null;

        for (int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);

            if (Character.isLetter(ch)) {
                if (Character.isUpperCase(ch)) {
                    // Further capitals in a run are lowercased. "XMLFile" becomes "Xmlfile".
                    if (null != uppercase && uppercase) {
                        sb.append(Character.toLowerCase(ch));
                    } else if (null != uppercase && !uppercase) {
                        // Safe because a non-null uppercase means a letter was already appended.
                        if (!Character.isWhitespace(sb.charAt(sb.length()-1))) {
                            sb.append(' ');
                        }
                        sb.append(ch);
                    } else {
                        sb.append(ch);
                    }
                    uppercase = true;
                } else {
                    sb.append(ch);
                    uppercase = false;
                }
            } else {
                // Every non-letter, digits included, collapses into at most one space. "Item2Name"
                // gives "Item Name", and a trailing separator leaves a trailing space.
                if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length()-1))) {
                    sb.append(' ');
                }
                uppercase = null;
            }
        }

        String returnValue = sb.toString();
        if (makeLowerCase) {
            returnValue = returnValue.toLowerCase();
        }
        return returnValue;
    }

    /**
     * Convert the given string into "camel case"
     * (words after the first capitalized, string stripped of separator
     * characters, all other characters lower-case.
     *
     * Eg: "Name Identifier" -> "nameIdentifier"
     * Eg: "Fried Green tomatoes are good with catsup" -> "friedGreenTomatoesAreGoodWithCatsup"
     *
     * @param s
     */
    public static String convertToCamelCase(String s) {
        return convertToCamelCase(s, true, false);
    }

    /**
     * Convert the given string into "camel case"
     * (words capitalized, separator characters optionally stripped, all
     * other characters lower-case.
     *
     * Eg: "Name Identifier" -> "NameIdentifier" (stripChars and capitalizeFirstWord set)
     * Eg: "Fried Green tomatoes are good with catsup" -> "FriedGreenTomatoesAreGoodWithCatsup"
     *
     *
     * @param s
     */
    public static String convertToCamelCase
        (String s, boolean stripChars, boolean capitalizeFirstWord) {

        // If the text was typed in all CAPS, converts it to lower case.
        if (0==getLowerCaseCount(s) && getLetterOrDigitCount(s) < s.length()) {
            // Only when no lowercase letters exist and at least one separator is present. "NAME
            // ID" becomes "name id" and then "nameId".
            s = s.toLowerCase();
        }

        boolean capitalizeNextLetter = capitalizeFirstWord;
        StringBuffer sb = new StringBuffer();

        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);

            if (Character.isLetterOrDigit(ch)) {
                if (capitalizeNextLetter) {
                    ch = Character.toUpperCase(ch);
                    capitalizeNextLetter = false;
                } else {
                    ch = Character.toLowerCase(ch);
                }
                sb.append(ch);
            } else {
                // Any separator capitalizes the next letter, even a leading one. " name" becomes
                // "Name" although capitalizeFirstWord is false.
                capitalizeNextLetter = true;
                if (!stripChars) {
                    sb.append(ch);
                }
            }
        }

        return sb.toString();
    }

    /**
     *
     * @param s
     */
    public static int getLetterOrDigitCount(String s) {
        int ctr = 0;
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                ctr ++;
            }
        }
        return ctr;
    }

    /**
     *
     * @param s
     */
    public static int getLowerCaseCount(String s) {
        int ctr = 0;
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLowerCase(ch)) {
                ctr ++;
            }
        }
        return ctr;
    }

    /**
     *
     * @param str1
     * @param str2
     */
    public static String getSharedPrefix(String str1, String str2) {
        if (str1 == null) {
            throw new NullPointerException();
        }

        if (str2 == null) {
            throw new NullPointerException();
        }

        StringBuffer sb = new StringBuffer();

        // The loop is bounded by str1, and the check below stops at the end of str2. "abcd" and
        // "abxy" share "ab".
        for (int i=0; i<str1.length(); i++) {
            char ch = str1.charAt(i);
            if (i>=str2.length()) {
                return sb.toString();
            }
            char ch2 = str2.charAt(i);
            if (ch != ch2) {
                return sb.toString();
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     *
     * @param str1
     * @param str2
     */
    public static String getSharedSuffix(String str1, String str2){
        if (str1 == null) {
            throw new NullPointerException();
        }

        if (str2 == null) {
            throw new NullPointerException();
        }

        StringBuffer sb = new StringBuffer();

        // This compares from the end of both strings. "running" and "jumping" share "ing". A
        // negative index means the shorter string has been fully matched.
        for (int i=0; i<str1.length(); i++) {
            int index1 = str1.length()-1-i;
            int index2 = str2.length()-1-i;
            if ( (index1<0) || (index2<0) ) {
                return sb.toString();
            }

            char ch1 = str1.charAt(index1);
            char ch2 = str2.charAt(index2);
            if (ch1 != ch2) {
                return sb.toString();
            }

            sb.insert(0, ch1);
        }
        return sb.toString();
    }

    /**
     * Formats large values of time or duration in a
     * distinguishable units.  ms, s, minutes, hours
     *
     * @param millis
     */
    public static String formatTime(long millis) {
        // Values from 800 ms upward switch to seconds, so 800 shows as "0.8 s". 90000 ms gives
        // "1.5 m".
        if (millis < 800) {
            return millis + " ms";
        }
        DecimalFormat df = new DecimalFormat("#.#");
        double number = ((double) millis) / 1000.0;
        if (number < 60.0) {
            return df.format(number) + " s";
        }
        number /= 60.0;
        if (number < 60.0) {
            return df.format(number) + " m";
        }
        number /= 60.0;

        // Hours get two decimals and there is no larger unit. 5400000 ms gives "1.5 hr".
        df = new DecimalFormat("#.##");
        return df.format(number) + " hr";
    }

    /**
     * Returns a String representation of the given object.  Unlike the
     * default "toString()" method, this will return the actual toString
     * value of the given object without creating the potentially confusing
     * (but otherwise perfectly valid) "System id hashcode" added to the
     * end of the string. 
     * 
     * @param value
     */
    public static String toString(Object value) {
        if (value == null) {
            return "null";
        }
        
        // A SimpleDateFormat is shown by its pattern rather than by its toString().
        if (value instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) value).toPattern();
        }
        
        String returnValue = value.toString();
        
        // Only a suffix of exactly "@" plus the hex identity hash is removed. This is the form the
        // default Object.toString() appends, so other text ending in "@..." is left unchanged.
        String ihs = "@" + Integer.toHexString(System.identityHashCode(value));
        if (returnValue.endsWith(ihs)) {
            returnValue = returnValue.substring(0, returnValue.length() - ihs.length());
        }
        
        return returnValue;
    }
}
