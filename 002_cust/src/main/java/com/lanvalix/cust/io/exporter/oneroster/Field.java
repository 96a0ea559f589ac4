package com.lanvalix.cust.io.exporter.oneroster;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a field in a OneRoster object. Standard fields are declared as static members of
 * {@link OneRosterBeanType}. This object is not meant to expose the actual bean data itself, but
 * rather exposes intricacies of the field itself that may be useful for things like validation
 * and exporting. The {@link #toString()} method returns the name of the field.
 * 
 *
 * @param <T> field type
 */
public class Field<T> implements CharSequence {
    /**
     * Default validation for {@link Field}s.
     *
     * @param <V> candidate object type.
     */
    public static class BasicValidator<V> implements Validator<V> {
        /**
         * Performs basic validation on a {@link Field} given a {@link OneRosterBean} bean and a
         * value for that bean.
         * 
         * The following validations are performed:
         * 
         * <ul>
         * <li>If a field is required it cannot be <code>null</code>.</li>
         * <li>If a field is required and it is a list, it cannot be empty.</li>
         * <li>If candidates for a field are specified, the value being assigned to it must be one
         * of those values.</li>
         * </ul>
         * 
         * @param field field to validate.
         * @param bean bean to validate.
         * @param value value to validate.
         * @throws FieldValidationRuntimeException on any number of validation exceptions.
         */
        @Override
        public void validate(Field<V> field, OneRosterBean bean, V value)
                throws FieldValidationRuntimeException {
            // A required field fails on null. An optional null skips the candidate check below.
            if (value == null && field.isRequired()) {
                throw new FieldValidationRuntimeException(bean, field,
                        FieldValidationRuntimeException.Classification.INVALID_FIELD,
                        "The value for field \"" + field.toString() + "\" cannot be null.");
            }
            // Only a List counts as an empty collection here. An empty Set or other collection
            // passes.
            if ((value instanceof List) && field.isRequired() && ((List) value).isEmpty()) {
                throw new FieldValidationRuntimeException(bean, field,
                        FieldValidationRuntimeException.Classification.INVALID_FIELD,
                        "The value for field \"" + field.toString()
                                + "\" cannot be an empty list.");
            }

            Collection<V> candidates = field.getCandidates();

            // For a List value, the list itself is looked up among the candidates, not its
            // elements.
            if ((value != null) && (candidates != null)) {
                if (!candidates.contains(value)) {
                    throw new FieldValidationRuntimeException(bean, field,
                            FieldValidationRuntimeException.Classification.INVALID_FIELD,
                            "The value for field \"" + field.toString() + "\" cannot be \""
                                    + value.toString() + "\", it must be one of these values: "
                                    + candidates);
                }
            }
        }
    }

    /**
     * Interface for validation of {@link Field}s.
     *
     * @param <V> candidate object type.
     */
    public interface Validator<V> {
        /**
         * Performed on each field.
         * 
         * @param field field to validate.
         * @param bean bean to validate.
         * @param value value to validate.
         * @throws FieldValidationRuntimeException on any number of validation exceptions.
         */
        public void validate(Field<V> field, OneRosterBean bean, V value)
                throws FieldValidationRuntimeException;
    }

    /**
     * Contains the candidate objects that may be assigned to this field (if the underlying Java
     * type has {@link #equals(Object)} implemented appropriately), or {@code null} if any value is
     * allowed.
     */
    private Collection<T> candidates;

    /** The name of this field. */
    private String name;

    /**
     * Indicates the type of the bean this field relates to, if this field is not meant to have a
     * value itself, but rather is a container for a list of fields that are represented by the
     * appropriate {@link OneRosterBeanType#FIELD_SOURCED_ID}.
     */
    private OneRosterBeanType relationshipType;

    /** Whether or not this field is required. */
    private boolean required;

    /**
     * Specifies a structure to use for field-level data validation.
     */
    private Validator validator = new BasicValidator<T>();


    /**
     * Creates a new field of specified name. The name is case-sensitive, and the field created will
     * be optional and have no candidates.
     * 
     * @param name the field name
     */
    public Field(String name) {
        // An empty array leaves candidates null, which means any value is allowed. The cast is
        // accepted because of generic erasure.
        this(name, false, (T[]) new Object[0]);
    }

    /**
     * Creates a new field of specified name. The name is case-sensitive, and the field created will
     * accept the specified candidates in it. If a field is designated as required, it cannot accept
     * nulls, and if it is a list cannot be empty.
     * 
     * @param name the field name
     * @param required whether or not the field is required
     * @param candidates the initial candidates for a list
     */
    public Field(String name, boolean required, T... candidates) {
        this(name, null, required, candidates);
    }

    /**
     * Creates a new field of specified name that has a relationship with the specified
     * {@link OneRosterBeanType}. The name is case-sensitive, and the field created will be
     * optional and will have no specified candidates.
     * 
     * @param name the field name
     * @param relationshipType type of bean this field is a container for
     */
    public Field(String name, OneRosterBeanType relationshipType) {
        this(name, relationshipType, false, (T[]) new Object[0]);
    }

    /**
     * Creates a new field of specified name that has a relationship with the specified
     * {@link OneRosterBeanType}. The name is case-sensitive, and the field created will accept the
     * specified candidates in it. If a field is designated as required, it cannot accept nulls, and
     * if it is a list cannot be empty.
     * 
     * @param name the field name
     * @param relationshipType type of bean this field is a container for
     * @param required whether or not the field is required
     * @param candidates the initial candidates for a list
     */
    public Field(String name, OneRosterBeanType relationshipType, boolean required, T... candidates) {
        // setName runs first, so a null name throws before any other state is set.
        setName(name);
        setRequired(required);
        setRelationshipType(relationshipType);
        setCandidates(candidates);
    }

    /**
     * Creates a new field of specified name. The name is case-sensitive, and the field created will
     * be optional and accept the specified candidates in it.
     * 
     * @param name the field name
     * @param candidates the initial candidates for a list
     */
    public Field(String name, T... candidates) {
        this(name, false, candidates);
    }

    /**
     * Returns the specified index in the name of this field.
     * 
     * @see java.lang.CharSequence#charAt(int)
     */
    @Override
    public char charAt(int index) {
        return this.name.charAt(index);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The validator is not compared. Two fields with different validators can be equal.
        if (!(obj instanceof Field)) {
            return false;
        }

        Field f = (Field) obj;
        if (!Objects.equals(toString(), f.toString())) {
            return false;
        }
        if (!Objects.equals(getRelationshipType(), f.getRelationshipType())) {
            return false;
        }
        // Candidates are stored as HashSets, so order and duplicates do not affect equality.
        if (!Objects.equals(this.candidates, f.candidates)) {
            return false;
        }
        if (isRequired() != f.isRequired()) {
            return false;
        }

        return true;
    }

    /**
     * Gets the value(s) for the specified field from the specified bean.
     * 
     * @param fieldMap the bean to get the data from
     * @return the field values for the bean, or {@code null} if they were not defined
     * @throws ClassCastException if the values defined for the field were not of the appropriate
     *         type
     */
    public T get(Map<Field, Object> fieldMap) {
        if (fieldMap == null) {
            throw new NullPointerException();
        }

        try {
            return (T) fieldMap.get((Field) this);
        } catch (ClassCastException e) {
            // makes this unchecked exception a little more useful
            ClassCastException e2 = new ClassCastException(
                    "The value for field \"" + toString() + "\" was not the expected object type.");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Gets the value(s) for the specified field from the specified bean.
     * 
     * @param bean the bean to get the data from
     * @return the field values for the bean, or {@code null} if they were not defined
     * @throws ClassCastException if the values defined for the field were not of the appropriate
     *         type
     */
    public T get(OneRosterBean bean) {
        // A null bean throws NullPointerException when its map is read.
        return get(bean.fieldMap);
    }

    /**
     * Gets all the candidate items associated with this bean. Returns a read-only view of the
     * underlying structure, if there is one.
     * 
     * @return the candidates, or {@code null} if none are defined
     */
    public Collection<T> getCandidates() {
        if (this.candidates == null) {
            return null;
        }
        // A later setCandidates replaces the set, so views taken earlier keep showing the old
        // candidates.
        return Collections.unmodifiableCollection(this.candidates);
    }

    /**
     * For fields that are in fact lists of bean ids of another bean type, get the bean type of the
     * items that will be added to this field. For others, this will return {@code null}.
     * 
     * @return the type of bean this field might accept
     */
    public OneRosterBeanType getRelationshipType() {
        return this.relationshipType;
    }

    /**
     * Returns an object used for field-level data validation.
     * 
     * @return the validator
     */
    public Validator<T> getValidator() {
        return this.validator;
    }

    /**
     * The hash code will return 0 for all instances, as the {@link Field#equals(Object)} is too
     * loose to have enforceable rules on its hash code generation.
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A constant hash always agrees with equals. As map keys in fieldMap, distinct but equal
        // Field instances reach the same entry, but every Field lands in one bucket.
        return 0;
    }

    /**
     * Whether or not this field is a required field. If this is set to be a required field and
     * this field is then subsequently set to {@code null} with validation applied, the default
     * validator throws a {@link FieldValidationRuntimeException}.
     * 
     * @return {@code true} if this field is required
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Gets the length of the field name, i.e. number of characters.
     * 
     * @see java.lang.CharSequence#length()
     */
    @Override
    public int length() {
        return this.name.length();
    }

    /**
     * Puts the associated value(s) into the field at the specified value, replacing any existing
     * value(s) with the new one(s) with default validation.
     * 
     * @param bean the bean to place the values in
     * @param newValue the new value to put in the field
     * @return the previous value(s) of the field, or {@code null} if there were none previously
     * @throws FieldValidationRuntimeException the field value fails validation
     */
    public T put(OneRosterBean bean, T newValue) {
        return put(bean, newValue, true);
    }

    /**
     * Puts the associated value(s) into the field at the specified value, replacing any existing
     * value(s) with the new one(s), without validating the entire bean. This is useful to allow
     * for changing one field's value that may invalidate the bean while setting the rest of the
     * fields on the bean for later validation.
     * 
     * @param bean the bean to place the values in
     * @param newValue the new value to put in the field
     * @param strictMode if this is <code>true</code> then the new value is validated by this
     *        field's validator before it is stored. If it is <code>false</code> no validation is
     *        performed.
     * @return the previous value(s) of the field, or {@code null} if there were none previously
     * @throws FieldValidationRuntimeException the field value fails validation
     */
    public T put(OneRosterBean bean, T newValue, boolean strictMode)
            throws FieldValidationRuntimeException {
        if (strictMode) {
            // Validation runs before storing, so a rejected value leaves the bean's map unchanged.
            validate(bean, newValue);
        }

        T returnValue = null;

        try {
            // The returned previous value lets callers restore it.
            returnValue = (T) bean.fieldMap.put((Field) this, newValue);
        } catch (ClassCastException e) {
            // makes this unchecked exception a little more useful
            ClassCastException e2 =
                    new ClassCastException("The previous value for field \"" + toString()
                            + "\" was not the expected object type.");
            e2.initCause(e);
            throw e2;
        }

        return returnValue;
    }

    /**
     * Sets a list of candidates for this field. If candidates are given, they replace any
     * existing candidates; if none are given, the existing candidates are left unchanged.
     * 
     * @param candidates the candidates to add to this field, if any
     */
    public void setCandidates(T... candidates) {
        // Null or empty input cannot reset candidates to "any value"; once set, they can only be
        // replaced. Duplicate candidates collapse into one.
        if ((candidates != null) && (candidates.length > 0)) {
            this.candidates = new HashSet<T>();
            for (T c : candidates) {
                this.candidates.add(c);
            }
        }
    }

    /**
     * For fields that are in fact collections of bean sourced ids of another bean type, sets the
     * bean type of the items that will be added to this field. For others, this should be
     * {@code null}.
     * 
     * @param relationshipType the type of bean this field might accept
     */
    public void setRelationshipType(OneRosterBeanType relationshipType) {
        this.relationshipType = relationshipType;
    }

    /**
     * Sets whether or not this is a required field. This will change that behavior for this field,
     * but will not change the behavior of any data items already in the field. If this is set to
     * {@code true} this field will validate against {@code null} values for the field upon entry
     * into the bean map.
     * 
     * @param required {@code true} if this field is to be required
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the name for this field.
     * 
     * @param name the name for this field
     */
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
    }

    /**
     * Sets an object used for field-level data validation.
     * 
     * @param newValidator the validator to use
     */
    public void setValidator(Validator<T> newValidator) {
        // Passing null turns validation off, because validate() skips a null validator.
        this.validator = newValidator;
    }

    /**
     * Returns the specified sub-range of the name of this field.
     * 
     * @param start starting index, inclusive
     * @param end ending index, exclusive
     * 
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // Out-of-range indexes throw as String.substring does.
        return this.name.substring(start, end);
    }

    /**
     * Returns the name of this field.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Calls the current validator by default, if any. Sub-classes should override the
     * {@link #getValidator()} method or indirectly override this method by using
     * {@link #setValidator(Validator)}.
     * 
     * @param bean the bean that holds the value for this field
     * @param value the value to validate
     * @throws FieldValidationRuntimeException if the value for this field is invalid
     */
    public final void validate(OneRosterBean bean, T value) throws FieldValidationRuntimeException {
        // Goes through getValidator() so that subclasses overriding it are honored.
        Validator<T> v = getValidator();
        if (v != null) {
            v.validate(this, bean, value);
        }
    }

}
