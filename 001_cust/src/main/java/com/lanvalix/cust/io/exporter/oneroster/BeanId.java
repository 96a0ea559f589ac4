package com.lanvalix.cust.io.exporter.oneroster;

import com.lanvalix.cust.util.MultiKey;

/**
 * A BeanId uniquely identifies a OneRosterBean resource.
 *
 */
public class BeanId extends MultiKey {

    public BeanId(OneRosterBeanType type, String id) {
        super(type, id);
    }

    /**
     * Gets the OneRoster object type.
     *
     * @return
     */
    public OneRosterBeanType getType() {
        return (OneRosterBeanType) getElement(0);
    }

    /**
     * Gets the OneRoster object's unique ID.
     *
     * @return
     */
    public String getId() {
        return (String) getElement(1);
    }
}
