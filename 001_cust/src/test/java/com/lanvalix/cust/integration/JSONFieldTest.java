/*
 * Calls JSONField.get on plain maps and checks how a raw value becomes the field's type: lists
 * through ArrayFormat, strings through each given format in turn, and values with no format
 * returned as they are. It also checks BooleanIntegerFormat, which writes and reads booleans as
 * "0" and "1".
 */
package com.lanvalix.cust.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.format.ArrayFormat;
import com.lanvalix.cust.io.format.IntegerFormat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/**
 * The rules by which a JSON field turns a parsed value into its type.
 */
public class JSONFieldTest {

    /**
     * Lists become typed arrays, each format is tried in turn, and failures are reported.
     */
    @Test
    public void formatsAreTriedInTurn() throws Exception {
        // The list mixes an Integer and a String, and both come out as Integer elements.
        Map<String, Object> map = Collections.singletonMap("ids", Arrays.asList(7, "8"));
        assertArrayEquals(new Integer[] {7, 8}, new JSONField<Integer[]>("ids",
                new ArrayFormat<Integer>(Integer.class, IntegerFormat.GLOBAL)).get(map));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Two formats are given: "2014-09-25" comes back as the date the day format parses, and
        // the number 20140925 comes back as that Integer.
        JSONField<Object> due = new JSONField<>("due", day, IntegerFormat.GLOBAL);
        assertEquals(day.parse("2014-09-25"), due.get(Collections.singletonMap("due", "2014-09-25")));
        assertEquals(Integer.valueOf(20140925), due.get(Collections.singletonMap("due", 20140925)));
        try {
            // Neither format can parse "soon", so the failures are collected into one
            // MultipleExceptions, one per format.
            due.get(Collections.singletonMap("due", "soon"));
            fail("no format could parse \"soon\"");
        } catch (JSONField.MultipleExceptions e) {
            assertEquals(2, e.getExceptions().size());
        }
        try {
            new JSONField<Integer>("n", IntegerFormat.GLOBAL).get(Collections.singletonMap("n", "x"));
            fail("\"x\" is no integer");
        } catch (ParseException e) {
            // the one format's own exception
        }

        Date raw = new Date();
        // With no format, the stored object itself is returned, the very same instance.
        assertSame(raw, new JSONField<Date>("raw").get(Collections.singletonMap("raw", raw)));
    }

    /**
     * Booleans written as "0" and "1".
     */
    @Test
    public void booleanIntegerFormat() throws Exception {
        assertEquals("1", BooleanIntegerFormat.GLOBAL.format(Boolean.TRUE));
        // The three-argument format appends to the buffer it is given.
        assertEquals("0", BooleanIntegerFormat.GLOBAL.format(Boolean.FALSE, new StringBuffer(), new FieldPosition(0))
                .toString());
        assertEquals(Boolean.TRUE, BooleanIntegerFormat.GLOBAL.parse("1"));
        assertEquals(Boolean.FALSE, BooleanIntegerFormat.GLOBAL.parse("0"));
        try {
            // Only "1" or "0" on its own parses; "10" fails even though it starts with "1".
            BooleanIntegerFormat.GLOBAL.parse("10");
            fail("\"10\" is no boolean");
        } catch (ParseException expected) {
            // characters left over
        }
    }
}
