/* Stand-in for the host's InsertQuery: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * A query that inserts one bean of a class with given values.
 */
public class InsertQuery extends QueryByCriteria {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> m_values;

    /**
     * Creates a query.
     *
     * @param beanClass Class
     * @param values bean path to value
     */
    public InsertQuery(Class beanClass, Map<String, Object> values) {
        super(beanClass);
        m_values = new LinkedHashMap<>(values);
    }

    /**
     * Returns the values to insert.
     *
     * @return bean path to value
     */
    public Map<String, Object> getValues() {
        return m_values;
    }
}
