/* Stand-in for the host's SubQuery: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * A query for the values of one column (a bean path) of the beans of a class that meet
 * criteria; usable as the value of an IN criterion.
 */
public class SubQuery extends ReportQueryByCriteria {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a query.
     *
     * @param beanClass Class
     * @param column bean path
     * @param criteria Criteria
     */
    public SubQuery(Class beanClass, String column, Criteria criteria) {
        super(beanClass, new String[] {column}, criteria);
    }
}
