package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.FieldValidationRuntimeException;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;
import com.x2dev.utils.StringUtils;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * An authoritative rendering of the OneRoster 1.1 "AcademicSession" entity.
 * An academic session can represent a school year, semester, term, quarter, etc.
 *
 */
public class AcademicSession extends OneRosterBean {
    /**
     * Default serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link OneRosterBeanType} associated with this entity
     */
    public static final OneRosterBeanType<AcademicSession> TYPE = new OneRosterBeanType<AcademicSession>("oneroster.v1_1.csv.academicSessions") {
        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getStandardFields() */
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    AcademicSession.FIELD_TITLE,
                    AcademicSession.FIELD_TYPE,
                    AcademicSession.FIELD_START_DATE,
                    AcademicSession.FIELD_END_DATE,
                    AcademicSession.FIELD_PARENT_SOURCED_ID,
                    AcademicSession.FIELD_SCHOOL_YEAR);

            return fields;
        }

        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getIdField() */
        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Mandatory - The title of the academic session.
     */
    public static final Field<String> FIELD_TITLE = new Field<String>("title", true);

    /**
     * Mandatory - The type of the academic session.
     */
    public static final Field<SessionType> FIELD_TYPE = new Field<SessionType>("type", true, SessionType.values());

    /**
     * Mandatory - The start date of the academic session.
     */
    public static final Field<Date> FIELD_START_DATE = new Field<Date>("startDate", true);

    /**
     * Mandatory - The end date of the academic session.
     */
    public static final Field<Date> FIELD_END_DATE = new Field<Date>("endDate", true);

    /**
     * Optional - The sourcedId of the parent academic session, e.g., semester is the parent of term.
     */
    public static final Field<String> FIELD_PARENT_SOURCED_ID = new Field<String>("parentSourcedId", TYPE);

    /**
     * Mandatory - The School Year e.g. 2015.
     */
    public static final Field<String> FIELD_SCHOOL_YEAR = new Field<String>("schoolYear", true);
    static {
        FIELD_SCHOOL_YEAR.setValidator(new Field.BasicValidator<String>() {
            @Override
            public void validate(Field<String> field, OneRosterBean bean, String value) throws FieldValidationRuntimeException {
                if (value.length() != 4 || !StringUtils.isNumeric(value)) {
                    throw new FieldValidationRuntimeException(
                            bean,
                            field,
                            FieldValidationRuntimeException.Classification.INVALID_FIELD,
                            "The field \"schoolYear\" must be expressed as YYYY.");
                }
            }
        });
    }

    /**
     * Constructs a new <tt>AcademicSession</tt> instance with a random UUID generated as its <tt>sourcedId</tt>.
     */
    public AcademicSession() {
        setStrictFieldValidation(false);
    }

    /**
     * Constructs a new <tt>AcademicSession</tt> instance with the specified <tt>sourcedId</tt>.
     * 
     * @param sourcedId the <tt>sourcedId</tt> to associate with this instance; if a randomly generated UUID is desired,
     *        consider using {@link #AcademicSession()}
     */
    public AcademicSession(String sourcedId) {
        super(sourcedId, false);
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBean#getBeanType() */
    @SuppressWarnings("unchecked")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    /**
     * Get the sourcedId.
     * 
     * @return the sourcedId
     */
    public String getSourcedId() {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return FIELD_TITLE.get(fieldMap);
    }

    /**
     * Get the session type.
     * 
     * @return the type
     */
    public SessionType getType() {
        return FIELD_TYPE.get(fieldMap);
    }

    /**
     * Get the start date.
     * 
     * @return the startDate
     */
    public Date getStartDate() {
        return FIELD_START_DATE.get(fieldMap);
    }

    /**
     * Get the end date.
     * 
     * @return the endDate
     */
    public Date getEndDate() {
        return FIELD_END_DATE.get(fieldMap);
    }

    /**
     * Get the parent sourcedId.
     * 
     * @return the parentSourcedId
     */
    public String getParentSourcedId() {
        return FIELD_PARENT_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get the school year.
     *
     * @return the schoolYear
     */
    public String getSchoolYear() {
        return FIELD_SCHOOL_YEAR.get(fieldMap);
    }

    /**
     * Set the schoolYear.
     * 
     * @param newSchoolYear the schoolYear to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setSchoolYear(String newSchoolYear) {
        return FIELD_SCHOOL_YEAR.put(this, newSchoolYear, isStrictFieldValidation());
    }

    /**
     * Set the title.
     * 
     * @param newTitle the title to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setTitle(String newTitle) {
        return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation());
    }

    /**
     * Set the type.
     * 
     * @param newType the type to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public SessionType setType(SessionType newType) {
        return FIELD_TYPE.put(this, newType, isStrictFieldValidation());
    }

    /**
     * Set the startDate.
     * 
     * @param newStartDate the startDate to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public Date setStartDate(Date newStartDate) {
        return FIELD_START_DATE.put(this, newStartDate, isStrictFieldValidation());
    }

    /**
     * Set the endDate.
     * 
     * @param newEndDate the endDate to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public Date setEndDate(Date newEndDate) {
        return FIELD_END_DATE.put(this, newEndDate, isStrictFieldValidation());
    }

    /**
     * Set the parentSourcedId.
     * 
     * @param newParentSourcedId the parentSourcedId to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setParentSourcedId(String newParentSourcedId) {
        return FIELD_PARENT_SOURCED_ID.put(this, newParentSourcedId, isStrictFieldValidation());
    }

    /**
     * Set the sourcedId.
     * 
     * @param newSourcedId the sourcedId to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }
}
