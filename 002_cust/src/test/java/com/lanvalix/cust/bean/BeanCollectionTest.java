/*
 * Unit tests for BeanCollection, a collection of beans that keeps nulls and duplicates and is
 * checked for iteration, removal through its iterator, sorting, fail-fast iterators, membership
 * and its static multiset equality. Each test builds the collection from the shared people psnA,
 * psnB and psnC, which setUp recreates before every test. assignOid writes an OID straight into a
 * bean to stand for saving it, and the SaveTime values choose whether that happens before the
 * collection is built, after it is built, after an operation, or not at all. The membership tests
 * also read the collection's oidComparator.identityMap, which by these assertions holds beans that
 * have no OID yet.
 */
package com.lanvalix.cust.bean;

import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanPaths;
import com.x2dev.sis.model.beans.SisPerson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * Extending TestCase lets a JUnit 3 runner find the test methods by their "test" prefix and call
 * setUp before each one; the annotations serve a JUnit 4 runner the same way.
 */
public class BeanCollectionTest extends TestCase {

    /**
     * Shared people, rebuilt by setUp so that OIDs and names set in one test do not carry into the
     * next.
     */
    Person psnA;
    Person psnB;
    Person psnC;

    /**
     * When a bean gets its OID relative to the collection's life; NEVER keeps it unsaved for the
     * whole case.
     */
    enum SaveTime { BEFORE_CONSTRUCTION, AFTER_CONSTRUCTION, AFTER_OPERATION, NEVER }

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();

