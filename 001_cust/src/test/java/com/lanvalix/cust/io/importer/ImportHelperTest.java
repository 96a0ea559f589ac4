/*
 * Exercises ImportHelper directly against a ModelBroker with a per-instance persistence key, with
 * no importer around it. The set tests cover values that are too long, missing, of the wrong type
 * or optional, and how the presence of results decides whether a cut value is recorded as a
 * warning or thrown as one. The getBean test covers look-up by one property and creation of an
 * unsaved bean when nothing matches. It also covers refusal of ambiguous matches with and without
 * the cache, and a row with a blank key value.
 */
package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.util.ReflectionUtils;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * L7: bean look-up and fill rules of the import helper.
 */
public class ImportHelperTest {
    /**
     * 60 characters, longer than the 50 that lastName is cut to below.
     */
    private static final String LONG = "x".repeat(60);

    private final BeanManager.PersistenceKey m_key = new BeanManager.PersistenceKey("helper-" + UUID.randomUUID());
    private final ModelBroker m_broker = new ModelBroker(new PrivilegeSet(m_key));

    @Test
    public void testSetRules() throws Exception {
        ImportResults results = new ImportResults(false, null);
        ImportHelper helper = new ImportHelper(m_broker, null, results);
        Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);

        // too long: an error when required, else cut to the column's length with a warning
        ImportException e = assertThrows(ImportException.class, () -> helper.set("7", person, "last", "lastName", LONG, true));
        assertEquals("7", e.getRowID());
        assertTrue(!e.isWarning());
        // Optional and too long: the value is cut to 50 and the helper returns the bean.
        assertSame(person, helper.set("7", person, "last", "lastName", LONG, false));
        assertEquals(50, person.getLastName().length());
        // The warning is recorded in the results rather than thrown, because results were given.
        assertEquals(1, results.getWarningCount(false));
        // Without results the same cut is still made, but the warning is thrown.
        e = assertThrows(ImportException.class, () -> new ImportHelper(m_broker, null, null).set("8", person, "last", "lastName", LONG, false));
        assertTrue(e.isWarning());

        // missing required values
        Map<String, Object> row = new HashMap<>();
        // The row map carries its ID under this key, and the exception reports it.
        row.put("MapImporter#rowID", "9");
        e = assertThrows(ImportException.class, () -> helper.set(person, row, "first", "firstName", true));
        assertEquals("9", e.getRowID());

        // text is converted to the property's type
        helper.set("10", person, "student", "studentIndicator", "true", true);
        assertTrue(person.getStudentIndicator());
        assertThrows(ImportException.class, () -> helper.set("10", person, "student", "studentIndicator", "maybe", true));
        // an optional value that can't be set is left out
        assertNull(helper.set("11", person, "student", "studentIndicator", null, false));
    }

    @Test
    public void testGetBean() throws Exception {
        // Two saved persons share the last name Smith but differ by first name.
        for (String first : new String[] {"Ann", "Bob"}) {
            Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);
            person.setFirstName(first);
            person.setLastName("Smith");
            m_broker.saveBeanForced(person);
        }
        ImportHelper helper = new ImportHelper(m_broker, null, null);
        assertEquals("Bob", helper.getBean(Person.class, false, "firstName", "Bob").getFirstName());
        assertNull(helper.getBean(Person.class, false, "firstName", "Cy"));
        // With create on and no match, a new bean with the key property set is returned unsaved,
        // so it has no OID yet.
        Person cy = helper.getBean(Person.class, true, "firstName", "Cy");
        assertEquals("Cy", cy.getFirstName());
        assertNull(cy.getOid());

        // The same look-ups must behave alike against the broker and, after cache, against the
        // cached beans.
        for (boolean cached : new boolean[] {false, true}) {
            if (cached) {
                helper.cache(Person.class);
            }
            assertEquals("Ann", helper.getBean(Person.class, false, "firstName", "Ann").getFirstName());
            try {
                // Two matches throw even with create on, and the exception lists both of them.
                helper.getBean(Person.class, true, "lastName", "Smith");
                fail();
            } catch (ReflectionUtils.MultipleMatchException e) {
                assertEquals(2, e.getMatches().size());
            }
        }

        Map<String, Object> row = new HashMap<>();
        row.put("MapImporter#rowID", "3");
        // A blank key value fails the look-up even with create on, and the error carries the row's
        // ID.
        row.put("id", "");
        ImportException e = assertThrows(ImportException.class, () -> helper.getBean(Person.class, row, true, "id", "firstName"));
        assertEquals("3", e.getRowID());
    }

    @Test
    public void testCutWithoutResults() throws Exception {
        // On a fresh bean, the property holds the cut value even though the warning is thrown.
        Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);
        ImportException e = assertThrows(ImportException.class, () -> new ImportHelper(m_broker, null, null).set("8", person, "last", "lastName", LONG, false));
        assertTrue(e.isWarning());
        assertEquals(50, person.getLastName().length());
    }
}
