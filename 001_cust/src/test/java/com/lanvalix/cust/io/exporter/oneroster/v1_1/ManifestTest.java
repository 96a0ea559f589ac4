/*
 * Checks OneRoster 1.1 export for organizations and users: enum-like values such as OrgType,
 * RoleType and GradeLevel, pruning and validation of a small set of beans, the column order of a
 * user's row, and the manifest rows written through CsvRowExporter. The second test registers an
 * extra field on User.TYPE, which then shows up on a User created afterwards, and relies on
 * Manifest.clearExtraFields in a finally block to remove it, so later beans and other tests see
 * only the standard columns.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.oneroster.BeanId;
import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OneRoster 1.1 files: rows of validated beans and the manifest that lists the files.
 */
public class ManifestTest {
    /**
     * Each test gets its own directory for the manifest file, removed afterwards.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * L10: orgs and users are checked against each other, give their file rows, and the manifest names their files.
     */
    @Test
    public void usersAndOrgsWithTheirManifest() throws Exception {
        Organization district = new Organization("d-1");
        district.setName("North District");
        district.setType(OrgType.DISTRICT);
        Organization school = new Organization("s-1");
        school.setName("Lincoln High");
        // OrgType.get looks the type up from text; School with a capital still gives the type that
        // prints as school in the map.
        school.setType(OrgType.get("School"));
        school.setParentSourcedId("d-1");
        User teacher = new User("u-1");
        teacher.setEnabledUser(Boolean.TRUE);
        // s-closed is not in the bean map, so pruning below leaves only s-1.
        teacher.setOrgSourcedIds(new ArrayList<>(Arrays.asList("s-1", "s-closed")));
        teacher.setRole(RoleType.TEACHER);
        teacher.setUsername("jdoe");
        teacher.setGivenName("Jane");
        teacher.setFamilyName("Doe");
        // GradeLevel.get maps k to KG and 1 to 01, as the grades string below shows.
        teacher.setGrades(Arrays.asList(GradeLevel.get("k"), GradeLevel.get("1")));

        Map<BeanId, OneRosterBean> beans = new HashMap<>();
        for (OneRosterBean bean : Arrays.asList(district, school, teacher)) {
            beans.put(bean.getBeanId(), bean);
        }
        // Each bean is pruned before it is validated, so validation sees only references that
        // resolve.
        for (OneRosterBean bean : beans.values()) {
            bean.removeInvalidRelationships(beans);
            bean.validateFields();
        }

        assertEquals(Arrays.asList("s-1"), teacher.getOrgSourcedIds());
        assertEquals("d-1", school.getParentSourcedId());
        Map<String, Object> row = teacher.getMap();
        // Every 1.1 user column appears in this fixed order, whether set or not, with password
        // last.
        assertEquals(Arrays.asList("sourcedId", "status", "dateLastModified", "enabledUser", "orgSourcedIds", "role",
                "username", "userIds", "givenName", "familyName", "middleName", "identifier", "email", "sms", "phone",
                "agentSourcedIds", "grades", "password"), new ArrayList<>(row.keySet()));
        assertEquals("teacher", row.get("role").toString());
        assertEquals("[KG, 01]", row.get("grades").toString());
        assertEquals("school", school.getMap().get("type").toString());

        File file = m_folder.newFile("manifest.csv");
        try (CsvRowExporter out = new CsvRowExporter(file)) {
            // createManifest takes the file names to mark as present and a system code, and
            // returns maps with propertyName and value keys, one per manifest line.
            for (Map<String, Object> property : Manifest.createManifest(Arrays.asList("orgs", "users"), "XYZ-123")) {
                out.writeCells((String) property.get("propertyName"), (String) property.get("value"));
            }
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // No header row: the first line is manifest.version and the last source.systemCode.
        assertEquals(17, lines.size());
        assertTrue(lines.get(1), lines.get(1).matches("\"?oneroster.version\"?,\"?1.1\"?"));
        // The first line serves as a template so the check holds whether or not cells are quoted:
        // files passed to createManifest read bulk, others such as classes read absent.
        assertTrue(lines.contains(lines.get(0).replace("manifest.version", "file.users").replace("1.0", "bulk")));
        assertTrue(lines.contains(lines.get(0).replace("manifest.version", "file.orgs").replace("1.0", "bulk")));
        assertTrue(lines.contains(lines.get(0).replace("manifest.version", "file.classes").replace("1.0", "absent")));
        assertTrue(lines.get(16), lines.get(16).matches("\"?source.systemCode\"?,\"?XYZ-123\"?"));
    }

    /**
     * A customer's extra column is written after the standard ones, until the extra fields are cleared.
     */
    @Test
    public void extraFieldsUntilCleared() {
        Field<String> extra = new Field<>("metadata.locker");
        try {
            User.TYPE.addField(extra);
            User student = new User("u-9");
            // Field.put stores the value in the bean, and getMap lists the extra column after all
            // standard ones.
            extra.put(student, "B-12");
            List<String> columns = new ArrayList<>(student.getMap().keySet());
            assertEquals("metadata.locker", columns.get(columns.size() - 1));
            assertEquals("B-12", student.getMap().get("metadata.locker"));
        } finally {
            // In finally so a failed assertion cannot leave the extra field on User.TYPE for later
            // tests.
            Manifest.clearExtraFields();
        }
        // A User built after clearing no longer has the column.
        assertFalse(new User("u-9").getMap().containsKey("metadata.locker"));
    }
}
