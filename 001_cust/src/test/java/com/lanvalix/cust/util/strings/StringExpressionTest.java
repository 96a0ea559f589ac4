/*
 * Checks the string-expression classes, IndentedPrintStream and TextUtils by comparing their
 * output with fixed text. One test builds an expression from a substring literal, a plain literal
 * and an HTML-filtered literal, then prints it indented inside a pushed block. The other test
 * checks size and time formatting, name conversion and matching.
 */
package com.lanvalix.cust.util.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.util.TextUtils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * L16: text utilities: string expressions and filters, indented printing, TextUtils.
 */
public class StringExpressionTest {

    @Test
    public void combinesAndFiltersText() throws Exception {
        // StringLiteral("Tom & Jerry", 4, 7) is expected to take 7 characters from index 4, giving
        // "& Jerry"; that & stays as is, and only the filtered part is escaped.
        StringExpression expression = new StringLiteral("Tom & Jerry", 4, 7).append(": ")
                .append(new StringHtmlFilter(new StringLiteral("<b>\"1\"</b>"), false));
        assertEquals("& Jerry: &lt;b&gt;&quot;1&quot;&lt;/b&gt;", expression.toString());
        // 41 is 9 characters for "& Jerry: " plus 32 for the escaped HTML.
        assertEquals(41, expression.length());
        // toString(4) is expected to give only the first 4 characters of the expression.
        assertEquals("& Je", expression.toString(4));
        assertTrue(expression.equals("& Jerry: &lt;b&gt;&quot;1&quot;&lt;/b&gt;"));
        assertTrue(!expression.equals("& Jerry"));
        assertEquals("x & Jerry", new StringLiteral("Tom & Jerry", 4, 7).prepend("x ").toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The indent unit is two spaces; each line printed inside a pushed block is expected to
        // get one unit.
        try (IndentedPrintStream out = new IndentedPrintStream(bytes, true, "UTF-8", "  ")) {
            out.printPush("a {");
            out.println(expression);
            out.println(3);
            // printPop closes the block, so the "}" is printed back at no indent.
            out.printPop("}");
        }
        // String.format turns each %n into the platform line separator, which println writes.
        assertEquals(String.format("a {%n  & Jerry: &lt;b&gt;&quot;1&quot;&lt;/b&gt;%n  3%n}%n"), bytes.toString("UTF-8"));
    }

    @Test
    public void formatsAndConvertsText() {
        assertEquals("1023 bytes", TextUtils.formatFileSize(1023));
        // 1536 is 1.5 times 1024, shown in KB with one decimal, while 1023 stays in bytes.
        assertEquals("1.5 KB", TextUtils.formatFileSize(1536));
        // 2L << 30 is 2 times 2^30 bytes, shown as 2.0 GB.
        assertEquals("2.0 GB", TextUtils.formatFileSize(2L << 30));
        assertEquals("799 ms", TextUtils.formatTime(799));
        // 90,000 ms is 90 s, shown as 1.5 minutes; 7,200,000 ms is exactly 2 hours, shown without
        // a decimal.
        assertEquals("1.5 m", TextUtils.formatTime(90_000));
        assertEquals("2 hr", TextUtils.formatTime(7_200_000));
        assertEquals("Nimble Expression", TextUtils.convertToHumanExpression("NimbleExpression", false));
        // With true, the words are also lower-cased, and the underscore becomes a space.
        assertEquals("first name", TextUtils.convertToHumanExpression("First_Name", true));
        assertTrue(TextUtils.containsMatchingAlphanumericChars(new String[] {"x", "First-Name"}, "first name", true));
        // With false the match is expected to fail for First-Name, which matched above with true.
        assertTrue(!TextUtils.containsMatchingAlphanumericChars(new String[] {"First-Name"}, "first name", false));
        assertEquals("java.lang.Object", TextUtils.toString(new Object()));
    }
}
