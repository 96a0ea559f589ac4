/*
 * Exercises the OneRoster 1.0 bean classes: one bean of each type in Schema is built and wired by
 * sourced IDs into one consistent set, then checked with removeInvalidRelationships and
 * validateFields. It also checks the column order of getMap, the simple name of a type, and that
 * strict setters refuse values outside the 1.0 lists. The second test shows the order a caller
 * depends on: pruning a dangling reference first clears the field, so a later validateFields on
 * that bean fails for that required field.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.exporter.oneroster.BeanId;
import com.lanvalix.cust.io.exporter.oneroster.FieldValidationRuntimeException;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * OneRoster 1.0 files: one bean of each type of the schema, strictly validated and checked against each other.
 */
public class SchemaTest {

    /**
     * L11: a school, its course, term, class, teacher with demographics and enrollment make valid 1.0 rows.
     */
    @Test
    public void oneBeanOfEachType() {
        // The second constructor argument true turns on strict checks, as the refused role in the
        // next test shows, so each setter below must get an accepted value.
        Organization school = new Organization("s-1", true);
        school.setName("Lincoln High");
        school.setType("school");
        Course course = new Course("c-1", true);
        course.setTitle("Algebra");
        course.setOrgSourcedId("s-1");
        AcademicSession term = new AcademicSession("t-1", true);
        term.setTitle("Fall");
        term.setType("term");
        // Start at epoch millisecond 0 and end at 1, so the end falls after the start.
        term.setStartDate(new Date(0));
        term.setEndDate(new Date(1));
        Class algebra = new Class("k-1", true);
        algebra.setTitle("Algebra 1");
        algebra.setClassType("scheduled");
        algebra.setCourseSourcedId("c-1");
        algebra.setSchoolSourcedId("s-1");
        // termSourcedId takes a list, and getMap later hands back the same contents under that
        // key.
        algebra.setTermSourcedId(new ArrayList<>(Arrays.asList("t-1")));
        User teacher = new User("u-1", true);
        teacher.setOrgSourcedIds(new ArrayList<>(Arrays.asList("s-1")));
        teacher.setRole("teacher");
        teacher.setUsername("jdoe");
        teacher.setGivenName("Jane");
        teacher.setFamilyName("Doe");
        // Built with false, the lax mode; it shares the user's ID u-1, which its map stores under
        // userSourcedId, and it is left out of the validateFields loop below.
        Demographics demographics = new Demographics("u-1", false);
        demographics.setSex("Female");
        Enrollment enrollment = new Enrollment("e-1", true);
        enrollment.setClassSourcedId("k-1");
        enrollment.setSchoolSourcedId("s-1");
        enrollment.setUserSourcedId("u-1");
        enrollment.setRole("teacher");

        List<OneRosterBean> all = Arrays.asList(school, course, term, algebra, teacher, demographics, enrollment);
        List<OneRosterBeanType> types = new ArrayList<>();
        // The user and its demographics both use u-1; the map is keyed by BeanId rather than by
        // that string.
        Map<BeanId, OneRosterBean> beans = new HashMap<>();
        for (OneRosterBean bean : all) {
            types.add(bean.getBeanType());
            beans.put(bean.getBeanId(), bean);
        }
        // Seven beans, seven schema types and containsAll together mean each schema type appears
        // among the beans.
        assertTrue(types.containsAll(Schema.getBeanTypes()));
        assertEquals(7, Schema.getBeanTypes().size());
        for (OneRosterBean bean : all) {
            // Each ID resolves to a bean of the expected type in the map, so every bean's result
            // is empty and nothing is pruned.
            assertEquals(bean.toString(), Collections.emptyList(), bean.removeInvalidRelationships(beans));
        }
        for (OneRosterBean bean : Arrays.asList(school, course, term, algebra, teacher, enrollment)) {
            bean.validateFields();
        }

        assertEquals("enrollments", Enrollment.TYPE.getSimpleName());
        // Keys follow the 1.0 column order and include status, dateLastModified and primary, which
        // were never set.
        assertEquals(Arrays.asList("sourcedId", "classSourcedId", "schoolSourcedId", "userSourcedId", "role", "status",
                "dateLastModified", "primary"), new ArrayList<>(enrollment.getMap().keySet()));
        assertEquals("u-1", demographics.getMap().get("userSourcedId"));
        assertEquals(Arrays.asList("t-1"), algebra.getMap().get("termSourcedId"));
    }

    /**
     * Strict 1.0 beans refuse values outside the spec's lists; a reference to a class that is not exported goes,
     * and the enrollment then fails validation.
     */
    @Test
    public void rejectedValuesAndDanglingClass() {
        User user = new User("u-1", true);
        try {
            // principal is refused by the strict 1.0 user, and since the bad value is not stored
            // the role stays null.
            user.setRole("principal");
            fail("\"principal\" is no 1.0 role");
        } catch (FieldValidationRuntimeException e) {
            assertEquals(User.FIELD_ROLE, e.getField());
        }
        assertNull(user.getRole());
        try {
            // A fresh strict organization refuses this classification at the setter.
            new Organization("s-1", true).setMetadataClassification("parochial");
            fail("\"parochial\" is no 1.0 classification");
        } catch (FieldValidationRuntimeException expected) {
            // refused
        }

        Enrollment enrollment = new Enrollment("e-1", true);
        // k-gone names no bean in the map below, so this reference dangles.
        enrollment.setClassSourcedId("k-gone");
        enrollment.setSchoolSourcedId("s-1");
        enrollment.setUserSourcedId("u-1");
        enrollment.setRole("student");
        Map<BeanId, OneRosterBean> beans = new HashMap<>();
        for (OneRosterBean bean : Arrays.asList(new Organization("s-1", true), user, enrollment)) {
            beans.put(bean.getBeanId(), bean);
        }
        // Only classSourcedId is reported; the school s-1 and the user u-1 are present with the
        // right types.
        assertEquals(Collections.singletonList(Enrollment.FIELD_CLASS_SOURCED_ID),
                new ArrayList<>(enrollment.removeInvalidRelationships(beans)));
        try {
            // After pruning, the class reference is gone, so validateFields fails and names
            // classSourcedId as its field.
            enrollment.validateFields();
            fail("an enrollment without its class passed");
        } catch (FieldValidationRuntimeException e) {
            assertEquals(Enrollment.FIELD_CLASS_SOURCED_ID, e.getField());
        }
    }
}
