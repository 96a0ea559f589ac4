package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Demographic information for a student.
 */
public class Demographics extends OneRosterBean {
    private static final long serialVersionUID = 1L;

    /**
     * JavaBean for holding demograpics, ala oneroster.v1_1.csv.demographics
     */
    public static final OneRosterBeanType<Demographics> TYPE = new OneRosterBeanType<Demographics>("oneroster.v1_1.csv.demographics") {
        @SuppressWarnings("unchecked")
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED

                    , FIELD_BIRTHDATE, FIELD_SEX

                    , FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE, FIELD_ASIAN, FIELD_BLACK_OR_AFRICAN_AMERICAN,
                    FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER,

                    FIELD_WHITE, FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES, FIELD_HISPANIC_OR_LATINO_ETHNICITY

                    , FIELD_COUNTRY_OF_BIRTH_CODE, FIELD_STATE_OF_BIRTH_ABBREVIATION, FIELD_CITY_OF_BIRTH, FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS)

            ;
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    /**
     * Student birth date.
     */
    public static final Field<Date> FIELD_BIRTHDATE = new Field<Date>("birthDate", false, new Date[0]);

    /**
     * Student's gender.
     */
    public static final Field<Gender> FIELD_SEX = new Field<Gender>("sex", false, new Gender[0]);

    /**
     * If American Indian or Alaskan Native.
     */
    public static final Field<Boolean> FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE = new Field<Boolean>("americanIndianOrAlaskaNative", false, (Boolean[]) null);

    /**
     * If Asian.
     */
    public static final Field<Boolean> FIELD_ASIAN = new Field<Boolean>("asian", false, (Boolean[]) null);

    /**
     * If is Black or African American.
     */
    public static final Field<Boolean> FIELD_BLACK_OR_AFRICAN_AMERICAN = new Field<Boolean>("blackOrAfricanAmerican", false, (Boolean[]) null);

    /**
     * If Native Hawaiian or other Pacific Islander.
     */
    public static final Field<Boolean> FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER = new Field<Boolean>("nativeHawaiianOrOtherPacificIslander", false, (Boolean[]) null);

    /**
     * If White.
     */
    public static final Field<Boolean> FIELD_WHITE = new Field<Boolean>("white", false, (Boolean[]) null);

    /**
     * If is demographic race two or more.
     */
    public static final Field<Boolean> FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES = new Field<Boolean>("demographicRaceTwoOrMoreRaces", false, (Boolean[]) null);

    /**
     * If is Hispanic or Latino.
     */
    public static final Field<Boolean> FIELD_HISPANIC_OR_LATINO_ETHNICITY = new Field<Boolean>("hispanicOrLatinoEthnicity", false, (Boolean[]) null);

    /**
     * Country of birth code.
     */
    public static final Field<CountryCode> FIELD_COUNTRY_OF_BIRTH_CODE = new Field<CountryCode>("countryOfBirthCode", false, CountryCode.values());

    /**
     * State of birth abbreviation.
     */
    public static final Field<StateCode> FIELD_STATE_OF_BIRTH_ABBREVIATION = new Field<StateCode>("stateOfBirthAbbreviation", false, StateCode.values());

    /**
     * City of birth.
     */
    public static final Field<String> FIELD_CITY_OF_BIRTH = new Field<String>("cityOfBirth", false);

    /**
     * Public residence status.
     */
    public static final Field<PublicSchoolResidenceStatus> FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS = new Field<PublicSchoolResidenceStatus>("publicSchoolResidenceStatus", false, PublicSchoolResidenceStatus.values());

    /**
     * Create an empty <code>Demographics</code> object.
     */
    public Demographics() {
        // allow non-standard fields as well as standard fields
        setStrictFieldValidation(false);
    }

