/*
 * Drives ConfigurableDataImporter over small CSV files written to temporary files. One test uses a
 * real row importer that creates and updates Person beans through ImportHelper; the others use a
 * stub whose importRow only records the row. Recorder processors log every pre and post call into
 * a shared list. That list lets the tests check how processors nest around the import and around
 * each row, and how a failure stops the run. It also shows which processors still get their post
 * call, how post-processing exceptions are combined, and how a post processor can swallow a row's
 * error.
 */
package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.reports.SaveBroker;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * L7: the import framework (rows, processors, bean look-up and fill, results, audit log).
 */
public class ConfigurableDataImporterTest {
    /**
     * Each test instance gets its own persistence key, so the Person query in testImportPersons
     * sees only the beans that test saved.
     */
    private final ModelBroker m_broker = new ModelBroker(
            new PrivilegeSet(new BeanManager.PersistenceKey("import-" + UUID.randomUUID())));

    /**
     * Writes the text as UTF-8 to a temp file that is removed when the JVM exits. Its first line
     * is the header naming the row keys, such as name and email, that importRow reads.
     */
    private MapImporterFactory csv(String text) throws Exception {
        File file = File.createTempFile("import", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new CsvMapImporterFactory(file, null, null);
    }

    /**
     * Records each call of a processor; fails where it is told to.
     */
    static class Recorder extends ConfigurableDataImporter.ImportProcessor {
        private static final long serialVersionUID = 1L;
        final String m_name;
        final List<String> m_calls;
        /**
         * The step name, such as <r1 or >import, at which call throws; the value swallow instead
         * makes postProcessRow drop the row's error.
         */
        final String m_failAt;

        Recorder(String name, List<String> calls, String failAt) {
            m_name = name;
            m_calls = calls;
            m_failAt = failAt;
        }

        /**
         * The step is recorded before the throw, so a failing step still shows up in the call
         * list.
         */
        private void call(String step) {
            m_calls.add(m_name + step);
            if (step.equals(m_failAt)) {
                throw new IllegalStateException(m_name + step);
            }
        }

        @Override
        public void preProcessImport(OperationContext context) {
            call("<import");
        }

        @Override
        public Throwable postProcessImport(OperationContext context, Throwable t) {
            call(">import");
            return t;
        }

        @Override
        public void preProcessRow(OperationContext context, Map<String, Object> row) {
            call("<" + row.get("name"));
        }

        @Override
        public Throwable postProcessRow(OperationContext context, Map<String, Object> row, Throwable t) {
            call(">" + row.get("name"));
            return "swallow".equals(m_failAt) ? null : t;
        }
    }

    /**
     * An importer whose row step only logs the row's name value, so calls shows where rows sit
     * among the processor calls.
     */
    private static ConfigurableDataImporter importer(List<String> calls) {
        return new ConfigurableDataImporter() {
            @Override
            protected void importRow(OperationContext context, Map record, MapImporter importer) {
                calls.add("row " + record.get("name"));
            }
        };
    }

    @Test
    public void testImportPersons() throws Exception {
        SaveBroker saveBroker = new SaveBroker(m_broker);
        ImportResults results = new ImportResults(false, null);
        saveBroker.addSaveAuditListener(results.getBeanAuditLog());
        ImportHelper helper = new ImportHelper(m_broker, saveBroker, results);
        ConfigurableDataImporter importer = new ConfigurableDataImporter() {
            @Override
            protected void importRow(OperationContext context, Map record, MapImporter importer) throws ImportException {
                // Looks up a Person by the email column matched against email01, creating one when
                // none exists. The third row repeats ann's email, so it updates her instead of
                // adding a third person.
                Person person = helper.getBean(Person.class, record, true, "email", "email01");
                // first is required and last optional, so Bob's empty last name passes.
                helper.set(person, record, "first", "firstName", true);
                helper.set(person, record, "last", "lastName", false);
                helper.saveBean(person);
            }
        };
        importer.importFile(csv("email,first,last\nann@x.org,Ann,Smith\nbob@x.org,Bob,\nann@x.org,Anna,Smith\n"),
                m_broker, null, new HashMap<>());

        List<String> names = new ArrayList<>();
        for (Object bean : m_broker.getCollectionByQuery(new BeanQuery(Person.class, new X2Criteria()))) {
            names.add(((Person) bean).getFirstName() + " " + ((Person) bean).getEmail01());
        }
        names.sort(null);
        // Anna, not Ann: the third row overwrote the first name of the bean that was found by
        // email.
        assertEquals(List.of("Anna ann@x.org", "Bob bob@x.org"), names);
        // Two new OIDs, because updating Ann's bean does not make a new one.
        assertEquals(2, results.getNewOids().size());
        assertEquals(0, results.getErrorCount(false));
    }

    @Test
    public void testProcessorOrderAndFailures() throws Exception {
        MapImporterFactory rows = csv("name\nr1\nr2\n");

        List<String> calls = new ArrayList<>();
        ConfigurableDataImporter importer = importer(calls);
        // Pre calls run in the order the processors were added and post calls in reverse, like
        // nested blocks around the import and around each row.
        importer.addProcessor(new Recorder("A", calls, null), new Recorder("B", calls, null));
        importer.importFile(rows, m_broker, null, new HashMap<>());
        assertEquals(List.of("A<import", "B<import", "A<r1", "B<r1", "row r1", "B>r1", "A>r1",
                "A<r2", "B<r2", "row r2", "B>r2", "A>r2", "B>import", "A>import"), calls);

        // a failing row stops the import; only the processors reached are post processed
        calls.clear();
        importer = importer(calls);
        // B throws in its preProcessRow for r1, so C never sees that row and only B and A get the
        // row's post call. Every processor still gets its import post call, because all of them
        // passed preProcessImport.
        importer.addProcessor(new Recorder("A", calls, null), new Recorder("B", calls, "<r1"),
                new Recorder("C", calls, null));
        try {
            importer.importFile(rows, m_broker, null, new HashMap<>());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("B<r1", e.getMessage());
        }
        assertEquals(List.of("A<import", "B<import", "C<import", "A<r1", "B<r1", "B>r1", "A>r1",
                "C>import", "B>import", "A>import"), calls);

        // a failing post processor is thrown, holding the earlier problem as suppressed
        calls.clear();
        importer = importer(calls);
        // B fails before any row is read, and A's post call then fails too. The exception thrown
        // is A's, with B's attached as suppressed.
        importer.addProcessor(new Recorder("A", calls, ">import"), new Recorder("B", calls, "<import"));
        try {
            importer.importFile(rows, m_broker, null, new HashMap<>());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("A>import", e.getMessage());
            assertEquals("B<import", e.getSuppressed()[0].getMessage());
        }
        assertArrayEquals(new String[] {"A<import", "B<import", "B>import", "A>import"}, calls.toArray());

        // a post processor that returns null lets the import go on
        calls.clear();
        // Every row throws an ImportException, yet both rows are tried, because the swallow
        // processor returns null from its row post call.
        importer = new ConfigurableDataImporter() {
            @Override
            protected void importRow(OperationContext context, Map record, MapImporter importer) throws ImportException {
                calls.add("row " + record.get("name"));
                throw new ImportException(null, "bad row", "bad", null);
            }
        };
        // This recorder logs into a list of its own, so calls holds only the row entries.
        Recorder swallow = new Recorder("S", new ArrayList<>(), "swallow");
        importer.addProcessor(swallow);
        importer.importFile(rows, m_broker, null, new HashMap<>());
        assertEquals(List.of("row r1", "row r2"), calls);
    }
}
