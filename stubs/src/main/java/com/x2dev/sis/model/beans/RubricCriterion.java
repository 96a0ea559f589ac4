/* Stand-in for the host's RubricCriterion: only the members the cust program calls. */
package com.x2dev.sis.model.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

/**
 * The bean of a criterion of a rubric (table RUBRIC_CRITERION).
 */
public class RubricCriterion extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_id;
    private String m_rubricDefinitionOid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public RubricCriterion(PersistenceKey persistenceKey) {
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

    /**
     * Returns the rubric definition oid.
     *
     * @return String
     */
    public String getRubricDefinitionOid() {
        return m_rubricDefinitionOid;
    }

    /**
     * Sets the rubric definition oid.
     *
     * @param rubricDefinitionOid String
     */
    public void setRubricDefinitionOid(String rubricDefinitionOid) {
        m_rubricDefinitionOid = rubricDefinitionOid;
    }
}
