package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * This is the way to map a person to a class or school. Basically associates which user is enrolled and the role in
 * this class.
 */
public class Enrollment extends OneRosterBean {
    private static final long serialVersionUID = 1L;

    /**
     * JavaBean for holding enrollments, ala oneroster.v1_1.csv.enrollments
     */
    public static final OneRosterBeanType<Enrollment> TYPE = new OneRosterBeanType<Enrollment>("oneroster.v1_1.csv.enrollments") {
        @SuppressWarnings("unchecked")
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED,
                    FIELD_CLASS_SOURCED_ID, FIELD_SCHOOL_SOURCED_ID,
                    FIELD_USER_SOURCED_ID, FIELD_ROLE, FIELD_PRIMARY, FIELD_BEGIN_DATE, FIELD_END_DATE)
                    ;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Field for class sourced id.
     *
     */
    public static final Field<String> FIELD_CLASS_SOURCED_ID = new Field<String>("classSourcedId", Class.TYPE, true);

    /**
     * Field for school sourced id.
     *
     */
    public static final Field<String> FIELD_SCHOOL_SOURCED_ID = new Field<String>("schoolSourcedId", Organization.TYPE, true);

    /**
     * Field for member sourced id (aka UserUId).
     *
     */
    public static final Field<String> FIELD_USER_SOURCED_ID = new Field<String>("userSourcedId", User.TYPE, true);

    /**
     * Field for role of the user at this section (teacher, aid, etc).
     *
     */
    public static final Field<RoleType> FIELD_ROLE = new Field<RoleType>("role", true, RoleType.values());

    /**
     * Field for whether this is a primary enrollment.
     *
     */
    public static final Field<Boolean> FIELD_PRIMARY = new Field<Boolean>("primary");

    /**
     * Field for the begin date.
     */
    public static final Field<Date> FIELD_BEGIN_DATE = new Field<Date>("beginDate");

    /**
     * Field for the end date.
     */
    public static final Field<Date> FIELD_END_DATE = new Field<Date>("endDate");

    /**
     * Create empty enrollment record.
     */
    public Enrollment() {
        // allow non-standard fields as well as standard fields
        setStrictFieldValidation(false);
    }

    /**
     * Create enrollment record with predefined unique identifier.
     *
     * @param uid
     */
    public Enrollment(String uid) {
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
     * Get class sourced id.
     *
     * @return String
     */
    public String getClassSourcedId() {
        return FIELD_CLASS_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get school sourced id.
     *
     * @return String
     */
    public String getSchoolSourcedId() {
        return FIELD_SCHOOL_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get user sourced id.
     *
     * @return String
     */
    public String getUserSourcedId() {
        return FIELD_USER_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get role of the enrollment.
     *
     * @return RoleType
     * @see RoleType
     */
    public RoleType getRole() {
        return FIELD_ROLE.get(fieldMap);
    }

    /**
     * Get begin date.
     *
     * @return Date
     */
    public Date getBeginDate() {
        return FIELD_BEGIN_DATE.get(fieldMap);
    }

    /**
     * Get end date.
     *
     * @return Date
     */
    public Date getEndDate() {
        return FIELD_END_DATE.get(fieldMap);
    }

    /**
     * Get primary boolean.
     *
     * @return Boolean
     */
    public Boolean getPrimary() {
        return FIELD_PRIMARY.get(fieldMap);
    }

    /**
     * Set class sourced id.
     *
     * @param newClassSourcedId
     * @return String
     */
    public String setClassSourcedId(String newClassSourcedId) {
        return FIELD_CLASS_SOURCED_ID.put(this, newClassSourcedId, isStrictFieldValidation());
    }

    /**
     * Set school sourced id.
     *
     * @param newSchoolSourcedId
     * @return String
     */
    public String setSchoolSourcedId(String newSchoolSourcedId) {
        return FIELD_SCHOOL_SOURCED_ID.put(this, newSchoolSourcedId, isStrictFieldValidation());
    }

    /**
     * Set user sourced id.
     *
     * @param newUserSourcedId
     * @return String
     */
    public String setUserSourcedId(String newUserSourcedId) {
        return FIELD_USER_SOURCED_ID.put(this, newUserSourcedId, isStrictFieldValidation());
    }

    /**
     * Set role.
     *
     * @param newRole
     * @return RoleType
     */
    public RoleType setRole(RoleType newRole) {
        return FIELD_ROLE.put(this, newRole, isStrictFieldValidation());
    }

    /**
     * Set begin date.
     *
     * @param beginDate
     * @return Date
     */
    public Date setBeginDate(Date beginDate) {
        return FIELD_BEGIN_DATE.put(this, beginDate, isStrictFieldValidation());
    }

    /**
     * Set end date.
     *
     * @param endDate
     * @return Date
     */
    public Date setEndDate(Date endDate) {
        return FIELD_END_DATE.put(this, endDate, isStrictFieldValidation());
    }

    /**
     * Set primary boolean.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setPrimary(Boolean newValue) {
        return FIELD_PRIMARY.put(this, newValue, isStrictFieldValidation());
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
}
