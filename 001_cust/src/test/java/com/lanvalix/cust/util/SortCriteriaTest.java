/*
 * Tests SortCriteria, which orders DataGrid rows, maps or beans by a list of columns. Each column
 * can set its direction, where nulls go and an optional comparator. The tests also show that
 * dotted names such as "person.lastName" read a bean property from a map entry, and that values
 * without a comparator must be Comparable.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.x2dev.sis.model.beans.SisPerson;
import com.x2dev.utils.DataGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * L1: sorting rows and beans by several columns.
 */
public class SortCriteriaTest {
    /**
     * Beans are only built, never saved, so a fixed key is used.
     */
    private final BeanManager.PersistenceKey m_key = new BeanManager.PersistenceKey("sort-criteria");

    /**
     * grid.set writes to the row just appended, so append must come first.
     */
    private static void row(DataGrid grid, String last, String first) {
        grid.append();
        grid.set("last", last);
        grid.set("first", first);
    }

    private static List<String> column(DataGrid grid, String column) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> row : grid.getRows()) {
            values.add((String) row.get(column));
        }
        return values;
    }

    private Person person(String first, String last) {
        Person person = new SisPerson(m_key);
        person.setFirstName(first);
        person.setLastName(last);
        return person;
    }

    @Test
    public void testSortDataGrid() {
        DataGrid grid = new DataGrid();
        row(grid, "Smith", "Bob");
        row(grid, null, "Zed");
        row(grid, "Smith", "Ann");
        row(grid, "Jones", "Cy");
        row(grid, "Adams", null);

        // Surnames go descending with nulls first, so Zed's null surname leads; then first names
        // go ascending, so Ann precedes Bob among the Smiths.
        new SortCriteria("last", false, true).add("first").sort(grid);
        assertEquals(Arrays.asList("Zed", "Ann", "Bob", "Cy", null), column(grid, "first"));

        // ascending with nulls last
        new SortCriteria("last", true, false).sort(grid);
        // Reversing both flags puts surnames ascending and the null surname last.
        assertEquals(Arrays.asList("Adams", "Jones", "Smith", "Smith", null), column(grid, "last"));
    }

    @Test
    public void testBeanValuesAndComparators() {
        Person ann = person("Ann", "adams");
        Person bob = person("Bob", "Jones");
        Person cy = person("Cy", "Jones");

        // "person.lastName" is read from the bean under the row's "person" key
        List<Map<?, ?>> rows = new ArrayList<>();
        for (Person person : Arrays.asList(ann, bob)) {
            Map<String, Object> row = new HashMap<>();
            row.put("person", person);
            rows.add(row);
        }
        // Without the case-insensitive comparator, "adams" would sort after "Jones", because
        // uppercase letters come before lowercase ones.
        Collections.sort(rows, new SortCriteria("person.lastName", true, false, String.CASE_INSENSITIVE_ORDER)
                .getMapComparator());
        assertEquals(Arrays.asList(ann, bob), Arrays.asList(rows.get(0).get("person"), rows.get(1).get("person")));

        List<Person> persons = new ArrayList<>(Arrays.asList(ann, cy, bob));
        // Natural String order is used here, so "Jones" ('J' is 74) sorts before "adams" ('a' is
        // 97). Within Jones, first names go descending, giving Cy, then Bob, then Ann.
        Collections.sort(persons, new SortCriteria("lastName").add("firstName", false, false).getBeanComparator());
        assertEquals(Arrays.asList(cy, bob, ann), persons);

        Map<String, Object> row1 = new HashMap<>();
        row1.put("value", new Object());
        Map<String, Object> row2 = new HashMap<>();
        row2.put("value", new Object());
        try {
            // Plain Objects are not Comparable and no comparator was given, so comparing fails.
            new SortCriteria("value").getMapComparator().compare(row1, row2);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not a Comparable"));
        }
    }
}
