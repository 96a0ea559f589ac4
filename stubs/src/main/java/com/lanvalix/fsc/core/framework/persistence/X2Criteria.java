/* Stand-in for the host's X2Criteria: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import org.apache.ojb.broker.query.Criteria;

/**
 * The host's criteria: OJB criteria whose attributes are bean paths.
 */
public class X2Criteria extends Criteria {
    private static final long serialVersionUID = 1L;

    /**
     * Creates empty criteria (met by every bean).
     */
    public X2Criteria() {
        super();
    }

    /**
     * Adds the condition that the value at a bean path contains a text, ignoring case (as
     * <code>upper(path) LIKE %TEXT%</code>).
     *
     * @param attribute bean path
     * @param value the text
     */
    public void addContainsIgnoreCase(String attribute, String value) {
        addLike("upper(" + attribute + ")", "%" + value.toUpperCase() + "%");
    }
}
