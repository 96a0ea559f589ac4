/* Stand-in for the host's UpdateQuery: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * A query that sets values on the beans of a class that meet criteria.
 */
public class UpdateQuery extends QueryByCriteria {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> m_values;

    /**
     * Creates a query.
     *
     * @param beanClass Class
     * @param criteria Criteria
     * @param values bean path to new value
     */
    public UpdateQuery(Class beanClass, Criteria criteria, Map<String, Object> values) {
        super(beanClass, criteria);
        m_values = new LinkedHashMap<>(values);
    }

    /**
     * Returns the values to set.
     *
     * @return bean path to value
     */
    public Map<String, Object> getValues() {
        return m_values;
    }
}
