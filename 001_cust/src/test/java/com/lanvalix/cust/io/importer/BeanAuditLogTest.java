/*
 * Runs a BeanAuditLog as a save audit listener of a SaveBroker, over a ModelBroker whose
 * persistence key is unique to each test instance, then reads back what the log recorded. The
 * tests cover the three kinds of change (new, modified and deleted beans) and the source row
 * stored with them. They also cover the cap on how many beans' data the log keeps while it still
 * counts every OID. Finally, they show that a bean modified and then deleted is reported only as
 * deleted.
 */
package com.lanvalix.cust.io.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.reports.SaveBroker;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * L7: the audit log of the beans an import creates, changes and deletes.
 */
public class BeanAuditLogTest {
    /**
     * A new random key for each test instance; JUnit makes one instance for each test method, so
     * beans never cross between tests.
     */
    private final BeanManager.PersistenceKey m_key = new BeanManager.PersistenceKey("audit-" + UUID.randomUUID());
    private final ModelBroker m_broker = new ModelBroker(new PrivilegeSet(m_key));

    /**
     * Saves straight on the model broker, bypassing the SaveBroker, so the bean exists before the
     * log listens and later counts as modified or deleted rather than new.
     */
    private Person existing(String last) {
        Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);
        person.setLastName(last);
        m_broker.saveBeanForced(person);
        return person;
    }

    @Test
    public void testNewModifiedDeleted() {
        Person changed = existing("Old");
        Person removed = existing("Gone");
        BeanAuditLog log = new BeanAuditLog();
        log.setCapacity(10);
        SaveBroker saveBroker = new SaveBroker(m_broker);
        saveBroker.addSaveAuditListener(log);

        // The row ID has the form sheet#row; the log splits it into the source sheet and row that
        // are stored with each new bean's data, as checked below.
        log.setCurrentRowID("Sheet1#4");
        Person created = (Person) X2BaseBean.newInstance(Person.class, m_key);
        created.setFirstName("Ann");
        saveBroker.saveBean(created);
        created.setLastName("Smith");
        // Saved twice, the new person is still one new OID, and its recorded data shows the last
        // name set after the first save.
        saveBroker.saveBean(created);
        changed.setLastName("New");
        saveBroker.saveBean(changed);
        saveBroker.deleteBean(removed);

        assertEquals(1, log.getNewOidCount());
        assertTrue(log.getNewBeanOids().contains(created.getOid()));
        assertTrue(log.getModifiedBeanOids().contains(changed.getOid()));
        assertTrue(log.getDeletedBeanOids().contains(removed.getOid()));
        assertEquals(3, log.getAllOidCount());

        // The log groups its data by a key per bean type, and persons sit under PSN.
        BeanAuditLog.BeanTypeLog persons = log.logs.get("PSN");
        Map<String, Object> newData = persons.newBeanData.get(created.getOid());
        assertEquals("Smith", newData.get("lastName"));
        assertEquals("4", newData.get(BeanAuditLog.KEY_SOURCE_ROW));
        assertEquals("Sheet1", newData.get(BeanAuditLog.KEY_SOURCE_SHEET));
        // Changes are keyed by the field name psnNameLast, while new and deleted data use property
        // names such as lastName.
        BeanAuditLog.StateChange change = persons.modifiedBeanData.get(changed.getOid()).get("psnNameLast");
        assertEquals("Old", change.before);
        assertEquals("New", change.after);
        assertEquals("Gone", persons.deletedBeanData.get(removed.getOid()).get("lastName"));

        // nothing is recorded while the log is inactive
        log.setActive(false);
        Person ignored = (Person) X2BaseBean.newInstance(Person.class, m_key);
        ignored.setLastName("Cy");
        saveBroker.saveBean(ignored);
        assertEquals(1, log.getNewOidCount());
    }

    @Test
    public void testCapacity() {
        BeanAuditLog log = new BeanAuditLog();
        // Capacity 2 against three saves.
        log.setCapacity(2);
        SaveBroker saveBroker = new SaveBroker(m_broker);
        saveBroker.addSaveAuditListener(log);
        for (int i = 0; i < 3; i++) {
            Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);
            person.setLastName("P" + i);
            saveBroker.saveBean(person);
        }
        // every OID is counted, only the capacity's worth of data is kept
        assertEquals(3, log.getNewOidCount());
        // Only two of the three new beans keep their data.
        assertEquals(2, BeanAuditLog.Type.ADDED.getBeanRecordCount(log));
        assertTrue(log.isDetailSummaryAvailable());

        // Lowering the capacity afterwards also lowers the reported record count, here to 1.
        log.setCapacity(1);
        assertEquals(1, BeanAuditLog.Type.ADDED.getBeanRecordCount(log));
        log.setCapacity(0);
        // With capacity 0 the detail summary is reported as unavailable, even though three OIDs
        // were counted.
        assertFalse(log.isDetailSummaryAvailable());
    }

    @Test
    public void testModifiedThenDeleted() {
        Person person = existing("Old");
        BeanAuditLog log = new BeanAuditLog();
        log.setCapacity(10);
        SaveBroker saveBroker = new SaveBroker(m_broker);
        saveBroker.addSaveAuditListener(log);

        person.setLastName("New");
        saveBroker.saveBean(person);
        // Deleting after modifying moves the OID from the modified set to the deleted set instead
        // of listing it in both.
        saveBroker.deleteBean(person);

        assertFalse(log.getModifiedBeanOids().contains(person.getOid()));
        assertTrue(log.getDeletedBeanOids().contains(person.getOid()));
        assertEquals(1, log.getDeletedOidCount());
    }
}
