package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.io.html.HtmlOverlayManager;

import org.junit.Test;

/**
 * L7: the results of an import: errors and warnings by row and by kind.
 */
public class ImportResultsTest {

    @Test
    public void testAddThrowable() {
        ImportResults results = new ImportResults(true, new HtmlOverlayManager());

        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("1", "bad date", "Dates could not be read.", null)));
        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("2", "bad date", "Dates could not be read.", null)));
        assertTrue(results.addThrowable(results.getImportDataItem(),
                new ImportException("2", "cut", "Text was cut.", null, true)));
        // a skipped attribute without alarm is no problem at all
        assertFalse(results.addThrowable(results.getImportDataItem(),
                SkipAttributeException.Alarm.NONE.create("name", "Person", "3", 0, null)));

        assertEquals(2, results.getErrorCount(false));
        assertEquals(1, results.getWarningCount(false));
        assertEquals(1, results.getWarningCount(true));
        assertFalse(results.getImportExceptionLog().errorRowIDs.contains("3"));
        assertTrue(results.getImportExceptionLog().warningRowIDs.contains("2"));

        // any other problem is an error of the item
        assertEquals(1, results.getErrorCount(true));
        assertTrue(results.addThrowable(results.getInitializationItem(), new IllegalStateException("broken")));
        assertEquals(2, results.getErrorCount(true));
        assertEquals(2, results.getErrorCount(false));
    }
}
