/* Stand-in for the host's RubricRatingScalePoints: only the members the cust program calls. */
package com.x2dev.sis.model.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.math.BigDecimal;

/**
 * The bean of the points of a rubric rating scale (table RUBRIC_RATING_SCALE_POINTS).
 */
public class RubricRatingScalePoints extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private BigDecimal m_points;
    private String m_rubricRatingScaleOid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public RubricRatingScalePoints(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the points.
     *
     * @return BigDecimal
     */
    public BigDecimal getPoints() {
        return m_points;
    }

    /**
     * Sets the points.
     *
     * @param points BigDecimal
     */
    public void setPoints(BigDecimal points) {
        m_points = points;
    }

    /**
     * Returns the rubric rating scale oid.
     *
     * @return String
     */
    public String getRubricRatingScaleOid() {
        return m_rubricRatingScaleOid;
    }

    /**
     * Sets the rubric rating scale oid.
     *
     * @param rubricRatingScaleOid String
     */
    public void setRubricRatingScaleOid(String rubricRatingScaleOid) {
        m_rubricRatingScaleOid = rubricRatingScaleOid;
    }

    /**
     * Returns the rubric rating scale the foreign key rubricRatingScaleOid names, or null.
     *
     * @return RubricRatingScale
     */
    public RubricRatingScale getRubricRatingScale() {
        return (RubricRatingScale) getRelatedBean("rubricRatingScale");
    }
}
