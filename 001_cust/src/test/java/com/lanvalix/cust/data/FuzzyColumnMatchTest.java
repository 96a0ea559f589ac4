/*
 * Saves persons whose last names are similar, duplicated or null, asks FuzzyColumnMatch for
 * "Smyth" in the lastName column, and checks the ranked suggestions, the counts and the no-match
 * message. A second lookup shows that a value differing only in letter case counts as an exact
 * match.
 */
package com.lanvalix.cust.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;

import org.junit.Test;

/**
 * L2: "did you mean" for a value looked up in a column (FuzzyColumnMatch, NoMatchesException).
 */
public class FuzzyColumnMatchTest {

    @Test
    public void suggestsTheClosestColumnValues() {
        // A key built from nanoTime keeps the persons saved in this run apart from those of other
        // runs.
        PrivilegeSet privileges = new PrivilegeSet(new PersistenceKey("fuzzy-" + System.nanoTime()));
        ModelBroker broker = new ModelBroker(privileges);
        for (String name : new String[] {"Smith", "Smithe", "Jones", "Brown", "Smith", null}) {
            Person person = (Person) X2BaseBean.newInstance(Person.class, privileges.getPersistenceKey());
            person.setLastName(name);
            broker.saveBeanForced(person);
        }

        // The arguments are the broker, bean class, criteria, column, sought value, and 2 as the
        // number of suggestions kept; of the 4 distinct names, the 2 closest stay and the other 2
        // count as trimmed.
        FuzzyColumnMatch<Person> match = new FuzzyColumnMatch<>(broker, Person.class, new X2Criteria(), "lastName", "Smyth", 2);
        assertFalse(match.isExactMatch());
        // 4 distinct names (duplicates and nulls left out), the 2 weakest trimmed
        assertEquals(4, match.getTotalCount());
        assertEquals(2, match.getTrimmedCount());
        assertEquals("Smith", match.getMatches()[0].actual);
        assertEquals("Smithe", match.getMatches()[1].actual);
        // The message names the best candidate, then the other kept candidate, then the number of
        // trimmed matches.
        assertEquals("\"Smyth\" was not found, but \"Smith\" was. Other candidates include \"Smithe\" and 2 other matches.",
                match.createNoMatchException().getMessage());

        // This overload takes no criteria; "jones" is an exact match for the saved "Jones".
        assertTrue(new FuzzyColumnMatch<>(broker, Person.class, "lastName", "jones").isExactMatch());
    }
}
