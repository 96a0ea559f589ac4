/* Stand-in for the host's ColumnQuery: only the members the cust program calls. */
package com.lanvalix.fsc.core.framework.persistence;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * A query for rows of columns (bean paths) of the beans of a class that meet criteria.
 */
public class ColumnQuery extends ReportQueryByCriteria {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a query.
     *
     * @param beanClass Class
     * @param columns bean paths
     * @param criteria Criteria
     */
    public ColumnQuery(Class beanClass, String[] columns, Criteria criteria) {
        super(beanClass, columns, criteria);
    }
}
