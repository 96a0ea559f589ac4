/*
 * Checks AttributeLoader through a subclass that reads a last name from the "last" column and
 * validates it against the LASTNAME field of Person. The test loads texts that are too long, empty
 * or failing at three importance levels. It follows the warning and error counts that one shared
 * results object collects, and the exceptions that load throws. A helper calls load and returns
 * the ImportException it throws.
 */
package com.lanvalix.cust.io.importer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.data.Importance;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.ImportResults;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.Map;

import org.junit.Test;

/**
 * L7: loading one attribute of a record, checked against its dictionary field.
 */
public class AttributeLoaderTest {

    /**
     * Loads the last name from the "last" column; a "boom" value fails.
     */
    static class LastNameLoader extends AttributeLoader<String, Object> {
        LastNameLoader(Importance importance) {
            // Importance decides what a problem becomes in testLoad: a warning when RECOMMENDED,
            // an error when REQUIRED; "last" is the only column read.
            super(importance, "LASTNAME", Person.class, new String[] {"last"});
        }

        @Override
        protected String doLoad(String id, Map<String, String> row, OperationContext context, ImportResults results,
                                Object toReturn) throws ImportException {
            String text = row.get("last");
            // Any other exception from doLoad is expected to reach the caller of load wrapped in
            // an ImportException for the row.
            if ("boom".equals(text)) {
                throw new IllegalArgumentException("boom");
            }
            // Empty text is reported or thrown depending on importance, as the empty-text checks
            // in testLoad show.
            validateNonemptyText(text, results, id, getAttributeName());
            return text;
        }
    }

    /**
     * The length check against the 50 characters of LASTNAME is expected to use this context's
     * broker.
     */
    private final OperationContext m_context = new OperationContext(
            new ModelBroker(new PrivilegeSet(new BeanManager.PersistenceKey("loader"))), null, null);

    private static ImportException failure(AttributeLoader<String, Object> loader, String text,
                                           OperationContext context, ImportResults results) {
        try {
            // Row ID 5 is fixed here, and testLoad checks that it is carried into the exception.
            loader.load("5", Map.of("last", text), context, results, null);
        } catch (ImportException e) {
            return e;
        }
        // This line is reached only when load returns normally, which counts as a test failure.
        throw new AssertionError("no ImportException");
    }

    @Test
    public void testLoad() throws Exception {
        ImportResults results = new ImportResults(false, null);
        // 60 characters is 10 more than the 50 that LASTNAME allows.
        String tooLong = "y".repeat(60);

        // too long for the 50 characters of the field: cut, with a warning or an error
        assertEquals(50, new LastNameLoader(Importance.RECOMMENDED)
                .load("1", Map.of("last", tooLong), m_context, results, null).length());
        assertEquals(1, results.getWarningCount(false));
        assertEquals(50, new LastNameLoader(Importance.REQUIRED)
                .load("2", Map.of("last", tooLong), m_context, results, null).length());
        assertEquals(1, results.getErrorCount(false));
        // With a context that has no broker, the optional loader returns all 60 characters, and no
        // count changes, as the later counts show.
        assertEquals(tooLong, new LastNameLoader(Importance.OPTIONAL)
                .load("3", Map.of("last", tooLong), new OperationContext(null, null, null), results, null));

        // empty text: a warning when recommended, an error when required
        assertEquals("", new LastNameLoader(Importance.RECOMMENDED).load("4", Map.of("last", ""), m_context, results, null));
        assertEquals(2, results.getWarningCount(false));
        // A required empty value throws, and the error is also counted in results, taking the
        // count from 1 to 2.
        ImportException e = failure(new LastNameLoader(Importance.REQUIRED), "", m_context, results);
        assertTrue(!e.isWarning());
        assertEquals(2, results.getErrorCount(false));

        // other failures are reported as import errors of the row
        e = failure(new LastNameLoader(Importance.OPTIONAL), "boom", m_context, results);
        assertEquals("5", e.getRowID());
        assertEquals("boom", e.getCause().getMessage());
        assertEquals(3, results.getErrorCount(false));
    }
}
