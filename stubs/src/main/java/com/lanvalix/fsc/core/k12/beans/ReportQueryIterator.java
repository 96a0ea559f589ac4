/* Stand-in for the host's ReportQueryIterator: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import java.util.List;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * Iterates over the rows of a column query: each element is an <code>Object[]</code> holding the
 * values of the query's columns, in their order.
 */
public class ReportQueryIterator extends QueryIterator {

    /**
     * Creates an iterator over the rows of a column query.
     *
     * @param beanManager the manager of the district
     * @param query Query (a ReportQueryByCriteria)
     */
    public ReportQueryIterator(BeanManager beanManager, Query query) {
        super(beanManager, query);
    }

    /**
     * @see com.lanvalix.fsc.core.k12.beans.QueryIterator#select(BeanStore, Query)
     */
    @Override
    List select(BeanStore store, Query query) {
        return store.selectRows((ReportQueryByCriteria) query);
    }

    /**
     * Returns the next row as a new bean of <code>beanClass</code> whose bean paths
     * <code>columns</code> are set to the row's values, in order.
     *
     * @param beanClass Class
     * @param columns String[]
     * @return X2BaseBean
     */
    public X2BaseBean next(Class beanClass, String[] columns) {
        Object[] row = (Object[]) next();
        X2BaseBean bean = X2BaseBean.newInstance(beanClass, getPersistenceKey());
        for (int i = 0; i < columns.length; i++) {
            bean.setFieldValueByBeanPath(columns[i], row[i]);
        }
        return bean;
    }
}
