package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * An authoritative rendering of the OneRoster 1.1 "Course" entity.
 *
 */
public class Course extends OneRosterBean {
    /**
     * Default serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link OneRosterBeanType} associated with this entity
     */
    public static final OneRosterBeanType<Course> TYPE = new OneRosterBeanType<Course>("oneroster.v1_1.csv.courses") {
        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getStandardFields() */
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    Course.SCHOOL_YEAR_SOURCED_ID,
                    Course.FIELD_TITLE,
                    Course.FIELD_COURSE_CODE,
                    Course.FIELD_GRADES,
                    Course.FIELD_ORG_SOURCED_ID,
                    Course.FIELD_SUBJECTS,
                    Course.FIELD_SUBJECT_CODES);

            return fields;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Optional - The sourcedId of the related school year academic session. Can be null.
     */
    public static final Field<String> SCHOOL_YEAR_SOURCED_ID = new Field<String>("schoolYearSourcedId", AcademicSession.TYPE);

    /**
     * Mandatory - The title of the course.
     */
    public static final Field<String> FIELD_TITLE = new Field<String>("title", true);

    /**
     * Optional - The code of the course.
     */
    public static final Field<String> FIELD_COURSE_CODE = new Field<String>("courseCode");

    /**
     * Optional - The grade levels associated with the course.
     */
    public static final Field<List<GradeLevel>> FIELD_GRADES = new Field<List<GradeLevel>>("grades");

    /**
     * Mandatory - The sourcedId of the org unit responsible for this course.
     */
    public static final Field<String> FIELD_ORG_SOURCED_ID = new Field<String>("orgSourcedId", Organization.TYPE, true);

    /**
     * Optional - The one or more subjects associated with the course.
     */
    public static final Field<List<String>> FIELD_SUBJECTS = new Field<List<String>>("subjects");

    public static final Field<List<String>> FIELD_SUBJECT_CODES = new Field<List<String>>("subjectCodes");


    /**
     * Constructs a new <tt>Course</tt> instance with a random UUID generated as its <tt>sourcedId</tt>.
     */
    public Course() {
        setStrictFieldValidation(false);
    }

    /**
     * Constructs a new <tt>Course</tt> instance with the specified <tt>sourcedId</tt>.
     * 
     * @param sourcedId the <tt>sourcedId</tt> to associate with this instance; if a randomly generated UUID is desired,
     *        consider using {@link #Course()}
     */
    public Course(String sourcedId) {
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
     * Get the school year id.
     * 
     * @return the schoolYearSourcedId
     */
    public String getSchoolYearId() {
        return SCHOOL_YEAR_SOURCED_ID.get(fieldMap);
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
     * Get the course code.
     * 
     * @return the courseCode
     */
    public String getCourseCode() {
        return FIELD_COURSE_CODE.get(fieldMap);
    }


    /**
     * Get the grades.
     * 
     * @return the grades
     */
    public List<GradeLevel> getGrades() {
        return FIELD_GRADES.get(fieldMap);
    }


    /**
     * Get the org sourcedId.
     * 
     * @return the orgSourcedId
     */
    public String getOrgSourcedId() {
        return FIELD_ORG_SOURCED_ID.get(fieldMap);
    }


    /**
     * Get the subjects.
     * 
     * @return the subjects
     */
    public List<String> getSubjects() {
        return FIELD_SUBJECTS.get(fieldMap);
    }


    /**
     * Get the subject code.
     * 
     * @return the subjectCodes
     */
    public List<String> getSubjectCodes() {
        return FIELD_SUBJECT_CODES.get(fieldMap);
    }


    /**
     * Set the school year id.
     * 
     * @param newSchoolYearId the schoolYearId to set
     * @return the SCHOOL_YEAR_SOURCED_ID
     */
    public String setSchoolYearId(String newSchoolYearId) {
        return SCHOOL_YEAR_SOURCED_ID.put(this, newSchoolYearId, isStrictFieldValidation());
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
     * Set the course code.
     * 
     * @param newCourseCode the courseCode to set
     * @return the FIELD_COURSE_CODE
     */
    public String setCourseCode(String newCourseCode) {
        return FIELD_COURSE_CODE.put(this, newCourseCode, isStrictFieldValidation());
    }


    /**
     * Set the grades.
     * 
     * @param newGrades the grades to set
     * @return the FIELD_GRADES
     */
    public List<GradeLevel> setGrades(List<GradeLevel> newGrades) {
        return FIELD_GRADES.put(this, newGrades, isStrictFieldValidation());
    }


    /**
     * Set the org sourcedId.
     * 
     * @param newOrgSourcedId the orgSourcedId to set
     * @return the FIELD_ORG_SOURCED_ID
     */
    public String setOrgSourcedId(String newOrgSourcedId) {
        return FIELD_ORG_SOURCED_ID.put(this, newOrgSourcedId, isStrictFieldValidation());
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
     * Set the subject code.
     * 
     * @param newSubjectCodes the subjectCodes to set
     * @return the FIELD_SUBJECT_CODES
     */
    public List<String> setSubjectCodes(List<String> newSubjectCodes) {
        return FIELD_SUBJECT_CODES.put(this, newSubjectCodes, isStrictFieldValidation());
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
