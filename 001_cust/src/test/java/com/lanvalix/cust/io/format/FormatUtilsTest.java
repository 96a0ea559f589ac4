/*
 * Checks FormatUtils.convert, which parses text into a requested type, the formats
 * FormatUtils.getFormat returns for a type, and the PlainDateFormat constants. Parse failures
 * surface as checked ParseException, and getFormat returns an array that is empty for a type it
 * has no format for.
 */
package com.lanvalix.cust.io.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvalix.cust.data.Importance;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.utils.types.PlainDate;

import java.math.BigDecimal;
import java.text.ParseException;

import org.junit.Test;

/**
 * L12: parsing and writing typed values (FormatUtils and the io.format formats).
 */
public class FormatUtilsTest {

    @Test
    public void convertsTextToTypedValues() throws Exception {
        assertEquals(Integer.valueOf(-12), FormatUtils.convert("-12", Integer.class));
        // A primitive class such as long.class yields the boxed value.
        assertEquals(Long.valueOf(12345678901L), FormatUtils.convert("12345678901", long.class));
        assertEquals(Boolean.TRUE, FormatUtils.convert("TRUE", Boolean.class));
        assertEquals(new BigDecimal("1.50"), FormatUtils.convert("1.50", BigDecimal.class));
        assertEquals(Importance.OPTIONAL, FormatUtils.convert("optional", Importance.class));
        // punctuation is ignored when nothing matches as written
        assertEquals(Importance.RECOMMENDED, FormatUtils.convert("Re-commended", Importance.class));
        // Trailing letters, no digits and an empty string are each refused instead of being read
        // as a partial number or zero.
        for (String bad : new String[] {"12x", "x", ""}) {
            try {
                FormatUtils.convert(bad, Integer.class);
                fail(bad);
            } catch (ParseException e) {
                // leftover or missing digits
            }
        }
        // A bean class has no format, so the array is empty rather than null.
        assertEquals(0, FormatUtils.getFormat(X2BaseBean.class).length);
        assertEquals("This expression should be: OPTIONAL, RECOMMENDED or REQUIRED",
                FormatUtils.getFormat(Importance.class)[0].getDescription());
    }

    @Test
    public void readsDatesWrittenInSeveralWays() throws Exception {
        PlainDate date = PlainDateFormat.MMDDYYYY.parse("03/15/2024");
        // MMDDYYYY accepts dashes as well as slashes between the parts.
        assertEquals(date, PlainDateFormat.MMDDYYYY.parse("03-15-2024"));
        assertEquals(date, PlainDateFormat.YYYYMMDD_DASH.parse("2024-03-15"));
        assertEquals("15/03/2024", PlainDateFormat.DDMMYYYY.format(date));
        // MICROSOFT_1904 reads and writes the date as plain digits, and both directions agree on
        // the same date.
        assertEquals(date, PlainDateFormat.MICROSOFT_1904.parse("45366"));
        assertEquals("45366", PlainDateFormat.MICROSOFT_1904.format(date));
        java.sql.Date sqlDate = FormatUtils.convert("2024-03-15", java.sql.Date.class);
        // Converting ISO text to java.sql.Date gives a value equal to the PlainDate parsed above.
        assertEquals(date, sqlDate);
        try {
            PlainDateFormat.MMDDYYYY.parse("15/03/2024");
            fail();
        } catch (ParseException e) {
            // not lenient: there is no month 15
        }
    }

    @Test
    public void writesAndReadsArrays() throws Exception {
        ParameterizedFormat<Integer[]> format = FormatUtils.getFormat(Integer[].class)[0];
        String text = format.format(new Integer[] {1, null, 30});
        // Elements are written as quoted strings in brackets, with null left unquoted, and the
        // text parses back to the same array.
        assertEquals("[ \"1\", null, \"30\" ]", text);
        assertArrayEquals(new Integer[] {1, null, 30}, format.parse(text));
        ParameterizedFormat<String[]> strings = FormatUtils.getFormat(String[].class)[0];
        // Quotes inside an element survive a write followed by a read.
        assertArrayEquals(new String[] {"a \"b\"", "c"}, strings.parse(strings.format(new String[] {"a \"b\"", "c"})));
        // For a primitive int array, parseObject returns an int[] rather than an Integer[].
        Object ints = FormatUtils.getFormat(int[].class)[0].parseObject("[\"4\", \"5\"]");
        assertArrayEquals(new int[] {4, 5}, (int[]) ints);
    }
}
