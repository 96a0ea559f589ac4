/*
 * Represents one course row as a OneRosterBean whose values sit in the inherited fieldMap. TYPE
 * supplies the column order and keys rows by the shared sourcedId. Only orgSourcedId refers to
 * another record type. Getters and setters delegate to static Field descriptors, and setters pass
 * the strict-validation flag chosen at construction.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

public class Course extends OneRosterBean {

    private static final long serialVersionUID = 1L;
    
    /**
     * TYPE hides an inherited static of the same name. Only getBeanType returns this one through
     * an instance whose static type is a supertype.
     */
    @SuppressWarnings("hiding")
    public static final OneRosterBeanType<Course> TYPE = new OneRosterBeanType<Course>("oneroster.v0.csv.courses") {

        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            // schoolYearId and metadata.duration are placed right after the three shared columns,
            // ahead of title. This differs from the order of the constants below, and groupByName
            // receives this order.
            return groupByName( 
                    FIELD_SOURCED_ID, 
                    FIELD_STATUS, 
                    FIELD_DATE_LAST_MODIFIED, 
                    
                    FIELD_SCHOOL_YEAR_ID,
                    FIELD_METADATA_DURATION,
                    FIELD_TITLE, 
                    FIELD_COURSE_CODE, 
                    FIELD_GRADE,
                    FIELD_ORG_SOURCED_ID,
                    FIELD_SUBJECTS
            );
        }


        // Courses are keyed by the shared sourcedId, the same id column that AcademicSession and
        // Class use.
        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }

    };

    // @formatter:off
    public static final Field<String>       FIELD_SCHOOL_YEAR_ID       = new Field<>("schoolYearId");
    /**
     * The column name includes the dot, as metadata.duration, while the Java accessors spell it
     * MetadataDuration.
     */
    public static final Field<String>       FIELD_METADATA_DURATION    = new Field<>("metadata.duration");
    /**
     * title is the only constant here built with the boolean flag. The others pass just a name, or
     * a name and a referenced type.
     */
    public static final Field<String>       FIELD_TITLE                = new Field<String>("title", true);
    public static final Field<String>       FIELD_COURSE_CODE          = new Field<>("courseCode");
    public static final Field<String>       FIELD_GRADE                = new Field<>("grade");
    /**
     * Passing Organization.TYPE starts that class's static initialization when Course initializes,
     * if it has not already run.
     */
    public static final Field<String>       FIELD_ORG_SOURCED_ID       = new Field<>("orgSourcedId", Organization.TYPE);
    public static final Field<List<String>> FIELD_SUBJECTS             = new Field<>("subjects");
    // @formatter:on

    public Course() {}
    
    /**
     * Sends the id and strict flag to OneRosterBean. The no-argument constructor leaves them to
     * that class.
     */
    public Course(String uid, boolean strictFieldValidation) {
        super(uid, strictFieldValidation);
    }    

    @SuppressWarnings("rawtypes")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    
    // Getters
    public String       getSourcedId()          { return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap); }
    public String       getSchoolYearId()       { return FIELD_SCHOOL_YEAR_ID.get(fieldMap); }
    public String       getMetadataDuration()   { return FIELD_METADATA_DURATION.get(fieldMap); }
    public String       getTitle()              { return FIELD_TITLE.get(fieldMap); }
    public String       getCourseCode()         { return FIELD_COURSE_CODE.get(fieldMap); }
    public String       getGrade()              { return FIELD_GRADE.get(fieldMap); }
    public String       getOrgSourcedId()       { return FIELD_ORG_SOURCED_ID.get(fieldMap); }
    public List<String> getSubjects()           { return FIELD_SUBJECTS.get(fieldMap); }
    
    // Setters
    public String       setSchoolYearId(String newSchoolYearId)             { return FIELD_SCHOOL_YEAR_ID.put(this, newSchoolYearId, isStrictFieldValidation()); }
    /**
     * Each setter returns Field.put's result and reads the strict flag at call time, so the
     * constructor argument decides how every write is checked.
     */
    public String       setMetadataDuration(String newMetadataDuration)     { return FIELD_METADATA_DURATION.put(this, newMetadataDuration, isStrictFieldValidation()); }
    public String       setTitle(String newTitle)                           { return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation()); }
    public String       setCourseCode(String newCourseCode)                 { return FIELD_COURSE_CODE.put(this, newCourseCode, isStrictFieldValidation()); }
    public String       setGrade(String newGrade)                           { return FIELD_GRADE.put(this, newGrade, isStrictFieldValidation()); }
    public String       setOrgSourcedId(String newOrgSourcedId)             { return FIELD_ORG_SOURCED_ID.put(this, newOrgSourcedId, isStrictFieldValidation()); }
    public List<String> setSubjects(List<String> newSubjects)               { return FIELD_SUBJECTS.put(this, newSubjects, isStrictFieldValidation()); }
    /**
     * sourcedId is declared on OneRosterBeanType, which is why it is qualified here.
     */
    public String       setSourcedId(String newSourcedId)                   { return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation()); }
}
