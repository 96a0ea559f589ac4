/*
 * Defines the enrollment record of the export as a OneRosterBean whose values live in the
 * inherited fieldMap and are read and written through static Field descriptors. The anonymous TYPE
 * names the columns and picks the sourced id as the record key, and getBeanType hands TYPE to the
 * base class. Each getter reads its field from fieldMap. Each setter calls Field.put with this
 * bean and the strict-validation flag from the constructor, and returns what put returns.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

public class Enrollment extends OneRosterBean
{

    private static final long serialVersionUID = 1L;

    /**
     * getStandardFields builds its map only when it is called, so it can name
     * FIELD_CLASS_SOURCED_ID and the other fields declared below TYPE. The fields are assigned by
     * the time the method runs.
     */
    public static final OneRosterBeanType<Enrollment> TYPE = new OneRosterBeanType<Enrollment>("oneroster.v0.csv.enrollments")
    {
        @Override
        public LinkedHashMap<String, Field> getStandardFields()
        {
            return groupByName(FIELD_SOURCED_ID, FIELD_CLASS_SOURCED_ID, FIELD_SCHOOL_SOURCED_ID, FIELD_USER_SOURCED_ID,
                FIELD_ROLE, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED, FIELD_PRIMARY);
        }

        @Override
        public Field<String> getIdField()
        {
            return FIELD_SOURCED_ID;
        }

    };

    /**
     * Class here resolves to this package's Class bean, not java.lang.Class, because a type in the
     * same package shadows the implicit java.lang import.
     */
    public static final Field<String> FIELD_CLASS_SOURCED_ID = new Field<String>("classSourcedId", Class.TYPE, true);
    public static final Field<String> FIELD_SCHOOL_SOURCED_ID = new Field<String>("schoolSourcedId", Organization.TYPE,
        true);
    public static final Field<String> FIELD_USER_SOURCED_ID = new Field<String>("userSourcedId", User.TYPE, true);
    /**
     * The trailing strings are the role values handed to Field. User.FIELD_ROLE passes the same
     * seven words in a different order.
     */
    public static final Field<String> FIELD_ROLE = new Field<String>("role", true, "student", "teacher", "parent",
        "guardian", "relative", "aide", "administrator");
    /**
     * Only a name is given, so no referenced type, flag or value list is passed.
     */
    public static final Field<Boolean> FIELD_PRIMARY = new Field<Boolean>("primary");

    public Enrollment()
    {

    }

    /**
     * The flag stored here is what every setter below reads back through isStrictFieldValidation.
     */
    public Enrollment(String uid, boolean strictFieldValidation)
    {
        super(uid, strictFieldValidation);
    }

    @Override
    public OneRosterBeanType getBeanType()
    {
        return TYPE;
    }

    /**
     * Reads the shared OneRosterBeanType.FIELD_SOURCED_ID, the same descriptor that getIdField
     * returns, so this getter and setSourcedId work on the record key.
     */
    public String getSourcedId()
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    public String getClassSourcedId()
    {
        return FIELD_CLASS_SOURCED_ID.get(fieldMap);
    }

    public String getSchoolSourcedId()
    {
        return FIELD_SCHOOL_SOURCED_ID.get(fieldMap);
    }

    public String getUserSourcedId()
    {
        return FIELD_USER_SOURCED_ID.get(fieldMap);
    }

    public String getRole()
    {
        return FIELD_ROLE.get(fieldMap);
    }

    public Boolean getPrimary()
    {
        return FIELD_PRIMARY.get(fieldMap);
    }

    /**
     * Setters are typed like their field, so setPrimary returns Boolean and the others return
     * String.
     */
    public String setClassSourcedId(String newClassSourcedId)
    {
        return FIELD_CLASS_SOURCED_ID.put(this, newClassSourcedId, isStrictFieldValidation());
    }

    public String setSchoolSourcedId(String newSchoolSourcedId)
    {
        return FIELD_SCHOOL_SOURCED_ID.put(this, newSchoolSourcedId, isStrictFieldValidation());
    }

    public String setUserSourcedId(String newUserSourcedId)
    {
        return FIELD_USER_SOURCED_ID.put(this, newUserSourcedId, isStrictFieldValidation());
    }

    public String setRole(String newRole)
    {
        return FIELD_ROLE.put(this, newRole, isStrictFieldValidation());
    }

    public Boolean setPrimary(Boolean newValue)
    {
        return FIELD_PRIMARY.put(this, newValue, isStrictFieldValidation());
    }

    public String setSourcedId(String newSourcedId)
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }

}
