/*
 * Checks that NullSafeRetriever.convert turns a person bean into an instance of SisPerson that
 * keeps its values and OID, and whose bean-path reads through an absent relation give an empty
 * bean instead of null. Beans are saved through a ModelBroker under a persistence key made for
 * this run, converted, and read by bean path on both the plain and the converted side. Related
 * beans reached through a converted bean come back converted too.
 */
package com.lanvalix.cust.io.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.x2dev.sis.model.beans.SisPerson;

import java.util.UUID;

import org.junit.Test;

/**
 * L9: null-safe beans compiled at run time.
 */
public class NullSafeRetrieverTest {

    @Test
    public void testNullSafeBeans() {
        // A random UUID makes the key's name unique per run.
        BeanManager.PersistenceKey key = new BeanManager.PersistenceKey("nullsafe-" + UUID.randomUUID());
        ModelBroker broker = new ModelBroker(new PrivilegeSet(key));
        Person lonely = (Person) X2BaseBean.newInstance(Person.class, key);
        lonely.setLastName("Smith");
        // No physical address OID is set on this person, which is the case the null-safe reads
        // below exercise.
        broker.saveBeanForced(lonely);

        Person safe = NullSafeRetriever.convert(lonely, key);
        assertTrue(safe instanceof SisPerson);
        assertEquals("Smith", safe.getLastName());
        assertEquals(lonely.getOid(), safe.getOid());
        // a missing related bean reads as an empty (null-safe) bean
        assertNull(lonely.getFieldValueByBeanPath("physicalAddress"));
        assertNotNull(safe.getFieldValueByBeanPath("physicalAddress"));
        // A field read through the empty related bean is still null, so only the intermediate bean
        // is replaced, not leaf values.
        assertNull(safe.getFieldValueByBeanPath("physicalAddress.streetName"));

        // present related beans are read, null-safe as well
        Address address = (Address) X2BaseBean.newInstance(Address.class, key);
        address.setStreetName("Main");
        broker.saveBeanForced(address);
        Person housed = (Person) X2BaseBean.newInstance(Person.class, key);
        // Only the address OID is set; housed is never saved, yet the converted bean resolves the
        // address saved above and reads its street name.
        housed.setPhysicalAddressOid(address.getOid());
        Person safeHoused = NullSafeRetriever.convert(housed, key);
        // Both conversions of a Person give the very same class object.
        assertSame(safe.getClass(), safeHoused.getClass());
        X2BaseBean safeAddress = (X2BaseBean) safeHoused.getFieldValueByBeanPath("physicalAddress");
        assertEquals("Main", safeAddress.getFieldValueByBeanPath("streetName"));
        // The related address comes back wrapped as well, in a class whose simple name starts with
        // NullSafe.
        assertTrue(safeAddress.getClass().getSimpleName().startsWith("NullSafe"));

        // the host makes beans of the class a null-safe class wraps
        assertSame(SisPerson.class, X2BaseBean.newInstance(safe.getClass(), key).getClass());
    }
}
