package com.lanvalix.cust.io.exporter.oneroster;

/**
 * an error during Field validation
 *
 */
public class FieldValidationRuntimeException extends RuntimeException {

    public enum Classification {

        /**
         * An invalid field.
         *
         */
        INVALID_FIELD,
        /**
         * An invalid relationship on the field.
         *
         */
        INVALID_RELATIONSHIP,
        /**
         * Other reason.
         *
         */
        OTHER
    }

    private OneRosterBean m_bean;
    private Field m_field;
    private Classification m_classification;

    public FieldValidationRuntimeException(OneRosterBean bean, Field field, Classification classification, String msg) {
        super(msg);
        m_classification = classification;
        m_bean = bean;
        m_field = field;
    }

    /**
     * The bean that had a validation failure.
     *
     * @return
     */
    public OneRosterBean getBean() {
        return m_bean;
    }

    /**
     * What type of validation failure occurred.
     *
     * @return
     */
    public Classification getClassification() {
        return m_classification;
    }

    /**
     * The field that had a validation failure.
     *
     * @return
     */
    public Field getField() {
        return m_field;
    }
}