    /**
     * Create object with specified unique identifier.
     *
     * @param userUid
     */
    public Demographics(String userUid) {
        super(userUid, false);
    }

    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    /**
     * Get sourced id.
     *
     * @return String
     */
    public String getSourcedId() {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    /**
     * Get birth date.
     *
     * @return Date
     */
    public Date getBirthDate() {
        return FIELD_BIRTHDATE.get(fieldMap);
    }

    /**
     * Get gender.
     *
     * @return Gender
     */
    public Gender getSex() {
        return FIELD_SEX.get(fieldMap);
    }

    /**
     * Get value of americanIndianOrAlaskaNative.
     *
     * @return Boolean
     */
    public Boolean getAmericanIndianOrAlaskaNative() {
        return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.get(fieldMap);
    }

    /**
     * Get value of asian.
     *
     * @return Boolean
     */
    public Boolean getAsian() {
        return FIELD_ASIAN.get(fieldMap);
    }

    /**
     * Get value of blackOrAfricanAmerica.
     *
     * @return Boolean
     */
    public Boolean getBlackOrAfricanAmerica() {
        return FIELD_BLACK_OR_AFRICAN_AMERICAN.get(fieldMap);
    }

    /**
     * Get value of nativeHawaiianOrOtherPacificIslander.
     *
     * @return Boolean
     */
    public Boolean getNativeHawaiianOrOtherPacificIslander() {
        return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.get(fieldMap);
    }

    /**
     * Get value of white.
     *
     * @return Boolean
     */
    public Boolean getWhite() {
        return FIELD_WHITE.get(fieldMap);
    }

    /**
     * Get value of demographicRaceTwoOrMoreRaces.
     *
     * @return Boolean
     */
    public Boolean getDemographicRaceTwoOrMoreRaces() {
        return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.get(fieldMap);
    }

    /**
     * Get value of hispanicOrLatinoEthnicity.
     *
     * @return Boolean
     */
    public Boolean getHispanicOrLatinoEthnicity() {
        return FIELD_HISPANIC_OR_LATINO_ETHNICITY.get(fieldMap);
    }

    /**
     * Get birth country code.
     *
     * @return The country and code
     * @see CountryCode
     */
    public CountryCode getCountryOfBirthCode() {
        return FIELD_COUNTRY_OF_BIRTH_CODE.get(fieldMap);
    }

    /**
     * Get state of birth.
     *
     * @return The state and code
     * @see StateCode
     */
    public StateCode getStateOfBirthAbbreviation() {
        return FIELD_STATE_OF_BIRTH_ABBREVIATION.get(fieldMap);
    }

    /**
     * Get city of birth.
     *
     * @return String
     */
    public String getCityOfBirth() {
        return FIELD_CITY_OF_BIRTH.get(fieldMap);
    }

    /**
     * Get public school residence status.
     *
     * @return The status
     * @see PublicSchoolResidenceStatus
     */
    public PublicSchoolResidenceStatus getPublicSchoolResidenceStatus() {
        return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.get(fieldMap);
    }

    /**
     * Set sourced id.
     *
     * @param newSourcedId
     * @return String
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }

    /**
     * Set birth date.
     *
     * @param newBirthDate
     * @return Date
     */
    public Date setBirthDate(Date newBirthDate) {
        return FIELD_BIRTHDATE.put(this, newBirthDate, isStrictFieldValidation());
    }

    /**
     * Set gender.
     *
     * @param newSex
     * @return Gender
     */
    public Gender setSex(Gender newSex) {
        return FIELD_SEX.put(this, newSex, isStrictFieldValidation());
    }

    /**
     * Set value for americanIndianOrAlaskaNative.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setAmericanIndianOrAlaskaNative(Boolean newValue) {
        return FIELD_AMERICAN_INDIAN_OR_ALASKA_NATIVE.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for asian.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setAsian(Boolean newValue) {
        return FIELD_ASIAN.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for blackOrAfricanAmerica.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setBlackOrAfricanAmerica(Boolean newValue) {
        return FIELD_BLACK_OR_AFRICAN_AMERICAN.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for nativeHawaiianOrOtherPacificIslander.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setNativeHawaiianOrOtherPacificIslander(Boolean newValue) {
        return FIELD_NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for white.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setWhite(Boolean newValue) {
        return FIELD_WHITE.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for demographicRaceTwoOrMoreRaces.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setDemographicRaceTwoOrMoreRaces(Boolean newValue) {
        return FIELD_DEMOGRAPHIC_RACE_TWO_OR_MORE_RACES.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set value for hispanicOrLatinoEthnicity.
     *
     * @param newValue
     * @return Boolean
     */
    public Boolean setHispanicOrLatinoEthnicity(Boolean newValue) {
        return FIELD_HISPANIC_OR_LATINO_ETHNICITY.put(this, newValue, isStrictFieldValidation());
    }

    /**
     * Set birth country code.
     *
     * @param newCode
     * @return CountryCode
     * @see CountryCode
     */
    public CountryCode setCountryOfBirthCode(CountryCode newCode) {
        return FIELD_COUNTRY_OF_BIRTH_CODE.put(this, newCode, isStrictFieldValidation());
    }

    /**
     * Set state of birth.
     *
     * @param newCode
     * @return StateCode
     * @see StateCode
     */
    public StateCode setStateOfBirthAbbreviation(StateCode newCode) {
        return FIELD_STATE_OF_BIRTH_ABBREVIATION.put(this, newCode, isStrictFieldValidation());
    }

    /**
     * Set city of birth.
     *
     * @param newCity
     * @return String
     */
    public String setCityOfBirth(String newCity) {
        return FIELD_CITY_OF_BIRTH.put(this, newCity, isStrictFieldValidation());
    }

    /**
     * Set public school residence status.
     *
     * @param newStatus
     * @return PublicSchoolResidenceStatus
     * @see PublicSchoolResidenceStatus
     */
    public PublicSchoolResidenceStatus setPublicSchoolResidenceStatus(PublicSchoolResidenceStatus newStatus) {
        return FIELD_PUBLIC_SCHOOL_RESIDENCE_STATUS.put(this, newStatus, isStrictFieldValidation());
    }
}
