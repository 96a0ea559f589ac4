/*
 * Stores values into stub beans through method-chain strings such as "psn.getLastName()", where
 * the part before the first dot is the key the bean is kept under in getBeans, and checks what
 * StubBeanManager returns and creates. Each manager is opened in try-with-resources so that it is
 * closed at the end of the test. A chain that does not end in a usable field getter fails with
 * IllegalStateException, whose message quotes the chain.
 */
package com.lanvalix.cust.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.x2dev.sis.model.beans.SisPerson;

import java.util.UUID;

import org.junit.Test;

/**
 * L3: stub beans whose fields are set through method chains.
 */
public class StubBeanManagerTest {

    /**
     * A person bean with the getter of its address relationship, as the host's beans have.
     */
    public static class LinkedPerson extends SisPerson {
        private static final long serialVersionUID = 1L;

        public LinkedPerson(BeanManager.PersistenceKey key) {
            super(key);
        }

        /**
         * Gives the chain "getPhysicalAddress()" a getter to pass through; it reads the related
         * bean by its bean path.
         */
        public Address getPhysicalAddress() {
            return (Address) getFieldValueByBeanPath("physicalAddress");
        }
    }

    @Test
    public void testStoreChains() throws Exception {
        ModelBroker broker = new ModelBroker(new PrivilegeSet(new BeanManager.PersistenceKey("stub-" + UUID.randomUUID())));
        String addressOid;
        try (StubBeanManager manager = new StubBeanManager(broker)) {
            // store returns the previous value: null the first time, then "Smith" when "Jones"
            // replaces it.
            assertNull(manager.store(LinkedPerson.class, "psn.getLastName()", "Smith"));
            assertEquals("Smith", manager.store(LinkedPerson.class, "psn.getLastName()", "Jones"));
            LinkedPerson psn = (LinkedPerson) manager.getBeans().get("psn");
            assertEquals("Jones", psn.getLastName());

            // a missing related bean is created, saved and linked by its OID
            assertNull(manager.store(LinkedPerson.class, "psn.getPhysicalAddress().getStreetName()", "Main"));
            // The person now holds the OID under which the new Address was saved, and the broker
            // finds the Address by it.
            addressOid = psn.getPhysicalAddressOid();
            assertNotNull(broker.getBeanByOid(Address.class, addressOid));
        }
        // closing removes the beans it created
        assertNull(broker.getBeanByOid(Address.class, addressOid));
    }

    @Test
    public void testUnusableChains() throws Exception {
        ModelBroker broker = new ModelBroker(new PrivilegeSet(new BeanManager.PersistenceKey("stub-" + UUID.randomUUID())));
        try (StubBeanManager manager = new StubBeanManager(broker)) {
            // One chain names a getter that does not exist; the other ends in a method that is not
            // a field getter. Each message must contain the chain without its "psn." prefix, which
            // substring(4) removes.
            for (String chain : new String[] {"psn.getNoSuchField()", "psn.toString()"}) {
                try {
                    manager.store(LinkedPerson.class, chain, "x");
                    fail(chain);
                } catch (IllegalStateException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains(chain.substring(4)));
                }
            }
        }
    }
}
