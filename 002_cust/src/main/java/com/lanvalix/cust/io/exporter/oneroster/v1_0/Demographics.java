package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The Class Demographics.
 */
public class Demographics extends OneRosterBean {

    private static final long serialVersionUID = 1L;

    /** The Constant TYPE. */
    public static final OneRosterBeanType<Demographics> TYPE = new OneRosterBeanType<Demographics>("oneroster.v0.csv.demographics") {
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            return groupByName(FIELD_USER_SOURCED_ID,
                               FIELD_STATUS,
                               OneRosterBeanType.FIELD_DATE_LAST_MODIFIED,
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
                               FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS);
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_USER_SOURCED_ID;
        }
    };

    /** The Constant FIELD_USER_SOURCED_ID. */
    public static final Field<String> FIELD_USER_SOURCED_ID =
            new Field<String>("userSourcedId", User.TYPE, true);

    /** The Constant FIELD_BIRTHDATE. */
    public static final Field<java.util.Date> FIELD_BIRTHDATE =
            new Field<Date>("birthdate", true);

    /** The Constant FIELD_SEX. */
    public static final Field<String> FIELD_SEX =
            new Field<String>("sex", true, "Female", "Male");

    /** The Constant FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE. */
    public static final Field<Boolean> FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE =
            new Field<Boolean>("americanIndianOrAlaskaNative", true, (Boolean[]) null);

    /** The Constant FIELD_ASIAN. */
    public static final Field<Boolean> FIELD_ASIAN =
            new Field<Boolean>("asian", true, (Boolean[]) null);

    /** The Constant FIELD_BLACK_OR_AFRICAN_AMERICAN. */
    public static final Field<Boolean> FIELD_BLACK_OR_AFRICAN_AMERICAN =
            new Field<Boolean>("blackOrAfricanAmerican", true, (Boolean[]) null);

    /** The Constant FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER. */
    public static final Field<Boolean> FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER =
            new Field<Boolean>("nativeHawaiianOrOtherPacificIslander", true, (Boolean[]) null);

    /** The Constant FIELD_WHITE. */
    public static final Field<Boolean> FIELD_WHITE =
            new Field<Boolean>("white", true, (Boolean[]) null);

    /** The Constant FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES. */
    public static final Field<Boolean> FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES =
            new Field<Boolean>("demographicRaceTwoOrMoreRaces", true, (Boolean[]) null);

    /** The Constant FIELD_HISPANIC_OR_LATINO_ETHNICITY. */
    public static final Field<Boolean> FIELD_HISPANIC_OR_LATINO_ETHNICITY =
            new Field<Boolean>("hispanicOrLatinoEthnicity", true, (Boolean[]) null);

    /** The Constant FIELD_COUNTRY_OF_BIRTH_CODE. */
    public static final Field<CountryCode> FIELD_COUNTRY_OF_BIRTH_CODE =
            new Field<CountryCode>("countryOfBirthCode", true, CountryCode.values());

    /** The Constant FIELD_STATE_OF_BIRTH_ABBREVIATION. */
    public static final Field<StateCode> FIELD_STATE_OF_BIRTH_ABBREVIATION =
            new Field<StateCode>("stateOfBirthAbbreviation", false, StateCode.values());

    /** The Constant FIELD_CITY_OF_BIRTH. */
    public static final Field<String> FIELD_CITY_OF_BIRTH =
            new Field<String>("cityOfBirth", true);

    /** The Constant FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS. */
    public static final Field<PublicSchoolResidenceStatus> FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS =
            new Field<PublicSchoolResidenceStatus>("publicSchoolResidenceStatus",
                                                   true,
                                                   PublicSchoolResidenceStatus.values());

    /**
     * Instantiates a new demographics.
     */
    public Demographics() {
        // Empty
    }

    /**
     * Instantiates a new demographics.
     *
     * @param userUid the user uid
     * @param strictFieldValidationEnabled the strict field validation enabled
     */
    public Demographics(String userUid, boolean strictFieldValidationEnabled) {
        super(userUid, strictFieldValidationEnabled);
    }

    /**
     * Gets the bean type.
     *
     * @return the bean type
     * @see com.lanvalix.cust.io.exporter.oneroster.OneRosterBean#getBeanType()
     */
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    /**
     * Gets the user sourced id.
     *
     * @return the user sourced id
     */
    public String getUserSourcedId() {
        return FIELD_USER_SOURCED_ID.get(fieldMap);
    }

    /**
     * Gets the birthdate.
     *
     * @return the birthdate
     */
    public Date getBirthdate() {
        return FIELD_BIRTHDATE.get(fieldMap);
    }

    /**
     * Gets the sex.
     *
     * @return the sex
     */
    public String getSex() {
        return FIELD_SEX.get(fieldMap);
    }

    /**
     * Gets the american indian or alaska native.
     *
     * @return the american indian or alaska native
     */
    public Boolean getAmericanIndianOrAlaskaNative() {
        return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.get(fieldMap);
    }

    /**
     * Gets the asian.
     *
     * @return the asian
     */
    public Boolean getAsian() {
        return FIELD_ASIAN.get(fieldMap);
    }

    /**
     * Gets the the black or africa american.
     *
     * @return the the black or africa american
     */
    public Boolean getBlackOrAfricanAmerica() {
        return FIELD_BLACK_OR_AFRICAN_AMERICAN.get(fieldMap);
    }

    /**
     * Gets the native hawaiian or other pacific islander.
     *
     * @return the native hawaiian or other pacific islander
     */
    public Boolean getNativeHawaiianOrOtherPacificIslander() {
        return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.get(fieldMap);
    }

    /**
     * Gets the white.
     *
     * @return the white
     */
    public Boolean getWhite() {
        return FIELD_WHITE.get(fieldMap);
    }

    /**
     * Gets the demographic race two or more races.
     *
     * @return the demographic race two or more races
     */
    public Boolean getDemographicRaceTwoOrMoreRaces() {
        return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.get(fieldMap);
    }

    /**
     * Gets the hispanic or latino ethnicity.
     *
     * @return the hispanic or latino ethnicity
     */
    public Boolean getHispanicOrLatinoEthnicity() {
        return FIELD_HISPANIC_OR_LATINO_ETHNICITY.get(fieldMap);
    }

    /**
     * Gets the country of birth code.
     *
     * @return the country of birth code
     */
    public CountryCode getCountryOfBirthCode() {
        return FIELD_COUNTRY_OF_BIRTH_CODE.get(fieldMap);
    }

    /**
     * Gets the state of birth abbreviation.
     *
     * @return the state of birth abbreviation
     */
    public StateCode getStateOfBirthAbbreviation() {
        return FIELD_STATE_OF_BIRTH_ABBREVIATION.get(fieldMap);
    }

    /**
     * Gets the city of birth.
     *
     * @return the city of birth
     */
    public String getCityOfBirth() {
        return FIELD_CITY_OF_BIRTH.get(fieldMap);
    }

    /**
     * Gets the public school residence status.
     *
     * @return the public school residence status
     */
    public PublicSchoolResidenceStatus getPublicSchoolResidenceStatus() {
        return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.get(fieldMap);
    }

    /**
     * Sets the user sourced id.
     *
     * @param newUserSourcedId the new user sourced id
     * @return the string
     */
    public String setUserSourcedId(String newUserSourcedId) {
        return FIELD_USER_SOURCED_ID.put(this, newUserSourcedId, isStrictFieldValidation());
    }

    /**
     * Sets the birthdate.
     *
     * @param newBirthdate the new birthdate
     * @return the date
     */
    public Date setBirthdate(java.util.Date newBirthdate) {
        return FIELD_BIRTHDATE.put(this, newBirthdate, isStrictFieldValidation());
    }

    public String setSex(String newSex) {
        return FIELD_SEX.put(this, newSex, isStrictFieldValidation());
    }

    /**
     * Sets the american indian or alaska native.
     *
     * @param newValue the new american indian or alaska native
     * @return the boolean
     */
    public Boolean setAmericanIndianOrAlaskaNative(Boolean newValue) {
        return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the asian.
     *
     * @param newValue the new asian
     * @return the boolean
     */
    public Boolean setAsian(Boolean newValue) {
        return FIELD_ASIAN.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the black or africa american.
     *
     * @param newValue the new black or africa american
     * @return the boolean
     */
    public Boolean setBlackOrAfricanAmerica(Boolean newValue) {
        return FIELD_BLACK_OR_AFRICAN_AMERICAN.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the native hawaiian or other pacific islander.
     *
     * @param newValue the new native hawaiian or other pacific islander
     * @return the boolean
     */
    public Boolean setNativeHawaiianOrOtherPacificIslander(Boolean newValue) {
        return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the white.
     *
     * @param newValue the new white
     * @return the boolean
     */
    public Boolean setWhite(Boolean newValue) {
        return FIELD_WHITE.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the demographic race two or more races.
     *
     * @param newValue the new demographic race two or more races
     * @return the boolean
     */
    public Boolean setDemographicRaceTwoOrMoreRaces(Boolean newValue) {
        return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the hispanic or latino ethnicity.
     *
     * @param newValue the new hispanic or latino ethnicity
     * @return the boolean
     */
    public Boolean setHispanicOrLatinoEthnicity(Boolean newValue) {
        return FIELD_HISPANIC_OR_LATINO_ETHNICITY.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Sets the country of birth code.
     *
     * @param newCode the new country of birth code
     * @return the country code
     */
    public CountryCode setCountryOfBirthCode(CountryCode newCode) {
        return FIELD_COUNTRY_OF_BIRTH_CODE.put(this, newCode, isStrictFieldValidation());
    }

    /**
     * Sets the state of birth abbreviation.
     *
     * @param newCode the new state of birth abbreviation
     * @return the state code
     */
    public StateCode setStateOfBirthAbbreviation(StateCode newCode) {
        return FIELD_STATE_OF_BIRTH_ABBREVIATION.put(this, newCode, isStrictFieldValidation());
    }

    /**
     * Sets the city of birth.
     *
     * @param newCity the new city of birth
     * @return the string
     */
    public String setCityOfBirth(String newCity) {
        return FIELD_CITY_OF_BIRTH.put(this, newCity, isStrictFieldValidation());
    }

    /**
     * Sets the public school residence status.
     *
     * @param newStatus the new public school residence status
     * @return the public school residence status
     */
    public PublicSchoolResidenceStatus setPublicSchoolResidenceStatus(PublicSchoolResidenceStatus newStatus) {
        return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.put(this, newStatus, isStrictFieldValidation());
    }
}
