package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

public class Class extends OneRosterBean {
    private static final long serialVersionUID = 1L;
    public static final OneRosterBeanType<Class> TYPE = new OneRosterBeanType<Class>("oneroster.v1_1.csv.classes") {
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    Class.FIELD_TITLE,
                    Class.FIELD_GRADES,
                    Class.FIELD_COURSE_SOURCED_ID,
                    Class.FIELD_CLASS_CODE,
                    Class.FIELD_CLASS_TYPE,
                    Class.FIELD_LOCATION,
                    Class.FIELD_SCHOOL_SOURCED_ID,
                    Class.FIELD_TERM_SOURCED_IDS,
                    Class.FIELD_SUBJECTS,
                    Class.FIELD_SUBJECT_CODES,
                    Class.FIELD_PERIODS);
            return fields;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    public static final Field<String> FIELD_TITLE = new Field<String>("title", true);

    public static final Field<List<String>> FIELD_SUBJECT_CODES = new Field<List<String>>("subjectCodes", false);

    public static final Field<List<GradeLevel>> FIELD_GRADES = new Field<List<GradeLevel>>("grades");

    public static final Field<String> FIELD_COURSE_SOURCED_ID = new Field<String>("courseSourcedId", Course.TYPE, true);

    public static final Field<String> FIELD_CLASS_CODE = new Field<String>("classCode");

    public static final Field<ClassType> FIELD_CLASS_TYPE = new Field<ClassType>("classType", true, ClassType.values());

    public static final Field<String> FIELD_LOCATION = new Field<String>("location");

    public static final Field<String> FIELD_SCHOOL_SOURCED_ID = new Field<String>("schoolSourcedId", Organization.TYPE, true);

    public static final Field<List<String>> FIELD_TERM_SOURCED_IDS = new Field<List<String>>("termSourcedIds", AcademicSession.TYPE, true);

    public static final Field<List<String>> FIELD_SUBJECTS = new Field<List<String>>("subjects");

    public static final Field<List<String>> FIELD_PERIODS = new Field<List<String>>("periods", false);


    public Class() {
        setStrictFieldValidation(false);
    }

    public Class(String sourcedId) {
        super(sourcedId, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    public String getSourcedId() {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }


    /**
     * @return the title
     */
    public String getTitle() {
        return FIELD_TITLE.get(fieldMap);
    }


    /**
     * @return the subjectCodes
     */
    public List<String> getSubjectCodes() {
        return FIELD_SUBJECT_CODES.get(fieldMap);
    }

    /**
     * @return the periods
     */
    public List<String> getPeriods() {
        return FIELD_PERIODS.get(fieldMap);
    }


    /**
     * @return the gradeLevels
     */
    public List<GradeLevel> getGrades() {
        return FIELD_GRADES.get(fieldMap);
    }


    public String getCourseSourcedId() {
        return FIELD_COURSE_SOURCED_ID.get(fieldMap);
    }


    public String getClassCode() {
        return FIELD_CLASS_CODE.get(fieldMap);
    }


    /**
     * @return the classType
     */
    public ClassType getClassType() {
        return FIELD_CLASS_TYPE.get(fieldMap);
    }



    public String getLocation() {
        return FIELD_LOCATION.get(fieldMap);
    }


    public String getSchoolSourcedId() {
        return FIELD_SCHOOL_SOURCED_ID.get(fieldMap);
    }


    public List<String> getTermSourcedIds() {
        return FIELD_TERM_SOURCED_IDS.get(fieldMap);
    }


    /**
     * @return the subjects
     */
    public List<String> getSubjects() {
        return FIELD_SUBJECTS.get(fieldMap);
    }



    /**
     * Set the title.
     *
     * @param newTitle the title to set
     * @return the FIELD_TITLE
     */
    public String setTitle(String newTitle) {
        return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation());
    }


    /**
     * Set the subjectCodes.
     *
     * @param newSubjectCodes the subjectCodes to set
     * @return the FIELD_SUBJECT_CODES
     */
    public List<String> setSubjectCodes(List<String> newSubjectCodes) {
        return FIELD_SUBJECT_CODES.put(this, newSubjectCodes, isStrictFieldValidation());
    }


    /**
     * Set the periods.
     *
     * @param newPeriods the Periods to set
     * @return the FIELD_PERIODS
     */
    public List<String> setPeriods(List<String> newPeriods) {
        return FIELD_PERIODS.put(this, newPeriods, isStrictFieldValidation());
    }


    /**
     * Set the grades.
     *
     * @param newGrade the grades to set
     * @return the FIELD_GRADES
     */
    public List<GradeLevel> setGrades(List<GradeLevel> newGrade) {
        return FIELD_GRADES.put(this, newGrade, isStrictFieldValidation());
    }


    /**
     * Set the courseSourcedId.
     *
     * @param newCourseSourcedId the courseSourcedId to set
     * @return the FIELD_COURSE_SOURCED_ID
     */
    public String setCourseSourcedId(String newCourseSourcedId) {
        return FIELD_COURSE_SOURCED_ID.put(this, newCourseSourcedId, isStrictFieldValidation());
    }


    /**
     * Set the classCode.
     *
     * @param newClassCode the classCode to set
     * @return the FIELD_CLASS_CODE
     */
    public String setClassCode(String newClassCode) {
        return FIELD_CLASS_CODE.put(this, newClassCode, isStrictFieldValidation());
    }


    /**
     * Set the classType.
     *
     * @param newClassType the classType to set
     * @return the FIELD_CLASS_TYPE
     */
    public ClassType setClassType(ClassType newClassType) {
        return FIELD_CLASS_TYPE.put(this, newClassType, isStrictFieldValidation());
    }


    /**
     * Set the location.
     *
     * @param newLocation the location to set
     * @return the FIELD_LOCATION
     */
    public String setLocation(String newLocation) {
        return FIELD_LOCATION.put(this, newLocation, isStrictFieldValidation());
    }


    /**
     * Set the schoolSourcedId.
     *
     * @param newSchoolSourcedId the schoolSourcedId to set
     * @return the FIELD_SCHOOL_SOURCED_ID
     */
    public String setSchoolSourcedId(String newSchoolSourcedId) {
        return FIELD_SCHOOL_SOURCED_ID.put(this, newSchoolSourcedId, isStrictFieldValidation());
    }


    /**
     * Set the termSourcedIds.
     *
     * @param newTermSourcedIds the termSourcedIds to set
     * @return the FIELD_TERM_SOURCED_IDS
     */
    public List<String> setTermSourcedIds(List<String> newTermSourcedIds) {
        return FIELD_TERM_SOURCED_IDS.put(this, newTermSourcedIds, isStrictFieldValidation());
    }


    /**
     * Set the subjects.
     *
     * @param newSubjects the subjects to set
     * @return the FIELD_SUBJECTS
     */
    public List<String> setSubjects(List<String> newSubjects) {
        return FIELD_SUBJECTS.put(this, newSubjects, isStrictFieldValidation());
    }


    /**
     * Set the sourcedId.
     *
     * @param newSourcedId the sourcedId to set
     * @return the FIELD_SOURCED_ID
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }
}
