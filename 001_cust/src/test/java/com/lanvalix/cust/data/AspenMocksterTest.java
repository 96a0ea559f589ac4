/*
 * Creates mock subclasses of a bean class and of an interface with AspenMockster, which is given a
 * fresh temporary directory and a persistence key, and checks the static Mockster calls that set
 * and read per-object mock values. A value that has been set replaces what the method returns, and
 * other calls go to the real class. Final classes, and objects the mockster did not make, are
 * refused with IllegalArgumentException.
 */
package com.lanvalix.cust.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.util.accessor.Accessor;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;

import java.nio.file.Files;

import org.junit.Test;

/**
 * L3: mock objects compiled at run time.
 */
public class AspenMocksterTest {

    @Test
    public void testMockBean() throws Exception {
        // Each test gets its own temporary directory but the same fixed persistence key.
        AspenMockster mockster = new AspenMockster(Files.createTempDirectory("mockster").toFile(),
                new BeanManager.PersistenceKey("mockster"));
        Person person = mockster.mock(Person.class);
        person.setFirstName("Ann");

        // setMockValue returns the previous mock value, which is null on the first set.
        assertNull(Mockster.setMockValue(person, "getLastName", "Smith"));
        assertEquals("Smith", person.getLastName());
        assertEquals("Smith", Mockster.getMockValue(person, "getLastName"));
        // methods without a mock value go to the superclass; primitives are unboxed
        assertEquals("Ann", person.getFirstName());
        Mockster.setMockValue(person, "getStudentIndicator", Boolean.TRUE);
        assertTrue(person.getStudentIndicator());

        // the mockable class is made once per class
        assertSame(person.getClass(), mockster.mock(Person.class).getClass());
        // isMockable is true for the class the mockster generated.
        assertTrue(Mockster.isMockable(person.getClass()));
    }

    @Test
    public void testMockInterface() throws Exception {
        AspenMockster mockster = new AspenMockster(Files.createTempDirectory("mockster").toFile(),
                new BeanManager.PersistenceKey("mockster"));
        // The mock of the generic Accessor interface is assigned to a parameterized type; only
        // getValue gets a mock value here.
        Accessor<Person, String> accessor = mockster.mock(Accessor.class);
        Mockster.setMockValue(accessor, "getValue", "Smith");

        // getValue declares a checked exception
        assertEquals("Smith", accessor.getValue(null, null));
        try {
            accessor.getName();
            fail();
        } catch (UnsupportedOperationException e) {
            // an interface's method without a mock value or delegate has nothing to call
        }
    }

    @Test
    public void testRefusals() throws Exception {
        AspenMockster mockster = new AspenMockster(Files.createTempDirectory("mockster").toFile(),
                new BeanManager.PersistenceKey("mockster"));
        try {
            // String is final and cannot be subclassed, and the message gives that as the reason.
            mockster.mock(String.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("final class"));
        }
        try {
            // A plain String was not made by the mockster, so it cannot hold mock values.
            Mockster.setMockValue("not a mock", "length", 1);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
