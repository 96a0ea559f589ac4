/*
 * Maps each US state, the District of Columbia, outlying areas and armed forces mail regions to
 * its two-letter postal abbreviation, which toString gives back in place of the constant name.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

/**
 * US state, district, territory and military postal abbreviations (as in the CEDS state abbreviation option set),
 * e.g. for stateOfBirthAbbreviation.
 */
public enum StateCode {
    ALABAMA("AL"),
    ALASKA("AK"),
    ARIZONA("AZ"),
    ARKANSAS("AR"),
    CALIFORNIA("CA"),
    COLORADO("CO"),
    CONNECTICUT("CT"),
    DELAWARE("DE"),
    DISTRICT_OF_COLUMBIA("DC"),
    FLORIDA("FL"),
    GEORGIA("GA"),
    HAWAII("HI"),
    IDAHO("ID"),
    ILLINOIS("IL"),
    INDIANA("IN"),
    IOWA("IA"),
    KANSAS("KS"),
    KENTUCKY("KY"),
    LOUISIANA("LA"),
    MAINE("ME"),
    MARYLAND("MD"),
    MASSACHUSETTS("MA"),
    MICHIGAN("MI"),
    MINNESOTA("MN"),
    MISSISSIPPI("MS"),
    MISSOURI("MO"),
    MONTANA("MT"),
    NEBRASKA("NE"),
    NEVADA("NV"),
    NEW_HAMPSHIRE("NH"),
    NEW_JERSEY("NJ"),
    NEW_MEXICO("NM"),
    NEW_YORK("NY"),
    NORTH_CAROLINA("NC"),
    NORTH_DAKOTA("ND"),
    OHIO("OH"),
    OKLAHOMA("OK"),
    OREGON("OR"),
    PENNSYLVANIA("PA"),
    RHODE_ISLAND("RI"),
    SOUTH_CAROLINA("SC"),
    SOUTH_DAKOTA("SD"),
    TENNESSEE("TN"),
    TEXAS("TX"),
    UTAH("UT"),
    VERMONT("VT"),
    VIRGINIA("VA"),
    WASHINGTON("WA"),
    WEST_VIRGINIA("WV"),
    WISCONSIN("WI"),
    WYOMING("WY"),
    /**
     * Outlying areas follow the fifty states and DC, which are in alphabetical order of name.
     */
    AMERICAN_SAMOA("AS"),
    FEDERATED_STATES_OF_MICRONESIA("FM"),
    GUAM("GU"),
    MARSHALL_ISLANDS("MH"),
    NORTHERN_MARIANA_ISLANDS("MP"),
    PALAU("PW"),
    PUERTO_RICO("PR"),
    US_VIRGIN_ISLANDS("VI"),
    /**
     * Armed forces mail regions come last.
     */
    ARMED_FORCES_AMERICA("AA"),
    ARMED_FORCES_EUROPE("AE"),
    ARMED_FORCES_PACIFIC("AP");

    /**
     * Holds the abbreviation; the constructor sets it once for each constant.
     */
    String m_name = null;

    private StateCode(String value){
        m_name = value;
    }

    /**
     * @return the postal abbreviation
     */
    @Override
    public String toString(){
        // Because this returns the abbreviation, valueOf still needs the constant name:
        // valueOf("TEXAS") works, but valueOf("TX") throws IllegalArgumentException.
        return m_name;
    }
}
