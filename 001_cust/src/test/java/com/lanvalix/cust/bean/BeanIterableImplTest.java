/*
 * Builds Person beans in a model broker under a random persistence key and checks in-memory
 * filtering, sorting, grouping and single-match lookups over BeanCollection and BeanIterableImpl.
 * Each test saves its own persons through the person helper and compares results, in order, by
 * turning each filtered iterable into a list through toArray. Filters are called on a source
 * iterable and return a new iterable, so several can be taken from one source, as testFilters
 * does.
 */
package com.lanvalix.cust.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanPaths;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * L1: querying, filtering and sorting beans in memory.
 */
public class BeanIterableImplTest {
    /**
     * A fresh random key for each test instance; JUnit 4 makes one instance per test method, so
     * persons saved in one test do not show up in another test's query.
     */
    private final BeanManager.PersistenceKey m_key = new BeanManager.PersistenceKey("bean-" + UUID.randomUUID());
    private final ModelBroker m_broker = new ModelBroker(new PrivilegeSet(m_key));

    private Person person(String first, String last) {
        // Creates the bean under the test's key and saves it with saveBeanForced so the broker
        // query can find it; a null first name is passed on unchanged, which
        // testCompareFiltersSkipEmptyValues relies on.
        Person person = (Person) X2BaseBean.newInstance(Person.class, m_key);
        person.setFirstName(first);
        person.setLastName(last);
        m_broker.saveBeanForced(person);
        return person;
    }

    @Test
    public void testQueryBrokerBeans() {
        Person ann = person("Ann", "Smith");
        Person bob = person("Bob", "Smith");
        Person cy = person("Cy", "Jones");
        // An empty X2Criteria selects every Person saved under this key, which here is the three
        // made above.
        Collection<Person> saved = m_broker.getCollectionByQuery(new BeanQuery(Person.class, new X2Criteria()));
        BeanCollection<Person> all = new BeanCollection<Person>(saved);

        BeanIterable<Person> smiths = all.whereEqualTo(BeanPaths.PERSON.lastName(), "Smith");
        // sortBy with false sorts descending by first name, so "Bob" comes before "Ann".
        assertEquals(Arrays.asList(bob, ann),
                Arrays.asList(smiths.sortBy(false, BeanPaths.PERSON.firstName()).toArray()));
        // Groups by last name into one collection per value: two beans under "Smith" and one under
        // "Jones".
        Map<String, BeanCollection<Person>> byLast = all.toCollectionMap(BeanPaths.PERSON.lastName());
        assertEquals(2, byLast.get("Smith").size());
        assertEquals(Arrays.asList(cy), Arrays.asList(byLast.get("Jones").toArray()));
    }

    @Test
    public void testFilters() {
        Person ann = person("Ann", "Smith");
        Person bob = person("Bob", "Smith");
        Person cy = person("Cy", "Jones");
        Address address = new Address(m_key);
        // The accept-all predicate keeps every element, the null and the Address included, so the
        // first assertion shows that the source order is kept.
        BeanIterable<Object> source = new BeanIterableImpl<Object>(
                Arrays.asList(ann, null, address, bob, cy), bean -> true);

        assertEquals(Arrays.asList(ann, null, address, bob, cy), Arrays.asList(source.toArray()));
        // where(Class) keeps only instances of the class, dropping both the null and the Address.
        assertEquals(Arrays.asList(ann, bob, cy), Arrays.asList(source.where(Person.class).toArray()));
        assertEquals(Arrays.asList(address), Arrays.asList(source.where(b -> b instanceof Address).toArray()));
        // A positive property filter on a Person path passes only Persons whose value matches; the
        // null and the Address fail it.
        assertEquals(Arrays.asList(ann, cy),
                Arrays.asList(source.whereIn(BeanPaths.PERSON.firstName(), "Ann", "Cy").toArray()));
        // negated filters keep what is no Person at all
        assertEquals(Arrays.asList(null, address, bob),
                Arrays.asList(source.whereNotIn(BeanPaths.PERSON.firstName(), "Ann", "Cy").toArray()));
        assertEquals(Arrays.asList(null, address, cy),
                Arrays.asList(source.whereNotEqualTo(BeanPaths.PERSON.lastName(), "Smith").toArray()));
        // Comparisons use string order, so "Bob" and "Cy" sort after "Ann"; unlike the negated
        // filters, the comparison filters keep no element that is not a Person.
        assertEquals(Arrays.asList(bob, cy),
                Arrays.asList(source.whereGreaterThan(BeanPaths.PERSON.firstName(), "Ann").toArray()));
        // Lesser-or-equal includes its bound, so "Bob" stays; the strict lesser-than below drops
        // it.
        assertEquals(Arrays.asList(ann, bob),
                Arrays.asList(source.whereLesserOrEqual(BeanPaths.PERSON.firstName(), "Bob").toArray()));
        assertEquals(Arrays.asList(bob, cy),
                Arrays.asList(source.whereGreaterOrEqual(BeanPaths.PERSON.firstName(), "Bob").toArray()));
        assertEquals(Arrays.asList(ann),
                Arrays.asList(source.whereLesserThan(BeanPaths.PERSON.firstName(), "Bob").toArray()));

        // toArray grows a too small array and keeps the order
        assertArrayEquals(new Person[] {ann, bob, cy}, source.where(Person.class).toArray(new Person[1]));
    }

    @Test
    public void testSingletons() {
        Person ann = person("Ann", "Smith");
        Person bob = person("Bob", "Smith");
        // The varargs constructor takes the beans directly, with no broker query.
        BeanCollection<Person> all = new BeanCollection<Person>(ann, bob);

        // getSingleton gives null when nothing matches and the one bean when exactly one matches;
        // with two matches it throws MultipleMatchesException, which carries both.
        assertNull(all.whereEqualTo(BeanPaths.PERSON.lastName(), "Jones").getSingleton());
        assertSame(bob, all.whereEqualTo(BeanPaths.PERSON.firstName(), "Bob").getSingleton());
        try {
            all.whereEqualTo(BeanPaths.PERSON.lastName(), "Smith").getSingleton();
            fail();
        } catch (MultipleMatchesException e) {
            assertEquals(2, e.getMultipleMatches().size());
        }

        // toSingletonMap keys by first name, which is unique here; keying by the shared last name
        // throws, and the exception holds the two beans that clash.
        assertSame(ann, all.toSingletonMap(BeanPaths.PERSON.firstName()).get("Ann"));
        try {
            all.toSingletonMap(BeanPaths.PERSON.lastName());
            fail();
        } catch (MultipleMatchesException e) {
            assertEquals(2, e.getMultipleMatches().size());
        }
    }

    @Test
    public void testCompareFiltersSkipEmptyValues() {
        Person ann = person("Ann", "Smith");
        // This bean's first name is null; both comparisons below return only the other bean, so
        // the null value is left out whether the bound lies above or below it.
        Person nameless = person(null, "Jones");
        BeanCollection<Person> all = new BeanCollection<Person>(ann, nameless);

        assertEquals(Arrays.asList(ann), Arrays.asList(all.whereGreaterThan(BeanPaths.PERSON.firstName(), "A").toArray()));
        assertEquals(Arrays.asList(ann), Arrays.asList(all.whereLesserThan(BeanPaths.PERSON.firstName(), "B").toArray()));
    }
}
