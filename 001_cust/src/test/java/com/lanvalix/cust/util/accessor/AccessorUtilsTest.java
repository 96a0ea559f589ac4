/*
 * Checks how AccessorUtils derives accessors from a bean class's getters and how those accessors
 * read and write values. It collects the accessors of LinkedPerson by name, with PersistenceKey
 * given as a type to leave out. It then asserts which getters are dropped, which are read-only and
 * which can also set, including one for a related bean that is written by OID. Last, it checks
 * deriveMutable on hand-built read-only accessors.
 */
package com.lanvalix.cust.util.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.data.StubBeanManagerTest.LinkedPerson;
import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * L15: reading and writing bean properties through accessors.
 */
public class AccessorUtilsTest {

    @Test
    public void testBeanAccessors() throws Exception {
        BeanManager.PersistenceKey key = new BeanManager.PersistenceKey("accessor-" + UUID.randomUUID());
        ModelBroker broker = new ModelBroker(new PrivilegeSet(key));
        Address address = new Address(key);
        address.setStreetName("Main");
        broker.saveBeanForced(address);
        LinkedPerson person = new LinkedPerson(key);

        Map<String, Accessor<LinkedPerson, ?>> accessors = new HashMap<>();
        // PersistenceKey.class is passed as a forbidden type, so a getter returning it is dropped,
        // which is why "PersistenceKey" is absent below.
        for (Accessor<LinkedPerson, ?> accessor : AccessorUtils.getAccessors(LinkedPerson.class,
                List.of(BeanManager.PersistenceKey.class))) {
            // Keys are the getter names without the get prefix, as the names checked below show; a
            // later accessor with the same name would replace an earlier one in the map.
            accessors.put(accessor.getName(), accessor);
        }
        // no getters with parameters, no excluded names, no forbidden types
        assertFalse(accessors.containsKey("FieldValueByBeanPath"));
        // New, Dirty and Class are expected to be left out as excluded names.
        assertFalse(accessors.containsKey("New"));
        assertFalse(accessors.containsKey("Dirty"));
        assertFalse(accessors.containsKey("Class"));
        assertFalse(accessors.containsKey("PersistenceKey"));
        // DirtyMembers is expected to be read-only: a SimpleMethodAccessor that is not a
        // MutableAccessor.
        assertTrue(accessors.get("DirtyMembers") instanceof SimpleMethodAccessor);
        assertFalse(accessors.get("DirtyMembers") instanceof MutableAccessor);

        // The raw cast drops the property's type, so setValue accepts an Object.
        MutableAccessor<LinkedPerson, Object> lastName = (MutableAccessor) accessors.get("LastName");
        lastName.setValue(person, "Smith", null);
        assertEquals("Smith", person.getLastName());

        // a related bean is set through its OID
        MutableAccessor<LinkedPerson, Object> addressAccessor = (MutableAccessor) accessors.get("PhysicalAddress");
        // The accessor of a related bean is expected to take the bean itself but store its OID in
        // PhysicalAddressOid.
        assertTrue(addressAccessor instanceof SimpleMethodReferenceMutableAccessor);
        addressAccessor.setValue(person, address, null);
        assertEquals(address.getOid(), person.getPhysicalAddressOid());
        // Reading back through the same accessor is expected to return the Address bean, not the
        // OID, as its street name shows.
        assertEquals("Main", ((Address) addressAccessor.getValue(person, null)).getStreetName());

        // a read-only accessor finds its setter when there is one
        SimpleMethodAccessor<Person, String> firstName = new SimpleMethodAccessor<>(Person.class.getMethod("getFirstName"));
        // deriveMutable is expected to find setFirstName for this getter and return an accessor
        // that can write.
        firstName.deriveMutable().setValue(person, "Ann", null);
        assertEquals("Ann", person.getFirstName());
        // With no setter for the persistence key, deriveMutable is expected to return null.
        assertNull(new SimpleMethodAccessor<>(Person.class.getMethod("getPersistenceKey")).deriveMutable());
    }
}
