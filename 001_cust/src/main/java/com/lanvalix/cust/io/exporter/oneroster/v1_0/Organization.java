/*
 * Defines the organization record of the export as a OneRosterBean whose values sit in the
 * inherited fieldMap. The anonymous TYPE lists ten columns, including three metadata entries, and
 * returns the sourced id from getIdField. Getters read through static Field descriptors. Setters
 * call Field.put with this bean and its strict-validation flag. FIELD_PARENT_SOURCED_ID points
 * back at this same TYPE, so one organization can name another as its parent.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

public class Organization extends OneRosterBean
    {

    private static final long serialVersionUID = 1L;

    /**
     * getStandardFields is evaluated when it is called, not when TYPE is built, so it can list
     * fields declared further down.
     */
    public static final OneRosterBeanType<Organization> TYPE = new OneRosterBeanType<Organization>("oneroster.v0.csv.orgs")
    {
        @Override
        public LinkedHashMap<String, Field> getStandardFields()
        {
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED, FIELD_NAME, FIELD_TYPE,
                FIELD_IDENTIFIER, FIELD_METADATA_CLASSIFICATION, FIELD_METADATA_GENDER, FIELD_METADATA_BOARDING,
                FIELD_PARENT_SOURCED_ID);
        }

        @Override
        public Field<String> getIdField()
        {
            return FIELD_SOURCED_ID;
        }

    };

    public static final Field<String> FIELD_NAME = new Field<String>("name", true);
    /**
     * The four strings are the organization kinds given to Field, together with the true flag that
     * FIELD_NAME also passes.
     */
    public static final Field<String> FIELD_TYPE = new Field<String>("type", true, "school", "local", "state", "national");

    public static final Field<String> FIELD_IDENTIFIER = new Field<String>("identifier");
    /**
     * The dotted name puts this column under metadata. Like gender, it passes false where name and
     * type pass true, but it still supplies a value list.
     */
    public static final Field<String> FIELD_METADATA_CLASSIFICATION = new Field<String>("metadata.classification", false,
        "charter", "private", "public");
    public static final Field<String> FIELD_METADATA_GENDER = new Field<String>("metadata.gender", false, "female", "male",
        "mixed");
    public static final Field<Boolean> FIELD_METADATA_BOARDING = new Field<Boolean>("metadata.boarding");
    /**
     * Static fields are initialized in textual order, so TYPE must stay declared above this line.
     * If this field moved above TYPE, it would capture null as its referenced type.
     */
    public static final Field<String> FIELD_PARENT_SOURCED_ID = new Field<String>("parentSourcedId", TYPE);

    public Organization()
    {

    }

    public Organization(String uid, boolean strictFieldValidation)
    {
        super(uid, strictFieldValidation);
    }

    @Override
    public OneRosterBeanType getBeanType()
    {
        return TYPE;
    }

    public String getSourcedId()
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    public String getName()
    {
        return FIELD_NAME.get(fieldMap);
    }

    public String getType()
    {
        return FIELD_TYPE.get(fieldMap);
    }

    public String getIdentifier()
    {
        return FIELD_IDENTIFIER.get(fieldMap);
    }

    public String getMetadataClassification()
    {
        return FIELD_METADATA_CLASSIFICATION.get(fieldMap);
    }

    /**
     * The accessor names for gender and boarding drop the metadata prefix that their field names
     * carry.
     */
    public String getGender()
    {
        return FIELD_METADATA_GENDER.get(fieldMap);
    }

    public Boolean getBoarding()
    {
        return FIELD_METADATA_BOARDING.get(fieldMap);
    }

    public String getParentSourcedId()
    {
        return FIELD_PARENT_SOURCED_ID.get(fieldMap);
    }

    public String setName(String newName)
    {
        return FIELD_NAME.put(this, newName, isStrictFieldValidation());
    }

    public String setType(String newType)
    {
        return FIELD_TYPE.put(this, newType, isStrictFieldValidation());
    }

    public String setIdentifier(String newIdentifier)
    {
        return FIELD_IDENTIFIER.put(this, newIdentifier, isStrictFieldValidation());
    }

    public String setMetadataClassification(String newClassification)
    {
        return FIELD_METADATA_CLASSIFICATION.put(this, newClassification, isStrictFieldValidation());
    }

    public String setGender(String newGender)
    {
        return FIELD_METADATA_GENDER.put(this, newGender, isStrictFieldValidation());
    }

    public Boolean setBoarding(Boolean newValue)
    {
        return FIELD_METADATA_BOARDING.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * The value is meant to be the sourced id of another Organization, because this field
     * references Organization.TYPE itself.
     */
    public String setParentSourcedId(String newParentSourcedId)
    {
        return FIELD_PARENT_SOURCED_ID.put(this, newParentSourcedId, isStrictFieldValidation());
    }

    /**
     * Writes the record key through the shared FIELD_SOURCED_ID descriptor that TYPE names as its
     * id field.
     */
    public String setSourcedId(String newSourcedId)
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }

    }
