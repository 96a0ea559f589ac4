package com.lanvalix.cust.io;

import java.util.Arrays;

/**
 * numeric : 0,1,2,3,4,5,6,7,8,9
 * alphanumeric : numeric + A-Z + a-z.
 */
public class AlphanumericEncoder {

  public static final String ALPHANUMERIC_CHARS_STRING = "0123456789"//
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"//
      + "abcdefghijklmnopqrstuvwxyz";

  /** This must be sorted!!! */
  static final char[] ALPHANUMERIC_CHARS = ALPHANUMERIC_CHARS_STRING.toCharArray();

  /**
   *
   * This must be sorted!!! Each character is an 'escape' character indicating that the following
   * characters are the hex value of the escaped character: one hex digit follows a 'u', two a
   * 'v', three a 'w' and four an 'x'. A doubled escape character stands for the character itself.
   *
   *
   */
  private static final char[] s_escapeChars = "uvwx".toCharArray();

  public static String decode(final String encoded) {
    StringBuilder sb = new StringBuilder(encoded.length());
    for (int pos = 0; pos < encoded.length(); pos++) {
      char ch = encoded.charAt(pos);
      int escapeIndex = Arrays.binarySearch(s_escapeChars, ch);
      if (escapeIndex >= 0) {
        char next = (pos + 1 < encoded.length() ? encoded.charAt(pos + 1) : (char) -1);
        if (next == ch) {
          sb.append(ch);
          pos++;
        } else {
          int len = 1 + escapeIndex;
          String hex = encoded.substring(pos + 1, pos + 1 + len);
          sb.append((char) Integer.parseInt(hex, 16));
          pos += len;
        }
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Decode an integer value encoded in a string which was intended to be alphnumeric only.
   *
   * @param s
   * @return
   * @throws RuntimeException If the number is too large
   */
  public static int decodeInt(final String s) {
    int value = 0;
    for (int pos = 0; pos < s.length(); pos++) {
      int newValue = value * ALPHANUMERIC_CHARS.length;
      char ch = s.charAt(pos);
      int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, ch);
      if (index < 0) {
        throw new IllegalArgumentException(
            "The character " + ch + " (0x" + Integer.toHexString(ch) + ") is not supported. (position = " + pos + ")");
      }
      newValue += index;
      if (newValue < value) {
        throw new RuntimeException("This number (" + s + ") is too large to be expressed as an int.");
      }
      value = newValue;
    }
    return value;
  }

  /**
   * Encodes a string so that it contains only alphanumeric characters. Any other character is
   * written as an escape character followed by its hex value; escape characters that occur in the
   * input are doubled.
   *
   * @param s
   * @return
   */
  public static String encode(final String s) {
    StringBuilder toAppendTo = new StringBuilder();

    for (int pos = 0; pos < s.length(); pos++) {
      char ch = s.charAt(pos);
      int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, ch);
      if (index < 0) {

        String hex = Integer.toHexString(ch);
        int hexLength = hex.length();

        toAppendTo.append(s_escapeChars[hexLength - 1]);
        toAppendTo.append(hex);
      } else {
        int escapeIndex = Arrays.binarySearch(s_escapeChars, ch);
        if (escapeIndex >= 0) {
          // We have to escape ch!!!
          toAppendTo.append(ch);
        }
        toAppendTo.append(ch);
      }
    }
    String ret = toAppendTo.toString();
    return ret;
  }

  /**
   * @param value number to convert to Alphabetic
   * @return String Alphabetic
   */
  public static String encodeInt(int value) {
    StringBuilder toAppendTo = new StringBuilder();

    if (value < 0) {
      throw new IllegalArgumentException("Value (" + value + ") must be nonnegative.");
    } else if (value == 0) {
      toAppendTo.append('0');
    } else {
      while (value > 0) {
        int digit = value % ALPHANUMERIC_CHARS.length;
        toAppendTo.insert(0, ALPHANUMERIC_CHARS[digit]);

        value = value / ALPHANUMERIC_CHARS.length;
      }
    }

    return toAppendTo.toString();
  }

  /**
   * Check to see if string is alphanumeric
   *
   * @param string
   * @return boolean
   */
  public static boolean isAlphanumeric(String string) {
    boolean isAlphanumeric = true;
    for (int pos = 0; pos < string.length(); pos++) {
      char ch = string.charAt(pos);
      int index = Arrays.binarySearch(ALPHANUMERIC_CHARS, ch);
      if (index < 0) {
        isAlphanumeric = false;
        break;
      }
    }
    return isAlphanumeric;
  }

}
