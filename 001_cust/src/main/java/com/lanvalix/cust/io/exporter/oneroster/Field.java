package com.lanvalix.cust.io.exporter.oneroster;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * the field (aka attribute) for a OneRoster object
 *
 */
public class Field<T> implements CharSequence {

    public static interface Validator<V> {
        /**
         * Validates a value for a field.
         *
         * @param f the field
         * @param value the value for the field
         * @throws FieldValidationRuntimeException
         */
        public void validate(Field<V> f, OneRosterBean bean, V value) throws FieldValidationRuntimeException;
    }

    public static class BasicValidator<V> implements Validator<V> {

        @Override
        public void validate(Field<V> f, OneRosterBean bean, V value) throws FieldValidationRuntimeException {
            if (value == null && f.isRequired()) {
                throw new FieldValidationRuntimeException(bean, f, FieldValidationRuntimeException.Classification.INVALID_FIELD,
                        "The value for field \"" + f.toString() + "\" cannot be null.");
            }
            if (value instanceof List && f.isRequired()) {
                boolean isEmpty = ((List) value).isEmpty();
                if (isEmpty) {
                    throw new FieldValidationRuntimeException(bean, f, FieldValidationRuntimeException.Classification.INVALID_FIELD,
                            "The value for field \"" + f.toString() + "\" cannot be an empty list.");
                }
            }
            Collection<V> candidates = f.getCandidates();
            if (value != null && candidates != null) {
                boolean foundMatch = candidates.contains(value);
                if (!foundMatch) {
                    throw new FieldValidationRuntimeException(bean, f, FieldValidationRuntimeException.Classification.INVALID_FIELD,
                            "The value for field \"" + f.toString() + "\" cannot be \"" + value.toString()
                                    + "\", it must be one of these values: " + candidates);
                }
            }
        }

    }

    private String name;
    private Collection<T> candidates;
    private boolean required;
    private OneRosterBeanType relationshipType;
    private Validator validator = new BasicValidator<T>();

    /**
     *
     * @param name
     */
    public Field(String name) {
        this(name, false);
    }

    public Field(String name, boolean required, T... candidates) {
        this(name, (OneRosterBeanType) null, required, candidates);
    }

    public Field(String name, OneRosterBeanType relationshipType) {
        this(name, relationshipType, false);
    }

    public Field(String name, OneRosterBeanType relationshipType, boolean required, T... candidates) {
        setName(name);
        setRequired(required);
        setRelationshipType(relationshipType);
        setCandidates(candidates);
    }

    public Field(String name, T... candidates) {
        this(name, false, candidates);
    }

    @Override
    public char charAt(int index) {
        return name.charAt(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Field)) {
            return false;
        }
        Field other = (Field) obj;
        if (!Objects.equals(toString(), other.toString())) {
            return false;
        }
        if (!Objects.equals(getRelationshipType(), other.getRelationshipType())) {
            return false;
        }
        if (!Objects.equals(candidates, other.candidates)) {
            return false;
        }
        if (isRequired() != other.isRequired()) {
            return false;
        }
        return true;
    }

    /**
     * Gets the value of this field.
     *
     * @param map
     * @return
     * @throws ClassCastException if previous value is not type T
     */
    @SuppressWarnings("unchecked")
    public T get(Map<Field, Object> map) {
        if (map == null) {
            throw new NullPointerException();
        }
        T returnValue = null;
        try {
            returnValue = (T) map.get(this);
        } catch (ClassCastException e) {
            ClassCastException e2 = new ClassCastException("The value for field \"" + toString() + "\" was not the expected object type.");
            e2.initCause(e);
            throw e2;
        }
        return returnValue;
    }

    /**
     * Gets the value of this field.
     *
     * @param bean
     * @return
     * @throws ClassCastException if previous value is not type T
     */
    public T get(OneRosterBean bean) {
        return get(bean.fieldMap);
    }

    /**
     * Gets all valid values of this field.
     *
     * @return
     */
    public Collection<T> getCandidates() {
        if (candidates == null) {
            return null;
        }
        return Collections.unmodifiableCollection(candidates);
    }

    /**
     * Gets the OneRoster object type that this field is related to.
     *
     * @return
     */
    public OneRosterBeanType getRelationshipType() {
        return relationshipType;
    }

    /**
     * Gets the validator for this field.
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public Validator<T> getValidator() {
        return validator;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Gets whether the value for this field is required.
     *
     * @return
     */
    public boolean isRequired() {
        return required;
    }

    @Override
    public int length() {
        return name.length();
    }

    /**
     * Sets the value for this field.
     *
     * @param newValue
     * @return
     */
    public T put(OneRosterBean bean, T newValue) {
        return put(bean, newValue, true);
    }

    /**
     * Sets the value for this field.
     *
     * @param newValue
     * @param applyValidation if this is set to <code>true</code> then the value
     * is validated first. If the validation fails, an exception is thrown and
     * the value is not set.
     */
    @SuppressWarnings("unchecked")
    public T put(OneRosterBean bean, T newValue, boolean applyValidation) throws FieldValidationRuntimeException {
        if (applyValidation) {
            validate(bean, newValue);
        }
        T returnValue = null;
        try {
            returnValue = (T) bean.fieldMap.put(this, newValue);
        } catch (ClassCastException e) {
            ClassCastException e2 = new ClassCastException("The previous value for field \"" + toString() + "\" was not the expected object type.");
            e2.initCause(e);
            throw e2;
        }
        return returnValue;
    }

    /**
     * Sets the possible values for this field.
     *
     * @param candidates
     */
    @SuppressWarnings("unchecked")
    public void setCandidates(T... candidates) {
        if (candidates != null && candidates.length > 0) {
            this.candidates = new HashSet<T>();
            for (T c : candidates) {
                this.candidates.add(c);
            }
        }
    }

    /**
     * Sets the OneRoster object type that this field is related to.
     *
     * @param newValue
     */
    public void setRelationshipType(OneRosterBeanType newValue) {
        this.relationshipType = newValue;
    }

    /**
     * Sets whether this field is required.
     *
     * @param newValue
     */
    public void setRequired(boolean newValue) {
        this.required = newValue;
    }

    /**
     * Sets the name for this field.
     *
     * @param newValue
     */
    public void setName(String newValue) {
        if (newValue == null) {
            throw new NullPointerException();
        }
        this.name = newValue;
    }

    /**
     * Sets the validator for this field.
     *
     * @param newValue
     */
    public void setValidator(Validator<T> newValue) {
        this.validator = newValue;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return name.substring(start, end);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Validates a value for this field.
     *
     * @param bean
     * @param value
     * @throws FieldValidationRuntimeException if the value cannot be validated
     */
    public final void validate(OneRosterBean bean, T value) throws FieldValidationRuntimeException {
        Validator<T> v = getValidator();
        if (v != null) {
            v.validate(this, bean, value);
        }
    }
}
