package com.lanvalix.cust.io.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.DataTruncation;

import org.junit.Test;

/**
 * Overlay links: their IDs and the text that goes into the overlay's script.
 */
public class HtmlOverlayManagerTest {

    /**
     * Quotes and line breaks cannot break out of the script's string; exceptions are shown with their causes.
     */
    @Test
    public void overlayText() {
        HtmlOverlayManager overlays = new HtmlOverlayManager();
        // Quotes, a backslash and CRLF go in. They come out as numeric character references and a
        // paragraph tag, so the single-quoted script string cannot end early.
        String link = overlays.createOverlayLink("Why?", "It's \"late\"\\\r\nnext");
        // Each link gets a new ID, as the size of 2 after the second call shows.
        String id = overlays.getIDs().iterator().next();
        assertTrue(link.startsWith("<button id=\"" + id + "\">Why?</button><script>document.getElementById('" + id
                + "').onclick"));
        assertTrue(link, link.contains("content: 'It&#39;s &#34;late&#34;&#92;<p>next'"));
        overlays.createOverlayLink("Again", "x");
        assertEquals(2, overlays.getIDs().size());

        Exception cause = new DataTruncation(1, true, true, 10, 5);
        String trace = overlays.createOverlayLink("Error", new IllegalStateException("<row 4> 'bad'", cause), null);
        assertTrue(trace.contains("&#60;row&#32;4&#62;&#32;&#39;bad&#39;"));
        assertTrue(trace.contains("Caused by DataTruncation:"));
        assertTrue(trace.contains("getDataSize(): 10, getTransferSize():5"));
        assertTrue(trace.contains("HtmlOverlayManagerTest"));
        // After the content starts, no raw single quote is left from the message.
        assertFalse(trace.substring(trace.indexOf("content: '") + 10).contains("'bad'"));
    }
}
