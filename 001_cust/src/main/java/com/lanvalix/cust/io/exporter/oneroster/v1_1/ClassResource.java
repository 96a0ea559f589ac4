/*
 * Models one OneRoster v1.1 row that links a class to a resource, keeping its values in the
 * inherited fieldMap under static Field descriptors. TYPE lists the row's standard fields: the
 * shared sourcedId, status and dateLastModified, then title, classSourcedId and resourceSourcedId.
 * It also names sourcedId as the id field. Getters read each value from fieldMap through its
 * Field, and setters write through Field.put together with the bean's current strict-validation
 * flag.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

public class ClassResource extends OneRosterBean {
    private static final long serialVersionUID = 1L;
    /**
     * The anonymous type reads FIELD_TITLE and the other fields declared below only when
     * getStandardFields is called, not while TYPE itself is built.
     */
    public static final OneRosterBeanType<ClassResource> TYPE = new OneRosterBeanType<ClassResource>("oneroster.v1_1.csv.classResources") {
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    ClassResource.FIELD_TITLE,
                    ClassResource.FIELD_CLASS_SOURCED_ID,
                    ClassResource.FIELD_RESOURCE_SOURCED_ID);

            return fields;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    public static final Field<String> FIELD_TITLE = new Field<String>("title", false);

    /**
     * Passing Class.TYPE ties this sourced-id column to class beans, while the title field carries
     * no bean type.
     */
    public static final Field<String> FIELD_CLASS_SOURCED_ID = new Field<String>("classSourcedId", Class.TYPE, true);

    /**
     * Resource.TYPE plays the same role here for the referenced resource.
     */
    public static final Field<String> FIELD_RESOURCE_SOURCED_ID = new Field<String>("resourceSourcedId", Resource.TYPE, true);


    public ClassResource() {
        // With strict validation off, every setter below passes false to Field.put; the String
        // constructor instead hands false to the superclass constructor.
        setStrictFieldValidation(false);
    }

    public ClassResource(String sourcedId) {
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
     * @return the classSourcedId
     */
    public String getClassSourcedId() {
        return FIELD_CLASS_SOURCED_ID.get(fieldMap);
    }


    /**
     * @return the resourceSourcedId
     */
    public String getResourceSourcedId() {
        return FIELD_RESOURCE_SOURCED_ID.get(fieldMap);
    }


    /**
     * Set the classSourcedId.
     * 
     * @param newClassSourcedId the classSourcedId to set
     * @return the FIELD_CLASS_SOURCED_ID
     */
    public String setClassSourcedId(String newClassSourcedId) {
        // Returns whatever Field.put returns for this bean.
        return FIELD_CLASS_SOURCED_ID.put(this, newClassSourcedId, isStrictFieldValidation());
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