        psnA = new SisPerson(null);
        psnB = new SisPerson(null);
        psnC = new SisPerson(null);
    }

    @Test
    public void testIterator() throws Exception {

        // Runs all 4 × 4 × 4 = 64 combinations of when each of the three people is saved.
        for (SaveTime saveA : SaveTime.values()) {
            for (SaveTime saveB : SaveTime.values()) {
                for (SaveTime saveC : SaveTime.values()) {
                    // Fresh beans on every pass, because assignOid on the previous pass left OIDs
                    // on the old ones and BEFORE_CONSTRUCTION would then not test an unsaved
                    // start.
                    psnA = new SisPerson(null);
                    psnB = new SisPerson(null);;
                    psnC = new SisPerson(null);;

                    if (saveA == SaveTime.BEFORE_CONSTRUCTION) assignOid(psnA);
                    if (saveB == SaveTime.BEFORE_CONSTRUCTION) assignOid(psnB);
                    if (saveC == SaveTime.BEFORE_CONSTRUCTION) assignOid(psnC);

                    // psnB appears twice, so the expected size of 4 counts duplicates.
                    BeanCollection<Person> c = new BeanCollection<Person>
                                (Arrays.asList(psnA, psnB, psnB, psnC));

                    // A bean saved after it was added gets a new OID while inside the collection,
                    // and the later contains() calls must still find it.
                    if (saveA == SaveTime.AFTER_CONSTRUCTION) assignOid(psnA);
                    if (saveB == SaveTime.AFTER_CONSTRUCTION) assignOid(psnB);
                    if (saveC == SaveTime.AFTER_CONSTRUCTION) assignOid(psnC);

                    List<Person> list = new ArrayList<Person>(c.size());
                    // The iterator is taken before the AFTER_OPERATION saves, so iterating must
                    // still work when a member's OID is set part way through.
                    Iterator iter = c.iterator();

                    if (saveA == SaveTime.AFTER_OPERATION) assignOid(psnA);
                    if (saveB == SaveTime.AFTER_OPERATION) assignOid(psnB);
                    if (saveC == SaveTime.AFTER_OPERATION) assignOid(psnC);

                    while (iter.hasNext()) {
                        list.add((Person) iter.next());
                    }

                    assertEquals(4, c.size());
                    assertTrue(c.contains(psnA));
                    assertTrue(c.contains(psnB));
                    assertTrue(c.contains(psnC));

                    // equals compares contents regardless of order, and the message names the
                    // failing combination, e.g. "NEVER AFTER_CONSTRUCTION BEFORE_CONSTRUCTION".
                    assertTrue(saveA + " " + saveB + " " + saveC,
                               BeanCollection.equals(list, c));
                }
            }
        }


    }

    @Test
    public void testIteratorRemove() {
        BeanCollection<Person> c;
        Iterator iter;
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));

        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        // Removes the only psnA, so contains() turns false while the iterator still has the three
        // remaining elements.
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));

        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Now remove a dupe.

        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));

        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        // Removes one of the two psnB entries; the other keeps contains() true, and iteration
        // continues with the second psnB.
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnA, psnB, psnC), c));

        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Now next and remove second of two dupes.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));

        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        // Removing the second duplicate must leave the iterator positioned at psnC rather than
        // repeating or skipping.
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnA, psnB, psnC), c));

        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Now next and remove last element.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));

        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        // Removing the element returned last ends iteration, so hasNext() is false straight
        // afterwards.
        iter.remove();
        assertFalse(c.contains(psnC));
        assertTrue(BeanCollection.equals(Arrays.asList(psnA, psnB, psnB), c));

        assertFalse(iter.hasNext());

        // Remove the first item, then the first of two dupes.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        // After psnA and one psnB are gone, the other psnB still comes next, so removal does not
        // skip the following duplicate.
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Remove the first item, then the second of two dupes.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Remove the first and the last item.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB), c));
        assertFalse(iter.hasNext());

        // Remove every item but the last.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        // The third removal takes the remaining psnB, so contains() for it now turns false.
        iter.remove();
        assertFalse(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // Remove every item.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertFalse(c.contains(psnA));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        iter.remove();
        assertTrue(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnB, psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        iter.remove();
        assertFalse(c.contains(psnB));
        assertTrue(BeanCollection.equals(Arrays.asList(psnC), c));
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        // Removing every element leaves an empty collection that equals an empty list.
        iter.remove();
        assertFalse(c.contains(psnC));
        assertTrue(BeanCollection.equals(Arrays.asList(), c));
        assertFalse(iter.hasNext());

        // remove() before the first next() is illegal.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        try {
            // remove() before any next() must throw IllegalStateException and leave the iterator
            // able to return all four elements.
            iter.remove();
            fail();
        } catch (IllegalStateException e) {}
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        assertFalse(iter.hasNext());

        // remove the first item, then call remove() again.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        iter.remove();
        assertTrue(iter.hasNext());
        try {
            // A second remove() without a next() in between must throw, and the failed call does
            // not move the iterator.
            iter.remove();
            fail();
        } catch (IllegalStateException e) {}
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());

        // remove the last item, then call remove() again.
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        assertTrue(iter.hasNext());
        assertEquals(psnA, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnB, iter.next());
        assertTrue(iter.hasNext());
        assertEquals(psnC, iter.next());
        iter.remove();
        try {
            // The same rule holds after removing the last element.
            iter.remove();
            fail();
        } catch (IllegalStateException e) {}
        assertFalse(iter.hasNext());
    }

    @Test
    public void testSortBy() throws Exception {
        // JUnit runs each test on a new instance, so oidCtr starts at 0 here and the OIDs are
        // PSN0, PSN1 and PSN2 in the order A, B, C.
        assignOid(psnA);
        assignOid(psnB);
        assignOid(psnC);

        // The null entry lets the test check where null lands in the default order.
        BeanCollection<Person> c = new BeanCollection<Person>
                        (Arrays.asList(null, psnA, psnB, psnB, psnC));

        // Check the new collection is sorted by OID
        psnA.setFirstName("B");
        psnB.setFirstName("A");
        psnC.setFirstName("B");
        psnA.setLastName("Z");
        psnB.setLastName("Y");
        psnC.setLastName("X");

        assertEquals(Arrays.asList(psnA, psnB, psnB, psnC, null),
                     Arrays.asList(c.toArray()));

        BeanColumnPath[] columns;

        // Sorting by last name first gives X (psnC), then Y (both psnB), then Z (psnA); the
        // expected list has four entries, so the sorted result is expected to leave out the null.
        columns = new BeanColumnPath[] {BeanPaths.PERSON.lastName(),
                                        BeanPaths.PERSON.firstName()};
        assertEquals(Arrays.asList(psnC, psnB, psnB, psnA) ,
                     Arrays.asList(c.sortBy(columns).toArray()));

        //EX: First sort by first name...
        columns = new BeanColumnPath[] {BeanPaths.PERSON.firstName(),
                                        BeanPaths.PERSON.lastName()};
        assertEquals(Arrays.asList(psnB, psnB, psnC, psnA) ,
                     Arrays.asList(c.sortBy(columns).toArray()));
    }


    @Test
    public void testIteratorConcurrentModification() {

        Iterator iter;
        BeanCollection<Person> c;

        // Test 1: adding null while in use
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        // Even adding null counts as a change the iterator must detect.
        c.add(null);
        try {
            iter.hasNext();
            fail();
        }
        catch (ConcurrentModificationException e) {}

        // Test 2: adding a non-null duplicate to the list, while in use
        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        c.add(psnB);
        try {
            iter.hasNext();
            fail();
        }
        catch (ConcurrentModificationException e) {}

        // Test 3: removing through one iterator invalidates a second one.

        c = new BeanCollection<Person>(Arrays.asList(psnA, psnB, psnB, psnC));
        iter = c.iterator();
        // Removing through iter changes the collection under iter2, so iter2 must fail even though
        // iter itself stays valid.
        Iterator iter2 = c.iterator();
        iter.next();
        iter.remove();
        try {
            iter2.hasNext();
            fail();
        }
        catch (ConcurrentModificationException e) {}
    }


    @Test
    public void testMembership() throws Exception {
        // The people are not recreated inside this loop, so an OID set in one call stays on the
        // bean in later calls, and assignOid gives it a new one.
        for (SaveTime saveTime : SaveTime.values()) {
            // EX: No entries
            testMembership(new X2BaseBean[0], psnA, saveTime);

            // EX: No entries, null key
            testMembership(new X2BaseBean[0], null, saveTime);

            // EX: Single null entry, null key
            testMembership(new X2BaseBean[1], null, saveTime);

            // EX: key already once in collection
            testMembership(new X2BaseBean[] {psnA, psnB}, psnA, saveTime);

            // EX: no entries for null element, nonempty collection
            testMembership(new X2BaseBean[] {psnA, psnB}, null, saveTime);

            // EX: 2 entries for matched element
            testMembership(new X2BaseBean[] {psnA, psnB, psnA}, psnA, saveTime);


            // EX: no entry in collection
            testMembership(new X2BaseBean[] {psnA, psnB}, psnC, saveTime);
        }
    }



    /**
     * Adds bean to a collection built from collectionElements, checks contains() and the
     * occurrence count, then removes one copy at a time until none remain, saving the bean at the
     * point saveTime selects.
     */
    private void testMembership(X2BaseBean[] collectionElements,
                                X2BaseBean bean,
                                SaveTime saveTime) throws Exception {
        // A null bean is never given an OID, since reflection cannot set a field on null.
        if (saveTime == SaveTime.BEFORE_CONSTRUCTION && bean != null) assignOid(bean);
        BeanCollection<X2BaseBean> c =
            new BeanCollection<X2BaseBean>(collectionElements);
        if (saveTime == SaveTime.AFTER_CONSTRUCTION && bean != null) assignOid(bean);

        int occurrences = getOccurrences(c, bean);
        // Only for an unsaved bean that is not already present: contains() alone must not put it
        // into identityMap.
        if (bean != null && bean.getOid() == null && occurrences == 0) {
            // contains() on an absent unsaved bean must not register it
            c.contains(bean);
            assertFalse(c.oidComparator.identityMap.containsKey(bean));
        }
        // add() must return true even for null and for a bean already present.
        assertTrue(c.add(bean));
        // After add(), an unsaved bean must be tracked in identityMap.
        if (bean != null && bean.getOid() == null) {
            assertTrue(c.oidComparator.identityMap.containsKey(bean));
        }
        // Saving after add() must not stop contains() from finding the bean.
        if (saveTime == SaveTime.AFTER_OPERATION && bean != null) assignOid(bean);
        assertTrue(c.contains(bean));
        occurrences++;
        // Exactly one more copy, counted by identity; e.g. {psnA, psnB, psnA} with psnA goes from
        // 2 to 3.
        assertEquals(occurrences, getOccurrences(c, bean));

        // Remove all but one occurrence
        for ( ;occurrences > 1 ; occurrences--) {
            assertTrue(c.remove(bean));
            assertTrue(c.contains(bean));
        }
        // The last removal makes contains() false and must also clear the bean from identityMap,
        // whether or not it was saved in between.
        assertTrue(c.remove(bean));
        assertFalse(c.contains(bean));
        assertFalse(c.oidComparator.identityMap.containsKey(bean));
    }




    /**
     * Numbers OIDs within one test instance; it is never reset during a test.
     */
    int oidCtr = 0;

    /**
     * Gives the bean an OID without a save by writing the oid field that X2BaseBean declares;
     * setAccessible skips the access check. The first call in a test gives "PSN0", the next
     * "PSN1".
     */
    private void assignOid(X2BaseBean bean) throws Exception {
        Field field = X2BaseBean.class.getDeclaredField("oid");
        field.setAccessible(true);
        String newOid = ("PSN" + oidCtr++);

        field.set(bean, newOid);
    }

    /**
     * Counts copies by reference, so a different bean that happens to equal this one is not
     * counted.
     */
    private int getOccurrences(BeanCollection c, X2BaseBean bean) {
        int ctr = 0;
        for (Object e: c) {
            if (e == bean) ctr++;
        }
        return ctr;
    }



    @Test
    public void testStaticEquals() {
        Collection c1, c2;

        c1 = Arrays.asList();
        c2 = Arrays.asList();
        testStaticEquals(c1, c2, true);

        c1 = Arrays.asList("A");
        c2 = Arrays.asList();
        testStaticEquals(c1, c2, false);

        c1 = Arrays.asList("A", "B", "C");
        c2 = Arrays.asList("A", "B", "C");
        testStaticEquals(c1, c2, true);

        c1 = Arrays.asList(null, null, "A", "A", "B");
        c2 = Arrays.asList("A", "B", null, null, "A");
        testStaticEquals(c1, c2, true);

        c1 = Arrays.asList(null, null, "A", "A", "B");
        c2 = Arrays.asList("A", "B", null, null);
        testStaticEquals(c1, c2, false);
    }


    /**
     * Checks both argument orders, so the expected result must hold symmetrically.
     */
    private void testStaticEquals(Collection c1, Collection c2, boolean expectedResult) {
        String str = c1 + " = " + c2;
        if (expectedResult) {
            assertTrue(str, BeanCollection.equals(c1, c2));
            assertTrue(str, BeanCollection.equals(c2, c1));
        }
        else {
            assertFalse(str, BeanCollection.equals(c1, c2));
            assertFalse(str, BeanCollection.equals(c2, c1));
        }
    }


}
