package com.lanvalix.cust.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.util.NoMatchesException;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import java.util.Arrays;

import org.junit.Test;

/**
 * L2: "did you mean" for a value looked up in a column (FuzzyColumnMatch, NoMatchesException).
 */
public class FuzzyColumnMatchTest {

    @Test
    public void suggestsTheClosestColumnValues() {
        PrivilegeSet privileges = new PrivilegeSet(new PersistenceKey("fuzzy-" + System.nanoTime()));
        ModelBroker broker = new ModelBroker(privileges);
        for (String name : new String[] {"Smith", "Smithe", "Jones", "Brown", "Smith", null}) {
            Person person = (Person) X2BaseBean.newInstance(Person.class, privileges.getPersistenceKey());
            person.setLastName(name);
            broker.saveBeanForced(person);
        }

        FuzzyColumnMatch<Person> match = new FuzzyColumnMatch<>(broker, Person.class, new X2Criteria(), "lastName", "Smyth", 2);
        assertFalse(match.isExactMatch());
        // 4 distinct names (duplicates and nulls left out), the 2 weakest trimmed
        assertEquals(4, match.getTotalCount());
        assertEquals(2, match.getTrimmedCount());
        assertEquals("Smith", match.getMatches()[0].actual);
        assertEquals("Smithe", match.getMatches()[1].actual);
        assertEquals("\"Smyth\" was not found, but \"Smith\" was. Other candidates include \"Smithe\" and 2 other matches.",
                match.createNoMatchException().getMessage());

        assertTrue(new FuzzyColumnMatch<>(broker, Person.class, "lastName", "jones").isExactMatch());
    }

    @Test
    public void describesPossibleValues() {
        // keeps the best matches, counts the others
        assertEquals("\"colour\" was not found, but \"color\" was. Other candidates include \"cooler\" and 1 other match.",
                NoMatchesException.describe("colour", Arrays.asList("zebra", "cooler", "color"), 2));
        // no candidate is close enough: all are listed as candidates
        assertEquals("\"xyz\" was not found. Candidates include \"abc\" and \"def\".",
                NoMatchesException.describe("xyz", Arrays.asList("def", "abc"), 5));
        assertEquals("\"xyz\" was not found. Candidates include \"abc\", \"def\" and 1 other match.",
                NoMatchesException.describe("xyz", Arrays.asList("def", "abc", "ghi"), 2));
    }
}
