/*
 * Round-trip tests for AlphanumericEncoder: each case encodes with encodeInt or encode, decodes
 * with decodeInt or decode, and requires the original value back. The integer cases also fix the
 * digit alphabet, whose radix is ALPHANUMERIC_CHARS_STRING.length(). They also require decodeInt
 * to reject a minus sign and values past Integer.MAX_VALUE. String cases cover fixed inputs,
 * seeded random ASCII and seeded random UTF-16 chars.
 */
package com.lanvalix.cust.io;

import java.text.ParseException;
import java.util.Random;

import junit.framework.TestCase;

import org.junit.Test;

public class AlphanumericEncoderTest extends TestCase {
  @Test
  public void testSimpleStrings() throws ParseException {
    // Round-trips strings made of symbols, letters and digits, one with a long run of a repeated
    // character.
    testString("*dst");
    testString("STD$$$$$$$$123");
  }

  @Test
  public void testOneDigitNumbers() throws ParseException {
    assertEquals("0", testNumber(0));
    assertEquals("1", testNumber(1));
    assertEquals("2", testNumber(2));
    assertEquals("3", testNumber(3));
    assertEquals("4", testNumber(4));
    assertEquals("5", testNumber(5));
    assertEquals("6", testNumber(6));
    assertEquals("7", testNumber(7));
    assertEquals("8", testNumber(8));
    assertEquals("9", testNumber(9));
    // Digits after 9 continue with upper-case and then lower-case letters: 10 is "A", 35 is "Z",
    // 36 is "a" and 61 is "z", all still single digits.
    assertEquals("A", testNumber(10));
    assertEquals("Z", testNumber(35));
    assertEquals("a", testNumber(36));
    assertEquals("z", testNumber(61));
    // Leading zeros are accepted and add nothing, so the nine-character "00000000z" still decodes
    // to 61.
    assertEquals(0, AlphanumericEncoder.decodeInt("000000000"));
    assertEquals(1, AlphanumericEncoder.decodeInt("000000001"));
    assertEquals(61, AlphanumericEncoder.decodeInt("00000000z"));
    // A minus sign is not part of the alphabet, so decodeInt must throw; fail() throws an Error
    // rather than an Exception, so the empty catch cannot hide a decode that returned.
    try
    {
      assertEquals(-1, AlphanumericEncoder.decodeInt("-1"));
      fail();
    }
    catch (Exception ex)
    {
    }
  }

  @Test
  public void testRandomNumbers() throws ParseException {
    // i grows by about 10 percent per step with the fraction truncated (53, 58, 63, 69, ...),
    // which gives about two hundred geometric samples below 2^30 - 1 without overflowing int.
    for (int i = 53; i < (1024 * 1024 * 1024) - 1; i = (int) (i * 1.1)) {
      testNumber(i);
    }
  }

  @Test
  public void testShortNumbers() throws ParseException {
    // With radix r = ALPHANUMERIC_CHARS_STRING.length(), r encodes as "10", r + 12 as "1C" because
    // C is digit 12, and r * r as "100".
    assertEquals("10", testNumber(AlphanumericEncoder.ALPHANUMERIC_CHARS_STRING.length() * 1));
    assertEquals("1C", testNumber(AlphanumericEncoder.ALPHANUMERIC_CHARS_STRING.length() + 12));
    assertEquals("100", testNumber(AlphanumericEncoder.ALPHANUMERIC_CHARS_STRING.length() * AlphanumericEncoder.ALPHANUMERIC_CHARS_STRING.length()));
  }

  @Test
  public void testOverflow() throws ParseException {
    // Appending "0" to the encoding of Integer.MAX_VALUE multiplies it by the radix, so decodeInt
    // must detect the overflow and throw instead of wrapping.
    String s = testNumber(Integer.MAX_VALUE);
    String c = s + "0";
    try
    {
      AlphanumericEncoder.decodeInt(c);
      fail();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Asserts the round trip and returns the encoded text so callers can also check its exact
   * digits.
   */
  protected String testNumber(int number) throws ParseException {
    String encodedString = AlphanumericEncoder.encodeInt(number);
    int testNumber = AlphanumericEncoder.decodeInt(encodedString);
    assertEquals(number, testNumber);
    return encodedString;
  }
  
  @Test
  public void testRandomAsciiStrings() throws Throwable {
    char[] validCharacters = ("01234567890"
      + "!@#$%^&*()|}{][';\\\":/.,?><"
      + "abcdefghijklmnopqrstuvwxyz"
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
        .toCharArray();
    // The fixed seed makes every run produce the same 1000 strings of 50 chars, and printing a on
    // failure identifies which string broke.
    Random random = new Random(0);
    for (int a = 0; a < 1000; a++) {
      StringBuilder stringBuilder = new StringBuilder();
      for (int b = 0; b < 50; b++) {
        char c = validCharacters[random.nextInt(validCharacters.length)];
        stringBuilder.append(c);
      }
      String unencodedString = stringBuilder.toString();
      try {
        testString(unencodedString);
      } catch (Throwable t) {
        System.err.println("a = " + a);
        throw t;
      }
    }
  }
  
  @Test
  public void testRandomUnicodeStrings() throws Throwable {
    Random random = new Random(0);
    for (int a = 0; a < 1000; a++) {
      StringBuilder stringBuilder = new StringBuilder();
      for (int b = 0; b < 50; b++) {
        // Any UTF-16 code unit from 0 to Character.MAX_VALUE can appear, including control chars
        // and unpaired surrogates, so the round trip must preserve raw char values and not only
        // valid code points.
        char c = (char) random.nextInt((int) Character.MAX_VALUE + 1);
        stringBuilder.append(c);
      }
      String unencodedString = stringBuilder.toString();
      try {
        testString(unencodedString);
      } catch (Throwable t) {
        System.err.println("a = " + a);
        throw t;
      }
    }
  }

  /**
   * Only equality of the decoded string with the input is checked; the encoded text itself is not
   * inspected.
   */
  protected void testString(String unencodedString) throws ParseException {
    String encodedString = AlphanumericEncoder.encode(unencodedString);
    String testUnencodedString = AlphanumericEncoder.decode(encodedString);
    assertEquals(unencodedString, testUnencodedString);
  }
}
