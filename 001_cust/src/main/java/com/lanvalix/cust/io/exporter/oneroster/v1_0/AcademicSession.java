/*
 * Represents one academic session row as a OneRosterBean whose values sit in the inherited
 * fieldMap. The anonymous TYPE lists the columns in output order and names sourcedId as the key.
 * Every getter reads the value through a static Field descriptor. Every setter writes through one
 * and passes on the instance's strict-validation flag.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

public class AcademicSession extends OneRosterBean {

    private static final long serialVersionUID = 1L;

    /**
     * TYPE hides an inherited static of the same name, so code holding a supertype reference sees
     * the inherited field; getBeanType is how callers reach this one at runtime.
     */
    @SuppressWarnings("hiding")
    public static final OneRosterBeanType<AcademicSession> TYPE = new OneRosterBeanType<AcademicSession>("oneroster.v0.csv.academicSessions") {

        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            // The three shared columns come first, then the session's own. The FIELD_ constants
            // below are read each time this method runs, not when TYPE is built, so they are
            // non-null only once AcademicSession has finished static initialization.
            return groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,

                    FIELD_TITLE,
                    FIELD_TYPE,
                    FIELD_START_DATE,
                    FIELD_END_DATE,
                    FIELD_PARENT_SOURCED_ID
            );
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }

    };

    // @formatter:off
    public static final Field<String> FIELD_TITLE              = new Field<String>("title", true);
    /**
     * The strings after the flag are handed to Field as its trailing value list.
     */
    public static final Field<String> FIELD_TYPE               = new Field<String>("type", true, "term", "gradingPeriod", "schoolYear", "semester");
    public static final Field<Date>   FIELD_START_DATE         = new Field<Date>("startDate", true);
    public static final Field<Date>   FIELD_END_DATE           = new Field<Date>("endDate", true);
    /**
     * This Field points at AcademicSession.TYPE, this class's own type. That works only because
     * TYPE is declared, and so initialized, above it. Moving TYPE below this line would pass null.
     */
    public static final Field<String> FIELD_PARENT_SOURCED_ID  = new Field<>("parentSourcedId", AcademicSession.TYPE);
    // @formatter:on

    public AcademicSession() {}
    
    /**
     * Passes the id and the strict flag up to OneRosterBean. The no-argument constructor leaves
     * both to that class.
     */
    public AcademicSession(String uid, boolean strictFieldValidation) {
        super(uid, strictFieldValidation);
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }
    
    // Getters
    public String getSourcedId() { return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap); }
    public String getTitle() { return FIELD_TITLE.get(fieldMap); }
    public String getType() { return FIELD_TYPE.get(fieldMap); }
    public Date getStartDate() { return FIELD_START_DATE.get(fieldMap); }
    public Date getEndDate() { return FIELD_END_DATE.get(fieldMap); }
    public String getParentSourcedId() { return FIELD_PARENT_SOURCED_ID.get(fieldMap); }
    
    // Setters
    public String    setTitle(String newTitle) { return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation()); }
    /**
     * Each setter returns whatever Field.put returns and reads isStrictFieldValidation() on every
     * call, so the flag set at construction governs every write.
     */
    public String    setType(String newType) { return FIELD_TYPE.put(this, newType, isStrictFieldValidation()); }
    public Date      setStartDate(Date newStartDate) { return FIELD_START_DATE.put(this, newStartDate, isStrictFieldValidation()); }
    public Date      setEndDate(Date newEndDate) { return FIELD_END_DATE.put(this, newEndDate, isStrictFieldValidation()); }
    public String    setParentSourcedId(String newParentSourcedId) { return FIELD_PARENT_SOURCED_ID.put(this, newParentSourcedId, isStrictFieldValidation()); }
    /**
     * sourcedId belongs to OneRosterBeanType rather than this class, so outside the anonymous TYPE
     * body it is qualified by that class name.
     */
    public String    setSourcedId(String newSourcedId) { return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation()); }

}
