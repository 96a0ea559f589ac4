package com.lanvalix.cust.io.exporter.oneroster;

import java.util.LinkedHashMap;

/**
 * a descriptor for a type of OneRoster object
 *
 */
public abstract class OneRosterBeanType<T extends OneRosterBean> {


    // the following fields are standard for all bean types

    /**
     * Field for a OneRoster object's "sourcedId".
     *
     */
    public static final Field<String> FIELD_SOURCED_ID = new Field<String>("sourcedId", true);

    /**
     * Field for a OneRoster object's "status".
     *
     */
    public static final Field<String> FIELD_STATUS = new Field<String>("status", false, "active", "inactive", "tobedeleted");

    /**
     * Field for a OneRoster object's "dateLastModified".
     *
     */
    public static final Field<String> FIELD_DATE_LAST_MODIFIED = new Field<String>("dateLastModified");
    private final String fullName;
    private String simpleName;
    private LinkedHashMap<String, Field> extraFields = new LinkedHashMap<String, Field>();

    /**
     * Creates a new OneRoster object type.
     *
     * @param fullName
     */
    protected OneRosterBeanType(String fullName) {
        this.fullName = fullName;
        simpleName = fullName.substring(fullName.lastIndexOf(".") + 1);
    }

    /**
     * Gets the full name of this OneRoster object.
     *
     * @return
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Gets the simple name of this OneRoster object.
     *
     * @return
     */
    public String getSimpleName() {
        return simpleName;
    }

    /**
     * Adds a field to this OneRoster object.
     *
     * @param field
     */
    public void addField(Field field) {
        extraFields.put(field.toString(), field);
    }

    /**
     * Gets the field holding this object's ID.
     *
     * @return
     */
    public abstract Field<String> getIdField();

    /**
     * Gets the default (standard) fields for the object as a Map.
     *
     * @return
     */
    public abstract LinkedHashMap<String, Field> getStandardFields();

    /**
     * Gets the standard fields plus any extra fields for the object as a Map.
     *
     * @return
     */
    public LinkedHashMap<String, Field> getFields() {
        LinkedHashMap<String, Field> returnValue = getStandardFields();
        returnValue.putAll(extraFields);
        return returnValue;
    }

    protected LinkedHashMap<String, Field> groupByName(Field... fields) {
        LinkedHashMap<String, Field> returnValue = new LinkedHashMap<String, Field>();
        for (Field f : fields) {
            returnValue.put(f.toString(), f);
        }
        return returnValue;
    }

    /**
     * Removes all extra fields from this OneRoster object.
     *
     */
    public void clearExtraFields() {
        extraFields.clear();
    }

    /**
     * Removes the field from this OneRoster object.
     *
     * @param field
     * @return
     */
    public boolean removeField(Field field) {
        return extraFields.remove(field.toString()) != null;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
