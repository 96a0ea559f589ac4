/*
 * Builds the rows of a OneRoster 1.1 manifest: two fixed version rows, then one "file." row per
 * bean type from getBeanTypes, then the source system name and code. A type's row reads bulk when
 * its simple name is in the requested names and absent otherwise. getBeanTypes is the one ordered
 * list that both createManifest and clearExtraFields walk, so it sets the order of the file rows.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.KeyValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for creating an oneroster manifest file.
 * Ex:
 * <p>
 *property,value
 *manifest.version,1.0
 *oneroster.version,1.1
 *file.academicSessions,bulk
 *file.categories,absent
 *file.classes,bulk
 *file.classResources,bulk
 *file.courses,bulk
 *file.courseResources,bulk
 *file.demographics,bulk
 *file.enrollments,bulk
 *file.lineItems,absent
 *file.orgs,bulk
 *file.resources,bulk
 *file.results,absent
 *file.users,bulk
 *source.systemName,Aspen v2019
 *source.systemCode,XYZ-123
 * </p>
 */
public class Manifest {
    /**
     * Clear extra fields.
     */
    public static void clearExtraFields() {
        // Walks the same list as createManifest, so only types listed in getBeanTypes are cleared.
        for (OneRosterBeanType beanType : getBeanTypes()) {
            beanType.clearExtraFields();
        }
    }

    /**
     * Return all the OneRoster bean types.
     *
     * @return Collection
     */
    public static Collection<OneRosterBeanType> getBeanTypes() {
        // The array order fixes the file row order; there are thirteen types, giving a
        // seventeen-row manifest.
        List<OneRosterBeanType> list = Arrays.asList(new OneRosterBeanType[] {
                AcademicSession.TYPE,
                Category.TYPE,
                Class.TYPE,
                ClassResource.TYPE,
                Course.TYPE,
                CourseResource.TYPE,
                Demographics.TYPE,
                Enrollment.TYPE,
                LineItem.TYPE,
                Organization.TYPE,
                Resource.TYPE,
                Result.TYPE,
                User.TYPE});
        // The wrapper stops callers from changing the shared type list through the returned
        // collection.
        return Collections.unmodifiableCollection(list);
    }

    /**
     * Create a export manifest.
     * @param beanTypes
     * @param applicationSystemCode
     * @return List < Map < String, Object>
     */
    public static List<Map<String, Object>> createManifest(Collection<String> beanTypes, String applicationSystemCode) {
        List<KeyValuePair<String, String>> oneRosterList = new ArrayList<>();
        oneRosterList.add(new KeyValuePair<>("manifest.version", "1.0"));
        oneRosterList.add(new KeyValuePair<>("oneroster.version", "1.1"));
        for (OneRosterBeanType beanType : getBeanTypes()) {
            String typeName = beanType.getSimpleName();
            // If beanTypes holds only the simple name of User.TYPE, that row reads bulk and the
            // other twelve read absent.
            boolean valueFound = beanTypes.contains(typeName);
            oneRosterList.add(new KeyValuePair<>("file." + typeName, valueFound ? "bulk" : "absent"));
        }

        oneRosterList.add(new KeyValuePair<>("source.systemName", "Aspen " + AppGlobals.getVersion()));
        oneRosterList.add(new KeyValuePair<>("source.systemCode", applicationSystemCode));


        List<Map<String, Object>> returnValue = new ArrayList<>();
        for (KeyValuePair<String, String> kvp : oneRosterList) {
            // The insertion-ordered map keeps propertyName ahead of value in each row.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("propertyName", kvp.getKey());
            map.put("value", kvp.getValue());
            returnValue.add(map);
        }
        return returnValue;
    }

}
