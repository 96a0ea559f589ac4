/* Stand-in for the host's BeanQuery: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * A query for the beans of a class that meet criteria.
 */
public class BeanQuery extends QueryByCriteria {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a query.
     *
     * @param beanClass Class
     * @param criteria Criteria
     */
    public BeanQuery(Class beanClass, Criteria criteria) {
        super(beanClass, criteria);
    }
}
