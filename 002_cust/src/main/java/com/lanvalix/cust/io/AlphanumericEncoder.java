/*
 * Converts between nonnegative ints and base-62 text, and between arbitrary strings and text made
 * only of digits and ASCII letters. Both directions use one sorted 62-character alphabet and look
 * characters up in it with binary search. In string encoding, any character outside the alphabet
 * becomes one of the letters u, v, w, x followed by its hex code. Those four letters are doubled
 * when they appear literally, and decode undoes both forms.
 */
package com.lanvalix.cust.io;

import java.util.Arrays;

/**
 * Encodes strings as text and encodes ints as text.
 * For decoding, the string encoder decodes exactly what
 * the string encoder encoded, and the int encoder
 * decodes exactly what the int encoder encoded.
 */
public class AlphanumericEncoder {

    /**
     * Digits, then uppercase, then lowercase, which is ascending char-code order as binarySearch
     * requires. A character's index is its base-62 digit value.
     */
    public static final String ALPHANUMERIC_CHARS_STRING = "" +
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
        "abcdefghijklmnopqrstuvwxyz";
    static final char[] ALPHANUMERIC_CHARS =
        ALPHANUMERIC_CHARS_STRING.toCharArray();
    
    /**
     * Reads digits most significant first, so "1Z" gives 1*62+35 = 97. An empty string gives 0. A
     * character outside the alphabet throws IllegalArgumentException naming its position.
     */
    public static int decodeInt(String encodedString) {
        int value = 0;
        for (int i = 0; i < encodedString.length(); i++) {
            int newValue = value * ALPHANUMERIC_CHARS.length;
            char c = encodedString.charAt(i);
            int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, c);
            if (index >= 0) {
                newValue = newValue + index;
                // A product that wrapped around to less than the previous total is reported as too
                // large.
                if (newValue < value) {
                    throw new RuntimeException("This number (" + encodedString
                        + ") is too large to be expressed as an int.");
                }
                value = newValue;
            } else {
                throw new IllegalArgumentException("The character " +  c
                    + " (0x" + Integer.toHexString(c)
                    + ") is not supported. (position = " + i + ")");
            }
        }
        return value;
    } 

    /**
     * Takes the remainder by 62 and inserts it at the front each round. For example, 97 gives 35
     * ('Z') and then 1, producing "1Z". Zero yields "0" and negative input throws.
     */
    public static String encodeInt(int number) {
        StringBuilder result = new StringBuilder();
        
        int remainingNumber = number;
        if (remainingNumber < 0) {
            throw new IllegalArgumentException("Value (" + number
                + ") must be nonnegative.");
        } else if (remainingNumber == 0) {
            result.append('0');
        } else {
            while (remainingNumber > 0) {
                int digit = remainingNumber % ALPHANUMERIC_CHARS.length;
                result.insert(0, ALPHANUMERIC_CHARS[digit]);
                remainingNumber /= ALPHANUMERIC_CHARS.length;
            }
        }
        return result.toString();
    }

    /**
     * Returns false at the first character outside the alphabet. An empty string returns true.
     */
    public static boolean isAlphanumeric(String hexString) {
        boolean result = true;
        for (int i = 0; i < hexString.length(); i++) {
            char c = hexString.charAt(i);
            int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, c);
            if (index < 0) {
                result = false;
                break;
            }
        }
        return result;
    }
    
    
    /**
     * Kept sorted for binarySearch. An escape letter's index is the hex-digit count minus one, so
     * 'u' takes one digit and 'x' takes four, enough for any char.
     */
    private static final char[] s_escapeChars = "uvwx".toCharArray();

    public static String decode(String encodedString) {
        StringBuilder decodedString = new StringBuilder(encodedString.length());
        int i = 0;
        while (i < encodedString.length()) {
            char c = encodedString.charAt(i);
            // The index returned here doubles as the number of hex digits minus one.
            int length = Arrays.binarySearch(s_escapeChars, c);
            if (length >= 0) {
                char secondChar = '\uffff';
                if (i + 1 < encodedString.length()) {
                    secondChar = encodedString.charAt(i + 1);
                } else {
                    secondChar = '\uffff';
                }
                // A repeated escape letter stands for the letter itself. Together with the i++ at
                // the end of the loop, both characters are consumed.
                if (secondChar == c) {
                    decodedString.append(c);
                    i++;
                } else {
                    // Takes length+1 hex digits, so "v20" yields a space. A truncated escape makes
                    // substring throw, and a non-hex digit makes parseInt throw.
                    String hex =
                        encodedString.substring(i + 1, i + 1 + length + 1);
                    decodedString.append((char) Integer.parseInt(hex, 16));
                    i += length + 1;
                }
            } else {
                decodedString.append(c);
            }
            i++;
        }
        return decodedString.toString();
    }
    
    /**
     * An out-of-alphabet character becomes an escape letter plus lowercase hex, so '-' (0x2d)
     * becomes "v2d". Hex digits never fall in u..x, which keeps a doubled escape letter
     * distinguishable from an escape.
     */
    public static String encode(String unencodedString)
    {
        StringBuilder encodedString = new StringBuilder();
            for (int i = 0; i < unencodedString.length(); i++)
            {
                char c = unencodedString.charAt(i);
                int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, c);
                if (index < 0)
                {
                    String hex = Integer.toHexString(c);
                    int length = hex.length();
                    encodedString.append(s_escapeChars[length - 1]);
                    encodedString.append(hex);
                }
                else
                {
                    // Only u, v, w and x reach the extra append, so each comes out doubled.
                    int index2 = Arrays.binarySearch(s_escapeChars, c);
                    if (index2 >= 0) {
                      encodedString.append(c);
                    }
                    encodedString.append(c);
                }
            }
        return encodedString.toString();
    }
}
