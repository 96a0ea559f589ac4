package com.lanvalix.cust.io.exporter.oneroster;

import com.lanvalix.cust.util.MultipleRuntimeException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * a OneRoster object exported as part of a Bulk Upload
 *
 */
public abstract class OneRosterBean implements Serializable {

    private static final long serialVersionUID = 1L;
    protected Map<Field, Object> fieldMap;
    protected boolean strictFieldValidation = true;
    

    public OneRosterBean() {
        fieldMap = new HashMap<Field, Object>();
    }

    /**
     * Creates a OneRosterBean with a specific ID (this is the OneRoster
     * "sourcedId" field).
     *
     * @param id the OneRoster "sourcedId"
     * @param strictFieldValidation if this is <code>true</code> then when
     * setting values, the values for a field must be valid as defined in its
     * validator.
     */
    public OneRosterBean(String id, boolean strictFieldValidation) {
        this();
        setStrictFieldValidation(strictFieldValidation);
        getBeanType().getIdField().put(this, id, isStrictFieldValidation());
    }

    @Override
    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    public OneRosterBean clone() {
        OneRosterBean returnValue = null;
        try {
            String uid = (String) getBeanType().getIdField().get(fieldMap);
            Constructor<? extends OneRosterBean> constructor = this.getClass().getConstructor();
            returnValue = (OneRosterBean) constructor.newInstance();

            for (Map.Entry<Field, Object> entry : fieldMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    Collection collection = (Collection) value;
                    List tmp = new ArrayList(collection.size());
                    tmp.addAll(collection);
                    value = tmp;
                }
                returnValue.fieldMap.put(entry.getKey(), value);
            }
            
            returnValue.setStrictFieldValidation(strictFieldValidation);

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return returnValue;
    }

    /**
     * Gets whether field values are validated.
     *
     * @return
     */
    public boolean isStrictFieldValidation() {
        return strictFieldValidation;
    }

    /**
     * Sets whether to validate field values.
     *
     * @param newValue
     */
    public void setStrictFieldValidation(boolean newValue) {
        this.strictFieldValidation = newValue;
    }
    
    //----------------
    // standard values "status" and "dateLastModified"
    //----------------
    
    

    /**
     * Gets the status for this object.
     *
     * @return <code>null</code> if there is no status.
     */
    public String getStatus() {
        return OneRosterBeanType.FIELD_STATUS.get(fieldMap);
    }

    /**
     * Gets the <code>dateLastModified</code> for this object.
     *
     * @return <code>null</code> if there is no last modified date.
     */
    public String getDateLastModified() {
        return OneRosterBeanType.FIELD_DATE_LAST_MODIFIED.get(fieldMap);
    }

    /**
     * Sets the status for this object.
     *
     * @param newStatus
     */
    public String setStatus(String newStatus) {
        return OneRosterBeanType.FIELD_STATUS.put(this, newStatus, isStrictFieldValidation());
    }

    /**
     * Sets the <code>dateLastModified</code> for this object.
     *
     * @param newDate
     */
    public String setDateLastModified(String newDate) throws ParseException {
        return OneRosterBeanType.FIELD_DATE_LAST_MODIFIED.put(this, newDate, isStrictFieldValidation());
    }

    public abstract OneRosterBeanType getBeanType();
    
    /**
     * Checks to make sure all fields are valid.
     *
     */
    public void validateFields() {
        List<RuntimeException> exceptions = new ArrayList<RuntimeException>();
        for (Field f : (Collection<Field>) getBeanType().getFields().values()) {
            try {
                f.validate(this, f.get(fieldMap));
            } catch (RuntimeException e) {
                exceptions.add(e);
            }
        }
        if (exceptions.size() == 1) {
            throw exceptions.get(0);
        } else if (exceptions.size() > 1) {
            throw new MultipleRuntimeException(exceptions);
        }
    }

    @Override
    public String toString() {
        return getBeanType().getSimpleName() + "[ " + fieldMap.toString() + " ]";
    }

    /**
     * Drops relationship values that refer to beans not in the given map, and
     * removes fields left without a valid relationship.
     *
     * @param beans
     * @return the fields that were removed
     */
    public Collection<Field> removeInvalidRelationships(Map<BeanId, OneRosterBean> beans) {
        @SuppressWarnings("UseOfObsoleteCollectionType")
        Collection<Field> returnValue = new LinkedList<Field>();
        for (Field field : (Collection<Field>) getBeanType().getFields().values()) {
            OneRosterBeanType relationshipType = field.getRelationshipType();
            if (relationshipType != null) {
                Object myValue = fieldMap.get(field);
                if (!validateRelationships(field, myValue, relationshipType, beans)) {
                    Object o = fieldMap.remove(field);
                    if (o != null) {
                        returnValue.add(field);
                    }
                }
            }
        }
        return returnValue;
    }

    private boolean validateRelationships(Field field, Object value, OneRosterBeanType relationshipType, Map<BeanId, OneRosterBean> beans) {
        if (value instanceof String) {
            BeanId id = new BeanId(relationshipType, (String) value);
            return beans.containsKey(id);
        } else if (value instanceof Collection) {
            Iterator iter = ((Collection) value).iterator();
            while (iter.hasNext()) {
                if (!validateRelationships(field, iter.next(), relationshipType, beans)) {
                    try {
                        iter.remove();
                    } catch (RuntimeException e) {
                        throw e;
                    }
                }
            }
            return ((Collection) value).size() > 0;
        } else if (value == null) {
            return false;
        } else {
            throw new IllegalArgumentException("Unexpected value for field \"" + field.toString() + "\": " + value + " (" + value.getClass().getName() + ")");
        }
    }

    public BeanId getBeanId() {
        return new BeanId(getBeanType(), (String) getBeanType().getIdField().get(fieldMap));
    }

    public LinkedHashMap<String, Object> getMap() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (Field f : (Collection<Field>) getBeanType().getFields().values()) {
            map.put(f.toString(), fieldMap.get(f));
        }
        return map;
    }
}
