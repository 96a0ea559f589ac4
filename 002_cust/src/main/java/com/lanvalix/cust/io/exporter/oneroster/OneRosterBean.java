package com.lanvalix.cust.io.exporter.oneroster;

import com.lanvalix.cust.util.MultipleRuntimeException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of OneRoster beans. Field values live in fieldMap, keyed by Field, and are read and written
 * through Field.get and Field.put.
 */
public abstract class OneRosterBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Map containing field values for this bean. It should only be accessed through
     * {@link Field#get(Map)} and {@link Field#put(OneRosterBean, Object)}.
     */
    protected Map<Field, Object> fieldMap;

    /**
     * Whether or not fields added to this bean should be validated. Default is {@code true}.
     */
    protected boolean strictFieldValidation;

    /**
     * Creates a bean with no field values and strict field validation enabled.
     */
    public OneRosterBean() {
        // A HashMap does not keep field order. getMap() returns fields in the bean type's declared
        // order.
        fieldMap = new HashMap<>();
        strictFieldValidation = true;
    }

    /**
     * Creates a new bean with the specified sourcedId.
     * 
     * @param sourcedId the sourcedId for the bean
     * @param enableStrictFieldValidation whether or not data fields in this bean can be subjected
     *        to strict input data validation when added to this bean with
     *        {@link Field#put(OneRosterBean, Object)}.
     */
    public OneRosterBean(String sourcedId, boolean enableStrictFieldValidation) {
        this();
        setStrictFieldValidation(enableStrictFieldValidation);
        // Strictness must be set before this put, which uses it. getBeanType() is called from the
        // constructor, so overrides must not rely on subclass instance fields.
        getBeanType().getIdField().put(this, sourcedId, isStrictFieldValidation());
    }

    /**
     * Creates a clone of the current bean with all references to data objects contained in the
     * clone instead of the original bean.
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public OneRosterBean clone() {
        try {
            String uid = (String) getBeanType().getIdField().get(this.fieldMap);
            // Requires a public no-arg constructor. Without one, the checked exception is wrapped
            // in a RuntimeException below.
            Constructor ctor = this.getClass().getConstructor();
            OneRosterBean clone = (OneRosterBean) ctor.newInstance();
            Object value;

            for (Map.Entry<Field, Object> entry : this.fieldMap.entrySet()) {
                value = entry.getValue();
                // Collections are copied into a new ArrayList, so adding or removing in the clone
                // leaves the original alone. The elements are shared, and any collection type
                // becomes a List.
                if (value instanceof Collection) {
                    Collection collection = (Collection) value;
                    List arrayList = new ArrayList(collection.size());
                    arrayList.addAll(collection);

                    value = arrayList;
                }
                // Values go straight into the map, so the clone does no field validation.
                clone.fieldMap.put(entry.getKey(), value);
            }

            // Copied last. The no-arg constructor always sets it to true.
            clone.setStrictFieldValidation(this.strictFieldValidation);
            return clone;

        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are. Checked reflection exceptions are
            // wrapped below.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Determines whether fields are validated against their declared candidate values.
     *
     * @return whether fields are validated against candidates
     */
    public boolean isStrictFieldValidation() {
        return strictFieldValidation;
    }

    /**
     * Set strict validation against candidates for {@code this} bean. Serves as a default when
     * fields are added using {@link Field#put(OneRosterBean, Object)}.
     *
     * @param strictFieldValidation whether or not field candidates are strictly enforced in
     *        subsequent field updates; default=true
     */
    public void setStrictFieldValidation(boolean strictFieldValidation) {
        this.strictFieldValidation = strictFieldValidation;
    }

    public String getStatus() {
        return OneRosterBeanType.FIELD_STATUS.get(fieldMap);
    }

    public Date getDateLastModified() {
        return OneRosterBeanType.FIELD_DATE_LAST_MODIFIED.get(fieldMap);
    }

    public String setStatus(String status) {
        return OneRosterBeanType.FIELD_STATUS.put(OneRosterBean.this, status, isStrictFieldValidation());
    }

    public Date setDateLastModified(Date date) {
        return OneRosterBeanType.FIELD_DATE_LAST_MODIFIED.put(OneRosterBean.this, date, isStrictFieldValidation());
    }

    /**
     * Returns an an instance of the bean type representing this bean class. Is not static as static
     * methods cannot be overridden, and some sub-classes of beans may have sub-classes of
     * {@link OneRosterBeanType} with more specific implementations. When implementing this method,
     * use the appropriate field for the implementing class.
     * 
     * @return a bean type of the appropriate kind for this class
     */
    public abstract OneRosterBeanType getBeanType();

    /**
     * Validates the data items for this bean based on its declared candidates.
     * 
     * @throws RuntimeException if any of the fields fail to validate. Will be a
     *         {@link MultipleRuntimeException} if more than one field fails validation.
     * @throws FieldValidationRuntimeException if any of the fields in this bean fail validation.
     */
    public void validateFields() {
        List<RuntimeException> list = new ArrayList<>();

        // Every declared field is checked even after earlier failures. Map entries for undeclared
        // fields are not validated.
        for (Field field : (Collection<Field>) getBeanType().getFields().values()) {
            try {
                field.validate(this, field.get(fieldMap));
            } catch (RuntimeException e) {
                list.add(e);
            }
        }

        // A single failure is thrown as itself. Several are combined into a
        // MultipleRuntimeException.
        if (list.size() == 1) {
            throw list.get(0);
        } else if (list.size() > 1) {
            throw new MultipleRuntimeException(list);
        }
    }

    /** Prints the bean in bean-wrapper terms. */
    @Override
    public String toString() {
        return getBeanType().getSimpleName() + "[ " + fieldMap.toString() + " ]";
    }

    /**
     * For each of this bean's relationship fields, remove id's that do not reference an existing
     * bean. If one field had its data removed, no exception will be thrown; instead, that field
     * will be added to a list of fields that had its data removed, and that list is returned. If
     * all of a field's relationship data is removed, the field will instead be removed entirely and
     * then added to the returned list of remediated fields.
     * 
     * @param beans map of bean ids to beans in which to check for relationships
     * @return a list of fields whose data was remediated by removing key ids
     */
    public Collection<Field> removeInvalidRelationships(Map<BeanId, OneRosterBean> beans) {
        Collection<Field> returnValue = new LinkedList<>();

        // loop through our fields and validate each values for the appropriate bean types, removing
        // any invalid id's, while tracking all removals
        for (Field field : (Collection<Field>) getBeanType().getFields().values()) {
            OneRosterBeanType beanType = field.getRelationshipType();
            if (beanType != null) {
                Object value = fieldMap.get(field);
                // -1 marks a non-collection value, which has no size to compare.
                int sizeBefore = value instanceof Collection ? ((Collection) value).size() : -1;
                // Invalid ids are removed from the collection in place, so comparing sizes
                // afterwards detects removals.
                boolean rem = validateRelationships(field, value, beanType, beans);

                // if after validation the field has no data left, remove it. keep track that the
                // field had its data changed.
                if (!rem && fieldMap.remove(field) != null) {
                    // Reported only if the field actually had an entry. A field that was never set
                    // is not listed.
                    returnValue.add(field);
                } else if (rem && value instanceof Collection
                        && ((Collection) value).size() != sizeBefore) {
                    // A single String id that resolves changes nothing and is not reported.
                    returnValue.add(field);
                }
            }
        }

        return returnValue;
    }

    /**
     * Removes any id's in the specified value that do not reference an actual bean in the provided
     * mapping. If the field's data structure becomes empty as a result of this method, that will
     * NOT result in that field being removed from our bean. Nor will we take further action with
     * {@code field} inside this method. That is up to the calling method to take further
     * action if it wants to interpret our return value accordingly.
     * 
     * @param field the field to validate and potentially modify
     * @param value the current data the field holds and from which we want to validate and
     *        potentially remove values
     * @param relationshipType the bean type for which the id's in value should map to
     * @param beans bean mapping of id's to beans
     * @return {@code true} if we were able to leave data in the field, {@code false} otherwise
     *         (indicating no data was left after validation)
     */
    private boolean validateRelationships(Field field, Object value,
            OneRosterBeanType relationshipType, Map<BeanId, OneRosterBean> beans) {
        // if what we have is a String, assume that it is a single value and that it is an id. if
        // there is no bean for it, return false.
        if (value instanceof String) {
            // Lookup is by relationship type plus id, so beans must be keyed by the same BeanId
            // form.
            BeanId beanId = new BeanId(relationshipType, (String) value);
            if (!beans.containsKey(beanId)) {
                return false;
            }
        }
        // if our value is a collection of Strings, check their id's and remove/replace accordingly
        else if (value instanceof Collection) {
            // loop through the collection of ids, validating each one. if we get a 'false' returned
            // back from our validation routine, remove that entry from the collection.
            for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                Object o = iter.next();

                // Recursion handles each element. Null elements return false and are removed, and
                // any element that is neither a String nor a Collection throws
                // IllegalArgumentException.
                if (!validateRelationships(field, o, relationshipType, beans)) {
                    try {
                        // A collection that does not support removal throws here, and that
                        // exception reaches the caller.
                        iter.remove();
                    } catch (RuntimeException ex) {
                        throw ex;
                    }
                }
            }

            // data is left only if the collection is not empty
            return ((Collection) value).size() > 0;
        } else if (value == null) {
            // A null value counts as no data left, so the caller removes the field.
            return false;
        } else {
            throw new IllegalArgumentException("Unexpected value for field \"" + field.toString()
                    + "\": " + value + " (" + value.getClass().getName() + ")");
        }
        return true;
    }

    /**
     * Gets the fully qualified identifier for {@code this} bean.
     * 
     * @return BeanId for {@code this} bean
     */
    public BeanId getBeanId() {
        // The id field must hold a String, or the cast throws ClassCastException.
        return new BeanId(getBeanType(), (String) getBeanType().getIdField().get(fieldMap));
    }

    /**
     * Gets a linked hash map representation of {@code this} bean. Note that values of complex
     * object types (i.e. Collection<T>) are lists with references to the underlying objects in the
     * bean.
     * 
     * @return a linked hash map representation of {@code this} bean.
     */
    public LinkedHashMap<String, Object> getMap() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        for (Field f : (Collection<Field>) getBeanType().getFields().values()) {
            // Unset declared fields map to null. Collection values are the bean's own objects, so
            // editing them changes the bean.
            map.put(f.toString(), fieldMap.get(f));
        }

        return map;
    }
}
