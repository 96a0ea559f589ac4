/* Stand-in for the host's RubricRatingScale: only the members the cust program calls. */
package com.x2dev.sis.model.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

/**
 * The bean of a rubric rating scale (table RUBRIC_RATING_SCALE).
 */
public class RubricRatingScale extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_id;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public RubricRatingScale(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the id.
     *
     * @return String
     */
    public String getId() {
        return m_id;
    }

    /**
     * Sets the id.
     *
     * @param id String
     */
    public void setId(String id) {
        m_id = id;
    }
}
