/*
 * Tests behavior every OneRoster bean shares, using the 1.1 User, Organization and AcademicSession
 * types: how setters check values, how removeInvalidRelationships prunes references against a map
 * of exported beans, and what clone copies. A bean in strict mode checks each value as it is set
 * and throws FieldValidationRuntimeException naming the field; a lax bean stores anything and
 * reports problems only when validateFields is called. Reference checks look each ID up in a map
 * keyed by BeanId, and an ID held only by a bean of another type does not count as found.
 */
package com.lanvalix.cust.io.exporter.oneroster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.exporter.oneroster.v1_1.AcademicSession;
import com.lanvalix.cust.io.exporter.oneroster.v1_1.Organization;
import com.lanvalix.cust.io.exporter.oneroster.v1_1.RoleType;
import com.lanvalix.cust.io.exporter.oneroster.v1_1.User;
import com.lanvalix.cust.util.MultipleRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules every OneRoster bean rests on: field validation, relationships between beans, copies.
 */
public class OneRosterBeanTest {

    /**
     * Expects the setter to fail with the INVALID_FIELD classification, the very field object
     * given, and a message containing the given text; fail throws an AssertionError, which the
     * catch does not take, so an accepted value fails the test.
     */
    private static void assertRejected(Runnable put, Field<?> field, String message) {
        try {
            put.run();
            fail("accepted a bad value for " + field);
        } catch (FieldValidationRuntimeException e) {
            assertSame(field, e.getField());
            assertEquals(FieldValidationRuntimeException.Classification.INVALID_FIELD, e.getClassification());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Strict beans refuse bad values and keep the old one; lax beans take them and fail on validateFields.
     */
    @Test
    public void validation() {
        User strict = new User("u-1");
        strict.setStrictFieldValidation(true);
        strict.setStatus("active");
        // deleted is refused although active was taken, and the getter below shows the refused put
        // left the old value.
        assertRejected(() -> strict.setStatus("deleted"), OneRosterBeanType.FIELD_STATUS, "must be one of these values");
        assertEquals("active", strict.getStatus());
        // Null on a required field and an empty list on a list field are each refused at the
        // setter in strict mode.
        assertRejected(() -> strict.setRole(null), User.FIELD_ROLE, "cannot be null");
        assertRejected(() -> strict.setOrgSourcedIds(new ArrayList<>()), User.FIELD_ORG_SOURCED_IDS, "empty list");
        AcademicSession year = new AcademicSession("as-1");
        year.setStrictFieldValidation(true);
        // A two-digit school year fails the four-digit check; 2015 then passes.
        assertRejected(() -> year.setSchoolYear("15"), AcademicSession.FIELD_SCHOOL_YEAR, "YYYY");
        year.setSchoolYear("2015");

        User lax = new User("u-2");
        // A lax bean keeps the value a strict one refused.
        lax.setStatus("deleted");
        assertEquals("deleted", lax.getStatus());
        try {
            // With several bad fields, validateFields gathers one exception per field into a
            // MultipleRuntimeException instead of stopping at the first.
            lax.validateFields();
            fail("an incomplete user passed");
        } catch (MultipleRuntimeException e) {
            // status, enabledUser, orgSourcedIds, role, username, givenName, familyName
            assertEquals(7, e.getExceptions().size());
        }
        Organization org = new Organization("o-1");
        org.setName("Lincoln High");
        try {
            // Here only the type is missing, and the exception caught is a
            // FieldValidationRuntimeException for that one field.
            org.validateFields();
            fail("an org without its type passed");
        } catch (FieldValidationRuntimeException e) {
            assertSame(Organization.FIELD_TYPE, e.getField());
        }
    }

    /**
     * References to beans that are not exported are dropped; a reference is to a bean of the field's type.
     */
    @Test
    public void invalidRelationships() {
        Organization school = new Organization("s-1");
        User parent = new User("p-1");
        User student = new User("u-1");
        // s-1 is an organization in the map, p-1 exists only as a user and s-2 is absent, so only
        // s-1 survives.
        student.setOrgSourcedIds(new ArrayList<>(Arrays.asList("s-1", "p-1", "s-2")));
        // agents must point at users; s-1 is an organization, so its only entry goes and the
        // getter then returns null rather than an empty list.
        student.setAgents(new ArrayList<>(Arrays.asList("s-1")));
        User other = new User("u-2");
        // p-1 is a user and stays; u-9 is absent and is dropped.
        other.setAgents(new ArrayList<>(Arrays.asList("p-1", "u-9")));
        other.setOrgSourcedIds(new ArrayList<>(Arrays.asList("s-2")));
        school.setParentSourcedId("d-1");

        Map<BeanId, OneRosterBean> beans = new HashMap<>();
        for (OneRosterBean bean : Arrays.asList(school, parent, student, other)) {
            beans.put(bean.getBeanId(), bean);
        }
        // In these cases a field is reported only when none of its references remain: the
        // student's orgSourcedIds lost two entries but kept s-1 and is not listed, while its
        // agents lost every entry and is.
        assertEquals(Collections.singletonList(User.FIELD_AGENT_SOURCED_IDS),
                new ArrayList<>(student.removeInvalidRelationships(beans)));
        assertEquals(Arrays.asList("s-1"), student.getOrgSourcedIds());
        assertNull(student.getAgents());
        assertEquals(Collections.singletonList(User.FIELD_ORG_SOURCED_IDS),
                new ArrayList<>(other.removeInvalidRelationships(beans)));
        assertEquals(Arrays.asList("p-1"), other.getAgents());
        // The parent d-1 is not in the map, so the single-valued parentSourcedId is reported as
        // well.
        assertEquals(Collections.singletonList(Organization.FIELD_PARENT_SOURCED_ID),
                new ArrayList<>(school.removeInvalidRelationships(beans)));
        // A bean with no references returns an empty collection, not null.
        assertTrue(parent.removeInvalidRelationships(beans).isEmpty());
    }

    /**
     * A copy has the same values, its own lists, and the same strictness.
     */
    @Test
    public void copies() {
        User user = new User("u-1");
        user.setRole(RoleType.STUDENT);
        user.setOrgSourcedIds(new ArrayList<>(Arrays.asList("s-1")));
        user.setStrictFieldValidation(true);
        // Strictness is copied along with the values, and the copy's list is a separate list:
        // adding s-2 to it leaves the original unchanged, after which the two maps differ.
        User copy = (User) user.clone();
        assertEquals(user.getMap(), copy.getMap());
        assertTrue(copy.isStrictFieldValidation());
        copy.getOrgSourcedIds().add("s-2");
        assertEquals(Arrays.asList("s-1"), user.getOrgSourcedIds());
        assertFalse(copy.getMap().equals(user.getMap()));
    }
}
