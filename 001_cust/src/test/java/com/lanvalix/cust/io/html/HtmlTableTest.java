/*
 * Writes HtmlTable instances straight to an IndentedPrintStream, without a page around them, and
 * checks the markup produced. Tables built from Cell objects show how bold, italic, colours,
 * comments, raw HTML and dates turn into tags and attributes. Tables built by appending rows or
 * from an Object matrix show where header rows go and how rows are counted.
 */
package com.lanvalix.cust.io.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.util.Cell;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * How an HTML table writes its headers, rows and cells.
 */
public class HtmlTableTest {

    /**
     * Passes null as the first argument and t as the element ID. The stream is closed, flushing
     * its UTF-8 output, before the buffer is decoded.
     */
    private static String write(HtmlTable table) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (IndentedPrintStream out = new IndentedPrintStream(bytes, true, "UTF-8")) {
            table.writeHtml(null, "t", out);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Cells: text is encoded unless marked as HTML, dates become time elements, styles and comments are written.
     */
    @Test
    public void cells() throws Exception {
        // One cell with every style. The background becomes a style on td, bold and italic nest as
        // strong and i, and the foreground becomes a span inside them; blue 0x0a is written as
        // #00000a, two hex digits per channel.
        Cell<String> styled = new Cell<>("total");
        styled.setBold(true);
        styled.setItalic(true);
        styled.setBackground(Color.RED);
        styled.setForeground(new Color(0, 0, 0x0a));
        Cell<String> commented = new Cell<>("late");
        commented.setComment("Ann's \"note\"");
        Cell<String> raw = new Cell<>("<b>ok</b>");
        // Marking the value as already encoded writes it verbatim. Without this mark its tags
        // would be escaped, like a & b in the last cell.
        raw.put(HtmlTable.KEY_HTML_ENCODED, Boolean.TRUE);
        raw.put(HtmlTable.KEY_CLASS, "pass");
        List<Cell<?>> row = Arrays.asList(styled, commented, raw,
                new Cell<>(new SimpleDateFormat("yyyy-MM-dd").parse("2014-09-25")), new Cell<>("a & b"));

        String html = write(new HtmlTable(Arrays.<List<Cell<?>>>asList(row).iterator(), new String[] {"A"}));
        assertTrue(html, html.contains("<td style=\"background-color:#ff0000\"><strong><i><span style=\"color:#00000a\">"
                + "total</span></i></strong></td>"));
        // The comment ends up in a JavaScript string inside an HTML attribute. The apostrophe is
        // therefore backslash-escaped for the script, and the double quotes become &quot; for the
        // attribute.
        assertTrue(html, html.contains("onMouseOver=\"toolTip('Ann\\'s &quot;note&quot;')\""));
        assertTrue(html, html.contains("<td class=\"pass\"><b>ok</b></td>"));
        // A Date value becomes a time element, with the ISO date as both datetime and text.
        assertTrue(html, html.contains("<td><time datetime=\"2014-09-25\">2014-09-25</time></td>"));
        assertTrue(html, html.contains("<td>a &amp; b</td>"));
    }

    /**
     * Headers head the table and, unless turned off, its footer; appended rows follow; a matrix read without
     * headers has none.
     */
    @Test
    public void headersAndRows() throws Exception {
        HtmlTable table = new HtmlTable();
        // The first appended row becomes the header row.
        table.append("Name", "Grade");
        table.append("Ann", "90");
        table.append("Bob", "85");
        table.setCaption("Q1 <draft>");
        // Two rows, because the header row is not counted.
        assertEquals(2, table.getRowCount());
        String html = write(table);
        // By default the header appears twice: at the top, and repeated as the footer.
        assertEquals(2, StringUtils.countMatches(html, "<th>Name</th>"));
        assertTrue(html.contains("<caption>Q1 &lt;draft&gt;</caption>"));
        assertTrue(html.indexOf("<td>Ann</td>") < html.indexOf("<td>Bob</td>"));

        table.setRepeatHeadersAsFooter(false);
        assertEquals(1, StringUtils.countMatches(write(table), "<th>Name</th>"));

        // With the header flag, the first matrix row is the header, which leaves one counted row.
        assertEquals(1, new HtmlTable(new Object[][] {{"Name"}, {"Ann"}}, true).getRowCount());
        html = write(new HtmlTable(new Object[][] {{"Ann", 90}}, false));
        assertFalse(html.contains("<th>"));
        assertTrue(html.contains("<td>Ann</td>"));
        assertTrue(html.contains("<td>90</td>"));
    }

    /**
     * A table that so far has only its header row counts no rows.
     */
    @Test
    public void headerOnlyTableHasNoRows() {
        HtmlTable table = new HtmlTable();
        table.append("Name", "Grade");
        assertEquals(0, table.getRowCount());
    }
}
