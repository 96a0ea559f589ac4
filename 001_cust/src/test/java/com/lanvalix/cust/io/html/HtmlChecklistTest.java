/*
 * Builds a checklist in memory and fills its summary items with notes of different types. It then
 * checks the counts and icons the checklist model reports, and the HTML that HtmlChecklist renders
 * inside a full HtmlPage. The same checklist is rendered twice, once as the detail view and once
 * as the summary view. This shows that each note appears in only one of them, according to the
 * flags it was added with.
 */
package com.lanvalix.cust.io.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.Checklist.SummaryItem;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Checklists of notes and the HTML they make.
 */
public class HtmlChecklistTest {

    /**
     * Renders one checklist as the only content of a page. The buffer is read only after the try
     * block has closed the page, so the whole document is in it.
     */
    private static String page(HtmlChecklist checklist) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (HtmlPage page = new HtmlPage(bytes, "Checklist")) {
            page.add(checklist);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Repeated notes are counted into their plural wording; items come in priority order; errors change the icon;
     * summary and detail notes are shown in their own view.
     */
    @Test
    public void notes() throws Exception {
        Checklist checklist = new Checklist();
        SummaryItem product = checklist.addSummaryItem(75, "products");
        SummaryItem execute = checklist.getSummaryItem(Checklist.Common.EXECUTE);
        SummaryItem init = checklist.getSummaryItem("initialization");
        assertSame(execute, checklist.getSummaryItem("execute"));
        // The common items come first although products was added explicitly, because the list is
        // ordered by priority rather than by the order of adding.
        assertEquals(Arrays.asList(init, execute, product), checklist.getSummaryItems());
        try {
            checklist.addSummaryItem(1, "products");
            fail("an item id was used twice");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // The refused duplicate leaves the first products item in place.
        assertSame(product, checklist.getSummaryItem("products"));

        init.addNote(NoteType.PLAIN, "File <em>a.csv</em> read.");
        for (int i = 0; i < 3; i++) {
            // Three identical error notes with singular and plural wording collapse into a single
            // entry, and the count 3 fills the {0} placeholder of the plural text.
            execute.addNote(NoteType.ERROR, "1 row failed.", "{0} rows failed.", false, true);
        }
        product.addNote(NoteType.WARNING, "1 price truncated.", "{0} prices truncated.", false, true);
        // These flags mark this note for the summary view, so the detail page below leaves it out
        // and the summary page shows it.
        execute.addNote(NoteType.PLAIN, "The table was updated.", true, false);

        assertEquals(Collections.singletonList("3 rows failed."),
                Arrays.asList(execute.getNotes().get(NoteType.ERROR).toArray()));
        // One error note is enough to switch the item's icon to the fail image; an item with only
        // plain notes keeps the pass image.
        assertSame(HtmlImage.GENERIC_FAIL_48, execute.getImage());
        assertSame(HtmlImage.GENERIC_PASS_48, init.getImage());
        // The three merged error notes give a count of one, not three.
        assertEquals(1, checklist.getCount(NoteType.ERROR));
        assertEquals(1, checklist.getCount(NoteType.WARNING));

        String details = page(new HtmlChecklist(checklist, false));
        assertTrue(details.contains("File <em>a.csv</em> read."));
        assertTrue(details.contains("<strong>Error:</strong>"));
        assertTrue(details.contains("3 rows failed."));
        assertTrue(details.contains("1 price truncated."));
        // Notes come out in item priority order: initialization, then execute, then products.
        assertTrue(details.indexOf("read.") < details.indexOf("rows failed") && details.indexOf("rows failed") < details
                .indexOf("price truncated"));
        // An error note brings the stylesheet rule of the small error icon into the page.
        assertTrue(details.contains(".images1616pxGnomedialogerrorsvgpng {"));
        assertFalse(details.contains("The table was updated."));

        String summary = page(new HtmlChecklist(checklist, true));
        assertTrue(summary.contains("The table was updated."));
        // The summary view leaves out the detail notes: the merged errors as well as the plain
        // initialization note.
        assertFalse(summary.contains("rows failed"));
        assertFalse(summary.contains("read."));
    }
}
