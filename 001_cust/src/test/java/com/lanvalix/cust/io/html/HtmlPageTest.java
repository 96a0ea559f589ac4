/*
 * Assembles complete pages through HtmlPage, writing into a byte buffer, and inspects the HTML
 * text that results. The first test shows that components sharing libraries (tabs, accordion,
 * overlays) cause each script and stylesheet to be emitted exactly once, inside the head. It also
 * shows that tables, overlays and images render with escaping and CSS classes. The second test
 * checks how the page keeps element IDs unique across added components, including the fragment IDs
 * of tab panels, and that an accordion refuses one section name for two different blocks.
 */
package com.lanvalix.cust.io.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * HTML pages put together from tables, tabs, an accordion, an image and overlays.
 */
public class HtmlPageTest {

    /**
     * L13: a page with a table and an overlay in tabs, an accordion and an image, each script and style once.
     */
    @Test
    public void pageWithTabsTableAndOverlay() throws Exception {
        HtmlOverlayManager overlays = new HtmlOverlayManager();
        HtmlTabs tabs = new HtmlTabs();
        tabs.addComponent("Students", new HtmlTable(new Object[][] {{"Name", "Grade"}, {"Ann <A>", 90}}, true));
        // The overlay link is only markup inside a generic block; the manager that made it is
        // added to the page on its own further down.
        tabs.addComponent("Details", new HtmlGenericBlock(overlays.createOverlayLink("Why?", "It's late")));
        HtmlAccordion accordion = new HtmlAccordion();
        accordion.addComponent("Notes", new HtmlGenericBlock("<p>checked</p>"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (HtmlPage page = new HtmlPage(bytes, "Results")) {
            // add returns the ID the element actually got, which is the asked-for one when it is
            // still free.
            assertEquals("tabs", page.add("tabs", tabs));
            page.add(overlays);
            page.add("notes", accordion);
            page.add(HtmlImage.GENERIC_PASS_48);
        }
        String html = bytes.toString("UTF-8");

        assertTrue(html.startsWith("<!doctype html>"));
        assertTrue(html.contains("<title>Results</title>"));
        // Tabs and accordion both depend on jQuery and jQuery UI, yet each library banner appears
        // exactly once.
        assertEquals(1, StringUtils.countMatches(html, "jQuery v1.10.2"));
        assertEquals(1, StringUtils.countMatches(html, "Includes: jquery.ui.core.js"));
        assertEquals(1, StringUtils.countMatches(html, "Includes: jquery.ui.core.css"));
        // Dependencies must land in the head, ahead of the body content that uses them.
        assertTrue(html.indexOf("jQuery v1.10.2") < html.indexOf("</head>"));
        assertTrue(html.indexOf("Modal") < html.indexOf("</head>"));
        // Tab panels are numbered from 0 in the order they were added, and each tab link targets
        // the panel div with the same number.
        assertTrue(html.contains("<li><a href=\"#fragment-0\"><span>Students</span></a></li>"));
        assertTrue(html.contains("<li><a href=\"#fragment-1\"><span>Details</span></a></li>"));
        assertTrue(html.contains("<div id=\"fragment-0\">"));
        assertTrue(html.contains("$( \"#tabs\" ).tabs();"));
        assertTrue(html.contains("$( \"#notes\" ).accordion();"));
        assertTrue(html.contains("<th>Name</th>"));
        // With the header flag set, the first matrix row becomes th cells and is not repeated as
        // data.
        assertFalse(html.contains("<td>Name</td>"));
        // Cell text is HTML escaped.
        assertTrue(html.contains("<td>Ann &lt;A&gt;</td>"));
        assertTrue(html.contains("Modal.open({ content: 'It&#39;s late'"));
        // The image shows as an empty div with a CSS class, and the rule for that class is written
        // into the page.
        String imageClass = "images4848pxGnomeemblemdefaultsvgpng";
        assertTrue(html.contains("." + imageClass + " {"));
        assertTrue(html.contains("<div class=\"" + imageClass + "\"></div>"));
        assertTrue(html.trim().endsWith("</html>"));
    }

    /**
     * IDs stay unique on a page: asked-for IDs get a suffix, reserved IDs cannot be taken twice, and the panels of
     * two tab sets do not share IDs.
     */
    @Test
    public void uniqueIds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (HtmlPage page = new HtmlPage(bytes, "IDs")) {
            assertEquals("data", page.add("data", new HtmlGenericBlock("a")));
            // A taken ID gets a numeric suffix, -1 for the first repeat.
            assertEquals("data-1", page.add("data", new HtmlGenericBlock("b")));
            // Without an asked-for ID the page falls back to id.
            assertEquals("id", page.add(new HtmlGenericBlock("c")));
            // A null component still takes its ID, which is why reserving menu afterwards fails.
            assertEquals("menu", page.add("menu", null));
            try {
                // Reserving an ID that is already in use throws instead of renaming it.
                page.reserveId("menu");
                fail("an id was reserved twice");
            } catch (IllegalStateException expected) {
                // refused
            }
            // Both tab sets ask for tabs. The second becomes tabs-1, and its panel fragment-0 gets
            // the same -1 suffix, so the panels of the two sets do not collide.
            for (int i = 0; i < 2; i++) {
                HtmlTabs tabs = new HtmlTabs();
                tabs.addComponent("One", new HtmlGenericBlock("1"));
                page.add("tabs", tabs);
            }
        }
        String html = bytes.toString("UTF-8");
        assertTrue(html.contains("<li><a href=\"#fragment-0\">"));
        assertTrue(html.contains("<li><a href=\"#fragment-0-1\">"));
        assertTrue(html.contains("$( \"#tabs-1\" ).tabs();"));

        HtmlAccordion accordion = new HtmlAccordion();
        HtmlGenericBlock block = new HtmlGenericBlock("x");
        accordion.addComponent("Same", block);
        // Adding the same block under the same name again is accepted; only a different block
        // under a used name is refused.
        accordion.addComponent("Same", block);
        try {
            accordion.addComponent("Same", new HtmlGenericBlock("y"));
            fail("a section name was registered twice");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
