/*
 * Represents one demographics row as a OneRosterBean keyed by userSourcedId, which refers to a
 * User record, instead of by its own sourcedId. TYPE lists the output columns, starting with that
 * id, status and dateLastModified. Field constants hold seven Boolean columns and three enum-typed
 * columns, each given the enum's full values() array. Accessors read and write the inherited
 * fieldMap through these descriptors, and setters forward the strict-validation flag fixed at
 * construction.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

public class Demographics extends OneRosterBean {

    private static final long serialVersionUID = 1L;
    
    /**
     * TYPE hides an inherited static of the same name, so code holding a supertype reference must
     * call getBeanType to get this one.
     */
    @SuppressWarnings("hiding")
    public static final OneRosterBeanType<Demographics> TYPE = new OneRosterBeanType<Demographics>("oneroster.v0.csv.demographics") {

        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            // userSourcedId stands where sourcedId does in the other beans. No sourcedId column or
            // accessor exists here. The constants are read when this method runs, after static
            // initialization.
            return groupByName(
                    FIELD_USER_SOURCED_ID,
                    FIELD_STATUS,
                    FIELD_DATE_LAST_MODIFIED,

                    FIELD_BIRTHDATE,
                    FIELD_SEX,
                    FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE,
                    FIELD_ASIAN,
                    FIELD_BLACK_OR_AFRICAN_AMERICAN,
                    FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER,
                    FIELD_WHITE,
                    FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES,
                    FIELD_HISPANIC_OR_LATINO_ETHNICITY,
                    FIELD_COUNTRY_OF_BIRTH_CODE,
                    FIELD_STATE_OF_BIRTH_ABBREVIATION,
                    FIELD_CITY_OF_BIRTH,
                    FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS
            );
        }

        // The key column is the user reference itself, so each row's id is a User record's sourced
        // id.
        @Override
        public Field<String> getIdField() {
            return FIELD_USER_SOURCED_ID;
        }

    };

    // @formatter:off
    public static final Field<String>   FIELD_USER_SOURCED_ID                             = new Field<>("userSourcedId", User.TYPE, true);
    public static final Field<Date>   FIELD_BIRTHDATE                                   = new Field<>("birthdate", true);
    /**
     * The two strings after the flag are Field's trailing value list.
     */
    public static final Field<String>   FIELD_SEX                                       = new Field<>("sex", true, "Female", "Male");
    /**
     * The cast passes the array argument itself as null, rather than an array holding one null,
     * and pins the diamond's element type to Boolean. The same form repeats for each Boolean
     * column.
     */
    public static final Field<Boolean>  FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE           = new Field<>("americanIndianOrAlaskaNative", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_ASIAN                                     = new Field<>("asian", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_BLACK_OR_AFRICAN_AMERICAN                  = new Field<>("blackOrAfricanAmerican", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER   = new Field<>("nativeHawaiianOrOtherPacificIslander", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_WHITE                                     = new Field<>("white", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES          = new Field<>("demographicRaceTwoOrMoreRaces", true, (Boolean[])null);
    public static final Field<Boolean>  FIELD_HISPANIC_OR_LATINO_ETHNICITY               = new Field<>("hispanicOrLatinoEthnicity", true, (Boolean[])null);
    /**
     * The enum's values() returns a new array of every constant in declaration order. That array
     * becomes the trailing value list, so the constants define the list.
     */
    public static final Field<CountryCode> FIELD_COUNTRY_OF_BIRTH_CODE                     = new Field<>("countryOfBirthCode", true, CountryCode.values());
    /**
     * This is the only constant in the class built with false as the flag. Every other constant
     * passes true.
     */
    public static final Field<StateCode> FIELD_STATE_OF_BIRTH_ABBREVIATION             = new Field<>("stateOfBirthAbbreviation", false, StateCode.values());
    public static final Field<String>   FIELD_CITY_OF_BIRTH                             = new Field<>("cityOfBirth", true);
    /**
     * Like the two code columns above, this stores an enum constant rather than its text.
     */
    public static final Field<PublicSchoolResidenceStatus> FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS          = new Field<>("publicSchoolResidenceStatus", true, PublicSchoolResidenceStatus.values());
    //@formatter:on

    public Demographics() {}
    
    /**
     * The parameter is named for the user id and is passed to OneRosterBean as the uid. The
     * no-argument constructor leaves it and the strict flag to that class.
     */
    public Demographics(String userUid, boolean strictFieldValidation) {
        super(userUid, strictFieldValidation);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    
    // Getters
    public String getUserSourcedId() { return FIELD_USER_SOURCED_ID.get(fieldMap); }
    /**
     * The getters return the Field's declared type. The Boolean ones return the wrapper type, not
     * boolean.
     */
    public Date getBirthdate() { return FIELD_BIRTHDATE.get(fieldMap); }
    public String getSex() { return FIELD_SEX.get(fieldMap); }
    public Boolean getAmericanIndianOrAlaskaNative() { return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.get(fieldMap); }
    public Boolean getAsian() { return FIELD_ASIAN.get(fieldMap); }
    public Boolean getBlackOrAfricanAmerica() { return FIELD_BLACK_OR_AFRICAN_AMERICAN.get(fieldMap); }
    public Boolean getNativeHawaiianOrOtherPacificIslander() { return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.get(fieldMap); }
    public Boolean getWhite() { return FIELD_WHITE.get(fieldMap); }
    public Boolean getDemographicRaceTwoOrMoreRaces() { return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.get(fieldMap); }
    public Boolean getHispanicOrLatinoEthnicity() { return FIELD_HISPANIC_OR_LATINO_ETHNICITY.get(fieldMap); }
    /**
     * The three enum getters return the enum constant stored by the matching setter.
     */
    public CountryCode getCountryOfBirthCode() { return FIELD_COUNTRY_OF_BIRTH_CODE.get(fieldMap); }
    public StateCode getStateOfBirthAbbreviation() { return FIELD_STATE_OF_BIRTH_ABBREVIATION.get(fieldMap); }
    public String getCityOfBirth() { return FIELD_CITY_OF_BIRTH.get(fieldMap); }
    public PublicSchoolResidenceStatus getPublicSchoolResidenceStatus() { return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.get(fieldMap); }
    
    // Setters
    public String setUserSourcedId(String newUserSourcedId) { return FIELD_USER_SOURCED_ID.put(this, newUserSourcedId, isStrictFieldValidation()); }
    /**
     * Each setter returns Field.put's result and reads isStrictFieldValidation() on every call.
     */
    public Date setBirthdate(Date newBirthdate) { return FIELD_BIRTHDATE.put(this, newBirthdate, isStrictFieldValidation()); }
    public String setSex(String newSex) { return FIELD_SEX.put(this, newSex, isStrictFieldValidation()); }
    public Boolean setAmericanIndianOrAlaskaNative(Boolean newValue) { return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setAsian(Boolean newValue) { return FIELD_ASIAN.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setBlackOrAfricanAmerica(Boolean newValue) { return FIELD_BLACK_OR_AFRICAN_AMERICAN.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setNativeHawaiianOrOtherPacificIslander(Boolean newValue) { return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setWhite(Boolean newValue) { return FIELD_WHITE.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setDemographicRaceTwoOrMoreRaces(Boolean newValue) { return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.put(this, newValue, isStrictFieldValidation()); }
    public Boolean setHispanicOrLatinoEthnicity(Boolean newValue) { return FIELD_HISPANIC_OR_LATINO_ETHNICITY.put(this, newValue, isStrictFieldValidation()); }
    /**
     * The enum setters take a constant of the enum type, so only values of that type can be passed
     * to these columns.
     */
    public CountryCode setCountryOfBirthCode(CountryCode newCode) { return FIELD_COUNTRY_OF_BIRTH_CODE.put(this, newCode, isStrictFieldValidation()); }
    public StateCode setStateOfBirthAbbreviation(StateCode newCode) { return FIELD_STATE_OF_BIRTH_ABBREVIATION.put(this, newCode, isStrictFieldValidation()); }
    public String setCityOfBirth(String newCity) { return FIELD_CITY_OF_BIRTH.put(this, newCity, isStrictFieldValidation()); }
    public PublicSchoolResidenceStatus setPublicSchoolResidenceStatus(PublicSchoolResidenceStatus newStatus) { return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.put(this, newStatus, isStrictFieldValidation()); }
    
}
