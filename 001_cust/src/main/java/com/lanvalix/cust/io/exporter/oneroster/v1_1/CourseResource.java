package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

/**
 * An authoritative rendering of the OneRoster 1.1 "CourseResource" entity.
 *
 */
public class CourseResource extends OneRosterBean {

    /**
     * Default serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link OneRosterBeanType} associated with this entity.
     */
    public static final OneRosterBeanType<CourseResource> TYPE = new OneRosterBeanType<CourseResource>("oneroster.v1_1.csv.courseResources") {
        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getStandardFields() */
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    CourseResource.FIELD_TITLE,
                    CourseResource.FIELD_COURSE_SOURCED_ID,
                    CourseResource.FIELD_RESOURCE_SOURCED_ID);

            return fields;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Optional - The text title for the course resource.
     */
    public static final Field<String> FIELD_TITLE = new Field<String>("title", false);

    /**
     * Mandatory - The sourcedId of the related Course.
     */
    public static final Field<String> FIELD_COURSE_SOURCED_ID = new Field<String>("courseSourcedId", Course.TYPE, true);

    /**
     * Mandatory - The sourcedId of the related Resource item.
     */
    public static final Field<String> FIELD_RESOURCE_SOURCED_ID = new Field<String>("resourceSourcedId", Resource.TYPE, true);


    /**
     * Constructs a new <tt>CourseResource</tt> instance.
     */
    public CourseResource() {}

    /**
     * Constructs a new <tt>CourseResource</tt> instance with the specified <tt>sourcedId</tt>.
     * 
     * @param sourcedId the <tt>sourcedId</tt> to associate with this instance; if a randomly generated UUID is desired,
     *        consider using {@link #CourseResource()}
     */
    public CourseResource(String sourcedId) {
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
     * Get the course sourcedId.
     * 
     * @return the courseSourcedId
     */
    public String getCourseSourcedId() {
        return FIELD_COURSE_SOURCED_ID.get(fieldMap);
    }


    /**
     * Get the resourceSourcedId.
     * 
     * @return the resourceSourcedId
     */
    public String getResourceSourcedId() {
        return FIELD_RESOURCE_SOURCED_ID.get(fieldMap);
    }


    /**
     * Set the courseSourcedId.
     * 
     * @param newClassSourcedId the courseSourcedId to set
     * @return the FIELD_COURSE_SOURCED_ID
     */
    public String setCourseSourcedId(String newClassSourcedId) {
        return FIELD_COURSE_SOURCED_ID.put(this, newClassSourcedId, isStrictFieldValidation());
    }


    /**
     * Set the resourceSourcedId.
     * 
     * @param newResourceSourcedId the resourceSourcedId to set
     * @return the FIELD_RESOURCE_SOURCED_ID
     */
    public String setResourceSourcedId(String newResourceSourcedId) {
        return FIELD_RESOURCE_SOURCED_ID.put(this, newResourceSourcedId, isStrictFieldValidation());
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
     * Set the sourcedId.
     * 
     * @param newSourcedId the sourcedId to set
     * @return the FIELD_SOURCED_ID
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }
}
