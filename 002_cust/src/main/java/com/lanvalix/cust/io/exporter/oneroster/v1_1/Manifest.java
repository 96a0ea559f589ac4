/*
 * Builds the manifest rows for a OneRoster 1.1 export. getBeanTypes supplies a fixed list of
 * thirteen supported bean types, and createManifest checks the caller's exported simple names
 * against that list. The result is an ordered list of rows, each holding a property name and its
 * value.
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
 * The Class Manifest.
 */
public class Manifest {

    /**
     * Returns a read-only collection of bean types supported.
     *
     * @return the bean types
     */
    public static Collection<OneRosterBeanType> getBeanTypes() {
        // The array order sets the order of the file.* rows in the manifest.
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

        // The wrapper stops callers from changing the list; Arrays.asList alone would still allow
        // set.
        return Collections.unmodifiableCollection(list);
    }

    /**
     * Creates the manifest.
     *
     * @param beanTypes the bean types
     * @param systemCode the system code
     * @return the list
     */
    public static List<Map<String, Object>> createManifest(Collection<String> beanTypes, String systemCode) {
        // Pairs are gathered in output order: two version rows, one row per supported type, then
        // two source rows.
        List<KeyValuePair<String, String>> manifestData = new ArrayList<KeyValuePair<String, String>>();

        manifestData.add(new KeyValuePair("manifest.version", "1.0"));
        manifestData.add(new KeyValuePair("oneroster.version", "1.1"));

        for (OneRosterBeanType type : getBeanTypes()) {
            String simpleName = type.getSimpleName();
            // Matching uses the exact simple name, so a name in beanTypes that matches no
            // supported type adds nothing. For example, if beanTypes is only "User", file.User is
            // bulk and the other twelve are absent.
            boolean present = beanTypes.contains(simpleName);

            // Each supported type gets a row whether or not it was exported.
            manifestData.add(new KeyValuePair("file." + simpleName, present ? "bulk" : "absent"));
        }

        manifestData.add(new KeyValuePair("source.systemName", "Aspen " + AppGlobals.getVersion()));
        // systemCode is written unchanged, null included.
        manifestData.add(new KeyValuePair("source.systemCode", systemCode));

        List<Map<String, Object>> returnValue = new ArrayList<Map<String, Object>>();

        for (KeyValuePair<String, String> kvp : manifestData) {
            // LinkedHashMap keeps propertyName before value, so each row's columns come out in a
            // stable order.
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("propertyName", kvp.getKey());
            row.put("value", kvp.getValue());

            returnValue.add(row);
        }

        return returnValue;
    }
}
