package com.lanvalix.cust.io.exporter.oneroster;

import java.util.Date;
import java.util.LinkedHashMap;

public abstract class OneRosterBeanType<T extends OneRosterBean> {
    /** Field to represent the standard {@code status} field. */
    public static final Field<String> FIELD_STATUS =
            new Field<>("status", false, new String[] {"active", "inactive", "tobedeleted"});

    /**
     * Field to represent the standard {@code dateLastModified} field. This is not required and
     * has no candidates.
     */
    public static final Field<Date> FIELD_DATE_LAST_MODIFIED =
            new Field<>("dateLastModified");

    /**
     * Field that represents the standard {@code sourcedId} field. This field is the id value from
     * the source database. Sub-classes should add their respective ids to whatever beans they
     * create.
     */
    public static final Field<String> FIELD_SOURCED_ID =
            new Field<>("sourcedId", true, new String[0]);

    /** The bean type name with package specifier. */
    private final String fullName;
    /** The bean type name without package specifier. */
    private String simpleName;
    /** Fields added to this bean after its instantiation. */
    private LinkedHashMap<String, Field> extraFields = new LinkedHashMap<>();


    /**
     * Protected constructor for bean type objects. Creating a bean type helps remember how to
     * create beans of a particular type.
     * 
     * @param fullName the full name of this bean type
     */
    protected OneRosterBeanType(String fullName) {
        this.fullName = fullName;
        this.simpleName = fullName.substring(fullName.lastIndexOf(".") + 1);
    }

    /**
     * Returns the fully classified name for this type of bean.
     * 
     * @return the fully classified name
     */
    public String getFullName() {
        return this.fullName;
    }

    /**
     * Returns the name of this bean type, without a package prefix, if any.
     * 
     * @return the name of this bean type
     */
    public String getSimpleName() {
        return this.simpleName;
    }

    /**
     * Adds a field to this bean type. This field will exist only while this bean type is in memory.
     * 
     * @param field field to add to this bean type
     */
    public void addField(Field field) {
        this.extraFields.put(field.toString(), field);
    }

    /**
     * Specifies the field that houses the bean id for this bean type.
     * 
     * @return the id field of this bean type
     */
    public abstract Field<String> getIdField();

    /**
     * Gets a map of all the standard field names that make up a bean of this type.
     * 
     * @return the standard field map
     */
    public abstract LinkedHashMap<String, Field> getStandardFields();

    /**
     * Gets a map of all the field names that make up a bean of this type, both standard and extra
     * fields specific to the instance of this type of bean.
     * 
     * @return the field map
     */
    public LinkedHashMap<String, Field> getFields() {
        LinkedHashMap<String, Field> returnValue = getStandardFields();
        returnValue.putAll(extraFields);
        return returnValue;
    }

    /**
     * Groups an array of fields into a linked hash map by field name, in the same order as
     * supplied. Useful for sub-classes implementing this class.
     * 
     * @param fields fields to convert to a map
     * @return a map of the passed-in fields by list order
     */
    protected LinkedHashMap<String, Field> groupByName(Field... fields) {
        LinkedHashMap<String, Field> returnValue = new LinkedHashMap<>();

        for (Field f : fields) {
            returnValue.put(f.toString(), f);
        }

        return returnValue;
    }

    /**
     * Removes a field name from this bean type.
     * 
     * @param field field to remove from this bean type
     * @return {@code true} if this bean type had that field registered, otherwise {@code false}
     */
    public boolean removeField(Field field) {
        if (this.extraFields.remove(field.toString()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Converts this bean type to its full name for use in looking it up in maps.
     * 
     * @return the full bean type name
     */
    @Override
    public String toString() {
        return this.fullName;
    }
}
