/*
 * Collects the seven bean types of this schema package, in a fixed order, into one read-only
 * collection.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Schema
{

    public static Collection<OneRosterBeanType> getBeanTypes()
    {
        List<OneRosterBeanType> list = Arrays.asList(AcademicSession.TYPE, Class.TYPE, Course.TYPE, Demographics.TYPE, Enrollment.TYPE,
            Organization.TYPE, User.TYPE);

        // Arrays.asList still allows set, so the wrapper is what also blocks replacing entries.
        return Collections.unmodifiableCollection(list);
    }
}
