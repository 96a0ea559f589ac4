package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A lineItem is a definition of the resource that was the target of the assessment activity.
 *
 */
public class LineItem extends OneRosterBean {
    /**
     * JavaBean for holding line items, ala oneroster.v1_1.csv.lineItems
     */
    public static final OneRosterBeanType<Enrollment> TYPE = new OneRosterBeanType<Enrollment>("oneroster.v1_1.csv.lineItems") {
        @SuppressWarnings("unchecked")
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED,

                    FIELD_TITLE, FIELD_DESCRIPTION, FIELD_ASSIGN_DATE, FIELD_DUE_DATE,
                    FIELD_CLASS_SOURCED_ID, FIELD_CATEGORY_SOURCED_ID, FIELD_GRADING_PERIOD_SOURCED_ID,
                    FIELD_RESULT_VALUE_MIN, FIELD_RESULT_VALUE_MAX);
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Title of line item.
     */
    public static final Field<String> FIELD_TITLE = new Field<String>("title", true);

    /**
     * Description of item.
     */
    public static final Field<String> FIELD_DESCRIPTION = new Field<String>("description", false);

    /**
     * Assigned date of item.
     */
    public static final Field<Date> FIELD_ASSIGN_DATE = new Field<Date>("assignDate", true);

    /**
     * Due date of item.
     */
    public static final Field<Date> FIELD_DUE_DATE = new Field<Date>("dueDate", true);

    /**
     * Class id of parent class.
     */
    public static final Field<String> FIELD_CLASS_SOURCED_ID = new Field<String>("classSourcedId", Class.TYPE, true);

    /**
     * Category of item.
     */
    public static final Field<String> FIELD_CATEGORY_SOURCED_ID = new Field<String>("categorySourcedId", Category.TYPE, true);

    /**
     * Grading period of item.
     */
    public static final Field<String> FIELD_GRADING_PERIOD_SOURCED_ID = new Field<String>("gradingPeriodSourcedId", AcademicSession.TYPE, true);

    /**
     * Result value min.
     */
    public static final Field<Float> FIELD_RESULT_VALUE_MIN = new Field<Float>("resultValueMin", true);

    /**
     * Result value max.
     */
    public static final Field<Float> FIELD_RESULT_VALUE_MAX = new Field<Float>("resultValueMax", true);

    /**
     * Create empty item.
     */
    public LineItem() {
        // allow extended fields
        setStrictFieldValidation(false);
    }

    /**
     * Create item with specified unique identifier.
     *
     * @param uid
     */
    public LineItem(String uid) {
        super(uid, false);
    }

    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    /**
     * Get sourced id.
     *
     * @return String
     */
    public String getSourcedId() {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get title.
     *
     * @return String
     */
    public String getTitle() {
        return FIELD_TITLE.get(fieldMap);
    }

    /**
     * Get description.
     *
     * @return String
     */
    public String getDescription() {
        return FIELD_DESCRIPTION.get(fieldMap);
    }

    /**
     * Get assign date.
     *
     * @return Date
     */
    public Date getAssignDate() {
        return FIELD_ASSIGN_DATE.get(fieldMap);
    }

    /**
     * Get due date.
     *
     * @return Date
     */
    public Date getDueDate() {
        return FIELD_DUE_DATE.get(fieldMap);
    }

    /**
     * Get class sourced id.
     *
     * @return String
     */
    public String getClassSourcedId() {
        return FIELD_CLASS_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get category sourced id.
     *
     * @return String
     */
    public String getCategorySourcedId() {
        return FIELD_CATEGORY_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get grading period sourced id.
     *
     * @return String
     */
    public String getGradingPeriodSourcedId() {
        return FIELD_GRADING_PERIOD_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get result value min.
     *
     * @return Float
     */
    public Float getResultValueMin() {
        return FIELD_RESULT_VALUE_MIN.get(fieldMap);
    }

    /**
     * Get result value max.
     *
     * @return Float
     */
    public Float getResultValueMax() {
        return FIELD_RESULT_VALUE_MAX.get(fieldMap);
    }

    /**
     * Set sourced id.
     *
     * @param newSourcedId
     * @return String
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }

    /**
     * Set title.
     *
     * @param newTitle
     * @return String
     */
    public String setTitle(String newTitle) {
        return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation());
    }

    /**
     * Set description.
     *
     * @param newDescription
     * @return String
     */
    public String setDescription(String newDescription) {
        return FIELD_DESCRIPTION.put(this, newDescription, isStrictFieldValidation());
    }

    /**
     * Set assign date.
     *
     * @param newAssignDate
     * @return Date
     */
    public Date setAssignDate(Date newAssignDate) {
        return FIELD_ASSIGN_DATE.put(this, newAssignDate, isStrictFieldValidation());
    }

    /**
     * Set due date.
     *
     * @param newDueDate
     * @return Date
     */
    public Date setDueDate(Date newDueDate) {
        return FIELD_DUE_DATE.put(this, newDueDate, isStrictFieldValidation());
    }

    /**
     * Set class id.
     *
     * @param newClassSourcedId
     * @return String
     */
    public String setClassSourcedId(String newClassSourcedId) {
        return FIELD_CLASS_SOURCED_ID.put(this, newClassSourcedId, isStrictFieldValidation());
    }

    /**
     * Set category id.
     *
     * @param newCategorySourcedId
     * @return String
     */
    public String setCategorySourcedId(String newCategorySourcedId) {
        return FIELD_CATEGORY_SOURCED_ID.put(this, newCategorySourcedId, isStrictFieldValidation());
    }

    /**
     * Set grading period id.
     *
     * @param newGradingPeriodSourcedId
     * @return String
     */
    public String setGradingPeriodSourcedId(String newGradingPeriodSourcedId) {
        return FIELD_GRADING_PERIOD_SOURCED_ID.put(this, newGradingPeriodSourcedId, isStrictFieldValidation());
    }

    /**
     * Set result value min.
     *
     * @param newResultValueMin
     * @return Float
     */
    public Float setResultValueMin(Float newResultValueMin) {
        return FIELD_RESULT_VALUE_MIN.put(this, newResultValueMin, isStrictFieldValidation());
    }

    /**
     * Set result value max.
     *
     * @param newResultValueMax
     * @return Float
     */
    public Float setResultValueMax(Float newResultValueMax) {
        return FIELD_RESULT_VALUE_MAX.put(this, newResultValueMax, isStrictFieldValidation());
    }
}
