/* Stand-in for the host's TransactionContainer: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The beans saved and deleted in one transaction.
 */
public class TransactionContainer {
    private final List<X2BaseBean> m_savedBeans = new ArrayList<>();
    private final List<X2BaseBean> m_deletedBeans = new ArrayList<>();

    /**
     * Creates an empty container.
     */
    TransactionContainer() {
        super();
    }

    void saved(X2BaseBean bean) {
        m_savedBeans.add(bean);
    }

    void deleted(X2BaseBean bean) {
        m_deletedBeans.add(bean);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TransactionContainer[saved=" + m_savedBeans + ", deleted=" + m_deletedBeans + "]";
    }
}
