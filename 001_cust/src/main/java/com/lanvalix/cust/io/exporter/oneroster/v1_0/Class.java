/*
 * Represents one class row as a OneRosterBean backed by the inherited fieldMap. The anonymous TYPE
 * gives the column order and keys rows by the shared sourcedId. Three columns point at other
 * records through their bean types: course, organization and academic session. Accessors go
 * through the static Field descriptors, and setters forward the strict-validation flag given at
 * construction.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A type named Class in this package shadows java.lang.Class for every file in the same package.
 * Code there must write java.lang.Class to mean the reflection type.
 */
public class Class extends OneRosterBean {

    private static final long serialVersionUID = 1L;
    
    /**
     * TYPE hides an inherited static of the same name. A supertype reference sees the inherited
     * field, so getBeanType is what returns this one at runtime.
     */
    @SuppressWarnings("hiding")
    public static final OneRosterBeanType<Class> TYPE = new OneRosterBeanType<Class>("oneroster.v0.csv.classes") {

        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            // The order here is the column order handed to groupByName, and LinkedHashMap keeps
            // insertion order. The constants are read when the method runs, after this class's
            // static initialization.
            return groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,

                    FIELD_TITLE,
                    FIELD_GRADE,
                    FIELD_COURSE_SOURCED_ID,
                    FIELD_CLASS_CODE,
                    FIELD_CLASS_TYPE,
                    FIELD_LOCATION,
                    FIELD_SCHOOL_SOURCED_ID,
                    FIELD_TERM_SOURCED_ID,
                    FIELD_SUBJECTS
            );
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }

    };

    // @formatter:off
    public static final Field<String> FIELD_TITLE            = new Field<String>("title", true);
    /**
     * Constants built from a name alone, such as grade, classCode and location, pass neither the
     * boolean flag nor a value list to Field.
     */
    public static final Field<String> FIELD_GRADE            = new Field<>("grade");
    /**
     * Reading Course.TYPE here, like Organization.TYPE and AcademicSession.TYPE below, starts that
     * class's static initialization if it has not already run.
     */
    public static final Field<String> FIELD_COURSE_SOURCED_ID  = new Field<>("courseSourcedId", Course.TYPE);
    public static final Field<String> FIELD_CLASS_CODE       = new Field<>("classCode");
    /**
     * The two strings after the flag are Field's trailing value list, in the same form as
     * AcademicSession's type constant.
     */
    public static final Field<String> FIELD_CLASS_TYPE       = new Field<String>("classType", true, "homeroom", "scheduled");
    public static final Field<String> FIELD_LOCATION         = new Field<>("location");
    /**
     * This reference column also passes the boolean flag, unlike courseSourcedId, which gives only
     * a name and a type.
     */
    public static final Field<String> FIELD_SCHOOL_SOURCED_ID  = new Field<String>("schoolSourcedId", Organization.TYPE, true);
    /**
     * The value is a List<String> even though one referenced type is named, so a row can hold
     * several ids that point at AcademicSession records.
     */
    public static final Field<List<String>> FIELD_TERM_SOURCED_ID = new Field<List<String>>("termSourcedId", AcademicSession.TYPE, true);
    public static final Field<List<String>> FIELD_SUBJECTS     = new Field<>("subjects");
    // @formatter:on

    public Class() {}
    
    /**
     * Hands the id and strict flag to OneRosterBean. The no-argument constructor leaves them to
     * that class.
     */
    public Class(String uid, boolean strictFieldValidation) {
        super(uid, strictFieldValidation);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    // getters
    public String       getSourcedId()          { return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap); }
    public String       getTitle()              { return FIELD_TITLE.get(fieldMap); }
    public String       getGrade()              { return FIELD_GRADE.get(fieldMap); }
    public String       getCourseSourcedId()      { return FIELD_COURSE_SOURCED_ID.get(fieldMap); }
    public String       getClassCode()          { return FIELD_CLASS_CODE.get(fieldMap); }
    public String       getClassType()          { return FIELD_CLASS_TYPE.get(fieldMap); }
    public String       getLocation()           { return FIELD_LOCATION.get(fieldMap); }
    public String       getSchoolSourcedId()      { return FIELD_SCHOOL_SOURCED_ID.get(fieldMap); }
    /**
     * The two list getters return what Field.get yields for the list-typed descriptors.
     */
    public List<String> getTermSourcedId()      { return FIELD_TERM_SOURCED_ID.get(fieldMap); }
    public List<String> getSubjects()           { return FIELD_SUBJECTS.get(fieldMap); }
    
    // setters
    public String       setTitle(String newTitle)           { return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation()); }
    /**
     * Every setter returns Field.put's result and reads isStrictFieldValidation() at call time.
     */
    public String       setGrade(String newGrade)           { return FIELD_GRADE.put(this, newGrade, isStrictFieldValidation()); }
    public String       setCourseSourcedId(String newCourseSourcedId)       { return FIELD_COURSE_SOURCED_ID.put(this, newCourseSourcedId, isStrictFieldValidation()); }
    public String       setClassCode(String newClassCode)   { return FIELD_CLASS_CODE.put(this, newClassCode, isStrictFieldValidation()); }
    public String       setClassType(String newClassType)   { return FIELD_CLASS_TYPE.put(this, newClassType, isStrictFieldValidation()); }
    public String       setLocation(String newLocation)     { return FIELD_LOCATION.put(this, newLocation, isStrictFieldValidation()); }
    public String       setSchoolSourcedId(String newSchoolSourcedId)   { return FIELD_SCHOOL_SOURCED_ID.put(this, newSchoolSourcedId, isStrictFieldValidation()); }
    /**
     * The method name is singular, but it replaces the whole list of term ids in one call.
     */
    public List<String> setTermSourcedId(List<String> newTermSourcedIds) { return FIELD_TERM_SOURCED_ID.put(this, newTermSourcedIds, isStrictFieldValidation()); }
    public List<String> setSubjects(List<String> newSubjects)       { return FIELD_SUBJECTS.put(this, newSubjects, isStrictFieldValidation()); }
    /**
     * sourcedId is declared on OneRosterBeanType, so it is qualified by that class here.
     */
    public String       setSourcedId(String newSourcedId)   { return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation()); }
    
}
