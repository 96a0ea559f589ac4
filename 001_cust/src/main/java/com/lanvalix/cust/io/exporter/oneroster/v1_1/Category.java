package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

public class Category extends OneRosterBean {
    /**
     * Default serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link OneRosterBeanType} associated with this entity
     */
    public static final OneRosterBeanType<AcademicSession> TYPE = new OneRosterBeanType<AcademicSession>("oneroster.v1_1.csv.categories") {
        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getStandardFields() */
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            LinkedHashMap<String, Field> fields = groupByName(
                    FIELD_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,
                    Category.FIELD_TITLE);

            return fields;
        }

        /* (non-Javadoc)
         * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType#getIdField() */
        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Mandatory - The title of the category.
     */
    public static final Field<String> FIELD_TITLE = new Field<String>("title", true);

    /**
     * Constructs a new <tt>Category</tt> instance with a random UUID generated as its <tt>sourcedId</tt>.
     */
    public Category() {
        setStrictFieldValidation(false);
    }

    /**
     * Constructs a new <tt>Category</tt> instance with the specified <tt>sourcedId</tt>.
     * 
     * @param sourcedId the <tt>sourcedId</tt> to associate with this instance; if a randomly generated UUID is desired,
     *        consider using {@link #Category()}
     */
    public Category(String sourcedId) {
        super(sourcedId, false);
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBean#getBeanType() */
    @SuppressWarnings({ "unchecked" })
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
     * Set the title.
     * 
     * @param newTitle the title to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setTitle(String newTitle) {
        return FIELD_TITLE.put(this, newTitle, isStrictFieldValidation());
    }

    /**
     * Set the sourcedId.
     * 
     * @param newSourcedId the sourcedId to set
     * @return an optional value indicating the value previously associated with the field specified; this method should
     *         also throw a {@link FieldValidationRuntimeException} if the provided value fails to properly validate
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }
}
