/*
 * Checks TextUtils camel-case conversion under all four flag combinations and for upper-case,
 * spaced, underscored, hyphenated and dotted input, then the shared prefix and suffix of two
 * words.
 */
package com.lanvalix.cust.util;

import junit.framework.TestCase;

public class TextUtilTest extends TestCase {
    public void testCamelCase() {
        assertEquals(TextUtils.convertToCamelCase("Hello World", false, true),
                "Hello World");
        assertEquals(TextUtils.convertToCamelCase("Hello World", true, true),
                "HelloWorld");
        assertEquals(TextUtils.convertToCamelCase("Hello World", false, false),
                "hello World");
        assertEquals(TextUtils.convertToCamelCase("Hello World", true, false),
                "helloWorld");

        // Each separator character makes the next letter capitalized and is dropped when
        // stripChars is true, so every input here yields the same two words.
        for (String input : new String[] {"HELLO WORLD", "hello world",
                "hello_world", "hello-world", "hello.world"}) {
            assertEquals(TextUtils.convertToCamelCase(input, true, true),
                    "HelloWorld");
            assertEquals(TextUtils.convertToCamelCase(input, true, false),
                    "helloWorld");
        }
    }

    public void testPrefix() {
        String str1 = "secret";
        String str2 = "secrecy";
        assertEquals("secre", TextUtils.getSharedPrefix(str1, str2));
    }

    public void testSuffix() {
        String str1 = "suffix";
        String str2 = "postfix";
        // Comparing from the end, x, i and f match, then f against t differs, leaving "fix".
        assertEquals("fix", TextUtils.getSharedSuffix(str1, str2));
    }
}
